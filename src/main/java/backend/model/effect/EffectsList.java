/*
 * Holds the date attribute and the effect children of an effects element.
 */
package backend.model.effect;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class EffectsList {

    @Attribute
    private String date;

    /**
     * With inline = true, the effect elements sit directly under the parent, with no wrapping list
     * element.
     */
    @ElementList(inline = true)
    List<Effect> effects;

    public String getDate() {
        return date;
    }

    public List<Effect> getEffectsList() {
        return effects;
    }
}
