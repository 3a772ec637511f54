/*
 * Formats dates in a chosen zone with a US locale, so output does not change with the device
 * language, and reads the current time and default zone from Calendar.
 */
package com.ralrezo.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	public static String getDateString(Date date, String format, TimeZone tz ){
		SimpleDateFormat outFormat = new SimpleDateFormat(
				format, Locale.US);
		outFormat.setTimeZone(tz);
		return outFormat.format(date);
	}

	public static TimeZone getTimezone() {
		Calendar c = Calendar.getInstance();
		return c.getTimeZone();
	}

	public static Date getCurrentDate() {
		Calendar c = Calendar.getInstance();
		return c.getTime();
	}
	
}
