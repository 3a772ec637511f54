/*
 * Static helpers for HTTP and JSON: reading a response entity into a string or a JSONObject,
 * verbose logging of a request with its response, URL encoding, and parsing timestamps that carry
 * a numeric zone offset. debug, readJSONObjectFromEntity and streamlineHttpEntity all drain the
 * entity's content stream. Unless the entity is repeatable, only one of them can read a given
 * response body.
 */
package com.ralrezo.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.HeaderGroup;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.Ln;

public class Utils {

	public static DefaultHttpClient customHttpClient;
	public static final long ONE_SECOND = 1000;
	/**
	 * Durations in milliseconds, so ONE_DAY is 86,400,000.
	 */
	public static final long ONE_MINUTE = 60 * 1000;
	public static final long ONE_HOUR = 60 * 60 * 1000;
	public static final long ONE_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Z expects an RFC 822 offset such as +0000, as in 2014-05-01T12:00:00+0000.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	public static String debug(URI url, HeaderGroup headers, JSONObject body, HttpResponse response) {
		// The method label is inferred: a null body is logged as GET and anything else as POST.
		Ln.v("Sending HTTP %s request to %s", (body == null ? "GET" : "POST"), url.toString());

		if (headers != null) {
			Ln.v("Request headers:");
			HeaderIterator iterator = headers.iterator();
			while (iterator.hasNext()) {
				Header header = iterator.nextHeader();
				Ln.v("    %s: %s", header.getName(), header.getValue());
			}
		}

		if (body != null) {
			Ln.v("POST request body:");
			if (body != null) {
				try {
					Ln.v(body.toString(4));
				} catch (JSONException e) {
					Ln.e(e);
				}
			}
		}

		// response must not be null, since only its status line is checked for null.
		if (response.getStatusLine() != null) {
			Ln.v("Response line: %s", response.getStatusLine().toString());
		} else {
			Ln.v("Response line: null");
		}
		Header[] responseHeaders = response.getAllHeaders();
		Ln.v("Response headers:");
		for (Header header : responseHeaders) {
			Ln.v("    %s: %s", header.getName(), header.getValue());
		}

		HttpEntity entity = response.getEntity();
		String responseBody = "";
		if(entity != null) {
			try {
				// Reads the entity's stream, and the text is returned so the caller can still use
				// the body. The result is an empty string when there is no entity or the read
				// fails.
				responseBody = streamlineHttpEntity(entity);
				Ln.v("Response body:\n%s", responseBody);
			} catch (IOException e) {
				Ln.w(e, "Could not streamline entity body");
			}
		}
		return responseBody;
	}

	public static Date parseUTCDate(String str) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		return sdf.parse(str);
	}

	public static JSONObject readJSONObjectFromEntity(HttpEntity entity) throws IOException, JSONException {
		String jsonString = streamlineHttpEntity(entity);
		return new JSONObject(jsonString);
	}

	public static String streamlineHttpEntity(HttpEntity entity) throws IOException {
		InputStream instream = entity.getContent();
		return streamlineInputStream(instream);
	}

	public static String streamlineInputStream(InputStream instream) throws IOException {
		StringBuilder jsonb = new StringBuilder();

		// Uses the platform default charset, and readLine strips line breaks, so a body with lines
		// a and b comes back as ab.
		BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
		String line = null;
		while((line = reader.readLine()) != null) {
			jsonb.append(line);
		}
		reader.close();

		return jsonb.toString();
	}

	public static String urlEncode(final String s) {
        try {
            // null becomes an empty string, and spaces become + as in form encoding, so a b/c
            // gives a+b%2Fc.
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The fallback uses the single-argument encoder, which uses the platform default
            // encoding.
            return URLEncoder.encode(s);
        }
    }
	
}
