/*
 * Supplies the dry-pipe form: a single depressurize-delay field bound to DryPipe's delay, with no
 * custom FDS tab, no preview and no geometry editor. The same field is used by load, save and
 * getDataPanel, so each getDataPanel call builds a new panel around that one field.
 */
package eltabex.gui.devices;

import java.awt.Component;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class DryPipeEditor extends ADevcEditor<DryPipe> {
    
    /**
     * The value range comes from DoubleVR.above with 0.0, the value is held in seconds and is
     * shown in the unit system's time source.
     */
    private final ValueField<UnitDouble> d_delayFld
            = ValueFields.udFld(DoubleVR.above(0.0, false), SI.SECOND, UnitSystem.getSource(UnitSystem.TIME));
     
    public DryPipeEditor() {
        // Init with default instance
        DryPipe defaultPipe = new DryPipe("");
        // Seeds the field with a fresh DryPipe's delay, so an unloaded form shows the default.
        d_delayFld.setValue(defaultPipe.getDelay());
    }
    
    @Override
    public String getDesc() { return Intl.intl("Dry Pipe"); }
    
    @Override
    public String getDefName() { return Intl.intl("DRYPIPE"); } 
    
    @Override
    public boolean getCustomEnabled() { return false; }
    
    @Override
    public boolean getPreviewEnabled() { return false; }
    
    @Override
    public DryPipe create() { return new DryPipe(""); }
    
    @Override
    public void load(DryPipe pipe) { d_delayFld.setValue(pipe.getDelay()); }
    
    @Override
    public void save(DryPipe pipe) { pipe.setDelay(d_delayFld.getValue()); }
    
    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() { return null; }

    @Override
    public guiPanel getDataPanel() {
        guiPanel pnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(pnl);
        gb.addRow(Intl.intl("Depressurize delay:"), d_delayFld, 0);
        gb.finalizeRows();
        return pnl;
    }
    
    @Override
    public boolean validateData(Component parent, DryPipe loadedObj,
            boolean showWarn, boolean allowModify) {
        // No checks beyond those run by the enclosing panel; every state is accepted here.
        return true;
    }
}
