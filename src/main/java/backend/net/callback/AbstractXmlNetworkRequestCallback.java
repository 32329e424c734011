package backend.net.callback;

import android.os.Message;

import java.io.File;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Automatically migrates Xml to the Class-Type passed into the constructor. The class has to provide simpleXMl annotations. It does not use
 * {@link AbstractToastedNetworkRequestCallback} class.
 * @param <T> the object Type parsed from the Response
 */
public abstract class AbstractXmlNetworkRequestCallback<T> extends AbstractNetworkRequestCallback<T> {

    private Class<T> clazz;

    /**
     * Creates a new callback, which migrates the response into the given class-type.
     * The class has to have simpleXML-annotations.
     * 
     * @param clazz
     */
    public AbstractXmlNetworkRequestCallback(Class<T> clazz) {
        // Kept because T is erased at runtime and the Persister needs the concrete class.
        this.clazz = clazz;
    }

    @Override
    public T parseMessage(Message msg) throws Exception {
        Serializer serializer = new Persister();
        File source = new File(getResponse(msg));
        // The false argument turns off strict mode, so XML elements without a matching annotation
        // are skipped instead of failing the parse.
        return serializer.read(clazz, source, false);
    }

}
