/*
 * Contract for the shared state singleton: paired setters and getters for download, forecast and
 * display values, plus listener registration keyed by SharedResources.ResourceType. In
 * SharedResources, each setter notifies and then drops that type's listeners.
 */
package com.ralrezo.app.models.interfaces;

import com.ralrezo.app.models.DownloadInfo;
import com.ralrezo.app.models.SharedResources;
import com.ralrezo.app.services.interfaces.IDownloadProccess;
import com.ralrezo.utils.files.ForecastManager;
import com.ralrezo.widgets.adapter.FRAListAdapter;

public interface ISharedResources {
    /**
     * A registration in SharedResources covers one notification only, so later changes are missed
     * unless the listener registers again.
     */
    public void registerListener(SharedResources.ResourceType type, SharedResourceListener listener);
    public void removeListener(SharedResources.ResourceType type, SharedResourceListener listener);

    public String getAPIKey();
    /**
     * Setting a value is what triggers listeners, so readers should call the getter after their
     * callback rather than before.
     */
    public void setAPIKey(String apiKey);
    public void setFileSize(int size);
    public void setForecastManager(ForecastManager m);
    public void setAnimationStatus(boolean animation);
    public void setDownloadingInfoData(DownloadInfo info);
    public void setDownloadingStatus(boolean status);
    public void setDownloadingID(int id);
    public void setPreivewStatus(boolean st);
    public void setDownloadListener(IDownloadProccess listener);
    public void setDownloadProgress(String progress);
    public void setDownloadJob(String job);
    public void setExpired(boolean expired);
    public void setFraListAdapter(FRAListAdapter adapter);

    public int getFileSize();
    public ForecastManager getForecastManager();
    public boolean getAnimationStatus();
    public DownloadInfo getDownloadingInfoData();
    public boolean getDownloadingStatus();
    public int getDownloadingID();
    public boolean getPreivewStatus();
    public IDownloadProccess getDownloadListener();
    public String getDownloadProgress();
    public String getDownloadJob();
    public boolean getExpired();
    public FRAListAdapter getFraListAdapter();

}
