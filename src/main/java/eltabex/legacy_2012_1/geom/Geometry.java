package eltabex.legacy_2012_1.geom;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPointOptimizer;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.PoolOptimizer;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;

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
	public static final UnitPoint3D UP3D_ZERO = new UnitPoint3D(0, 0, 0, SI.METER);
	/** Tolerance used for triangulation of curved geometries such as spheres and cylinders */
	public static final double TRIANGULATE_TOL = 0.1;
	/** Tolerance used when generating line segments for curves */
    public static final double CURVE_TOL = 0.01;

    /**
     * Global optimization pool that can be used across multiple PrimGroups
     * Optimizations from each geometric primative type can be applied across the scene
     */
    public static final IPointOptimizer P3D_POOL = new PoolOptimizer();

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
    			// Z is the only remaining constant, so the default branch stands for Z.
    			default:
    				loc = p.z;
    		}
    		return new UnitDouble(loc, LU);
    	}
    	
    	public Vector3d toVec() {
    		switch(this) {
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
     * @return 					The transformed point, if the desired unit isn't the internal unit, it is converted back when returned
     */
    public static UnitPoint3D xform(Matrix4d xform, UnitPoint3D p) {
    	Point3d p3d = p.getPoint3dValue(LU);
    	// The point is copied out in meters and transformed there, so the matrix translation is
    	// always read as meters whatever unit the point came in.
    	xform.transform(p3d);
    	// Converts the result back so the caller gets the same unit it passed in, e.g. a point in
    	// millimeters stays in millimeters.
    	Converter converter = LU.getConverterTo(p.getUnit());
    	return new UnitPoint3D(converter.convert(p3d.x), converter.convert(p3d.y), converter.convert(p3d.z), p.getUnit());
    }
    
    /**
     * Optimize the geometry with a global shared pool
     * 
     * @param geom				Geometry being finalized
     * @param optimize			Should the geometry be optimized?
     */
    public static IGeom finalize(IGeom geom, boolean optimize) {
    	// All optimized geometry shares the one static pool, so points from different prim types
    	// and groups can be merged across the scene.
    	return optimize ? geom.optimize(P3D_POOL) : geom;
    }
}
