/*
 * Wind and wave strings of a download preview, both defaulting to empty.
 */
package com.ralrezo.app.models;

public class Preview {
	public String wind;
	public String wave;

	public Preview() {
		this.wind = "";
		this.wave = "";
	}
}
