/*
 * Drives the login screen against a local backend under Robolectric and checks what each sign-in
 * path stores in IPreferences and which screen or toast follows, plus one refresh of the list
 * after a payment. Each test gets a fresh backend and app from Host. The preferences come from the
 * app's own RoboGuice injector, so they show what the app wrote. Background work is awaited with
 * Host.idleUntil, whose result says whether its condition held in time, so wrapping it in
 * assertTrue fails on a timeout. Teardown pauses any login screen that loginScreen built before it
 * stops the backend.
 */
package com.ralrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import backend.Backend;

import com.ralrezo.app.models.MapReference;
import com.ralrezo.app.models.interfaces.IPreferences;
import com.ralrezo.app.views.ForecastRequestActivity;
import com.ralrezo.app.views.LoginActivity;
import com.sun.net.httpserver.HttpServer;

import google_auth.GoogleAuth;

import java.util.LinkedList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class BackendLoginTest {

    private Backend backend;
    private IPreferences preferences;
    /**
     * Stays null in tests that never open the login screen, which is why the teardown checks it.
     */
    private ActivityController<LoginActivity> screen;

    @Before
    public void startBackendAndApp() throws Exception {
        backend = Host.backend();
        Host.start();
        preferences = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(IPreferences.class);
    }

    @After
    public void stop() {
        if (screen != null) screen.pause();
        backend.stop();
    }

    private LoginActivity loginScreen() {
        screen = Robolectric.buildActivity(LoginActivity.class).setup();
        return screen.get();
    }

    /**
     * peekNextStartedActivity leaves the intent in place, so later checks can still see it; null
     * means nothing has been started yet.
     */
    private static boolean opened(LoginActivity activity, Class<?> screen) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(screen.getName());
    }

    private static boolean toastShows(String text) {
        // Calling equals on the expected text keeps this false, not a NullPointerException, while
        // no toast has shown.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private void signIn(Dialog dialog, String email, String password) {
        ((EditText) dialog.findViewById(R.id.login_username)).setText(email);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        // The same dialog is reused for every attempt, so each call overwrites both fields before
        // clicking.
        dialog.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void emailLoginStoresTheUserAndOpensTheList() {
        LoginActivity activity = loginScreen();
        activity.findViewById(R.id.login_sign_in_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        signIn(dialog, "skipper@example.org", "");
        // The condition never holds, so this waits out the full second, giving the empty-password
        // click time to show a toast before the check that none appeared.
        Host.idleUntil(1, () -> false);
        assertNull(ShadowToast.getTextOfLatestToast());

        signIn(dialog, "skipper@example.org", "wrong");
        assertTrue(Host.idleUntil(5, () -> toastShows("Couldn't authenticate via email/password. Wrong email/password?")));
        // A failed sign-in leaves the stored key as an empty string rather than null.
        assertEquals("", preferences.getKey());

        signIn(dialog, "skipper@example.org", "bora-wind");
        assertTrue(Host.idleUntil(5, () -> opened(activity, ForecastRequestActivity.class)));
        // A good sign-in must both start the list and finish the login screen.
        assertTrue(activity.isFinishing());
        assertEquals("tok-skipper", preferences.getKey());
        assertEquals("skipper@example.org", preferences.getUsername());
        LinkedList<MapReference> maps = preferences.getAreaPaymentStatus();
        assertEquals(2, maps.size());
        assertEquals("Adriatic", maps.get(0).name);
        // -1 is the paid_to value the test expects for a map with no payment.
        assertEquals(-1, maps.get(0).paid_to);
        assertEquals(false, preferences.getPremium());
        assertEquals("", preferences.getTrialEnds());
    }

    @Test
    public void googleLoginWithNoneOneOrSeveralAccounts() {
        LoginActivity activity = loginScreen();
        activity.findViewById(R.id.google_login_btn).performClick();
        // With no accounts on the device, the click only shows a toast.
        assertTrue(Host.idleUntil(2, () -> toastShows(activity.getString(R.string.no_google_accounts_in_phone))));

        AccountManager accounts = AccountManager.get(activity);
        Account skipper = new Account("skipper@gmail.com", "com.google");
        shadowOf(accounts).addAccount(skipper);
        // The test expects the backend to refuse this Google token, so the exchange ends in the
        // Google failure toast.
        accounts.setAuthToken(skipper, GoogleAuth.SCOPE, "google-token-unknown");
        activity.findViewById(R.id.google_login_btn).performClick();
        assertTrue(Host.idleUntil(5, () -> toastShows("Couldn't authenticate via google.")));

        Account mate = new Account("mate@gmail.com", "com.google");
        shadowOf(accounts).addAccount(mate);
        accounts.setAuthToken(mate, GoogleAuth.SCOPE, "google-token-mate");
        activity.findViewById(R.id.google_login_btn).performClick();
        // With two accounts a chooser appears, and item 1 is the second account added.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(Host.idleUntil(5, () -> opened(activity, ForecastRequestActivity.class)));
        assertEquals("tok-mate", preferences.getKey());
        // The stored username is the one the backend returned, not the account's own name.
        assertEquals("mate@example.org", preferences.getUsername());
    }

    @Test
    public void oneGoogleAccountLogsInAndAFailingTokenRequestShowsWhy() {
        LoginActivity activity = loginScreen();
        AccountManager accounts = AccountManager.get(activity);
        Account skipper = new Account("skipper@gmail.com", "com.google");
        shadowOf(accounts).addAccount(skipper);
        // No token is set for this account, so the token request fails and its message, which
        // names the account type, is toasted.
        activity.findViewById(R.id.google_login_btn).performClick();
        assertTrue(Host.idleUntil(5, () -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("com.google"));

        accounts.setAuthToken(skipper, GoogleAuth.SCOPE, "google-token-skipper");
        activity.findViewById(R.id.google_login_btn).performClick();
        assertTrue(Host.idleUntil(5, () -> opened(activity, ForecastRequestActivity.class)));
        assertEquals("tok-skipper", preferences.getKey());
    }

    @Test
    public void paymentDoneFetchesAndStoresTheUserAgain() {
        preferences.login("skipper@example.org", "tok-skipper", new LinkedList<>(), false, false, "");
        // Epoch seconds thirty days ahead: milliseconds divided by 1000, plus 30 × 86400 seconds.
        long paidTo = System.currentTimeMillis() / 1000 + 30 * 86400;
        backend.pay("skipper@example.org", 1, paidTo);
        // This extra makes the list fetch the user again, so paid_to must come from the backend's
        // payment rather than from the empty map list stored above.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForecastRequestActivity.class)
                .putExtra("webview_order_done", true);
        ForecastRequestActivity list = Robolectric.buildActivity(ForecastRequestActivity.class, intent).setup().get();
        assertTrue(Host.idleUntil(5, () -> list.getFRAAdapter().getCount() == 2));
        assertEquals(paidTo, preferences.getAreaPaymentStatus().get(0).paid_to);
        assertEquals(paidTo, list.getFRAAdapter().getItem(0).paid_to);
        assertEquals(-1, list.getFRAAdapter().getItem(1).paid_to);
    }

    @Test
    public void aSignInThatFailsOrCantBeReadEndsTheLoadingWithAMessage() throws Exception {
        LoginActivity activity = loginScreen();
        AccountManager accounts = AccountManager.get(activity);
        Account skipper = new Account("skipper@gmail.com", "com.google");
        shadowOf(accounts).addAccount(skipper);
        accounts.setAuthToken(skipper, GoogleAuth.SCOPE, "google-token-skipper");
        activity.findViewById(R.id.login_sign_in_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // While this server answers with a page that is not JSON, both the email path and the
        // Google path must end with the same message; then the same runs with a 404 page, and then
        // with no page server at all.
        HttpServer unreadable = Host.page(200, "<p>Down for maintenance</p>");
        signInFails(activity, () -> signIn(dialog, "skipper@example.org", "bora-wind"));
        signInFails(activity, () -> activity.findViewById(R.id.google_login_btn).performClick());
        unreadable.stop(0);
        HttpServer missing = Host.page(404, "<p>Not found</p>");
        signInFails(activity, () -> signIn(dialog, "skipper@example.org", "bora-wind"));
        signInFails(activity, () -> activity.findViewById(R.id.google_login_btn).performClick());
        missing.stop(0);
        signInFails(activity, () -> signIn(dialog, "skipper@example.org", "bora-wind"));
        signInFails(activity, () -> activity.findViewById(R.id.google_login_btn).performClick());
        // None of the failures may leave a key behind.
        assertEquals("", preferences.getKey());
    }

    private static void signInFails(LoginActivity activity, Runnable signIn) {
        // Resetting first keeps a toast from an earlier attempt from satisfying the wait.
        ShadowToast.reset();
        signIn.run();
        // Checked right after the click, with no idling, so the loading dialog must be shown by
        // the click itself.
        assertTrue(activity.mLoadingDialogue.isShowing());
        assertTrue(Host.idleUntil(5, () -> toastShows("Can't Login")));
        assertFalse(activity.mLoadingDialogue.isShowing());
    }
}
