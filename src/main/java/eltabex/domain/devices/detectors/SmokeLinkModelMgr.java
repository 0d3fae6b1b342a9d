/*
 * Named container of SmokeLinkModel entries that can seed five built-in models and pick one as the
 * default. getDefaultModel looks up the entry named by d_defaultModelName, so the matching model
 * from addDefaults is preferred. If that entry was removed or renamed, it falls back to the first
 * child.
 */
package eltabex.domain.devices.detectors;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.Composite;

import thunderheadeng.units.UnitDouble;

public class SmokeLinkModelMgr extends Composite<SmokeLinkModel> implements Serializable
{
    static final long serialVersionUID = 1;

    private static final String d_defaultModelName = Intl.intl("Cleary Photoelectric P1");

    public SmokeLinkModelMgr()
    {
        this(Intl.intl("Smoke Links"));
    }

    public SmokeLinkModelMgr(String name)
    {
        super(name, SmokeLinkModel.class);
    }

    public void addDefaults()
    {
        // This model is built only to read its activation obscuration, which all five defaults
        // share; it is never added.
        SmokeLinkModel def = new SmokeLinkModel("default");

        UnitDouble defObsc = def.getActivationObscuration();

        addDefault(new SmokeLinkModel(Intl.intl("Cleary Ionization I1"), defObsc, null,
                                      new SmokeLinkModel.Cleary(0.8, -0.9, 2.5, -0.7)));

        addDefault(new SmokeLinkModel(Intl.intl("Cleary Ionization I2"), defObsc, null,
                                      new SmokeLinkModel.Cleary(1.0, -0.8, 1.8, -1.1)));

        addDefault(new SmokeLinkModel(d_defaultModelName, defObsc, null,
                                      new SmokeLinkModel.Cleary(1.0, -0.8, 1.8, -1.0)));

        addDefault(new SmokeLinkModel(Intl.intl("Cleary Photoelectric P2"), defObsc, 
                                      null, new SmokeLinkModel.Cleary(0.8, -0.8, 1.8, -0.8)));

        // This last default takes a length of 1.8 metres instead of the four-coefficient form used
        // by the models above.
        addDefault(new SmokeLinkModel(Intl.intl("Heskestad Ionization"), defObsc,
                                      null, new SmokeLinkModel.Heskestad(new UnitDouble(1.8, SI.METER))));
        
    }

    public SmokeLinkModel getDefaultModel()
    {
        // Null here means no child carries the default name.
        SmokeLinkModel defaultModel = get(d_defaultModelName);
        if (defaultModel != null)
            return defaultModel;

        // Otherwise, return first child, or null
        return !getChildren().isEmpty()
               ? (SmokeLinkModel) getChildren().iterator().next() : null;
    }
}
