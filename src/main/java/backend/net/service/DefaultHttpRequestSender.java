/*
 * Sends HTTP GET and POST requests through an Apache HttpClient and hands each raw response to a
 * ResponseProcessor, which turns it into the result type T. onStart builds the client with connect
 * and read timeouts and must run before either download method, since client stays null until
 * then; onStop shuts down its connection manager. Both download methods log their timing, run on
 * the calling thread and return whatever the processor makes of the URL and response.
 */
package backend.net.service;

import android.util.Log;

import backend.LogUtils;
import backend.net.resp.ResponseProcessor;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DefaultHttpRequestSender<T> implements HttpRequestSender<T> {

	/**
	 * Milliseconds allowed to open a connection (15 s); SOCKET_TIMEOUT below caps each wait for
	 * data at 10 s.
	 */
	private static final int CONNECTION_TIMOUT = 15000;

	private static final int SOCKET_TIMEOUT = 10000;

	private static final String ACCEPT_HEADER_VALUE = "text/html,application/xhtml+xml,application/xml";

	private static final String TAG = LogUtils.getLogTag(DefaultHttpRequestSender.class);

	private static final String ACCEPT_HEADER = "Accept";
	private static final String AUTHORIZATION_HEADER = "Authorization";
	public static final String RESPONSE_ENCODING = "UTF-8";

	private HttpClient client = null;
	/**
	 * Raw Authorization header value; null means requests go out without one, and only the GET
	 * overload sends it.
	 */
	protected String authorization;

	private ResponseProcessor<T> responseProcessor;

	public DefaultHttpRequestSender(String authorization, ResponseProcessor<T> responseProcessor) {
		this.authorization = authorization;
		this.responseProcessor = responseProcessor;
	}

	public DefaultHttpRequestSender(ResponseProcessor<T> responseProcessor) {
		this(null, responseProcessor);
	}

	@Override
	public void onStart() {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		// Replaces client, so calling onStart again after onStop gives download a working client.
		client = new DefaultHttpClient(httpParams);
	}

	@Override
	public void onStop() {
		// Covers onStop being called before onStart, while client is still null.
		if (client != null) {
			ClientConnectionManager conman = client.getConnectionManager();
			if (conman != null) {
				conman.shutdown();
			}
		}
	}

	/* (non-Javadoc)
	 * @see backend.net.service.HttpRequestSender#download(java.lang.String)
	 */
	@Override
	public T download(String urlToFetch) throws IOException {
		long started = System.currentTimeMillis();
		Log.d(TAG, "Starting download of URL=" + urlToFetch);
		HttpGet method = new HttpGet(urlToFetch);

		if (authorization != null) {
			method.addHeader(AUTHORIZATION_HEADER, authorization);
		}
		// Runs synchronously on the caller's thread; network errors and timeouts reach the caller
		// as IOException.
		HttpResponse response = client.execute(method);

		Log.d(TAG,
				"	Finished download of URL = " + urlToFetch + " in " + (System.currentTimeMillis() - started)
						+ "ms");
		return responseProcessor.processResponse(urlToFetch, response);
	}

	@Override
	public T download(String urlToFetch, List<String> postValues) throws IOException {
		long started = System.currentTimeMillis();
		Log.d(TAG, "Starting download of URL=" + urlToFetch);
		HttpPost method = new HttpPost(urlToFetch);
		// Set first; when a body is sent, the addHeader calls below append a second Accept value
		// rather than replacing this one.
		method.setHeader(ACCEPT_HEADER, ACCEPT_HEADER_VALUE);
		if (postValues != null) {
			// Only the first list element is sent, as a UTF-8 body; an empty list throws
			// IndexOutOfBoundsException, while a null list sends a POST with no body.
			StringEntity entity = new StringEntity(postValues.get(0), "UTF-8");
			Log.d("TEST value", postValues.get(0));
			method.setEntity(entity);
			method.addHeader(ACCEPT_HEADER, "application/xml");
			method.addHeader("Content-Type", "application/xml");
		}

		HttpResponse response = client.execute(method);

		Log.d(TAG,
				"	Finished download of URL = " + urlToFetch + " in " + (System.currentTimeMillis() - started)
						+ "ms");
		return responseProcessor.processResponse(urlToFetch, response);
	}
}
