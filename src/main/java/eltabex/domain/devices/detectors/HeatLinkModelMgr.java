/*
 * Named container of HeatLinkModel entries with a localized default name; addDefaults seeds a
 * single model named Default.
 */
package eltabex.domain.devices.detectors;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

public class HeatLinkModelMgr extends Composite<HeatLinkModel> implements Serializable
{
    static final long serialVersionUID = 1;

    public HeatLinkModelMgr()
    {
        this(Intl.intl("Heat Links"));
    }

    public HeatLinkModelMgr(String name)
    {
        super(name, HeatLinkModel.class);
    }

    public void addDefaults()
    {
        addDefault(new HeatLinkModel(Intl.intl("Default")));
    }
}
