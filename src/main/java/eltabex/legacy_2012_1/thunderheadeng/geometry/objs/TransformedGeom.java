/*
 * Wraps a base geometry with a 4x4 matrix so the base can be queried as if it were placed in outer
 * space, without copying it. World-space inputs such as pick rays, boxes and hull regions are
 * mapped into the base's local space with the inverse matrix. Anything the base reports back, such
 * as hits, primitives and bounding data, is mapped out again with the forward matrix. Chains of
 * nested wrappers are folded into one matrix by collapse before bounding, searching and exploding,
 * and base manipulation handles are wrapped the same way.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ISearchVol;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IManipulatable;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.GeomType;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;
import eltabex.legacy_2012_1.thunderheadeng.util.TaskProgress;

public class TransformedGeom implements IProxyGeom, IManipulatable {
    
    private static final long serialVersionUID = 1L;

    /**
     * Maps base-local coordinates outward; every in-place multiply in this class works on a copy,
     * so the field itself is never changed here.
     */
    public final Matrix4d xform;
    public final IGeom geom;
    
    public TransformedGeom(Matrix4d xform, IGeom geom) {
        this.xform = xform;
        this.geom = geom;
    }
    
    /**
     * Looks up the converted base in the dictionary and rebuilds it with a MatrixXform. A
     * converted plain geometry gets a new node, a converted node is transformed directly, and any
     * other result yields null.
     */
    public Object fromLegacy(LegacyDictionary_2012_1 dict) {
    	Object ngeom = dict.get(geom);
    	thunderheadeng.geometry.objs.transform.ITransform transform =
    		new thunderheadeng.geometry.objs.transform.MatrixXform(xform);
    	if (ngeom instanceof thunderheadeng.geometry.objs.IGeom)
    		return thunderheadeng.geometry.objs.node.GeomNodeUtil.newNode(
    			transform, (thunderheadeng.geometry.objs.IGeom)ngeom);
    	if (ngeom instanceof thunderheadeng.geometry.objs.node.IGeomNode) {
    		thunderheadeng.geometry.objs.node.IGeomNode gnode = (thunderheadeng.geometry.objs.node.IGeomNode)ngeom;
    		thunderheadeng.geometry.objs.transform.TransformInfo ti =
    			transform.getInfo();
    		return gnode.transform(ti);
    	}
    	return null;
    }
    
	public IGeom getBase() {
	    return geom;
	}
	
	/**
	 * Folds nested wrappers: A(Ma) around B(Mb) around C becomes a wrapper of C with Ma·Mb, so a
	 * point p of C goes to Ma·Mb·p, as it would through both layers. The matrix is copied at the
	 * first nested layer only, and with no nesting this object is returned.
	 */
	public TransformedGeom collapse() {
	    Matrix4d lxform = xform;
	    IGeom g = geom;
	    while (g instanceof TransformedGeom) {
	        TransformedGeom tg = (TransformedGeom) g;
	        g = tg.geom;
	        if (lxform == xform) {
	            lxform = new Matrix4d(xform);
	        }
	        lxform.mul(tg.xform);
	    }
	    return g == geom ? this : new TransformedGeom(lxform, g);
	}
	
	/**
	 * An identity matrix adds nothing, so the optimized base is returned bare; otherwise a new
	 * wrapper is built only if optimizing changed the base.
	 */
	public IGeom optimize(IPointOptimizer pool) {
	    IGeom ngeom = geom.optimize(pool);
	    if (GeomConstants.IDENTITY4d.equals(xform)) {
	        return ngeom;
	    }
	    if (ngeom != geom) {
	        return new TransformedGeom(xform, ngeom);
	    }
	    return this;
	}
	
	public AABox getBoundingBox(final AABox aabb) {
	    // note: assume addition of AABox, ISearchVol, and points
	    // to bounding box collector
	    TransformedGeom collapsed = collapse();
	    // This box acts as a collector: the base adds boxes and points to it, and each is mapped
	    // by the collapsed matrix into the caller's aabb, which is what is returned.
	    AABox bb =
	        new AABox() {
	            private static final long serialVersionUID = 8170265483089249418L;

	            public void add(AABox box) {
	                aabb.add(box.transform(collapsed.xform));
	            }
	            public void add(ISearchVol vol) {
	                assert false;
	                aabb.add(vol);
	            }
	            public void addPoint(double x, double y, double z) {
	                Point3d p = new Point3d(x, y, z);
	                collapsed.xform.transform(p);
	                aabb.addPoint(p.x, p.y, p.z);
	            }
	        };
	    collapsed.geom.getBoundingBox(bb);
	    return aabb;
	}
	
	public IDOF getDOF() {
	    return IDOF.FREE;
	}
	
    /**
     * Hands the product incoming·this to the base, so the result carries no wrapper of its own.
     */
    public IGeom transform(Matrix4d xform, IGeom.XformOp op) {
        Matrix4d newXform = new Matrix4d(xform);
        newXform.mul(this.xform);
        return geom.transform(newXform, op);
    }

	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		parentXform = transform(parentXform, xform);
		return geom.isAxisAlignedBlock(parentXform);
	}
	   
	public boolean isShell() {
	    return geom.isShell();
	}
	
	public boolean canExplode() {
	    return true;
	}
	
	public int getNumPrims(int types) {
		return geom.getNumPrims(types);
	}

	/**
	 * Bakes the collapsed matrix into the base with the EXPLODED operation and adds exactly one
	 * piece.
	 */
	public Collection<IGeom> explode(Collection<IGeom> prims) {
	    TransformedGeom collapsed = collapse();
		IGeom xformed = collapsed.geom.transform(
				collapsed.xform, IGeom.XformOp.EXPLODED);
        prims.add(xformed);
        return prims;
	}
	
	
	/**
	 * Copies the parent so the caller's matrix is untouched; a null parent returns xform itself,
	 * not a copy.
	 */
	private static Matrix4d transform(Matrix4d parentXform, Matrix4d xform) {
        if (parentXform == null) {
            return xform;
        }
	    parentXform = new Matrix4d(parentXform);
	    parentXform.mul(xform);
	    return parentXform;
	}
	
	public static TransformedGeom collapse(TransformedGeom geom) {
	    return geom.collapse();
	}
	
	public boolean intersectsBox(
			Object source, IIsectFilter filter, ConvexHull region) {
	    Matrix4d ixform = getInverseXform();
	    region = region.transform(ixform);
	    return geom.intersectsBox(source, filter, region);
	}
	
	public void pickPoints(
	        final IIsectCollector isects, final IIsectFilter filter,
	        Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN,
	        ITest<AABox> tester) {
	    // The ray is taken into local space, and the direction is normalized again because a
	    // scaling matrix changes its length.
	    Matrix4d ixform = getInverseXform();
	    rayBegin = Util3D.xform(ixform, rayBegin);
	    rayEnd = Util3D.xform(ixform, rayEnd);
	    rayDirN = Util3D.xform(ixform, rayDirN);
	    rayDirN.normalize();
        // The base reports hits in local space, so points and primitives are mapped back with the
        // forward matrix before reaching the caller's collector.
        IIsectCollector xformCollector =
            new IIsectCollector() {
                public void add(Object obj, Point3d p, GeomType type, IPrimitive prim) {
                    p = Util3D.xform(TransformedGeom.this.xform, p);
                    prim = prim.transform(TransformedGeom.this.xform);
                    isects.add(obj, p, type, prim);
                }
                public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
                    p = Util3D.xform(TransformedGeom.this.xform, p);
                    prim = prim.transform(TransformedGeom.this.xform);
                    isects.addInfinite(obj, p, type, prim);
                }

                @Override
                public TaskProgress getProgress() {
                    return isects.getProgress();
                }
            };
        // The base tests boxes in its own space while the caller's tester expects outer space, so
        // each box is transformed out first.
        tester = new XformTester(tester, xform);
	    geom.pickPoints(xformCollector, filter, source, rayBegin, rayEnd, rayDirN, tester);
	}
	
	/**
	 * The box is copied before transformEq, which changes it in place, so the box the base passed
	 * in stays as it was.
	 */
	private static class XformTester implements ITest<AABox> {
        private final ITest<AABox> base;
        private final Matrix4d xform;
        
        public XformTester(ITest<AABox> base, Matrix4d xform) {
            this.base = base;
            this.xform = xform;
        }
        
        public Containment test(AABox bb) {
            AABox xformbb = new AABox(bb);
            xformbb.transformEq(xform);
            return base.test(xformbb);
        }
	}
	
    /**
     * Maps each primitive the base marks into outer space before passing it on with its
     * containment.
     */
    private static class XformResult implements IResult<IPrimitive> {
        private final Matrix4d d_xform;
        private final IResult<? super IPrimitive> d_base;
        
        public XformResult(IResult<? super IPrimitive> base, Matrix4d xform) {
            d_xform = xform;
            d_base = base;
        }
        
        public void mark(IPrimitive obj, Containment ctmt) {
            obj = obj.transform(d_xform);
            d_base.mark(obj, ctmt);
        }
    }
	
	/**
	 * Works on a copy; vecmath's invert throws SingularMatrixException when the matrix has no
	 * inverse.
	 */
	public Matrix4d getInverseXform() {
        Matrix4d wlxform = new Matrix4d(xform);
        wlxform.invert();
        return wlxform;
	}
	
    public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
        TransformedGeom collapsed = collapse();
        // Test and result share the collapsed matrix, so boxes are tested and primitives reported
        // in outer space.
        test = new XformTester(test, collapsed.xform);
        result = new XformResult(result, collapsed.xform);
        collapsed.geom.find(test, result);
    }
    
    public void getAll( IResult<? super IPrimitive> result) {
        // Exploded pieces already have the matrix baked in, so their primitives need no further
        // mapping.
        Collection<IGeom> pieces = explode(new ArrayList<IGeom>());
        for (IGeom subGeom : pieces) {
            subGeom.getAll(result);
        }
    }

    /**
     * Each base handle is wrapped so it can be dragged in outer space; a base without handles
     * gives an empty list.
     */
    public Collection<? extends IHandle> generateManipHandles() {
        if (!(geom instanceof IManipulatable)) {
            return Collections.emptyList();
        }
        Collection<? extends IHandle> geomHandles =
            ((IManipulatable) geom).generateManipHandles();
        ArrayList<IHandle> handles = new ArrayList<IHandle>(geomHandles.size());
        for (IHandle handle : geomHandles) {
            handles.add(new Handle(this, handle));
        }
        return handles;
    }
    
    /**
     * getConstraint must run before begin and modify, because it caches the forward and inverse
     * matrices that end clears again. Each edit that yields a geometry replaces d_geom with a new
     * wrapper using the same matrix; any other result keeps the current one.
     */
    private static class Handle implements IHandle {
        private TransformedGeom d_geom;
        private final IHandle d_handle;
        private Matrix4d t_xform;
        private Matrix4d t_invXform;
        
        public Handle(TransformedGeom geom, IHandle handle) {
            d_geom = geom;
            d_handle = handle;
        }
        
        /**
         * Only the wrapped handle is compared, so wrappers around equal base handles are equal
         * even if their geometries differ.
         */
        public boolean equals(Object obj) {
            return obj == this
                || obj instanceof Handle && ((Handle) obj).d_handle.equals(d_handle);
        }
        
        public IGeom getGeom() {
            return new TransformedGeom(d_geom.xform, d_handle.getGeom());
        }
        
        public IIsectFilter getPickFilter() {
            return d_handle.getPickFilter();
        }
        
        public ISnapConstraint getConstraint(Point3d handleLoc) {
            t_invXform = d_geom.getInverseXform();
            t_xform = d_geom.xform;
            handleLoc = Util3D.xform(t_invXform, handleLoc);
            ISnapConstraint constraint = d_handle.getConstraint(handleLoc);
            // The base's constraint is in local space and is mapped out with the forward matrix;
            // null passes through.
            return constraint == null ? constraint : constraint.transform(t_xform);
        }
        
        public void begin(Point3d handleLoc, ISnapConstraint constraint) {
            assert t_invXform != null && t_xform != null;
            handleLoc = Util3D.xform(t_invXform, handleLoc);
            constraint = constraint == null ? constraint : constraint.transform(t_invXform);
            d_handle.begin(handleLoc, constraint);
        }
        
        public Object modify(Point3d newLoc) throws Exception {
            newLoc = Util3D.xform(t_invXform, newLoc);
            Object mod = d_handle.modify(newLoc);
            d_geom = modify(mod);
            return d_geom;
        }
        
        public Object end() {
            d_geom = modify(d_handle.end());
            t_invXform = null;
            t_xform = null;
            return d_geom;
        }
        
        private TransformedGeom modify(Object mod) {
            if (mod instanceof IGeom) {
                return new TransformedGeom(d_geom.xform, (IGeom) mod);
            }
            return d_geom;
        }
    }

}
