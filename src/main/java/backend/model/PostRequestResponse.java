/*
 * Holds the key and URL elements of a response parsed by Simple XML; both are required, and other
 * elements are ignored.
 */
package backend.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class PostRequestResponse {

    @Element
    private String key;

    @Element
    private String url;

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }
}
