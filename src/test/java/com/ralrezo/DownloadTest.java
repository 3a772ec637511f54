/*
 * Exercises map downloads from the forecast list under Robolectric: paying for a map on the
 * backend, tapping its row, and following the progress bar, the notifications and the unpacked
 * folders, plus updates of folders already on disk. Setup logs in directly with maps 1 and 2. Each
 * test then pays for what it needs, sets how slowly the backend streams, and opens the list. Rows
 * are looked up by name and kind, since the adapter mixes maps and downloaded forecasts. Teardown
 * waits for the shared downloading flag to clear before it stops the backend.
 */
package com.ralrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.ralrezo.app.models.ForecastReference;
import com.ralrezo.app.models.MapReference;
import com.ralrezo.app.models.interfaces.IPreferences;
import com.ralrezo.app.models.interfaces.ISharedResources;
import com.ralrezo.app.services.APIService;
import com.ralrezo.app.views.ForecastActivity;
import com.ralrezo.app.views.ForecastRequestActivity;

import java.io.File;
import java.util.LinkedList;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ralrezo.app.views.WebViewActivity;
import com.ralrezo.utils.FileDownloader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private Backend backend;
    private APIService service;
    private IPreferences preferences;
    /**
     * Root of the forecast folders on the test storage; downloads pass through its buffer folder.
     */
    private File forecasts;

    @Before
    public void logInAndOpenTheList() throws Exception {
        backend = Host.backend();
        service = Host.start();
        forecasts = new File(Host.SDCARD, ".GribGate");
        preferences = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(IPreferences.class);
        LinkedList<MapReference> maps = new LinkedList<>();
        for (int id = 1; id <= 2; id++) {
            MapReference map = new MapReference();
            map.id = id;
            map.name = id == 1 ? "Adriatic" : "Ionian";
            maps.add(map);
        }
        // The session is stored directly with maps 1 and 2, so no test needs the login screen.
        preferences.login("skipper@example.org", "tok-skipper", maps, false, false, "");
    }

    @After
    public void stopBackend() {
        // A download still finishing would post its notices into the next test.
        ISharedResources resources = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(ISharedResources.class);
        // The result is ignored, so teardown goes on after 5 seconds even if the flag stays set.
        Host.idleUntil(5, () -> !resources.getDownloadingStatus());
        backend.stop();
    }

    /** The stand-in's billing records a payment for map 1 until tomorrow. */
    private void payForAdriatic() {
        // Milliseconds divided by 1000 give epoch seconds, and adding 86400 puts the end of the
        // payment one day ahead.
        backend.pay("skipper@example.org", 1, System.currentTimeMillis() / 1000 + 86400);
    }

    /** Pays for map 1 and taps its row; the stand-in pauses chunkDelayMillis after each piece it sends. */
    private ForecastRequestActivity downloadAdriatic(int chunkDelayMillis) {
        payForAdriatic();
        // A larger delay keeps the transfer running long enough to watch its bar or stop it; 0
        // lets it run without pauses.
        backend.chunkDelayMillis = chunkDelayMillis;
        ForecastRequestActivity list = list();
        tap(list, rowOf(list, "Adriatic", true));
        return list;
    }

    private ForecastRequestActivity list() {
        ForecastRequestActivity list = Robolectric.buildActivity(ForecastRequestActivity.class).setup().get();
        // The adapter fills in the background; after 5 seconds the list is returned even if it is
        // still empty.
        Host.idleUntil(5, () -> list.getFRAAdapter().getCount() > 0);
        return list;
    }

    private static int rowOf(ForecastRequestActivity list, String name, boolean map) {
        for (int i = 0; i < list.getFRAAdapter().getCount(); i++) {
            ForecastReference ref = list.getFRAAdapter().getItem(i);
            // A map row and a downloaded forecast row can share a name, so the map flag tells them
            // apart; -1 means there is no such row.
            if (ref.map == map && name.equals(ref.name)) return i;
        }
        return -1;
    }

    private static void tap(ForecastRequestActivity list, int row) {
        ListView view = list.findViewById(R.id.list);
        // The view is null, and both the position and the id are the row index.
        view.performItemClick(null, row, row);
    }

    @Test
    public void tappingAPaidMapDownloadsAndListsItsForecast() {
        // An old Adriatic folder with one subfolder is made first, so the test can see the
        // download replace it.
        assertTrue(new File(forecasts, "Adriatic_1700000000/1700000000").mkdirs());
        ForecastRequestActivity list = downloadAdriatic(4);

        assertTrue(Host.idleUntil(5, () -> shadowOf(list).peekNextStartedActivity() != null));
        Intent preview = shadowOf(list).getNextStartedActivity();
        assertEquals(ForecastActivity.class.getName(), preview.getComponent().getClassName());
        // The first activity started is the preview, flagged through this extra.
        assertTrue(preview.getBooleanExtra("preview_enaled", false));
        View bar = list.findViewById(R.id.fra_download_bar);
        TextView job = bar.findViewById(R.id.forecast_request_item_name);
        TextView progress = bar.findViewById(R.id.start_date);
        // Progress reads as percent and kilobytes, such as "37%/120kb".
        assertTrue(Host.idleUntil(5, () -> progress.getText().toString().matches("\\d+%/\\d+kb")));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Downloading...", job.getText().toString());
        NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 42 is the one expected while the transfer runs.
        assertNotNull(shadowOf(notifications).getNotification(42));

        // The row's path changing from the old folder's name shows that the new download has
        // replaced it.
        assertTrue(Host.idleUntil(20, () -> !list.getFRAAdapter().getItem(rowOf(list, "Adriatic", false)).path.equals("Adriatic_1700000000")));
        assertEquals(View.GONE, bar.getVisibility());
        int percent = FileDownloader.getFileDownloader().getProgress();
        // The final progress need only be between 90 and 100 percent, not exactly 100.
        assertTrue(percent + "%", percent >= 90 && percent <= 100);
        assertNotNull(shadowOf(notifications).getNotification(1));
        // The condition must stay false for the whole 2 seconds, so the running notification must
        // not come back after the finish notification 1.
        assertFalse(Host.idleUntil(2, () -> shadowOf(notifications).getNotification(42) != null));
        String[] folders = forecasts.list((dir, name) -> name.startsWith("Adriatic_"));
        assertEquals(1, folders.length);
        // One Adriatic folder remains, holding 4 entries, and the buffer is left empty.
        assertEquals(4, new File(forecasts, folders[0]).list().length);
        assertEquals(0, new File(forecasts, "buffer").list().length);
        assertEquals("57", preferences.getMapsIdForDir(folders[0]));
        // The new folder is stored with map id "57", and "57" resolves back to list map 1.
        assertEquals(1, preferences.getRealMapID("57"));
    }

    @Test
    public void anUnpaidMapOffersTheOrderPageAndASecondTapIsRefused() {
        ForecastRequestActivity list = list();
        // Tapping the unpaid Ionian map offers the order page instead of a download.
        tap(list, rowOf(list, "Ionian", true));
        assertTrue(Host.idleUntil(5, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.subscribe_for_map_message), shadowOf(buy).getMessage().toString());
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(1, () -> shadowOf(list).peekNextStartedActivity() != null);
        Intent order = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), order.getComponent().getClassName());
        // The order address carries the map's list id, 2, and the session key.
        assertTrue(order.getStringExtra("url").endsWith("/orders/new?map_id=2&auth_token=tok-skipper"));

        payForAdriatic();
        backend.chunkDelayMillis = 25;
        tap(list, rowOf(list, "Adriatic", true));
        assertTrue(Host.idleUntil(5, () -> FileDownloader.getFileDownloader().isDownloading()));
        View bar = list.findViewById(R.id.fra_download_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A second tap during the transfer must not start another one or open a dialog; the test
        // expects the bar hidden while the first transfer still completes.
        tap(list, rowOf(list, "Adriatic", true));
        // The wait's result is ignored; the assertion below checks the bar either way.
        Host.idleUntil(1, () -> bar.getVisibility() == View.GONE);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(buy, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Host.idleUntil(10, () -> rowOf(list, "Adriatic", false) >= 0));
    }

    @Test
    public void theStopButtonCancelsARunningTransfer() {
        ForecastRequestActivity list = downloadAdriatic(50);
        // The archive is named by the hour in epoch seconds, and integer division drops the
        // minutes: at 7,250,000 ms, 7250000 / 3600000 = 2 and 2 × 3600 = 7200, giving
        // Adriatic_7200.
        File archive = new File(forecasts, "buffer/Adriatic_" + System.currentTimeMillis() / 3600000 * 3600);
        assertTrue(Host.idleUntil(5, () -> archive.length() > 0));
        View bar = list.findViewById(R.id.fra_download_bar);
        assertEquals("down:0", bar.findViewById(R.id.list_item_options).getTag());
        // Stopping must hide the bar and delete the buffer folder with the partial archive.
        bar.findViewById(R.id.list_item_options).performClick();
        assertTrue(Host.idleUntil(5, () -> bar.getVisibility() == View.GONE));
        assertFalse(new File(forecasts, "buffer").exists());
        // A fixed two-second wait lets any late step of the cancelled transfer run before checking
        // that no Adriatic row, folder or finish notification exists.
        Host.idleUntil(2, () -> false);
        assertEquals(-1, rowOf(list, "Adriatic", false));
        assertEquals(0, forecasts.list((dir, name) -> name.startsWith("Adriatic")).length);
        NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void updateDownloadsTheAreaAgainThroughItsStoredMapId() {
        payForAdriatic();
        assertTrue(new File(forecasts, "Adriatic_1700000000/1700000000").mkdirs());
        assertTrue(new File(forecasts, "Ionian_1700000000/1700000000").mkdirs());
        // Only Adriatic's folder gets a stored map id, so an update of Ionian has no map id to
        // download by.
        preferences.storeMapIdForMapDir("Adriatic_1700000000", "57");
        ForecastRequestActivity list = list();
        list.onContextItemSelected(Host.contextItem("Update", rowOf(list, "Ionian", false)));
        assertTrue(Host.idleUntil(2, () -> ShadowToast.getTextOfLatestToast() != null));
        // Without a stored map id the update is refused with a toast.
        assertEquals(list.getString(R.string.cant_update_forecast), ShadowToast.getTextOfLatestToast());

        list.onContextItemSelected(Host.contextItem("Update", rowOf(list, "Adriatic", false)));
        // The update downloads Adriatic again and removes the old folder, leaving one Adriatic
        // folder.
        assertTrue(Host.idleUntil(20, () -> !new File(forecasts, "Adriatic_1700000000").exists()));
        assertEquals(1, forecasts.list((dir, name) -> name.startsWith("Adriatic_")).length);
    }

    @Test
    public void updateIsRefusedWhileADownloadRuns() {
        // Ionian is paid for and given map id "58", so its update would otherwise be allowed and
        // only the running download can refuse it.
        backend.pay("skipper@example.org", 2, System.currentTimeMillis() / 1000 + 86400);
        assertTrue(new File(forecasts, "Ionian_1700000000/1700000000").mkdirs());
        preferences.storeMapIdForMapDir("Ionian_1700000000", "58");
        ForecastRequestActivity list = downloadAdriatic(25);
        assertTrue(Host.idleUntil(5, () -> FileDownloader.getFileDownloader().isDownloading()));
        list.onContextItemSelected(Host.contextItem("Update", rowOf(list, "Ionian", false)));
        assertTrue(Host.idleUntil(2, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(list.getString(R.string.still_downloading), ShadowToast.getTextOfLatestToast());
        // A refused update never shows the list's spinner.
        assertEquals(View.GONE, list.getWindow().findViewById(R.id.areaselect_progressbar).getVisibility());
        // Removing the delay lets the Adriatic transfer finish quickly.
        backend.chunkDelayMillis = 0;
        assertTrue(Host.idleUntil(20, () -> rowOf(list, "Adriatic", false) >= 0));
        // The refused update leaves Ionian's folder untouched.
        assertTrue(new File(forecasts, "Ionian_1700000000").exists());
    }

    @Test
    public void theRefreshPositionExtraStartsTheUpdate() {
        payForAdriatic();
        assertTrue(new File(forecasts, "Adriatic_1700000000/1700000000").mkdirs());
        preferences.storeMapIdForMapDir("Adriatic_1700000000", "57");
        // Opening the list with this extra set to position 0 must update the only stored forecast
        // folder, Adriatic's, without a tap.
        Intent refresh = new Intent(RuntimeEnvironment.getApplication(), ForecastRequestActivity.class)
                .putExtra("forecast_refresh_position", 0);
        Robolectric.buildActivity(ForecastRequestActivity.class, refresh).setup();
        assertTrue(Host.idleUntil(20, () -> !new File(forecasts, "Adriatic_1700000000").exists()));
        assertEquals(1, forecasts.list((dir, name) -> name.startsWith("Adriatic_")).length);
    }

    @Test
    public void thePreviewShowsTheDownloadThenTheDownloadedForecast() {
        ForecastRequestActivity list = downloadAdriatic(40);
        assertTrue(Host.idleUntil(5, () -> shadowOf(list).peekNextStartedActivity() != null));
        // The preview is built from the intent the list started.
        ForecastActivity preview = Robolectric.buildActivity(ForecastActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ImageView map = preview.findViewById(R.id.forecast_map_windwave);
        assertTrue(Host.idleUntil(5, () -> map.getDrawable() instanceof BitmapDrawable));
        Bitmap wind = ((BitmapDrawable) map.getDrawable()).getBitmap();
        // The map image is expected to be a bitmap with this exact pixel value at (10, 10).
        assertEquals(0xFF356FB8, wind.getPixel(10, 10));
        assertTrue(preview.mPreviewUI);
        TextView date = preview.findViewById(R.id.date_bar_text);
        // While the transfer runs, the preview's date bar shows the progress, such as
        // "Downloading... 37%/120kb".
        assertTrue(Host.idleUntil(8, () -> date.getText().toString().matches("Downloading\\.\\.\\. \\d+%/\\d+kb")));

        TextView title = preview.getWindow().findViewById(R.id.headerTitleTxtVw);
        // Once the download is unpacked, the title names the area and the preview lists 4 forecast
        // dates.
        assertTrue(Host.idleUntil(20, () -> title.getText().toString().equals("SeaForecast - Adriatic")));
        assertEquals(4, preview.mForRefDates.size());
    }

    @Test
    public void anExpiredSessionResetsTheDownloadWithoutADialog() {
        // A key the backend does not know stands for an expired session.
        preferences.storeKey("tok-unknown");
        ForecastRequestActivity list = list();
        tap(list, rowOf(list, "Adriatic", true));
        View spinner = list.getWindow().findViewById(R.id.areaselect_progressbar);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertTrue(Host.idleUntil(5, () -> spinner.getVisibility() == View.GONE));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The spinner ends without a dialog and without opening another screen.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void aMapPageThatFailsOrLacksItsIdEndsTheLoading() throws Exception {
        ForecastRequestActivity list = list();
        HttpServer unreadable = Host.page(200, "<p>Down for maintenance</p>");
        // The taps run against a 200 page that is not JSON, then against a 404 page, then with no
        // page server.
        tapEndsTheLoading(list);
        unreadable.stop(0);
        HttpServer missing = Host.page(404, "<p>Not found</p>");
        tapEndsTheLoading(list);
        missing.stop(0);
        tapEndsTheLoading(list);
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /** Taps the Adriatic map: the spinner shows, then goes when the failure is handled. */
    private static void tapEndsTheLoading(ForecastRequestActivity list) {
        View spinner = list.getWindow().findViewById(R.id.areaselect_progressbar);
        tap(list, rowOf(list, "Adriatic", true));
        // Checked before any idling, so the click itself must show the spinner.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertTrue(Host.idleUntil(5, () -> spinner.getVisibility() == View.GONE));
    }

    @Test
    public void aDownloadThatCantStartOrFailsLeavesNoNotification() {
        list();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // First the stored download info is a page that is not JSON, and a second of idling must
        // pass with no notification posted.
        preferences.saveDonwloadInfo("<p>Down for maintenance</p>");
        service.startDownload(57);
        Host.idleUntil(1, () -> false);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Then the info is valid JSON whose link points at download 0 on the backend, which the
        // test expects to fail, again with no notification.
        preferences.saveDonwloadInfo("{\"datalink\": \"" + backend.uri() + "/downloads/0\", \"filesize\": 1}");
        service.startDownload(57);
        Host.idleUntil(2, () -> false);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
