package com.tallara.android.rfinder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Helper for making web requests.
 */
public class WebRequestHelper23 {
    public static String TAG="RFinder.WebRequestHelper21";
    private static String sUserAgent = null;

    /**
     * Prepare the device's User-Agent string for use in our HTTP requests.
     */
    public static void prepareUserAgent(Context context) {
        // If the package lookup fails, sUserAgent stays null and every later getUrlContent call
        // throws ApiException.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // The template receives the package name first and then the version name.
            sUserAgent = String.format(context.getString(R.string.template_user_agent), info.packageName, info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Couldn't find package information in PackageManager", e);
        }
    }

    /**
     * Convert a given {@link InputStream} into a {@link String} object.
     * 
     * @param stream {@link InputStream} containing HTTP content
     * @return String value of the stream
     * 
     * @throws IOException
     */
    private static String convertInputStreamToString(InputStream stream) throws IOException {
        // Bytes are collected first and decoded as UTF-8 only at the end, so multi-byte characters
        // are never split. The caller's stream is closed before returning.
        BufferedInputStream bufferInput = new BufferedInputStream(stream);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int current = bufferInput.read();

        while (current != -1) {
            buffer.write((byte) current);
            current = bufferInput.read();
        }
        stream.close();
        return buffer.toString("UTF-8");
    }

    /**
     * Thrown when there were problems contacting the remote API server, either
     * because of a local error before the request could be made, or a remote
     * error when the request was made.
     */
    public static class ApiException extends Exception {
        private static final long serialVersionUID = 1L;

        public ApiException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public ApiException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Handles the given URL and opens a connection to it then extracts its content.
     * @param url the address to fetch
     * @param post form fields to send in a POST body instead of a GET, if given
     * @return the content of the response
     */
    public static synchronized String getUrlContent(String url, String... post) throws ApiException
    {
        // prepareUserAgent must have succeeded once before any request is made.
        if (sUserAgent == null) {
            throw new ApiException("User-Agent string must be prepared");
        }

        // The method is synchronized, so only one request runs at a time across all callers.
        try {
            // Create client and set our specific user-agent string
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestProperty("User-Agent", sUserAgent);
            if (post.length > 0) {
                con.setDoOutput(true);
                con.getOutputStream().write(post[0].getBytes(StandardCharsets.UTF_8));
            }
            try {
                // HttpURLConnection throws IOException here for error status codes, so the catch
                // below reads the error body instead.
                BufferedInputStream in = new BufferedInputStream(con.getInputStream());
                return convertInputStreamToString(in);
            } catch (IOException e) {
                BufferedInputStream in = new BufferedInputStream(con.getErrorStream());

                // The server's error body goes into the message, and the original IOException is
                // kept as the cause.
                throw new ApiException("Site Error: "+convertInputStreamToString(in),e);
            } finally {
                // Runs after the return value has been fully read, so the content is complete
                // before disconnecting.
                con.disconnect();
            }
        } catch (IOException e) {
            // Covers failures opening the connection and any IOException raised while reading the
            // error body.
            throw new ApiException("Problem communicating with API",e);
        }

    }

}
