/*
 * Callbacks a forecast list screen offers: a download status bar with title and progress, loading
 * and alert dialogs, the purchase layout and web view, and access to its list and adapter.
 * getUpdateID and setUpdateID let a caller store an integer on the screen and read it back later.
 */
package com.ralrezo.app.views.interfaces;

import android.widget.ListView;

import com.ralrezo.app.models.ForecastReference;
import com.ralrezo.widgets.adapter.FRAListAdapter;

import java.util.ArrayList;

public interface IForecastRequestActivity {

	void showDownloadStatusBar();

	void hideDownloadStatusBar();

	void setDownloadStatusTitle(String title, boolean extract);

	void setDownloadProgress(String progress);

	int getUpdateID();
	
	void setUpdateID(int updateID);

	void showBuyLayout(String purchaseTitle);
	
	void showLoadingDialog(String message);
	
	void cancelLoadingDialog();

	void setListItems(ArrayList<ForecastReference> list);

	void showNoStorageDialog();
	
	void showAlertLoadingDialogues(String title);

	void showMessage(String string);

	boolean getSuccessPayment();

	FRAListAdapter getFRAAdapter();

	ListView returnListView();

	void previewForecast();

	void startBuyWebView(int mapId);

	void showBuyDialogue(int mapId);
}
