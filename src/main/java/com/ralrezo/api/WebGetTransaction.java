/*
 * Runs one HTTP GET on an AsyncTask. execute marks the transaction as used, builds the URI from
 * base and path, and adds a JSON content-type header. The task then sends the request off the main
 * thread. Back on the main thread, it flags termination and lets the parent route the response to
 * the listener by status code.
 */
package com.ralrezo.api;

import android.os.AsyncTask;

import com.google.inject.Inject;
import com.ralrezo.utils.Utils;

import java.io.IOException;

import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;

import roboguice.util.Ln;

/**
 * This implements a generic GET request to the backend.
 */
public class WebGetTransaction extends WebTransaction {

    @Inject
    public WebGetTransaction() {
    }

    @Override
    protected void setupHeaders(HeaderGroup headers) {
        headers.addHeader(new BasicHeader("Content-Type", "application/json"));
    }

    @Override
    public void execute() {
        // A transaction runs at most once; a second execute throws, so each request needs a new
        // instance.
        if (isExecuted()) {
            throw new IllegalStateException("This transaction has already been executed.");
        }

        mExecuted = true;

        // Must happen before the task starts, because the background thread reads mUri and
        // mHeaders.
        setupRequestUri();
        setupHeaders(mHeaders);

        new ExecuteGetTransactionTask().execute();
    }

    @Override
    protected String getMethod() {
        return "GET";
    }

    protected class ExecuteGetTransactionTask extends AsyncTask<Void, Void, Void> {
        public ExecuteGetTransactionTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Make the request
                mResponse = mRestMethod.sendGetRequest(mUri, mHeaders);
                // Cached here so getResponseBody returns this string instead of reading the
                // entity.
                mResponseString = Utils.debug(mUri, mHeaders, null, mResponse);
            } catch (IOException e) {
                // If sending fails, mResponse stays null, which handleTerminatedTransaction routes
                // to the unsuccessful callback.
                mError = e;
                Ln.d(e, "Error while sending a Core GET request.");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Indicate that the transaction terminated. This triggers the execution of the callback(s).
            synchronized (mTerminated) {
                // Set before the callbacks run so listeners calling getResponseBody pass its
                // termination check.
                mTerminated = true;
            }

            // Execute the calback methods for this transaction
            handleTerminatedTransaction();
        }
    }
}
