package eltabex.legacy_2012_1.domain.devices;

import javax.vecmath.Matrix4d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.geom.AttachedPointLoc;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPointOptimizer;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.TransformedGeom;

/**
 * Geometry of a device at a point on a solid surface: a base geometry, drawn around the origin,
 * placed by the location's transform. Transforms move the location, so the result stays an
 * AttachedPointGeom.
 */
public class AttachedPointGeom extends TransformedGeom {
	private static final long serialVersionUID = 1L;

	public final AttachedPointLoc loc;

	public AttachedPointGeom(AttachedPointLoc loc, IGeom geom) {
		// The transform is built once from the location; the location is kept so it can be read
		// back and transformed again.
		super(loc.toTransform(), geom);
		this.loc = loc;
	}

	@Override
	public Object fromLegacy(LegacyDictionary_2012_1 dict) {
		// Only the converted location is passed on; the base geometry is not converted.
		return new eltabex.domain.devices.AttachedPointGeom(loc.fromLegacy(dict));
	}

	/**
	 * Nothing to share: the location is immutable and the base geometry is a shared constant.
	 */
	@Override
	public IGeom optimize(IPointOptimizer pool) {
		return this;
	}

	/**
	 * Moves the location and keeps the base geometry, so the device can read its new location back.
	 */
	@Override
	public IGeom transform(Matrix4d xform, IGeom.XformOp op) {
		// The op argument is not used; every transform moves the location the same way.
		return new AttachedPointGeom(loc.transform(xform), geom);
	}
}
