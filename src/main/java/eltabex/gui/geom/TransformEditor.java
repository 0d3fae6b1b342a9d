package eltabex.gui.geom;

import java.awt.GridBagLayout;
import java.util.Collection;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

/**
 * Editor for the transformation of the objects' geometry (the local transform of their geometry
 * node), shown as a translation, a rotation about an axis and a scale. The transform is taken as
 * translate * rotate * scale: the scale acts first, then the rotation, then the translation.
 */
public class TransformEditor extends guiPanel implements IGeomEditor<IGeom> {

    private static final long serialVersionUID = 5870290357946154122L;

    /** Tolerance below which two values of a transform count as equal. */
    private static final double TOL = 1e-9;

    // indices into the data of a transform, see decompose
    private static final int TX = 0, AX = 3, ANGLE = 6, SX = 7, NUM_VALS = 10;

    private final ValueField<UnitDouble> d_tx, d_ty, d_tz;
    private final ValueField<Double> d_ax, d_ay, d_az;
    private final ValueField<UnitDouble> d_angle;
    private final ValueField<Double> d_sx, d_sy, d_sz;

    public TransformEditor() {
        setLayout(new GridBagLayout());

        d_tx = newLengthFld();
        d_ty = newLengthFld();
        d_tz = newLengthFld();
        d_ax = newDoubleFld();
        d_ay = newDoubleFld();
        d_az = newDoubleFld();
        d_angle = ValueFields.udFld(UnitSystem.getSource(UnitSystem.ANGLE));
        // The angle may be empty like the other fields, when the objects disagree on it.
        d_angle.setNullAllowed(true);
        d_sx = newDoubleFld();
        d_sy = newDoubleFld();
        d_sz = newDoubleFld();

        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(Intl.intl("Translation:"), "X:", d_tx, "Y:", d_ty, "Z:", d_tz);
        gb.addRow(Intl.intl("Rotation Axis:"), "X:", d_ax, "Y:", d_ay, "Z:", d_az);
        gb.addRow(Intl.intl("Rotation Angle:"), null, d_angle);
        gb.addRow(Intl.intl("Scale:"), "X:", d_sx, "Y:", d_sy, "Z:", d_sz);
        gb.finalizeRows();

        // Starts the fields at no translation, no rotation (axis Z, angle 0) and a scale of 1.
        load(TransformUtil.IDENTITY);
    }

    /** Empty fields stand for values the selected objects disagree on. */
    private static ValueField<UnitDouble> newLengthFld() {
        ValueField<UnitDouble> fld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
        fld.setNullAllowed(true);
        return fld;
    }

    private static ValueField<Double> newDoubleFld() {
        ValueField<Double> fld = ValueFields.doubleFld();
        fld.setNullAllowed(true);
        return fld;
    }

    /**
     * @return true if some object's geometry is transformed or made of several parts, so that
     * its transformation is worth editing
     */
    public static boolean isNeeded(Collection<? extends IPyroGeomSrc> objs) {
        for (IPyroGeomSrc obj : objs) {
            IGeomNode node = obj.getGeom();
            if (node == null)
                continue;
            // A node with children is worth editing even when its own transform is the identity.
            if (!node.getChildren().isEmpty() || !node.getLocalTransform().isIdentity())
                return true;
        }
        return false;
    }

    @Override
    public String getGeomName() {
        return Intl.intl("Transform");
    }

    @Override
    public guiPanel getPanel() {
        return this;
    }

    /** The transform does not change the faces, whose number it does not know: -1. */
    @Override
    public int getNumFaces() {
        return -1;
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
     * Splits a transform into {tx, ty, tz, ax, ay, az, angle, sx, sy, sz}: the translation (in
     * Geometry.LU), the rotation axis and angle (radians) and the scale, negative along X for a
     * mirroring transform. A shear is not kept.
     */
    private static double[] decompose(ITransform xform) {
        Matrix4d m = xform.toMatrix(false);
        double[] data = new double[NUM_VALS];
        data[TX] = m.m03;
        data[TX + 1] = m.m13;
        data[TX + 2] = m.m23;

        Matrix3d rs = new Matrix3d();
        m.getRotationScale(rs);
        // A negative determinant means a mirror; all of it goes on the X scale, so a scale of (1,
        // -1, 1) reads back as an X scale of -1 with a rotation of 180 degrees about Z.
        boolean mirror = rs.determinant() < 0;
        Matrix3d rot = new Matrix3d();
        for (int c = 0; c < 3; ++c) {
            Vector3d col = new Vector3d();
            rs.getColumn(c, col);
            // The length of each column is the scale along that axis; dividing by it leaves the
            // rotation. A zero column is left as is to avoid dividing by zero.
            double s = col.length();
            if (c == 0 && mirror)
                s = -s;
            data[SX + c] = s;
            if (s != 0)
                col.scale(1 / s);
            rot.setColumn(c, col);
        }

        AxisAngle4d aa = new AxisAngle4d();
        aa.set(rot);
        // A near-zero or undefined angle is shown the same way for every object, so objects
        // without rotation agree on the axis when several are loaded.
        if (Math.abs(aa.angle) < TOL || Double.isNaN(aa.angle)) {
            // no rotation: show it about Z
            aa.set(0, 0, 1, 0);
        }
        data[AX] = aa.x;
        data[AX + 1] = aa.y;
        data[AX + 2] = aa.z;
        data[ANGLE] = aa.angle;
        return data;
    }

    private static ITransform compose(double[] data) {
        ITransform translate = TransformUtil.translate(data[TX], data[TX + 1], data[TX + 2]);
        ITransform rotate = TransformUtil.rotate(data[AX], data[AX + 1], data[AX + 2], data[ANGLE]);
        ITransform scale = TransformUtil.scale(data[SX], data[SX + 1], data[SX + 2]);
        // This rebuilds only what decompose keeps, so a shear present before saving is lost.
        return translate.concatenate(rotate.concatenate(scale));
    }

    /** Shows a single transform. */
    public void load(ITransform xform) {
        setFields(toFields(decompose(xform)));
    }

    @Override
    public void load(Collection<? extends IPyroGeomSrc> geoms) {
        // A value is shown only when all the objects share it.
        Double[] vals = new Double[NUM_VALS];
        // The first object sets each value; later ones clear it when they differ by more than TOL,
        // and a cleared value stays empty. With no objects all fields are empty.
        boolean first = true;
        for (IPyroGeomSrc obj : geoms) {
            double[] data = decompose(obj.getGeom().getLocalTransform());
            for (int i = 0; i < NUM_VALS; ++i) {
                if (first)
                    vals[i] = data[i];
                else if (vals[i] != null && Math.abs(vals[i] - data[i]) > TOL)
                    vals[i] = null;
            }
            first = false;
        }
        setFields(vals);
    }

    /**
     * Each object keeps the values left empty and takes the others; objects whose transform does
     * not change are left alone.
     */
    @Override
    public void save(Collection<? extends IPyroGeomSrc> geoms) {
        Double[] vals = getFields();
        for (IPyroGeomSrc obj : geoms) {
            IGeomNode node = obj.getGeom();
            double[] data = decompose(node.getLocalTransform());
            boolean changed = false;
            for (int i = 0; i < NUM_VALS; ++i) {
                // Only a field that differs from this object's own value replaces it, so a field
                // left as loaded does not rewrite the object.
                if (vals[i] != null && Math.abs(vals[i] - data[i]) > TOL) {
                    data[i] = vals[i];
                    changed = true;
                }
            }
            // An object is rebuilt only when a value changed, which keeps untouched transforms,
            // including sheared ones, as they are.
            if (changed)
                obj.setGeom(node.applyLocalTransform(compose(data).optimize()));
        }
    }

    @Override
    public boolean validateData(Collection<? extends IPyroGeomSrc> geoms, boolean showWarn, boolean allowModify) {
        // The objects are not used; only the fields are checked.
        return validateData(showWarn, allowModify);
    }

    /** The rotation axis must not be zero and no scale may be zero. */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify))
            return false;

        Double ax = d_ax.getValue(), ay = d_ay.getValue(), az = d_az.getValue();
        // The axis is refused only when all three parts are entered and zero; with some parts
        // empty, each object supplies its own values for those.
        if (ax != null && ay != null && az != null && ax == 0 && ay == 0 && az == 0)
            return invalidate(showWarn, allowModify, d_ax, Intl.intl("The rotation axis must not be zero."));

        for (ValueField<Double> fld : new ValueField[] { d_sx, d_sy, d_sz }) {
            // An empty scale field passes, since each object keeps its own value for it.
            if (fld.getValue() != null && fld.getValue() == 0)
                return invalidate(showWarn, allowModify, fld, Intl.intl("The scale must not be zero."));
        }
        return true;
    }

    private boolean invalidate(boolean showWarn, boolean allowModify, ValueField<?> fld, String msg) {
        if (showWarn)
            guiDialog.showInvalidEntryMessage(this, msg);
        // Focus moves to the bad field only when the caller allows changing the form.
        if (allowModify)
            fld.requestFocus();
        return false;
    }

    private static Double[] toFields(double[] data) {
        Double[] vals = new Double[data.length];
        for (int i = 0; i < data.length; ++i)
            vals[i] = data[i];
        return vals;
    }

    private void setFields(Double[] vals) {
        d_tx.setValue(toLength(vals[TX]));
        d_ty.setValue(toLength(vals[TX + 1]));
        d_tz.setValue(toLength(vals[TX + 2]));
        d_ax.setValue(vals[AX]);
        d_ay.setValue(vals[AX + 1]);
        d_az.setValue(vals[AX + 2]);
        // Angles are kept in radians and shown in the unit system's angle unit.
        d_angle.setValue(vals[ANGLE] == null ? null : new UnitDouble(vals[ANGLE], SI.RADIAN));
        d_sx.setValue(vals[SX]);
        d_sy.setValue(vals[SX + 1]);
        d_sz.setValue(vals[SX + 2]);
    }

    private Double[] getFields() {
        Double[] vals = new Double[NUM_VALS];
        vals[TX] = fromLength(d_tx.getValue());
        vals[TX + 1] = fromLength(d_ty.getValue());
        vals[TX + 2] = fromLength(d_tz.getValue());
        vals[AX] = d_ax.getValue();
        vals[AX + 1] = d_ay.getValue();
        vals[AX + 2] = d_az.getValue();
        vals[ANGLE] = d_angle.getValue() == null ? null : d_angle.getValue().getValue(SI.RADIAN);
        vals[SX] = d_sx.getValue();
        vals[SX + 1] = d_sy.getValue();
        vals[SX + 2] = d_sz.getValue();
        return vals;
    }

    private static UnitDouble toLength(Double val) {
        // Translations are kept in Geometry.LU.
        return val == null ? null : new UnitDouble(val, Geometry.LU);
    }

    private static Double fromLength(UnitDouble val) {
        return val == null ? null : val.getValue(Geometry.LU);
    }
}
