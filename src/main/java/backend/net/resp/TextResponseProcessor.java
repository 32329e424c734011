/*
 * Reads an HTTP response body fully into memory and decodes it as UTF-8 text.
 */
package backend.net.resp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Provides a simple response-parser. The entity is parsed to a string with UTF-8 encoding.
 */
public class TextResponseProcessor implements ResponseProcessor<String> {

    @Override
    public String processResponse(String url, HttpResponse httpResponse) throws IOException {
        HttpEntity entity = httpResponse.getEntity();
        ByteArrayOutputStream output = null;
        try {
            // Only a positive length presizes the buffer. An unknown length, reported as negative,
            // or a zero length falls back to the default buffer, which grows as it is written.
            int contentLength = (int) entity.getContentLength();
            if (contentLength > 0) {
                output = new ByteArrayOutputStream(contentLength);
            } else {
                output = new ByteArrayOutputStream();
            }
            entity.writeTo(output);
            return output.toString("UTF-8");
        } finally {
            // Consumes the entity whether writing succeeds or throws, which releases the
            // underlying connection.
            entity.consumeContent();
        }
    }

}
