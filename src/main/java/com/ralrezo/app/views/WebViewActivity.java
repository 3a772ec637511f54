/*
 * Shows a web page whose address comes in as an intent extra keyed by the R.string.url string, in
 * a WebView with JavaScript, DOM storage and cookies turned on. onCreate requests the custom title
 * before setContentView, then fills in the settings, attaches the client and loads the page, in
 * that order because setupWebView reuses the WebSettings field that setWebViewSettings fills. The
 * client hides the title-bar progress bar when a page finishes. If the main page fails, it shows a
 * dialog that closes the activity. It hands over to ForecastRequestActivity once a URL containing
 * api/close starts loading.
 */
package com.ralrezo.app.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.ralrezo.R;
import com.ralrezo.app.presenters.WebViewPresenter;
import com.ralrezo.app.views.interfaces.IWebViewActivity;
import com.ralrezo.utils.DialogUtil;

import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

@ContextSingleton
public class WebViewActivity extends CaRoboActivity implements IWebViewActivity{

	@InjectView(R.id.area_select_webview)
	WebView mWebView;
	
	@Inject
	WebViewPresenter mPresenter;
	
	/**
	 * Empty until onCreate reads the extra. It is compared with failingUrl so that errors reported
	 * for other URLs are ignored.
	 */
	private String mURL = "";
	private ProgressBar progressBar;
	private WebSettings webSettings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, since the window rejects feature requests once content
		// is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);        
		
		Bundle b = getIntent().getExtras();
		// finish() does not return, so without extras the rest of onCreate still runs with the
		// empty URL.
		if (b != null)
			mURL = b.getString(getString(R.string.url));
		else
			finish();
		
		setContentView(R.layout.activity_webview);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// The progress bar sits in the custom title layout, so it is looked up through the window
		// after setFeatureInt installs that layout.
		progressBar = (ProgressBar) getWindow().findViewById(R.id.areaselect_progressbar);
		
		setWebViewSettings();
		setupWebView();
		loadUrl();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebViewSettings(){
		CookieManager.getInstance().setAcceptCookie(true);
		webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webSettings.setDomStorageEnabled(true);
	}
	
	private void setupWebView(){
        // Replaces the FAR zoom set in setWebViewSettings, so MEDIUM is the one that applies.
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        mWebView.setWebViewClient(new WebViewClient() {
        	public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
        		if(mURL.equals(failingUrl)){
	        		// Blanks the WebView so the browser's own error page is not left behind the
	        		// dialog.
	        		view.loadData("", "text/html",   "UTF-8");
	        		showNoConnectionDialog();
	        		progressBar.setVisibility(View.INVISIBLE);
        		}
        	}
			
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		// Checked when the page starts so the activity leaves before that page renders.
        		// SINGLE_TOP reuses the target if it is already on top instead of stacking a new
        		// one.
        		if(url.contains("api/close")){
        			//Payment done
        			Intent i = new Intent(WebViewActivity.this, ForecastRequestActivity.class);
        			i.putExtra(getApplicationContext().getString(R.string.webview_order_done), true);
    				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    				startActivity(i);
    				finish();
        		}
        		super.onPageStarted(view, url, favicon);
        	}
			
			
        	public void onPageFinished(WebView view, String url) {
        	    progressBar.setVisibility(View.INVISIBLE);
        		super.onPageFinished(view, url);
		   }
       });		
	}
	
	private void loadUrl(){
        Ln.d(mURL);
    	mWebView.loadUrl(mURL);
    	mWebView.requestFocus(View.FOCUS_DOWN);		
	}
	
	private void showNoConnectionDialog(){
		AlertDialog.Builder dialog = DialogUtil.buildAlertDialog(this, R.string.cant_load_webview, R.string.no_internet_connectivity);
		dialog.setNegativeButton("Ok", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	finish();
            }
        });
		dialog.show();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen instead of going back through the WebView history, and the event
		// is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		      finish();
		return super.onKeyDown(keyCode, event);
	}
	
	@Override 
    public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.layout.menu_area_select, menu);
        return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
        switch (item.getItemId()){
        // Starts the forecast screen without flags and closes this one.
        case R.id.forecasts:
        	Intent i = new Intent(getApplicationContext(), ForecastRequestActivity.class);
			startActivity(i);
			finish();
        	handled = true;
        	break;
		default:
			handled = super.onOptionsItemSelected(item);	

        }

        return handled;
	}

}
