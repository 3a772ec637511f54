package com.ralrezo.api;

import android.content.Context;

import com.google.inject.Inject;
import com.ralrezo.api.interfaces.IRestMethod;
import com.ralrezo.api.interfaces.Transaction;
import com.ralrezo.api.interfaces.TransactionListener;
import com.ralrezo.utils.Utils;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.HeaderGroup;

import roboguice.util.Ln;

/**
 * Shared state for a single-use HTTP transaction. Set the base URI, path, callback and context,
 * call execute() once, then read results after termination.
 */
public abstract class WebTransaction implements Transaction {

    //region Members
    protected Context mContext;
    /**
     * Boxed flags that the is* accessors unbox, so they must never be set to null.
     */
    protected Boolean mExecuted = new Boolean(false);
    protected Boolean mCancelled = new Boolean(false);
    protected Boolean mTerminated = new Boolean(false);
    protected String mBaseUri;
    protected URI mUri;
    protected String mPath;

    protected IOException mError;

    /**
     * Storage instance for the http response
     */
    protected HttpResponse mResponse;
    protected String mResponseString;

    /**
     * Storage instance for all the headers to be sent out with the request
     */
    @Inject
    protected HeaderGroup mHeaders;

    /**
     * The class that handles the actual communication with the server
     */
    @Inject
    protected IRestMethod mRestMethod;

    /**
     * Listener that receives the callbacks for this transaction
     */
    protected TransactionListener mCallback;
    //endregion

    /**
     * Empty constructor
     */
    public WebTransaction() {

    }

    /**
     * Implemented in subclasses to create all of the header group
     *
     * @param headers HeaderGroup to add headers to
     */
    protected abstract void setupHeaders(HeaderGroup headers);

    /**
     * Implemented in subclasses that implement entities like POST
     */
    protected void setupEntity() {
    }

    /**
     * Implemented in subclasses so they can have the one parent class that also implements whether or not it's POST or GET
     *
     * @return String with either "GET" or "POST"
     */
    protected abstract String getMethod();

    /**
     * Each transaction implements their own way of handling how to start or execute the method.
     *
     * @throws IllegalStateException
     */
    @Override
    public abstract void execute() throws IllegalStateException;

    /**
     * Valid only after termination with a response. The body is read once and cached in
     * mResponseString, because an entity stream usually cannot be read twice. If reading fails, an
     * empty string is returned and nothing is cached, so the next call tries again.
     */
    @Override
    public String getResponseBody() throws IllegalStateException {
        if (!isTerminated())
            throw new IllegalStateException("Cannot retrieve response body if the transaction has not yet terminated!");
        if (mResponse == null)
            throw new IllegalStateException("Cannot retrieve response body if the transaction terminated with an error!");

        String body = "";

        if (mResponseString != null) {
            body = mResponseString;
        } else {
            HttpEntity entity = mResponse.getEntity();

            // A response without an entity gives an empty body, and nothing is cached.
            if (entity == null) {
                return "";
            }

            try {
                mResponseString = Utils.streamlineHttpEntity(entity);
                body = mResponseString;
            } catch (IOException e) {
                Ln.e(e, "Error while parsing HTTP response to URI: %s", mUri.toString());
            }
        }

        return body;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    protected void handleTransactionError(TransactionListener callback) {
        Ln.w("Got an error while executing a web transction (%s)", this);
    }

    @Override
    public synchronized boolean isExecuted() {
        return mExecuted;
    }

    @Override
    public synchronized boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public synchronized boolean isTerminated() {
        return mTerminated;
    }

    /**
     * Sets the base URI that the path is appended to
     *
     * @param uri String used as the start of the request URI
     */
    public void setBaseUri(String uri) {
        // Takes effect only before execute(), which reads it in setupRequestUri.
        mBaseUri = uri;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        // The request is not stopped. The flag only sends the completion to
        // onTransactionUnsuccessfulOrCancelled.
        mCancelled = cancelled;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Must be set before execute(), since every outcome calls mCallback.
     */
    public void setCallback(TransactionListener callback) {
        mCallback = callback;
    }

    public void setPath(String path) {
        mPath = path;
    }

    /**
     * Builds the request URI from the base URI and the path.
     */
    protected void setupRequestUri() {
        if (mBaseUri == null)
            throw new IllegalStateException("The transaction needs to have a base uri.");

        // Build the request URI
        mUri = URI.create(mBaseUri + mPath);
    }

    /**
     * Callback method that's called after the request has completed.
     * Routes the result to the matching TransactionListener method based on the status code.
     */
    void handleTerminatedTransaction() {
        // Run logic based on error or not
        if (!mCancelled && mResponse != null) {
            // Only 200 counts as success. 401 and 502 go to onContentNull, and 403 and 404 go to
            // onSessionExpired. Any other status, a cancelled transaction, or a failed request
            // with no response goes to onTransactionUnsuccessfulOrCancelled.
            switch (mResponse.getStatusLine().getStatusCode()) {
                case 200:
                    mCallback.onTransactionSuccessful(this);
                    break;
                case 401:
                    mCallback.onContentNull(this);
                    break;
                case 403:
                    mCallback.onSessionExpired(this);
                    break;
                case 404:
                    mCallback.onSessionExpired(this);
                    break;
                case 502:
                    mCallback.onContentNull(this);
                    break;
                default:
                    mCallback.onTransactionUnsuccessfulOrCancelled(this);
            }
        } else {
            mCallback.onTransactionUnsuccessfulOrCancelled(this);
        }
    }
}
