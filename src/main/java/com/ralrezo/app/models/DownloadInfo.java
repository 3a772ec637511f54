/*
 * JSON model for download details, filled in by Gson in parseJson.
 */
package com.ralrezo.app.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrezo.app.models.exceptions.ModelParseException;

public class DownloadInfo {

	public String datalink;
	public int filesize;
	public String error;
	public long id;
	public Preview preview;

	/**
	 * Gson uses this no-arg constructor first, so any field absent from the JSON keeps these
	 * defaults; preview has no default and stays null.
	 */
	public DownloadInfo() {
		this.datalink = "";
		this.filesize = 0;
		this.error = "";
		this.id = -1;
	}

	/**
	 * Any Gson failure is wrapped in ModelParseException, so callers handle one checked type.
	 */
	public static DownloadInfo parseJson(String json) throws ModelParseException {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(json, DownloadInfo.class);
		} catch (Exception ex) {
			throw new ModelParseException("Error while parsing login json", ex);
		}
	}
}
