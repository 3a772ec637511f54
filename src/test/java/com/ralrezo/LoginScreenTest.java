/*
 * Drives LoginActivity, which shows a demo forecast when nobody is logged in and sends a logged-in
 * user to the forecast list. demoScreen starts the host, builds the activity and waits for the
 * demo dates, and most tests work on that screen. Other tests check the redirect on a stored key
 * and the dialog shown without storage. The map tests press the layer, play and zoom buttons, move
 * the slider, and feed hand-made multi-touch events to the map to check its image matrix. The
 * After method pauses the demo screen so its animation stops.
 */
package com.ralrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrezo.app.models.interfaces.IPreferences;
import com.ralrezo.app.views.ForecastRequestActivity;
import com.ralrezo.app.views.ForecastUI;
import com.ralrezo.app.views.LoginActivity;
import com.ralrezo.utils.DateUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    /**
     * Set only by demoScreen; activities built elsewhere are not kept here and are not paused.
     */
    private ActivityController<LoginActivity> screen;

    private LoginActivity demoScreen() {
        Host.start();
        screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = screen.get();
        // The dates are set only after the demo has been copied and loaded.
        Host.idleUntil(5, () -> activity.mForRefDates != null);
        return activity;
    }

    @After
    public void stopPlaying() {
        if (screen != null) screen.pause();
    }

    private static int centerPixel(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void demoMapIsCopiedAndDrawnWhenNobodyIsLoggedIn() {
        LoginActivity activity = demoScreen();
        TextView title = activity.getWindow().findViewById(R.id.headerTitleTxtVw);
        assertEquals("Demo", title.getText().toString());
        // The demo forecast has four hours.
        assertEquals(4, activity.mForRefDates.size());
        // Opening the demo copies it to storage under the app's folder.
        assertTrue(new java.io.File(Host.SDCARD, ".GribGate/demo/Demo_1/1767225600/wind.png").isFile());
        assertEquals(0xFF427EC8, centerPixel(activity.findViewById(R.id.forecast_map_windwave)));
        TextView date = activity.findViewById(R.id.date_bar_text);
        // The date bar is filled in only after looper passes, so the text is polled.
        assertTrue(Host.idleUntil(5, () -> date.getText().toString().startsWith("DEMO: ")));
        assertTrue(activity.animatorIsRunning);
        screen.pause();
        // Playback runs from the moment the screen opens, and pausing the screen stops it.
        assertFalse(activity.animatorIsRunning);
    }

    @Test
    public void theLegendsFirstBoxIsAsWideAndAsHighAsTheOthers() {
        LoginActivity activity = demoScreen();
        View z1 = activity.findViewById(R.id.z1), z2 = activity.findViewById(R.id.z2);
        // A positive width shows that layout has run; otherwise both widths could be zero and
        // still match.
        assertTrue(z2.getWidth() > 0);
        assertEquals(z2.getWidth(), z1.getWidth());
        assertEquals(z2.getHeight(), z1.getHeight());
    }

    @Test
    public void storedKeySendsTheUserToTheForecastList() {
        Host.start();
        // With a key stored before the screen is built, the login screen finishes and starts the
        // list.
        RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(IPreferences.class).storeKey("tok-skipper");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.idleUntil(2, () -> activity.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals(ForecastRequestActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingStorageShowsTheDialogThatRetriesOrQuits() {
        Host.start();
        // Overrides the mounted state that Host.start has just set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.storage_dialog_title), shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Retrying while storage is still missing shows a new dialog and keeps the activity open.
        assertNotEquals(dialog, again);
        assertFalse(activity.isFinishing());

        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button moves the task to the back instead of finishing.
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once storage is mounted, retry finishes this activity and starts a new LoginActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mapControlsSwitchLayerZoomSlideAndPlay() {
        LoginActivity activity = demoScreen();
        ImageView map = activity.findViewById(R.id.forecast_map_windwave);
        TextView lastLabel = activity.findViewById(R.id.l12);
        // With nobody logged in, the demo legend is in metric: m/s for wind and m for wave.
        assertTrue(lastLabel.getText().toString().endsWith(" m/s"));

        activity.findViewById(R.id.fc_wave_button).performClick();
        assertTrue(activity.waveCheckedOn);
        assertEquals(0xFF2A9D8F, centerPixel(map));
        assertTrue(lastLabel.getText().toString().endsWith(" m >"));
        activity.findViewById(R.id.fc_wind_button).performClick();
        assertEquals(0xFF427EC8, centerPixel(map));
        assertTrue(lastLabel.getText().toString().endsWith(" m/s"));

        // Playback is already running, so this click stops it.
        activity.findViewById(R.id.play_button).performClick();
        Host.idleUntil(2, () -> !activity.animatorIsRunning);
        assertFalse(activity.animatorIsRunning);
        SeekBar slider = activity.findViewById(R.id.date_slider);
        slider.setProgress(2);
        assertEquals(activity.mForRefDates.get(2), activity.currentRefDate);
        TextView date = activity.findViewById(R.id.date_bar_text);
        // The date bar shows "DEMO: " and the date in the device timezone, in this pattern.
        assertEquals("DEMO: " + DateUtil.getDateString(activity.mForRefDates.get(2).date, "EEE MMM dd HH:mm", DateUtil.getTimezone()), date.getText().toString());

        float[] before = new float[9];
        map.getImageMatrix().getValues(before);
        // zoomLevel is static and shared across tests, so only its change is checked.
        int level = ForecastUI.zoomLevel;
        activity.findViewById(R.id.fc_zoom_in_button).performClick();
        assertEquals(level + 1, ForecastUI.zoomLevel);
        float[] zoomed = new float[9];
        map.getImageMatrix().getValues(zoomed);
        assertTrue(zoomed[Matrix.MSCALE_X] > before[Matrix.MSCALE_X]);
        activity.findViewById(R.id.fc_zoom_out_button).performClick();
        assertEquals(level, ForecastUI.zoomLevel);
        // A second click restarts playback.
        activity.findViewById(R.id.play_button).performClick();
        assertTrue(activity.animatorIsRunning);

        map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The second finger goes down: the action code carries pointer index 1 in its index bits.
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 120, 120));
        // The fingers move apart, from about 28 pixels to about 141 pixels, so the pinch enlarges
        // the scale.
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 60, 160, 160));
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 60, 60));
        float[] pinched = new float[9];
        map.getImageMatrix().getValues(pinched);
        assertTrue(pinched[Matrix.MSCALE_X] > before[Matrix.MSCALE_X]);
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // A one-finger move of 30 pixels in x shifts the translation by exactly 30.
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 100));
        float[] dragged = new float[9];
        map.getImageMatrix().getValues(dragged);
        assertEquals(pinched[Matrix.MTRANS_X] + 30, dragged[Matrix.MTRANS_X], 0.01);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void zoomingOutPastTheLastStepSetsTheFinalScale() {
        LoginActivity activity = demoScreen();
        View zoomIn = activity.findViewById(R.id.fc_zoom_in_button), zoomOut = activity.findViewById(R.id.fc_zoom_out_button);
        while (ForecastUI.zoomLevel > -1) zoomOut.performClick();
        zoomIn.performClick();
        zoomOut.performClick();
        zoomOut.performClick();
        float[] values = new float[9];
        activity.matrix.getValues(values);
        assertEquals(0.7f, values[Matrix.MSCALE_X], 0.001f);
    }

    /** A touch on the map, one x and y for each finger. */
    private static MotionEvent touch(int action, float... xy) {
        // Values come in x,y pairs; an unpaired last value is dropped by the integer division.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Times, meta and button state, device id, edge flags, source and flags are all zero; x
        // and y precision are 1.
        return MotionEvent.obtain(0, 0, action, fingers.length, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
