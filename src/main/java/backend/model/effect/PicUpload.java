/*
 * Reads the required attributes a and b of an element as strings and exposes them under positional
 * names.
 */
package backend.model.effect;

import org.simpleframework.xml.Attribute;

public class PicUpload {

    @Attribute(name = "a")
    private String firstAttribute;

    @Attribute(name = "b")
    private String secondAttribute;

    public String getFirstAttribute() {
        return firstAttribute;
    }

    public String getSecondAttribute() {
        return secondAttribute;
    }
}
