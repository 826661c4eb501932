/*
 * Fetches the SHOUTcast status page that sits beside a stream and hands the parsed status to a
 * ResultCallback. doInBackground derives the page URL from the stream URL, reads the body, and
 * stores either the ShoutcastInfo in info or a failure code in errorCode. onPostExecute then
 * reports both on the main thread. The listener constructor leaves callback null, so with it only
 * the superclass sees the result.
 */
package com.mivorio.dev451595.app411771;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A live stream's status: fetches the server's SHOUTcast status page (/7.html) for the stream
 * URL.
 */
public class MetadataTask extends InfoTask<String> {

    public MetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        // Kept for onError, which reports the URL that was asked for.
        streamUrl = urls[0];
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast servers answer the status page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any 4xx or 5xx answer means the server has no status page.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                errorCode = ERROR_NO_STATUS_PAGE;
                connection.disconnect();
                return false;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // A read of 0 or -1 ends the loop, as does cancellation.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled();) {
                    bytes.write(buffer, 0, n);
                }
                ShoutcastInfo parsed = ShoutcastInfo.parse(bytes.toString("UTF-8"));
                if (parsed == null) {
                    errorCode = ERROR_NOT_A_STATUS_PAGE;
                    return false;
                }
                info = parsed;
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // errorCode still holds its default here, so a failed connection, read or parse
            // reports ERROR_UNREACHABLE (-2).
            return false;
        }
    }

    /** Failure codes for ResultCallback.onError. */
    public static final int ERROR_NO_STATUS_PAGE = -1;
    public static final int ERROR_UNREACHABLE = -2;
    public static final int ERROR_NOT_A_STATUS_PAGE = -3;

    /**
     * The outcome for the radio: onResult with the status, or on failure onError with the stream
     * URL asked for and the code, then onResult with ShoutcastInfo.empty().
     */
    public interface ResultCallback {
        void onResult(ShoutcastInfo info);

        void onError(String streamUrl, int code);
    }

    private ResultCallback callback;
    private String streamUrl;
    /**
     * The default, so every path that sets no other code reports the stream as unreachable.
     */
    private int errorCode = ERROR_UNREACHABLE;

    public MetadataTask(ResultCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Boolean found) {
        super.onPostExecute(found);
        if (callback != null) {
            if (!found) {
                callback.onError(streamUrl, errorCode);
            }
            // On failure onError comes first and onResult still runs with an empty status, so the
            // radio always gets exactly one result.
            callback.onResult(found ? info : ShoutcastInfo.empty());
        }
    }
}
