package com.selsavel.ess;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls a web service URL and returns its body. The URL's query (the ID-card number among its
 * parameters) is POSTed as a form body, so that it is not written into server and proxy logs of URLs.
 * When the preference "server_address" is set (for example http://127.0.0.1:8080), the request goes
 * there with the URL's own path and parameters.
 */
public class ConnectionClass {
    private static final int TIMEOUT_MILLIS = 15000;

    private final SharedClass sharedData;

    public ConnectionClass(Context context) {
        sharedData = new SharedClass(context);
    }

    /** Quotes, as UTF-8, what the callers left unencoded (spaces, Arabic text); keeps their escapes. */
    private static String quoted(String url) throws IOException {
        StringBuilder out = new StringBuilder();
        for (byte b : url.getBytes("UTF-8")) {
            int c = b & 0xff;
            if (c <= ' ' || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                out.append('%').append(String.format("%02X", c));
            } else {
                out.append((char) c);
            }
        }
        return out.toString();
    }

    /** The body, or null when the server can't be reached or does not answer 200. */
    public StringBuilder getResult(String url) {
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            String server = sharedData.getServerAddress();
            if (server.length() > 0) {
                URL address = new URL(server);
                target = new URL(address.getProtocol(), address.getHost(), address.getPort(), target.getFile());
            }
            URL quotedTarget = new URL(quoted(target.toString()));
            String query = quotedTarget.getQuery() == null ? "" : quotedTarget.getQuery();
            connection = (HttpURLConnection) new URL(quotedTarget, quotedTarget.getPath()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream form = connection.getOutputStream();
            try {
                form.write(query.getBytes("UTF-8"));
            } finally {
                form.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            return body;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
