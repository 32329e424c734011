/*
 * Maps a font element's attributes: a general and an Android-specific name and size, plus colour
 * and shadow settings kept as strings.
 */
package backend.model.text;

import org.simpleframework.xml.Attribute;

public class Font {

    /**
     * Each attribute is required by Simple XML's default, so an element missing any one of them
     * fails to parse.
     */
    @Attribute
    private String name;

    @Attribute
    private String nameandroid;

    @Attribute
    private int size;

    @Attribute
    private int sizeandroid;

    /**
     * The colour and shadow values stay unparsed strings here.
     */
    @Attribute
    private String color;

    @Attribute
    private String shadowcolor;

    @Attribute
    private String shadowoffset;

    public String getNameAndroid() {
        return nameandroid;
    }

    public int getSizeAndroid() {
        return sizeandroid;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public String getColor() {
        return color;
    }

    public String getShadowcolor() {
        return shadowcolor;
    }

    public String getShadowoffset() {
        return shadowoffset;
    }
}
