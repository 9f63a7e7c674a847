package com.garlevel.dua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService as a bound client and the app's intents reach it, with files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final byte[] AUDIO = new byte[150000];
    final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final Services services = new Services();
    final List<Intent> received = new ArrayList<>();
    HttpServer server;
    AudioCacheService service;

    /** Serves audio, except "missing*" (404), "page*" (text/html) and "slow*" (after a second). */
    static HttpServer serve(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            if (name.startsWith("slow")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.getResponseHeaders().set("Content-Type", name.startsWith("page") ? "text/html" : "audio/mpeg");
            if (name.startsWith("missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Before
    public void bind() throws IOException {
        // Android points java.io.tmpdir at the app's cache folder.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        server = serve(0);
        IntentFilter filter = new IntentFilter("com.garlevel.dua.FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE",
                "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.garlevel.dua.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        services.bind(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((LocalBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The last broadcast of that name. */
    Intent last(String name) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().endsWith("." + name)) {
                return received.get(i);
            }
        }
        throw new AssertionError("no " + name + " in " + received);
    }

    void start(String action, String extra, String value) {
        app.startService(new Intent(app, AudioCacheService.class).setAction(action).putExtra(extra, value));
        services.run();
    }

    void select(String filename) {
        service.selectFile(filename);
        services.run();
    }

    @Test
    public void selectingAFileSavesTheOldOneAndLoadsTheNewOne() {
        select("select1");
        service.setItemStatus(url("a.mp3"), CacheItem.CacheItemStatus.DOWNLOADED);
        select("select2");
        assertTrue(app.getFileStreamPath("select1").exists());
        AudioCacheService.putCacheMap("select1", null);
        select("select1");
        assertEquals("select1", last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getCacheItem(url("a.mp3")).status);
    }

    @Test
    public void savesOnlyAfterAChangeWhenAskedAndReloads() {
        Intent saveIfChanged = new Intent(app, AudioCacheService.class)
                .setAction(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        select("save1");
        app.startService(saveIfChanged);
        services.run();
        assertFalse(app.getFileStreamPath("save1").exists());
        service.setItemStatus(url("a.mp3"), CacheItem.CacheItemStatus.ERROR);
        app.startService(saveIfChanged);
        services.run();
        assertEquals("save1", last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheService.putCacheMap("save1", null);
        start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "save1");
        assertEquals("save1", last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(CacheItem.CacheItemStatus.ERROR, AudioCacheService.getCacheMap("save1").getStatus(url("a.mp3")));
    }

    @Test
    public void downloadsIntoTheCacheOnceAndThenReportsItCached() {
        start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url("a.mp3"));
        last("DOWNLOADING");
        Intent progress = last("PROGRESS");
        assertEquals(AUDIO.length, progress.getLongExtra("com.garlevel.dua.extra.PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra("com.garlevel.dua.extra.TOTAL_BYTES", 0));
        String path = last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertEquals(AUDIO.length, new File(path).length());
        CacheItem item = service.getCacheItem(url("a.mp3"));
        assertTrue(item.persisted);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
        assertTrue(shadowOf(service).isForegroundStopped());
        start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url("a.mp3"));
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedAndCancelledDownloadsEndAsTheirStatusSays() {
        start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url("missing.mp3"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(url("missing.mp3")).status);
        assertTrue(last("ERROR").getStringExtra("com.garlevel.dua.extra.ERROR_MESSAGE").contains("404"));
        assertTrue(shadowOf(service).isForegroundStopped());
        start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url("page.mp3"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(url("page.mp3")).status);
        assertTrue(last("ERROR").getStringExtra("com.garlevel.dua.extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(service.startDownload(url("slow.mp3")));
        service.cancelDownload(url("slow.mp3"));
        services.run();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getCacheItem(url("slow.mp3")).status);
        assertFalse(new File(service.getLocalPath(url("slow.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletingACachedFileResetsItsItem() {
        start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url("a.mp3"));
        String path = service.getLocalPath(url("a.mp3"));
        start(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url("a.mp3"));
        assertEquals(path, last("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(url("a.mp3")));
        assertEquals(CacheItem.CacheItemStatus.READY, service.getCacheItem(url("a.mp3")).status);
    }

    @Test
    public void mergesAnotherFileAndDeletesIt() {
        select("merge1");
        service.setItemStatus(url("b.mp3"), CacheItem.CacheItemStatus.DOWNLOADED);
        select("merge2");
        service.mergeAndDelete("merge1");
        services.run();
        assertTrue(service.isItemLoaded(url("b.mp3")));
        assertFalse(app.getFileStreamPath("merge1").exists());
        service.mergeAndDelete("merge1");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedInItsOwnFile() throws IOException {
        select("update1");
        service.startDownload(url("c.mp3"));
        service.selectFile("update2");
        services.run();
        assertEquals(url("c.mp3"), last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        AudioCacheMap map = AudioCacheMap.read(app, "update1");
        assertTrue(map.isInCache(url("c.mp3")));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, map.getStatus(url("c.mp3")));
        assertTrue(new File(map.getLocalPath(url("c.mp3"))).exists());
    }

    @Test
    public void readsAndSetsItemsOfTheCurrentCache() {
        start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url("a.mp3"));
        assertTrue(service.isItemLoaded(url("a.mp3")));
        assertTrue(service.isInCache(url("a.mp3")));
        assertEquals(last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH), service.getLocalPath(url("a.mp3")));
        service.setItemProgress(url("a.mp3"), 40);
        assertEquals(40, service.getCacheItem(url("a.mp3")).progress);
        service.setItemStatus(url("a.mp3"), CacheItem.CacheItemStatus.ERROR);
        services.run();
        assertEquals("ERROR", last("STATUS_CHANGE").getStringExtra(AudioCacheService.EXTRA_STATUS));
        service.setItemPersisted(url("a.mp3"), false);
        assertFalse(service.isInCache(url("a.mp3")));
        assertFalse(service.isItemLoaded(url("b.mp3")));
        assertEquals("", service.getLocalPath(url("b.mp3")));
    }
}
