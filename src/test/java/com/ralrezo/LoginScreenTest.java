package com.ralrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ralrezo.app.views.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void demoMapIsCopiedAndDrawnWhenNobodyIsLoggedIn() {
        Host.start();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.idleUntil(5, () -> activity.mForRefDates != null);
        TextView title = activity.getWindow().findViewById(R.id.headerTitleTxtVw);
        assertEquals("Demo", title.getText().toString());
        assertEquals(4, activity.mForRefDates.size());
        TextView date = activity.findViewById(R.id.date_bar_text);
        assertTrue(Host.idleUntil(5, () -> date.getText().toString().startsWith("DEMO: ")));
    }
}
