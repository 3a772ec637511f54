/*
 * Header that holds a section title; update writes that title into the public textView, which must
 * be assigned before update is called.
 */
package com.ralrezo.app.models;

import android.content.Context;
import android.widget.TextView;

public class SectionedHeader {
	private String title;
	public TextView textView;

	public SectionedHeader(String title, Context context) {
		super();
		this.title = title;
	}

	public void update() {
		textView.setText(toString());
	}

	@Override
	public String toString() {
		return title;
	}
}
