/*
 * Checks two file helpers with names that climb out of their folder. TarGzUtil.unpack must keep
 * every entry inside the output folder and clear mExtracting even for a cut-off archive.
 * FileDownloader.downloadFile must name the saved file by the last part of the Content-Disposition
 * filename and refuse names that have no such part.
 */
package com.ralrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;
import com.ralrezo.utils.FileDownloader;
import com.ralrezo.utils.files.TarGzUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    @Test
    public void unpackSkipsEntriesThatResolveOutsideTheOutputFolder() throws IOException {
        Host.start();
        File archive = new File(Host.SDCARD, "a.tar.gz");
        TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(archive)));
        // Only the first name stays inside: "../escaped.png" resolves from forecasts/Adriatic_1 to
        // forecasts/escaped.png, and the third name climbs two levels.
        for (String name : new String[] {"1767225600/wind.png", "../escaped.png", "1767225600/../../deep.png"}) {
            TarEntry entry = new TarEntry(name);
            // Each entry's size is set to 2 to match the two bytes written.
            entry.setSize(2);
            tar.putNextEntry(entry);
            tar.write("ok".getBytes(StandardCharsets.US_ASCII));
            tar.closeEntry();
        }
        tar.close();
        File out = new File(Host.SDCARD, "forecasts/Adriatic_1");
        out.getParentFile().mkdirs();
        TarGzUtil.unpack(archive.getPath(), out.getPath());
        assertEquals("ok", Files.readString(new File(out, "1767225600/wind.png").toPath()));
        assertFalse(new File(Host.SDCARD, "forecasts/escaped.png").exists());
        assertFalse(new File(Host.SDCARD, "deep.png").exists());
        assertFalse(TarGzUtil.mExtracting);

        File truncated = new File(Host.SDCARD, "b.tar.gz");
        // Keeping only the first 30 bytes cuts the gzip stream short, and unpack must still clear
        // mExtracting.
        Files.write(truncated.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(archive.toPath()), 30));
        TarGzUtil.unpack(truncated.getPath(), new File(Host.SDCARD, "forecasts/Adriatic_2").getPath());
        assertFalse(TarGzUtil.mExtracting);
    }

    @Test
    public void theDownloadIsNamedByTheLastPartOfContentDisposition() throws IOException {
        Host.start();
        // A one-slot array lets the handler read the name that the test changes between downloads.
        String[] name = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name[0]);
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("data".getBytes(StandardCharsets.US_ASCII));
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/d";
            // The quotes and the leading "../" parts are dropped, so the file lands as
            // buffer/Adriatic_1.
            name[0] = "\"../../Adriatic_1\"";
            String path = FileDownloader.getFileDownloader().downloadFile(url, 1, "buffer");
            assertEquals(new File(Host.SDCARD, "buffer/Adriatic_1").getPath(), path);
            assertEquals("data", Files.readString(new File(path).toPath()));
            // A name of only ".." leaves nothing to save, so the download returns null.
            name[0] = "\"..\"";
            assertNull(FileDownloader.getFileDownloader().downloadFile(url, 1, "buffer"));
            name[0] = "Adriatic_2";
            // An unquoted name is refused too.
            assertNull(FileDownloader.getFileDownloader().downloadFile(url, 1, "buffer"));
            // Only the first download was written to the buffer folder.
            assertTrue(new File(Host.SDCARD, "buffer").list().length == 1);
        } finally {
            server.stop(0);
        }
    }
}
