// Stand-in for the maker's thunderheadeng geometry library (not available): a face that lies in a plane.
package thunderheadeng.geometry.objs;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

/**
 * A face lying in one plane; the plane's normal follows the face orientation.
 */
public interface IPlanarFace extends IFace
{
	/** @param normalize true for a unit normal in the plane equation */
	public Plane3d getPlane(boolean normalize);

	/** @param normalize true for a unit normal */
	public Vector3d getNormal(boolean normalize);
}
