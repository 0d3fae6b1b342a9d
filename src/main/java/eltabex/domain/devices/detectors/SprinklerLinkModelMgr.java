package eltabex.domain.devices.detectors;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * Named container of sprinkler link models. addDefaults seeds it with one model called "Water
 * Spray", the same name as the default spray model, so a sprinkler using both gets one PROP.
 */
public class SprinklerLinkModelMgr extends Composite<SprinklerLinkModel> implements Serializable
{
    static final long serialVersionUID = 1;

    /**
     * Creates an empty manager under the translated default name. The default link model is added
     * only by addDefaults.
     */
    public SprinklerLinkModelMgr()
    {
        this(Intl.intl("Sprinkler Links"));
    }

    public SprinklerLinkModelMgr(String name)
    {
        super(name, SprinklerLinkModel.class);
    }

    public void addDefaults()
    {
        addDefault(new SprinklerLinkModel(Intl.intl("Water Spray")));
    }
}
