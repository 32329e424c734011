/*
 * Maps a text element: the alignment, default text and background colour attributes, plus a
 * required font child.
 */
package backend.model.text;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class Text  {

    @Attribute
    private String alignment;

    /**
     * default is a Java keyword, so the attribute is mapped by name onto defaultText.
     */
    @Attribute(name = "default")
    private String defaultText;

    @Attribute
    private String backgroundcolor;

    @Element
    private Font font;

    public String getAlignment() {
        return alignment;
    }

    public String getBackgroundcolor() {
        return backgroundcolor;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public Font getFont() {
        return font;
    }
}
