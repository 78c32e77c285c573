/*
 * Downloads one URL per intent on the IntentService worker thread, streaming it into the URL's
 * partial file and renaming that to the requested path when it is complete. Progress and outcome
 * go out as local broadcasts in the order DOWNLOADING, any PROGRESS, then DOWNLOADED or ERROR,
 * each carrying all the extras the download was started with. Any failure deletes the partial file
 * and reports the exception's message.
 */
package com.ixbemex.app;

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
 * Fetches FROM_URI over HTTP into the partial file that AudioCacheMap names for it, then moves it
 * to TO_PATH. Each result is a local broadcast that carries the extras the download was started
 * with.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.app.FileDownloader.broadcast.";
    /**
     * Progress is reported at most once per 64 KiB written, plus once when the byte count reaches
     * the declared length.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
        broadcast(intent, "DOWNLOADING");

        // The partial path depends only on the URL, so requests for the same URL write the same
        // partial file.
        File partial = new File(AudioCacheMap.createPartialPath(url));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // getResponseCode sends the request; any status outside 200 to 299, such as 404,
            // becomes an IOException and so an ERROR broadcast.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, so "audio/mpeg; charset=x" becomes "audio/mpeg".
            // Entries in the list must be lowercase, since only the header side is lowercased.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }

            // The length is -1 when the server gives none; done never equals it then, so only the
            // 64 KiB steps report.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            partial.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Example: with full 8192-byte reads, the first report comes after eight reads
                    // at 65536 bytes, and a 100000-byte file also gets a final report at 100000.
                    if (done - reported >= PROGRESS_STEP_BYTES || done == total) {
                        reported = done;
                        Intent progress = broadcastIntent(intent, "PROGRESS");
                        progress.putExtra("com.example.app.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.example.app.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // renameTo signals failure by returning false rather than by throwing, so the failure
            // is turned into an IOException to reach the cleanup below.
            if (!partial.renameTo(new File(toPath))) {
                throw new IOException("Unable to move " + partial + " to " + toPath);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            partial.delete();
            Intent error = broadcastIntent(intent, "ERROR");
            // String.valueOf turns a null message into the text "null" rather than leaving the
            // extra out.
            error.putExtra("com.example.app.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent started, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(started, name));
    }

    private static Intent broadcastIntent(Intent started, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras put after this line, such as the progress byte counts, override same-named ones
        // from the starting intent.
        intent.putExtras(started);
        return intent;
    }
}
