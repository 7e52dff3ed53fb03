/*
 * Loads card thumbnails from the app server only. allowedImageUrl accepts an https address
 * without user info on the server's own host and port; load fetches it on one of two threads that
 * every screen shares, with a size cap, decodes it, and sets the bitmap on the main thread only if
 * the view still waits for that address. A failure leaves the view's bordered placeholder as it is.
 */
package com.id5.bargain;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SafeImages {
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());

    static String allowedImageUrl(String address) {
        if (address == null) return null;
        Uri uri = Uri.parse(address), server = Uri.parse(BuildVariant.SERVER_URL);
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getHost() == null
                || !uri.getHost().equalsIgnoreCase(server.getHost()) || port(uri) != port(server)) {
            return null;
        }
        return uri.toString();
    }

    private static int port(Uri uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }

    void load(ImageView view, String address) {
        view.setTag(address);
        EXECUTOR.execute(() -> {
            Bitmap bitmap;
            try {
                bitmap = fetch(address);
            } catch (Exception failed) {
                return;
            }
            if (bitmap != null) main.post(() -> {
                if (address.equals(view.getTag())) view.setImageBitmap(bitmap);
            });
        });
    }

    private static Bitmap fetch(String address) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        conn.setInstanceFollowRedirects(false);
        try {
            if (conn.getResponseCode() != 200) throw new IOException("Image unavailable");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream is = conn.getInputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = is.read(chunk)) != -1) {
                    if (buffer.size() + read > MAX_BYTES) throw new IOException("Image too large");
                    buffer.write(chunk, 0, read);
                }
            }
            return BitmapFactory.decodeByteArray(buffer.toByteArray(), 0, buffer.size());
        } finally {
            conn.disconnect();
        }
    }
}
