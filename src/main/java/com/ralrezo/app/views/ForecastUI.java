/*
 * Shows a forecast map (a wind or a wave bitmap) in an ImageView, lets the user pan and pinch it
 * through one shared Matrix, and steps through forecast dates with a SeekBar or a timed animation
 * thread. The touch listener and the zoom methods all change `matrix`, and adjustPan then pulls
 * the image back inside displayRect before the matrix is applied to the view. Subclasses must fill
 * the UI fields, mForRef, mForRefDates and mForecastManagerUI, and must call setImageViewRectScale
 * before any zoom, because setPinchZoom reads displayRect and currentWaveWind. Every date change
 * goes through redrawMaps, which reads the bar's progress and redraws on the UI thread.
 */
package com.ralrezo.app.views;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrezo.app.models.ForecastDate;
import com.ralrezo.app.models.ForecastReference;
import com.ralrezo.utils.DateUtil;
import com.ralrezo.utils.Utils;
import com.ralrezo.utils.files.ForecastManager;

import java.util.ArrayList;
import java.util.Date;

import roboguice.util.Ln;

@SuppressWarnings("deprecation")
public abstract class ForecastUI extends CaRoboActivity {
	// Shared fields
	public boolean windCheckedOn = true;
	public boolean waveCheckedOn = false;
	public boolean orientationLand = false;
	public boolean animatorIsRunning = false;
	public SeekBar dateBarUI;
	public ForecastDate currentRefDate;
	public ImageView waveWindMapLayerUI;
	public ForecastManager mForecastManagerUI;
	public Drawable mPlayImage;
	public Drawable mStopImage;
	public Bitmap currentWaveWind = null;
	/**
	 * Recomputed on every zoom so the scaled bitmap still covers displayRect; maxZoom caps the
	 * absolute scale.
	 */
	public float minZoom = 0;
	public float maxZoom = 5;
	public ForecastReference mForRef;
	public ArrayList<ForecastDate> mForRefDates;
	public ImageView actionButtonImageUI;
	public TextView dateTitleTextViewUI;
	/**
	 * Set by each zoom-in step; zoomOut uses it to snap back to the density default scale only
	 * after zoomLevel has fallen below zero.
	 */
	public boolean notScaleMore;
	public RectF displayRect;
	public Display display;
	public Thread animatorThread;

	// Pinch Zoom Variables
	public static final int NONE = 0;
	public static final int DRAG = 1;
	public static final int ZOOM = 2;

	public static final String TAG = "LoginActivity";
	/**
	 * Live transform of the map view; savedMatrix is the snapshot taken at gesture start, so each
	 * MOVE is computed from it instead of piling up on earlier moves.
	 */
	public Matrix matrix = new Matrix();
	public Matrix savedMatrix = new Matrix();
	public int mode = NONE;

	public PointF start = new PointF();
	/**
	 * Pivot for every postScale, including the zoom buttons, so it keeps the last pinch centre
	 * until the next pinch.
	 */
	public PointF mid = new PointF();
	public float oldDist = 1f;
	public PointF oldDistPoint = new PointF();

	/**
	 * Index of the date the animation last drew; animatorStop moves the bar back to it.
	 */
	public int positionToStart = 0;
	/**
	 * Static, so the value is shared by all instances and survives activity recreation; it is also
	 * the detail level passed to getWind/getWave.
	 */
	static public int zoomLevel = 0;

	public int disWidth = 0;

	public boolean mPreviewUI = false;
	public String mDemoTextUI = "";

	public static String POSITION = "pos";

	public View.OnTouchListener touchMapListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			ImageView view = (ImageView) v;

			// ACTION_MASK strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match for
			// any finger.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				Log.d(TAG, "mode=DRAG");
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				Log.d(TAG, "oldDist=" + oldDist);
				// Fingers 5 px apart or closer never enter ZOOM, and the gesture stays a DRAG from
				// ACTION_DOWN.
				if (oldDist > 5f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
					Log.d(TAG, "mode=ZOOM");
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting any finger ends the gesture; the remaining finger does not drag again
				// until a new ACTION_DOWN.
				mode = NONE;
				Log.d(TAG, "mode=NONE");

				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					matrix.set(savedMatrix);
					if (view.getLeft() >= -disWidth) {
						// Total offset from the touch-down point: start (100,200), finger now at
						// (130,180), so the snapshot is shifted by (30,-20).
						matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
						adjustPan();
					}
				}

				else if (mode == ZOOM) {
					float newDist = spacing(event);
					Log.d(TAG, "newDist=" + newDist);
					if (newDist > 5f) {
						matrix.set(savedMatrix);
						// Ratio to the spacing at the second touch-down: 200 px then 300 px gives
						// 1.5, applied to savedMatrix.
						float scale = newDist / oldDist;

						setPinchZoom(scale);
					}
				}
				break;
			}
			view.setImageMatrix(matrix);

			// Consuming ACTION_DOWN is what makes the later MOVE events reach this listener.
			return true;
		}
	};

	/**
	 * Chooses zoomLevel from the gesture factor's band (below 1, below 2, below 3) and redraws
	 * only when the band changes. It then clamps the factor so the absolute scale stays within
	 * minZoom..maxZoom: current 2 times factor 3 is 6, above 5, so the factor becomes 2.5. Factors
	 * of 3 or more leave zoomLevel unchanged.
	 */
	public void setPinchZoom(float scale) {

		float[] mvals = new float[9];
		matrix.getValues(mvals);
		float currentScale = mvals[Matrix.MSCALE_X];

		if (scale < 1f) {
			if (zoomLevel != 0) {
				zoomLevel = 0;
				redrawMaps(zoomLevel);
			}
		} else if (scale < 2f) {
			if (zoomLevel != 1) {
				zoomLevel = 1;
				redrawMaps(zoomLevel);
			}
		} else if (scale < 3f) {
			if (zoomLevel != 2) {
				zoomLevel = 2;
				redrawMaps(zoomLevel);
			}
		}

		// The larger ratio makes the bitmap cover displayRect in both directions: display 480x684
		// and bitmap 1000x800 give max(0.48, 0.855) = 0.855.
		minZoom = Math.max(displayRect.width() / currentWaveWind.getWidth(), displayRect.height() / currentWaveWind.getHeight());
		if (scale * currentScale > maxZoom) {
			scale = maxZoom / currentScale;
		} else if (scale * currentScale < minZoom) {
			scale = minZoom / currentScale;
		}

		matrix.postScale(scale, scale, mid.x, mid.y);

		adjustPan();
	}

	/**
	 * Steps out once by calculateScale's factor; once zoomLevel is below zero and notScaleMore is
	 * still set, it resets to the default scale instead.
	 */
	public void zoomOut() {
		if (zoomLevel > -1) {
			float scale = calculateScale();
			zoomLevel--;
			matrix.postScale(scale, scale, mid.x, mid.y);
			adjustPan();
			waveWindMapLayerUI.setImageMatrix(matrix);
			if (zoomLevel == 0)
				notScaleMore = false;
		} else if (notScaleMore) {
			setMatrixFinalScale();
			adjustPan();
			waveWindMapLayerUI.setImageMatrix(matrix);
			notScaleMore = false;
		}
	}

	/**
	 * setScale replaces the whole matrix, translation included, so the result depends only on
	 * screen density and orientationLand.
	 */
	protected void setMatrixFinalScale() {
		if (getResources().getDisplayMetrics().density < 1) {
			if (orientationLand)
				matrix.setScale(0.4f, 0.4f);
			else
				matrix.setScale(0.3f, 0.3f);
		}

		else if (getResources().getDisplayMetrics().density < 1.25) {
			if (orientationLand)
				matrix.setScale(0.7f, 0.7f);
			else
				matrix.setScale(0.6f, 0.6f);
		}

		else {
			matrix.setScale(0.7f, 0.7f);
			matrix.postTranslate(1f, 1f);
		}
	}

	/**
	 * Applies the same min/max clamp as setPinchZoom to a fixed 0.7 step: current scale 1 and
	 * minZoom 0.855 return 0.855. As a side effect, it also updates minZoom.
	 */
	protected float calculateScale() {
		float scale = 0.7f;
		float[] mvals = new float[9];
		matrix.getValues(mvals);
		float currentScale = mvals[Matrix.MSCALE_X];

		minZoom = Math.max(displayRect.width() / currentWaveWind.getWidth(), displayRect.height() / currentWaveWind.getHeight());
		if (scale * currentScale > maxZoom) {
			scale = maxZoom / currentScale;
		} else if (scale * currentScale < minZoom) {
			scale = minZoom / currentScale;
		}

		return scale;
	}

	/** Keeps the map within the screen bounds, centring it when smaller than the screen */
	public void adjustPan() {
		try {
			float[] mValues = new float[9];
			matrix.getValues(mValues);

			float transY = mValues[Matrix.MTRANS_Y];
			float transX = mValues[Matrix.MTRANS_X];

			float scaleX = mValues[Matrix.MSCALE_X];

			// Sizes come from the bitmap the view shows now, scaled by MSCALE_X.
			Bitmap curMapPrev = ((BitmapDrawable) waveWindMapLayerUI.getDrawable()).getBitmap();
			final float bitmapHeight = curMapPrev.getHeight() * scaleX;
			final float bitmapWidth = curMapPrev.getWidth() * scaleX;

			RectF drawingRect = new RectF(transX, transY, transX + bitmapWidth, transY + bitmapHeight);

			// A positive diffUp means both image edges sit above the display edges: top -50 and
			// bottom 600 on a 0..684 display give min(84, 50) = 50, so the image moves down 50. A
			// negative diffDown is the mirror case.
			float diffUp = Math.min(displayRect.bottom - drawingRect.bottom, displayRect.top - drawingRect.top);
			float diffDown = Math.max(displayRect.bottom - drawingRect.bottom, displayRect.top - drawingRect.top);
			float diffLeft = Math.min(displayRect.left - drawingRect.left, displayRect.right - drawingRect.right);
			float diffRight = Math.max(displayRect.left - drawingRect.left, displayRect.right - drawingRect.right);

			float deltaX = 0, deltaY = 0;

			if (diffUp > 0) {
				deltaY += diffUp;
			}
			if (diffDown < 0) {
				deltaY += diffDown;
			}

			if (diffLeft > 0) {
				deltaX += diffLeft;
			}
			if (diffRight < 0) {
				deltaX += diffRight;
			}

			// Centring overrides the edge clamp: display width 480, bitmap 300, transX 10 gives
			// deltaX = -10 + 90 = 80, so the left edge lands at 90.
			if (bitmapWidth < displayRect.width()) {
				deltaX = -transX + (displayRect.width() - bitmapWidth) / 2;
			}
			if (bitmapHeight < displayRect.height()) {
				deltaY = -transY + (displayRect.height() - bitmapHeight) / 2;
			}

			matrix.postTranslate(deltaX, deltaY);

		} catch (Exception e) {
			Log.v("ERROR", "" + e);
		}
	}

	/** Determine the space between the first two fingers */
	float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// Straight-line distance: points (100,100) and (400,500) are 500 apart.
		return FloatMath.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Draws the date at the bar's current progress, not an argument, and re-enables the bar that
	 * onProgressChanged disabled. Any exception is swallowed, and then setEnabled(true) is
	 * skipped.
	 */
	public void redrawMaps(final int zoomNumber) {
		try {
			currentRefDate = mForRefDates.get(dateBarUI.getProgress());
			drawWaveWindMapLayer(zoomNumber);
			dateBarUI.setEnabled(true);
		} catch (Exception E) {
		}
	}

	protected void drawWaveWindMapLayer(final int zoomNumber) {
		// Drawing is posted to the UI thread, so currentRefDate and the flags are read when the
		// runnable runs. currentWaveWind follows the shown bitmap for the minZoom calculation.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Bitmap map;
				if (windCheckedOn) {
					map = mForecastManagerUI.getWind(mForRef, currentRefDate, zoomNumber);
					waveWindMapLayerUI.setImageBitmap(null);
					waveWindMapLayerUI.setImageBitmap(map);
					currentWaveWind = map;
				} else if (waveCheckedOn) {
					map = mForecastManagerUI.getWave(mForRef, currentRefDate, zoomNumber);
					waveWindMapLayerUI.setImageBitmap(null);
					waveWindMapLayerUI.setImageBitmap(map);
					currentWaveWind = map;
				}
			}
		});
	}

	protected void setImageViewRectScale() {
		getOrientation();
		if (displayRect == null)
			displayRect = new RectF();
		final float scaleF = this.getResources().getDisplayMetrics().density;
		// Full display width, with height reduced by 116 density-independent pixels: 800 px at
		// density 1.5 leaves 626. The same RectF is reused.
		displayRect.set(0, 0, getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight() - 116 * scaleF);
	}

	protected void getOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		int orientation = display.getOrientation();
		// Any rotation other than 0 counts as landscape.
		if (orientation != 0) {
			orientationLand = true;
		} else {
			orientationLand = false;
		}
	}

	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (!mPreviewUI) {
				if (mForRefDates != null) {
					String titleOfDate;
					try {
						Date date = mForRefDates.get(progress).date;
						titleOfDate = DateUtil.getDateString(date, "EEE MMM dd HH:mm", DateUtil.getTimezone());
						dateTitleTextViewUI.setText(mDemoTextUI + titleOfDate);
						dateBarUI.setEnabled(false);
						redrawMaps(zoomLevel);
					} catch (Exception e) {
						Ln.e("Error in FORECASUI: " + e);
					}

				}
			}
		}
	};

	/**
	 * Toggles playback. Starting spawns a thread that draws each date from the current progress,
	 * or from 0 if the bar is at its end, once per second, and wraps to 0 after the maximum. With
	 * max 10 and progress 4, it plays 4..10 and then 0..10 until stopped.
	 */
	protected void timerAnimationChanger() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!animatorIsRunning) {
					animatorIsRunning = true;
					actionButtonImageUI.setImageDrawable(mStopImage);
					animatorThread = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								synchronized (this) {
									while (animatorIsRunning) {
										int i = 0;
										if (dateBarUI.getProgress() < dateBarUI.getMax()) {
											i = dateBarUI.getProgress();
										}
										while (i <= dateBarUI.getMax() && animatorIsRunning) {
											System.gc();
											redrawMaps(zoomLevel);
											dateBarUI.setProgress(i);
											positionToStart = i;
											// A timed wait needs the monitor, hence the
											// synchronized block on the runnable itself. The
											// interrupt from animatorStop ends the wait with an
											// exception, which lands in the catch block.
											wait(Utils.ONE_SECOND);
											i++;
										}
									}
								}
							} catch (Exception e) {
								Ln.e("THREAD FAILED " + e);
								animatorStop();
							}
						}
					});
					animatorThread.start();
				} else {
					animatorStop();
				}
			}
		});
	}

	/**
	 * Runs on the UI thread. The flag is cleared even when no thread exists, and the loop tests it
	 * as well, so playback stops either way.
	 */
	protected void animatorStop() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (animatorThread != null) {
					animatorThread.interrupt();
					animatorThread = null;
					dateBarUI.setProgress(positionToStart);
					actionButtonImageUI.setImageDrawable(mPlayImage);
				}
				animatorIsRunning = false;
			}
		});
	}
}
