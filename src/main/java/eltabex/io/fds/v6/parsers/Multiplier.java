/*
 * Describes a multiplier and stamps out transformed clones of an object that has geometry. The
 * constructor chooses between a single sequential range n and a three-axis i/j/k grid of ranges,
 * based on whether both entries of n are zero. applyTo iterates the chosen indices inclusively and
 * builds, for each index, a transform that moves and stretches the object's bounding box. It then
 * clones the object with the transformed geometry and, when there are several copies, appends the
 * index to the name.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

public class Multiplier {

	private final String d_id;
	private final UnitPoint3D d_offset;
	/**
	 * Each array holds two per-index steps: entry 0 moves the lower corner of the bounds and entry
	 * 1 moves the upper corner.
	 */
	private final UnitDouble[] d_sx, d_sy, d_sz;
	private final int[] d_i, d_j, d_k;
	private final int[] d_n;

	public Multiplier(
		String id,
		UnitPoint3D offset,
		UnitDouble[] sx,
		UnitDouble[] sy,
		UnitDouble[] sz,
		UnitDouble sx1,
		UnitDouble sy1,
		UnitDouble sz1,
		int[] i,
		int[] j,
		int[] k,
		int[] n
	) {
		d_id = id;
		d_offset = offset;
		d_sx = sx;
		d_sy = sy;
		d_sz = sz;
		// A nonzero single scalar overwrites both entries of the given array, so both corners move
		// equally and each copy is only translated.
		applySingleScalar(sx1, d_sx);
		applySingleScalar(sy1, d_sy);
		applySingleScalar(sz1, d_sz);
		// Both n entries zero selects the i/j/k grid; otherwise the copies are sequential and
		// i/j/k are discarded.
		if (n[0] == 0 && n[1] == 0) {
			d_i = i;
			d_j = j;
			d_k = k;
			d_n = null;
		} else {
			d_n = n;
			d_k = null;
			d_j = null;
			d_i = null;
		}
	}

	private static void applySingleScalar(UnitDouble scalar, UnitDouble[] s) {
		if (scalar.getValueNoUnit() != 0) s[1] = s[0] = scalar;
	}

	public String getID() {
		return d_id;
	}

	public boolean isSequential() {
		return d_n != null;
	}

	public int getNumCopies() {
		if (isSequential()) return count(d_n);
		return count(d_i) * count(d_j) * count(d_k);
	}

	private static int count(int[] v) {
		// Ranges are inclusive: {2,4} counts 3, and a reversed range such as {3,1} counts 0
		// instead of going negative.
		return Math.max(0, v[1] - v[0] + 1);
	}

	private double[] getScale(UnitDouble[] scale, Unit unit) {
		return new double[] { scale[0].getValue(unit), scale[1].getValue(unit) };
	}

	public <T extends IPyroGeomSrc> Pair<String, List<T>> applyTo(T obj) {
		IGeomNode geom = obj.getGeom();
		String name = obj instanceof INamed ? ((INamed) obj).getName() : "";

		final int numCopies = getNumCopies();
		// When any range is empty, an empty list with an empty name is returned and nothing is
		// cloned.
		if (numCopies == 0) return new Pair<>("", Collections.<T>emptyList());

		Unit unit = Geometry.LU;
		AABox bounds = geom.getBoundingBox(new AABox());
		Point3d offset = d_offset.getPoint3dValue(unit);
		double[] sx = getScale(d_sx, unit);
		double[] sy = getScale(d_sy, unit);
		double[] sz = getScale(d_sz, unit);

		ArrayList<T> objs = new ArrayList<>(numCopies);

		if (isSequential()) {
			// The same n is applied to all three axes, so each copy moves along the diagonal given
			// by the step values.
			for (int n = d_n[0]; n <= d_n[1]; n++) {
				double dn = n;
				ITransform xform = createXform(bounds, offset, sx, sy, sz, dn, dn, dn);
				append(objs, numCopies, obj, xform, String.format("[%d]", n));
			}
		} else {
			// k is the outer loop and i the inner one, so in the result i varies fastest.
			for (int k = d_k[0]; k <= d_k[1]; k++)
				for (int j = d_j[0]; j <= d_j[1]; j++)
					for (int i = d_i[0]; i <= d_i[1]; i++) {
						ITransform xform = createXform(bounds, offset, sx, sy, sz, i, j, k);
						append(
							objs,
							numCopies,
							obj,
							xform,
							String.format("[%d,%d,%d]", i, j, k)
						);
					}
		}

		return new Pair<>(name, objs);
	}

	// create transform for bounds that starts at min + offset + nk*sx0 and is scaled
	// to end at bounds max + offset + nk*sx1
	private static ITransform createXform(
		AABox bounds,
		Point3d offset,
		double[] sx,
		double[] sy,
		double[] sz,
		double i,
		double j,
		double k
	) {
		Point3d bmin = bounds.getMin();
		// Example: bounds x 0..2, offset 0, sx {1,2} and i 3 move min to 3; the scale below is
		// 1+3*(2-1)/2 = 2.5, so the width becomes 5 and max is 8, which equals 2+3*2.
		ITransform xform = TransformUtil.translate(
			offset.x + bmin.x + sx[0] * i,
			offset.y + bmin.y + sy[0] * j,
			offset.z + bmin.z + sz[0] * k
		);

		// above transformation means output bounds are:
		// max: max + offset + nk*sx1
		// min: min + offset + nk*sx0
		// thus, dimensions of the output bounds are:
		// max-min + nk*diff(sx ...)
		double width = bounds.getWidth();
		double depth = bounds.getDepth();
		double height = bounds.getHeight();
		// A zero extent keeps a scale of 1 on that axis, which avoids dividing by zero; flat
		// bounds are then only translated.
		xform = xform.concatenate(
			TransformUtil.scale(
				width == 0 ? 1 : (1 + i * (sx[1] - sx[0]) / width),
				depth == 0 ? 1 : (1 + j * (sy[1] - sy[0]) / depth),
				height == 0 ? 1 : (1 + k * (sz[1] - sz[0]) / height)
			)
		);

		// translate by -min first so it is scaled relative to the origin
		xform = xform.concatenate(TransformUtil.translate(-bmin.x, -bmin.y, -bmin.z));

		return xform;
	}

	private static <T extends IPyroGeomSrc> void append(
		List<T> objs,
		int totalNumCopies,
		T baseObj,
		ITransform xform,
		String postFix
	) {
		try {
			TransformInfo ti = xform.getInfo();
			@SuppressWarnings("unchecked")
			T clone = (T) baseObj.clone();
			clone.setGeom(clone.getGeom().transform(ti));
			// Names are suffixed only when there are several copies, for example "Box" becomes
			// "Box[1,0,2]".
			if (totalNumCopies > 1 && clone instanceof INamed && ((INamed) clone).isSetNameSupported()) {
				INamed namedObj = (INamed) clone;
				namedObj.setName(namedObj.getName() + postFix);
			}
			objs.add(clone);
		} catch (Throwable e) {
			// Any failure from cloning or transforming, including checked exceptions, is rethrown
			// as is without wrapping.
			throw sneakyThrow(e);
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}

}
