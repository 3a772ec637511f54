/*
 * Binds the activity to the API service between start and stop events, and runs a two-step map
 * download through that service. onStart binds. The connection callback stores the service, hands
 * its forecast manager to the shared resources and calls onServiceBound. onStop cancels this
 * activity's pending requests and unbinds. A download first resolves a map ID, then fetches a
 * download link whose JSON is saved, parsed and used to start the service download and set the
 * static ForecastManager fields. Subclasses receive results through onServiceBound,
 * loadPreviewForecast and onErrorDownload, which do nothing here.
 */
package com.ralrezo.app.presenters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.inject.Inject;
import com.ralrezo.api.WebOperation;
import com.ralrezo.app.models.DownloadInfo;
import com.ralrezo.app.models.exceptions.ModelParseException;
import com.ralrezo.app.models.interfaces.IPreferences;
import com.ralrezo.app.models.interfaces.ISharedResources;
import com.ralrezo.app.services.APIService;
import com.ralrezo.app.services.interfaces.IAPIService;
import com.ralrezo.utils.files.ForecastManager;

import roboguice.activity.event.OnStartEvent;
import roboguice.activity.event.OnStopEvent;
import roboguice.event.Observes;

public abstract class ServiceDependentPresenter<T> extends AbstractPresenter<T>
{
    public boolean downloading = false;
    public boolean deleting = false;
    /**
     * Replaced by the parsed response once a download link arrives.
     */
    public DownloadInfo mDInfo = new DownloadInfo();
    @Inject
    IPreferences mPreferences;
    @Inject
    ISharedResources mResources;
    /**
     * Null until the connection callback fires, and again after a disconnect or onStop;
     * isServiceBound tests it.
     */
    IAPIService mService;
    /**
     * Holds the map last passed to startMapDownload, including a refused request.
     */
    public int mMapID = 0;
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to APIService's own binder class, which returns the service
            // object itself.
            APIService.APIServiceBinder binder = (APIService.APIServiceBinder) service;
            mService = binder.getService();
            // The forecast manager is published before the hook runs, so subclasses can rely on it
            // inside onServiceBound.
            mResources.setForecastManager(mService.getForecastManager());
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
            // Rebind unless the presenter has been stopped
            if (!mIsStopped)
                bindService();
        }
    };

    public void bindService()
    {
        Context context = getActivity();
        Intent intent = new Intent(context, APIService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives later
        // through mServiceConnection, not on return.
        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    protected boolean isServiceBound()
    {
        return mService != null;
    }

    /**
     * Runs after every connection, rebinds included; empty here.
     */
    void onServiceBound()
    {
    }

    /**
     * Set by onStop so that a disconnect afterwards does not rebind.
     */
    boolean mIsStopped;

    public void onStart(@Observes OnStartEvent event)
    {
        mIsStopped = false;
        bindService();
    }

    public void onStop(@Observes OnStopEvent event)
    {
        mIsStopped = true;
        Context context = getActivity();

        if (mService != null)
        {
            // Requests made with this activity are cancelled while the service reference is still
            // available.
            mService.cancelRequestsForContext(context);
        }
        // The binding made in onStart is released even when it has not connected yet.
        context.unbindService(mServiceConnection);
        mService = null;
    }

    public void startMapDownload(int mapID)
    {
        mMapID = mapID;
        // The status lives in the shared resources, so it also blocks requests from any other
        // presenter using the same object.
        if (! mResources.getDownloadingStatus())
        {
            // Set at once, so a second request before the responses arrive is refused; every
            // failure below resets it through onErrorDownload.
            mResources.setDownloadingStatus(true);
            mResources.setFileSize(0);
            // Step one: the server returns an id for the requested map, which goes to
            // getDownLoadLink. Session expiry, failure and empty content all report
            // onErrorDownload(null).
            mService.getMapID(getActivity(),mPreferences.getKey(),mapID, new WebOperation.mapIDOperation()
            {
                @Override
                public void onSessionExpired()
                {
                    onErrorDownload(null);
                }

                @Override
                public void onOperationUnsuccessful()
                {
                    onErrorDownload(null);
                }

                @Override
                public void onContentNull()
                {
                    onErrorDownload(null);
                }

                @Override
                public void onMapIDOperation(int id)
                {
                    getDownLoadLink(id);
                }
            });

        }
        else
        {
            // A refusal goes through the same error hook, but with a message instead of null.
            DownloadInfo info = new DownloadInfo();
            info.error = "Download proccess already in progress";
            onErrorDownload(info);
        }
    }

    /**
     * Step two: request the download link, then start the download in the service.
     */
    public void getDownLoadLink(final int id) {
        mService.getDonwloadLink(getActivity(),mPreferences.getKey(),id,new WebOperation.mapStartDonwloadOperation()
        {
            @Override
            public void onSessionExpired()
            {
                onErrorDownload(null);
            }

            @Override
            public void onOperationUnsuccessful()
            {
                onErrorDownload(null);
            }

            @Override
            public void onContentNull()
            {
                onErrorDownload(null);
            }

            @Override
            public void onMapStartDonwloadOperation(String content)
            {
                // The raw JSON is saved before parsing, so it is kept even when parsing fails.
                mPreferences.saveDonwloadInfo(content);
                try
                {
                    mDInfo = DownloadInfo.parseJson(content);
                    // Keyed by the requested id as a string, e.g. 12 becomes "12", mapped to the
                    // id in the response.
                    mPreferences.storeRealMapID(id+"",mDInfo.id);
                    mResources.setFileSize(mDInfo.filesize);



                }
                catch (ModelParseException e)
                {
                    onErrorDownload(null);
                    return;
                }
                // Started with the requested id, not mDInfo.id.
                mService.startDownload(id);

                // A stored name means an existing area is being refreshed; with no name the
                // forecast is marked new and the name is left empty.
                if (mPreferences.getMapNameForId(id+"") != null)
                {
                    ForecastManager.mAreaRefreshingName = mPreferences.getMapNameForId(Integer.toString(id));
                    ForecastManager.mNewForecast = false;
                }
                else
                {
                    ForecastManager.mAreaRefreshingName = "";
                    ForecastManager.mNewForecast = true;
                }

                ForecastManager.mLastDownloadedRefPath = "";

                mResources.setDownloadingStatus(true);
                loadPreviewForecast();

            }

            @Override
            public void onErrorOperation(String json)
            {
                try
                {
                    // Error bodies are parsed so the hook gets the server's details; unparseable
                    // ones fall back to null.
                    DownloadInfo errorDetails = DownloadInfo.parseJson(json);
                    onErrorDownload(errorDetails);
                }
                catch (ModelParseException e)
                {
                    onErrorDownload(null);
                }
            }
        });
    }


    void loadPreviewForecast()
    {

    }

    /**
     * Null means no details are available; otherwise error holds the message.
     */
    void onErrorDownload(DownloadInfo downloadInfo)
    {

    }



}
