package com.garlevel.dua;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time and reports each step by local broadcast. Every broadcast carries
 * all of the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.garlevel.dua.FileDownloader.action.CANCEL";
    private static final String EXTRA_TIMESTAMP = "com.garlevel.dua.extra.TIMESTAMP";
    /**
     * The latest cancel time asked for each url. A download asked for at or before it is
     * cancelled, whether running or still queued.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here on the main thread, since the worker may be busy with the download to cancel.
        // The intent is still queued, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (url != null) {
                cancels.merge(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()), Math::max);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancel = cancels.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return cancel != null && request.getLongExtra(EXTRA_TIMESTAMP, 0L) <= cancel;
    }

    private void broadcast(Intent request, String name, Intent extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.garlevel.dua.FileDownloader.broadcast." + name)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(request)
                        .putExtras(extras));
    }

    private void broadcastError(Intent request, String message) {
        broadcast(request, "ERROR", new Intent().putExtra("com.garlevel.dua.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED", new Intent());
            return;
        }
        broadcast(request, "DOWNLOADING", new Intent());
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        if (file.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcastError(request, "File already exists: " + file);
            return;
        }
        URLConnection connection = null;
        boolean writing = false;
        try {
            connection = new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra("com.garlevel.dua.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                if (http.getResponseCode() >= 400) {
                    broadcastError(request, "HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                    return;
                }
            }
            String type = connection.getContentType();
            List<String> unacceptable =
                    request.getStringArrayListExtra("com.garlevel.dua.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(request, "Unacceptable content type: " + type);
                return;
            }
            long total = connection.getContentLengthLong();
            long progress = 0;
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int n; !isCancelled(request) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    broadcast(request, "PROGRESS", new Intent()
                            .putExtra("com.garlevel.dua.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.garlevel.dua.extra.TOTAL_BYTES", total));
                }
            }
            if (isCancelled(request)) {
                file.delete();
                broadcast(request, "CANCELLED", new Intent());
            } else {
                broadcast(request, "DOWNLOADED", new Intent());
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (writing) {
                file.delete();
            }
            broadcastError(request, e.toString());
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
