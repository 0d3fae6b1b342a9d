/*
 * Holds one immutable camera pose: eye location, reference point, up vector, zoom and zoom
 * location, near and far values, and one extra scalar. slerp blends two records by a fraction t
 * into a new record. equals compares every field exactly, and hashCode mixes the same fields so
 * that equal records hash alike.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.Util2D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Represents a possible camera transform
 */
public class CameraRecord implements Serializable {
    private static final long serialVersionUID = 1;

    public final Point3d        loc;
    public final Point3d        ref;
    public final Vector3d       up;
    public final double         zoom;
    public final Point2d        zoomLoc;
    public final double         near;
    public final double         far;
    public final double         extra;

    public CameraRecord(
                Point3d         loc,
                Point3d         ref,
                Vector3d        up,
                double          zoom,
                Point2d         zoomLoc,
                double          near,
                double          far,
                double          extra)
    {
        // The vecmath arguments are copied, so later changes to the caller's objects do not alter
        // this record.
        this.loc = new Point3d(loc);
        this.ref = new Point3d(ref);
        this.up = new Vector3d(up);
        this.zoom = zoom;
        this.zoomLoc = new Point2d(zoomLoc);
        this.near = near;
        this.far = far;
        this.extra = extra;
    }

    public CameraRecord slerp(CameraRecord ct, double t)
    {
        final Point3d newRef;
        final Point3d newLoc;

        // When both records aim at nearly the same reference point (within 1e-9), the camera
        // orbits that point. Otherwise both points move along straight lines.
        if( ref.epsilonEquals(ct.ref, 1e-9) ) {
            final Vector3d vec1 = Util3D.vector(loc, ref);
            final Vector3d vec2 = Util3D.vector(ct.loc, ct.ref);

            final double dist1 = vec1.length();
            final double dist2 = vec2.length();

            // same target: orbit around it, interpolating direction and distance
            newRef = ct.ref;
            // The direction is slerped and then rescaled to the lerped distance, so the camera
            // swings around the target rather than cutting across it. For example, dist1 = 2,
            // dist2 = 4 and t = 0.5 give a length of 3.
            final Vector3d vect = Util3D.slerp(vec1, vec2, t);
            {
                vect.normalize();
                vect.scale(theUtil.lerp(dist1, dist2, t));
            }
            // The new location is derived from the shared target and the rescaled vector, so the
            // view keeps aiming at ct.ref.
            newLoc = Util3D.sub(newRef, vect);
        }
        else {
            newLoc = Util3D.lerp(loc, ct.loc, t);
            newRef = Util3D.lerp(ref, ct.ref, t);
        }

        // The slerped up vector is usually not perpendicular to the new view direction, so it is
        // corrected below.
        Vector3d newUp = Util3D.slerp(up, ct.up, t);

        // make up orthogonal to the new view direction
        final Vector3d newView = Util3D.vectorN(newLoc, newRef);
        {
            // Crossing twice gives the part of newUp that is perpendicular to newView, and
            // normalize then sets its length to one.
            final Vector3d right = Util3D.cross(newView, newUp);
            newUp = Util3D.cross(right, newView);
            newUp.normalize();
        }
        // The remaining scalar fields and the zoom location are interpolated with the same t.
        return new CameraRecord(
                newLoc,
                newRef,
                newUp,
                theUtil.lerp(zoom, ct.zoom, t),
                Util2D.lerp(zoomLoc, ct.zoomLoc, t),
                theUtil.lerp(near, ct.near, t),
                theUtil.lerp(far, ct.far, t),
                theUtil.lerp(extra, ct.extra, t)
            );
    }

    /**
     * Doubles are compared with ==, so 0.0 equals -0.0, and a NaN field makes a record unequal
     * even to an equal copy of itself.
     */
    public boolean      equals(Object obj) {
        if( obj==this ) return true;

        if( !(obj instanceof CameraRecord) )
            return false;

        final CameraRecord cc = (CameraRecord)obj;
        return zoom==cc.zoom &&
                near==cc.near &&
                far==cc.far &&
                extra==cc.extra &&
                zoomLoc.equals(cc.zoomLoc) &&
                loc.equals(cc.loc) &&
                ref.equals(cc.ref) &&
                up.equals(cc.up);
    }

    public int          hashCode() {
        // The fields are folded in with the usual multiply-by-31 scheme, in the same set that
        // equals compares.
        int h = hash(zoom);
        h = 31*h + hash(near);
        h = 31*h + hash(far);
        h = 31*h + hash(extra);
        h = 31*h + zoomLoc.hashCode();
        h = 31*h + loc.hashCode();
        h = 31*h + ref.hashCode();
        h = 31*h + up.hashCode();
        return h;
    }

    private static int  hash(double d) {
        // 0.0 and -0.0 compare equal with ==, so both hash alike.
        final long bits = d==0.0 ? 0L : Double.doubleToLongBits(d);
        return (int)(bits ^ (bits >>> 32));
    }
}
