package eltabex.legacy_2012_1.domain.devices.detectors;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

/**
 * Container of sprinkler link models, named "Sprinkler Links" by default.
 */
@SuppressWarnings("serial")
public class SprinklerLinkModelMgr
    extends Composite<SprinklerLinkModel> implements Serializable {
    static final long serialVersionUID = 1L;

    public SprinklerLinkModelMgr() {
        // The default name is the localized "Sprinkler Links".
        this(Intl.intl("Sprinkler Links"));
    }
    public SprinklerLinkModelMgr(String name) {
        // Passes SprinklerLinkModel as the element type of the composite.
        super(name, SprinklerLinkModel.class);
    }
}
