package eltabex.io.fds.v7.common;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;

/**
 * A utility class that is used to map the Eltabex geometry and math constants 
 * to FDS geometry and math constants and vice versa.
 */
public class GeomUtil {

    /**
     * Converts a vector in the form of a Vector3d into a vector in the form of
     * an int that is used by FDS.
     * 
     * @param worldVec The Vector3d to convert.
     * @return Returns a vector in the form of an int that is used by FDS.
     */
    public static int toFDSVec(Vector3d worldVec) {

        // A null vector maps to 0, which toWorldVec turns back into null.
        if (worldVec == null) {
            return 0;
        }

        // Snaps any direction to one axis, for example (0.2, -0.9, 0.1) becomes negative Y, giving
        // -2.
        worldVec = thunderheadeng.geometry.objs.GeomUtil.getClosestAxis(worldVec);

        // The comparisons use identity, so they only match when getClosestAxis returns these
        // shared constants; an equal but separate instance falls through to 0.
        if (worldVec == GeomConstants.VEC3D_XNEG) {
            return -1;
        } else if (worldVec == GeomConstants.VEC3D_XPOS) {
            return 1;
        } else if (worldVec == GeomConstants.VEC3D_YNEG) {
            return -2;
        } else if (worldVec == GeomConstants.VEC3D_YPOS) {
            return 2;
        } else if (worldVec == GeomConstants.VEC3D_ZNEG) {
            return -3;
        } else if (worldVec == GeomConstants.VEC3D_ZPOS) {
            return 3;
        }

        return 0;
    }

    /**
     * Converts a FDS-style int vector into a Vector3d.
     * 
     * @param fdsVec The FDS-style int vector to convert.
     * @return The Vector3d representation of the specified FDS-style vector.
     */
    public static Vector3d toWorldVec(int fdsVec) {

        // The magnitude selects the axis, 1 for X, 2 for Y and 3 for Z, and the sign gives the
        // direction; any other value returns null.
        switch (fdsVec) {

            case -1:
                return GeomConstants.VEC3D_XNEG;
            case 1:
                return GeomConstants.VEC3D_XPOS;

            case -2:
                return GeomConstants.VEC3D_YNEG;
            case 2:
                return GeomConstants.VEC3D_YPOS;

            case -3:
                return GeomConstants.VEC3D_ZNEG;
            case 3:
                return GeomConstants.VEC3D_ZPOS;

            default:
                return null;
        }
    }
}
