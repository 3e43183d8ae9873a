/*
 * onHandleIntent does the work of one download. onStartCommand sees each intent first, on the main
 * thread, and records cancels in cancelTimes. The worker checks that map before connecting, after
 * every read and before finishing. Data goes into to_path + ".part" and is renamed into place only
 * when complete and not cancelled, and a failure or cancel deletes the part file. Each request
 * ends with one of DOWNLOADED, CANCELLED or ERROR.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, through a temporary file beside it, and
 * reports each step in a local broadcast that carries the request's extras. CANCEL, taken on the
 * main thread, stops the running or queued download of its URL that was asked for before it.
 */
public class FileDownloader extends AudioCacheTask {
    static final String ACTION_CANCEL = "com.elrizo.KiaraAdvaniSongs.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.elrizo.KiaraAdvaniSongs.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.elrizo.KiaraAdvaniSongs.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.elrizo.KiaraAdvaniSongs.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.elrizo.KiaraAdvaniSongs.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.elrizo.KiaraAdvaniSongs.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.elrizo.KiaraAdvaniSongs.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.elrizo.KiaraAdvaniSongs.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.elrizo.KiaraAdvaniSongs.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elrizo.KiaraAdvaniSongs.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_TIMESTAMP = "com.elrizo.KiaraAdvaniSongs.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.elrizo.KiaraAdvaniSongs.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.elrizo.KiaraAdvaniSongs.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.elrizo.KiaraAdvaniSongs.extra.ERROR_MESSAGE";

    /**
     * Progress goes out at most this often, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 500L;

    /**
     * The time of the last cancel of each URL.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader", false);
    }

    static String getTempPath(String path) {
        // The part file sits next to the target, so the final renameTo stays within one directory.
        return path + ".part";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without a timestamp uses the current time, so it covers every request for
            // that URL asked up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String from_uri, long askedAt) {
        final Long cancelledAt = cancelTimes.get(from_uri);
        // Example: a request asked at 1000 is cancelled by a cancel at 1000 or 1500, but not by
        // one at 900. A request with no timestamp reads as 0, so any recorded cancel of its URL
        // stops it. The inherited cancelled flag stops every request.
        return cancelled || (cancelledAt != null && cancelledAt >= askedAt);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
        final long askedAt = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        // Cancelled before connecting: only CANCELLED is broadcast, with no DOWNLOADING before it.
        if (isCancelled(from_uri, askedAt)) {
            send(reply(intent, BROADCAST_CANCELLED));
            return;
        }
        send(reply(intent, BROADCAST_DOWNLOADING));
        final String to_path = intent.getStringExtra(EXTRA_TO_PATH);
        final File temp = new File(getTempPath(to_path));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from_uri).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 is accepted. A 404 or a 206, for example, becomes an IOException and so an
            // ERROR broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(from_uri + ": HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // The type is compared without its parameters, so "text/html; charset=utf-8" is text/html.
            final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            // A missing Content-Type becomes the string "null" through String.valueOf, so it is
            // refused only if the list holds that string.
            final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException(from_uri + ": unacceptable type " + type);
            }
            final long total = connection.getContentLength();
            long progress = 0L;
            // Starting at 0 means the first chunk is always broadcast. After that at most one
            // PROGRESS goes out per 500 ms: chunks every 100 ms give one message about every five
            // chunks.
            long progressTime = 0L;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before writing, so the chunk read after a cancel is dropped.
                    if (isCancelled(from_uri, askedAt)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL) {
                        progressTime = System.currentTimeMillis();
                        send(reply(intent, BROADCAST_PROGRESS)
                            .putExtra(EXTRA_PROGRESS_BYTES, progress)
                            .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // Checked again after the loop, because the loop also ends at end of stream. A cancel
            // that arrives then still discards the file.
            if (isCancelled(from_uri, askedAt)) {
                temp.delete();
                send(reply(intent, BROADCAST_CANCELLED));
            } else if (temp.renameTo(new File(to_path))) {
                send(reply(intent, BROADCAST_DOWNLOADED));
            } else {
                throw new IOException("Unable to move " + temp + " to " + to_path);
            }
        } catch (IOException e) {
            // Every IOException lands here: a malformed URL, the status or type check, a failed
            // read or a failed rename. e.getMessage() becomes EXTRA_ERROR_MESSAGE.
            temp.delete();
            send(reply(intent, BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
