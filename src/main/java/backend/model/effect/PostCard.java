/*
 * Maps the required enabled attribute of an element to a boolean.
 */
package backend.model.effect;

import org.simpleframework.xml.Attribute;

public class PostCard {

    @Attribute
    private boolean enabled;

    public boolean getEnabled(){
        return enabled;
    }

}
