/*
 * Sends form-encoded POST requests to paths under API_URL. doPostAsyn runs doPost on a new thread
 * and hands the body, or -1 when anything fails, to the callback on that same thread, so callers
 * must move back to the UI thread themselves.
 */
package com.ralnoro.app.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    /**
     * Read from the api.url system property when the class loads. It is public and non-final so
     * that tests can point it at a local server, and it must end in a slash because paths are
     * appended directly.
     */
    public static String API_URL = System.getProperty("api.url", "http://www.sitehost.example/api/");

    public interface CallBack {
        void onRequestComplete(String result);
    }

    public static void doPostAsyn(final String path, final String params, final CallBack callBack) throws Exception {
        new Thread() {
            @Override
            public void run() {
                // This stays -1 if doPost throws, so a non-null callback runs exactly once with
                // either the body or this marker.
                String result = "-1";
                try {
                    result = doPost(path, params);
                } catch (Exception e) {
                    Log.e("HttpUtils", "post " + path + " failed", e);
                }
                if (callBack != null) {
                    callBack.onRequestComplete(result);
                }
            }
        }.start();
    }

    private static String doPost(String path, String params) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(API_URL + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        // params must already be URL-encoded; they are written as UTF-8 bytes with no further
        // escaping.
        out.write(params.getBytes("UTF-8"));
        out.close();
        // Any status other than 200 is thrown and becomes -1 in doPostAsyn.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("response code " + conn.getResponseCode());
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            body.write(buffer, 0, len);
        }
        in.close();
        // Decoding only after every chunk has been collected keeps multi-byte UTF-8 characters
        // that were split across 4096-byte reads intact.
        return body.toString("UTF-8");
    }
}
