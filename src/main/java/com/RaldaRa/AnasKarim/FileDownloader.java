/*
 * Each intent runs on IntentService's single worker thread. The handler checks for an existing
 * file, opens the connection, rejects bad status codes and listed MIME types, then streams the
 * body to disk in 8 KiB chunks with throttled progress broadcasts. The volatile cancelled flag,
 * set from onDestroy, is checked between chunks. Every outcome goes out as a reply built from the
 * received intent, and the connection is disconnected in finally whatever the result.
 */
package com.RaldaRa.AnasKarim;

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
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and tells of it in the local
 * broadcasts com.example.app.FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * and ERROR. Each carries the extras it was started with, so FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT go back as received. Without OVERWRITE a file
 * already at TO_PATH is kept and reported DOWNLOADED. A failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {
    /** Set when the service is destroyed; a running download then ends in CANCELLED. */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * putExtras copies every extra of the received intent, so fields a caller added for its own
     * matching come back unchanged.
     */
    private Intent reply(Intent received, String event) {
        Intent intent = new Intent("com.example.app.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(received);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra("com.example.app.extra.TO_PATH"));
        // Without OVERWRITE an existing file wins and no request is made. With it, the old file is
        // truncated only when FileOutputStream opens, after the response has been accepted.
        if (!intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false) && file.exists()) {
            send(reply(intent, "DOWNLOADED"));
            return;
        }

        // Sent before the request, so receivers see DOWNLOADING even for downloads that then fail.
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet. The Accept header must be set before
            // getResponseCode sends the request.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.app.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes go on. A 3xx that was not followed automatically also ends as ERROR,
            // with the code and reason phrase in ERROR_MESSAGE.
            if (code < 200 || code > 299) {
                send(reply(intent, "ERROR").putExtra("com.example.app.extra.ERROR_MESSAGE", "HTTP " + code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped and the type lowercased before the lookup. Example:
            // "Text/HTML; charset=utf-8" becomes "text/html", so list entries must be lowercase
            // and without parameters.
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                send(reply(intent, "ERROR").putExtra("com.example.app.extra.ERROR_MESSAGE", "Unacceptable content type " + type));
                return;
            }

            // -1 when the server sends no length or the length exceeds the int range, so receivers
            // must accept a TOTAL_BYTES of -1.
            long totalBytes = connection.getContentLength();
            long bytesRead = 0;
            // Starting at zero means the first chunk always produces a progress report.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream. The cancel check between reads stops
                // the loop within one buffer of the flag being set.
                for (int count = in.read(buffer); count >= 0 && !cancelled; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    // At most two progress reports a second.
                    if (System.currentTimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = System.currentTimeMillis();
                        send(reply(intent, "PROGRESS")
                                .putExtra("com.example.app.extra.PROGRESS_BYTES", bytesRead)
                                .putExtra("com.example.app.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // Both streams are closed by this point, so the partial file can be deleted. A cancel
            // that arrives just after the last chunk still deletes a complete file.
            if (cancelled) {
                file.delete();
            }
            send(reply(intent, cancelled ? "CANCELLED" : "DOWNLOADED"));
        } catch (IOException exception) {
            // ERROR_MESSAGE carries the exception's toString, for example its class name and
            // message.
            file.delete();
            send(reply(intent, "ERROR").putExtra("com.example.app.extra.ERROR_MESSAGE", exception.toString()));
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for bad codes and types.
                connection.disconnect();
            }
        }
    }
}
