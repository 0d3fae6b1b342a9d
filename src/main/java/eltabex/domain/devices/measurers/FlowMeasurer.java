/*
 * Describes a device that measures a gas or solid quantity across an axis-aligned rectangle, with
 * a flow direction of positive, negative or both along the rectangle's normal axis. Geometry is
 * handed out as a FlowMsrGeom, an AARectangle subclass that carries the direction, so a transform
 * can move the rectangle and re-derive the direction together. setGeom reverses this by copying
 * rectangle and direction back under paused updates. A plain AARectangle passed to setGeom changes
 * only the rectangle and keeps the current direction.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.devices.IAARectDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;

/** POJO - TODO show flow dir in display?
 *
 */
public class FlowMeasurer extends AMeasuringDevc implements IAARectDevice {
	static final long serialVersionUID = 1L;

	public static final int FLOWDIR_POS = 0;
	public static final int FLOWDIR_NEG = 1;
	public static final int FLOWDIR_BOTH = 2;

	private AARectangle d_rect;
	private int d_flowDir;

	public FlowMeasurer(String _name, IQuantity _msr, AARectangle _rect, int _flowDir) {
		super(_name, _msr);
		this.d_rect = _rect;
		this.d_flowDir = _flowDir;
	}

	public boolean equals(Object _obj) {
		if(!(_obj instanceof FlowMeasurer)) return false;
		FlowMeasurer flow = (FlowMeasurer) _obj;
		return super.equals(_obj)
				&& this.d_flowDir == flow.d_flowDir
				&& this.d_rect.equals(flow.d_rect);
	}

	/**
	 * Any vector within 1e-9 of a negative unit axis maps to FLOWDIR_NEG. Everything else,
	 * including an off-axis vector such as (0.7, 0.7, 0), maps to FLOWDIR_POS, so this never
	 * yields FLOWDIR_BOTH.
	 */
	private static int toFlowDir(Vector3d _vec) {
		return (_vec.epsilonEquals(GeomConstants.VEC3D_XNEG, 1e-9) ||
				_vec.epsilonEquals(GeomConstants.VEC3D_YNEG, 1e-9) ||
							_vec.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-9))
				? FlowMeasurer.FLOWDIR_NEG : FlowMeasurer.FLOWDIR_POS;
	}

	/**
	 * Picks the unit vector along the rectangle's normal axis. For example, a Y-plane rectangle
	 * with FLOWDIR_NEG gives VEC3D_YNEG. FLOWDIR_BOTH, or an unknown plane, falls through to null,
	 * so callers must exclude BOTH first.
	 */
	private static Vector3d toFlowVec(AARectangle _rect, int _flowDir) {
		switch (_rect.d_plane) {
		case AARectangle.X ://	X axis
			switch (_flowDir) {
			case FlowMeasurer.FLOWDIR_POS :
				return GeomConstants.VEC3D_XPOS;
			case FlowMeasurer.FLOWDIR_NEG :
				return GeomConstants.VEC3D_XNEG;
			default :
				break;
			}
			break;
		case AARectangle.Y ://	Y axis
			switch (_flowDir) {
			case FlowMeasurer.FLOWDIR_POS :
				return GeomConstants.VEC3D_YPOS;
			case FlowMeasurer.FLOWDIR_NEG :
				return GeomConstants.VEC3D_YNEG;
			default :
				break;
			}
			break;
		case AARectangle.Z ://	Z axis
			switch (_flowDir) {
			case FlowMeasurer.FLOWDIR_POS :
				return GeomConstants.VEC3D_ZPOS;
			case FlowMeasurer.FLOWDIR_NEG :
				return GeomConstants.VEC3D_ZNEG;
			default :
				break;
			}
			break;
		}
		return null;
	}

	/**
	 * A display and transform copy of the measurer's rectangle plus its direction. optimize
	 * returns itself, so pooling never discards the direction.
	 */
	private static class FlowMsrGeom extends AARectangle {
		private static final long serialVersionUID = 2650183771693314825L;
		public final int flowDir;
		public FlowMsrGeom(AARectangle _baseRect, int _flowDir) {
			super (_baseRect.d_plane, _baseRect.d_planeVal,
					_baseRect.d_minx, _baseRect.d_miny, _baseRect.d_maxx, _baseRect.d_maxy, _baseRect.flipped);
			this.flowDir = _flowDir;
		}
		public FlowMsrGeom optimize(HashPool<Point3d> _pool) {return this;}
		public IDOF getDOF() {
			return IDOF.ALIGNED;
	}
		/* (non-Javadoc)
		 * @see thunderheadeng.geometry.objs.AARectangle#transform(thunderheadeng.geometry.objs.transform.TransformInfo, int)
		 */
		@Override
		public IPolygon transform(TransformInfo _ti, int _options) {
			// Returning this for an identity transform keeps the same object and skips rebuilding.
			if(_ti.isIdentity()) return this;

			// assumes changing dir ok
			Matrix4d xform = _ti.getMatrix();
			// Only the two bounding-box corners are transformed and a new axis-aligned rectangle
			// is built from them. Under a rotation that is not a multiple of 90 degrees, the
			// result is the axis-aligned rectangle spanned by those two points, not a rotated
			// shape.
			AABox bb = new AABox();
			getBoundingBox(bb);
			Point3d p1 = Util3D.xform(xform, bb.getMin());
			Point3d p2 = Util3D.xform(xform, bb.getMax());
			AARectangle newRect = AARectangle.construct(p1, p2, 1e-9, false);

			int newFlowDir = this.flowDir;
			// BOTH has no vector (toFlowVec would return null), so it is carried over unchanged. A
			// single direction is pushed through the same matrix and snapped back to POS or NEG.
			if(this.flowDir != FlowMeasurer.FLOWDIR_BOTH) {
				Vector3d flowVec = FlowMeasurer.toFlowVec(this, this.flowDir);
				flowVec.normalize();
				flowVec = Util3D.xform(xform, flowVec);
				newFlowDir = FlowMeasurer.toFlowDir(flowVec);
			}
			// The new rectangle's plane comes from the transformed corners, and the direction sign
			// from the transformed vector. Together they describe the moved measurer.
			return new FlowMsrGeom(newRect, newFlowDir);
		}
	}

	public AARectangle getRect() { return this.d_rect;	}
	public void setRect(AARectangle _rect) {
		this.d_rect = _rect;
		changedEvt();
	}

	public int getFlowDir() {
		return this.d_flowDir;
	}
	public void setFlowDir(int _flowDir) {
		this.d_flowDir = _flowDir;
		changedEvt();
	}


	public static QuantityType[] getQuantityTypes() {
		return new QuantityType[] {QuantityType.GAS, QuantityType.SOLID};
	}
	public static long getOutputType() {return 2L;}
	public static Predicate<Quantity> getQuantityFilter() {
		return new QuantityUtil.TypeFilter(FlowMeasurer.getOutputType(), FlowMeasurer.getQuantityTypes());
	}

	//-----------------------------------------------------------------------
	private static final IPrimProps s_primProps =
		new IPrimProps.Face(new Color(1f, 1f, 0f, 0.5f), null, 0);

	@Override public DisplayGeom getDisplayGeom(IDisplayProps _drawProps) {
		return new DisplayGeom(getGeom(), FlowMeasurer.s_primProps);
	}

	//-----------------------------------------------------------------------

	@Override
	public IGeomNode getGeom() { return GeomNodeUtil.newNode(getFlowGeom()); }
	/**
	 * Builds a fresh geometry object on every call from the current rectangle and direction.
	 */
	public IGeom getFlowGeom() { return new FlowMsrGeom(this.d_rect, this.d_flowDir); }
	@Override
	public void setGeom(IGeomNode _geom) { setGeom(_geom.flatten().getLocalGeom()); }
	public void setGeom(IGeom _geom) {
		if(_geom instanceof FlowMsrGeom) {
			FlowMsrGeom f = (FlowMsrGeom) _geom;
			// Pausing makes the rectangle and direction changes, each of which fires changedEvt,
			// be reported as a single update when resumed. The rectangle is rebuilt as a plain
			// AARectangle so the stored field does not hold the FlowMsrGeom subclass.
			pauseUpdates();
			setRect(new AARectangle(f.d_plane, f.d_planeVal, f.d_minx, f.d_miny, f.d_maxx, f.d_maxy, f.flipped));
			setFlowDir(f.flowDir);
			resumeUpdates();
		} else if(_geom instanceof AARectangle) {
			setRect((AARectangle)_geom);
		}
	}

	//-----------------------------------------------------------------------

}
