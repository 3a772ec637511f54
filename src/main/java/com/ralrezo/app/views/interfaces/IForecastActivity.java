/*
 * Operations a forecast map screen offers its presenter: reporting preview, animation and
 * timestamp state, drawing or redrawing the map, showing progress and messages, and starting
 * purchase or share flows.
 */
package com.ralrezo.app.views.interfaces;

public interface IForecastActivity {

	boolean getPreviewStatus();

	long getCurrentTimestamp();

	long getID();

	void setupForecastManager();

	void initMapDrawing();

	void redrawMapAfterDonwloadComplete();

	void setProgress(String status);

	void startBuyWebView(int mapId);

	void showBuyDialogue(int mapId);

	void startShareIntent(String link);

	void getForecastReferences(boolean animation);

	void hideLoading();

	String windOrWaveSelected();
	
	void showLoading();

	void showMessage(String string);

	void drawPreviewMap();

	void startFRAUpdateMap(int position);

	boolean getAnimationStatus();

	void animationContinue();
}
