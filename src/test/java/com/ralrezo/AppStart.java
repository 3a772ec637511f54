/*
 * Boots the app from its launcher intent under Robolectric, waits for the first screen to show a
 * date, and prints that screen's class, title, date label and active layer.
 */
package com.ralrezo;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import backend.Backend;

import com.ralrezo.app.views.ForecastUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would, with the backend stand-in beside it, and prints what the first
 * screen shows. Not a test: run it with mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Backend backend = Host.backend();
        Host.start();
        // The launcher intent names the entry activity from the manifest, so the screen is found
        // rather than hard-coded.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ralrezo");
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        TextView date = activity.findViewById(R.id.date_bar_text);
        // The wait's result is ignored, so the output is still printed if no date appears within 5
        // seconds.
        Host.idleUntil(5, () -> date.getText().length() > 0);
        TextView title = activity.getWindow().findViewById(R.id.headerTitleTxtVw);
        System.out.println("Backend stand-in: " + backend.uri());
        System.out.println("Screen: " + screen.getSimpleName());
        System.out.println("Title: " + title.getText());
        System.out.println("Date label: " + date.getText());
        // The cast assumes the launcher activity is a ForecastUI; windCheckedOn being true is
        // printed as the wind layer.
        System.out.println("Layer: " + (((ForecastUI) activity).windCheckedOn ? "wind" : "wave"));
        backend.stop();
    }
}
