/*
 * onStartCommand on the main thread and onHandleIntent on the worker thread share two synchronized
 * sets and the running field. onStartCommand records queued URIs and cancel requests before the
 * IntentService queues the intent; the worker checks cancelled before and during the copy. Each
 * download sends DOWNLOADING, then either keeps an existing target, or fetches over HTTP with an
 * Accept header, refuses listed MIME types, copies into the part file and renames it. Results go
 * out as app-local broadcasts that echo the request's extras.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads remote files one at a time. A download is written to TO_PATH plus ".part" and
 * renamed once complete, so a partial file never looks cached. Each request is answered with
 * DOWNLOADING, then exactly one of DOWNLOADED, CANCELLED or ERROR. A CANCEL command is acted on
 * at once, not queued behind the running download.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel intent carries the same FROM_URI extra as the download it stops.
     */
    private static final String ACTION_CANCEL = "com.garvotia.bluejaybirdsoundsmp3.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.garvotia.bluejaybirdsoundsmp3.extra.";

    /** URIs of the downloads waiting in the queue. */
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    /** URIs whose queued or running download is to stop. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /** URI of the running download; null when none runs. */
    private volatile String running;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String from = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Only a URI that is running or queued is marked; the worker then reports CANCELLED
            // for it.
            if (from != null && (from.equals(this.running) || this.pending.contains(from))) {
                this.cancelled.add(from);
            } else {
                // Nothing runs for this URI: answered at once, so a stale DOWNLOADING entry clears.
                send("CANCELLED", intent, null);
            }
        } else if (from != null) {
            // A second request for a queued URI adds nothing to the set, but its intent is still
            // queued and runs again.
            this.pending.add(from);
        }
        // The IntentService still gets the command, so its stopSelf accounting stays right.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were handled in onStartCommand and only pass through the queue here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        final String from = intent.getStringExtra(EXTRA + "FROM_URI");
        // Marked running before leaving the queue, so a CANCEL always finds it in one of the two.
        this.running = from;
        this.pending.remove(from);
        try {
            send(download(intent, from), intent, null);
        } catch (IOException e) {
            // Falls back to toString when the exception has no message, so ERROR_MESSAGE is never
            // null.
            send("ERROR", intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            this.running = null;
            // The cancel mark is cleared when this run ends, so a later request for the same URI
            // downloads again.
            this.cancelled.remove(from);
        }
    }

    /**
     * Runs one download; returns the name of its final broadcast, DOWNLOADED or CANCELLED.
     */
    private String download(final Intent intent, final String from) throws IOException {
        // A URI cancelled while queued ends here with CANCELLED and no DOWNLOADING broadcast.
        if (this.cancelled.contains(from)) {
            return "CANCELLED";
        }
        send("DOWNLOADING", intent, null);

        final File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE, an existing target counts as downloaded and nothing is fetched.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            return "DOWNLOADED";
        }

        final HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        final File part = new File(target.getPath() + ".part");
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            // Any code but 200 becomes an ERROR broadcast through the IOException, with the code
            // in its message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters are cut off before comparing, ignoring case; for example,
                // "audio/mpeg; charset=x" is compared as "audio/mpeg".
                final String mimeType = type.split(";")[0].trim();
                for (final String each : refused) {
                    if (each.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + from);
                    }
                }
            }

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The cancel set is checked before each read, so a cancel takes effect within one
                // 8 KB chunk; stopped records why the loop ended.
                while (!(stopped = this.cancelled.contains(from)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            if (stopped) {
                return "CANCELLED";
            }
            // A failed rename is an ERROR; the part file is deleted in the finally block either
            // way.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            return "DOWNLOADED";
        } finally {
            // Once renamed there is no part file; otherwise the partial one goes.
            part.delete();
            connection.disconnect();
        }
    }

    /**
     * Broadcasts a result for a request, echoing its FROM_URI, TO_PATH and AUTOPLAY.
     */
    private void send(final String result, final Intent request, final String message) {
        final Intent broadcast = new Intent("com.garvotia.bluejaybirdsoundsmp3.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        // Echoed from the request so receivers can match a result to its download; AUTOPLAY is
        // only carried through, never read here.
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        if (message != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        sendBroadcast(broadcast);
    }
}
