/*
 * Gson data model for the login response, holding the auth token, email, trial flag and owned
 * maps, with lookup by map id and a parse helper that wraps any Gson failure in
 * ModelParseException.
 */
package com.ralrezo.app.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.ralrezo.app.models.exceptions.ModelParseException;

import java.util.LinkedList;

public class UserInfo {
    @SerializedName("auth_token") public String auth_token;
    @SerializedName("email") public String email;
    @SerializedName("trial_available") public boolean trial_available;
    /**
     * These defaults hold when the JSON omits the keys, because Gson builds the object through the
     * no-arg constructor and keeps field initializers.
     */
    public boolean premium_activated = false;
    public String trial_end = "";
    @SerializedName("maps") public LinkedList<MapReference> maps;
    public boolean updating;

    public UserInfo() {}

    public UserInfo(boolean trialAvailable, LinkedList<MapReference> maps) {
        this.trial_available = trialAvailable;
        this.maps = maps;
    }

    /**
     * Linear scan returning the first map whose id matches, or null if none does; maps must be
     * non-null.
     */
    public MapReference getMapWithId(int mapId) {
        for (MapReference map : this.maps) {
            if (map.id == mapId) {
                return map;
            }
        }
        return null;
    }

    public static UserInfo parseJson(String json) throws ModelParseException {
        Gson gson = new GsonBuilder().create();
        try {
            return gson.fromJson(json, UserInfo.class);
        } catch (Exception ex) {
            throw new ModelParseException("Error while parsing login json", ex);
        }
    }

}
