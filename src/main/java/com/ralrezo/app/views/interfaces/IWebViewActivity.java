/*
 * Marker type with no methods, which WebViewActivity implements.
 */
package com.ralrezo.app.views.interfaces;

public interface IWebViewActivity {
	
}
