/*
 * Builds a named geometric transform from each MOVE record and keeps it in a map that getTransform
 * reads by ID. A record either gives a T34 matrix, which is used directly, or gives offsets, a
 * rotation origin, axis, angle and scale, which are combined into one transform. A repeated ID is
 * warned about and ignored, so the first record with that ID wins.
 */
package eltabex.io.fds.v7.parsers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.IdentityXform;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitDouble;

/**
 * Parser for the FDS {@code &MOVE} record.
 */
public class MoveParser extends AFDSObjParser
{
    /**
     * Transforms by MOVE ID; an entry is never replaced, since duplicate IDs are rejected in
     * process.
     */
    private final Map<String, ITransform> d_components;

    public MoveParser(FDS7ParsingInfo parsingInfo)
    {
        super(parsingInfo);
        d_components = new HashMap<>();
    }

    public ITransform getTransform(String id)
    {
        return d_components.get(id);
    }

    @Override
    public void getRecordTypes(Set<String> types)
    {
        types.add("MOVE");
    }

    @Override
    public void getUnsupportedFields(String type,
            Map<String, String> unsupportedFields)
    {
    }

    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
    {
        String id = rec.getString("ID");
        if (!this.checkName(rec, id))
            return false;

        // The later duplicate is dropped and the transform from the first record is kept.
        if (d_components.containsKey(id))
        {
            this.addWarning(rec, String.format(Intl.intl("&MOVE ID %s has already been used."), id),
                    Intl.intl("Ignoring duplicate MOVE record."));
            return false;
        }

        // An empty T34 list means no matrix was given, so the parameter form in the else branch is
        // used.
        List<Double> transMatrix = rec.getList("T34", true);
        if (!transMatrix.isEmpty())
        {
            //T34 is read in as column major, so it needs to be transposed to become row-major
            Matrix4d matrix = new Matrix4d(
                    transMatrix.get(0), transMatrix.get(3), transMatrix.get(6), transMatrix.get(9),
                    transMatrix.get(1), transMatrix.get(4), transMatrix.get(7), transMatrix.get(10),
                    transMatrix.get(2), transMatrix.get(5), transMatrix.get(8), transMatrix.get(11),
                    0, 0, 0, 1);

            ITransform xform = new MatrixXform(matrix);

            // Matrices equivalent to the identity are stored as the identity transform
            if (xform.isIdentity())
                xform = IdentityXform.INSTANCE;
            d_components.put(id, xform);
        }
        else
        {
            FDSArray<Double> scale = parseScale(rec);

            // The axis is read as three components and stays unnormalised in the rotation below.
            FDSArray<Double> gaxis = rec.getArray("AXIS", true);
            Vector3d axis = new Vector3d(
                    gaxis.get(0),
                    gaxis.get(1),
                    gaxis.get(2));

            //Warn the user if the specified axis is approximately zero
            if (Util3D.safeNormalize(axis, 0) == 0)
            {
                this.addWarning(rec, Intl.intl("The specified axis of rotation is approximately zero."),
                        Intl.intl("The resulting transformation may behave unexpectedly."));
            }

            Vector3d xyz = getOffset(rec, "DX", "DY", "DZ");
            Vector3d xyz0 = getOffset(rec, "X0", "Y0", "Z0");

            UnitDouble rot = rec.getUnitDouble("ROTATION_ANGLE", true);
            // The angle is converted into the angle unit of Geometry before the rotation is built.
            double rotationAngle = rot.get(Geometry.AU);

            // The rotation and scale sit between a shift by X0 and a shift by minus X0 so that
            // they pivot about the point X0 instead of the origin, and the DX, DY, DZ offset is
            // added as a further translation.
            ITransform xform = TransformUtil.translate(xyz.x, xyz.y, xyz.z).
                    concatenate(TransformUtil.translate(xyz0.x, xyz0.y, xyz0.z)).
                    concatenate(TransformUtil.rotate(axis.x, axis.y, axis.z, rotationAngle)).
                    concatenate(TransformUtil.scale(scale.get(0), scale.get(1), scale.get(2))).
                    concatenate(TransformUtil.translate(-xyz0.x, -xyz0.y, -xyz0.z));

            d_components.put(id, xform);
        }

        return true;
    }

    /**
     * Each missing component counts as 0, and each given one is converted to the length unit of
     * Geometry.
     */
    private static Vector3d getOffset(FDSParseRecord rec, String xkey, String ykey, String zkey)
    {

        FDSArray<UnitDouble> offset = new FDSArray<>(new UnitDouble[] {
                rec.getUnitDouble(xkey),
                rec.getUnitDouble(ykey),
                rec.getUnitDouble(zkey)});

        return new Vector3d(
                offset.get(0) != null ? offset.get(0).get(Geometry.LU) : 0,
                offset.get(1) != null ? offset.get(1).get(Geometry.LU) : 0,
                offset.get(2) != null ? offset.get(2).get(Geometry.LU) : 0
        );
    }

    /**
     * SCALE takes precedence over the per-axis values; any of SCALEX, SCALEY or SCALEZ that is
     * missing falls back to 1.
     */
    private static FDSArray parseScale(FDSParseRecord rec)
            throws FDSRecordFormatException
    {
        // Uniform scale in all three directions
        Double scaleAllDir = rec.getDouble("SCALE");

        if (scaleAllDir != null)
        {
            return new FDSArray<>(new Double[] {scaleAllDir, scaleAllDir, scaleAllDir});
        }

        // Independent scale along each axis; a missing axis is scaled by 1
        Double scaleX = rec.getDouble("SCALEX");
        Double scaleY = rec.getDouble("SCALEY");
        Double scaleZ = rec.getDouble("SCALEZ");
        // For example, SCALEX=2 alone gives the factors 2, 1 and 1.
        if (scaleX != null || scaleY != null || scaleZ != null)
        {
            return new FDSArray<>(new Double[] {
                    scaleX != null ? scaleX : 1.0,
                    scaleY != null ? scaleY : 1.0,
                    scaleZ != null ? scaleZ : 1.0});
        }

        // No scale field at all gives the factors 1, 1 and 1.
        Double[] def = new Double[] {1.0, 1.0, 1.0};
        return new FDSArray<>(def);
    }
}
