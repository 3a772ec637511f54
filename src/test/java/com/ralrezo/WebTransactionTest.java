package com.ralrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import backend.Backend;

import com.google.inject.Injector;
import com.ralrezo.api.CoreWebGetTransaction;
import com.ralrezo.api.CoreWebPostTransaction;
import com.ralrezo.api.WebTransaction;
import com.ralrezo.api.interfaces.Transaction;
import com.ralrezo.api.interfaces.TransactionListener;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class WebTransactionTest {

    private Backend backend;
    private Injector injector;

    @Before
    public void startBackend() throws Exception {
        backend = Host.backend();
        injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the transaction and names the listener method that its outcome reached. */
    private static String outcome(WebTransaction transaction) {
        // A one-element array lets the anonymous listener record its outcome where the test can
        // read it, since a plain local variable would have to stay effectively final.
        String[] reached = new String[1];
        transaction.setCallback(new TransactionListener() {
            public void onTransactionSuccessful(Transaction t) { reached[0] = "successful"; }
            public void onTransactionUnsuccessfulOrCancelled(Transaction t) { reached[0] = "unsuccessful"; }
            public void onSessionExpired(Transaction t) { reached[0] = "expired"; }
            public void onContentNull(Transaction t) { reached[0] = "content null"; }
        });
        transaction.execute();
        // Host.idleUntil is given a limit of 10 to wait until some listener has fired. The
        // assertion fails the test if none has.
        assertTrue(Host.idleUntil(10, () -> reached[0] != null));
        return reached[0];
    }

    private CoreWebGetTransaction get(String path) {
        CoreWebGetTransaction transaction = injector.getInstance(CoreWebGetTransaction.class);
        transaction.setPath(path);
        return transaction;
    }

    private CoreWebPostTransaction signIn(String password) {
        CoreWebPostTransaction transaction = injector.getInstance(CoreWebPostTransaction.class);
        transaction.setPath("/users/sign_in.js");
        transaction.setPayload(List.of(new BasicNameValuePair("user[email]", "skipper@example.org"),
                new BasicNameValuePair("user[password]", password)));
        return transaction;
    }

    @Test
    public void statusCodesReachTheirListenerMethods() {
        CoreWebPostTransaction ok = signIn("bora-wind");
        assertEquals("successful", outcome(ok));
        assertTrue(ok.getResponseBody().contains("\"auth_token\":\"tok-skipper\""));
        // A wrong password makes the backend answer 401 with an error body. This is expected to
        // reach onContentNull, not the unsuccessful path.
        assertEquals("content null", outcome(signIn("wrong")));
        assertEquals("expired", outcome(get("/api/maps?auth_token=unknown")));
        // Map 99 does not exist, so the backend answers 404 with HTML. This case too is expected
        // to reach onSessionExpired.
        assertEquals("expired", outcome(get("/api/maps/99")));
        assertEquals("successful", outcome(get("/api/maps/1")));

        CoreWebGetTransaction cancelled = get("/api/maps/1");
        // The transaction is marked cancelled before it runs, so it must report unsuccessful even
        // though the backend is up.
        cancelled.setCancelled(true);
        assertEquals("unsuccessful", outcome(cancelled));
        CoreWebGetTransaction unreachable = get("/api/maps/1");
        // The server is stopped between creating the transaction and running it, so the connection
        // fails. That is reported as unsuccessful and leaves no body to read.
        backend.stop();
        assertEquals("unsuccessful", outcome(unreachable));
        assertThrows(IllegalStateException.class, unreachable::getResponseBody);
    }

    @Test
    public void aTransactionRunsOnce() {
        CoreWebGetTransaction transaction = get("/api/maps/1");
        // Reading the body before execution must throw, and so must executing the same transaction
        // a second time.
        assertThrows(IllegalStateException.class, transaction::getResponseBody);
        outcome(transaction);
        assertThrows(IllegalStateException.class, transaction::execute);
    }
}
