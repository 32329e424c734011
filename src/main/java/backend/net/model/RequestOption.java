/*
 * Pairs a Request key with a Serializable value; sendRequest copies each option into the service
 * intent as an extra.
 */
package backend.net.model;

import java.io.Serializable;

public class RequestOption<T extends Serializable> {

    private Request request;
    private T value;

    public RequestOption(Request request, T value) {
        this.request = request;
        this.value = value;
    }

    public Request getRequest() {
        return request;
    }

    public T getValue() {
        return value;
    }
}
