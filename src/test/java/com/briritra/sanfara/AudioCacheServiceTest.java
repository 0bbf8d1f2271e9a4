/*
 * Drives AudioCacheService under Robolectric while playing the host's part by hand. Start commands
 * are sent directly, and the helper services the cache starts (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater) are taken from the started-service queue and run. Local
 * broadcasts from the cache, the downloader and the loader are collected into one shared list.
 * That list fills only when the main looper is idled, which waitFor does while polling, so every
 * assertion about a reply goes through waitFor.
 */
package com.briritra.sanfara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String TRACK3 = "http://localhost:8000/audio/track3.wav";
    private static final String TRACK4 = "http://localhost:8000/audio/track4.wav";
    private static final String TRACK5 = "http://localhost:8000/audio/track5.wav";
    private static final String PAGE = "http://localhost:8000/page.html";
    private static final String LIVE = "http://localhost:8000/live";
    /**
     * Action prefixes of the cache's and the downloader's broadcasts; setUp appends each outcome
     * name to them when building the filter.
     */
    private static final String CACHE = "com.briritra.sanfara.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.briritra.sanfara.FileDownloader.broadcast.";

    private Application context;
    private ServiceController<AudioCacheService> controller;
    /**
     * Rising start id, so each send looks like a new start command to the same service.
     */
    private int startId;
    /**
     * Every controller created in a test is kept here and destroyed in tearDown, so no service
     * outlives its test.
     */
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        context = RuntimeEnvironment.getApplication();
        // Marks external storage as mounted; downloadsNothingWhileStorageIsNotMounted overrides
        // this to check the refusal path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String what : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(CACHE + what);
        }
        for (String what : new String[] {"PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(DOWNLOADER + what);
        }
        filter.addAction("com.briritra.sanfara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        for (ServiceController<?> service : services) service.destroy();
    }

    private <T extends android.app.Service> ServiceController<T> start(Class<T> type, Intent intent) {
        // The service is created but not started; callers send start commands themselves.
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        services.add(service);
        return service;
    }

    /** Creates the cache service and binds to it as a screen does. */
    private AudioCacheService bind() {
        controller = start(AudioCacheService.class, null);
        // The binder comes straight from onBind, and its serviceReference yields the instance that
        // the tests call directly.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(context, AudioCacheService.class));
        return (AudioCacheService) binder.serviceReference.get();
    }

    private void send(Intent intent) {
        // withIntent swaps in the new intent before each startCommand, so one controller carries
        // every command of a test.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The host's part: runs the next service of this type the app started. */
    private <T extends android.app.Service> ServiceController<T> runNext(Class<T> type) {
        Intent intent;
        // Intents of other service types are taken off the queue and dropped while searching, so a
        // later runNext cannot see them.
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return start(type, intent).startCommand(0, 1);
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    private Intent waitFor(String action) throws InterruptedException {
        // Replies can arrive after a delay, so this polls for up to five seconds. Each pass idles
        // the main looper so pending local broadcasts reach the receiver.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Returns the first matching broadcast ever received, so an older one of the same
            // action satisfies the wait until received is cleared.
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    @Test
    public void downloadsRemoteTrackThenAnswersAlreadyInCache() throws Exception {
        AudioCacheService service = bind();
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, context, AudioCacheService.class);
        download.putExtra(AudioCacheService.FROM_URI, TRACK3);
        download.putExtra(AudioCacheService.AUTOPLAY, true);
        // The autoplay request carries a PendingIntent broadcast, which the test later expects to
        // have been sent once the download finishes.
        download.putExtra(AudioCacheService.AUTOPLAY_INTENT,
                PendingIntent.getBroadcast(context, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
        send(download);
        runNext(FileDownloader.class);

        String path = waitFor(CACHE + "DOWNLOADED").getStringExtra(AudioCacheService.TO_PATH);
        // The downloader's progress broadcast reports the full size of 8044 bytes, and the cached
        // file must be exactly that long.
        assertEquals(8044, waitFor(DOWNLOADER + "PROGRESS").getLongExtra("com.briritra.sanfara.extra.TOTAL_BYTES", 0));
        assertEquals(8044, new File(path).length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(TRACK3).state);
        assertEquals(path, service.getCacheFilePath(service.getCacheItem(TRACK3).fileName));
        assertEquals("test.AUTOPLAY", shadowOf(context).getBroadcastIntents().get(0).getAction());

        // A second identical request must be answered from the cache: no new downloader is started
        // and the service leaves the foreground.
        send(download);
        assertEquals(path, waitFor(CACHE + "ALREADY_IN_CACHE").getStringExtra(AudioCacheService.TO_PATH));
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void refusesHtmlAnswer() throws Exception {
        AudioCacheService service = bind();
        // PAGE answers with HTML, and the downloader is expected to refuse it by content type and
        // name text/html in its error message.
        service.queueDownload(PAGE);
        runNext(FileDownloader.class);

        waitFor(CACHE + "ERROR");
        assertTrue(waitFor(DOWNLOADER + "ERROR").getStringExtra(AudioCacheService.ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(PAGE).state);
        // Nothing of the refused answer may be left at the item's file name.
        assertFalse(new File(service.getCacheItem(PAGE).fileName).exists());
    }

    @Test
    public void cancelsDownload() throws Exception {
        AudioCacheService service = bind();
        // The test expects LIVE to still be downloading after its first progress broadcast, which
        // leaves room to cancel it.
        service.queueDownload(LIVE);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        waitFor(DOWNLOADER + "PROGRESS");
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(LIVE).state);

        // cancelDownload is expected to start FileDownloader with ACTION_CANCEL. The test delivers
        // that intent to the same running controller with start id 2, so it reaches the download
        // in progress.
        service.cancelDownload(LIVE);
        Intent cancel = shadowOf(context).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);

        waitFor(DOWNLOADER + "CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(LIVE).state);
        // A cancelled download must leave no partial file behind.
        assertFalse(new File(service.getCacheItem(LIVE).fileName).exists());
    }

    @Test
    public void deletesCachedFile() throws Exception {
        AudioCacheService service = bind();
        service.queueDownload(TRACK4);
        runNext(FileDownloader.class);
        String path = waitFor(CACHE + "DOWNLOADED").getStringExtra(AudioCacheService.TO_PATH);

        // Deleting goes through a start command, unlike the direct queueDownload calls used
        // elsewhere.
        Intent delete = new Intent(AudioCacheService.ACTION_DELETE, null, context, AudioCacheService.class);
        delete.putExtra(AudioCacheService.FROM_URI, TRACK4);
        send(delete);

        assertEquals(path, waitFor(CACHE + "DELETED").getStringExtra(AudioCacheService.TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(TRACK4));
    }

    @Test
    public void savesCacheMapAndLoadsItBack() throws Exception {
        AudioCacheService first = bind();
        // The file does not exist yet, so the loader reports FILE_NOT_FOUND and the cache an
        // ERROR. The service still takes the status changes that follow.
        first.selectFile("test_cache.dat");
        runNext(AudioCacheLoader.class);
        waitFor("com.briritra.sanfara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        waitFor(CACHE + "ERROR");
        first.setItemStatus(TRACK3, CacheItem.CacheState.QUEUED);
        send(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context, AudioCacheService.class));
        runNext(AudioCacheSaver.class);
        // Gives the saver time to begin before the next change, which is then left for the
        // ONLY_IF_CHANGED save below.
        Thread.sleep(20);
        // A change made before the save's reply is handled is saved by the next save of changes.
        first.setItemStatus(TRACK4, CacheItem.CacheState.QUEUED);
        waitFor(CACHE + "SAVED");
        assertTrue(context.getFileStreamPath("test_cache.dat").exists());
        // Cleared so the next waitFor cannot match the first SAVED broadcast.
        received.clear();
        // ONLY_IF_CHANGED must still write here, because TRACK4 changed after the first save
        // began; the reload below checks that TRACK4 arrived.
        send(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context, AudioCacheService.class)
                .putExtra(AudioCacheService.ONLY_IF_CHANGED, true));
        runNext(AudioCacheSaver.class);
        waitFor(CACHE + "SAVED");

        // A later run of the service: nothing in memory, the cache comes from the file.
        controller.destroy();
        services.remove(controller);
        // Clears the static registration kept for this file name, so the load below has to come
        // from disk.
        AudioCacheService.registerCache("test_cache.dat", null);
        AudioCacheService second = bind();
        second.selectFile("test_cache.dat");
        runNext(AudioCacheLoader.class);
        waitFor(CACHE + "LOADED");
        assertEquals(CacheItem.CacheState.QUEUED, second.getCacheItem(TRACK3).state);
        assertEquals(CacheItem.CacheState.QUEUED, second.getCacheItem(TRACK4).state);
    }

    @Test
    public void recordsDownloadForAnotherCacheFileInThatFile() throws Exception {
        AudioCacheService service = bind();
        service.selectFile("first_cache.dat");
        service.queueDownload(TRACK5);
        runNext(FileDownloader.class);
        // The user switches cache files before the download's reply is handled.
        service.selectFile("second_cache.dat");
        waitFor(DOWNLOADER + "DOWNLOADED");
        // The downloader's reply goes to AudioCacheUpdater, which is expected to record the
        // finished download in first_cache.dat, the file selected when it was queued.
        runNext(AudioCacheUpdater.class);

        String path = waitFor(CACHE + "DOWNLOADED").getStringExtra(AudioCacheService.TO_PATH);
        assertTrue(new File(path).exists());
        // The in-memory map now belongs to second_cache.dat and must not list TRACK5, while
        // first_cache.dat read back from disk must list it.
        assertFalse(service.hasItem(TRACK5));
        assertTrue(AudioCacheMap.read(context, "first_cache.dat").isCached(TRACK5));
    }

    @Test
    public void downloadsNothingWhileStorageIsNotMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AudioCacheService service = bind();
        // queueDownload reports the refusal by returning false, starts no service and leaves the
        // foreground.
        assertFalse(service.queueDownload(TRACK3));
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
