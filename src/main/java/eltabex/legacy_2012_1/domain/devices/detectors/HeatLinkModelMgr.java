/*
 * Holds the collection of `HeatLinkModel` entries, named by default with the translated "Heat
 * Links". `addDefaults` registers one model, the translated "Default".
 */
package eltabex.legacy_2012_1.domain.devices.detectors;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

@SuppressWarnings("serial")
public class HeatLinkModelMgr
    extends Composite<HeatLinkModel> implements Serializable {
    static final long serialVersionUID = 1L;

    public HeatLinkModelMgr() {
        this(Intl.intl("Heat Links"));
    }
    public HeatLinkModelMgr(String name) {
        super(name, HeatLinkModel.class);
    }

    public void addDefaults() {
        addDefault(new HeatLinkModel(Intl.intl("Default")));
    }
}
