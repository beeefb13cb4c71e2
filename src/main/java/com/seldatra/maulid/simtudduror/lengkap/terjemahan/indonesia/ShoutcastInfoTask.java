package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast server: the "7.html" page beside the stream
 * url, read into a ShoutcastMetadata. Servers that are not SHOUTcast, or that cannot be reached,
 * give ShoutcastMetadata.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    /**
     * Receives the stream's status on the main thread; empty() when nothing could be read.
     */
    public interface Listener {
        void onShoutcastInfo(ShoutcastMetadata metadata);
    }

    /**
     * Applies both to connecting and to each read, so a slow server can take longer than 10 s in
     * total.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;
    private ShoutcastMetadata metadata = ShoutcastMetadata.empty();

    public ShoutcastInfoTask(Listener listener) {
        // The base listener is null; results go only through this class's own Listener.
        super(null);
        this.listener = listener;
    }

    /**
     * Fetches the status page beside the stream url (its trailing slashes left out) and reads
     * it. An answer other than 200 or any error leaves the result at empty(). The server only
     * answers 7.html to browsers, so the request says it is one.
     */
    @Override
    protected Void doInBackground(String... urls) {
        if(urls == null || urls.length == 0 || urls[0] == null) {
            return null;
        }
        String url = urls[0].trim().replaceAll("/+$", "") + "/7.html";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try(InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while((count = input.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                }
                // All bytes are gathered before decoding, so a UTF-8 character split between two
                // reads stays whole.
                metadata = ShoutcastMetadata.parse(bytes.toString("UTF-8"));
            }
        } catch(IOException | RuntimeException e) {
            // RuntimeException also covers a url whose connection is not an HttpURLConnection,
            // where the cast throws.
            metadata = ShoutcastMetadata.empty();
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A cancelled task delivers nothing, not even empty().
        if(!isCancelled() && listener != null) {
            listener.onShoutcastInfo(metadata);
        }
    }
}
