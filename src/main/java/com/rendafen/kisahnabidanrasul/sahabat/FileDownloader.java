/*
 * Streams one URL into a local file as a BackgroundService job. It checks the destination, sends
 * DOWNLOADING, and rejects HTTP errors and refused MIME types before writing any byte. It then
 * copies in 8 KiB chunks, sending throttled PROGRESS answers. A failed copy or a cancellation
 * removes the file it was writing.
 */
package com.rendafen.kisahnabidanrasul.sahabat;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI (http, https or file) to TO_PATH, broadcasting DOWNLOADING, PROGRESS while
 * bytes arrive, then DOWNLOADED, ERROR or CANCELLED.
 */
public class FileDownloader extends BackgroundService {

    @Override
    String run(Job job, Intent request) throws IOException {
        File to = new File(request.getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.TO_PATH"));
        // Unless OVERWRITE is true, an existing file ends the job with ERROR before any network
        // access.
        if (to.exists() && !request.getBooleanExtra(
                "com.rendafen.kisahnabidanrasul.sahabat.extra.OVERWRITE", false)) {
            throw new IOException(to + " exists");
        }
        // Sent directly so receivers hear it at once. The final answer comes only when run
        // returns.
        send(answer("DOWNLOADING", request));

        // openConnection only prepares the request. It is sent at getResponseCode or
        // getInputStream, so the Accept header set next still applies.
        URLConnection connection = new URL(request.getStringExtra(
                "com.rendafen.kisahnabidanrasul.sahabat.extra.FROM_URI")).openConnection();
        String accept = request.getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.ACCEPT_HEADER");
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            // Any status of 400 or above becomes ERROR with the code and message, for example
            // "HTTP 404 Not Found".
            if (http.getResponseCode() >= 400) {
                throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
            }
        }
        String type = connection.getContentType();
        ArrayList<String> refused = request.getStringArrayListExtra(
                "com.rendafen.kisahnabidanrasul.sahabat.extra.UNACCEPTABLE_MIME_TYPES");
        // Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
        // checked as audio/mpeg. The match is exact and case-sensitive.
        if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
            throw new IOException("Unacceptable content type " + type);
        }

        // -1 when the server gives no length.
        long total = connection.getContentLengthLong();
        long done = 0;
        // Starting at zero means the first chunk is always reported.
        long shown = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            // Cancellation is checked before each read, so a cancelled job stops after at most the
            // read already under way.
            for (int n; !job.isCancelled() && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // At most about four progress reports a second, and always the last one.
                if (System.currentTimeMillis() - shown > 250 || done == total) {
                    shown = System.currentTimeMillis();
                    send(answer("PROGRESS", request)
                            .putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.PROGRESS_BYTES", done)
                            .putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.TOTAL_BYTES", total));
                }
            }
        } catch (IOException e) {
            // Opening the output stream already truncated any older file, so on failure nothing of
            // either the old or the new file is left.
            to.delete();
            throw e;
        }
        // A cancelled job answers CANCELLED whatever this returns, and leaves no part of the file.
        if (job.isCancelled()) {
            to.delete();
        }
        return "DOWNLOADED";
    }
}
