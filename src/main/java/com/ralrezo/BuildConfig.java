package com.ralrezo;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
