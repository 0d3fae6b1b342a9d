package eltabex.gui.geom;

import java.awt.GridBagLayout;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.geom.FreePointLoc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PropertyUtil;

/**
 * Editor for a freely placed point (devices such as sprinklers, nozzles and heat detectors): a
 * location, the direction the device points to and a rotation about that direction. Laid out like
 * {@link AttachedPointGeomEditor}.
 */
public class FreePointGeomEditor extends guiPanel implements IGeomEditor<FreePointGeom> {
    private static final long serialVersionUID = 3346287617263850124L;

    /**************************************************************************/

    private Point3DPanel d_locPanel;
    private ValueField<UnitDouble> d_rotation;
    private ValueField<Double> d_xOrien;
    private ValueField<Double> d_yOrien;
    private ValueField<Double> d_zOrien;

    /**************************************************************************/

    public FreePointGeomEditor() {
        this.setLayout(new GridBagLayout());
        int r = 0;

        guiLabel orientationLab = new guiLabel(Intl.intl("Orientation"));

        guiLabel rotationLab = new guiLabel(Intl.intl("Rotation") + ":");
        d_rotation = ValueFields.udFld(UnitSystem.getSource(UnitSystem.ANGLE));

        d_locPanel = new Point3DPanel(Intl.intl("Location"));

        guiLabel xOrienLab = new guiLabel(Intl.intl("X") + ":");
        guiLabel yOrienLab = new guiLabel(Intl.intl("Y") + ":");
        guiLabel zOrienLab = new guiLabel(Intl.intl("Z") + ":");

        d_xOrien = ValueFields.doubleFld();
        d_yOrien = ValueFields.doubleFld();
        d_zOrien = ValueFields.doubleFld();

        // The location panel takes the first row; orientation and rotation follow below it.
        d_locPanel.addToPanel(this, 0, r++);

        GridBagUtil.add(this, orientationLab, 0, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
        GridBagUtil.add(this, xOrienLab, 1, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
        GridBagUtil.add(this, d_xOrien, 2, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
        GridBagUtil.add(this, yOrienLab, 3, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
        GridBagUtil.add(this, d_yOrien, 4, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
        GridBagUtil.add(this, zOrienLab, 5, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
        // X, Y and Z take columns 1 to 6 in label and field pairs after the row's own label.
        GridBagUtil.add(this, d_zOrien, 6, r++, 1, 1, 0, 0, 6, 0, 0, 0, 0, 17);

        GridBagUtil.add(this, rotationLab, 0, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
        // Column 2 puts the rotation field under the X field, leaving column 1 empty.
        GridBagUtil.add(this, d_rotation, 2, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);

        // Starts from a default location so every field holds a value before a selection is
        // loaded.
        this.load(new FreePointLoc());
    }


    @Override
    public String getGeomName() {
        return Intl.intl("Location");
    }


    @Override
    public guiPanel getPanel() {
        return this;
    }

    @Override
    public int getNumFaces() {
        // A point has no faces, so it takes no surface.
        return 0;
    }

    @Override
    public String[] getFaceNames() {
        return null;
    }

    @Override
    public int[] getFaceOrder(IGeomNode geom) {
        // No faces, so there is no order to map.
        return null;
    }

    /**
     * A zero orientation gives no direction, so it is refused; a partly empty one (objects that
     * disagree) is checked by the objects' own values when saved.
     */
    @Override
    public boolean validateData(Collection<? extends IPyroGeomSrc> geoms, boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify))
            return false;
        Double x = d_xOrien.getValue(), y = d_yOrien.getValue(), z = d_zOrien.getValue();
        // The null checks come first, since comparing a null Double with 0 unboxes it and throws.
        // Any nonzero part, however small, passes.
        if (x != null && y != null && z != null && x == 0 && y == 0 && z == 0) {
            if (showWarn)
                guiDialog.showInvalidEntryMessage(this, Intl.intl("The orientation must not be zero."));
            if (allowModify)
                d_xOrien.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public void load(Collection<? extends IPyroGeomSrc> geoms) {
        // Each value is in Geometry.LU, and an entry is null where the selected objects disagree.
        UnitDouble[] loc = GeomGuiUtil.getDataVals(geoms, new LocProp(), 3, Geometry.LU);
        Double[] orient = GeomGuiUtil.getDoubleDataVals(geoms, new OrientProp(), 3);
        Object rot = PropertyUtil.getProperty(new RotProp(), geoms);
        // Objects that disagree give a marker that is not a UnitDouble: the field is left empty.
        if (!(rot instanceof UnitDouble))    rot = null;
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
        // Empty fields give null here, and those values are left as they are on each object.
        UnitDouble[] loc = new UnitDouble[] { d_locPanel.x(), d_locPanel.y(), d_locPanel.z() };
        Double[] orient = new Double[] { d_xOrien.getValue(), d_yOrien.getValue(), d_zOrien.getValue() };
        UnitDouble rot = d_rotation.getValue();
        GeomGuiUtil.setDataVals(geoms, new LocProp(), Geometry.LU, loc);
        GeomGuiUtil.setDoubleDataVals(geoms, new OrientProp(), orient);
        // The rotation is written last, and it copies the geometry and orientation saved by the
        // two calls above.
        PropertyUtil.setProperty(new RotProp(), rot, geoms);
    }

    /**
     * The location of a free point: its point, or the center of its geometry when that is not a
     * single point.
     */
    private static Point3d getLocation(FreePointLoc fpl) {
        // Returns a copy, so the caller cannot move the point by changing the result.
        if (fpl.d_geom instanceof Point)
            return new Point3d(((Point) fpl.d_geom).loc);
        // For a line or box this is the center of its bounding box, so load and save use the same
        // reference point.
        return fpl.d_geom.getBoundingBox(new AABox()).getCenter();
    }

    /**
     * Moves the geometry of the location (a point, or a line or box measured along) so that its
     * location lands on the values, keeping the orientation and rotation.
     */
    private static class LocProp extends GeomGuiUtil.AGeomProp<FreePointGeom> {
        @Override
        protected FreePointGeom constructGeom(FreePointGeom old, double[] data) {
            Point3d loc = getLocation(old.loc);
            // An unchanged location keeps the old object, so no new geometry is made.
            if (loc.epsilonEquals(new Point3d(data), 0))
                return old;
            // Moves by the difference: location (1, 2, 3) and entered (4, 2, 3) give a translation
            // of (3, 0, 0).
            TransformInfo move = new TransformInfo(TransformUtil.translate(data[0] - loc.x, data[1] - loc.y, data[2] - loc.z));
            return new FreePointGeom(old.loc.setGeom(old.loc.d_geom.transform(move, 1)));
        }
        @Override
        protected double[] saveData(FreePointGeom geom) {
            double[] vals = new double[3];
            // Stores the location as defined by getLocation, which constructGeom compares against.
            getLocation(geom.loc).get(vals);
            return vals;
        }
    }

    /**
     * Replaces only the orientation, keeping the location and rotation. The vector is stored as
     * entered.
     */
    private static class OrientProp extends GeomGuiUtil.AGeomProp<FreePointGeom> {
        @Override
        protected FreePointGeom constructGeom(FreePointGeom old, double[] data) {
            return new FreePointGeom(old.loc.setGeom(old.loc.d_geom, new Vector3d(data)));
        }
        @Override
        protected double[] saveData(FreePointGeom geom) {
            double[] vals = new double[3];
            geom.loc.d_orientation.get(vals);
            return vals;
        }
    }

    private static class RotProp extends PropertyUtil.AProp<IPyroGeomSrc,UnitDouble> {
        public RotProp() {
            super(IPyroGeomSrc.class);
        }

        @Override
        public Object get(IPyroGeomSrc obj) {
            // Every object in the selection must hold a FreePointGeom locally; anything else fails
            // the cast.
            return ((FreePointGeom) obj.getGeom().getLocalGeom()).loc.d_rotation;
        }

        @Override
        public void set(IPyroGeomSrc obj, UnitDouble prop) {
            FreePointLoc old = ((FreePointGeom) obj.getGeom().getLocalGeom()).loc;
            FreePointLoc newLoc = new FreePointLoc(old.d_geom, old.d_orientation, prop);
            // The new node keeps the old geometry and orientation and replaces only the rotation.
            obj.setGeom(GeomNodeUtil.newNode(new FreePointGeom(newLoc)));
        }
    }

    /**
     * Shows a single location, so unlike the collection load every field gets a value. The
     * constructor uses it for its defaults.
     */
    public void load(FreePointLoc fpl) {
        Point3d loc = getLocation(fpl);
        d_locPanel.setX(new UnitDouble(loc.x, Geometry.LU));
        d_locPanel.setY(new UnitDouble(loc.y, Geometry.LU));
        d_locPanel.setZ(new UnitDouble(loc.z, Geometry.LU));
        d_xOrien.setValue(fpl.d_orientation.x);
        d_yOrien.setValue(fpl.d_orientation.y);
        d_zOrien.setValue(fpl.d_orientation.z);
        d_rotation.setValue(fpl.d_rotation);
    }
}
