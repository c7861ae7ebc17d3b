/*
 * In doInBackground, builds the /7.html URL from the stream's protocol, host and port, reads at
 * most 4096 bytes with 10 s timeouts, and parses the seven comma-separated fields into a
 * ShoutcastInfo. Any failure returns null and leaves a code in error, which onPostExecute hands to
 * onError before calling onLoaded(null).
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast v1 server's /7.html page, whose body is one
 * line: current listeners, stream status, peak, max and unique listeners, bitrate, song title.
 */
final class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Gets the result on the main thread; nothing arrives after the task was cancelled.
     */
    interface DownloadListener {

        /** Called once per run; with null after onError. */
        void onLoaded(ShoutcastInfo info);

        /**
         * Called before onLoaded(null) when the status could not be had.
         *
         * @param streamUri the stream URI exactly as passed to execute
         * @param code one of the ERROR_ codes
         */
        void onError(String streamUri, int code);
    }

    /** The server answered, but not with a usable 7.html page. */
    static final int ERROR_NOT_7HTML = -1;
    /** The page could not be read (network error or timeout); worth trying again later. */
    static final int ERROR_IO = -2;
    /** The page has the seven fields, but the numbers do not parse. */
    static final int ERROR_BAD_NUMBER = -3;

    private static final int TIMEOUT_MS = 10000;
    /** Enough for the status line; a server that answers with audio is cut off here. */
    private static final int MAX_PAGE_BYTES = 4096;

    private final DownloadListener listener;
    /**
     * streamUri and error are written in doInBackground and read in onPostExecute.
     */
    private String streamUri;
    private int error;

    MetadataFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(final String... params) {
        // Only the first parameter is used.
        streamUri = params[0];
        HttpURLConnection connection = null;
        try {
            // The page sits at the server's root: the stream URI's path is dropped.
            final URL stream = new URL(streamUri);
            // getPort is -1 when the URI gives no port, and the new URL then uses the protocol's
            // default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // v1 servers send their pages only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200 counts as not a 7.html page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NOT_7HTML;
                return null;
            }
            final InputStream in = connection.getInputStream();
            final byte[] page = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int read;
            // Stops when the buffer is full or read returns 0 or -1; a longer page is parsed from
            // its first 4096 bytes only.
            while (length < page.length && (read = in.read(page, length, page.length - length)) > 0) {
                length += read;
            }
            // Decoded as UTF-8, whatever charset the server names.
            return parse(new String(page, 0, length, "UTF-8"));
        } catch (IOException e) {
            error = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reads the status line from the page; null with the error set when it is not usable. */
    private ShoutcastInfo parse(final String page) {
        // fromHtml drops the tags and decodes entities such as &amp; in the title, which may
        // itself hold commas.
        final String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // The limit of 7 keeps every comma after the sixth in the title; for example,
        // "3,1,10,100,7,128,Artist, Song" gives title "Artist, Song". Fewer than seven fields
        // means the page is something else.
        if (fields.length < 7) {
            error = ERROR_NOT_7HTML;
            return null;
        }
        try {
            // The constructor gets the fields in page order. Any field that is not a number, the
            // stream status included, gives ERROR_BAD_NUMBER.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            error = ERROR_BAD_NUMBER;
            return null;
        }
    }

    @Override
    protected void onPostExecute(final ShoutcastInfo info) {
        // A null result always has error set, since every null return above sets it first.
        if (info == null) {
            listener.onError(streamUri, error);
        }
        // Runs for both outcomes, so a listener can end its loading state here.
        listener.onLoaded(info);
    }
}
