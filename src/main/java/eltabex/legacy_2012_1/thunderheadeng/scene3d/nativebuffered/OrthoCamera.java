package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;

/**
 * Orthographic camera.  Parallel projection is used to map world objects to
 * the screen.  For this reason, object distance from camera has no effect on 
 * perceived object size.  
 * 
 * World height is measured at the reference point along the camera's
 * screen-perpendicular up axis.
 */
public class OrthoCamera extends Camera
{
	private static final long serialVersionUID = -7514484926758313826L;
	
	private double d_height;
	
	/**
	 * Used only by createCopyCam, which fills the state from another camera.
	 */
	private OrthoCamera(){ }
	public OrthoCamera
	(
		Point3d pos, Point3d ref, Vector3d up,
		double near, double far,
		double worldHeight
	)
	{
		super(pos,ref,up,near,far);
		d_height = worldHeight;
		nativeConstructed(OrthoCamera.class);
	}
	
	@Override public void writeNativeData(INativeStream writer)
	{
		super.writeNativeData(writer);
		writer.writeDouble(d_height);
	}
	
	@Override public Class resolveNativeClass(){ return OrthoCamera.class; }
	
	@Override public Camera createCopyCam(){
		OrthoCamera cam = new OrthoCamera();
		cam.setCopyCam(this);
		return cam;
	}
	
	public void setWorldHeight(double worldHeight){ d_height = worldHeight; markDirty(); }
	public double getWorldHeight(){ return d_height; }
	
	@Override protected Point3d constrainPointToView
	(
		Point3d refPoint, Point3d desiredLocation
	)
	{
		// move desired location in camera view direction, so the point falls
		// at the same distance from the camera as the reference position
		
		Point3d camLoc = getPosition();
		Vector3d viewDir = getViewVector(); viewDir.normalize();
		
		
		//get distance of reference point from camera's view plane
		Vector3d camToRef = new Vector3d();
		camToRef.sub(refPoint,camLoc);
		double refDistFromCamPlane = viewDir.dot(camToRef);
		
		//get distance of desired point from camera's view plane
		Vector3d camToDesired = new Vector3d();
		camToDesired.sub(desiredLocation,camLoc);
		double desiredDistFromCamPlane = viewDir.dot(camToDesired);
		
		//move desired point in camera view direction to get at correct depth
		double moveDist = refDistFromCamPlane - desiredDistFromCamPlane;
		
		// Shifts the point along the view direction, not toward the camera, so its screen position
		// stays the same under parallel projection.
		Point3d constrainedLoc = new Point3d(viewDir);
		constrainedLoc.scale(moveDist);
		constrainedLoc.add(desiredLocation);
		return constrainedLoc;

	}
	
	@Override protected double calcScreenZValue(double distFromCamera)
	{
		//linear depth mapping between the clip planes, scaled into [0,1]
		double invfmn = 1.0/(getFarClip() - getNearClip());
		// Maps the near plane to 0 and the far plane to 1, e.g. near 0 and far 10 give 0.0 at
		// distance 0 and 1.0 at distance 10.
		double slope = 2.0*invfmn;
		double offset = -(getFarClip() + getNearClip())*invfmn;
		double view = slope*distFromCamera + offset;
		return view*0.5 + 0.5;
	}
	
	@Override public double getSubjectSize(){ return d_height; }
	
	@Override public void reset
	(
		Vector3d viewDir,
		Vector3d upDir,
		AABox bb,
		int screenWidth, int screenHeight
	)
	{
		//put the camera on the view vector for the bounding box,
		//at some distance proportional to bounding box's dimensions.
		
		//for orthographic camera, visible world height is fitted to the
		//given bounding box transformed into the camera view frame.
		
		super.reset(viewDir,upDir,bb,screenWidth,screenHeight);
		
		//get bounding vectors of the box
		Point3d min = bb.getMin();
		Point3d max = bb.getMax();
		
		//get corner points for the box
		Point3d[] points=
		{
			new Point3d(min.x,min.y,min.z),
			new Point3d(min.x,min.y,max.z),
			new Point3d(min.x,max.y,min.z),
			new Point3d(min.x,max.y,max.z),
			new Point3d(max.x,min.y,min.z),
			new Point3d(max.x,min.y,max.z),
			new Point3d(max.x,max.y,min.z),
			new Point3d(max.x,max.y,max.z),
		};
		
		//transform the box corners into the camera's local frame:
		// x and y span the screen, -z is the depth along the view direction
		Matrix3d xform = getLocalTransformLHR();
		
		Point3d tMin = new Point3d(Double.MAX_VALUE,Double.MAX_VALUE,Double.MAX_VALUE);
		Point3d tMax = new Point3d(-Double.MAX_VALUE,-Double.MAX_VALUE,-Double.MAX_VALUE);
		for(int m=0; m<8; ++m)
		{
			// Transforms the corners in place, so the points array holds local-frame coordinates
			// afterward.
			xform.transform(points[m]);
			
			if(points[m].x < tMin.x) tMin.x = points[m].x;
			if(points[m].x > tMax.x) tMax.x = points[m].x;
			
			if(points[m].y < tMin.y) tMin.y = points[m].y;
			if(points[m].y > tMax.y) tMax.y = points[m].y;
			
			// Depth is negated z, so tMin.z and tMax.z are the nearest and farthest distances
			// along the view.
			if(-points[m].z < tMin.z) tMin.z = -points[m].z;
			if(-points[m].z > tMax.z) tMax.z = -points[m].z;
		}
		
		Vector3d diag = new Vector3d();
		diag.sub(tMax,tMin);
		
		// A box flat in x gives diag.x of zero and an infinite or NaN aspect.
		double boundsAspect = diag.y/diag.x;
		double screenAspect = (double)screenHeight/(double)screenWidth;
		
		//if bounds have a larger y/x aspect than screen, use height-y to fit vertically,
		// otherwise use the width-x to fit horizontally
		double orthoScale = 1.0;
		if(boundsAspect >= screenAspect) orthoScale = diag.y;
		else orthoScale = diag.x*screenAspect;
		
		//apply a small buffer
		orthoScale *= 1.1;
		
		Point3d boundsCenter = new Point3d();
		boundsCenter.add(min,max); boundsCenter.scale(0.5);
		Vector3d viewVec = getViewVector(); viewVec.normalize();
		
		//position camera relative to bounds center along the view vector,
		// far enough back to clear the bounds in depth and in screen extent
		double scale =
			Math.max
			(
				diag.z*0.5 + 10.0,
				Math.sqrt(diag.x*diag.x + diag.y*diag.y)
			);
		
		Point3d camLoc = new Point3d();
		camLoc.scale(scale,viewVec);
		camLoc.sub(boundsCenter,camLoc);
		
		setWorldHeight(orthoScale);
		setPosition(camLoc);
		setReference(boundsCenter);
		fitClipping(bb);
	}
	
	@Override public Vector3d getViewVector(Point3d reference)
	{
		//view vector the same for all reference points in ortho cam
		return getViewVector();
	}
	
	@Override public CameraRecord capture()
	{
		return new CameraRecord
		(
			getPosition(),
			getReference(),
			getUpVector(),
			getZoom(),
			getZoomLoc(),
			getNearClip(),
			getFarClip(),
			getWorldHeight()
		);
	}
	@Override public void apply(CameraRecord cc)
	{
		// Pausing stops the parent state and the world height from each sending a separate update.
		pauseUpdates();
		super.apply(cc);
		// The ortho camera stores its world height in the record's extra field, matching capture.
		setWorldHeight(cc.extra);
		resumeUpdates();
	}
}
