/*
 * Converts an HTTP response for the given URL into a result of type T.
 */
package backend.net.resp;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface ResponseProcessor<T> {

    T processResponse(String url, HttpResponse httpResponse) throws IOException;
}
