/*
 * Stand-in for the Goose article extractor's GooseDownloader (me.angrybyte.goose, not served on
 * Maven Central): downloads an article's picture over HTTP(S) and decodes it.
 */
package me.angrybyte.goose.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GooseDownloader {

    private static final int TIMEOUT_MS = 15000;

    /**
     * The picture at the URL, or null when it can't be fetched or decoded. With followRedirects the
     * connection follows the server's redirects.
     */
    public static Bitmap getPhoto(String url, boolean followRedirects) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(followRedirects);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
