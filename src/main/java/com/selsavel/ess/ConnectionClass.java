package com.selsavel.ess;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * GETs a web service URL and returns its body. When the preference "server_address" is set (for
 * example http://127.0.0.1:8080), the request goes there with the URL's own path and query.
 */
public class ConnectionClass {
    private static final int TIMEOUT_MILLIS = 15000;

    private final SharedClass sharedData;

    public ConnectionClass(Context context) {
        sharedData = new SharedClass(context);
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
            // Quotes what the callers left unencoded (spaces, Arabic text) and keeps their escapes.
            URI uri = new URI(target.getProtocol(), null, target.getHost(), target.getPort(),
                    target.getPath(), target.getQuery(), null);
            connection = (HttpURLConnection) new URL(uri.toASCIIString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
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
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
