package com.ralrezo.api;

import android.os.AsyncTask;

import com.google.inject.Inject;
import com.ralrezo.utils.Utils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;

import roboguice.util.Ln;

public class WebPostTransaction extends WebTransaction {

    /**
     * Pairs collect across setPayload calls and are passed straight to sendPostRequest as the form
     * body.
     */
    protected List<NameValuePair> mNameValuePairs = new LinkedList<NameValuePair>();


    @Inject
    public WebPostTransaction() {
    }

    /**
     * Method to set the pairs that are going to be sent out with the request
     *
     * @param payloadPairs - List of pairs and their values to be sent out
     */
    public void setPayload(List<NameValuePair> payloadPairs) {
        // This appends rather than replaces, so two calls send both lists. A null list throws
        // NullPointerException.
        mNameValuePairs.addAll(payloadPairs);
    }

    @Override
    protected void setupHeaders(HeaderGroup headers) {
        // Form encoding matches the name/value pairs sent as the body.
        headers.addHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
    }

    /**
     * Single-use like the GET variant: a second call throws. The URI, headers and entity are
     * prepared before the background task starts.
     */
    @Override
    public void execute() {
        if (isExecuted()) {
            throw new IllegalStateException("This transaction has already been executed.");
        }

        mExecuted = true;

        setupRequestUri();
        setupHeaders(mHeaders);
        // This does nothing in the base class; the pairs reach the server through sendPostRequest
        // instead.
        setupEntity();

        new ExecutePostTransactionTask().execute();
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    protected class ExecutePostTransactionTask extends AsyncTask<Void, Void, Void> {

        public ExecutePostTransactionTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Make the request
                mResponse = mRestMethod.sendPostRequest(mUri, mHeaders, mNameValuePairs);

                mResponseString = Utils.debug(mUri, mHeaders, null, mResponse);
            } catch (IOException e) {
                // mResponse stays null on failure, so the listener gets
                // onTransactionUnsuccessfulOrCancelled.
                mError = e;
                Ln.d(e, "Error while sending a Core POST request.");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Indicate that the transaction terminated. This triggers the execution of the callback(s).
            synchronized (mTerminated) {
                mTerminated = true;
            }

            // Execute the calback methods for this transaction
            handleTerminatedTransaction();
        }
    }
}
