// Stand-in for the Facebook SDK's com.facebook.GraphRequest (the graph service is not served here).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A Graph API read: an HTTP GET of {@code <tripr.graph.url>/<graph path>} with the access token
 * and the parameters as query parameters. It runs on its own thread and its callback runs on the
 * main thread, as the SDK's executeAsync does.
 */
public class GraphRequest {

    private static final String TAG = "GraphRequest";

    /** Default of the setting tripr.graph.url. */
    private static final String DEFAULT_GRAPH_URL = "https://graph.facebook.com";

    private AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private Callback callback;
    /** Full URL of a paged request (from paging.next); null for a graph path request. */
    private final String url;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
        this.url = null;
    }

    /**
     * A request of a full URL, as given in a response's paging links.
     */
    GraphRequest(AccessToken accessToken, String url, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = null;
        this.parameters = null;
        this.callback = callback;
        this.url = url;
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    AccessToken getAccessToken() {
        return accessToken;
    }

    Callback getCallback() {
        return callback;
    }

    /**
     * Runs the GET on a new thread and hands the response to the callback on the main thread.
     */
    public void executeAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                final Callback target = callback;
                if (target != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            target.onCompleted(response);
                        }
                    });
                }
            }
        }, "GraphRequest").start();
    }

    /**
     * Sends the GET; a failed connection gives a response with a null body.
     */
    private GraphResponse execute() {
        String requestUrl = buildUrl();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestMethod("GET");
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : readAll(in);
            connection.disconnect();
            Log.d(TAG, "GET " + requestUrl + " -> " + status);
            return new GraphResponse(this, body);
        } catch (IOException e) {
            Log.e(TAG, "GET " + requestUrl + " failed: " + e);
            return new GraphResponse(this, null);
        }
    }

    /**
     * The graph path under the graph URL, or the paged URL, with the token and the parameters.
     */
    private String buildUrl() {
        StringBuilder sb = new StringBuilder();
        if (url != null) {
            sb.append(url);
        } else {
            String base = System.getProperty("tripr.graph.url", DEFAULT_GRAPH_URL);
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
            sb.append(base).append('/').append(path);
        }
        char separator = sb.indexOf("?") < 0 ? '?' : '&';
        if (accessToken != null && (url == null || !url.contains("access_token="))) {
            sb.append(separator).append("access_token=").append(encode(accessToken.getToken()));
            separator = '&';
        }
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                sb.append(separator).append(encode(key)).append('=').append(encode(String.valueOf(value)));
                separator = '&';
            }
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
