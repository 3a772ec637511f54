/*
 * Indexes forecast folders kept under a hidden directory on external storage and loads their map
 * images. initialize or refresh lists that directory, sorts it newest first and rebuilds the
 * ForecastReference list; each reference keeps its index into the raw file array so that image
 * paths can be rebuilt from it. Listed folders are named in the form name_suffix. Folders starting
 * with downloading or extracting mark work in progress, which addTempDownloadingForecast,
 * changeToTempExtractingForecast and checkAndDeleteTempFolders create, rename and clear, in that
 * order. The root and BASE_PATH are static and switched by setDemo and setNormal, so every
 * instance shares them.
 */
package com.ralrezo.utils.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.os.Environment;

import com.ralrezo.app.models.ForecastDate;
import com.ralrezo.app.models.ForecastReference;
import com.ralrezo.app.models.interfaces.IForecastManagerListener;
import com.ralrezo.app.models.interfaces.IPreferences;
import com.ralrezo.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import roboguice.util.Ln;

public class ForecastManager {
    
    public static boolean mNewForecast = false;

    private static final String TAG = "ForecastManager";
    /**
     * setDemo and setNormal reassign this, and BASE_PATH must be rebuilt with it, because image
     * and delete paths are built from BASE_PATH rather than from this File.
     */
    private static File GRIB_GATE_DIR = new File(Environment.getExternalStorageDirectory().getPath() + "/.GribGate");
    public static File GRIB_GATE_DEMO_DIR = new File(Environment.getExternalStorageDirectory().getPath() + "/.GribGate/demo/");
    public static String GRIB_DEMO_PATH = Environment.getExternalStorageDirectory().getPath() + "/.GribGate/demo/";
    public static String BASE_PATH = GRIB_GATE_DIR.getPath() + "/";

    private static final String BASEMAP = "/basemap.png";
    private static final String WAVEMAP = "/wave.jpg";
    private static final String WINDMAP = "/wind.jpg";
    /**
     * A 10 by 10 bitmap returned in place of any map that fails to decode, so getBaseLayer,
     * getWind and getWave never return null.
     */
    private static final Bitmap errorMap = Bitmap.createBitmap(10,10, Bitmap.Config.ARGB_8888);

    /**
     * Holds the directory listing in the order set by buildReferences. ForecastReference.pos
     * indexes into this array, so the array is only replaced together with a rebuild of the
     * references.
     */
    File[] mRawFiles;
    ArrayList<ForecastReference> mForecasts;
    private IForecastManagerListener mListener;
    private IPreferences mPreferences;
    private File mTempForecast;
    /**
     * An inSampleSize of 1 decodes base layers at full resolution, without subsampling.
     */
    private static final int ImageQuality = 1;
    private boolean mIsDemo = false;
    /**
     * 3 * 24 hours = 259,200,000 ms.
     */
    long mThreeDays = 3 * Utils.ONE_DAY;
    /**
     * Folder name of the most recent download. This class only reads it, to decide which folder to
     * keep when older ones with the same name are deleted.
     */
    public static String mLastDownloadedRefPath="";
    public static String mFileDownloadingPath="";
    public static String mAreaRefreshingName ="";
    private ForecastReference mDownloadingForecast;
    private boolean mDownloading =false;

    /**
     * The reference list starts empty. initialize must run before the image lookups, because they
     * index mRawFiles, which stays null until then.
     */
    public ForecastManager(IPreferences preferences, IForecastManagerListener listener) {
        mForecasts = new ArrayList<ForecastReference>();
        mListener = listener;
        mPreferences = preferences;
    }

    /**
     * Points the shared root and BASE_PATH at the demo folder. The existing listing and references
     * stay as they were until initialize or refresh runs.
     */
    public void setDemo() {
        mIsDemo = true;
        GRIB_GATE_DIR = GRIB_GATE_DEMO_DIR;
        BASE_PATH = GRIB_GATE_DIR.getPath()+ "/";
    }

  /**
   * Restores the shared root and BASE_PATH to the regular folder. As with setDemo, nothing is
   * reloaded here.
   */
  public void setNormal() {
      mIsDemo = false;
      GRIB_GATE_DIR = new File(Environment.getExternalStorageDirectory().getPath() + "/.GribGate");
      BASE_PATH = GRIB_GATE_DIR.getPath()+ "/";

  }
    /**
     * Creates the root if it is absent, then lists it and rebuilds the references.
     */
    public void initialize() {
        if(!GRIB_GATE_DIR.exists()) GRIB_GATE_DIR.mkdir();
        mRawFiles = GRIB_GATE_DIR.listFiles();
        buildReferences();
    }

    /**
     * Sorts mRawFiles newest first and keeps only valid folders. pos stores the index in the
     * sorted raw array, not in mForecasts, and skipped entries make the two differ: with raw
     * entries [buffer, a_1], the reference for a_1 has pos 1 but sits at list index 0.
     */
    private void buildReferences() {
        mDownloading = false;
        mForecasts.clear();
        FileUtil.sortRawFiles(mRawFiles);

        for(int i = 0; i < mRawFiles.length; i++){

            if (mRawFiles[i].getName().equals("buffer")) {
                 continue;
            }

            ForecastReference ref = new ForecastReference();
            ref.path = mRawFiles[i].getName();
            ref.pos = i;
            // The split on underscore must give exactly two parts. wind_1 gives [wind, 1] and is
            // listed under the name wind, while a_b_c gives three parts and is skipped.
            String[] nameDate = mRawFiles[i].getName().split("_");

            if (nameDate.length != 2 || nameDate[0].equals("downloading") || nameDate[0].equals("extracting")){
                continue; // don't list folders that were not validated
            }

                ref.name = nameDate[0];
                ArrayList<ForecastDate> datesInside = getDates(mRawFiles[i]);

                // The dates come back sorted ascending, so the first is the start and the last is
                // the expiration. A folder without dates leaves both unset.
                if (datesInside != null && datesInside.size() > 0) {
                    ref.startDate = datesInside.get(0).date;
                    ref.expiration = datesInside.get(datesInside.size() - 1).date;

                }

            mForecasts.add(ref);

        }
    }


    


    /**
     * pos here indexes mForecasts, not the raw-file index stored in ForecastReference.pos. A pos
     * past the end returns null, and a negative pos throws inside get, which is caught and logged
     * and also yields null.
     */
    public ForecastReference getReference(int pos) {
        ForecastReference ref = null;
        try {
            if (mForecasts.size() > pos) {
                ref = mForecasts.get(pos);
            }

        } catch (Exception e) {
            Ln.e(e);
        }
        return ref;
    }

    /**
     * The path comes from the raw folder at fr.pos, so fr must belong to the current references. A
     * missing or undecodable basemap yields errorMap.
     */
    public Bitmap getBaseLayer(ForecastReference fr) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = ImageQuality;
        options.inTempStorage = new byte[128 * 1024];
        String baseLayerPath = BASE_PATH + mRawFiles[fr.pos].getName() + BASEMAP;
        Bitmap base = BitmapFactory.decodeFile(baseLayerPath, options);
        if (base == null) base = errorMap;
        return base;
    }

    /**
     * Sets showHeader and user on the first reference at every call. The flags are set on the
     * shared list that is returned, and they are not cleared from other entries.
     */
    public ArrayList<ForecastReference> getForecastReferences() {
        if(mForecasts.size() != 0) {
            mForecasts.get(0).showHeader = true;
            mForecasts.get(0).user = true;
        }
        return mForecasts;
    }

    /**
     * Same as initialize but without creating the root, so the root must already exist.
     */
    public void refresh() {
        mRawFiles = GRIB_GATE_DIR.listFiles();
        buildReferences();
    }

    /**
     * Every child name except the basemap and .DS_Store metadata files is read as a count of
     * seconds and scaled by Utils.ONE_SECOND into a Date time; for example, a name of 100 gives a
     * timestamp of 100 * ONE_SECOND. Names that cannot be parsed are logged and skipped. An empty
     * directory returns null rather than an empty list.
     */
    public ArrayList<ForecastDate> getDates(File dir){
        if (dir == null || dir.list().length == 0) return null;
        ArrayList<ForecastDate> dates = new ArrayList<>();
        String[] timeStamps = dir.list();
        for(int i = 0; i < timeStamps.length; i++){
            if(timeStamps[i].equals("._basemap.png") || timeStamps[i].equals("basemap.png") || timeStamps[i].equals("._.DS_Store")  || timeStamps[i].equals(".DS_Store")) { continue; }
            try {
                long timeStamp = Long.parseLong(timeStamps[i]) * Utils.ONE_SECOND;
                Date date = new Date(timeStamp);
                dates.add(new ForecastDate(date, timeStamp));
            } catch (NumberFormatException e) {
                Ln.e(TAG, "Can't parse timestamp: ", e);
            }
        }

        return reorder(dates);
    }

    /**
     * Builds an ascending insertion sort through sortAdd. Each date goes before the first element
     * with a larger timestamp, so equal timestamps keep their listing order.
     */
    private ArrayList<ForecastDate> reorder(ArrayList<ForecastDate> dates) {
        ArrayList<ForecastDate> temp = new ArrayList<ForecastDate>();
        for(int i = 0; i < dates.size(); i++){
            temp = sortAdd(temp, dates.get(i));
        }
        return temp;
    }

    /**
     * Returns the list the caller must use next, which may be a new list rather than temp. With
     * temp [10, 30], adding 20 finds 30 at index 1 as the first larger timestamp, giving [10, 20,
     * 30]; adding 40 finds no larger element and appends it.
     */
    private ArrayList<ForecastDate> sortAdd(ArrayList<ForecastDate> temp, ForecastDate forecastDate) {
        if(temp.size() == 0) {
            temp.add(forecastDate);
            return temp;
        }
        int index = -1;
        for(int i = 0; i < temp.size(); i++){
            if(temp.get(i).timestamp > forecastDate.timestamp) {
                index = i;
                break;
            }
        }
        if(index == -1) {
            temp.add(forecastDate);
        } else {
            ArrayList<ForecastDate> next = new ArrayList<ForecastDate>();
            // Runs size + 1 times: it copies the elements before index, inserts the new date at
            // index, then copies the rest shifted by one.
            for(int i = 0; i < temp.size() + 1; i++){
                if(i < index) next.add(temp.get(i));
                else if(i == index) next.add(forecastDate);
                else next.add(temp.get(i - 1));
            }
            temp = next;
        }
        return temp;
    }

    /**
     * Removes the folder named fr.path under the current BASE_PATH. mForecasts still lists it
     * until refresh runs.
     */
    public void deleteForecast(ForecastReference fr) {
        Ln.d(TAG, "DELETE path " + BASE_PATH + fr.path);
        FileUtil.delete(new File(BASE_PATH + fr.path));
    }


     /**
      * Tries the jpg wind image first and falls back to the png name for the same frame. A missing
      * or unreadable file is printed and errorMap is returned. zoomLevel is passed through to
      * getImagePath, which does not use it.
      */
     public Bitmap getWind(ForecastReference fr, ForecastDate date, int zoomLevel) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        Ln.d("Wind , 1, heap: " + Debug.getNativeHeapAllocatedSize() + ",max:"+ Debug.getNativeHeapSize() + ", free: " + Debug.getNativeHeapFreeSize());
        options.inTempStorage = new byte[16 * 1024];
        options.inPurgeable = true;
        File file = new File(getImagePath(fr, date, zoomLevel, WINDMAP));
        if  (!file.exists()){
            file = new File(getImagePath(fr, date, zoomLevel, WINDMAP.replace("jpg","png")));
        }
        Bitmap wind = null;
         // Try-with-resources closes the stream even when decoding throws.
         try (FileInputStream in = new FileInputStream(file)) {
             wind = BitmapFactory.decodeStream(in,null,options);
         } catch  (IOException fnfe){fnfe.printStackTrace();}
        if (wind == null) {Ln.e("Can't find map on card " + getImagePath(fr,date,zoomLevel,WINDMAP)); wind = errorMap;}
        return wind;
    }

    /**
     * Returns only the jpg path, without the png fallback that getWave applies.
     */
    public String getWaveString(ForecastReference fr, ForecastDate date, int zoomLevel) {
        return getImagePath(fr, date, zoomLevel, WAVEMAP);
    }

    public String getWindString(ForecastReference fr, ForecastDate date, int zoomLevel) {
        return getImagePath(fr, date, zoomLevel, WINDMAP);
    }

    /**
     * Mirrors getWind for wave images, including the png fallback and errorMap.
     */
    public Bitmap getWave(ForecastReference fr, ForecastDate date, int zoomLevel) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        Ln.d("Wave , 1, heap: " + Debug.getNativeHeapAllocatedSize() + ",max:"+ Debug.getNativeHeapSize() + ", free: " + Debug.getNativeHeapFreeSize());
        options.inTempStorage = new byte[16 * 1024];
        options.inPurgeable = true;
        File file = new File(getImagePath(fr, date, zoomLevel, WAVEMAP));
        if  (!file.exists()){
            file = new File(getImagePath(fr, date, zoomLevel, WAVEMAP.replace("jpg","png")));
        }
        Bitmap wave = null;
        try (FileInputStream in = new FileInputStream(file)) {
            wave = BitmapFactory.decodeStream(in,null,options);
        } catch  (IOException fnfe){fnfe.printStackTrace();}
        if (wave == null) {Ln.e("Can't find map on card " + getImagePath(fr,date,zoomLevel,WAVEMAP)); wave = errorMap;}
        return wave;
    }

    /**
     * Joins BASE_PATH, the raw folder at fr.pos, the timestamp divided back by ONE_SECOND, and the
     * map suffix. Folder wind_1 with a date read from the entry 100 gives BASE_PATH +
     * wind_1/100/wind.jpg.
     */
    public String getImagePath(ForecastReference fr, ForecastDate date, int zoomLevel, String map) {
        return BASE_PATH + mRawFiles[fr.pos].getName() + "/" + (date.timestamp / Utils.ONE_SECOND) + map;
    }

    /**
     * True only in the MEDIA_MOUNTED state; any other storage state returns false.
     */
    public boolean storageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Creates downloading_1 once per download cycle; while mTempForecast is set, further calls do
     * nothing. The listener is notified only on that first call. buildReferences skips the folder
     * by its name.
     */
    public void addTempDownloadingForecast() {
        if (mTempForecast == null) {
                mTempForecast = new File(BASE_PATH + "downloading_1/");
                mTempForecast.mkdirs();
                mListener.fileTaskDone();
        }
    }

    /**
     * Renames downloading_1 to extracting_1 for the unpack step. Without a prior
     * addTempDownloadingForecast it only logs.
     */
    public void changeToTempExtractingForecast() {
        if (mTempForecast != null) {
            File tempExtractingForecast = new File(BASE_PATH + "extracting_1/");
            mTempForecast.renameTo(tempExtractingForecast);
        } else { Ln.e("Download file Logic has failed");}
    }

    /**
     * Ends a download cycle. refresh runs first so that mForecasts includes the newly extracted
     * folder before older ones are pruned. Resetting mTempForecast lets the next
     * addTempDownloadingForecast create a fresh temp folder.
     */
    public void checkAndDeleteTempFolders() {

        mAreaRefreshingName = "";
        refresh();
        for (File file : GRIB_GATE_DIR.listFiles()) {
            // Matches by substring anywhere in the full path, not only at the start of the name.
            if (file.getPath().contains("downloading") || file.getPath().contains("extracting")) {

                try {
                    FileUtil.delete(file);
                } catch (Exception e) {
                    Ln.e(TAG,"Failed to delete temp folders ",e);
                }
            }
        }
        deletePreviousForecastsFor(mLastDownloadedRefPath);
        mTempForecast = null;
        mListener.fileTaskDone();
    }

    /**
     * Takes the part before the first underscore, for example wind from wind_2. It deletes every
     * listed folder with that name except the one found by getLastDownloadedReference, compared by
     * identity. mForecasts is not updated afterwards.
     */
    public void deletePreviousForecastsFor(String dirName) {

        String downloadedFileName = dirName.split("_")[0].trim();
        for (ForecastReference ref : mForecasts) {
            if ((ref.name != null)&&(ref.name.equals(downloadedFileName))&&(ref != getLastDownloadedReference())){
                FileUtil.delete(new File(BASE_PATH+ref.path));
            }
        }
    }

    /**
     * Linear search for an exact path match. It returns null when nothing matches, and
     * deletePreviousForecastsFor then keeps no folder of that name.
     */
    public ForecastReference getLastDownloadedReference () {
        ForecastReference lastDownloadedRef = null;
        for (ForecastReference ref : mForecasts) {
            if(ref.path.equals(mLastDownloadedRefPath)) {
                lastDownloadedRef = ref;
                break;
            }
        }
        return lastDownloadedRef;
        }

}
