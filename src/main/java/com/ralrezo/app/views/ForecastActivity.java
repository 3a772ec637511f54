/*
 * Shows the wind or wave map images of one stored forecast, and lets the user step through
 * forecast dates with a seek bar, animate them, zoom, share, update and switch units. onCreate
 * reads the forecast position and preview flag from the intent, binds views and calls
 * mPresenter.init(). ForecastPresenter then drives the screen through IForecastActivity callbacks
 * such as setupForecastManager, initMapDrawing, redrawMaps and redrawMapAfterDonwloadComplete.
 * Zoom level, matrix, current date and animator state live in ForecastUI and are shared through
 * the fields that bindUIElements fills. In preview mode the images come from the presenter and the
 * date controls are disabled; otherwise they are read from files through the ForecastManager.
 */
package com.ralrezo.app.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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
import com.ralrezo.app.presenters.ForecastPresenter;
import com.ralrezo.app.views.interfaces.IForecastActivity;
import com.ralrezo.utils.DateUtil;
import com.ralrezo.utils.files.ForecastManager;
import com.ralrezo.widgets.view.LegendView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

@ContextSingleton
public class ForecastActivity extends ForecastUI implements IForecastActivity{

	//region Variables
	@Inject ForecastPresenter mPresenter;

	/**
	 * RoboGuice fills these views once setContentView has run, so nothing earlier in onCreate may
	 * use them.
	 */
	@InjectView(R.id.play_button) LinearLayout mActionButton;
	@InjectView(R.id.play_button_image) ImageView mActionButtonImage;
	@InjectView(R.id.date_bar_text) TextView mDateTitleTextView;
	@InjectView(R.id.fc_wave_button) Button mWaveButton;
	@InjectView(R.id.fc_wind_button) Button mWindButton;
	@InjectView(R.id.fc_zoom_in_button) Button mZoomInButton;
	@InjectView(R.id.fc_zoom_out_button) Button mZoomOutButton;
	@InjectView(R.id.date_slider) SeekBar mDateBar;
	@InjectView(R.id.forecast_map_windwave) ImageView mWaveWindMapLayer;
	@InjectView(R.id.fc_legend) LegendView mLegendView ;

	/**
	 * Lives in the custom title bar, so bindUIElements looks it up through the window rather than
	 * by injection.
	 */
	private TextView mForecastNameTextView;
	/**
	 * Kept from onCreateOptionsMenu so the units item title can be changed later; null until the
	 * menu has been created.
	 */
	private Menu menu;

	/**
	 * Index of the forecast reference inside the ForecastManager, taken from the intent; 0 when
	 * absent.
	 */
	private int mPosition = 0;
    private boolean mPreview = false;
    private boolean mFirstLoad=true;

    //endregion

    //region OVERRIDE Methods

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        Bundle extras = getIntent().getExtras();
        // finish() only schedules closing, so without extras the setup below still runs with the
        // default position 0 and preview off.
        if (extras != null) {
            mPosition = extras.getInt("forecast_position");
            mPreview = extras.getBoolean("preview_enaled", false);
        }
		else {
			finish();
		}

		setContentView(R.layout.activity_forecast);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar);
        getWindow().setFormat(PixelFormat.RGBA_8888);
		bindUIElements();
        attachEvents();
		// Sets the legend units from the presenter's stored mode before init can trigger any
		// drawing.
		mLegendView.toggleUnits(mPresenter.getMetricMode());
		mPresenter.init();
	}

	/**
	 * Copies the injected views and the preview flag into ForecastUI's shared fields, which the
	 * base-class drawing and listeners use. It runs again before later redraw setups, and each run
	 * resets the title text and the wind button style.
	 */
	private void bindUIElements() {
		mForecastNameTextView = (TextView) getWindow().findViewById(R.id.headerTitleTxtVw);
		mForecastNameTextView.setText("");

		mWindButton.setBackgroundResource(R.drawable.forecast_wind_button_active);
		mWindButton.setTextColor(getResources().getColor(R.color.orange));

		mPlayImage = getResources().getDrawable(R.drawable.fc_play_button);
		mStopImage = getResources().getDrawable(R.drawable.fc_stop_button);

        waveWindMapLayerUI=mWaveWindMapLayer;
		dateBarUI = mDateBar;
        actionButtonImageUI=mActionButtonImage;
        dateTitleTextViewUI=mDateTitleTextView;

        display = getWindowManager().getDefaultDisplay();
		disWidth = display.getWidth();
		mPreviewUI=mPreview;
	}

	//region Override Methods
	@Override
	protected void onResume() {
		super.onResume();
		// The presenter decides whether an animation stopped in onPause should resume, via
		// animationContinue.
		mPresenter.checkToContinueAnimation();
	}

	@Override
	protected void onPause() {
		// Stops the animation before pausing so it does not keep stepping dates while the screen
		// is hidden.
		animatorStop();
		super.onPause();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}
	//endregion


	//region View Implementation
	@Override
	public void showLoading() {
		showLoadingDialogue(this);
	}

	@Override
	public void hideLoading() {
		dismissLoadingDialogue();
	}
	//endregion

	//Custom Methods
	public void waveButtonPressed(View v) {
		// Acts only when wave is not already selected. The flags are switched before redrawMaps
		// because drawWaveWindMapLayer chooses the image from them. The menu also calls this, with
		// a null view.
		if (!waveCheckedOn) {
			windCheckedOn = false;
			waveCheckedOn = true;

			redrawMaps(zoomLevel);

			mWaveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.forecast_wave_button_active));
			mWaveButton.setTextColor(getResources().getColor(R.color.orange));
			mWindButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.forecast_wind_button));
			mWindButton.setTextColor(getResources().getColor(R.color.black));

			mLegendView.showWave();
		}
	}

	public void windButtonPressed(View v) {
		if (!windCheckedOn) {
			windCheckedOn = true;
			waveCheckedOn = false;

			redrawMaps(zoomLevel);

			mWindButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.forecast_wind_button_active));
			mWindButton.setTextColor(getResources().getColor(R.color.orange));
			mWaveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.forecast_wave_button));
			mWaveButton.setTextColor(getResources().getColor(R.color.black));

			mLegendView.showWind();
		}
	}

	public void zoomOutButtonPressed(View v) {

		 // zoomLevel stays between -1 and 3. Above -1 it steps down by calculateScale() around
		 // mid, and reaching 0 clears notScaleMore. At -1 it snaps once to the final scale, but
		 // only if a zoom-in has set notScaleMore since, as in -1 → 0 → -1.
		 if (zoomLevel > -1) {
			float scale = calculateScale();
			 zoomLevel--;
			 matrix.postScale(scale, scale, mid.x,mid.y);

			adjustPan();

			 mWaveWindMapLayer.setImageMatrix(matrix);
			 if (zoomLevel == 0) {
				 notScaleMore = false;
			 }
		}
		else if (notScaleMore) {

			setMatrixFinalScale();

			adjustPan();

			mWaveWindMapLayer.setImageMatrix(matrix);
			notScaleMore = false;

		}
	}

	public void zoomInButtonPressed(View v) {
		// Each step scales 1.3x around mid, so going from 0 to 3 enlarges by 1.3³ ≈ 2.2x. It sets
		// notScaleMore so that a later zoom-out at the floor can snap back.
		if (zoomLevel<3){

			notScaleMore=true;
			zoomLevel++;
			matrix.postScale(1.3f, 1.3f, mid.x,mid.y);

			adjustPan();

			mWaveWindMapLayer.setImageMatrix(matrix);
		}
	}

	/**
	 * Wires listeners and resets the matrix to the final scale, so every call drops the current
	 * zoom; getForecastReferences writes savedMatrix back afterwards.
	 */
	private void attachEvents() {
        mDateBar.setOnSeekBarChangeListener(seekBarListenerFA);
		mActionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				timerAnimationChanger();
			}
		});

		// When views are rebound mid-animation, the icon must show stop instead of play.
		mActionButtonImage.setImageDrawable(animatorIsRunning ? mStopImage : mPlayImage);

        mWaveWindMapLayer.setOnTouchListener(touchMapListener);

        setMatrixFinalScale();
        mWaveWindMapLayer.setImageMatrix(matrix);
        setImageViewRectScale();
	}

	 /**
	  * Fires for user drags and for programmatic setProgress calls such as initFirstMapDraw.
	  * Progress indexes mForRefDates, which the bar maximum of size-1 keeps in range. The bar is
	  * disabled here, and redrawMaps turns it back on once drawing is posted.
	  */
	 SeekBar.OnSeekBarChangeListener seekBarListenerFA=new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (!mPresenter.getPreview()) {
				int progres = dateBarUI.getProgress();
				if (mForRefDates != null) {
				    Date date = mForRefDates.get(progres).date;
					dateTitleTextViewUI.setText(DateUtil.getDateString(date, "EEE MMM dd HH:mm", DateUtil.getTimezone()));
					dateBarUI.setEnabled(false);
					redrawMaps(zoomLevel);
				}
				// A trial user reaching the last date has the animation stopped and is offered the
				// purchase for map id 0.
				if (progres == seekBar.getMax()) {
                    if (mPresenter.ifTrial()) {
                        animatorStop();
                        showBuyDialogue(0);
                    }
                }
			}
		}
	};

	private void initFirstMapDraw() {
		// Any failure here, such as a missing dates file or an empty date list, is caught below
		// and closes the screen with a toast.
		mForRef = getReferenceToDraw();
		try {
			mForRefDates = mPresenter.getCurrentForecastManager().getDates(new File(ForecastManager.BASE_PATH + mForRef.path));
            // Re-decodes the name's ISO-8859-1 bytes with the platform default charset.
            mForecastNameTextView.setText("SeaForecast - "+new String(mForRef.name.getBytes("ISO-8859-1")));
            positionToStart = getFirstDateToDraw(mForRefDates);
			currentRefDate = mForRefDates.get(positionToStart);

            // Draws at zoom 0 before the bar is set up. setProgress below fires the seek bar
            // listener when the value changes, which redraws for that date.
            drawWaveWindMapLayer(0);

            adjustPan();

			mDateTitleTextView.setText(DateUtil.getDateString(mForRefDates.get(positionToStart).date, "EEE MMM d HH:mm", DateUtil.getTimezone()));
			mDateBar.setMax(mForRefDates.size() - 1);
			mDateBar.setProgress(positionToStart);
            mFirstLoad=false;

            checkUpdateability();
		}
		catch (Exception e) {
			Log.e(TAG, getString(R.string.failed_reading_and_preparing_forecast), e);
			finishAndShowFail();
		}
	}

	private void finishAndShowFail() {
		Toast.makeText(this, R.string.failed_reading_and_preparing_forecast, Toast.LENGTH_SHORT).show();
		finish();
	}

	private ForecastReference getReferenceToDraw() {
		return mPresenter.getCurrentForecastManager().getReference(mPosition);
	}

	/**
	 * Returns the first index above 0 whose date is after now, or 0 if none is. With dates 09:00,
	 * 12:00, 15:00 and now 13:00 it returns 2. With all dates in the future it returns 1, because
	 * index 0 is skipped. With all dates past it returns 0.
	 */
	private int getFirstDateToDraw(ArrayList<ForecastDate> forRefDates) {
		Date currentDate = DateUtil.getCurrentDate();
		int i = 0;
		for(ForecastDate date: forRefDates) {
			if (date.date.after(currentDate) && i>0) {
				return i;
			}
			i++;
		}
		return 0;
	}

	private boolean isExpired() {
		// Expired means the last forecast date is before now; an empty list throws, which
		// initFirstMapDraw catches.
		return mForRefDates.get(mForRefDates.size()-1).date.before(DateUtil.getCurrentDate());
	}

	private void checkUpdateability() {
        // Asks at most once while the presenter's flag is false; the flag is set after the first
        // check whether or not the forecast has expired.
        if (!mPresenter.getExpiredStatus()) {
            if (isExpired()) {
                askForUpdate();
            }
            mPresenter.setExpiredStatus(true);
        }
    }



	private void askForUpdate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Forecast is expired. Update?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				startForecastUpdate();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				dialog.cancel();
			}
		});
		builder.show();
	}

	//region View Implementation
	@Override
	public void initMapDrawing() {
		// Without storage the screen finishes, but the zoom reset below still runs.
		if (!mPresenter.getCurrentForecastManager().storageAvailable()) {
			Log.v(TAG, "Storage is not available");
			finish();
		}
		else {
			initFirstMapDraw();
		}
		setPinchZoom(1);
		zoomOut();
	}

	@Override
	public void showMessage(final String message) {
		showToastWithMessage(message);
	}
	//endregion

    @Override
	public void setupForecastManager() {
        // drawWaveWindMapLayer reads files through this cached manager, so non-preview drawing
        // needs this call first.
        mForecastManagerUI=mPresenter.getCurrentForecastManager();
    }

	//region Menu OPS
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.menu_forecast, menu);
		setMenuUnitOptionText();
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides the first menu item when the presenter reports that this forecast can't be shared.
		if (!mPresenter.checkShareStatus(mPosition)) {
			menu.getItem(0).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.fc_menu_share:
				if (!mPresenter.getPreview())
					mPresenter.createShareLink(mPosition);
				else
					Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.share_error), Toast.LENGTH_LONG).show();


				break;
			case R.id.fc_menu_wind:
				windButtonPressed(null);
				break;
			case R.id.fc_menu_wave:
				waveButtonPressed(null);
				break;
			case R.id.fc_menu_update:
				startForecastUpdate();
				break;
            case R.id.fc_menu_home:
                finish();
                break;
			case R.id.fc_menu_units:
				// The legend is switched to the opposite of the presenter's mode, then the
				// presenter's mode is flipped, which keeps the two in step; the menu text is then
				// read back from the legend.
				mLegendView.toggleUnits(!mPresenter.getMetricMode());

				mPresenter.setMetricMode(!mPresenter.getMetricMode());

				setMenuUnitOptionText();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}



	private void setMenuUnitOptionText() {
		// The item offers the other unit system: in metric it offers imperial.
		menu.findItem(R.id.fc_menu_units).setTitle(mLegendView.getCurrentUnits() == LegendView.METRIC ? R.string.fc_menu_use_imperial : R.string.fc_menu_use_metric);
	}

	private void startForecastUpdate() {

		// Updates are ignored in preview mode, both from the menu and from the expiry dialog.
		if (!mPresenter.getPreview())
			mPresenter.startUpdate(mPosition);
	}

	public void onMenuButtonPressed(View v) {
		openOptionsMenu();
	}

    //endregion

	@Override
	public boolean getPreviewStatus() {
		return mPreview;
	}

	@Override
	public void redrawMaps(final int zoom) {
		// Preview posts its work to the UI thread and puts the presenter's latest status text in
		// the date title. The normal path first sets currentRefDate from the bar, and an index
		// error closes the screen.
		if (mPresenter.getPreview()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					drawWaveWindMapLayer(zoom);
					dateBarUI.setEnabled(false);
                    mActionButtonImage.setEnabled(false);
					setProgress(mPresenter.returnLatestStatus());
				}
			});
		} else {
			try {
			    currentRefDate = mForRefDates.get(dateBarUI.getProgress());
			    drawWaveWindMapLayer(zoom);
				dateBarUI.setEnabled(true);
			} catch (Exception e) {
				finishAndShowFail();
			}
        }
	}

	@Override
	protected void drawWaveWindMapLayer(final int zoom) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Bitmap currentMap= null;
				if (windCheckedOn) {
					if (mPresenter.getPreview()) {
						currentMap = mPresenter.getWindPreview();
						waveWindMapLayerUI.setImageBitmap(null);
						waveWindMapLayerUI.setImageBitmap(currentMap);
						currentWaveWind = currentMap;
					} else {
					    currentMap = mForecastManagerUI.getWind(mForRef, currentRefDate, zoom);
						waveWindMapLayerUI.setImageBitmap(null);
						waveWindMapLayerUI.setImageBitmap(currentMap);
						currentWaveWind = currentMap;
					}
				} else if (waveCheckedOn) {
                    if (mPresenter.getPreview()) {
                        currentMap = mPresenter.getWavePreview();
						waveWindMapLayerUI.setImageBitmap(null);
						waveWindMapLayerUI.setImageBitmap(currentMap);
						currentWaveWind = currentMap;
                    } else {
						currentMap = mForecastManagerUI.getWave(mForRef, currentRefDate, zoom);
						waveWindMapLayerUI.setImageBitmap(null);
						waveWindMapLayerUI.setImageBitmap(currentMap);
						currentWaveWind = currentMap;
					}
				}
			}
		});
	}

	@Override
	public void drawPreviewMap() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bindUIElements();
				attachEvents();
				redrawMaps(0);
				if (currentWaveWind != null) {
					setPinchZoom(1);
					zoomOut();
				}
			}
		});
	}

	@Override
	public void getForecastReferences(boolean animation) {
		// Preview redraws on the UI thread with the progress text as the title. Otherwise it
		// rereads dates for the current reference and puts savedMatrix back after attachEvents has
		// reset the matrix. Errors are only printed.
		try {
			if (mPresenter.getPreview()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bindUIElements();
						attachEvents();
						redrawMaps(0);
						dateBarUI.setEnabled(false);
                        mActionButtonImage.setEnabled(false);
						setProgress(mPresenter.getProgress());
						setPinchZoom(1);
						zoomOut();
					}
				});

			} else {
                mForRefDates = mPresenter.getCurrentForecastManager().getDates(new File(ForecastManager.BASE_PATH + mForRef.path));
				bindUIElements();
				attachEvents();
				matrix.set(savedMatrix);
				setPinchZoom(1);
				zoomOut();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void animationContinue() {
		// Makes the same call as the play button.
		timerAnimationChanger();
	}

	@Override
	public boolean getAnimationStatus() {
		return animatorIsRunning ;
	}

	/**
	 * Puts the text into the date title, not onto the seek bar.
	 */
	@Override
	public void setProgress(final String progress) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				mDateTitleTextView.setText(progress);
			}
		});

	}

	@Override
	public void startFRAUpdateMap(int position) {
		// Passes the forecast position under a key taken from resources, reuses an existing top
		// instance, and closes this screen.
		Intent intent = new Intent(getApplicationContext(), ForecastRequestActivity.class);
		intent.putExtra(getString(R.string.forecast_refresh_position), position);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void startBuyWebView(int id) {
		// The map id and the presenter's token are sent as query parameters.
		String url = "https://seaforecast.example/orders/new?map_id=" + id+ "&auth_token="+mPresenter.getTokenKey();
		startWebView(url);
	}

    private void startWebView(String url) {
        Intent i = new Intent(ForecastActivity.this, WebViewActivity.class);
        i.putExtra(getString(R.string.url), url);
        startActivity(i);
    }

    @Override
	public void showBuyDialogue(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getApplicationContext().getString(R.string.demo_notifications))
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id2) {
						startBuyWebView(id);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	@Override
	public void redrawMapAfterDonwloadComplete() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showLoading();

					// After a download the screen rereads the preview flag, resets to position 0,
					// rebinds, re-enables the date controls and draws the first map.
					mPreview = mPresenter.getPreview();
					mPreviewUI=mPreview;
					mPosition = 0;
					bindUIElements();
					attachEvents();
					dateBarUI.setEnabled(true);
                    mActionButtonImage.setEnabled(true);
					initFirstMapDraw();
					setPinchZoom(1);
					zoomOut();

					hideLoading();
				}
			});
		} catch (Exception e) {
			finish();
			e.printStackTrace();
		}
	}

	@Override
	public String windOrWaveSelected() {
		// Returns "wave" whenever wind is not selected, even if wave is not selected either.
		String status = "wave";

		if (windCheckedOn) {
			status = "wind";
		}
		return status;
	}

	@Override
	public void startShareIntent(String link) {
		Ln.d("Share link: " + link);

		try {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_link));
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public long getCurrentTimestamp() {
		// Valid only after initFirstMapDraw or redrawMaps has set currentRefDate.
		return currentRefDate.timestamp;
	}

	@Override
	public long getID() {
		// mForRef is set only by initFirstMapDraw.
		return mForRef.id;
	}
	//endregion
}
