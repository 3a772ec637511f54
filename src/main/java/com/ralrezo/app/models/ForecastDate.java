/*
 * Pairs a Date with a separate long timestamp, both public.
 */
package com.ralrezo.app.models;

import java.util.Date;

public class ForecastDate {

	public Date date;
	public long timestamp;

	public ForecastDate(Date date, long timestamp) {
		this.date = date;
		this.timestamp = timestamp;
	}
}
