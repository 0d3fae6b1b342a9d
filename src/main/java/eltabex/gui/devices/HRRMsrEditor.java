package eltabex.gui.devices;

import java.awt.Component;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitAABox;

/** View and editor for {@link AABoxMeasurer} objects, which measure the heat release rate in a box. */
public class HRRMsrEditor extends ADevcEditor<AABoxMeasurer> {

    @Override
    public String getDesc() {
        return Intl.intl("Heat Release Rate Device");
    }

    @Override
    public String getDefName() {
        // Base for the names of new devices of this kind.
        return Intl.intl("HRR");
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        // the box may be neither empty nor flat
        return new AABoxGeomEditor(false, false);
    }

    @Override
    public guiPanel getDataPanel() {
        // No data panel; the device has no editable properties apart from its box.
        return null;
    }

    @Override
    public boolean validateData(Component parent, AABoxMeasurer loadedObj, boolean showWarn, boolean allowModify) {
        // No checks of its own: the box is the only editable value, and the geometry editor
        // refuses an empty or flat one.
        return true;
    }

    @Override
    public AABoxMeasurer create() {
        // Placeholder unit box in metres; the geometry editor sets the real bounds.
        return new AABoxMeasurer("", Quantity.HRR.create(),
                new UnitAABox(new Point3d(), new Point3d(1, 1, 1), SI.METER));
    }

    @Override
    public void load(AABoxMeasurer msr) {
        // Nothing required.
    }

    @Override
    public void save(AABoxMeasurer msr) {
        // Nothing required.
    }
}
