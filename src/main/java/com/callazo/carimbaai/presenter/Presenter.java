/*
 * Holds one view reference for a presenter, set by attachView and cleared by detachView, with
 * empty hooks that subclasses can override to react to each event.
 */
package com.callazo.carimbaai.presenter;

import android.util.Log;

import com.callazo.carimbaai.c.Logger;

public abstract class Presenter<T extends PresenterView> {
    private static final String logTag = Presenter.class.getSimpleName();
    private T view;

    public void attachView(final T ui) {
        Logger.verbose(logTag, "onUiCreated. ui = " + ui);
        this.view = ui;
        onViewAttached();
    }

    public void detachView(final T ui) {
        Logger.verbose(logTag, "onUiDestroyed. ui = " + ui);
        // Only the view currently held is cleared; a detach with a different instance just logs a
        // warning, so a newer view isn't dropped.
        if (ui == view) {
            view = null;
            onViewDetached();
        } else {
            Log.w(logTag, "Ui destroyed is different than the reference!");
        }
    }

    protected void onViewDetached() {

    }

    protected void onViewAttached() {

    }

    protected T getView() {
        return view;
    }
}
