/*
 * Ties a presenter to the fragment lifecycle: the presenter is created in the constructor, gets
 * its view in onCreate and loses it in onDestroy, after which getPresenter returns null.
 */
package com.callazo.carimbaai.presenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class PresenterFragment<T extends Presenter<U>, U extends PresenterView>
        extends Fragment {

    private T presenter;

    public PresenterFragment() {
        presenter = createPresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter.attachView(createView());
    }

    protected abstract T createPresenter();

    protected final T getPresenter() {
        return presenter;
    }

    protected abstract U createView();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // createView is called again here, and Presenter compares by identity, so it must return
        // the same instance as in onCreate for the detach to happen.
        presenter.detachView(createView());
        presenter = null;
    }
}
