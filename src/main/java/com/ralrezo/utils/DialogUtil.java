/*
 * Returns an AlertDialog builder preset with a title and message from string resources, leaving
 * the buttons and the showing to the caller.
 */
package com.ralrezo.utils;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtil {

	public static AlertDialog.Builder buildAlertDialog(Context context, int titleRes, int messageRes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleRes);
		builder.setMessage(messageRes);
		return builder;
	}
}
