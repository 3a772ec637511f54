/*
 * Test helpers shared by the screen and manager tests. start must come first in each test: it
 * wipes and remounts the shared storage folder and binds APIService so that activities can reach
 * it. backend and page point the app at a local HTTP server through the api.uri system property.
 * contextItem fakes a context menu pick, and idleUntil pumps the main looper until a condition
 * holds.
 */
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
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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

    /**
     * Resolved once, against the working directory, when the class loads.
     */
    public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

    /** Mounts an empty external storage and registers the real APIService binder. */
    public static APIService start() {
        // SDCARD is one folder for the whole JVM, so deleting it first keeps files from an earlier
        // test from leaking into this one.
        FileUtil.delete(SDCARD);
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates and starts the service; registering its binder makes every
        // bindService call for this component receive that same binder.
        APIService service = Robolectric.setupService(APIService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, APIService.class),
                service.onBind(new Intent(app, APIService.class)));
        return service;
    }

    /** Starts the backend stand-in and points the app's Core transactions at it. */
    public static Backend backend() throws IOException {
        Backend backend = Backend.start();
        // A JVM-wide setting; it stays for later tests until something overwrites it.
        System.setProperty("api.uri", backend.uri());
        return backend;
    }

    /** A server that answers every request with the same page, the app's Core transactions pointed at it. */
    public static HttpServer page(int status, String body) throws IOException {
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, which can differ from the string's
            // length.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("api.uri", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** The item of a list row's context menu that the user picks. */
    public static MenuItem contextItem(String title, int position) {
        RoboMenuItem item = new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Only the position and id are filled in; the target view is null.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
        item.setTitle(title);
        return item;
    }

    /** Idles the main looper until the condition holds, for at most the given seconds. */
    public static boolean idleUntil(int seconds, BooleanSupplier done) {
        // Wall-clock deadline; the looper is idled and the condition checked at least once, even
        // with zero seconds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            // False is returned only once the deadline has passed and the condition still fails.
            if (System.currentTimeMillis() > end) return false;
            try {
                // The short sleep gives background threads time to post work before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
