package eltabex.domain.view;

import java.awt.Color;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;

public class CameraState extends AViewGeomProp<CameraRecord>
{
	static final long serialVersionUID = 1L;

	public CameraState(CameraRecord record)
	{
		super(record);
	}
	
	@Override
	public CameraState clone()
	{
		return (CameraState) super.clone();
	}

	@Override
	public void setGeom(IGeomNode geom)
	{
		setGeom(geom.flatten().getLocalGeom());
	}
	
	public void setGeom(IGeom geom)
	{
		// A CameraGeom replaces the whole record; a bare Point only moves the camera, keeping its
		// orientation. Other geometry types are ignored.
		if (geom instanceof CameraGeom)
		{
			set(((CameraGeom) geom).record);
		}
		else if (geom instanceof Point)
		{
			Point p = (Point) geom;
			// Translating by the offset from the current location to the point moves loc and ref
			// together, so the view direction is kept.
			Vector3d moveDir = Util3D.vector(get().loc, p.loc);
			ITransform xform = TransformUtil.translate(moveDir.x, moveDir.y, moveDir.z);
			CameraGeom newGeom = getCameraGeom().transform(xform.getInfo(), 1);
			setGeom(newGeom);
		}
	}

	@Override
	public IGeomNode getGeom() { return GeomNodeUtil.newNode(getCameraGeom()); }
	
	/**
	 * Wraps the current record on every call, so returned geometry is never cached.
	 */
	private CameraGeom getCameraGeom() { return new CameraGeom(get()); }
	
	public CameraRecord getCameraRecord() { return getCameraGeom().record; }
	
	public ViewMode getViewMode()
	{
		// An orthographic frustum means the 2D mode; every other frustum counts as 3D.
		return (get().frustum instanceof OrthoCamera.FrustumRecord)? ViewMode.MV_2D : ViewMode.MV_3D;
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return new DisplayGeom(getGeom(), new IPrimProps.Vertex(Color.GREEN, 10));
	}
	
	/**
	 * Identity comparison: two cameras with equal records are still distinct objects.
	 */
	@Override
	public boolean isEquiv(Object obj) { return this==obj; }
	
	private static class CameraGeom extends Point
	{
		private static final long	serialVersionUID	= -2076150722662797833L;
		
		public final CameraRecord record;
		
		public CameraGeom(CameraRecord record)
		{
			super(record.loc);
			this.record = record;
		}
		
		@Override
		public CameraGeom optimize(IPointOptimizer pool)
		{
			Point3d loc = pool.getExisting(record.loc),
					ref = pool.getExisting(record.ref);
			// Returns this when both pooled points are the same instances already held, avoiding a
			// new record.
			if (loc==record.loc && ref==record.ref) return this;
			CameraRecord rec = new CameraRecord(loc, ref, record.up, record.zoom,
					record.zoomLoc, record.near, record.far, record.frustum);
			return new CameraGeom(rec);
		}
		
		@Override
		public CameraGeom transform(TransformInfo ti, int options)
		{
			// An identity transform returns this unchanged, with no new record.
			if (ti.isIdentity()) return this;
			ITransform.ITransformer xform = ti.getTransformer();
			Point3d loc = xform.transformNew(record.loc),
					ref = xform.transformNew(record.ref);
			Vector3d up = xform.transformNew(record.up),
					view = Util3D.vector(loc, ref),
					right = Util3D.cross(view, up);
			// re-orthogonalize the up vector against the transformed view direction
			up.cross(right, view);
			// If up collapses to near zero length (view parallel to up), the transform is dropped
			// and this is returned unchanged.
			double upLen = Util3D.safeNormalize(up, 1e-06);
			if (upLen==0) return this;
			return new CameraGeom(new CameraRecord(loc, ref, up, record.zoom,
					record.zoomLoc, record.near, record.far, record.frustum));
		}
	}
}
