package com.zalvetia.android.social;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Builds a GET or POST to a path below an endpoint. GET parameters go into the query; POST
 * parameters go into a form-encoded body, or into a multipart body once data or a file is added.
 */
public class HttpRequestBuilder {
    private static final String ENCODING = "UTF-8";

    private final Uri endpoint;
    private boolean post;
    private String path;
    private final List<NameValuePair> params = new ArrayList<NameValuePair>();
    private final List<String> partNames = new ArrayList<String>();
    private final List<ContentBody> parts = new ArrayList<ContentBody>();

    public HttpRequestBuilder(Uri endpoint) {
        this.endpoint = endpoint;
    }

    public HttpRequestBuilder get(String path) {
        this.post = false;
        this.path = path;
        return this;
    }

    public HttpRequestBuilder post(String path) {
        this.post = true;
        this.path = path;
        return this;
    }

    /**
     * A parameter that is not required is left out when its value is null; a required one must
     * have a value.
     */
    public HttpRequestBuilder param(String name, String value, boolean required) {
        if (value == null) {
            if (required) {
                throw new IllegalArgumentException("missing required parameter " + name);
            }
            return this;
        }
        params.add(new BasicNameValuePair(name, value));
        return this;
    }

    public HttpRequestBuilder param(String name, String value) {
        return param(name, value, true);
    }

    /**
     * The object is sent as its JSON text.
     */
    public HttpRequestBuilder param(String name, JSONObject value) {
        return param(name, value == null ? null : value.toString());
    }

    /**
     * The bytes are sent as a file part named after the parameter.
     */
    public HttpRequestBuilder data(String name, byte[] data, String mimeType) {
        partNames.add(name);
        parts.add(new InputStreamBody(new ByteArrayInputStream(data), mimeType, name));
        return this;
    }

    public HttpRequestBuilder file(String name, File file, String mimeType) {
        partNames.add(name);
        parts.add(new FileBody(file, mimeType));
        return this;
    }

    public HttpUriRequest build() throws UnsupportedEncodingException {
        Uri.Builder builder = endpoint.buildUpon();
        if (path != null && path.length() > 0) {
            builder.appendEncodedPath(path);
        }

        if (!post) {
            for (NameValuePair param : params) {
                builder.appendQueryParameter(param.getName(), param.getValue());
            }
            return new HttpGet(builder.build().toString());
        }

        HttpPost request = new HttpPost(builder.build().toString());
        if (parts.isEmpty()) {
            request.setEntity(new UrlEncodedFormEntity(params, ENCODING));
        } else {
            MultipartEntity entity = new MultipartEntity();
            Charset charset = Charset.forName(ENCODING);
            for (NameValuePair param : params) {
                entity.addPart(param.getName(), new StringBody(param.getValue(), charset));
            }
            for (int i = 0; i < parts.size(); i++) {
                entity.addPart(partNames.get(i), parts.get(i));
            }
            request.setEntity(entity);
        }
        return request;
    }
}
