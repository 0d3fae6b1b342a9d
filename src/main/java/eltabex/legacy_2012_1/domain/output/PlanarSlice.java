/*
 * Represents a slice fixed to an X, Y or Z plane at a length-unit location. It can be built from a
 * plane index, a SliceGeom or an arbitrary PlanarSurface. A PlanarSurface's plane is snapped to
 * the axis closest to its normal. SliceGeom is the editable geometry: it holds one rectangle per
 * grid whose bounding box contains the location. It rebuilds those rectangles whenever it is
 * transformed, optimized or dragged by its plane handle. setGeom pulls only plane and location
 * back out of a SliceGeom or PlanarSurface, so grids and rectangles are never stored on the slice.
 */
package eltabex.legacy_2012_1.domain.output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.APlaneHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IDOF;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPointOptimizer;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.PlanarSurface;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

public class PlanarSlice extends Slice {
	static final long serialVersionUID = 1L;

	/**
	 * Axis codes 0, 1, 2 match the closest-axis indices and the rectangle plane bytes used below.
	 */
	public static final int X = 0;
	public static final int Y = 1;
	public static final int Z = 2;
	
	private int d_plane;
	private UnitDouble d_location;

	public PlanarSlice(int plane, UnitDouble location, IQuantity measurement, boolean includeFlowVector) {
		super(measurement, includeFlowVector);
		d_plane = plane;
		d_location = location;
	}
	
	public PlanarSlice (SliceGeom geom, IQuantity quantity, boolean includeFlowVector) {
		// SliceGeom.loc is a plain double, wrapped here in the geometry length unit.
		this(geom.plane, new UnitDouble(geom.loc, Geometry.LU), quantity, includeFlowVector);
	}
	
	public PlanarSlice (PlanarSurface geom, IQuantity quantity, boolean includeFlowVector) {
		super(quantity, includeFlowVector);
		
		Pair<Integer, UnitDouble> plane = convert(geom.plane);
		d_plane = plane.v1;
		d_location = plane.v2;
	}

	public int getPlane() { return d_plane; }
	public UnitDouble getLocation() { return d_location; }

	@Override public boolean equals(Object o) {
		if (o == this) return true;
		if (o instanceof PlanarSlice) {
			PlanarSlice rec = (PlanarSlice)o;
			return super.equals(rec) &&
				   d_plane == rec.d_plane &&
				   d_location.equals(rec.d_location);
		}
		return false;
	}
	
	@Override
	public AABox getBounds() {
		// The slice reports a box that is infinite in every direction rather than bounds from its
		// location.
		return new AABox(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
						 Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
	}
	
	/**
	 * Reads the plane as n·p + w = 0, the form used by the Plane3d constructions in this file. If
	 * the normal is (1,0,0) and w = -5, the dot product is positive, so val = 5. If the normal is
	 * (-1,0,0) and w = 5, it is negative, so val = w = 5. Both describe x = 5.
	 */
	private static Pair<Integer, UnitDouble> convert(Plane3d plane) {
		Vector3d normal = plane.getNormal();
		int axis = Util3D.getClosestAxis(normal);
		Vector3d adir;
		int saxis;
		switch (axis) {
		case 0:
			adir = GeomConstants.VEC3D_XPOS;
			saxis = X;
			break;
		case 1:
			adir = GeomConstants.VEC3D_YPOS;
			saxis = Y;
			break;
		default:
			adir = GeomConstants.VEC3D_ZPOS;
			saxis = Z;
			break;
		}
		double val = adir.dot(normal) < 0.0 ? plane.w : -plane.w;
		return new Pair<Integer, UnitDouble>(saxis, new UnitDouble(val, Geometry.LU));
	}
	
	private static Plane3d convert(int plane, double loc) {
		switch (plane) {
		case X: return new Plane3d(1.0, 0.0, 0.0, -loc);
		case Y: return new Plane3d(0.0, 1.0, 0.0, -loc);
		default: return new Plane3d(0.0, 0.0, 1.0, -loc);
		}
	}
	
	public static class SliceGeom extends GeomGroup {
		private static final long serialVersionUID = -5217337990260872179L;
		
		public final Collection<? extends Grid> grids;
		public final int plane;
		public final double loc;
		
		public SliceGeom(int plane, double loc, Collection<? extends Grid> grids) {
			this(getQuads(plane, loc, grids), plane, loc, grids);
		}

		private SliceGeom(List<? extends IGeom> quads, int plane, double loc, Collection<? extends Grid> grids) {
			super(quads);
			this.plane = plane;
			this.loc = loc;
			this.grids = grids;
		}
		
		@Override
		public Object fromLegacy(LegacyDictionary_2012_1 dict) {
			return super.fromLegacy(dict);
		}
		
		/**
		 * Bounds checks are inclusive, so a location exactly on a shared face yields rectangles
		 * from both grids. For Z at 2, grid bounds x 0..10, y 0..5, z 0..3 give a rectangle at z =
		 * 2 spanning x 0..10 and y 0..5. A grid with z 3..6 is skipped. A plane code outside 0..2
		 * produces no rectangles.
		 */
		private static List<AARectangle> getQuads(int plane, double loc, Collection<? extends Grid> grids) {
			List<AARectangle> quads = new ArrayList<AARectangle>();
			for (Grid g : grids) {
				AABox bounds = g.getGeom().getBoundingBox(new AABox());
				switch (plane) {
				case X:
					if (bounds.getMinX() <= loc && loc <= bounds.getMaxX())
						quads.add(new AARectangle((byte) 0, loc,
												  bounds.getMinY(), bounds.getMinZ(),
												  bounds.getMaxY(), bounds.getMaxZ()));
					break;
				case Y:
					if (bounds.getMinY() <= loc && loc <= bounds.getMaxY())
						quads.add(new AARectangle((byte) 1, loc,
												  bounds.getMinX(), bounds.getMinZ(),
												  bounds.getMaxX(), bounds.getMaxZ()));
					break;
				case Z:
					if (bounds.getMinZ() <= loc && loc <= bounds.getMaxZ())
						quads.add(new AARectangle((byte) 2, loc,
												  bounds.getMinX(), bounds.getMinY(),
												  bounds.getMaxX(), bounds.getMaxY()));
					break;
				}
			}
			return quads;
		}
		
		@Override
		public GeomGroup optimize(IPointOptimizer pool) {
			GeomGroup optimized = super.optimize(pool);
			// Rewraps optimized children so plane, location and grids are not lost; an unchanged
			// group is returned as is.
			return optimized == this ? this : new SliceGeom(optimized.children, plane, loc, grids);
		}
		@Override public IDOF getDOF() { return IDOF.ALIGNED; }
		
		/**
		 * Rather than moving the existing rectangles, this rebuilds the axis plane, transforms it,
		 * and snaps the new normal to its closest axis. Rectangles are then recomputed from the
		 * grids at the new location. A rotated slice therefore stays axis-aligned.
		 */
		@Override
		public IGeom transform(Matrix4d xform, XformOp op) {
			Plane3d plane;
			switch (this.plane) {
			case X:
				plane = new Plane3d(1.0, 0.0, 0.0, -loc);
				break;
			case Y:
				plane = new Plane3d(0.0, 1.0, 0.0, -loc);
				break;
			case Z:
				plane = new Plane3d(0.0, 0.0, 1.0, -loc);
				break;
			default:
				assert false;
				plane = null;
				break;
			}
			plane = plane.transformBy(xform);
			
			// For a unit normal, -n·w is a point on the plane; a normal of (1,0,0) with w = -6
			// gives (6,0,0) and an X slice at 6.
			Point3d pOnPlane = new Point3d(-plane.x * plane.w,
										   -plane.y * plane.w,
										   -plane.z * plane.w);
			Vector3d newNorm = plane.getNormal();
			final int newAxis = Util.getClosestAxis(newNorm);
			switch (newAxis) {
			case 0:  return new SliceGeom(X, pOnPlane.x, grids);
			case 1:  return new SliceGeom(Y, pOnPlane.y, grids);
			case 2:  return new SliceGeom(Z, pOnPlane.z, grids);
			default:  return this;
			}
		}
		
		@Override
		public Collection<? extends IHandle> generateManipHandles() {
			return Arrays.asList(new Handle(this));
		}
		
		private static class Handle extends APlaneHandle<SliceGeom> {
			public Handle(SliceGeom geom) { super(geom); }
			
			@Override public boolean equals(Object obj) { return super.equals(obj) && obj instanceof Handle; }
			@Override public IGeom getGeom() { return getManipGeom(); }

			@Override
			protected Vector3d getPlaneNormal(SliceGeom geom) {
				switch (geom.plane) {
				case X:  return GeomConstants.VEC3D_XPOS;
				case Y:  return GeomConstants.VEC3D_YPOS;
				case Z:  return GeomConstants.VEC3D_ZPOS;
				default: return null;
				}
			}
			
			/**
			 * Dragging shifts the location by the offset and rebuilds rectangles, so a move from 4
			 * by 1.5 gives a slice at 5.5.
			 */
			@Override protected SliceGeom modify(SliceGeom origGeom, double offset) {
				return new SliceGeom(origGeom.plane, origGeom.loc + offset, origGeom.grids);
			}
		}
	}
	
	@Override
	public void setGeom(IGeom geom, boolean optimizeGeom) {
		// Geometry that is neither kind is ignored with no change event.
		geom = Geometry.finalize(geom, optimizeGeom);
		if (geom instanceof SliceGeom) {
			SliceGeom sg = (SliceGeom)geom;
			d_plane = sg.plane;
			d_location = new UnitDouble(sg.loc, Geometry.LU);
			changedEvt();
		} else if (geom instanceof PlanarSurface) {
			PlanarSurface ps = (PlanarSurface)geom;
			Pair<Integer, UnitDouble> plane = convert(ps.plane);
			d_plane = plane.v1;
			d_location = plane.v2;
			changedEvt();
		}
	}
}
