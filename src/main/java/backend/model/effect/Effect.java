/*
 * Describes one effect element: its id, face, frame size and two thumbnail URLs as attributes,
 * plus an optional textfield child. Content without a matching field is skipped because strict is
 * false.
 */
package backend.model.effect;

import backend.model.text.TextField;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "effect", strict = false)
public class Effect {

    /**
     * The int attributes must parse as integers, or deserialization fails.
     */
    @Attribute
    private int id;

    @Attribute
    private int face;

    @Attribute(name = "framewidth")
    private int frameWidth;

    @Attribute(name = "frameheight")
    private int frameHeight;

    /**
     * The Java names differ from the XML ones: thumb fills frameUrl and iPad_thumb fills
     * bigFrameUrl.
     */
    @Attribute(name = "thumb")
    private String frameUrl;

    @Attribute(name = "iPad_thumb")
    private String bigFrameUrl;

    /**
     * Because required is false, an effect without a textfield child leaves this field null.
     */
    @Element(required = false)
    private TextField textfield;

    public TextField getTextfield() {
        return textfield;
    }

    public int getId() {
        return id;
    }

    public int getFace() {
        return face;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public String getFrameUrl() {
        return frameUrl;
    }

    public String getBigFrameUrl() {
        return bigFrameUrl;
    }
}
