/*
 * Drives the forecast map screen in one of two modes, chosen by the stored preview flag. In
 * preview mode it downloads wave and wind preview bitmaps on a background thread and registers
 * mDonwloadProcess as the shared download listener. Those callbacks update progress text and, on
 * completion, clear the preview flag and redraw the full map. In normal mode it initializes the
 * shared ForecastManager and starts map drawing. It also keeps animation state across orientation
 * changes, checks trial status and builds share links from list positions through IPreferences id
 * mappings.
 */
package com.ralrezo.app.presenters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.google.inject.Inject;
import com.ralrezo.R;
import com.ralrezo.app.models.DownloadInfo;
import com.ralrezo.app.models.ForecastReference;
import com.ralrezo.app.models.exceptions.ModelParseException;
import com.ralrezo.app.models.interfaces.IPreferences;
import com.ralrezo.app.models.interfaces.ISharedResources;
import com.ralrezo.app.services.interfaces.IDownloadProccess;
import com.ralrezo.app.views.interfaces.IForecastActivity;
import com.ralrezo.utils.Utils;
import com.ralrezo.utils.files.ForecastManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;

import org.joda.time.LocalDate;

import roboguice.util.Ln;

public class ForecastPresenter extends AbstractPresenter<IForecastActivity> {

    @Inject IPreferences mPreferences;
    @Inject ISharedResources mResources;

    private DownloadInfo mDonwloadInfo;
    private Bitmap mWaveMap = null;
    private Bitmap mWindMap = null;

    /**
     * Set by onOrientationChange just before init, so init redraws from existing data instead of
     * reloading; init resets it.
     */
    private boolean orientationChange = false;

    private String mProgress = "Loading...";

    /**
     * Set only by downloadingDone. Once it is true, later reloadForecastRequests calls whose
     * refresh succeeds also clear the preview flag and redraw.
     */
    private boolean isDone = false;
    private Timer timer = null;


    /**
     * Outside preview mode, the shared animation flag is reset to false first, so the orientation
     * branch passes that false to getForecastReferences.
     */
    @Override
    public void init() {
        if (getPreview()) {
            mResources.setDownloadListener(mDonwloadProcess);
        }
        if (this.orientationChange) {
            if (!getPreview()) {
                mResources.setAnimationStatus(false);
            }
            if (getPreview()) {
                getView().drawPreviewMap();
            } else {
                getView().getForecastReferences(mResources.getAnimationStatus());
            }
            this.orientationChange = false;

        } else {
            if (!getPreview()) {
                mResources.setAnimationStatus(false);
            }
            startDataFilling();
        }


    }

    public void startDataFilling() {
        if (getPreview()) {

            // An empty stored string means no download info was saved, so nothing is fetched,
            // hidden or drawn.
            if (mPreferences.getDonwloadInfo().length() != 0) {
                try {

                    mDonwloadInfo = DownloadInfo.parseJson(mPreferences.getDonwloadInfo());
                    // Both network fetches block, so they run off the caller's thread. A failed
                    // fetch leaves its bitmap null, and the view is still told to draw.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mWaveMap = getBitmapFromURL(mDonwloadInfo.preview.wave);
                            mWindMap = getBitmapFromURL(mDonwloadInfo.preview.wind);
                            getView().hideLoading();
                            getView().drawPreviewMap();
                        }
                    }).start();


                } catch (ModelParseException e) {
                    e.printStackTrace();
                }
            }

        } else {
            // setNormal comes before initialize, and the view sets itself up from the manager
            // before drawing starts.
            getCurrentForecastManager().setNormal();
            getCurrentForecastManager().initialize();
            getView().setupForecastManager();
            getView().hideLoading();
            getView().initMapDrawing();
        }
    }

    public ForecastManager getCurrentForecastManager() {
        return mResources.getForecastManager();
    }

    public Bitmap getWavePreview() {
        return mWaveMap;
    }

    public Bitmap getWindPreview() {
        return mWindMap;
    }

    /**
     * Appends the token with a leading question mark, so src must not already carry a query
     * string. Returns null on IOException or when BitmapFactory cannot decode the stream.
     */
    public Bitmap getBitmapFromURL(String src) {
        String newSrc = src + "?auth_token=" + mPreferences.getKey();
        Bitmap myBitmap = null;
        try {
            URL url = new URL(newSrc);
            Ln.d("ImageDonwloader: " + src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return myBitmap;
    }

    public void onOrientationChange() {
        this.orientationChange = true;
        init();
    }

    public void saveAnimationState() {
        mResources.setAnimationStatus(getView().getAnimationStatus());
    }


    public void checkToContinueAnimation() {
        if (mResources.getAnimationStatus()){
            getView().animationContinue();

        }
    }

    /**
     * Any exception from refresh or the view is logged and swallowed. The preview flag is cleared
     * only after a successful refresh once isDone is set.
     */
    public void reloadForecastRequests() {
        try {
            mResources.getForecastManager().refresh();
            if (isDone) {
                Ln.d("Donwload process done");
                mPreferences.savePreviewStatus(false);
                getView().redrawMapAfterDonwloadComplete();


            }
        } catch (Exception e) {
            Ln.d("Cant reload forecasts ", e);
        }
    }

    public String getProgress() {
        return mProgress;
    }

    /**
     * While the shared downloading flag is true, the user gets the still_downloading message
     * instead of a new update.
     */
    public void startUpdate(int position) {
        if (!mResources.getDownloadingStatus()) {
            getView().startFRAUpdateMap(position);
        } else if (mResources.getDownloadingStatus()) {
            getView().showMessage(getActivity().getString(R.string.still_downloading));
        }
    }

    public boolean getPreview() {
        return mPreferences.getPreviewStatus();
    }

    /**
     * Callbacks ignore the progress int and build text from the shared job and progress strings;
     * for example, job Downloading and progress 40% give Downloading 40%.
     */
    IDownloadProccess mDonwloadProcess = new IDownloadProccess() {
        @Override
        public void downloadingStarted(int mapID) {

        }

        @Override
        public void downloadingInProgress(int mapID, int progress) {
            mProgress = mResources.getDownloadJob() + " " + mResources.getDownloadProgress();
            getView().setProgress(mProgress);
        }

        @Override
        public void downloadingCanceled(int mapID) {

        }

        @Override
        public void donwloadingEnded(int mapID) {
            Ln.d("donwload finished");
        }

        @Override
        public void downloadingExtraction(int mapID) {
            mProgress = mResources.getDownloadJob() + " ";
            getView().setProgress(mProgress);

        }

        @Override
        public void downloadingExtractionFinish(int mapID) {

        }

        @Override
        public void downloadingDone(int mapID) {

            // isDone must be set before reloadForecastRequests; otherwise the preview flag would
            // stay set and the map would not be redrawn. The preview bitmaps are dropped
            // afterwards.
            getView().setProgress("");
            mResources.setDownloadingStatus(false);
            isDone = true;
            getView().setupForecastManager();
            reloadForecastRequests();

            mWaveMap = null;
            mWindMap = null;

        }

    };

    /**
     * Concatenating with an empty string turns a null job into the text null, so the result is
     * never null.
     */
    public String returnLatestStatus() {
        return mResources.getDownloadJob() + "";
    }


    public String getTokenKey() {
        return mPreferences.getKey();
    }

    /**
     * Premium always returns false. Otherwise, a stored end date strictly after today returns
     * false, while today, a past date or an empty value returns true.
     */
    public boolean ifTrial() {

        LocalDate nowDate = new LocalDate();
        boolean status;

        if (mPreferences.getPremium()) {
            status = false;
        } else {

            if (mPreferences.getTrialEnds().length() != 0) {
                String[] d = mPreferences.getTrialEnds().split("-");
                LocalDate mEndsDate = new LocalDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));

                if (mEndsDate.isAfter(nowDate)) {
                    status = false;
                } else {
                    status = true;
                }

            } else {
                status = true;
            }

        }

        return status;
    }

    public boolean getExpiredStatus() {
        return mResources.getExpired();
    }

    public void setExpiredStatus(boolean s) {
        mResources.setExpired(s);
    }

    public void createShareLink(int position) {
        try {
            // A null path from an out-of-range position makes split throw, which the catch below
            // prints, so nothing is shared.
            String path = getPathForPosition(position);
            // Keeps only the text before the first underscore (for example, area_2 becomes area)
            // in a static field shared with ForecastManager.
            ForecastManager.mAreaRefreshingName = path.split("_")[0];
            String mapId = mPreferences.getMapsIdForDir(path.trim());
            long realId = mPreferences.getRealMapID(mapId);

            if (realId != -1) {
                // The view timestamp is divided by Utils.ONE_SECOND, and the link joins realId,
                // the wind-or-wave selection and that value with underscores.
                long unixTime = getView().getCurrentTimestamp() / Utils.ONE_SECOND;
                String link = " http://forecast-maps.example/images/" + realId + "_" + getView().windOrWaveSelected() + "_" + unixTime;
                getView().startShareIntent(link);
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.share_error_id), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null rather than throwing when the adapter has no item at position, so callers must
     * handle that null.
     */
    private String getPathForPosition(int position) {
        String path;

        try {
            ForecastReference mRef = mResources.getFraListAdapter().getItem(position);
            path = mRef.path;

        } catch (IndexOutOfBoundsException e) {
            Ln.e("refresh error " + e);
            path = null;
        }
        return path;
    }

    /**
     * Repeats the lookup in createShareLink without sharing, returning true only when a real map
     * id exists; any failure yields false.
     */
    public boolean checkShareStatus(int position) {
        boolean ret = false;

        try {
            String path = getPathForPosition(position);
            ForecastManager.mAreaRefreshingName = path.split("_")[0];
            String mapId = mPreferences.getMapsIdForDir(path.trim());

            if (mPreferences.getRealMapID(mapId) != -1) {
                ret = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public void setMetricMode(boolean metric) {
        mPreferences.storeMetricMode(metric);
    }

    public boolean getMetricMode() {
        return mPreferences.getMetricMode();
    }
}
