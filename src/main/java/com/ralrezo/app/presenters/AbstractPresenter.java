/*
 * Guice fills both fields on injection and subclasses put their setup in init; the getters return
 * null until injection has run.
 */
package com.ralrezo.app.presenters;

import android.app.Activity;

import com.google.inject.Inject;

/**
 * Base of the presenters. The view is the activity that AppModule binds to T, which is a
 * @ContextSingleton, so it is the activity the presenter was injected into.
 */
public abstract class AbstractPresenter<T> {

    @Inject
    T mView;

    @Inject
    Activity mActivity;

    public abstract void init();

    public T getView() {
        return mView;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
