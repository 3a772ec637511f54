/*
 * Drives ForecastActivity the way a user reaches it: log in, build the forecast list, tap the
 * first row, and build the screen from the intent the list started. Forecast hours are placed
 * relative to NOW, so "past" and "coming" hold on whatever day the tests run, and each hour folder
 * gets a wind and a wave image. Map layers are told apart by the displayed bitmap's center pixel.
 * The tests cover the slider, legend units, menu items, sharing, the expiry dialog and the trial
 * dialog. The After method pauses the last screen opened.
 */
package com.ralrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrezo.app.models.interfaces.IPreferences;
import com.ralrezo.app.views.ForecastActivity;
import com.ralrezo.app.views.ForecastRequestActivity;
import com.ralrezo.app.views.WebViewActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class ForecastScreenTest {

    /**
     * Current time in seconds, rounded down to a whole hour, so NOW plus a multiple of 3600 names
     * an hour folder exactly; for example, 7265 becomes 7200. Computed once when the class loads,
     * so every test shares it.
     */
    private static final long NOW = System.currentTimeMillis() / 1000 / 3600 * 3600;

    private IPreferences preferences;
    private ForecastRequestActivity list;
    private ActivityController<ForecastActivity> screen;

    @Before
    public void logIn() {
        Host.start();
        preferences = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(IPreferences.class);
        // No maps are given, so the list holds only downloaded forecasts and position 0 is the
        // forecast.
        preferences.login("skipper@example.org", "tok-skipper", new LinkedList<>(), false, false, "");
    }

    @After
    public void stopPlaying() {
        // Only the last screen opened is paused; a test that opens twice leaves the first one
        // running.
        if (screen != null) screen.pause();
    }

    /** Places a forecast of the given hours (seconds from now) as a download leaves it. */
    private void forecast(String folder, long... hours) throws IOException {
        for (long hour : hours) {
            // The folder is named by absolute seconds; mkdirs fails if it already exists, so each
            // hour may appear once.
            File dir = new File(Host.SDCARD, ".GribGate/" + folder + "/" + (NOW + hour));
            assertTrue(dir.mkdirs());
            Files.copy(Paths.get("stubs/data/wind.png"), dir.toPath().resolve("wind.png"));
            // The wave image is taken from the app's own demo assets.
            Files.copy(Paths.get("src/main/assets/demo/Demo_1/1767225600/wave.png"), dir.toPath().resolve("wave.png"));
        }
    }

    /** Opens the list and taps the first forecast, as a user does. */
    private ForecastActivity open() {
        list = Robolectric.buildActivity(ForecastRequestActivity.class).setup().get();
        // Rows appear only after looper passes, so the tap must wait for them.
        Host.idleUntil(5, () -> list.getFRAAdapter().getCount() > 0);
        ((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Robolectric records started activities instead of launching them, so the screen is built
        // from the recorded intent.
        screen = Robolectric.buildActivity(ForecastActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        ForecastActivity activity = screen.get();
        // The forecast dates are set only after loading, so the assertions wait for mForRefDates.
        Host.idleUntil(5, () -> activity.mForRefDates != null);
        return activity;
    }

    private static int centerPixel(ForecastActivity activity) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.forecast_map_windwave)).getDrawable()).getBitmap();
        // The middle pixel stands for the whole layer, since the wind and wave images differ
        // there.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static Menu menu(ForecastActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Calling both callbacks on a RoboMenu builds the menu as the framework would, so titles
        // and visibility reflect the current preferences.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void showsTheForecastFromItsFirstComingHourWithItsControls() throws IOException {
        // The hour three hours back is already past, so the screen starts at +3 h; all three dates
        // stay, giving a slider maximum of 2.
        forecast("Adriatic_1", -3 * 3600, 3 * 3600, 6 * 3600);
        ForecastActivity activity = open();
        assertEquals("SeaForecast - Adriatic", ((TextView) activity.getWindow().findViewById(R.id.headerTitleTxtVw)).getText().toString());
        assertEquals(3, activity.mForRefDates.size());
        SeekBar slider = activity.findViewById(R.id.date_slider);
        assertEquals(2, slider.getMax());
        assertEquals((NOW + 3 * 3600) * 1000, activity.currentRefDate.timestamp);
        // Center color of the wind image, shown by default.
        assertEquals(0xFF356FB8, centerPixel(activity));

        shadowOf(activity).clickMenuItem(R.id.fc_menu_wave);
        assertTrue(activity.waveCheckedOn);
        assertEquals(0xFF2A9D8F, centerPixel(activity));
        // Outside metric mode, the wave legend ends in feet.
        assertTrue(((TextView) activity.findViewById(R.id.l12)).getText().toString().endsWith(" ft >"));
        shadowOf(activity).clickMenuItem(R.id.fc_menu_wind);
        assertEquals(0xFF356FB8, centerPixel(activity));
        // setProgress fires the slider listener, which moves to index 2, the +6 h folder.
        slider.setProgress(2);
        assertEquals((NOW + 6 * 3600) * 1000, activity.currentRefDate.timestamp);
        shadowOf(activity).clickMenuItem(R.id.fc_menu_home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unitsToggleTheLegendAndAreKeptForTheNextOpening() throws IOException {
        forecast("Adriatic_1", 3 * 3600, 6 * 3600);
        ForecastActivity activity = open();
        TextView unit = activity.findViewById(R.id.l12);
        assertTrue(unit.getText().toString().endsWith(" kn"));
        Menu menu = menu(activity);
        // The units item names the mode it switches to: before the switch it offers metric, after
        // it imperial, and the choice is stored in preferences.
        assertEquals(activity.getString(R.string.fc_menu_use_metric), menu.findItem(R.id.fc_menu_units).getTitle().toString());
        activity.onOptionsItemSelected(menu.findItem(R.id.fc_menu_units));
        assertTrue(unit.getText().toString().endsWith(" m/s"));
        assertEquals(activity.getString(R.string.fc_menu_use_imperial), menu.findItem(R.id.fc_menu_units).getTitle().toString());
        assertTrue(preferences.getMetricMode());

        // A new list and screen are built, so metric mode can only come from the stored
        // preference.
        ForecastActivity again = open();
        assertTrue(((TextView) again.findViewById(R.id.l12)).getText().toString().endsWith(" m/s"));
    }

    @Test
    public void anExpiredForecastOffersTheUpdate() throws IOException {
        // Both hours are past, so the screen asks on opening whether to update.
        forecast("Adriatic_1", -9 * 3600, -6 * 3600);
        ForecastActivity activity = open();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Forecast is expired. Update?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The work of the button click runs on the next looper pass.
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForecastRequestActivity.class.getName(), update.getComponent().getClassName());
        // Update reopens the list with the forecast's position to refresh.
        assertEquals(0, update.getIntExtra("forecast_refresh_position", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTheImageLinkOnlyWithAKnownRealMapId() throws IOException {
        forecast("Adriatic_1", 3 * 3600, 6 * 3600);
        ForecastActivity activity = open();
        // Item 0 is share; it stays hidden until the folder has a map id and that id has a real
        // map id.
        assertFalse(menu(activity).getItem(0).isVisible());

        preferences.storeMapIdForMapDir("Adriatic_1", "57");
        preferences.storeRealMapID("57", 1);
        assertTrue(menu(activity).getItem(0).isVisible());
        shadowOf(activity).clickMenuItem(R.id.fc_menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The link ends with the real map id, the layer and the seconds of an hour folder, here
        // the +6 h one.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/images/1_wind_" + (NOW + 6 * 3600)));

        // With preview status on, share shows an error toast instead of a chooser.
        preferences.savePreviewStatus(true);
        shadowOf(activity).clickMenuItem(R.id.fc_menu_share);
        assertEquals(activity.getString(R.string.share_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLastHourOffersTheOrderPageOnlyWhenTheTrialIsOver() throws IOException {
        forecast("Adriatic_1", 3 * 3600, 6 * 3600);
        // While the trial ends tomorrow, reaching the last hour shows no dialog.
        preferences.storeTrialEnds(new LocalDate().plusDays(1).toString());
        ForecastActivity running = open();
        ((SeekBar) running.findViewById(R.id.date_slider)).setProgress(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A trial ending today counts as over: the last hour brings the order dialog and stops the
        // animation.
        preferences.storeTrialEnds(new LocalDate().toString());
        ForecastActivity over = open();
        ((SeekBar) over.findViewById(R.id.date_slider)).setProgress(1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(over.getString(R.string.demo_notifications), shadowOf(buy).getMessage().toString());
        assertFalse(over.animatorIsRunning);
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent order = shadowOf(over).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), order.getComponent().getClassName());
        // The order URL carries map_id=0 and the login token.
        assertTrue(order.getStringExtra("url").endsWith("/orders/new?map_id=0&auth_token=tok-skipper"));
    }
}
