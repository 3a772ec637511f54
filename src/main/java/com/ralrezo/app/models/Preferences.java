/*
 * Keeps app settings and login state in one private SharedPreferences file, opened by the injected
 * initialize method, which must run before any other method because every accessor reads
 * mPreferences. Each store method opens an editor, writes its key and commits synchronously, and
 * each getter returns a fixed default when the key is absent. Username, API key and quality are
 * Base64-encoded on write and decoded on read. The per-area list is flattened into index-prefixed
 * keys plus a count, and removeLoginData walks that same count to delete them.
 */
package com.ralrezo.app.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.inject.Inject;
import com.ralrezo.app.models.interfaces.IPreferences;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

public class Preferences implements IPreferences {

	/**
	 * Stays null until initialize runs, so instances have to come from the injector rather than
	 * from new.
	 */
	protected SharedPreferences mPreferences;
    private static final String PREFERENCES = "preferences";
    public static final String GRIBGATE_PREFS = "9113014282";
    private static final String APP_LANGUAGE = "userlanguage";

    private static final String SELECTED_MAP_PREF_KEY = "1427249022";
    private static final String SELECTED_AREA_PREF_KEY = "4926769052";
    private static final String QUALITY_PREF_KEY = "4926769051";
    private static final String DEFAULT_UNITS_PREF_KEY = "47561346122";
    private static final String TRIAL_AVAILABLE_PREF_KEY = "5427744122";
    private static String AREA_PAYMENT_NAME_PREF_KEY = "83459800923";
    private static String AREA_PAYMENT_ID_PREF_KEY = "98459328945";
    private static String AREA_PAYMENT_PAID_TO_PREF_KEY = "783958634865";
    private static String AREA_COUNT_PREF_KEY = "783958634865";
    private static String DOWNLOAD_INFO = "donwload_info";
    private static String PREVIEW_INFO = "preview_info";
    
    private static String PREMIUM = "premium_activated";
    private static String TRIAL_ENDS = "trial_ends";
    private static String METRICE_MODE = "metric_mode";
    
    private static final String USERNAME_PREF_KEY = "2614588028";
    private static final String API_KEY_PREF_KEY = "0097467794";
    private static final String MAPS_VERSION_PREF_KEY = "1926269052";
    
    @Inject
    private void initialize(Context context) {
        mPreferences = context.getSharedPreferences(
        		PREFERENCES,
        		Context.MODE_PRIVATE);
    }
    
    @Override
	public void saveAppLanguage(String lang) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(APP_LANGUAGE, lang);
        editor.commit();
    }
    
    @Override
    public String getAppLanguage() {
    	// Returns null when no language was ever saved.
    	return mPreferences.getString(APP_LANGUAGE, null);
    }
    
    @Override
	public void storeUsername(String username) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Stores the Base64 form of the UTF-8 bytes rather than the plain username; getUsername
        // reverses it.
        editor.putString(USERNAME_PREF_KEY, encryptString(username));
        editor.commit();
    }
    
    @Override
	public String getUsername() {
    	// The null default passes through decryptString unchanged, so a missing username comes
    	// back as null.
    	return decryptString(mPreferences.getString(USERNAME_PREF_KEY, null));
    }
    
    @Override
	public void storeKey(String key) {
    	SharedPreferences.Editor editor = mPreferences.edit();
    	editor.putString(API_KEY_PREF_KEY, encryptString(key));
    	editor.commit();
    }
    
    @Override
	public String getKey() {
    	return decryptString(mPreferences.getString(API_KEY_PREF_KEY, ""));
    }
    
    
    @Override
	public void storeQualitySetting(String qual) {
    	SharedPreferences.Editor editor = mPreferences.edit();
    	editor.putString(QUALITY_PREF_KEY, encryptString(qual));
    	editor.commit();
    }
    
    @Override
	public void storeAreaSelected(String areaUrl) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(SELECTED_AREA_PREF_KEY, areaUrl);
        editor.commit();
    }
    
    @Override
	public String getAreaSelected() {
    	return mPreferences.getString(SELECTED_AREA_PREF_KEY, null);
    }

    @Override
	public void storeMapSelected(String areaUrl) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(SELECTED_MAP_PREF_KEY, areaUrl);
        editor.commit();
    }
    
    @Override
	public void storeDefaultUnits(String defaultUnits) {
    	SharedPreferences.Editor editor = mPreferences.edit();
    	editor.putString(DEFAULT_UNITS_PREF_KEY, defaultUnits);
    	editor.commit();
    }
    
    @Override
	public String getDefaultUnits() {
    	// Falls back to "metric" when unset; this key is separate from the boolean read by
    	// getMetricMode.
    	return mPreferences.getString(DEFAULT_UNITS_PREF_KEY, "metric");
    }

    @Override
	public String getMapSelected() {
    	return mPreferences.getString(SELECTED_MAP_PREF_KEY, null);
    }
    
    @Override
	public void storeMapIdForMapDir(String dir, String mapId) {
    	SharedPreferences.Editor editor = mPreferences.edit();
    	// The caller's dir string is itself the key, so it shares one namespace with the fixed
    	// keys and the map-id keys in this file.
    	editor.putString(dir, mapId);
    	editor.commit();
    }
    
    @Override
	public String getMapsIdForDir(String dir) {
    	return mPreferences.getString(dir, null);
    }
    
    @Override
	public void storeMapNameForId(String mapId, String name) {
    	SharedPreferences.Editor editor = mPreferences.edit();
    	// Same raw-key scheme: the map id is the key, and removeMapNameForId deletes exactly that
    	// key.
    	editor.putString(mapId, name);
    	editor.commit();
    }
    
    @Override
	public void removeMapNameForId(String id) {
    	SharedPreferences.Editor editor = mPreferences.edit();
    	editor.remove(id);
    	editor.commit();
    }
    
    @Override
	public String getMapNameForId(String mapId) {
    	return mPreferences.getString(mapId, null);
    }
    
    @Override
	public void storeMapVersion(String version) {
    	SharedPreferences.Editor editor = mPreferences.edit();
    	editor.putString(MAPS_VERSION_PREF_KEY, version);
    	editor.commit();
    }
    
    @Override
	public String getMapsVersion() {
	    return mPreferences.getString(MAPS_VERSION_PREF_KEY, "");
    }
    

    @Override
	public void storeTrialAvailable(boolean trial_available) {
    	SharedPreferences.Editor editor = mPreferences.edit();
    	editor.putBoolean(TRIAL_AVAILABLE_PREF_KEY, trial_available);
    	editor.commit();
    }
    
    @Override
	public boolean trialAvailable() {
    	return mPreferences.getBoolean(TRIAL_AVAILABLE_PREF_KEY, false);
    }
    
    /**
     * Flattens the list into three keys per entry, each prefixed by the entry's decimal index, so
     * index 2 gets keys starting with "2", then records the count. Only name, id and paid_to are
     * kept, and paid_to is written as a decimal string. If an earlier list was longer, its extra
     * entries stay in the file but are never read, because readers stop at the count. An empty
     * list stores a count of 0.
     */
    @Override
	public void storeAreaPaymentStatus(LinkedList<MapReference> maps) {
        SharedPreferences.Editor editor = mPreferences.edit();
        int i = 0;
        for (MapReference mapReference: maps) {
            editor.putString(i + AREA_PAYMENT_NAME_PREF_KEY, mapReference.name);
            editor.commit();
            editor.putInt(i + AREA_PAYMENT_ID_PREF_KEY, mapReference.id);
            editor.commit();
            editor.putString(i + AREA_PAYMENT_PAID_TO_PREF_KEY, "" +
            		mapReference.paid_to);
            editor.commit();
            i++;
        }
        // The count is written after all entries of this call have been committed.
        storeAreaCount(i);
    }
    
    /**
     * Rebuilds the list from the count and the index-prefixed keys; a count of 2 reads indexes 0
     * and 1 and returns two entries in that order. Missing keys fall back to "", 0 and "-1", and
     * "-1" parses to the same -1 a fresh MapReference holds. min_price and url are not stored, so
     * they come back as the constructor defaults.
     */
    @Override
	public LinkedList<MapReference> getAreaPaymentStatus() {
        // getting all values 
        
        int count = getAreaCount();
        LinkedList<MapReference> areas = new LinkedList<MapReference>();
        for(int i = 0; i < count; i++){
            String name = mPreferences.getString(i + AREA_PAYMENT_NAME_PREF_KEY, "");
            int id = mPreferences.getInt(i + AREA_PAYMENT_ID_PREF_KEY, 0);
            String paidTo = mPreferences.getString(i + AREA_PAYMENT_PAID_TO_PREF_KEY, "-1");
            MapReference status = new MapReference();
            status.id = id;
            status.name = name;
            status.paid_to = Long.parseLong(paidTo);
            areas.add(status);
        }
        return areas;
    }
    
    @Override
	public void storeAreaCount(int count) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(AREA_COUNT_PREF_KEY, count);
        editor.commit();
    }
    
    @Override
	public int getAreaCount() {
        return mPreferences.getInt(AREA_COUNT_PREF_KEY, 0);
    }

    @Override
	public String getQualitySetting() {
        // The null default means the setting was never stored, and that case becomes "High".
        String setting = decryptString(mPreferences.getString(QUALITY_PREF_KEY, null));
        if (setting == null) {
            setting = "High";
        }
        return setting;
    }
    
    /**
     * Maps the stored name to a number: "Low" gives 4, "High" gives 1, and anything else,
     * including "Medium", gives 2.
     */
    @Override
    public int getQualityInt() {
    	String progress = getQualitySetting();
    	return progress.equals("Low") ? 4 : 
    		progress.equals("High") ? 1 : 2;
	}
    
    /**
     * Uses a numbering unlike getQualityInt's: 0 stores "Low", 1 stores "Medium" and any other
     * value stores "High". For example, storeQualityInt(0) followed by getQualityInt() returns 4.
     */
    @Override
    public void storeQualityInt(int qual) {
        if (qual == 0)
        	this.storeQualitySetting("Low");
        else if (qual == 1)
		    this.storeQualitySetting("Medium");
        else
        	this.storeQualitySetting("High");
	}
    
    /**
     * Each store call commits on its own, so the six writes are separate updates rather than one
     * atomic change.
     */
    @Override
    public void login(String username, String key, 
    		LinkedList<MapReference> maps, 
    		boolean trial_available, 
    		boolean premium, 
    		String trial_ends) {
		this.storeUsername(username);
		this.storeKey(key);
		this.storeAreaPaymentStatus(maps);
		this.storeTrialAvailable(trial_available);   
    	this.storePremium(premium);
    	this.storeTrialEnds(trial_ends);
	}
    
    @Override
	public void storePremium(boolean premium) {
    	SharedPreferences.Editor editor = mPreferences.edit();
    	editor.putBoolean(PREMIUM, premium);
    	editor.commit();
    }
    
    @Override
	public boolean getPremium() {
    	return mPreferences.getBoolean(PREMIUM, false);
    }
    
    @Override
    public void storeTrialEnds(String ends) {
		SharedPreferences.Editor editor = mPreferences.edit();
    	editor.putString(TRIAL_ENDS, ends);
    	editor.commit();
	}
    
    @Override
    public String getTrialEnds() {
		return mPreferences.getString(TRIAL_ENDS, "");
	}
    
    /**
     * Clears the credentials and the area list but leaves the trial flag, premium flag, trial end
     * and every other setting in place.
     */
    @Override
	public void removeLoginData() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.remove(USERNAME_PREF_KEY);
        editor.remove(API_KEY_PREF_KEY);
        // The count has to be read before its key is removed below; every removal takes effect
        // together in the single commit at the end.
        int count = getAreaCount();
        for(int i = 0; i < count; i++){
            editor.remove(i + AREA_PAYMENT_NAME_PREF_KEY);
            editor.remove(i + AREA_PAYMENT_ID_PREF_KEY);
            editor.remove(i + AREA_PAYMENT_PAID_TO_PREF_KEY);
        }
        editor.remove(AREA_COUNT_PREF_KEY);
        editor.commit();
	}
    /**
     * Base64-encodes the UTF-8 bytes using Base64.DEFAULT, which wraps long output and appends a
     * newline; null in gives null out. UTF-8 is a required charset on every Java platform, so the
     * catch branch does not run in practice.
     */
    public String encryptString(String string){
    	// Sending side
    	if(string == null)return null;
    	byte[] data = null;
		try {
			data = string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	return Base64.encodeToString(data, Base64.DEFAULT);
    }
    /**
     * Reverses encryptString: it decodes the Base64 text, which DEFAULT mode accepts with its line
     * breaks, and rebuilds a UTF-8 string. Null in gives null out.
     */
    private String decryptString(String encryptedString){
    	// Receiving side
    	byte[] data;
		if(encryptedString == null)return null;
		try {
			data = encryptedString.getBytes("UTF-8");
			byte[] decodedata = Base64.decode(data, Base64.DEFAULT);
	    	return new String(decodedata, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	return "";
    }

	@Override
	public UserInfo getLoginData() {
		// Combines the stored trial flag with the area list rebuilt by getAreaPaymentStatus.
		return new UserInfo(trialAvailable(), getAreaPaymentStatus());
	}

	@Override
	public void saveDonwloadInfo(String json) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(DOWNLOAD_INFO, json);
		editor.commit();
	}

	@Override
	public String getDonwloadInfo() {
		// Returns the JSON string exactly as saved, or "" when nothing was saved; callers parse it
		// themselves.
		return mPreferences.getString(DOWNLOAD_INFO, "");
	}

	@Override
	public void savePreviewStatus(boolean s) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(PREVIEW_INFO, s);
		editor.commit();
		
	}

	@Override
	public boolean getPreviewStatus() {
		return mPreferences.getBoolean(PREVIEW_INFO, false);
	}

	/**
	 * Keys are the id with a "real_" prefix, so they differ from the raw map-id key for the same
	 * id; getRealMapID returns -1 for an id never stored.
	 */
	@Override
	public void storeRealMapID(String id, long realID) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong("real_" + id, realID);
		editor.commit();
	}

	@Override
	public long getRealMapID(String id) {
		return mPreferences.getLong("real_" + id, -1);
	}

	@Override
	public void storeMetricMode(boolean metric) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(METRICE_MODE, metric);
		editor.commit();
	}

	@Override
	public boolean getMetricMode() {
		return mPreferences.getBoolean(METRICE_MODE, false);
	}
}
