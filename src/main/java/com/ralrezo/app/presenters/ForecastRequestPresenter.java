/*
 * Shows the user's downloaded forecasts together with the map areas from the payment status. It
 * starts, tracks and cancels downloads, updates and deletes forecasts, and shows the trial state.
 * The list is built by taking the manager's forecast references, appending one entry per area,
 * keeping the result in mMapsList and pushing it to the view. The download listener is registered
 * in init and again on every resume. It reads the job title and progress text from the shared
 * resources and reloads the list when a download starts, is cancelled or finishes. Updates are
 * refused while a download runs or the deleting flag is set. onServiceBound prepares the manager
 * before it handles any pending update or payment.
 */
package com.ralrezo.app.presenters;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ralrezo.R;
import com.ralrezo.api.WebOperation;
import com.ralrezo.app.models.DownloadInfo;
import com.ralrezo.app.models.ForecastReference;
import com.ralrezo.app.models.MapReference;
import com.ralrezo.app.models.UserInfo;
import com.ralrezo.app.services.interfaces.IDownloadProccess;
import com.ralrezo.app.views.ForecastActivity;
import com.ralrezo.app.views.interfaces.IForecastRequestActivity;
import com.ralrezo.utils.files.ForecastManager;
import com.ralrezo.utils.files.TarGzUtil;
import com.ralrezo.widgets.adapter.FRAListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import roboguice.activity.event.OnResumeEvent;
import roboguice.event.Observes;
import roboguice.util.Ln;

public class ForecastRequestPresenter extends ServiceDependentPresenter<IForecastRequestActivity> {

    /**
     * Static, so it is shared by every presenter instance. Each delete task takes the next number,
     * and only the task that still holds the latest number resets the count, reloads and clears
     * deleting. Example: tasks 1 and 2 are started. Task 1 finishes and sees a count of 2, so it
     * does nothing. Task 2 sees 2 and resets it to 0.
     */
    private static int deleteTaskCount = 0;
    public static int totalProgress = 100;
    // items
    private ArrayList<ForecastReference> mMapsList = new ArrayList<ForecastReference>();

    IDownloadProccess mDonwloadProcess = new IDownloadProccess() {

        @Override
        public void downloadingStarted(int mapID) {
            // Rebuilds the list before the status bar is updated.
            reloadForecastRequests();
            getView().setDownloadStatusTitle(mResources.getDownloadJob(), false);
            getView().setDownloadProgress(mResources.getDownloadProgress());
        }

        @Override
        public void downloadingInProgress(int mapID, int progress) {
            getView().setDownloadStatusTitle(mResources.getDownloadJob(), false);
            getView().setDownloadProgress(mResources.getDownloadProgress());
        }

        @Override
        public void downloadingCanceled(int mapID) {
            Ln.d("Canceled");
            // Cancel and done both clear the shared status and progress text, so onResume won't
            // show the bar again.
            mResources.setDownloadingStatus(false);
            getView().hideDownloadStatusBar();
            mResources.setDownloadProgress("");
            reloadForecastRequests();
        }

        @Override
        public void downloadingDone(int mapID) {
            getView().hideDownloadStatusBar();
            mResources.setDownloadingStatus(false);
            mResources.setDownloadProgress("");
            reloadForecastRequests();
        }

        @Override
        public void donwloadingEnded(int mapID) {
            getView().setDownloadStatusTitle(mResources.getDownloadJob(), false);
        }

        @Override
        public void downloadingExtraction(int mapID) {
            // The true flag marks the extraction title. onResume passes it as well while
            // TarGzUtil.mExtracting is set.
            getView().setDownloadStatusTitle(mResources.getDownloadJob(), true);
            getView().setDownloadProgress("");
        }

        @Override
        public void downloadingExtractionFinish(int mapID) {

        }
    };


    /**
     * Init
     */
    @Override
    public void init() {
        mResources.setDownloadListener(mDonwloadProcess);
    }

    /**
     * Life cycle
     */
    public void onResume(@Observes final OnResumeEvent onResumeEvent) {
        // Gives the shared resources the current adapter and registers the listener again, so
        // callbacks reach this presenter.
        mResources.setExpired(false);
        mResources.setFraListAdapter(getView().getFRAAdapter());
        checkIfTrial();
        mResources.setDownloadListener(mDonwloadProcess);

        if (mResources.getDownloadingStatus()) {
            getView().showDownloadStatusBar();
            getView().setDownloadStatusTitle(mResources.getDownloadJob(), false);
            getView().setDownloadProgress(mResources.getDownloadProgress());
            // An extraction in progress replaces the download title and clears the progress text.
            if(TarGzUtil.mExtracting){
                getView().setDownloadStatusTitle("Extracting...", true);
                getView().setDownloadProgress("");
            }
        } else if (!getView().getSuccessPayment()) {
            getView().cancelLoadingDialog();
            getView().hideDownloadStatusBar();
            getView().setDownloadStatusTitle("", false);
            getView().setDownloadProgress("");
            reloadForecastRequests();
        }
    }

    /**
     * Runs only for non-premium users. It passes the buy layout a text that shows either the trial
     * end date or the demo notice.
     */
    public void checkIfTrial() {
        if (!mPreferences.getPremium()) {
            Date now = new Date();
            String dateViability = "";

            if (mPreferences.getTrialEnds().length() != 0) {
                // The trial end is split on '-' into year, month and day. These are shown as
                // day.month.year, so parts Y, M, D display as "D.M.Y".
                String[] d = mPreferences.getTrialEnds().split("-");
                // Date(int, int, int) takes years since 1900 and a zero-based month
                Date ends = new Date(Integer.parseInt(d[0]) - 1900, Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));

                // The constructed date is midnight at the start of the end day. From that midnight
                // on, the demo text is shown.
                if (ends.after(now)) {
                    dateViability = getActivity().getString(R.string.trial_activated) + " " + d[2] + "." + d[1] + "." + d[0];
                } else {
                    dateViability = getActivity().getString(R.string.demo_activated);
                }
            } else {
                dateViability = getActivity().getString(R.string.demo_activated);
            }

            getView().showBuyLayout(dateViability);
        }
    }

    /**
     * Service
     */
    @Override
    void onServiceBound() {
        // Clears the preview flag and sets up the manager before any pending update, because
        // startUpdate reads rows from the adapter.
        mPreferences.savePreviewStatus(false);
        mResources.setAnimationStatus(false);
        setForecastManager();

        // An update ID of -1 means no update is pending. It is reset after use so the update is
        // not started again on the next bind.
        if (getView().getUpdateID() != -1) {
            startUpdate(getView().getUpdateID());
            getView().setUpdateID(-1);
        }

        if (getView().getSuccessPayment()) {
            onSuccessPayment();
        }
    }


    /**
     * While a download runs, the manager is only refreshed. Otherwise it is switched to normal
     * mode and initialized before the list is built.
     */
    private void setForecastManager() {
        if (mResources.getDownloadingStatus()) {
            reloadForecastRequests();
        } else {
            getForecastManger().setNormal();
            getForecastManger().initialize();
            setFRAList();
        }
    }

    public ForecastManager getForecastManger() {
        return mResources.getForecastManager();
    }


    public void setFRAList() {
        // Map entries are appended after the forecast entries, so the list holds forecasts first
        // and maps last.
        // A copy, so that the manager's own refreshes on other threads don't change the list
        // that the adapter shows.
        mMapsList = new ArrayList<ForecastReference>(getForecastManger().getForecastReferences());
        // Each area becomes a ForecastReference with map set to true. listClickHandler uses that
        // flag to start a download instead of opening a forecast.
        LinkedList<MapReference> mapList = mPreferences.getAreaPaymentStatus();

        for (int i = 0; i < mapList.size(); i++) {
            MapReference map = mapList.get(i);
            ForecastReference ref = new ForecastReference();
            ref.name = map.name;
            ref.id = map.id;
            ref.url = map.url;
            ref.paid_to = map.paid_to;
            ref.min_price = map.min_price;
            ref.map = true;
            // Only the first area entry is marked to show a header.
            if (i == 0) {
                ref.showHeader = true;
                ref.user = false;
            }
            mMapsList.add(ref);
        }
        getView().setListItems(mMapsList);
    }

    public void reloadForecastRequests() {
        // Any failure is logged and swallowed, and the view keeps the list it last received.
        try {
            getForecastManger().refresh();
            setFRAList();
        } catch (Exception e) {
            Ln.d("Cant reload forecasts ", e);
        }

    }


    /**
     * Downloading
     */
    public void mapDownloadClicked(int id) {
        // A click before the service is bound is ignored.
        if (mService != null) {
            getView().showLoadingDialog("Loading...");
            startMapDownload(id);
        }
    }

    @Override
    void onErrorDownload(DownloadInfo info) {
        getView().hideDownloadStatusBar();
        mResources.setDownloadingStatus(false);
        mResources.setDownloadProgress("");
        reloadForecastRequests();
        getView().cancelLoadingDialog();

        if(info != null){
            if(info.error.indexOf("payments") != -1){
                getView().showBuyDialogue(mMapID);
            }
        }
    }


    @Override
    void loadPreviewForecast() {
        getView().cancelLoadingDialog();
        getView().returnListView().scrollTo(0, 0);
        mResources.setDownloadingStatus(true);
        getView().showDownloadStatusBar();
        mPreferences.savePreviewStatus(true);
        mResources.setPreivewStatus(true);
        getView().cancelLoadingDialog();
        getView().previewForecast();
    }

    /**
     * Delete
     */
    public void deleteForecastWith(final int position) {
        // Deletes are refused while a download runs. deleting is set before the task starts, so
        // startUpdate refuses updates meanwhile.
        if (!mResources.getDownloadingStatus()) {
            deleting = true;
            DeleteForecastTask task = new DeleteForecastTask();
            task.execute(position);
        } else {
            getView().showMessage(getActivity().getString(R.string.still_downloading));
        }
    }


    public void cancelDownload() {
        mService.stopDownload();
    }

    public void listClickHandler(ForecastReference item, int arg2, FRAListAdapter mAdapter) {
        // A map row starts a download only when it is not downloading, deleting or extracting.
        if (item.map) {
            if (item.isDownloading) {
                mPreferences.getDonwloadInfo().length();
            } else if (item.isDeleting) {
                getView().showMessage("Item deleting, please wait");
            } else if (item.isExtracting) {
                getView().showMessage("Item extracting, please wait");
            } else {
                mapDownloadClicked(item.id);
            }
        } else {
            // A forecast row that is downloading opens the preview. Otherwise it opens
            // ForecastActivity at that position, but only if the position is inside the adapter's
            // count and the row is idle.
            if (item.isDownloading) {
                getView().previewForecast();
            } else {
                if (arg2 < mAdapter.getCount() && !item.isDownloading && !item.isExtracting && !item.isDeleting) {
                    Intent in = new Intent(getActivity(), ForecastActivity.class);
                    in.putExtra("forecast_position", arg2);
                    getActivity().startActivity(in);
                }
            }
        }
    }

    /**
     * The row's path gives the area name, which is the text before the first '_'. For example,
     * "area_x" gives "area". The map ID is looked up from preferences by the trimmed path.
     */
    public void startUpdate(int position) {

        try {
            String path = getPathForPosition(position);
            if (path != null) {
                // The area name is stored before the checks below, so it is set even when the
                // update is then refused.
                ForecastManager.mAreaRefreshingName = path.split("_")[0];
                String mapId = mPreferences.getMapsIdForDir(path.trim());

                if (mapId != null) {
                    if (!mResources.getDownloadingStatus() && !deleting) {
                        getView().showLoadingDialog("Loading ... ");
                        // A map ID that is not a number throws NumberFormatException. It is caught
                        // below and printed, and no message is shown.
                        getDownLoadLink(Integer.parseInt(mapId));
                    } else {
                        if (mResources.getDownloadingStatus()) {
                            getView().showMessage(getActivity().getString(R.string.still_downloading));
                        } else if (deleting) {
                            getView().showMessage(getActivity().getString(R.string.still_deleting));
                        }
                    }
                } else {
                    getView().showMessage(getActivity().getString(R.string.cant_update_forecast));
                    Ln.e("Cant get mapid from prefs");
                }
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.update_error), Toast.LENGTH_LONG).show();
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private String getPathForPosition(int position) {
        String path;

        try {
            // A position outside the adapter gives null, and startUpdate then shows the update
            // error toast.
            ForecastReference mRef = getView().getFRAAdapter().getItem(position);
            path = mRef.path;
        } catch (IndexOutOfBoundsException e) {
            Ln.e("refresh error " + e);
            path = null;
        }
        return path;
    }

    /**
     * Menu
     */

    public boolean getDownloadStatus() {
        return mResources.getDownloadingStatus();
    }

    public void clearUserData() {
        // An empty key means logged out, which is the check LoginPresenter uses to decide between
        // the demo map and this list.
        mPreferences.storeKey("");
    }

    public String getTokenKey() {
        return mPreferences.getKey();
    }

    /**
     * Runs on the AsyncTask's background thread. It marks the row as deleting and pushes the list
     * to the view before the manager deletes the files.
     */
    public class DeleteForecastTask extends AsyncTask<Integer, Void, Void> {

        private int taskNr;

        @Override
        protected Void doInBackground(Integer... params) {
            deleteForecast(params[0]);
            return null;
        }


        private void deleteForecast(Integer position) {
            deleteTaskCount++;
            taskNr = deleteTaskCount;
            try {
                ForecastReference ref = mMapsList.get(position);
                mMapsList.get(position).isDeleting = true;
                getView().setListItems(mMapsList);
                getForecastManger().deleteForecast(ref);
                if (taskNr == deleteTaskCount) {
                    deleteTaskCount = 0;
                    reloadForecastRequests();
                    deleting = false;
                }
            } catch (IndexOutOfBoundsException | NullPointerException e) {
                // On a bad position or a null, the same latest-task rule clears the counter. Then
                // the user is told and the list is reloaded.
                if (taskNr == deleteTaskCount) { deleteTaskCount = 0; deleting = false; }
                Ln.e(e);
                getView().showMessage("Can't delete file");
                reloadForecastRequests();
            }
        }
    }

    /**
     * Works on a new thread. It deletes each reference by index, refreshes the manager, reloads
     * the list and closes the dialog.
     */
    public void deleteHistory() {
        getView().showAlertLoadingDialogues("Deleting...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < getForecastManger().getForecastReferences().size(); i++) {
                    getForecastManger().deleteForecast(getForecastManger().getReference(i));
                }
                getForecastManger().refresh();
                reloadForecastRequests();
                getView().cancelLoadingDialog();
            }
        }).start();
    }

    public void onSuccessPayment() {
        // Fetches the user data with the stored key. Only a non-null result updates the stored
        // login and reloads the list. The other outcomes do nothing.
        mService.updateUserData(getActivity(), mPreferences.getKey(), new WebOperation.onUserDataOperation() {
            @Override
            public void onSessionExpired() {

            }

            @Override
            public void onOperationUnsuccessful() {

            }

            @Override
            public void onContentNull() {

            }

            @Override
            public void onUserDataOperation(UserInfo userInfo) {
                if (userInfo != null) {
                    mPreferences.login(userInfo.email,
                            userInfo.auth_token, userInfo.maps, userInfo.trial_available,
                            userInfo.premium_activated, userInfo.trial_end);
                    reloadForecastRequests();
                }
            }
        });

    }

}
