/*
 * Converts between 3D direction vectors and signed axis codes: ±1 is x, ±2 is y and ±3 is z, where
 * the sign gives the direction and 0 means no axis. toFDSVec first snaps a vector to its closest
 * axis and then picks a code, and toWorldVec maps a code back to the shared axis constants.
 */
package eltabex.legacy_2012_1.io.fds.v5.common;

import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;

public class GeomUtil {
    public static int toFDSVec(Vector3d worldVec){
        if(worldVec == null){
            return 0;
        }
        Vector3d axisVec = eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomUtil.getClosestAxis(worldVec);
        // Matching uses ==, so only a result that is the very constant instance maps to a code;
        // any other vector falls through to 0.
        if(axisVec == GeomConstants.VEC3D_XNEG){
            return -1;
        }
        else if(axisVec == GeomConstants.VEC3D_XPOS){
            return 1;
        }
        else if(axisVec == GeomConstants.VEC3D_YNEG){
            return -2;
        }
        else if(axisVec == GeomConstants.VEC3D_YPOS){
            return 2;
        }
        else if(axisVec == GeomConstants.VEC3D_ZNEG){
            return -3;
        }
        else if(axisVec == GeomConstants.VEC3D_ZPOS){
            return 3;
        }
        else{
            return 0;
        }
    }
    
    public static Vector3d toWorldVec(int fdsVec){
        // Code 0 and any value outside -3..3 both give null, so callers must check the result.
        switch(fdsVec){
        case -3:
            return GeomConstants.VEC3D_ZNEG;
        case -2:
            return GeomConstants.VEC3D_YNEG;
        case -1:
            return GeomConstants.VEC3D_XNEG;
        case 0:
            return null;
        case 1:
            return GeomConstants.VEC3D_XPOS;
        case 2:
            return GeomConstants.VEC3D_YPOS;
        case 3:
            return GeomConstants.VEC3D_ZPOS;
        default:
            return null;
        }
    }
}
