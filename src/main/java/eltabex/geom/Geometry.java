package eltabex.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Geometry utility class
 */
public class Geometry implements Serializable {
	static final long serialVersionUID = 1;
	
	/** Base unit for all distance measures */
	public static final Unit LU = SI.METER;
	/** Base unit for all angle measures */
	public static final Unit AU = SI.RADIAN;

	/** Convenience constant */
	public static final UnitPoint3D UP3D_ZERO = new UnitPoint3D(0, 0, 0, LU);
	/** Tolerance used for triangulation of curved geometries such as spheres and cylinders */
	public static final double TRIANGULATE_TOL = 0.1;
	/** Tolerance used when generating line segments for curves */
	public static final double CURVE_TOL = 0.01;

	/**
	 * Global optimization pool that can be used across multiple geometries.
	 * Equal points of all optimized geometries in the scene are shared.
	 */
	public static final IPointOptimizer P3D_POOL = new IPointOptimizer() {
		// Entries are never removed, so the pool holds every distinct point it has seen for the
		// life of the program.
		private final Map<Point3d, Point3d> d_pool = new HashMap<Point3d, Point3d>();

		// Synchronized because the pool is shared by all geometries, on any thread.
		@Override
		public synchronized Point3d getExisting(Point3d p) {
			// Points are keyed by their coordinates, so every equal point maps to the first
			// instance stored; pooled points must never be modified afterwards, or their hash no
			// longer matches.
			Point3d existing = d_pool.get(p);
			if (existing == null) {
				existing = p;
				d_pool.put(p, p);
			}
			return existing;
		}
	};

	/** Cartesian axis */
	public static enum Axis {
		X, Y, Z;
		
		public UnitDouble getVal(Point3d p) {
			double loc;
			switch(this) {
				case X:
					loc = p.x;
					break;
				case Y:
					loc = p.y;
					break;
				// Z is the only remaining case.
				default:
					loc = p.z;
			}
			return new UnitDouble(loc, LU);
		}
		
		public Vector3d toVec() {
			switch(this) {
				// Returns the shared constant vectors themselves; callers must not modify them.
				case X: return GeomConstants.VEC3D_XPOS;
				case Y: return GeomConstants.VEC3D_YPOS;
				default: return GeomConstants.VEC3D_ZPOS;
			}
		}
	};
	
	/**
	 * Convenience method for performing calculations in the internal unit and then converting it back to the desired unit.
	 * 
	 * @param xform				Transform applied to the point
	 * @param p					The point to transform
	 * 
	 * @return 					The transformed point, in the unit of the given point
	 */
	public static UnitPoint3D xform(Matrix4d xform, UnitPoint3D p) {
		Point3d p3d = p.getPoint3dValue(LU);
		// The matrix works in metres, so its translation is in metres: a translation of 1 applied
		// to (100, 0, 0) cm gives (200, 0, 0) cm.
		xform.transform(p3d);
		Converter converter = LU.getConverterTo(p.getUnit());
		return new UnitPoint3D(converter.convert(p3d.x), converter.convert(p3d.y), converter.convert(p3d.z), p.getUnit());
	}
	
	/**
	 * Optimize the geometry with the global shared pool
	 * 
	 * @param geom				Geometry being finalized
	 * @param optimize			Should the geometry be optimized?
	 */
	public static IGeom finalize(IGeom geom, boolean optimize) {
		// Without optimization, the same instance is returned.
		return optimize ? geom.optimize(P3D_POOL) : geom;
	}
	
	/**
	 * Optimize all geometries of the node tree with the global shared pool
	 * 
	 * @param node				Geometry being finalized
	 * @param optimize			Should the geometry be optimized?
	 */
	public static IGeomNode finalize(IGeomNode node, boolean optimize) {
		// Without optimization, the whole tree is returned as it is.
		if (!optimize) {
			return node;
		}
		IGeom geom = node.getLocalGeom();
		// A node without local geometry stays without one.
		IGeom optGeom = (geom == null) ? null : geom.optimize(P3D_POOL);
		List<IGeomNode> children = null;
		// A leaf gets null children rather than an empty list.
		if (!node.isLeaf()) {
			children = new ArrayList<IGeomNode>();
			for (IGeomNode child : node.getChildren()) {
				children.add(finalize(child, true));
			}
		}
		// Each node is rebuilt with its own transform and elements; only the geometry is replaced.
		return GeomNodeUtil.newNode(node.getLocalTransform(), optGeom, node.getLocalElements(), children);
	}
}
