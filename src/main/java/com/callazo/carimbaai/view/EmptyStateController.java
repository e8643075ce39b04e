/*
 * Keeps the empty view's text in step with a loading flag. setLoading switches the progress bar
 * and picks which of the two stored messages to show. Each message setter changes the text only
 * when its message is the one on display, so messages can be set before or after setLoading.
 */
package com.callazo.carimbaai.view;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callazo.carimbaai.R;

/**
 * Drives the empty_view layout of a list: a progress bar with the loading message while loading,
 * otherwise the empty message alone.
 */
public class EmptyStateController {

    private final View view;
    private final ProgressBar progressView;
    private final TextView textView;
    private String emptyMessage;
    private String loadingMessage;
    /**
     * Starts false, so a message set before any setLoading call shows as the empty message.
     */
    private boolean loading;

    public EmptyStateController(View emptyView) {
        view = emptyView;
        progressView = (ProgressBar) emptyView.findViewById(R.id.empty_progress);
        textView = (TextView) emptyView.findViewById(R.id.empty_text);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        textView.setText(loading ? loadingMessage : emptyMessage);
    }

    public void setEmptyMessage(String message) {
        emptyMessage = message;
        if (!loading) {
            textView.setText(message);
        }
    }

    public void setLoadingMessage(String message) {
        loadingMessage = message;
        if (loading) {
            textView.setText(message);
        }
    }

    public View getView() {
        return view;
    }
}
