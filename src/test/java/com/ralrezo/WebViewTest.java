/*
 * Opens WebViewActivity on a fixed order URL under Robolectric and drives its WebViewClient, its
 * menu and the Back key directly. The tests cover: load errors leading to a dialog that closes the
 * activity; the close address that reopens ForecastRequestActivity with a payment flag; the
 * forecasts menu item; and Back. open() calls Host.start() before building each activity.
 */
package com.ralrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrezo.app.views.ForecastRequestActivity;
import com.ralrezo.app.views.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    /**
     * This address is only loaded and compared against. The Robolectric WebView shadow records the
     * loaded URL rather than fetching it.
     */
    private static final String PAGE = "http://127.0.0.1:9/orders/new?map_id=2&auth_token=tok-skipper";

    private WebViewActivity open() {
        Host.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", PAGE);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void loadsThePageAndALoadErrorClosesItThroughTheDialog() {
        WebViewActivity activity = open();
        WebView web = activity.findViewById(R.id.area_select_webview);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // An error for a URL other than the loaded page is expected to show no dialog. Only an
        // error on the page itself raises the no-connectivity dialog below.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", "http://127.0.0.1:9/other");
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", PAGE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_internet_connectivity), shadowOf(dialog).getMessage().toString());
        // Idling the main looper lets the work queued by the click run before the activity is
        // checked for finishing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCloseAddressReopensTheListWithThePaymentFlag() {
        WebViewActivity activity = open();
        WebView web = activity.findViewById(R.id.area_select_webview);
        // onPageStarted is called directly with the close path. The activity is expected to start
        // ForecastRequestActivity with webview_order_done set to true and to finish itself.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1:9/api/close?status=ok", null);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForecastRequestActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getBooleanExtra("webview_order_done", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forecastsMenuOpensTheListAndBackCloses() {
        WebViewActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.forecasts);
        assertEquals(ForecastRequestActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A second activity is opened because the first one is already finishing.
        WebViewActivity other = open();
        other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
    }
}
