package com.ralrezo.api;

import com.google.inject.Inject;

import org.apache.http.message.HeaderGroup;

/**
 * Same as WebPostTransaction but starts from the fixed HTTPS base URI; setBaseUri can still
 * replace it before execute().
 */
public class CoreWebPostTransaction extends WebPostTransaction {
    private final static String REQUEST_SECURE_URI_ADDRESS = "https://api-host.example";

    @Inject
    public CoreWebPostTransaction() {
        super();

        // This is the base URI for the API calls on the backend server
        mBaseUri = System.getProperty("api.uri", REQUEST_SECURE_URI_ADDRESS);
    }

    @Override
    protected void setupHeaders(HeaderGroup headers) {
        super.setupHeaders(headers);
    }
}
