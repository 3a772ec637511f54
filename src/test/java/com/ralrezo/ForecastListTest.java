/*
 * Drives the forecast list screen under Robolectric on a freshly emptied external storage. Each
 * test logs in with two maps, one with a paid_to value and one without. Where a test needs
 * forecasts, it creates them as hour folders before building the activity. The list helper waits
 * on the adapter count because rows appear only after a pass of the main looper, and the delete
 * and history checks poll the same way instead of reading the adapter at once. Tests cover row
 * sections and dates, the trial banner, opening a forecast, the row context menu and the options
 * menu.
 */
package com.ralrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrezo.app.models.MapReference;
import com.ralrezo.app.models.interfaces.IPreferences;
import com.ralrezo.app.models.interfaces.ISharedResources;
import com.ralrezo.app.views.ForecastActivity;
import com.ralrezo.app.views.ForecastRequestActivity;
import com.ralrezo.app.views.LoginActivity;
import com.ralrezo.app.views.WebViewActivity;

import java.io.File;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class ForecastListTest {

    /**
     * Taken from the same RoboGuice injector the activities use, so values stored here are the
     * ones the screens read.
     */
    private IPreferences preferences;
    private File forecasts;

    @Before
    public void logIn() {
        Host.start();
        // Host.start has just emptied the storage, so every test begins with no forecasts in this
        // folder.
        forecasts = new File(Host.SDCARD, ".GribGate");
        preferences = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(IPreferences.class);
        LinkedList<MapReference> maps = new LinkedList<>();
        MapReference map = new MapReference();
        map.id = 1;
        map.name = "Adriatic";
        // Only the first map gets paid_to, which yields one paid and one unpaid map row in the
        // list.
        map.paid_to = 1767225600L;
        maps.add(map);
        map = new MapReference();
        map.id = 2;
        map.name = "Ionian";
        maps.add(map);
        // Runs before any test builds the list, so every screen starts with this login, its token
        // and both maps.
        preferences.login("skipper@example.org", "tok-skipper", maps, false, false, "");
    }

    /** A downloaded forecast: hour folders named by unix seconds. */
    private void forecast(String folder, long... hours) {
        // mkdirs creates the forecast folder and the hour folder in one call; it returns false for
        // a folder that already exists, so each hour may appear once per forecast folder.
        for (long hour : hours) assertTrue(new File(forecasts, folder + "/" + hour).mkdirs());
    }

    private ForecastRequestActivity list() {
        ForecastRequestActivity list = Robolectric.buildActivity(ForecastRequestActivity.class).setup().get();
        // The boolean result is ignored, so a list that never fills only shows up as a failing
        // assertion later.
        Host.idleUntil(5, () -> list.getFRAAdapter().getCount() > 0);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }


    @Test
    public void listShowsForecastsThenMapsUnderTheirHeadersAndTheDemoBanner() {
        forecast("Adriatic_1", 1767225600L, 1767247200L);
        ForecastRequestActivity list = list();
        ListView view = list.findViewById(R.id.list);
        // One downloaded forecast plus both map rows; maps are listed whether or not anything was
        // downloaded for them.
        assertEquals(3, list.getFRAAdapter().getCount());

        View forecastRow = list.getFRAAdapter().getView(0, null, view);
        assertEquals("My forecasts", text(forecastRow, R.id.section_group_header));
        assertEquals("Adriatic", text(forecastRow, R.id.forecast_request_item_name));
        // Both hours fall on the same day, so the start and end of the range read the same.
        assertEquals("Jan 01th - Jan 01th", text(forecastRow, R.id.start_date));
        View paidRow = list.getFRAAdapter().getView(1, null, view);
        assertEquals("Get forecasts", text(paidRow, R.id.section_group_header));
        // The paid map row opens the second section and shows its paid_to value as a date.
        assertEquals("Paid until Jan 01", text(paidRow, R.id.start_date));
        View unpaidRow = list.getFRAAdapter().getView(2, null, view);
        // Only the first row of a section shows the header, so the second map row hides it.
        assertEquals(View.GONE, unpaidRow.findViewById(R.id.section_group_header).getVisibility());
        assertEquals("", text(unpaidRow, R.id.start_date));

        // No trial end has been stored, so the banner shows the demo text.
        assertEquals(View.VISIBLE, list.findViewById(R.id.fra_tril_notification).getVisibility());
        assertEquals(list.getString(R.string.demo_activated), text(list.getWindow().getDecorView(), R.id.fra_trial_text));
    }

    @Test
    public void bannerShowsTheTrialEndOrNothingForPremium() {
        // Each list() call builds a new activity, so each stored value is read afresh: a future
        // trial end shows as day.month.year, a past one falls back to the demo text, and premium
        // hides the banner.
        preferences.storeTrialEnds("2099-03-07");
        ForecastRequestActivity list = list();
        assertEquals("Trial until 07.03.2099", text(list.getWindow().getDecorView(), R.id.fra_trial_text));

        preferences.storeTrialEnds("2020-03-07");
        ForecastRequestActivity ended = list();
        assertEquals(ended.getString(R.string.demo_activated), text(ended.getWindow().getDecorView(), R.id.fra_trial_text));

        preferences.storePremium(true);
        ForecastRequestActivity premium = list();
        assertEquals(View.GONE, premium.findViewById(R.id.fra_tril_notification).getVisibility());
    }

    @Test
    public void tappingAForecastOpensItsScreen() {
        forecast("Adriatic_1", 1767225600L);
        ForecastRequestActivity list = list();
        ListView view = list.findViewById(R.id.list);
        // A null view and id 0 are passed; the started intent still carries adapter position 0.
        view.performItemClick(null, 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ForecastActivity.class.getName(), open.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the assertion.
        assertEquals(0, open.getIntExtra("forecast_position", -1));
    }

    @Test
    public void deleteRemovesTheForecastUnlessADownloadRuns() {
        forecast("Adriatic_1", 1767225600L);
        forecast("Ionian_1", 1767225600L);
        ForecastRequestActivity list = list();
        ISharedResources resources = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(ISharedResources.class);
        // While a download runs, Delete only shows a toast and the four rows (two forecasts, two
        // maps) stay.
        resources.setDownloadingStatus(true);
        list.onContextItemSelected(Host.contextItem("Delete", 0));
        // The toast may only appear after a looper pass, hence the polling.
        assertTrue(Host.idleUntil(2, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(list.getString(R.string.still_downloading), ShadowToast.getTextOfLatestToast());
        assertEquals(4, list.getFRAAdapter().getCount());

        resources.setDownloadingStatus(false);
        // The folder path is read before deleting, because the row is gone afterwards.
        String deleted = list.getFRAAdapter().getItem(0).path;
        list.onContextItemSelected(Host.contextItem("Delete", 0));
        // Four rows minus the deleted forecast.
        assertTrue(Host.idleUntil(5, () -> list.getFRAAdapter().getCount() == 3));
        assertFalse(new File(forecasts, deleted).exists());

        // With three rows left, position 3 lies past the end, and the delete ends in the "Can't
        // delete file" toast.
        list.onContextItemSelected(Host.contextItem("Delete", 3));
        assertTrue(Host.idleUntil(5, () -> "Can't delete file".equals(ShadowToast.getTextOfLatestToast())));
        // Update on a forecast needs a map id stored for its folder; with one set, the area
        // selection progress bar turns visible.
        preferences.storeMapIdForMapDir(list.getFRAAdapter().getItem(0).path, "57");
        list.onContextItemSelected(Host.contextItem("Update", 0));
        assertEquals(View.VISIBLE, list.getWindow().findViewById(R.id.areaselect_progressbar).getVisibility());
    }

    @Test
    public void menuOffersFeedbackAccountHistoryAndLogout() {
        forecast("Adriatic_1", 1767225600L);
        forecast("Ionian_1", 1767225600L);
        ForecastRequestActivity list = list();

        shadowOf(list).clickMenuItem(R.id.menu_feedback);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        // Feedback wraps an ACTION_SEND mail intent inside a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());

        shadowOf(list).clickMenuItem(R.id.menu_my_account);
        Intent account = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), account.getComponent().getClassName());
        // The account page URL carries the token given at login.
        assertTrue(account.getStringExtra("url").endsWith("/api/profile?auth_token=tok-skipper"));

        shadowOf(list).clickMenuItem(R.id.delete_history);
        // Deleting history removes both forecasts, leaving only the two map rows.
        assertTrue(Host.idleUntil(5, () -> list.getFRAAdapter().getCount() == 2));
        // No folder with an underscore, that is no forecast folder, remains on storage.
        assertEquals(0, forecasts.list((dir, name) -> name.contains("_")).length);

        shadowOf(list).clickMenuItem(R.id.logout);
        // Logout clears the stored key, starts the login screen and finishes the list.
        assertEquals("", preferences.getKey());
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }
}
