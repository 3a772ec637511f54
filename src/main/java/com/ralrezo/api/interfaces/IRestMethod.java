/*
 * Contract for sending GET requests and form-parameter POST requests with a set of headers, each
 * returning the raw Apache HttpResponse, plus reading cookies from a DefaultHttpClient and putting
 * a CookieStore into one.
 */
package com.ralrezo.api.interfaces;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.HeaderGroup;

public interface IRestMethod {
	HttpResponse sendGetRequest(URI uri, HeaderGroup headerGroup) throws IOException;

	HttpResponse sendPostRequest(URI uri, HeaderGroup headerGroup, List<NameValuePair> params) throws IOException;

	CookieStore getCookies(DefaultHttpClient httpClient);

	DefaultHttpClient setCookies(DefaultHttpClient httpClient, CookieStore cookies);
}
