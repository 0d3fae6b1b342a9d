/*
 * Edits beam detector devices, which here consist only of a line segment. So there is no data
 * panel and nothing to load, save or validate. create starts each device with a segment whose two
 * endpoints are the origin, in metres.
 */
package eltabex.gui.devices;

import java.awt.Component;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.gui.geom.IGeomEditor;
import eltabex.gui.geom.LineSegEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitLineSeg3D;

/** View and editor for {@link PathObscurationMeasurer} objects. */
public class PathObscMsrEditor extends ADevcEditor<PathObscurationMeasurer> {

    @Override
    public String getDesc() {
        return Intl.intl("Beam Detector Device");
    }

    @Override
    public String getDefName() {
        return Intl.intl("BEAM");
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new LineSegEditor();
    }

    @Override
    public guiPanel getDataPanel() {
        return null;
    }

    @Override
    public boolean validateData(Component parent, PathObscurationMeasurer loadedObj, boolean showWarn, boolean allowModify) {
        return true;
    }

    @Override
    public PathObscurationMeasurer create() {
        // Both new Point3d values are (0,0,0), so a new device begins as a zero-length segment
        // measured in SI metres.
        return new PathObscurationMeasurer("", new UnitLineSeg3D(
                new Point3d(), new Point3d(), SI.METER));
    }

    @Override
    public void load(PathObscurationMeasurer pom) {
        // Nothing required.
    }

    @Override
    public void save(PathObscurationMeasurer msr) {
        // Nothing required.
    }
}
