/*
 * Base RoboGuice activity that gives subclasses one shared loading dialog and a toast helper.
 * Showing, dismissing and toasting are all posted through runOnUiThread, so worker threads may
 * call them. onDestroy dismisses a dialog that is still showing so it does not outlive the
 * activity.
 */
package com.ralrezo.app.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.ralrezo.R;

import roboguice.activity.RoboActivity;

public abstract class CaRoboActivity extends RoboActivity {

	//region Public Variables
	public ProgressDialog mLoadingDialogue;
	//endregion

	//region Lifecycle Methods
	@Override
	protected void onDestroy() {
		if (mLoadingDialogue != null && mLoadingDialogue.isShowing()){
			dismissLoadingDialogue();
		}
		super.onDestroy();
	}
	//endregion

	//region Public Methods
	public void showLoadingDialogue(final Context appContext) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each call builds a new dialog and replaces the reference, so one still showing
				// is dismissed first.
				if (mLoadingDialogue != null && mLoadingDialogue.isShowing()) mLoadingDialogue.dismiss();
				mLoadingDialogue = new ProgressDialog(appContext);
				// The user can dismiss it with Back, so isShowing may already be false when
				// dismissLoadingDialogue runs.
				mLoadingDialogue.setCancelable(true);
				mLoadingDialogue.setMessage(getApplicationContext().getText(R.string.loading));
				mLoadingDialogue.show();
			}
		});
	}

	public void dismissLoadingDialogue() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mLoadingDialogue != null && mLoadingDialogue.isShowing()){
					// dismiss can throw once the dialog's window is gone, for example during
					// teardown; the error is only printed.
					try {
						mLoadingDialogue.dismiss();
					}
					catch(Exception e) {
						e.printStackTrace();
					}

				}
			}
		});
	}

	public void showToastWithMessage(final String error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // Uses the activity itself as the toast context and shows the message text
                // unchanged.
                Toast.makeText(CaRoboActivity.this, error, Toast.LENGTH_SHORT).show();

			}
		});
	}
	//endregion
}
