/*
 * Declares the service that logs a user in (email and password, or a Google token), refreshes user
 * data, looks up map IDs and download links, and starts or stops map downloads. Request results
 * come back through WebOperation callback objects, and download progress goes to one
 * IDownloadProccess listener held by the service, which also holds a ForecastManager.
 */
package com.ralrezo.app.services.interfaces;

import android.content.Context;

import com.ralrezo.api.WebOperation;
import com.ralrezo.utils.files.ForecastManager;

public interface IAPIService {

	//region Public Methods
	void getMapID(final Context context, final String auth_token, final long map_id, WebOperation.mapIDOperation callback);

	void getDonwloadLink(final Context context, final String auth_token, int map_id, WebOperation.mapStartDonwloadOperation callback);

	void updateUserData(final Context context, final String auth_token, WebOperation.onUserDataOperation callback);

	ForecastManager getForecastManager();

	void setForecastManager(ForecastManager forecastManager);

	void startDownload(int map_id);

	void stopDownload();

	/**
	 * Every request method takes a Context, the key this method uses to cancel requests.
	 */
	void cancelRequestsForContext(Context context);

	void login(final Context context, final String email, final String password, final String device_uuid, WebOperation.LoginOperation callback);

    void loginViaGoogle(final Context context, final String token, WebOperation.LoginOperation callback);

    IDownloadProccess getDonwloadProcesListener();

	void setDownloadProcessListener(IDownloadProccess listener);
	//endregion
}
