/*
 * Shows the bundled open-source license page in a dialog: it inflates a WebView layout, loads an
 * HTML file from the app's assets into it, and wraps it in an alert dialog with a title and an OK
 * button that only closes it.
 */
package com.callazo.carimbaai;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.webkit.WebView;

public class LicensesDialogFragment extends DialogFragment {

    public LicensesDialogFragment() {
    }

    public static LicensesDialogFragment newInstance() {
        return new LicensesDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout's root must itself be a WebView, or this cast throws.
        WebView wv = (WebView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_licenses, null);
        wv.loadUrl("file:///android_asset/open_source_licenses.html");
        return new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(getString(R.string.open_source_license_title))
                .setView(wv)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
