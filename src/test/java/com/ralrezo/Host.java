package com.ralrezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.ralrezo.app.services.APIService;
import com.ralrezo.utils.files.FileUtil;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part that a device would do: external storage mounted (one folder for the whole
 * JVM, as a device keeps one), APIService's binder delivered to bindService, the main looper
 * idled.
 */
public final class Host {

    public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

    /** Mounts an empty external storage and registers the real APIService binder. */
    public static APIService start() {
        FileUtil.delete(SDCARD);
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        APIService service = Robolectric.setupService(APIService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, APIService.class),
                service.onBind(new Intent(app, APIService.class)));
        return service;
    }

    /** Idles the main looper until the condition holds, for at most the given seconds. */
    public static boolean idleUntil(int seconds, BooleanSupplier done) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
