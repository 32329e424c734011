package backend.model.text;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * The area of a montage that takes the user's text, in pixels of the montage image, with the text
 * settings for it.
 */
public class TextField {

    @Attribute
    private int x;

    @Attribute
    private int y;

    @Attribute
    private int width;

    @Attribute
    private int height;

    @Element
    private Text text;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Text getText() {
        return text;
    }
}
