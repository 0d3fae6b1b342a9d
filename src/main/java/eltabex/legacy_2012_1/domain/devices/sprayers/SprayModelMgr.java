package eltabex.legacy_2012_1.domain.devices.sprayers;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

/**
 * Container of spray models, named "Spray Models" by default.
 */
@SuppressWarnings("serial")
public class SprayModelMgr
    extends Composite<SprayModel> implements Serializable {
    static final long serialVersionUID = 1L;

    public SprayModelMgr() {
        // The default name is the localized "Spray Models".
        this(Intl.intl("Spray Models"));
    }
    public SprayModelMgr(String name) {
        // Passes SprayModel as the element type of the composite.
        super(name, SprayModel.class);
    }
}
