/*
 * Runs as a bound Android service with two jobs: sending web transactions (login, Google login,
 * map id lookup, download link, user data) and downloading and unpacking a forecast archive while
 * showing notifications. Each web call is built by the injected factory and kept in mTransactions
 * while it runs. Each callback path tells the caller's operation the outcome and then removes it.
 * A download runs on a worker thread that hands the file path to a second thread for unpacking. A
 * third thread polls progress once a second while downloading is true, and cancelled decides how
 * it ends. Progress text, job text, the download id and the listener live in the shared resources
 * object.
 */
package com.ralrezo.app.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.google.inject.Inject;
import com.ralrezo.R;
import com.ralrezo.api.CoreWebGetTransaction;
import com.ralrezo.api.CoreWebPostTransaction;
import com.ralrezo.api.WebOperation;
import com.ralrezo.api.interfaces.ITransactionFactory;
import com.ralrezo.api.interfaces.Transaction;
import com.ralrezo.api.interfaces.TransactionListener;
import com.ralrezo.app.models.DownloadInfo;
import com.ralrezo.app.models.UserInfo;
import com.ralrezo.app.models.exceptions.ModelParseException;
import com.ralrezo.app.models.interfaces.IForecastManagerListener;
import com.ralrezo.app.models.interfaces.IPreferences;
import com.ralrezo.app.models.interfaces.ISharedResources;
import com.ralrezo.app.services.interfaces.IAPIService;
import com.ralrezo.app.services.interfaces.IDownloadProccess;
import com.ralrezo.app.views.ForecastActivity;
import com.ralrezo.app.views.ForecastRequestActivity;
import com.ralrezo.utils.FileDownloader;
import com.ralrezo.utils.Utils;
import com.ralrezo.utils.files.FileUtil;
import com.ralrezo.utils.files.ForecastManager;
import com.ralrezo.utils.files.TarGzUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import roboguice.service.RoboService;
import roboguice.util.Ln;

public class APIService extends RoboService implements IAPIService 
{
	private static int mapId = 0;
	/**
	 * Ids for the fetching and completion notices. The progress notice uses the literal 42, which
	 * onDestroy, the progress thread and the notify calls all share.
	 */
	private static final int FETCHING_NOTIFICATION_ID = 2;
	private static final int COMPLETE_NOTIFICATION_ID = 1;
	/**
	 * Set by the download worker and by stopDownload, and null until one of them runs, which is
	 * why onDestroy checks it before cancelling.
	 */
	private NotificationManager mNotificationManager;
	private Context mCtx;

	/**
	 * Written by the download worker and stopDownload and read by the progress thread after its
	 * loop, so it is volatile to make those writes visible across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * The progress polling thread started by showLoadingNotification. showCompleteNotification
	 * joins it, so it must already have been started by then.
	 */
	private Thread download;

	@Inject ITransactionFactory mTransactionFactory;	
	/**
	 * Transactions in flight. Each is added before it executes and removed by whichever callback
	 * ends it, and cancelRequestsForContext walks this list.
	 */
	@Inject LinkedList<Transaction> mTransactions;
	@Inject ISharedResources mResources;
	@Inject IPreferences mPreferences;
	
	
	/**
	 * Given to the ForecastManager built in onCreate. Its callback only logs.
	 */
	IForecastManagerListener forecastManagerListener = new IForecastManagerListener() 
	{
		@Override
		public void fileTaskDone() 
		{
			Ln.d("File task done, reload!");
		}
	};
	
	/**
	 * Returns this very instance, so bound clients in the same process call the service's methods
	 * directly.
	 */
	private Binder mBinder = new APIServiceBinder();
	
	private String mAPIkey = "";
	private ForecastManager mFCManager = null;

	private FileDownloader mFileDownloader=null; 
	
	public class APIServiceBinder extends Binder 
	{
		public APIService getService() 
		{
			return APIService.this;
		}
	}
	
	/**
	 * The downloader is obtained here at construction, unlike the injected fields, which are only
	 * filled during onCreate.
	 */
	public APIService() 
	{
		mFileDownloader = FileDownloader.getFileDownloader();
	}
	
	/**
	 * True while the progress loop should keep polling. showLoadingNotification sets it, and the
	 * worker, stopDownload, showCompleteNotification and onDestroy clear it.
	 */
	volatile boolean downloading = false;
	@Override
	public IBinder onBind(Intent intent) 
	{
		Ln.d("APIService bound");
		// Publishes the manager built in onCreate through shared resources, so other components
		// reach the same instance once a client binds.
		mResources.setForecastManager(mFCManager);
		return mBinder;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Built after super.onCreate(), which injects mPreferences.
		mFCManager = new ForecastManager(mPreferences,forecastManagerListener);
		Ln.d("APIService created");
	}
	
	@Override
	public void onDestroy() 
	{
		Ln.d("APIService destroyed");
		
		// Clearing the flag lets a running progress thread leave its loop after its current
		// one-second sleep.
		this.downloading = false;
		if(mNotificationManager!=null)
			mNotificationManager.cancel(42);
		
		super.onDestroy();
	}

	@Override
	public void startDownload(int mapId)
	{
		// Reset so that a stop from an earlier download does not make the progress thread remove
		// this download's notice instead of finishing it at 100%.
		cancelled = false;
		// The id is kept in shared resources because the progress thread, the unpack thread and
		// stopDownload read it from there rather than from this parameter.
		mResources.setDownloadingID(mapId);
		
		Thread t = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					
					showFetchingNotification();
					// Parsed after the fetching notice is posted. A ModelParseException jumps to
					// the catch below, which calls stopDownload to clear notices and report the
					// cancel.
					DownloadInfo info  = DownloadInfo.parseJson(mPreferences.getDonwloadInfo());

					// Replaces the fetching notice with the progress notice and starts the polling
					// thread that the lines below end.
					showLoadingNotification();
						
					// The stored key is appended to the data link as an auth_token query
					// parameter.
					final String urlToken = info.datalink + "?auth_token=" + mPreferences.getKey();

					// Stored so the polling thread can show the total size next to the percentage.
					mResources.setFileSize(info.filesize);
					// Returns the saved file's path, which is unpacked below, or null when nothing
					// was saved.
					String path = mFileDownloader.downloadFile(urlToken, info.filesize, ".GribGate/buffer");
					
					// Clearing downloading here ends the progress loop, whether or not the file
					// arrived. A missing file is marked cancelled first, so the loop skips the 100%
					// update.
					if (path == null) cancelled = true;
					downloading = false;
					// Runs on both the success and the null path, before the archive is handed
					// off.
					mFCManager.changeToTempExtractingForecast();
					mResources.setDownloadJob("Downloading...");
						
					if (path != null) 
					{
						
						// downloadingStarted fires only after a successful transfer, just before
						// extraction begins.
						if (getDonwloadProcesListener()!=null) 
							getDonwloadProcesListener().downloadingStarted(mapId);
							
						// Unpacking continues on its own thread, so this worker thread ends here.
						notifyForecastRequestDownloaded(path);
					} 
					else 
					{
						// A null path, already marked cancelled above, tells the listener.
						if (getDonwloadProcesListener()!=null) getDonwloadProcesListener().downloadingCanceled(mapId);
					}
						
				} catch (ModelParseException e) { e.printStackTrace(); stopDownload(); }	
			}
		});
		t.start();
	}
	
	/**
	 * Requires mNotificationManager to be set. Tapping the notice opens ForecastRequestActivity.
	 */
	private void showFetchingNotification() 
	{

		String message = getResources().getString(R.string.fetching_message);	
		
		int icon = R.drawable.icon;        // icon from resources
		CharSequence tickerText = message;            // ticker-text
		long when = System.currentTimeMillis();         // notification time
		Context context = getApplicationContext();      // application Context
		CharSequence contentTitle = message; 			// expanded message title
		CharSequence contentText =  getResources().getString(R.string.please_wait);      // expanded message text

		Intent notificationIntent = new Intent(this, ForecastRequestActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// initialize the Notification, using the configurations above
		Notification notification = new Notification(icon, tickerText, when);
		
		// The ongoing flag keeps the notice in place until showLoadingNotification calls
		// cancelAll.
		notification.flags = 
			notification.flags | Notification.FLAG_ONGOING_EVENT;
		
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		mNotificationManager.notify(FETCHING_NOTIFICATION_ID, notification);
	}
	
	private void showLoadingNotification()
	{
		// Removes the fetching notice. Zeroing progress keeps the first poll from showing the
		// previous download's value.
		mNotificationManager.cancelAll();
		mFileDownloader.zeroProgress();
		
		final Notification notification;
		
		Intent intent = new Intent(this,ForecastRequestActivity.class); 
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0,intent,0);
		notification = new Notification(android.R.drawable.stat_sys_download,getResources().getString(R.string.download_start), System.currentTimeMillis());
		notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
	
		
		// Uses the progress_bar layout for a custom view with an icon, a status text and a bar
		// that starts at 0 of 100.
		notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.progress_bar);
		notification.contentIntent = pendingIntent;
		notification.contentView.setImageViewResource(R.id.status_icon, android.R.drawable.stat_sys_download);
		notification.contentView.setTextViewText(R.id.status_text,getResources().getString(R.string.download_status));
		notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
		mNotificationManager.notify(42, notification);
			
		// Must be set before the thread starts, or the loop would see false and exit at once.
		downloading = true;
		download = new Thread()
		{
			@Override
			public void run() 
			{		
				while(downloading)
				{	
					notification.contentView.setProgressBar(R.id.status_progress, 100, mFileDownloader.getProgress(), false);

					
					// The job text follows the static extracting flag in TarGzUtil, so it can
					// switch to extracting while this loop is still running.
					if(TarGzUtil.mExtracting)
						mResources.setDownloadJob("Extracting...");
					else
						mResources.setDownloadJob("Downloading...");
					
					// For example, progress 40 with a stored size of 2048 gives "40%/2048kb".
					mResources.setDownloadProgress(mFileDownloader.getProgress() + "%/" + mResources.getFileSize() + "kb");
					
					if (getDonwloadProcesListener()!=null) 
						getDonwloadProcesListener().downloadingInProgress(mResources.getDownloadingID(),mFileDownloader.getProgress());
					
					// The notice is posted again on every pass because changes to its RemoteViews
					// show only when it is re-notified.
					mNotificationManager.notify(42, notification);

					try {Thread.sleep(Utils.ONE_SECOND);}
					catch (InterruptedException e) {e.printStackTrace();}
				}
				
				// The bar is set to 100% and donwloadingEnded fires only when the loop ended
				// without a cancel; after a cancel the notification is removed. stopDownload and a
				// failed transfer set cancelled before clearing downloading.
				if(!cancelled)
				{
				
					notification.contentView.setProgressBar(R.id.status_progress, 100, 100, false);
		
					if (getDonwloadProcesListener()!=null) 
						getDonwloadProcesListener().donwloadingEnded(mResources.getDownloadingID());
					
					mNotificationManager.notify(42, notification);		
				}
				else mNotificationManager.cancel(42);
			}	
		};
		
		download.start();
	}
	
	/**
	 * The id goes into the intent as ForecastActivity.POSITION, and the only caller here passes 0.
	 * The notice cancels itself when tapped.
	 */
	private void showCompleteNotification(long id)
	{
		// Waits for the progress thread's last update, then clears the progress notification
		// before the completion notice is posted.
		try {download.join();} catch (InterruptedException e) {e.printStackTrace();}
		// Also removes the final progress notice the joined thread posted.
		mNotificationManager.cancelAll();
		
	    int			icon 	= R.drawable.icon;        						// icon from resources
		CharSequence tickerText = getResources().getString(R.string.download_complete_ticker);			// ticker-text	
		CharSequence contentText = getResources().getString(R.string.download_complete_text); // expanded message text
		long when = System.currentTimeMillis();         				// notification time

		Notification notification = new Notification(icon, tickerText, when);

		Context context = getApplicationContext();      				// application Context
		final Intent notificationIntent = new Intent(this,  ForecastActivity.class);

		notificationIntent.putExtra(ForecastActivity.POSITION, id);
		// The activity is launched from a service context through the PendingIntent, so the
		// new-task flag is added.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final PendingIntent contentIntent = PendingIntent.getActivity (this,0, notificationIntent,0);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, tickerText, contentText, contentIntent);
		mNotificationManager.notify(COMPLETE_NOTIFICATION_ID, notification);
		// The loop has already ended by now, since join returned. This just leaves the flag false.
		downloading = false;
	}
	
	/**
	 * Runs on its own thread. The archive's file name serves as the directory name, and the map
	 * name is its text before the first underscore. For example, a path ending in
	 * "buffer/Baltic_123" gives dirName "Baltic_123" and mapName "Baltic".
	 */
	public void notifyForecastRequestDownloaded(final String path)
	{
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				String dirName   = getDirName(path);
				String mapName = dirName.split("_")[0].trim();
				
				// Static fields on ForecastManager, so they hold only the latest download's values
				// for any reader.
				ForecastManager.mLastDownloadedRefPath = dirName;
				ForecastManager.mAreaRefreshingName = mapName;
				
				//Store the id of the downloaded map, link to his name
				mPreferences.storeMapNameForId(""+mResources.getDownloadingID(), mapName);
				// Stores the reverse mapping from the directory name to the id, to go with the
				// id-to-name entry above.
				mPreferences.storeMapIdForMapDir(dirName.trim(),Integer.toString(mResources.getDownloadingID()));
					
				mResources.setDownloadJob("Extracting...");					
				if (getDonwloadProcesListener()!=null) 
					getDonwloadProcesListener().downloadingExtraction(mResources.getDownloadingID());
					
				mResources.setDownloadJob("Extracting...");
				mResources.setDownloadProgress("");
				
				// Unpacks into BASE_PATH plus dirName. The archive is deleted only after unpack
				// returns.
				TarGzUtil.unpack(path, getDirPath(path));
					
				mResources.setDownloadJob("Extracting...");	
				FileUtil.delete(new File(path));
					
				if (getDonwloadProcesListener()!=null) getDonwloadProcesListener().downloadingExtractionFinish(mResources.getDownloadingID());
				mFCManager.checkAndDeleteTempFolders();
				// Blocks until the progress thread has finished, then posts the completion notice.
				showCompleteNotification(0);
				// The status is cleared before downloadingDone fires, so a listener sees the
				// download as no longer running.
				mResources.setDownloadingStatus(false);
				
				if (getDonwloadProcesListener()!=null) 
					getDonwloadProcesListener().downloadingDone(mResources.getDownloadingID());
			}
		});
		
		t.start();
	}
	
	@Override
	public void stopDownload()
	{
			
		// Stops the transfer only if one is in progress. The flags and cleanup below run in every
		// case.
		if (mFileDownloader.isDownloading()) 
		{
			mFileDownloader.stopDownload();
		}
			
		cancelled=true;
		downloading=false;
		
		
		try
		{
			// Fetched again here because the field may still be null if stopDownload runs before
			// any download has started.
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();
		}
		catch(Exception e){e.printStackTrace(); mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); mNotificationManager.cancelAll();}
			
		// Resets the shared status and texts to empty so any view reading them shows nothing in
		// progress.
		mResources.setDownloadingStatus(false);
		mResources.setDownloadJob("");
		mResources.setDownloadProgress("");
		
		// Cleans the same temporary folders that a completed extraction cleans.
		mFCManager.checkAndDeleteTempFolders();
		
		if (getDonwloadProcesListener()!=null) 
			getDonwloadProcesListener().downloadingCanceled(mResources.getDownloadingID());
	}
	
	//Returns the path to the uncompressed files
	private static String getDirPath(String path)
	{
		// Extraction goes under the folder that ForecastManager lists, whose "buffer" folder holds
		// the downloads.
		return ForecastManager.BASE_PATH + getDirName(path);
	}
	/**
	 * Returns the last segment after "/". A path with no "/" comes back whole, and since split
	 * drops trailing empty strings, "a/b/" gives "b".
	 */
	private static String getDirName(String path)
	{
		String[] folders = path.split("/");
		return folders[folders.length-1];
	}

	/**
	 * Only flags matching transactions. Each one stays in the list until one of its own callbacks
	 * removes it.
	 */
	@Override
	public void cancelRequestsForContext(Context context) {
		for (Transaction t : mTransactions) {
			if (t.getContext().equals(context))
				t.setCancelled(true);
		}
	}




	/**
	 * Added before execute, so the entry is in the list for a callback's removeTransaction.
	 */
	private void addTransaction(Transaction transaction) {
		mTransactions.add(transaction);
		transaction.execute();
	}

	private void removeTransaction(Transaction transaction) {
		mTransactions.remove(transaction);
	}

	/**
	 * Posts the email, the password and android=1 to the sign-in path. Every one of the four
	 * callbacks reports to loginOperation and then removes the transaction.
	 */
	@Override
	public void login(Context context, String username, String password, String model, final WebOperation.LoginOperation loginOperation) 
	{
		final CoreWebPostTransaction transaction = (CoreWebPostTransaction) mTransactionFactory.create(Transaction.Type.CORE_POST);

		// add payload
		List<NameValuePair> payload = new ArrayList<NameValuePair>();
		payload.add(new BasicNameValuePair("user[email]", username));
		payload.add(new BasicNameValuePair("user[password]", password));
		payload.add(new BasicNameValuePair("android","1"));

		transaction.setContext(context);
		transaction.setPath("/users/sign_in.js");
		transaction.setPayload(payload);
		transaction.setCallback(new TransactionListener() 
		{
			@Override
			public void onTransactionSuccessful(Transaction transaction)
			{
				String jsonString = transaction.getResponseBody();

				try {
					// A parse error goes to onOperationUnsuccessful, and the transaction is still
					// removed.
					UserInfo userinfo = UserInfo.parseJson(jsonString);
					loginOperation.onLoginSuccessful(userinfo);
				} catch (ModelParseException e) {
					e.printStackTrace();
					loginOperation.onOperationUnsuccessful();
				}
				removeTransaction(transaction);
			}

			@Override
			public void onTransactionUnsuccessfulOrCancelled(Transaction transaction) 
			{
				loginOperation.onOperationUnsuccessful();
				removeTransaction(transaction);
			}

			@Override
			public void onSessionExpired(Transaction transaction)  {
				loginOperation.onSessionExpired();
				removeTransaction(transaction);
			}
			
			@Override
			public void onContentNull(Transaction transaction)  
			{
				loginOperation.onContentNull();
				removeTransaction(transaction);
			}

		});
		addTransaction(transaction);
	}

	
	@Override
	public void setForecastManager(  ForecastManager mng) 
	{
		this.mFCManager = mng;
	}
	
	@Override
	public ForecastManager getForecastManager() 
	{
		return mFCManager;
	}
	
	/**
	 * Same sign-in path and callbacks as login, but it sends the Google access token in place of
	 * the email and password.
	 */
	@Override
	public void loginViaGoogle(Context context, String token,
			final WebOperation.LoginOperation loginOperation) {

		final CoreWebPostTransaction transaction =
				(CoreWebPostTransaction) mTransactionFactory.create(Transaction.Type.CORE_POST);

		List<NameValuePair> payload = new ArrayList<NameValuePair>();
		payload.add(new BasicNameValuePair("access_token", token));
		payload.add(new BasicNameValuePair("android","1"));

		transaction.setContext(context);
		transaction.setPath("/users/sign_in.js");
		transaction.setPayload(payload);
		transaction.setCallback(new TransactionListener()
		{
			@Override
			public void onTransactionSuccessful(Transaction transaction)
			{
				String jsonString = transaction.getResponseBody();

				try {
					UserInfo userinfo = UserInfo.parseJson(jsonString);
					loginOperation.onLoginSuccessful(userinfo);
				} catch (ModelParseException e) {
					e.printStackTrace();
					loginOperation.onOperationUnsuccessful();
				}
				removeTransaction(transaction);
			}

			@Override
			public void onTransactionUnsuccessfulOrCancelled(Transaction transaction)
			{
				loginOperation.onOperationUnsuccessful();
				removeTransaction(transaction);
			}

			@Override
			public void onSessionExpired(Transaction transaction)  {
				loginOperation.onSessionExpired();
				removeTransaction(transaction);
			}
			@Override
			public void onContentNull(Transaction transaction)
			{
				loginOperation.onContentNull();
				removeTransaction(transaction);
			}
	

		});
		addTransaction(transaction);
	}
	
	@Override
	public void getMapID(Context context,String token, long id, final WebOperation.mapIDOperation operation) 
	{	
		final CoreWebGetTransaction transaction =
				(CoreWebGetTransaction) mTransactionFactory.create(Transaction.Type.CORE_GET);

		transaction.setContext(context);
		// For example, an id of 57 gives "/api/maps/57". The response is read as text below, not
		// parsed as JSON.
		transaction.setPath(String.format("/api/maps/%s",id));
		transaction.setCallback(new TransactionListener()
		{
			@Override
			public void onTransactionUnsuccessfulOrCancelled(Transaction transaction)
			{
				operation.onOperationUnsuccessful();
				removeTransaction(transaction);
			}

			@Override
			public void onTransactionSuccessful(Transaction transaction)
			{
				String response = transaction.getResponseBody();
				int mapID;
				try
				{
					// Takes the text between the first pair of double quotes after the first
					// "data-aid=". For example, data-aid="57" gives 57. A missing or non-numeric
					// value is caught here.
					mapID = Integer.parseInt(response.split("data-aid=")[1].split("\"")[1]);
					operation.onMapIDOperation(mapID);
				}
				catch(NumberFormatException | ArrayIndexOutOfBoundsException nfe)
				{
					operation.onOperationUnsuccessful();
					nfe.printStackTrace();
					removeTransaction(transaction);
				}
				removeTransaction(transaction);
			}

			@Override
			public void onSessionExpired(Transaction transaction)  {
				operation.onSessionExpired();
				removeTransaction(transaction);
			}
			@Override
			public void onContentNull(Transaction transaction)
			{
				operation.onContentNull();
				removeTransaction(transaction);
			}
		});
		addTransaction(transaction);
	}

	/**
	 * Posts the map id as "aid" with the trimmed token and passes the raw response body to the
	 * operation without parsing it.
	 */
	@Override
	public void getDonwloadLink(Context context, String token,int id, final WebOperation.mapStartDonwloadOperation operation) 
	{
		final CoreWebPostTransaction transaction = (CoreWebPostTransaction) mTransactionFactory.create(Transaction.Type.CORE_POST);
		
		List<NameValuePair> payload = new ArrayList<NameValuePair>();
		payload.add(new BasicNameValuePair("aid", ""+id));
		payload.add(new BasicNameValuePair("auth_token",token.trim()));
		
		transaction.setContext(context);
		transaction.setPath("/api/v2/forecasts.js");
		transaction.setPayload(payload);
		transaction.setCallback(new TransactionListener() 
		{
			@Override
			public void onTransactionSuccessful(Transaction transaction)
			{
				String jsonString = transaction.getResponseBody();
				operation.onMapStartDonwloadOperation(jsonString);
				
				removeTransaction(transaction);
			}

			@Override
			public void onTransactionUnsuccessfulOrCancelled(Transaction transaction) 
			{
				operation.onOperationUnsuccessful();
				removeTransaction(transaction);
			}

			@Override
			public void onSessionExpired(Transaction transaction)  {
				operation.onSessionExpired();
				removeTransaction(transaction);
			}
			
			@Override
			public void onContentNull(Transaction transaction)  
			{
				// Unlike the other calls, empty content passes the response body to
				// onErrorOperation.
				operation.onErrorOperation(transaction.getResponseBody());
				removeTransaction(transaction);
			}
			
		});
		addTransaction(transaction);
	}
	@Override
	public void setDownloadProcessListener(IDownloadProccess l) {mResources.setDownloadListener(l);}
	@Override
	public IDownloadProccess getDonwloadProcesListener() {return mResources.getDownloadListener();}
	/**
	 * Sends the token as a query parameter and parses the body as UserInfo. A parse failure
	 * reports onOperationUnsuccessful.
	 */
	@Override
	public void updateUserData(Context context, String token,final WebOperation.onUserDataOperation operation)
	{
		final CoreWebGetTransaction transaction =(CoreWebGetTransaction) mTransactionFactory.create(Transaction.Type.CORE_GET);
		
		transaction.setContext(context);
		transaction.setPath("/api/maps?auth_token=" + token);
		transaction.setCallback(new TransactionListener() 
		{
			@Override
			public void onTransactionUnsuccessfulOrCancelled(Transaction transaction)
			{
				operation.onOperationUnsuccessful();
				removeTransaction(transaction);
			}

			@Override
			public void onTransactionSuccessful(Transaction transaction)
			{
				String json = transaction.getResponseBody();
				try 
				{
					UserInfo userinfo = UserInfo.parseJson(json);
					operation.onUserDataOperation(userinfo);
				} 
				catch (ModelParseException e) { e.printStackTrace(); operation.onOperationUnsuccessful(); }
				removeTransaction(transaction);
			}

			@Override
			public void onSessionExpired(Transaction transaction) { removeTransaction(transaction);}
			@Override
			public void onContentNull(Transaction transaction){ removeTransaction(transaction); }
			
		});
		addTransaction(transaction);
	}
}
