package eltabex.gui.devices;

import java.awt.Component;

import eltabex.Intl;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiPanel;

/**
 * View and editor for {@link AspiratorSampler} objects. A sampler has nothing to edit apart from
 * its location; the flow and delay of its line are set on the aspirator that draws from it.
 */
public class AspiratorSamplerEditor extends ADevcEditor<AspiratorSampler> {

    @Override
    public String getDesc() {
        return Intl.intl("Aspirator Sampler");
    }

    @Override
    public String getDefName() {
        return Intl.intl("SAMPLER");
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new FreePointGeomEditor();
    }

    @Override
    public guiPanel getDataPanel() {
        // No data panel, since a sampler has nothing to edit beyond its location.
        return null;
    }

    @Override
    public boolean validateData(Component parent, AspiratorSampler loadedObj, boolean showWarn, boolean allowModify) {
        // There are no sampler fields to check, so every sampler passes.
        return true;
    }

    @Override
    public AspiratorSampler create() {
        // A new sampler starts with an empty name at a default free point location.
        return new AspiratorSampler("", new FreePointLoc());
    }

    @Override
    public void load(AspiratorSampler sampler) {
        // Nothing required.
    }

    @Override
    public void save(AspiratorSampler sampler) {
        // Nothing required.
    }
}
