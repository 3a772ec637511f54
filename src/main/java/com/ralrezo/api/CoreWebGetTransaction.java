/*
 * GET transaction whose base URI comes from the api.uri system property, or the HTTPS constant
 * when that is unset; headers are the parent's unchanged.
 */
package com.ralrezo.api;

import com.google.inject.Inject;

import org.apache.http.message.HeaderGroup;

public class CoreWebGetTransaction extends WebGetTransaction {
    private final static String REQUEST_SECURE_URI_ADDRESS = "https://api-host.example";
    private final static String REQUEST_URI_ADDRESS = "http://api-host.example";

    @Inject
    public CoreWebGetTransaction() {
        super();

        // This is the base URI for the API calls on the backend server
        mBaseUri = System.getProperty("api.uri", REQUEST_SECURE_URI_ADDRESS);
    }

    /**
     * Replaces any api.uri override too; call before execute, since the request URI is built from
     * the base URI only then.
     */
    public void useUnsecureEndpoint() {
        mBaseUri = REQUEST_URI_ADDRESS;
    }

    @Override
    protected void setupHeaders(HeaderGroup headers) {
        super.setupHeaders(headers);
    }
}
