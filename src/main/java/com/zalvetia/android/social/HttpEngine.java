package com.zalvetia.android.social;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Owns one HTTP client, made by create and shut down by destroy. Subclasses send their requests
 * through execute.
 */
public class HttpEngine {
    private HttpClient client;

    public void create() {
        client = new DefaultHttpClient();
    }

    public void destroy() {
        if (client != null) {
            client.getConnectionManager().shutdown();
            client = null;
        }
    }

    public boolean isCreated() {
        return client != null;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }
}
