package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;

//
//   Representation of a perspective camera.
//
//
public class PerspectiveCamera extends Camera
{
    private static final long serialVersionUID = 7202473711234151243L;

    private static final double s_maxFOVRad = 2.9845130209103035; // Near 170 deg.
    
    private static final double s_minFarClip = 10000.0;
    private static final double s_maxNearClip = 0.1;
    
    private double d_resetFovRad;
    private double d_fovRad;
    
    
    private PerspectiveCamera() {
        
    }
    
    /** Construct perspective camera defined at the given position pointed
        in the direction of 'ref' (all in their world representations)
        with near/far clip planes set to the specified values. */
    public PerspectiveCamera(Point3d pos, Point3d ref, Vector3d up, 
            double near, double far, double fovDeg)
    {
        super(pos, ref, up, near, far);
        
        // Converts degrees to radians; 90 deg gives about 1.5708. The value is kept as the reset
        // FOV so reset() can restore it after later changes to d_fovRad.
        d_resetFovRad = fovDeg * Math.PI / 180.0;
        d_fovRad = d_resetFovRad;
        
        nativeConstructed(PerspectiveCamera.class);
    }
    
    @Override
    public void writeNativeData(INativeStream writer) {
        super.writeNativeData(writer);
        
        // Fields are written after the base camera data, so the FOV is the last value in the
        // stream and the reading side must expect it in that position.
        writer.writeDouble(d_fovRad);
    }
    
    @Override
    public Class resolveNativeClass() {
        return PerspectiveCamera.class;
    }

    @Override
    public Camera createCopyCam() {
        // Uses the private no-argument constructor, then copies state from this camera with
        // setCopyCam.
        PerspectiveCamera cam = new PerspectiveCamera();
        cam.setCopyCam(this);
        return cam;
    }
    
    /** Set this camera's field of view in radians */
    public void setFOV(double fov) {
        // Sets both the current and the reset FOV, so a later reset() keeps this value instead of
        // returning to the FOV passed to the constructor.
        d_resetFovRad = fov;
        d_fovRad = fov;
        markDirty();
    }

    /** Get this camera's field of view in radians */
    public double getFOV() {
        return d_fovRad;
    }
    
    protected double getMinZoom() {
        return 0.25;
    }
    
    
    /** Force the view of desiredLocation to use the z-depth of refPoint */
    protected Point3d constrainPointToView(Point3d refPoint, Point3d desiredLocation)
    {
        Point3d refLocV = worldToView(refPoint);
        Point3d desiredLocV = worldToView(desiredLocation);

        // Only depth is replaced; the view-space x and y of the desired point are kept.
        desiredLocV.z = refLocV.z;

        return viewToWorld(desiredLocV);
    }

    /** Given a view distance, return the screen representation
        where a screen Z-value of zero represents the near-clipping
        plane, and a screen Z-value of one represents the far-clipping plane */
    protected double calcScreenZValue(double distFromCamera)
    {
        final double invfmn = 1.0 / (getFarClip() - getNearClip());
        // a and b are the usual perspective-matrix depth terms, with invfmn = 1/(far - near); for
        // example near 1 and far 3 give invfmn 0.5, a -2 and b -3.
        final double a = -(getFarClip() + getNearClip()) * invfmn;
        final double b = -2.0 * getNearClip() * getFarClip() * invfmn;
        final double view = -a - b / -distFromCamera;
        // Maps the normalized depth from the range [-1, 1] onto [0, 1].
        return view * 0.5 + 0.5;
    }
    
    @Override
    public AABox ensureValidForReset(AABox bb, double maxVal) {
        return bb.ensureValidSize(maxVal, 1.0e-6);
    }

    // Size of the view spanned by the field of view at the camera distance
    @Override
    public double getSubjectSize() {
        // Arc-length approximation: an FOV of 1 rad at distance 10 gives a size of 10.
        return d_fovRad * getDistance();
    }
    

    @Override
    public void reset(Vector3d viewDir, Vector3d upDir, AABox bb, int screenWidth, int screenHeight) {
        super.reset(viewDir, upDir, bb, screenWidth, screenHeight);
        
        // The view and up vectors must be perpendicular to within 1e-4 rad.
        assert Math.abs(viewDir.angle(upDir) - Math.PI / 2) <= 1.e-4;
        
        // Restores the FOV saved by the constructor or by setFOV.
        d_fovRad = d_resetFovRad;
        
        double size = bb.getMin().distance(bb.getMax());
        
        // Find the distance at which the object exactly fills
        // the screen vertically
        double halfSize = 0.5 * size;
        
        Point3d center = new Point3d();
        center.add(bb.getMin(), bb.getMax());
        center.scale(0.5);
        
        // The bounding box diagonal is treated as a sphere; the distance makes that sphere fit the
        // FOV. A diagonal of 10 with an FOV of 60 deg gives 5 / sin(30 deg) = 10.
        double dist = halfSize / Math.sin(getFOV() * 0.5);

        Vector3d eyeOffset = new Vector3d(viewDir);
        // viewDir may be of any length; it is normalized so that only dist sets the offset.
        eyeOffset.normalize();
        eyeOffset.scale(dist);

        Point3d eye = new Point3d();
        eye.sub(center, eyeOffset);

        // Set the position and center of view of the camera.
        setPosition(eye);
        setReference(center);
        setUpVector(upDir);

        // Clip planes are set after the position, because the fit depends on where the eye is.
        fitClipping(bb);
        markDirty();
    }
    
    @Override
    public Vector3d getViewVector(Point3d reference) {
        Vector3d view = new Vector3d();
        // The returned vector is not normalized; its length is the distance from the eye to the
        // reference point.
        view.sub(reference, getPosition());
        return view;
    }


    @Override
    public CameraRecord capture() {
        // The FOV is stored in the record's extra field, and apply() reads it back from there.
        return new CameraRecord(getPosition(), getReference(), getUpVector(),
            getZoom(), getZoomLoc(), getNearClip(), getFarClip(),
            getFOV());
    }


    @Override
    public void apply(CameraRecord cc) {
        // Updates are paused so the base state and the FOV change are applied as one update.
        pauseUpdates();
        
        super.apply(cc);
        // setFOV also overwrites the reset FOV with the captured value.
        setFOV(cc.extra);
        
        resumeUpdates();
    }
    
    
}
