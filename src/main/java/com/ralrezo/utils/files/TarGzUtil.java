/*
 * Extracts a gzip-compressed tar archive into a directory, reading it through a chain of file,
 * GZIP and tar input streams. Each file is written with its archived modification time, and a
 * public static flag shows whether an extraction is running.
 */
package com.ralrezo.utils.files;

import android.util.Log;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPInputStream;

public class TarGzUtil {
	
	public static final String TAG = "TarGzError";

    public static boolean mExtracting = false;
	
	/**
	 * mExtracting is set on entry and cleared after the last entry is written and the stream is
	 * closed, or when unpacking fails.
	 */
	public static void unpack(String inLocation, String outLocation) {
		try { 			
            mExtracting = true;
			
			File tgzFile = new File(inLocation);
			
			FileInputStream fin = new FileInputStream(tgzFile);
			GZIPInputStream gin = new GZIPInputStream(fin);
			TarInputStream tin = new TarInputStream(gin);
			
			// mkdir creates only the last level of the output path. The canonical root is resolved
			// once, and each entry's canonical path is compared against it.
			File outputDir = new File(outLocation);
			outputDir.mkdir();
			String outputRoot = outputDir.getCanonicalPath();
		 
			TarEntry tarEntry = tin.getNextEntry();
			while(tarEntry != null){
				// An entry name containing .. or a link can resolve outside the root, which is why
				// the canonical path is computed before anything is written.
				File destPath = new File(outputDir.getPath() + File.separator + tarEntry.getName());
				String destCanonical = destPath.getCanonicalPath();
				// entries resolving outside the output directory are skipped
				if(!destCanonical.equals(outputRoot) && !destCanonical.startsWith(outputRoot + File.separator)){
					Log.e(TAG, "Skipping entry outside output directory.");
				}else if(tarEntry.isDirectory()){
					destPath.mkdirs();
				}else{
					if(!destPath.getParentFile().exists()) {
						destPath.getParentFile().mkdirs();
					}
					FileOutputStream fout = new FileOutputStream(destPath);
					try {
						tin.copyEntryContents(fout);
					} finally {
						fout.close();
					}
					// The time is set after the stream is closed, so the write cannot overwrite
					// it.
					destPath.setLastModified(tarEntry.getModTime().getTime());
				}
                tarEntry= tin.getNextEntry();
			}
            
			tin.close();
            mExtracting = false;
		} catch (Exception e) {
			mExtracting = false;
			Log.e(TAG, "Error unpacking tar.gz file.");
			e.printStackTrace();
		} 
	}

}
