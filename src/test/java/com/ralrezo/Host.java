package com.ralrezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import backend.Backend;

import com.ralrezo.app.services.APIService;
import com.ralrezo.utils.files.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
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

    /** Starts the backend stand-in and points the app's Core transactions at it. */
    public static Backend backend() throws IOException {
        Backend backend = Backend.start();
        System.setProperty("api.uri", backend.uri());
        return backend;
    }

    /** The item of a list row's context menu that the user picks. */
    public static MenuItem contextItem(String title, int position) {
        RoboMenuItem item = new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
        item.setTitle(title);
        return item;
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
