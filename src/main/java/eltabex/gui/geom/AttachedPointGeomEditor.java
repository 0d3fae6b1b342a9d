/*
 * Edits where an attached-point geometry sits: a location, a face-normal vector and a rotation
 * angle, for one or many geometry sources at once. load reads each of the three values across the
 * collection through the nested property classes and fills the fields. save reads the fields back
 * and writes each value through those same classes. Each class builds a fresh AttachedPointGeom
 * that swaps in its one part and copies the other two from the old geometry.
 * load(AttachedPointLoc) and getAttachedPointLoc move a single value between the fields and a
 * value object, and touch no geometry source.
 */
package eltabex.gui.geom;

import java.awt.GridBagLayout;
import java.util.Collection;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.AttachedPointGeom;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.PropertyUtil;

public class AttachedPointGeomEditor extends guiPanel implements IGeomEditor<AttachedPointGeom> {
    private static final long serialVersionUID = -7397906603675436194L;

    /**************************************************************************/

    private Point3DPanel d_locPanel;
    /**
     * Rotation is held with the unit system's angle unit, so the field converts and shows the
     * angle in that unit.
     */
    private ValueField<UnitDouble> d_rotation;
    /**
     * Normal components are plain doubles with no unit, unlike the location, which Point3DPanel
     * keeps as length values.
     */
    private ValueField<Double> d_xOrien;
    private ValueField<Double> d_yOrien;
    private ValueField<Double> d_zOrien;

    /**************************************************************************/

    public AttachedPointGeomEditor() {
        this.setLayout(new GridBagLayout());
        // r is the current grid row: the location takes row 0, the normal row 1 and the rotation
        // row 2.
        int r = 0;

        guiLabel orientationLab = new guiLabel(Intl.intl("Normal of Solid"));

        guiLabel rotationLab = new guiLabel(Intl.intl("Rotation") + ":");
        d_rotation = ValueFields.udFld(UnitSystem.getSource(UnitSystem.ANGLE));

        d_locPanel = new Point3DPanel(Intl.intl("Location"));

        guiLabel xOrienLab = new guiLabel(Intl.intl("X") + ":");
        guiLabel yOrienLab = new guiLabel(Intl.intl("Y") + ":");
        guiLabel zOrienLab = new guiLabel(Intl.intl("Z") + ":");

        d_xOrien = ValueFields.doubleFld();
        d_yOrien = ValueFields.doubleFld();
        d_zOrien = ValueFields.doubleFld();

        // Point3DPanel lays out its own label and fields from column 0 of this row; the
        // post-increment moves the normal controls to the next row.
        d_locPanel.addToPanel(this, 0, r++);

        GridBagUtil.add(this, orientationLab, 0, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
        GridBagUtil.add(this, xOrienLab, 1, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
        GridBagUtil.add(this, d_xOrien, 2, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
        GridBagUtil.add(this, yOrienLab, 3, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
        GridBagUtil.add(this, d_yOrien, 4, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
        GridBagUtil.add(this, zOrienLab, 5, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
        // Only the last field of the normal row advances r, so all seven controls share one row
        // and the rotation row follows it.
        GridBagUtil.add(this, d_zOrien, 6, r++, 1, 1, 0, 0, 6, 0, 0, 0, 0, 17);

        GridBagUtil.add(this, rotationLab, 0, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
        // The rotation field sits in column 2, under the X normal field; column 1 of this row
        // stays empty.
        GridBagUtil.add(this, d_rotation, 2, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);

        // Loading a default AttachedPointLoc gives every field a value before any geometry source
        // is loaded.
        this.load(new AttachedPointLoc());
    }


    @Override
    public String getGeomName() {
        return Intl.intl("Location");
    }


    @Override
    public guiPanel getPanel() {
        return this;
    }

    /**
     * An attached point has no faces, so the count is zero and both face queries below return
     * null.
     */
    @Override
    public int getNumFaces() {
        return 0;
    }

    @Override
    public String[] getFaceNames() {
        return null;
    }

    @Override
    public int[] getFaceOrder(IGeomNode geom) {
        return null;
    }

    /**
     * Every entry is accepted without checks, so save writes whatever the fields hold.
     */
    @Override
    public boolean validateData(Collection<? extends IPyroGeomSrc> geoms, boolean showWarn, boolean allowModify) {
        return true;
    }

    @Override
    public void load(Collection<? extends IPyroGeomSrc> geoms) {
        // Three location values in Geometry.LU and three normal components are gathered across all
        // sources, in x, y, z order.
        UnitDouble[] loc = GeomGuiUtil.getDataVals(geoms, new LocProp(), 3, Geometry.LU);
        Double[] orient = GeomGuiUtil.getDoubleDataVals(geoms, new OrientProp(),3);
        Object rot = PropertyUtil.getProperty(new RotProp(), geoms);
        // Any result that is not a UnitDouble becomes null, so the cast below cannot fail and the
        // rotation field is cleared.
        if(!(rot instanceof UnitDouble))    rot = null;
        d_locPanel.setX(loc[0]);
        d_locPanel.setY(loc[1]);
        d_locPanel.setZ(loc[2]);
        d_xOrien.setValue(orient[0]);
        d_yOrien.setValue(orient[1]);
        d_zOrien.setValue(orient[2]);
        d_rotation.setValue((UnitDouble) rot);
    }

    @Override
    public void save(Collection<? extends IPyroGeomSrc> geoms)  {
        UnitDouble[] loc = new UnitDouble[] { d_locPanel.x(), d_locPanel.y(), d_locPanel.z() };
        Double[] orient = new Double[] { d_xOrien.getValue(), d_yOrien.getValue(), d_zOrien.getValue() };
        UnitDouble rot = d_rotation.getValue();
        // The three writes run in turn; RotProp.set reads each source's current geometry, so it
        // keeps the location and normal written just before it.
        GeomGuiUtil.setDataVals(geoms, new LocProp(), Geometry.LU, loc);
        GeomGuiUtil.setDoubleDataVals(geoms, new OrientProp(), orient);
        PropertyUtil.setProperty(new RotProp(), rot, geoms);
    }

    /**
     * Location as three doubles in Geometry.LU; constructGeom replaces only the point and copies
     * the normal and rotation from the old geometry.
     */
    private static class LocProp extends GeomGuiUtil.AGeomProp<AttachedPointGeom> {
        @Override
        protected AttachedPointGeom constructGeom(AttachedPointGeom old, double[] data) {
            AttachedPointLoc apl = new AttachedPointLoc(
                    new UnitPoint3D(data[0], data[1], data[2], Geometry.LU),
                    old.loc.d_faceNormal, old.loc.d_rotation);
            return new AttachedPointGeom(apl);
        }
        @Override
        protected double[] saveData(AttachedPointGeom geom) {
            Unit lu = Geometry.LU;
            AttachedPointLoc apl = geom.loc;
            // The point is converted to Geometry.LU, so data[0..2] here and in constructGeom are
            // in the same unit.
            return new double[] { apl.d_location.x(lu), apl.d_location.y(lu), apl.d_location.z(lu) };
        }
    }

    /**
     * Normal as three raw vector components; constructGeom replaces only the vector and copies the
     * location and rotation.
     */
    private static class OrientProp extends GeomGuiUtil.AGeomProp<AttachedPointGeom> {
        @Override
        protected AttachedPointGeom constructGeom(AttachedPointGeom old, double[] data) {
            AttachedPointLoc apl = new AttachedPointLoc(
                    old.loc.d_location,
                    new Vector3d(data[0], data[1], data[2]),
                    old.loc.d_rotation);
            return new AttachedPointGeom(apl);
        }
        @Override
        protected double[] saveData(AttachedPointGeom geom) {
            AttachedPointLoc apl = geom.loc;
            double[] vals = new double[3];
            // Vector3d.get copies x, y and z into vals in that order.
            apl.d_faceNormal.get(vals);
            return vals;
        }
    }

    /**
     * Rotation is one UnitDouble rather than an array, so it goes through PropertyUtil directly.
     */
    private static class RotProp extends PropertyUtil.AProp<IPyroGeomSrc,UnitDouble> {
        public RotProp() {
            super(IPyroGeomSrc.class);
        }

        @Override
        public Object get(IPyroGeomSrc obj) {
            // The cast requires each source's local geometry to be an AttachedPointGeom; any other
            // type throws ClassCastException.
            return ((AttachedPointGeom) obj.getGeom().getLocalGeom()).loc.d_rotation;
        }

        @Override
        public void set(IPyroGeomSrc obj, UnitDouble prop) {
            AttachedPointGeom old = (AttachedPointGeom) obj.getGeom().getLocalGeom();
            AttachedPointLoc newLoc = new AttachedPointLoc(old.loc.d_location, old.loc.d_faceNormal, prop);
            // The source gets a new geometry node wrapping the rebuilt geometry, in place of its
            // old node.
            obj.setGeom(GeomNodeUtil.newNode(new AttachedPointGeom(newLoc)));
        }
    }

    /**
     * Fills the fields from one AttachedPointLoc; the constructor uses this to show a default.
     */
    public void load(AttachedPointLoc fpl) {
        d_locPanel.load(fpl.d_location);
        d_xOrien.setValue(fpl.d_faceNormal.x);
        d_yOrien.setValue(fpl.d_faceNormal.y);
        d_zOrien.setValue(fpl.d_faceNormal.z);
        d_rotation.setValue(fpl.d_rotation);
    }

    /**
     * Builds a new AttachedPointLoc from the current fields; the rotation is passed on as the
     * field holds it.
     */
    public AttachedPointLoc getAttachedPointLoc() {
        UnitPoint3D p3d = d_locPanel.save();
        Vector3d v3d = new Vector3d(
                d_xOrien.getValue().doubleValue(), 
                d_yOrien.getValue().doubleValue(), 
                d_zOrien.getValue().doubleValue());
        return new AttachedPointLoc(p3d, v3d, d_rotation.getValue());
    }
}
