/*
 * Turns each MOVE record into a geometric transform stored by ID, which other code reads through
 * getTransform. process either reads a 3x4 matrix from T34 or, when T34 is empty, builds a
 * transform from an offset, a rotation about an axis and a per-axis scale around X0, Y0, Z0. The
 * first record with a given ID is kept; later duplicates only add a warning.
 */
package eltabex.io.fds.v6.parsers;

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

public class MoveParser extends AFDSObjParser {
	/**
	 * Transforms by MOVE ID; filled by process and read by getTransform, which returns null for an
	 * unknown ID.
	 */
	private final Map<String, ITransform> d_components = new HashMap<>();


	public MoveParser(FDS6ParsingInfo parsingInfo) {
		super(parsingInfo);
	}


	public ITransform getTransform(String id) {
		return d_components.get(id);
	}


	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("MOVE");
	}


	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {}


	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		String id = rec.getString("ID");
		if(!checkName(rec, id)) {
			return false;
		}

		if (d_components.containsKey(id)) {
			addWarning(rec, String.format(
				Intl.intl("&MOVE ID %s has already been used."), id),
				Intl.intl("Ignoring duplicate MOVE record."));
			return false;
		}

		List<Double> transMatrix = rec.getList("T34", true);

		// T34 holds the matrix column by column: entries 0-2 form the first column and entries
		// 9-11 the fourth, the translation part; the bottom row is fixed to 0, 0, 0, 1.
		if (!transMatrix.isEmpty()) {
			//Transform is specified as a transform matrix
			Matrix4d matrix = new Matrix4d(
				transMatrix.get(0), transMatrix.get(3), transMatrix.get(6),  transMatrix.get(9),
				transMatrix.get(1), transMatrix.get(4), transMatrix.get(7),  transMatrix.get(10),
				transMatrix.get(2), transMatrix.get(5), transMatrix.get(8),  transMatrix.get(11),
				          0.0,                 0.0,                0.0,                   1.0 );

			ITransform xform = new MatrixXform(matrix);

			// An identity matrix is replaced by the shared IdentityXform.INSTANCE.
			if (xform.isIdentity()) {
				xform = IdentityXform.INSTANCE;
			}

			d_components.put(id, xform);

		} else {
			//Transform is specified with the standard parameters

			FDSArray<Double> scale = parseScale(rec);

			FDSArray<Double> gaxis = rec.getArray("AXIS", true);

			Vector3d axis = new Vector3d(
				(double)gaxis.get(0), (double)gaxis.get(1), (double)gaxis.get(2));

			// A zero return from safeNormalize is taken as an axis with no usable length; the
			// transform is still built from it after the warning.
			if (Util3D.safeNormalize(axis, 0) == 0) {
				addWarning(rec,
					Intl.intl("The specified axis of rotation is approximately zero."),
					Intl.intl("The resulting transformation may behave unexpectedly."));
			}

			Vector3d xyz = getOffset(rec, "DX", "DY", "DZ");
			Vector3d xyz0 = getOffset(rec, "X0", "Y0", "Z0");

			// The angle is taken in Geometry.AU units, as the offsets from getOffset are in
			// Geometry.LU units.
			double grotate = rec.getUnitDouble("ROTATION_ANGLE", true)
					.get(Geometry.AU);

			// Rotation and scale sit between translations by X0 and by -X0, the usual form for
			// acting about the point X0 rather than the origin; DX, DY, DZ is applied as a further
			// shift.
			ITransform xform = TransformUtil.translate(xyz.x, xyz.y, xyz.z) //Translation
					.concatenate(TransformUtil.translate(xyz0.x, xyz0.y, xyz0.z))  //Translation to the center of transformation
					.concatenate(TransformUtil.rotate(axis.x, axis.y, axis.z, grotate)) //Rotation
					.concatenate(TransformUtil.scale(scale.get(0), scale.get(1), scale.get(2)))
					.concatenate(TransformUtil.translate(-xyz0.x, -xyz0.y, -xyz0.z));

			d_components.put(id, xform);
		}

		return true;
	}


	/**
	 * Any of the three keys that is absent contributes 0, so giving only DX yields (DX, 0, 0).
	 */
	private static Vector3d getOffset(FDSParseRecord rec, String xkey, String ykey, String zkey) {

		FDSArray<UnitDouble> offset = new FDSArray<>(
			new UnitDouble[] {
				rec.getUnitDouble(xkey),
				rec.getUnitDouble(ykey),
				rec.getUnitDouble(zkey),
			}
		);

		return new Vector3d(
			offset.get(0) != null ? offset.get(0).get(Geometry.LU) : 0.0,
			offset.get(1) != null ? offset.get(1).get(Geometry.LU) : 0.0,
			offset.get(2) != null ? offset.get(2).get(Geometry.LU) : 0.0);
	}


	/**
	 * SCALE overrides the per-axis values; any of SCALEX, SCALEY and SCALEZ that is not given
	 * defaults to 1.
	 */
	private static FDSArray parseScale(FDSParseRecord rec) throws FDSRecordFormatException {
		Double scaleAllDir = rec.getDouble("SCALE");

		if (scaleAllDir != null) {
			return new FDSArray<>(new Double[] {scaleAllDir,
				scaleAllDir, scaleAllDir});
		}

		Double scaleX = rec.getDouble("SCALEX");
		Double scaleY = rec.getDouble("SCALEY");
		Double scaleZ = rec.getDouble("SCALEZ");

		// Example: SCALEX=2 alone gives (2, 1, 1), while SCALE=3 gives (3, 3, 3) whatever the
		// per-axis values are.
		if(scaleX == null || scaleY == null || scaleZ == null) {
			//Not all of the per-axis scale parameters are specified
			Double[] def = new Double[]{scaleX != null ? scaleX : 1.0,
				scaleY != null ? scaleY : 1.0, scaleZ != null ? scaleZ : 1.0};

			return new FDSArray<>(def);
		}

		return new FDSArray<>(new Double[]{scaleX, scaleY, scaleZ});
	}
}
