/*
 * A concrete forecast screen: it copies its injected views into ForecastUI's shared fields,
 * handles the wind/wave and zoom buttons, and forwards the sign-up and Google sign-in clicks to
 * the injected LoginPresenter. Through the ILoginActivity callbacks, setupForecastManager must run
 * before initMapDrawing, because map drawing fetches bitmaps from mForecastManagerUI.
 * initMapDrawing loads the first reference's dates, picks the first future one, draws it and
 * resets the zoom. Playback starts in onResume and stops in onPause.
 */
package com.ralrezo.app.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.ralrezo.R;
import com.ralrezo.app.models.ForecastDate;
import com.ralrezo.app.models.ForecastReference;
import com.ralrezo.app.presenters.LoginPresenter;
import com.ralrezo.app.views.interfaces.ILoginActivity;
import com.ralrezo.utils.DateUtil;
import com.ralrezo.utils.DialogUtil;
import com.ralrezo.utils.files.ForecastManager;
import com.ralrezo.widgets.view.LegendView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectView;

@ContextSingleton
public class LoginActivity extends ForecastUI implements ILoginActivity {

	@Inject
	LoginPresenter mPresenter;
	
	// Injected ui components
	@InjectView(R.id.forecast_map_windwave)
	ImageView waveWindMapLayer;
	@InjectView(R.id.fc_legend)
	LegendView legendView;
	@InjectView(R.id.fc_wind_button)
	Button windButton;
	@InjectView(R.id.fc_wave_button)
	Button waveButton;
	@InjectView(R.id.fc_zoom_in_button)
	Button zoomInButton;
	@InjectView(R.id.fc_zoom_out_button)
	Button zoomOutButton;
	@InjectView(R.id.date_slider)
	SeekBar dateBar;
	@InjectView(R.id.date_bar_text)
	TextView dateTitleTextView;
	@InjectView(R.id.play_button)
	LinearLayout actionButton;
	@InjectView(R.id.play_button_image)
	ImageView actionButtonImage;
	private Menu menu;
	private TextView forecastNameTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView. Called on the UI thread,
		// runOnUiThread runs showLoading at once, before the layout exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				showLoading();	
			}
		});
		
		setContentView(R.layout.activity_login);
		// The custom title bar exists only after setContentView, so its header view is looked up
		// through the window afterwards.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		forecastNameTextView = ((TextView)getWindow().findViewById(R.id.headerTitleTxtVw));
		forecastNameTextView.setText("Demo");
		legendView.toggleUnits(true);
		//Linking UI and Logic
		mDemoTextUI = this.getString(R.string.demo).toUpperCase() + ": ";

		//Buttons' state and bg
		windButton.setBackgroundResource(R.drawable.forecast_wind_button_active);
		windButton.setTextColor(getResources().getColor(R.color.orange));

		mPlayImage = getResources().getDrawable(R.drawable.fc_play_button);
		mStopImage = getResources().getDrawable(R.drawable.fc_stop_button);
		
		//Init variables (logic)
		waveWindMapLayerUI = waveWindMapLayer;
		dateBarUI = dateBar;
		actionButtonImageUI = actionButtonImage;
		dateTitleTextViewUI = dateTitleTextView;
		display = getWindowManager().getDefaultDisplay(); 
		// Bound used by the drag check in touchMapListener.
		disWidth = display.getWidth();

		attachEvents();
	}

	@Override
	protected void onResume() {
		// timerAnimationChanger toggles, and onPause has already stopped playback, so a resume
		// normally starts it again.
		timerAnimationChanger();
		super.onResume();
	}

	@Override
	protected void onPause() {
		animatorStop();
		super.onPause();
	}

	@Override
	public void showLoading() {
		showLoadingDialogue(this);
	}

	@Override
	public void hideLoading() {
		dismissLoadingDialogue();
	}

	public void waveButtonPressed(View v) {
		// The flags change before the redraw because drawWaveWindMapLayer reads them; pressing the
		// active button does nothing.
		if (!waveCheckedOn) {
			windCheckedOn = false;
			waveCheckedOn = true;
			redrawMaps(zoomLevel);
			waveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.forecast_wave_button_active));
			waveButton.setTextColor(getResources().getColor(R.color.orange));
			windButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.forecast_wind_button));
			windButton.setTextColor(getResources().getColor(R.color.black));
			legendView.showWave();
		}
	}

	public void windButtonPressed(View v) {
		if (!windCheckedOn) {
			windCheckedOn = true;
			waveCheckedOn = false;
			redrawMaps(zoomLevel);
			windButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.forecast_wind_button_active));
			windButton.setTextColor(getResources().getColor(R.color.orange));

			waveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.forecast_wave_button));
			waveButton.setTextColor(getResources().getColor(R.color.black));
			legendView.showWind();
		}
	}

	/**
	 * Same stepping as ForecastUI.zoomOut; waveWindMapLayer and waveWindMapLayerUI are the same
	 * view after onCreate.
	 */
	public void zoomOutButtonPressed(View v) {
		if (zoomLevel > -1) {
			float scale = calculateScale();
			zoomLevel--;
			matrix.postScale(scale, scale, mid.x, mid.y);
			adjustPan();
			waveWindMapLayer.setImageMatrix(matrix);
			if (zoomLevel == 0)
				notScaleMore = false;
		} else if (notScaleMore) {
			setMatrixFinalScale();
			adjustPan();
			waveWindMapLayer.setImageMatrix(matrix);
			notScaleMore = false;
		}
	}

	public void zoomInButtonPressed(View v) {

		// At most three 1.3x steps around `mid`: from 0.7 the scale goes to 0.91, 1.183, then
		// 1.538. Setting notScaleMore lets a later zoom-out below level 0 snap back to the default
		// scale.
		if (zoomLevel < 3) {
			notScaleMore = true;
			zoomLevel++;
			matrix.postScale(1.3f, 1.3f, mid.x, mid.y);
			adjustPan();
			waveWindMapLayer.setImageMatrix(matrix);
		}
	}
	
	public void onSignUpButtonClicked(View v) {
		mPresenter.signUpButtonPressed();
	}

	public void onGoogleSignButtonClicked(View v) {
		mPresenter.loginWithGoogle();
	}

	/**
	 * Sets the density default matrix and computes displayRect before the touch listener is
	 * attached, so the first pinch already has bounds.
	 */
	private void attachEvents() {
		dateBar.setOnSeekBarChangeListener(seekBarListener); 
		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				timerAnimationChanger();
			}
		});
		actionButtonImage.setImageDrawable((animatorIsRunning) ? mStopImage : mPlayImage);

		setMatrixFinalScale();
		waveWindMapLayer.setImageMatrix(matrix);

		setImageViewRectScale();

		waveWindMapLayer.setOnTouchListener(touchMapListener);  
		
	}
	
	/**
	 * Dates come from the directory BASE_PATH plus the reference path. An empty list makes get
	 * throw, and the catch shows a toast and finishes the activity. setProgress fires
	 * seekBarListener when the value changes, which retitles with the demo prefix and redraws at
	 * zoomLevel.
	 */
	private void initFirstMapDraw() {
		mForRef = getReferenceToDraw();

		try {
			mForRefDates = mPresenter.getCurrentForecastManager().getDates(new File(ForecastManager.BASE_PATH + mForRef.path));
			positionToStart = getFirstDateToDraw(mForRefDates);
			currentRefDate = mForRefDates.get(positionToStart);
			drawWaveWindMapLayer(0);
			adjustPan();
			dateTitleTextView.setText(DateUtil.getDateString(mForRefDates.get(positionToStart).date, "EEE MMM d HH:mm", DateUtil.getTimezone()));
			dateBar.setMax(mForRefDates.size() - 1);
			dateBar.setProgress(positionToStart);
		} catch (Exception e) {
			Log.e(TAG, getString(R.string.failed_reading_and_preparing_forecast), e);
			finishAndShowFail();
		} 
	}

	private void finishAndShowFail() {
		Toast.makeText(getApplicationContext(), R.string.failed_reading_and_preparing_forecast, Toast.LENGTH_SHORT).show();

		finish();
	}

	private ForecastReference getReferenceToDraw() {
		return mPresenter.getCurrentForecastManager().getReference(0);
	}

	// Returns the first date after now (skipping the first entry), or 0 if there is none
	private int getFirstDateToDraw(ArrayList<ForecastDate> forRefDates) {
		int position = 0;
		final Date currentDate = DateUtil.getCurrentDate();
		for (ForecastDate date : forRefDates) {
			if (date.date.after(currentDate) && position > 0) {
				return position;
			}
			position++;
		}
		return 0;
	}
	private boolean isExpired(){
		// True when even the last date precedes now; an empty list throws.
		return mForRefDates.get(mForRefDates.size() - 1).date.before(DateUtil.getCurrentDate());
	}
	@Override
	public void initMapDrawing() {
		// When storage is missing, finish() is called but the zoom reset below still runs.
		if (!mPresenter.getCurrentForecastManager().storageAvailable()) {
			Log.v(TAG, "Storage is not available");
			finish();
		} else
			initFirstMapDraw();

		// Factor 1.0 falls in the below-2 band, so zoomLevel becomes 1 (with a redraw if it
		// changed) and the scale is clamped into range. zoomOut then steps to level 0 and clears
		// notScaleMore.
		setPinchZoom(1.0F);
		zoomOut();
	}
	
	@Override
	public void showMessage(String message) {
		showToastWithMessage(message);
	}

	@Override
	public void sendUserToFRA() {
		// Finishing removes this screen from the back stack once the request screen opens.
		Intent intent = new Intent(LoginActivity.this, ForecastRequestActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void setupForecastManager() {
		mForecastManagerUI = mPresenter.getCurrentForecastManager();
	}

	@Override
	public void showNoStorageDialog() {
		// "Try again" restarts the activity from its own intent once storage is available and
		// otherwise shows the dialog again; "quit" moves the task to the background without
		// finishing it.
		AlertDialog.Builder builder = DialogUtil.buildAlertDialog(this, R.string.storage_dialog_title, R.string.storage_dialog_message);
		builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mPresenter.getForecastManger().storageAvailable()){
					finish();
					startActivity(getIntent());
				}else{
					showNoStorageDialog();
				}
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				moveTaskToBack(true);
			}
		});
		builder.show();
	}
}
