/*
 * Presenter for the web view activity; its init step does nothing.
 */
package com.ralrezo.app.presenters;

import com.ralrezo.app.views.interfaces.IWebViewActivity;

public class WebViewPresenter extends AbstractPresenter<IWebViewActivity>
{
    @Override
    public void init()
    {

    }
}
