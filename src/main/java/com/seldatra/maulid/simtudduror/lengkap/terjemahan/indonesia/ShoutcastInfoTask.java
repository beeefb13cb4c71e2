package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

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

    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * A status page is one short line; anything longer than this is not one.
     */
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    private final Listener listener;
    private ShoutcastMetadata metadata = ShoutcastMetadata.empty();

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Fetches and reads the status page of the first url's server. A missing url, an answer
     * other than 200 or any error leaves the result at empty().
     */
    @Override
    protected Void doInBackground(String... urls) {
        String url = null;
        if(urls != null && urls.length > 0) {
            url = urls[0];
        }
        String page = fetch(getStatusUrl(url));
        if(page != null && !isCancelled()) {
            metadata = ShoutcastMetadata.parse(page);
        }
        return null;
    }

    @Override
    protected void report() {
        if(listener != null) {
            listener.onShoutcastInfo(metadata);
        }
    }

    /**
     * The status page's url: the stream url without its trailing slashes, then "/7.html"; null
     * for a missing or empty stream url.
     */
    static String getStatusUrl(String streamUrl) {
        if(streamUrl == null) {
            return null;
        }
        String base = streamUrl.trim();
        while(base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if(base.length() == 0) {
            return null;
        }
        return base + "/7.html";
    }

    /**
     * The page at url as text, or null when it cannot be fetched or the server answers with
     * anything but 200. The server only answers 7.html to browsers, so the request says it is
     * one.
     */
    private static String fetch(String url) {
        if(url == null) {
            return null;
        }
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Accept", "text/html");
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            input = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while((count = input.read(buffer)) != -1) {
                if(bytes.size() + count > MAX_PAGE_BYTES) {
                    return null;
                }
                bytes.write(buffer, 0, count);
            }
            return bytes.toString(getCharset(connection.getContentType()));
        } catch(Exception e) {
            return null;
        } finally {
            if(input != null) {
                try {
                    input.close();
                } catch(IOException e) {
                    // The page is read already.
                }
            }
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The charset named in a Content-Type header, or UTF-8 when it names none or one this
     * runtime does not know.
     */
    private static String getCharset(String contentType) {
        if(contentType != null) {
            for(String part : contentType.split(";")) {
                String param = part.trim();
                if(param.toLowerCase(Locale.US).startsWith("charset=")) {
                    String charset = param.substring(8).trim().replace("\"", "");
                    try {
                        if(charset.length() > 0 && Charset.isSupported(charset)) {
                            return charset;
                        }
                    } catch(IllegalArgumentException e) {
                        // A malformed name counts as none.
                    }
                }
            }
        }
        return "UTF-8";
    }
}
