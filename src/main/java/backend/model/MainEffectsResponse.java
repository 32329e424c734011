/*
 * Maps the root response element of the effects listing through Simple XML; because strict is
 * false, elements without a matching field are ignored.
 */
package backend.model;

import backend.model.effect.EffectsList;
import backend.model.effect.PicUpload;
import backend.model.effect.PostCard;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class MainEffectsResponse {
    @Element
    private PicUpload picupload;

    @Element(name="portfoliourl")
    private String portfolioUrl;

    @Element
    private EffectsList effects;

    /**
     * The XML element is named postcardandroid, and getPostcard exposes it.
     */
    @Element
    private PostCard postcardandroid;

    public PicUpload getPicupload() {
        return picupload;
    }

    public String getPortfolioUrl() {
        return portfolioUrl;
    }

    public EffectsList getEffects() {
        return effects;
    }

    public PostCard getPostcard() {
        return postcardandroid;
    }
}
