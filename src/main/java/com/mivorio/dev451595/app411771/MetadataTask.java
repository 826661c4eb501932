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
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast servers answer the status page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled();) {
                    bytes.write(buffer, 0, n);
                }
                ShoutcastInfo parsed = ShoutcastInfo.parse(bytes.toString("UTF-8"));
                if (parsed == null) {
                    return false;
                }
                info = parsed;
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }
}
