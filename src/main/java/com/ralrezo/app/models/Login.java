/*
 * Model for the login response, parsed from JSON by Gson.
 */
package com.ralrezo.app.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrezo.app.models.exceptions.ModelParseException;

import java.util.LinkedList;

public class Login {

	public boolean trial_available;
	public LinkedList<MapReference> maps;
	public String auth_token;
	public String email;
	
	/**
	 * Gson calls this constructor first, so fields missing from the JSON keep these values,
	 * including an empty, non-null maps list.
	 */
	public Login() {
		this.trial_available = false;
		this.maps = new LinkedList<MapReference>();
		this.auth_token = "";
		this.email = "";
	}
	
	public static Login parseJson(String json) throws ModelParseException {
		Gson gson = new GsonBuilder()
				.create();
		try {
			return gson.fromJson(json, Login.class);
		} catch (Exception ex) {
			// Any parsing error surfaces as ModelParseException instead of a Gson exception.
			throw new ModelParseException("Error while parsing login json", ex);
		}
	}
}
