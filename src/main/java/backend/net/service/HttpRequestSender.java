/*
 * Contract for fetching a URL, by GET or with POST values, into a result of type T, between
 * onStart and onStop calls.
 */
package backend.net.service;

import java.io.IOException;
import java.util.List;

public interface HttpRequestSender<T> {

	public abstract void onStart();

	public abstract void onStop();

	public abstract T download(String urlToFetch) throws IOException;
	
	public abstract T download(String urlToFetch,List<String> postValues) throws IOException;

}
