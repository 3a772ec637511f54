/*
 * Downloads one file over HTTP GET into a directory on external storage and names it after the
 * quoted file name in the Content-Disposition response header. A single shared instance, obtained
 * from getFileDownloader, holds the connection, the target directory and the downloading flag.
 * This lets stopDownload reach a download that downloadFile is running and delete its directory.
 * Progress is kept per chunk, as a percentage in mProgress and as kilobytes received in the static
 * mDownloadProgress.
 */
package com.ralrezo.utils;

import android.os.Environment;
import android.util.Log;

import com.ralrezo.utils.files.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {
	
	private static final String TAG = "GribGate";
	
	public int mProgress = 0;
	
	public static double mDownloadProgress  = 0;
	
	private boolean mDownloading;
	
	private String mTargetPath;
	
	private HttpURLConnection mConnection;
	
	private static FileDownloader mFileDownloader;
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized FileDownloader getFileDownloader(){
		if(mFileDownloader == null)
			mFileDownloader = new FileDownloader();
		return mFileDownloader;
	}
	
	private FileDownloader(){}
	
	/**
	 * Needs an earlier downloadFile call, which sets the connection and target path used here.
	 * Clearing the flag is what makes downloadFile return null.
	 */
	public void stopDownload(){
		mDownloading = false;
		mConnection.disconnect();
		File f = new File(mTargetPath);
		FileUtil.delete(f);
	}
	
	public String downloadFile(String gribLocation, int filesize, String forecastLocation) {		
		String externalStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		// forecastLocation is relative to the external storage root, so forecasts/x gives the root
		// path followed by /forecasts/x.
		mTargetPath = externalStorageDirectory + "/" + forecastLocation;

		// init file paths and create directories to hold the file
		FileDownloader.ensureDir(mTargetPath);
		try {
			// create a url request to the download server
			URL myFileUrl = new URL(gribLocation);
			try {
				// create a connection to the server
				mConnection= (HttpURLConnection) myFileUrl.openConnection();
				mConnection.setRequestMethod("GET");
				mConnection.setDoOutput(false);
				// Ten minutes in milliseconds. No read timeout is set.
				mConnection.setConnectTimeout(600000);
				mConnection.connect();

				// create a file to write the file contents to after download				
				String header = mConnection.getHeaderField("Content-Disposition");
				// Takes the text between the first pair of double quotes, so attachment;
				// filename="a.grb" gives a.grb. getName drops any directory part, so the file
				// lands directly in the target directory.
				String fileName = new File(header.split("\"")[1]).getName();
				if (fileName.length() == 0 || fileName.equals(".") || fileName.equals(".."))
					throw new IOException("Unusable file name in Content-Disposition: " + header);

				File targetSpot = new File(mTargetPath + "/" + fileName);	
				FileOutputStream f = new FileOutputStream(targetSpot);
				InputStream in = mConnection.getInputStream();

				// file download code, 1024 byte chunks
				byte[] buffer = new byte[1024];
				int len1 = 1;
				int prog = 0;

				mDownloading = true;
				if(mDownloading){
					while ((len1 = in.read(buffer)) > 0) {
						f.write(buffer, 0, len1);
						prog += len1;
						// prog is in bytes and is passed as whole kilobytes, so filesize must also
						// be in kilobytes. For example, 524288 bytes read against a filesize of
						// 1024 gives 512 and an mProgress of 50.
						updateProgress(prog / 1024, filesize);
					}
				}
				// stopDownload clears the flag; the transfer may then end as if complete.
				boolean stopped = !mDownloading;
				mDownloading = false;
				
				f.close();
				in.close();
				// Gives the full path of the saved file. It is null when stopped, and null from
				// the final return on any caught failure below.
				return stopped ? null : mTargetPath + "/" + fileName;
			} 
			catch (FileNotFoundException e){
				Log.e(TAG, "FileNotFoundException", e);	
			}
			catch (IOException e) {
				Log.e(TAG, "IOException", e);
			}
			catch (NullPointerException e){
				Log.e(TAG, "NullpointerException", e);
			}
			catch (ArrayIndexOutOfBoundsException e){
				// A file name without quotes in Content-Disposition
				Log.e(TAG, "ArrayIndexOutOfBoundsException", e);
			}
		} 
		catch (MalformedURLException e) {
			Log.e(TAG, "MalformedURLException", e);
		}
		
		return null;
	}
	
	public static String getFilenameFromUrl(String url){
		// Returns the text after the last slash. With no slash, lastIndexOf gives -1 and the whole
		// string comes back.
		return (url.substring(url.lastIndexOf('/') + 1, url.length()));
	}
	
	public int getProgress(){
		return mProgress;
	}
	
	public void zeroProgress(){
		mProgress = 0;
	}
	
	public void updateProgress(double currentProgress, double totalProgress){
		mDownloadProgress = currentProgress;
		// A totalProgress of zero gives Infinity or NaN, which the int cast turns into
		// Integer.MAX_VALUE or 0.
		mProgress = (int)((currentProgress / totalProgress) * 100);
	}

	public static void ensureDir(String directory) {
		File dir = new File(directory);
		// mkdir creates only the last path element, so the parent directory must already exist.
		if(dir.exists() && dir.isDirectory()){

		}else
			dir.mkdir();
	}
	@Override
    public Object clone() throws CloneNotSupportedException
    {
        // Prevents a second instance of the singleton from being made by copying.
        throw new CloneNotSupportedException();
    }

	public boolean isDownloading() {
		return mDownloading;
	}
	
}
