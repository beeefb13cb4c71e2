package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request, one request at a time on its worker thread: FROM_URI is
 * fetched over HTTP into TO_PATH + ".part", which is renamed to TO_PATH once complete. Each step
 * is reported as a local broadcast carrying a copy of the request's extras (so the cache file
 * name, the autoplay flag and intent and the timestamp travel back to the cache service) plus
 * category DEFAULT: DOWNLOADING, PROGRESS (now and then), then one of DOWNLOADED, CANCELLED or
 * ERROR.
 *
 * A CANCEL request (FROM_URI, TIMESTAMP) stops the running download of that uri, and any queued
 * one, whose own TIMESTAMP is not after the cancel's.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI";
    private static final String EXTRA_TO_PATH =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.ERROR_MESSAGE";

    /**
     * Connecting may take up to 15 s. The read timeout bounds each wait for data, not the whole
     * download, so a slow but steady transfer never times out.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * Each read takes up to 16 KiB. The cancel check and the progress clock run once per read, so
     * a cancel is seen at the next buffer.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * PROGRESS is broadcast at most this often, not for every buffer read.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Uri -> time of the latest cancel for it. Written on the main thread by onStartCommand and
     * read by the worker thread between buffers, hence concurrent.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A CANCEL is recorded here, on the main thread, as soon as it arrives: the worker thread is
     * busy with the running download and would reach the CANCEL only after it. The download loop
     * and each queued request check the recorded time. A cancel without TIMESTAMP counts as made
     * now. The intent still goes to the worker queue (where it is ignored) so the service stops
     * as usual once the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null && uri.length() > 0) {
                // A later cancel time stops more requests, so only a larger time replaces the
                // recorded one. An older cancel that arrives late cannot narrow it.
                long cancelTime = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                Long previous = cancelTimes.get(uri);
                if (previous == null || previous < cancelTime) {
                    cancelTimes.put(uri, cancelTime);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Cancellation is handled in onStartCommand
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its uri stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

        // A request that was cancelled while it waited in the queue is not started.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }

        File target = new File(toPath);
        // An existing target counts as downloaded unless OVERWRITE is set, and no request goes out
        // then.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast(BROADCAST_DOWNLOADED, intent);
            return;
        }

        broadcast(BROADCAST_DOWNLOADING, intent);
        download(intent, fromUri, timestamp, target);
    }

    /**
     * Fetches fromUri into target and sends the final broadcast. The partial file is removed
     * whenever the download does not complete.
     */
    private void download(Intent intent, String fromUri, long timestamp, File target) {
        // Bytes go to a side file, so target appears only once a download has been fully received.
        // A leftover .part is truncated by the next attempt.
        File partFile = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            connection = open(intent, fromUri);
            // open has already broadcast ERROR and disconnected, and no part file exists yet, so
            // finally has nothing to clean up.
            if (connection == null) {
                return;
            }

            // This stays -1 when the header is missing or not a number, and the length check at
            // the end is then skipped.
            long totalBytes = -1;
            String contentLength = connection.getHeaderField("Content-Length");
            if (contentLength != null) {
                try {
                    totalBytes = Long.parseLong(contentLength.trim());
                } catch (NumberFormatException e) {
                    totalBytes = -1;
                }
            }

            File folder = partFile.getParentFile();
            if (folder != null && !folder.exists()) {
                folder.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(partFile);

            byte[] buffer = new byte[BUFFER_SIZE];
            long receivedBytes = 0;
            long lastProgressTime = System.currentTimeMillis();
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Once a cancel is seen, the buffer just read is dropped rather than written.
                if (isCancelled(fromUri, timestamp)) {
                    break;
                }
                out.write(buffer, 0, count);
                receivedBytes += count;
                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgressTime = now;
                    broadcastProgress(intent, receivedBytes, totalBytes);
                }
            }
            // The stream is closed before the rename so every byte is in the part file. out is
            // nulled so finally does not close it twice.
            out.close();
            out = null;

            // This covers both a cancel that broke the loop and one that arrived after the last
            // read.
            if (isCancelled(fromUri, timestamp)) {
                partFile.delete();
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            // Example: 1000 bytes received of a declared 2048 is an error, and finally then
            // removes the part file.
            if (totalBytes >= 0 && receivedBytes != totalBytes) {
                throw new IOException(getString(R.string.download_error_incomplete, receivedBytes, totalBytes));
            }
            // A last PROGRESS with the final count goes out even if the interval has not passed,
            // so listeners end at the full size.
            broadcastProgress(intent, receivedBytes, totalBytes);

            // renameTo returns false instead of throwing. The failure is turned into an
            // IOException so it is reported as ERROR.
            if (!partFile.renameTo(target)) {
                throw new IOException(getString(R.string.download_error_cannot_save, target.getPath()));
            }
            complete = true;
            broadcast(BROADCAST_DOWNLOADED, intent);
        } catch (IOException | RuntimeException e) {
            broadcastError(intent, getString(R.string.download_error_failed, fromUri, String.valueOf(e.getMessage())));
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the partial file is removed below anyway
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to read
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            // complete is set only after the rename, so any earlier exit removes the part file.
            if (!complete && partFile.exists()) {
                partFile.delete();
            }
        }
    }

    /**
     * Opens the connection with the Accept header and timeouts and checks the answer. Returns
     * null after broadcasting ERROR when the answer is not 200, or its Content-Type starts with
     * one of the unacceptable types; the caller then stops.
     */
    private HttpURLConnection open(Intent intent, String fromUri) throws IOException {
        // A uri with another scheme, such as file:, fails this cast and ends in ERROR.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // getResponseCode is what sends the request, so the Accept header must be set before it.
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            broadcastError(intent, getString(R.string.download_error_http, responseCode, fromUri));
            return null;
        }
        String contentType = connection.getContentType();
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        if (contentType != null && unacceptableTypes != null) {
            for (String unacceptable : unacceptableTypes) {
                // Only the response type is lowercased, so the listed types must be given in
                // lowercase. Locale.US keeps the mapping the same on every device. Matching is by
                // prefix, so "text/" refuses "text/html; charset=utf-8".
                if (contentType.toLowerCase(Locale.US).startsWith(unacceptable)) {
                    connection.disconnect();
                    broadcastError(intent, getString(R.string.download_error_refused_type, contentType, fromUri));
                    return null;
                }
            }
        }
        return connection;
    }

    /**
     * True when a cancel for the uri was made at or after the request's timestamp.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Equal times count as cancelled, so a cancel stamped in the same millisecond as the
        // request stops it.
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * TOTAL_BYTES is -1 when the server did not say how long the file is.
     */
    private void broadcastProgress(Intent request, long receivedBytes, long totalBytes) {
        Intent intent = createBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, receivedBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcast(String action, Intent request) {
        broadcastManager.sendBroadcast(createBroadcast(action, request));
    }

    /**
     * A broadcast with the given action, category DEFAULT and a copy of the request's extras.
     */
    private static Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }
}
