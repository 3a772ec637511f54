/*
 * Contract for persistent storage of login data, trial and premium state, map id and name
 * mappings, quality, units, language and preview settings, mostly as paired store and get methods.
 * ForecastPresenter relies on a few value conventions. An empty getDonwloadInfo string means
 * nothing is saved. getTrialEnds is either empty or hyphen-separated year, month and day.
 * getRealMapID returns -1 when no real id is known.
 */
package com.ralrezo.app.models.interfaces;

import com.ralrezo.app.models.MapReference;
import com.ralrezo.app.models.UserInfo;

import java.util.LinkedList;

public interface IPreferences {
    void storeKey(String key);
    String getKey();
    void storePremium(boolean premium);
    boolean getPremium();
    void storeUsername(String username);
    String getUsername();
    void storeTrialEnds(String trialEnds);
    void storeAreaPaymentStatus(LinkedList<MapReference> status);
    String getTrialEnds();
    boolean trialAvailable();
    LinkedList<MapReference> getAreaPaymentStatus();
    void storeTrialAvailable(boolean trial);
    void storeMapSelected(String value);
    String getMapSelected();
    void storeAreaCount(int value);
    int getAreaCount();
    void storeAreaSelected(String value);
    String getAreaSelected();
    /**
     * Accepts the whole login state in one call rather than through the individual store methods.
     */
    void login(String username,
               String token,
               LinkedList<MapReference> areaPaymentStatus,
               boolean trialAvailable,
               boolean premium,
               String trialEnds);
    public String getMapsVersion();
    public void storeDefaultUnits(String units);
    public String getDefaultUnits();
    public void storeMapVersion(String version);
    public void storeMapNameForId(String id, String name);
    public void storeRealMapID(String mapId, long realId);
    public long getRealMapID(String mapId);
    public void storeMapIdForMapDir(String mapDir, String id);
    /**
     * ForecastPresenter looks this up with a trimmed list-item path and passes the result to
     * getRealMapID.
     */
    public String getMapsIdForDir(String mapDir);
    public String getMapNameForId(String id);
    public void removeLoginData();
    public void removeMapNameForId(String key);
    public void storeQualitySetting(String quality);
    public String getQualitySetting();
    public int getQualityInt();
    public void storeQualityInt(int quality);
    public void saveDonwloadInfo(String donwloadInfo);
    public String getDonwloadInfo();
    public void savePreviewStatus(boolean status);
    public boolean getPreviewStatus();
    public void saveAppLanguage(String lang);
    public String getAppLanguage();
    public void storeMetricMode(boolean metric);
    public boolean getMetricMode();
    public UserInfo getLoginData();

}
