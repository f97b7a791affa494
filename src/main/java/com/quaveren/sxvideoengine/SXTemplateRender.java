package com.quaveren.sxvideoengine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Talks to the charge server. Its address is the system property "sxvideoengine.charge.server",
 * e.g. "http://localhost:8080/"; none is built in.
 */
class SXTemplateRender {
    static final String SERVER_PROPERTY = "sxvideoengine.charge.server";

    /**
     * POSTs json to the server's address plus api and returns the response body. On any failure,
     * an unset address among them, the body is empty, which the caller's JSON parsing rejects.
     */
    static String request(String api, String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(System.getProperty(SERVER_PROPERTY, "") + api).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            Timber.e(e, "request %s failed", api);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
