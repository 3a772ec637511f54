/*
 * Display actions a login screen offers a caller, plus forecast manager setup and map drawing
 * setup.
 */
package com.ralrezo.app.views.interfaces;

public interface ILoginActivity {

	void setupForecastManager();

	void initMapDrawing();

	void sendUserToFRA();
	
	void showLoading();

	void showMessage(String string);

	void hideLoading();

	void showNoStorageDialog();

}
