/*
 * Keeps a camera's settings as an editable view property, so the camera can be moved like any
 * other geometry. Geometry requests are answered with a CameraGeom, a point at the camera location
 * that also carries the whole CameraRecord. Edits arrive as transformed CameraGeoms, whose records
 * replace the stored one, or as plain points, which are turned into a translation of the current
 * camera. Transforming a CameraGeom rebuilds the up vector so that it stays perpendicular to the
 * view direction.
 */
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

public class CameraState extends AViewGeomProp<CameraRecord> {
	static final long serialVersionUID = 1;
	
	public CameraState(CameraRecord value) {
		super(value);
	}
	
	@Override
	public CameraState clone() {
		return (CameraState) super.clone();
	}
	
	@Override
	public void setGeom(IGeomNode geom) {
		setGeom(geom.flatten().getLocalGeom());
	}

	public void setGeom(IGeom geom) {
		// CameraGeom extends Point, so this test has to come before the Point test; otherwise a
		// camera geometry would be handled as a bare point and only translated. Geometry of any
		// other type is ignored.
		if (geom instanceof CameraState.CameraGeom) { 
			CameraState.CameraGeom cg = (CameraState.CameraGeom) geom;
			// Sets the parameters of the camera -- does not modify by given proportion
			set(cg.record);
		} else if (geom instanceof Point) {
			// Convenience behavior - if a PointGeom
			Point p = (Point) geom;
			
			// Translate start to the given location
			Vector3d moveDir = Util3D.vector(get().loc, p.loc);
			ITransform xform = TransformUtil.translate(moveDir.x, moveDir.y, moveDir.z);
			// The translation moves loc and ref by the same offset, and the result goes back
			// through setGeom into the CameraGeom branch above.
			CameraState.CameraGeom newGeom = getCameraGeom().transform(xform.getInfo(), 1);
			setGeom(newGeom);
		}
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getCameraGeom());
	}

	private CameraGeom getCameraGeom() {
		return new CameraGeom(get());
	}
	
	public CameraRecord getCameraRecord() {
		// The record passed to the CameraGeom constructor is stored as is, so this returns the
		// same object as get().
		return getCameraGeom().record;
	}

	public ViewMode getViewMode() {
		// An orthographic frustum means a 2D view; every other frustum type is reported as 3D.
		return get().frustum instanceof OrthoCamera.FrustumRecord ? ViewMode.MV_2D : ViewMode.MV_3D;
	}

	@SuppressWarnings("deprecation")
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(
			getGeom(), new IPrimProps.Vertex(Color.GREEN, 10));
	}
	
	@Override
	public boolean isEquiv(Object obj) {
		// Only identity counts as equivalent; two camera states with equal settings are not
		// treated as equivalent.
		return this == obj;
	}
	
	private static class CameraGeom extends Point {
		private static final long serialVersionUID = -2076150722662797833L;
		
		public final CameraRecord record;
		
		public CameraGeom(CameraRecord record) {
			super(record.loc);
			this.record = record;
		}
		
		@Override
		public CameraState.CameraGeom optimize(IPointOptimizer pool) {
			Point3d newLoc = pool.getExisting(record.loc);
			Point3d newRef = pool.getExisting(record.ref);
			// Identity tests: if the pool already hands back these exact point objects, nothing is
			// rebuilt. The other record fields are shared with the new record unchanged.
			if ((newLoc == record.loc) && (newRef == record.ref)) {
				return this;
			} else {
				CameraRecord rec = new CameraRecord(
					newLoc, newRef, 
					record.up, 
					record.zoom, record.zoomLoc,
					record.near, record.far,
					record.frustum);
				return new CameraState.CameraGeom(rec);
			}
		}
		
		@Override
		public CameraState.CameraGeom transform(TransformInfo ti, int options) {
			if (ti.isIdentity()) {
				return this;
			}
			
			ITransform.ITransformer xform = ti.getTransformer();
			Point3d loc = xform.transformNew(record.loc);
			Point3d ref = xform.transformNew(record.ref);
			Vector3d up = xform.transformNew(record.up);			

			// Fix up vector
			Vector3d view = Util3D.vector(loc, ref);
			// Crossing view with up and then right with view leaves up perpendicular to view. For
			// view (1,0,0) and up (1,1,0): right = (0,0,1), up becomes (0,1,0), and normalizing
			// gives length 1.
			Vector3d right = Util3D.cross(view, up);
			up.cross(right, view);
			double upLen = Util3D.safeNormalize(up, 1.0e-6); // don't do anything in the case of too small vector.
	
			// A length of 0 means the rebuilt up vector was too short to normalize, as when up is
			// parallel to the view (up (2,0,0) with view (1,0,0) gives right = 0). The camera is
			// then left unchanged.
			if (upLen == 0.0) {
				return this;
			}

			return new CameraState.CameraGeom(
					new CameraRecord(
						loc, ref, 
						up, 
						record.zoom, record.zoomLoc, 
						record.near, record.far,
						record.frustum));
		}
	}
}
