/*
 * Holds the collection of `SmokeLinkModel` entries, named by default with the translated "Smoke
 * Links". `addDefaults` registers five presets: four built from `Cleary` parameter sets and one
 * `Heskestad` model. All five share the activation obscuration read from a temporary model.
 */
package eltabex.legacy_2012_1.domain.devices.detectors;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

@SuppressWarnings("serial")
public class SmokeLinkModelMgr
    extends Composite<SmokeLinkModel> implements Serializable {
    static final long serialVersionUID = 1L;

    public SmokeLinkModelMgr() {
        this(Intl.intl("Smoke Links"));
    }
    public SmokeLinkModelMgr(String name) {
        super(name, SmokeLinkModel.class);
    }

    public void addDefaults() {
        // This model is never added, and it exists only so its default activation obscuration can
        // be copied into each preset.
        SmokeLinkModel def = new SmokeLinkModel("default");
        UnitDouble defObsc = def.getActivationObscuration();
        // Every preset passes null as its third constructor argument and differs only in name and
        // in the correlation object given last.
        addDefault(new SmokeLinkModel(Intl.intl("Cleary Ionization I1"),
                defObsc,
                null,
                new SmokeLinkModel.Cleary(0.8, -0.9, 2.5, -0.7)));
        addDefault(new SmokeLinkModel(Intl.intl("Cleary Ionization I2"),
                defObsc,
                null,
                new SmokeLinkModel.Cleary(1, -0.8, 1.8, -1.1)));
        addDefault(new SmokeLinkModel(Intl.intl("Cleary Photoelectric P1"),
                defObsc,
                null,
                new SmokeLinkModel.Cleary(1, -0.8, 1.8, -1.)));
        addDefault(new SmokeLinkModel(Intl.intl("Cleary Photoelectric P2"),
                defObsc,
                null,
                new SmokeLinkModel.Cleary(.8, -.8, 1.8, -.8)));
        // The `Heskestad` preset takes a single length, 1.8 metres, as a `UnitDouble` in SI
        // metres.
        addDefault(new SmokeLinkModel(Intl.intl("Heskestad Ionization"),
                defObsc,
                null,
                new SmokeLinkModel.Heskestad(new UnitDouble(1.8, SI.METER))));
    }
}
