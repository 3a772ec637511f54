/*
 * Holds one app-wide copy of download, forecast and display state behind getter and setter pairs,
 * with a one-shot observer list for each resource type. Each setter stores its value and then
 * calls notifyListeners for its matching ResourceType, which calls every registered
 * SharedResourceListener and then empties that type's list. A component that wants a value
 * registers for its type, waits for onResourceLoaded, then reads the getter. To hear about a later
 * change, it must register again. Guice injects the listener map and then runs initialize, which
 * gives every type an empty list.
 */
package com.ralrezo.app.models;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ralrezo.app.models.interfaces.ISharedResources;
import com.ralrezo.app.models.interfaces.SharedResourceListener;
import com.ralrezo.app.services.interfaces.IDownloadProccess;
import com.ralrezo.utils.files.ForecastManager;
import com.ralrezo.widgets.adapter.FRAListAdapter;

import java.util.HashMap;
import java.util.LinkedList;

import roboguice.util.Ln;

@Singleton
public class SharedResources implements ISharedResources {

    /**
     * Keyed by ResourceType. initialize puts a list for all thirteen types, so get never returns
     * null for a non-null type, and register, remove and notify use the list directly.
     */
    @Inject
    private HashMap<ResourceType, LinkedList<SharedResourceListener>> mListeners;

    private String mAPIkey;

    /**
     * Starts at 0 and is paired with KB_SIZE notifications.
     */
    private int fileSize = 0;

    private ForecastManager mForecastManager;

    private boolean mAnimation = false;

    private DownloadInfo mDI;

    private boolean mDownloadingStatus = false;

    private boolean mPreview = false;

    private int mDownID = 0;

    private IDownloadProccess mDownList = null;

    /**
     * Progress and job text start empty, not null, so ForecastPresenter can concatenate them
     * before any download has reported.
     */
    private String mDownloadProgress = "";

    private String mJobName = "";

    private boolean mExpired = false;

    private FRAListAdapter mFraAdapter;

    /**
     * Guice runs injected methods after field injection, so mListeners already exists here. Any
     * ResourceType added to the enum also needs a put here, or registering for it throws
     * NullPointerException.
     */
    @Inject
    private void initialize() {
        mListeners.put(ResourceType.APIKEY, new LinkedList<SharedResourceListener>());
        mListeners.put(ResourceType.KB_SIZE, new LinkedList<SharedResourceListener>());
        mListeners.put(ResourceType.FMANAGER, new LinkedList<SharedResourceListener>());
        mListeners.put(ResourceType.ANIMATION, new LinkedList<SharedResourceListener>());
        mListeners.put(ResourceType.DOWNI, new LinkedList<SharedResourceListener>());
        mListeners.put(ResourceType.DOWNSTATUS, new LinkedList<SharedResourceListener>());
        mListeners.put(ResourceType.CURRENT_DOWN_ID, new LinkedList<SharedResourceListener>());
        mListeners.put(ResourceType.PREVIEW, new LinkedList<SharedResourceListener>());
        mListeners.put(ResourceType.DOWN_LISTENER, new LinkedList<SharedResourceListener>());
        mListeners.put(ResourceType.DOWNLOAD_PROGRESS, new LinkedList<SharedResourceListener>());
        mListeners.put(ResourceType.JOB, new LinkedList<SharedResourceListener>());
        mListeners.put(ResourceType.EXPIRED, new LinkedList<SharedResourceListener>());
        mListeners.put(ResourceType.ADAPTER, new LinkedList<SharedResourceListener>());
    }

    /**
     * Names the observable slots; each constant pairs with one setter below that notifies it.
     */
    public enum ResourceType {
        APIKEY,
        KB_SIZE,
        FMANAGER,
        ANIMATION,
        DOWNI,
        DOWNSTATUS,
        CURRENT_DOWN_ID,
        PREVIEW,
        DOWN_LISTENER,
        DOWNLOAD_PROGRESS,
        JOB,
        EXPIRED,
        ADAPTER
    }

    /**
     * Appends without a duplicate check, so a listener registered twice receives one notification
     * twice.
     */
    @Override
    public void registerListener(ResourceType type, SharedResourceListener listener) {
        mListeners.get(type).add(listener);
    }

    /**
     * LinkedList.remove drops only the first matching entry, so a listener registered twice stays
     * registered once.
     */
    @Override
    public void removeListener(ResourceType type, SharedResourceListener listener) {
        mListeners.get(type).remove(listener);
    }

    /**
     * Listeners are called in registration order, synchronously on the caller's thread, before the
     * setter returns.
     */
    private void notifyListeners(ResourceType type) {
        for (SharedResourceListener listener : mListeners.get(type)) {
            Ln.d("Notifying listener for ResourceType %s", type);
            listener.onResourceLoaded(type);
        }
        // Clearing makes each registration good for one notification. A listener registered after
        // this point hears nothing until the next set of the same type.
        mListeners.get(type).clear();
    }

    /**
     * Setters notify even when the new value equals the old one, so listeners cannot treat a call
     * as a change.
     */
    @Override
    public void setAPIKey(String key) {
        mAPIkey = key;
        notifyListeners(ResourceType.APIKEY);
    }

    @Override
    public String getAPIKey() {
        return mAPIkey;
    }

    @Override
    public void setFileSize(int size) {
        this.fileSize = size;
        notifyListeners(ResourceType.KB_SIZE);
    }

    @Override
    public int getFileSize() {
        return fileSize;
    }

    @Override
    public void setForecastManager(ForecastManager m) {
        mForecastManager = m;
        notifyListeners(ResourceType.FMANAGER);
    }

    @Override
    public ForecastManager getForecastManager() {
        return mForecastManager;
    }

    @Override
    public void setAnimationStatus(boolean animation) {
        mAnimation = animation;
        notifyListeners(ResourceType.ANIMATION);
    }

    @Override
    public boolean getAnimationStatus() {
        return mAnimation;
    }

    @Override
    public void setDownloadingInfoData(DownloadInfo info) {
        mDI = info;
        notifyListeners(ResourceType.DOWNI);
    }

    @Override
    public DownloadInfo getDownloadingInfoData() {
        return mDI;
    }

    @Override
    public void setDownloadingStatus(boolean status) {
        mDownloadingStatus = status;
        notifyListeners(ResourceType.DOWNSTATUS);
    }

    @Override
    public boolean getDownloadingStatus() {
        return mDownloadingStatus;
    }

    @Override
    public void setDownloadingID(int id) {
        mDownID = id;
        notifyListeners(ResourceType.CURRENT_DOWN_ID);
    }

    @Override
    public int getDownloadingID() {
        return mDownID;
    }

    @Override
    public void setPreivewStatus(boolean st) {
        mPreview = st;
        notifyListeners(ResourceType.PREVIEW);
    }

    @Override
    public boolean getPreivewStatus() {
        return mPreview;
    }

    @Override
    public void setDownloadListener(IDownloadProccess listener) {
        mDownList = listener;
        notifyListeners(ResourceType.DOWN_LISTENER);
    }

    @Override
    public IDownloadProccess getDownloadListener() {
        return mDownList;
    }

    @Override
    public void setDownloadProgress(String progress) {
        mDownloadProgress = progress;
        notifyListeners(ResourceType.DOWNLOAD_PROGRESS);
    }

    @Override
    public String getDownloadProgress() {
        return mDownloadProgress;
    }

    @Override
    public void setDownloadJob(String job) {
        mJobName = job;
        notifyListeners(ResourceType.JOB);
    }

    @Override
    public String getDownloadJob() {
        return mJobName;
    }

    @Override
    public void setExpired(boolean expired) {
        mExpired = expired;
        notifyListeners(ResourceType.EXPIRED);
    }

    @Override
    public boolean getExpired() {
        return mExpired;
    }

    @Override
    public void setFraListAdapter(FRAListAdapter adapter) {
        mFraAdapter = adapter;
        notifyListeners(ResourceType.ADAPTER);
    }

    @Override
    public FRAListAdapter getFraListAdapter() {
        return mFraAdapter;
    }
}
