/*
 * Displays the user's forecast requests in a list and sends every user action to
 * ForecastRequestPresenter. The presenter drives the screen back through the
 * IForecastRequestActivity callbacks below, and most of them post their view changes with
 * runOnUiThread so they can be called from any thread. onCreate reads two intent extras,
 * mIDToUpdate and mSuccessPayment, builds the list adapter and calls mPresenter.init() unless a
 * payment has just completed. Later loads come from onResume, but only after setListItems has
 * delivered the first list. The activity also shows the download status bar, context and options
 * menus, buy and trial prompts, and the feedback and web-view intents.
 */
package com.ralrezo.app.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.ralrezo.R;
import com.ralrezo.app.models.ForecastReference;
import com.ralrezo.app.presenters.ForecastRequestPresenter;
import com.ralrezo.app.views.interfaces.IForecastRequestActivity;
import com.ralrezo.utils.DialogUtil;
import com.ralrezo.widgets.adapter.FRAListAdapter;

import java.util.ArrayList;

import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Handles forecast request queue.
 */

@ContextSingleton
public class ForecastRequestActivity extends CaRoboActivity implements IForecastRequestActivity {

    /**
     * Created in onCreate and shared with the presenter through getFRAAdapter and
     * listClickHandler, so both sides work on the same item list.
     */
    private FRAListAdapter mAdapter;
    @InjectView(R.id.list)
    ListView mListView;

    @InjectView(R.id.list_item_progressbar)
    ProgressBar mLoadingBar;

    @Inject
    ForecastRequestPresenter mPresenter;

    public Dialog mLoadDialog;

    /**
     * Stays true until setListItems has applied a list on the UI thread; onResume checks it so the
     * load started by init() is not repeated.
     */
    private boolean mFirstLoad = true;

    /**
     * -1 means no update is pending. It is filled from the intent extra and read or replaced by
     * the presenter through getUpdateID and setUpdateID.
     */
    private int mIDToUpdate = -1;

    @InjectView(R.id.fra_download_bar)
    LinearLayout mDownloadBar;

    @InjectView(R.id.forecast_request_item_name)
    TextView mDownloadTaskName;

    @InjectView(R.id.start_date)
    TextView mDonwloadAdditionalInfo;

    @InjectView(R.id.list_item_options)
    Button mOptionButton;

    @InjectView(R.id.fra_trial_text)
    TextView mTrialText;

    @InjectView(R.id.fra_tril_notification)
    RelativeLayout mBuyLayout;


    /**
     * When the activity is opened with the order-done extra set, both init() in onCreate and the
     * reload in onResume are skipped; the presenter can read it through getSuccessPayment.
     */
    private boolean mSuccessPayment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, or it throws, so
        // this call must stay first.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.activity_forecast_requests);

        // Applies the custom title layout, which holds the header text and the
        // areaselect_progressbar used by the loading methods below.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar);


        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Falls back to -1 when the extra is absent, which matches the field's "nothing to
            // update" value.
            mIDToUpdate = extras.getInt(getString(R.string.forecast_refresh_position), -1);
            mSuccessPayment = extras.getBoolean(getApplicationContext().getString(R.string.webview_order_done), false);
        }

        TextView titleText = (TextView) getWindow().findViewById(R.id.headerTitleTxtVw);
        titleText.setText("RalreZo - HOME");

        // If a download is already running when the screen is created, the title-bar spinner is
        // shown at once instead of waiting for a callback.
        if (mPresenter.getDownloadStatus()) {
            getWindow().findViewById(R.id.areaselect_progressbar).setVisibility(View.VISIBLE);
        }

        getWindow().setFormat(PixelFormat.RGBA_8888);


        // The same click listener serves the row option buttons and the download-bar button; it
        // tells them apart by their view tags.
        mAdapter = new FRAListAdapter(this, optionButtonClickListener);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(itemClickListener);

        registerForContextMenu(mListView);

        // after a successful payment the list is not loaded here
        if (!mSuccessPayment) {
            mPresenter.init();
        }

    }

    @Override
    protected void onResume() {

        // onResume also runs straight after onCreate. Without this check a second load would start
        // before the first list arrives.
        if (!mFirstLoad) {

            if (!mSuccessPayment) {
                mPresenter.reloadForecastRequests();
            }
        }
        super.onResume();
    }

    @Override
    public void showNoStorageDialog() {
        // Try again reloads the list if storage is now available; otherwise it opens this same
        // dialog again, so the user stays here until storage returns or they quit.
        final AlertDialog.Builder builder = DialogUtil.buildAlertDialog(this, R.string.storage_dialog_title, R.string.storage_dialog_message);
        builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mPresenter.getForecastManger().storageAvailable()) {
                    mPresenter.reloadForecastRequests();
                } else {
                    showNoStorageDialog();
                }
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the task to the background instead of finishing the activity.
                moveTaskToBack(true);
            }
        });
        builder.show();
    }

    @Override
    public void cancelLoadingDialog() {
        // Posted to the UI thread so the presenter may call it from a worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().findViewById(R.id.areaselect_progressbar).setVisibility(View.GONE);
                dismissLoadingDialogue();
            }
        });

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Rows whose map flag is true get no menu entries.
        if (!mAdapter.getItem(info.position).map) {
            super.onCreateContextMenu(menu, v, menuInfo);

            menu.setHeaderTitle("");
            // Both entries use group, id and order 0, so onContextItemSelected tells them apart by
            // comparing titles.
            menu.add(0, 0, 0, R.string.contextmenu_delete);
            menu.add(0, 0, 0, R.string.contextmenu_update);
        }


    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The position is the list index of the long-pressed row, which the presenter uses to find
        // the item to delete or update.
        int position = info.position;

        if (item.getTitle().equals(getResources().getString(R.string.contextmenu_delete))) {

            mPresenter.deleteForecastWith(position);
        } else if (item.getTitle().equals(getResources().getString(R.string.contextmenu_update))) {
            mPresenter.startUpdate(position);
        } else {
            return true;
        }
        return true;

    }


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The adapter must return ForecastReference objects, or this cast fails.
            ForecastReference item = (ForecastReference) parent.getItemAtPosition(position);
            mPresenter.listClickHandler(item, position, mAdapter);
        }
    };


    @Override
    public void showLoadingDialog(String loadingText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().findViewById(R.id.areaselect_progressbar).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToastWithMessage(message);
            }
        });
    }

    @Override
    public void setListItems(final ArrayList<ForecastReference> list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces the adapter's items and then redraws. Clearing mFirstLoad only here
                // means later resumes reload, but only once a list has been shown.
                mAdapter.setItems(list);
                mAdapter.notifyDataSetChanged();

                mFirstLoad = false;
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.menu_feedback:
                startFeedBackIntent();
                return true;
            case R.id.menu_my_account:
                // Opens the account page in WebViewActivity, with the presenter's token added as a
                // query parameter.
                String url = "https://forecast-service.example/api/profile?auth_token=" + mPresenter.getTokenKey();
                startWebView(url);

                return true;
            case R.id.delete_history:
                // The title-bar spinner is shown before deleteHistory starts, and
                // cancelLoadingDialog hides it again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog("Deleting");
                        mPresenter.deleteHistory();
                    }
                });

                return true;
            case R.id.logout:
                // User data is cleared before LoginActivity opens. CLEAR_TOP together with
                // finish() keeps this screen from staying under the login screen.
                mPresenter.clearUserData();
                Intent i = new Intent(getApplicationContext(),
                        LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void startFeedBackIntent() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
                "support@forecast-service.example"});

        // Adds the app's own versionName to the subject. If the package lookup throws
        // NameNotFoundException, the subject ends in "Unknown version" instead.
        try {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    "Feedback from RalreZo app: "
                            + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {

            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    "Feedback from RalreZo app: Unknown version");
        }

        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        // The chooser lets the user pick which app sends the mail.
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }


    @Override
    public void previewForecast() {
        Intent preview = new Intent(this, ForecastActivity.class);
        // The boolean is passed to ForecastActivity under the key "preview_enaled" exactly as
        // written, so the reading side must use the same spelling.
        preview.putExtra("preview_enaled", true);
        startActivity(preview);
    }

    @Override
    public FRAListAdapter getFRAAdapter() {
        return mAdapter;
    }

    @Override
    public int getUpdateID() {
        return mIDToUpdate;
    }

    @Override
    public void setUpdateID(int id) {
        mIDToUpdate = id;
    }

    @Override
    public void showDownloadStatusBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideDownloadStatusBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadBar.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void setDownloadStatusTitle(final String title, final boolean extract) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (extract) {
                    mOptionButton.setVisibility(View.GONE);
                    mLoadingBar.setVisibility(View.VISIBLE);
                    // Concatenating with "" turns a null title into the text "null" instead of
                    // throwing.
                    mDownloadTaskName.setText("" + title);
                    mDonwloadAdditionalInfo.setText("");

                } else {
                    mOptionButton.setVisibility(View.VISIBLE);
                    mOptionButton.setClickable(true);
                    mOptionButton.setTag("down:0");
                    mOptionButton.setOnClickListener(optionButtonClickListener);
                    mOptionButton.setBackgroundResource(R.drawable.gg_stop_download_button);
                    mLoadingBar.setVisibility(View.GONE);
                    mDownloadTaskName.setText("" + title);
                    mDonwloadAdditionalInfo.setText("");
                }
            }
        });

    }

    View.OnClickListener optionButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getTag() != null) {
                String[] tag = ("" + v.getTag()).split(":");

                if (tag[0].equals("down")) {
                    Ln.d("stop download");
                    mPresenter.cancelDownload();
                } else if (tag[0].equals("option")) {

                    // Relies on the button's direct parent being a row of the list registered for
                    // the context menu.
                    View parent = (View) v.getParent();
                    parent.showContextMenu();
                }
            }
        }
    };

    @Override
    public void setDownloadProgress(final String progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDonwloadAdditionalInfo.setText("" + progress);
            }
        });

    }

    @Override
    public ListView returnListView() {

        return mListView;
    }

    @Override
    public void startBuyWebView(final int id) {


        // The map id and the token are sent as query parameters; onBuyMapClick passes 0.
        String url = "https://forecast-service.example/orders/new?map_id=" + id + "&auth_token=" + mPresenter.getTokenKey();
        startWebView(url);


    }

    private void startWebView(String url) {
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra(getString(R.string.url), url);
        startActivity(i);
    }

    @Override
    public void showBuyDialogue(final int id) {
        // The dialog cannot be dismissed by tapping outside it. Yes opens the order page for the
        // given id, and No only cancels the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.subscribe_for_map_message).setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                startBuyWebView(id);
                            }
                        })

                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            // Inside this listener, id is the clicked button's argument, not the
                            // map id passed to showBuyDialogue.
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        alertDialogBuilder.show();
    }

    public void onBuyMapClick(View v) {

        // Always opens the order page with map id 0.
        startBuyWebView(0);
    }

    @Override
    public void showBuyLayout(final String text) {
        // update layout with text information


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sets the trial text before making the buy notice visible, so the notice never
                // shows stale text.
                mTrialText.setText(text);


                mBuyLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean getSuccessPayment() {
        return mSuccessPayment;
    }

    @Override
    public void showAlertLoadingDialogues(String message) {
        // Unlike showLoadingDialog, this shows a cancelable ProgressDialog with the given message
        // and does not post to the UI thread itself, so it must be called from the UI thread.
        mLoadingDialogue = new ProgressDialog(this);
        mLoadingDialogue.setCancelable(true);
        mLoadingDialogue.setMessage(message);
        mLoadingDialogue.show();
    }

}
