/*
 * Walks the asset tree under "demo" recursively and writes each file to the matching place under
 * the demo folder. checkIfFoldExist only tests whether that target folder exists. copyAssets logs
 * an IOException instead of throwing it, so a copy that stops partway keeps whatever was already
 * written.
 */
package com.ralrezo.utils.files;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import roboguice.util.Ln;

/**
 * Copies the demo forecast bundled in the assets' "demo" folder into the demo folder on the
 * external storage, its folders and files as they are.
 */
public class AssetsCopy {

    private static final String DEMO_ASSETS = "demo";

    public static boolean checkIfFoldExist() {
        return ForecastManager.GRIB_GATE_DEMO_DIR.exists();
    }

    public static void copyAssets(Activity activity) {
        try {
            copy(activity.getAssets(), DEMO_ASSETS, ForecastManager.GRIB_GATE_DEMO_DIR);
        } catch (IOException e) {
            Ln.e(e, "Can't copy the demo forecast");
        }
    }

    /**
     * An asset path that lists no children is a file. A listing may name files deeper down by their
     * relative paths, so a file's folders are made before it is written.
     */
    private static void copy(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children.length == 0) {
            target.getParentFile().mkdirs();
            InputStream in = assets.open(path);
            OutputStream out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, which ends the loop, and only the bytes
            // read in each pass are written.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
        } else {
            for (String child : children) {
                // Asset paths are always joined with "/", while the target is built with File so
                // it follows the file system's separator.
                copy(assets, path + "/" + child, new File(target, child));
            }
        }
    }
}
