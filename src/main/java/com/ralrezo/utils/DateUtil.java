package com.ralrezo.utils;

import android.content.res.Configuration;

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
		Configuration config = new Configuration();
		Calendar c = Calendar.getInstance(config.locale);
		return c.getTimeZone();
	}

	public static Date getCurrentDate() {
		Configuration config = new Configuration();
		Calendar c = Calendar.getInstance(config.locale);
		return c.getTime();
	}
	
}
