package com.ralrezo.app.views.interfaces;

public interface IForecastActivity {

	boolean getPreviewStatus();

	long getCurrentTimestamp();

	long getID();

	void setupForecastManager();

	void initMapDrawing();

	void redrawMapAfterDonwloadComplete();

	void setProgress(String status);

	void startBuyWebView(int DIALOGUE_ID);

	void showBuyDialogue(int DIALOGUE_ID);

	void startShareIntent(String decompPath);

	void getForecastReferences(boolean showAll);

	void hideLoading();

	String windOrWaveSelected();
	
	void showLoading();

	void showMessage(String string);

	void drawPreviewMap();

	void startFRAUpdateMap(int updateID);

	boolean getAnimationStatus();

	void animationContinue();
}
