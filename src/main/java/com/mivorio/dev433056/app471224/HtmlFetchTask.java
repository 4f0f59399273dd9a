/*
 * Derives the status page address from a stream uri, fetches it in the background with a browser
 * user agent, and parses the HTML body into a ShoutcastInfo. On the main thread the result goes to
 * onResult, or the uri and a negative reason code go to onError.
 */
package com.mivorio.dev433056.app471224;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the Shoutcast status page (/7.html) of a live stream's server and parses its body.
 */
class HtmlFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    interface ResultCallback {
        void onResult(ShoutcastInfo info);

        void onError(String uri, int reason);
    }

    /**
     * Reason codes are negative; NO_STATUS means the page was fetched but did not parse.
     */
    static final int NO_STATUS = -1;
    static final int FETCH_FAILED = -2;
    static final int NOT_HTML = -3;

    private static final int TIMEOUT_MS = 10000;

    private final ResultCallback callback;
    private String uri;
    private int reason;

    HtmlFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // Kept for onError, which runs later in onPostExecute.
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Without a browser's agent the server answers with the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                reason = FETCH_FAILED;
                return null;
            }
            String type = connection.getContentType();
            // A missing content type counts as not HTML; "text/html; charset=..." passes because
            // only the prefix is checked.
            if (type == null || !type.toLowerCase(Locale.US).startsWith("text/html")) {
                reason = NOT_HTML;
                return null;
            }
            ShoutcastInfo info = ShoutcastInfo.parse(bodyOf(readText(connection.getInputStream())));
            if (info == null)
                reason = NO_STATUS;
            return info;
        } catch (IOException e) {
            reason = FETCH_FAILED;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null)
            callback.onResult(info);
        else
            callback.onError(uri, reason);
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            // The whole body is buffered and decoded as UTF-8, whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // The text between <body> and </body>, or the whole page without them.
    private static String bodyOf(String html) {
        String lower = html.toLowerCase(Locale.US);
        // Matching runs on a lowercased copy, so <BODY> is found too; a tag with attributes such
        // as <body class="x"> is not, and the whole page is returned.
        int start = lower.indexOf("<body>");
        if (start < 0)
            return html;
        start += "<body>".length();
        int end = lower.indexOf("</body>", start);
        return end < 0 ? html.substring(start) : html.substring(start, end);
    }
}
