/*
 * Sends GET and form-encoded POST requests through one shared client, copying the caller's
 * HeaderGroup onto each request before it is executed. The two cookie methods read or replace the
 * cookie store of whichever client they are given, which need not be the field's client.
 */
package com.ralrezo.api;

import com.ralrezo.api.interfaces.IRestMethod;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.HeaderGroup;

/**
 * Sends the requests of the web transactions through one DefaultHttpClient.
 */
public class RestMethod implements IRestMethod {

	/**
	 * One client serves both send methods, so cookies received with one response stay in its store
	 * and go out with later requests.
	 */
	private final DefaultHttpClient mHttpClient = new DefaultHttpClient();

	@Override
	public HttpResponse sendGetRequest(URI uri, HeaderGroup headerGroup) throws IOException {
		HttpGet request = new HttpGet(uri);
		request.setHeaders(headerGroup.getAllHeaders());
		return mHttpClient.execute(request);
	}

	@Override
	public HttpResponse sendPostRequest(URI uri, HeaderGroup headerGroup, List<NameValuePair> params) throws IOException {
		HttpPost request = new HttpPost(uri);
		request.setHeaders(headerGroup.getAllHeaders());
		request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return mHttpClient.execute(request);
	}

	@Override
	public CookieStore getCookies(DefaultHttpClient httpClient) {
		return httpClient.getCookieStore();
	}

	@Override
	public DefaultHttpClient setCookies(DefaultHttpClient httpClient, CookieStore cookies) {
		httpClient.setCookieStore(cookies);
		return httpClient;
	}
}
