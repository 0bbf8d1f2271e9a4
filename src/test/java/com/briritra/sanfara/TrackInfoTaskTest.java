/*
 * Robolectric tests for the info tasks. StreamInfoTask reads a live stream's status page, while
 * AssetInfoTask and FileInfoTask read tags through MediaMetadataRetriever. Each task reports to a
 * recording listener. finish idles the main looper until the task is FINISHED, because results are
 * delivered there. Successful stream lookups use the shared content server on port 8000. Failed
 * ones use a local web server that answers every path with webStatusPage. Tag lookups are fed by
 * ShadowMediaMetadataRetriever, keyed on the data source.
 */
package com.briritra.sanfara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.briritra.sanfara.stubs.ContentServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private static ContentServer server;
    /** A web server with no Shoutcast status: /7.html is missing (null) or this page. */
    private static HttpServer web;
    /**
     * Volatile because the web server's handler thread reads it while the test thread sets it
     * between lookups.
     */
    private static volatile String webStatusPage;

    @BeforeClass
    public static void startServers() throws Exception {
        server = TestServer.start();
        // Port 0 takes any free loopback port, and tests read the port back from getAddress().
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            String page = webStatusPage;
            byte[] body = (page != null ? page : "Not found").getBytes("UTF-8");
            // Null gives a 404 with a body; any text gives a 200, whatever path was asked for.
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
    }

    @AfterClass
    public static void stopWeb() {
        // Only this server is stopped; the content server is shared through TestServer and stays
        // up.
        web.stop(0);
    }

    static class StreamResult implements StreamInfoTask.ResultListener {
        /**
         * Set only by onResult, so it shows that a result, even a null one, was delivered.
         */
        boolean delivered;
        ShoutcastInfo info;
        String errorUri;
        /**
         * Stays 0 unless onError is called.
         */
        int errorCode;

        @Override
        public void onResult(ShoutcastInfo info) {
            delivered = true;
            this.info = info;
        }

        @Override
        public void onError(String uri, int code) {
            errorUri = uri;
            errorCode = code;
        }
    }

    static class TagResult implements TrackInfoCallback {
        boolean delivered;
        TrackInfo info;

        @Override
        public void onTrackInfo(TrackInfo info) {
            delivered = true;
            this.info = info;
        }
    }

    /** Runs the main looper until the task has finished on it (result delivered or cancelled). */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // A cancelled task also ends as FINISHED once its cancellation is handled on the main
        // looper, so this wait covers both outcomes. After 5 seconds the assertion fails.
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private static StreamResult lookUpStream(String uri) throws InterruptedException {
        StreamResult result = new StreamResult();
        StreamInfoTask task = new StreamInfoTask(result);
        task.execute(uri);
        finish(task);
        // Every lookup, failed ones included, must reach onResult.
        assertTrue(result.delivered);
        return result;
    }

    @Test
    public void readsLiveStreamStatusFromItsServer() throws Exception {
        server.setSongTitle("Evening news, part 2");
        InputStream listener = new URL("http://localhost:8000/live").openStream();
        try {
            // The server counts the listener before it writes the 44-byte WAV header, so by the
            // time a read returns, the listener has been counted.
            listener.read(new byte[44]);
            StreamResult result = lookUpStream("http://localhost:8000/live");

            assertEquals(0, result.errorCode);
            assertNotEquals(0, result.info.streamStatus);
            assertEquals(server.currentListeners(), result.info.currentListeners);
            assertTrue(result.info.currentListeners >= 1 && result.info.uniqueListeners >= 1);
            // Traced from the server: 8000 samples per second times 8 bits, divided by 1000, gives
            // 64.
            assertEquals(64, result.info.bitrate);
            assertEquals("Evening news, part 2", result.info.getSongTitle());
        } finally {
            // Closing the stream lets the server's live loop end and drop this listener from the
            // count.
            listener.close();
        }
    }

    @Test
    public void failedStreamLookupsReportCodeAndUriThenNull() throws Exception {
        // The lookup fetches the status page from the stream's own host and port, which here is
        // the web server.
        String stream = "http://localhost:" + web.getAddress().getPort() + "/radio";

        webStatusPage = null;
        StreamResult noPage = lookUpStream(stream);
        assertEquals(StreamInfoTask.ERROR_NO_STATUS_PAGE, noPage.errorCode);
        assertEquals(stream, noPage.errorUri);
        assertNull(noPage.info);

        // A page without the comma-separated status fields counts as bad rather than missing.
        webStatusPage = "<html><body>Welcome, listener</body></html>";
        StreamResult badPage = lookUpStream(stream);
        assertEquals(StreamInfoTask.ERROR_BAD_STATUS_PAGE, badPage.errorCode);
        assertEquals(stream, badPage.errorUri);
        assertNull(badPage.info);

        // Relies on nothing accepting connections on loopback port 1.
        StreamResult unreachable = lookUpStream("http://localhost:1/live");
        assertEquals(StreamInfoTask.ERROR_UNREACHABLE, unreachable.errorCode);
        assertNull(unreachable.info);
    }

    @Test
    public void cancelledLookupDeliversNothing() throws Exception {
        StreamResult result = new StreamResult();
        StreamInfoTask task = new StreamInfoTask(result);
        task.execute("http://localhost:8000/live");
        // cancel(true) also interrupts the background thread if it has already started.
        task.cancel(true);
        finish(task);
        assertFalse(result.delivered);
    }

    @Test
    public void readsAssetAndFileTagsOrNull() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio593011/playlist_1032548_845013_593011/track1.wav");
        // The shadow keys metadata by data source, so this one is built from the same descriptor,
        // offset and length that the task gets from the asset.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        TagResult assetTags = new TagResult();
        AssetInfoTask assetTask = new AssetInfoTask(assetTags);
        assetTask.execute(asset);
        finish(assetTask);
        assertEquals("Tone Band", assetTags.info.artist);
        assertEquals("2024", assetTags.info.year);
        // A tag that was never set comes back as an empty string, not null.
        assertEquals("", assetTags.info.album);

        String path = "/sdcard/Music/bell.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        TagResult fileTags = new TagResult();
        FileInfoTask fileTask = new FileInfoTask(fileTags);
        fileTask.execute(path);
        finish(fileTask);
        assertEquals("Bell", fileTags.info.artist);
        assertEquals("Chimes", fileTags.info.album);

        String unreadable = "/sdcard/Music/missing.mp3";
        // Makes the retriever throw for this path; the task must then still deliver, with null
        // info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable),
                new IllegalArgumentException("no such file"));
        TagResult failed = new TagResult();
        FileInfoTask failedTask = new FileInfoTask(failed);
        failedTask.execute(unreadable);
        finish(failedTask);
        assertTrue(failed.delivered);
        assertNull(failed.info);
    }
}
