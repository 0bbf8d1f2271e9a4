/*
 * Looks up a live stream's server status. doInBackground turns the stream URI into its 7.html URL,
 * fetches it with a browser user agent and timeouts, parses the fields into a ShoutcastInfo and
 * records any failure code in error. onPostExecute then reports that code, if any, before
 * delivering the result. The uri and error fields carry state between these two steps, so one
 * instance serves one lookup.
 */
package com.briritra.sanfara;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server's 7.html page
 * (scheme://host:port/7.html of the stream URI): seven comma-separated fields
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE inside HTML.
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Gets the status, or null when the lookup failed; onError comes first then, with the
     * stream URI and one of the ERROR_ codes.
     */
    public interface ResultListener {
        void onResult(ShoutcastInfo info);

        void onError(String uri, int code);
    }

    /** The server answered the 7.html request with an HTTP error: it has no status page. */
    public static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached or the page could not be read. */
    public static final int ERROR_UNREACHABLE = -2;
    /** The server sent a page that is not seven valid fields. */
    public static final int ERROR_BAD_STATUS_PAGE = -3;

    /**
     * Applies separately to connecting and to each read, so a server that sends slowly but
     * steadily can take longer in total.
     */
    private static final int TIMEOUT_MILLISECS = 10000;

    private final ResultListener listener;
    private String uri;
    /**
     * Zero while nothing has failed; every ERROR_ code is negative, so any non-zero value means a
     * failure.
     */
    private int error;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            // Keeps scheme, host and port and replaces path and query: a stream on port 8000 with
            // path /live gives /7.html on the same host and port. getPort() is -1 when the URI
            // names no port, and the URL then uses the scheme's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Shoutcast servers send the status page only to browsers; other clients get audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            try {
                // getResponseCode() sends the request; if the server cannot be reached it throws
                // IOException, which the outer catch handles.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_STATUS_PAGE;
                    return null;
                }
                ShoutcastInfo info = parse(read(connection));
                if (info == null) {
                    error = ERROR_BAD_STATUS_PAGE;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also reached for a malformed URI, since MalformedURLException is an IOException, and
            // for read failures after a 200 reply.
            error = ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A failure gives onError and then onResult(null); a success gives only onResult.
        if (error != 0) {
            listener.onError(uri, error);
        }
        listener.onResult(info);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"));
        try {
            StringBuilder text = new StringBuilder();
            String line;
            // readLine drops line breaks and the lines are joined without a separator, so a page
            // split across lines is parsed as one run of text.
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }

    /** The status in a 7.html page, or null when the page is not seven valid fields. */
    private static ShoutcastInfo parse(String html) {
        // The song title is the last field and may itself hold commas.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Example: a page whose text without tags is 12,1,40,100,9,128,Band - Song, Live splits
        // into six numbers and the title Band - Song, Live. A page with fewer than six commas
        // gives fewer than seven fields and null.
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Each of the first six fields must parse as a plain int after trimming; a blank
                // or decimal field gives null.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
