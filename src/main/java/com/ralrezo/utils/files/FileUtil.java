/*
 * Static file helpers: recursive deletion of a file or directory tree, Base64 decoding of a string
 * into UTF-8 text, and ordering a file array by modification time with the newest first.
 */
package com.ralrezo.utils.files;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtil {

    /**
     * Children are deleted depth-first before their directory, because a directory that still has
     * entries cannot be removed. Failures are only logged. The result reports whether the path is
     * gone afterwards, so a path that never existed returns true.
     */
    public static boolean delete(File path) {
        if(path.exists()) {
            if(path.isDirectory()) {
                for(File child : path.listFiles()) {
                    delete(child);
                }
            }
            if(!path.delete()) Log.v("error", "Failed to delete file: " + path);
        }
        return (!path.exists());
    }

    /**
     * Base64-decodes the UTF-8 bytes of encryptedString and reads the result as UTF-8 text. A
     * null input returns null.
     */
    public static String decryptString(String encryptedString) {
        byte[] encryptedBytes = null;
        if(encryptedString == null) return null;

        byte[] data = null;
        try {
            encryptedBytes = encryptedString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        String text = "";
        data = Base64.decode(encryptedBytes, Base64.DEFAULT);
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }
    
    public static void sortRawFiles(File[] rawFiles) {
        Arrays.sort(rawFiles, new Comparator<File>() {
            @Override
            public int compare(final File object1, final File object2) {
                // Negating the ascending comparison puts later lastModified times first; for
                // example, times 200 and 100 are ordered 200, 100.
                return -((Long)object1.lastModified()).compareTo(object2.lastModified());
            }
        });
    }
    
}
