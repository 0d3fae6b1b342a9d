// Stand-in for the outside viewer's loader API (not available): a piece of geometry: a group,
// a transformed geometry, a mesh, a box, a polygon, a polyline or a point.
package pyroloader;

import java.util.Collection;

public interface IPyroGeom
{
	/** Minimum and maximum corners. */
	PyroPoint3d[] getBoundingBox();

	int getNumPrims();

	/** Members of a group, else null. */
	Collection<? extends IPyroGeom> getChildren();

	/** The untransformed geometry of a transformed one, else null. */
	IPyroGeom getBaseGeom();

	/** Row-major 4x4 transform of a transformed geometry, else null. */
	double[] getTransform();

	/** Primitive type of a mesh (1 to 4), else 0. */
	int getSubType();

	/** Mesh vertices, else null. */
	PyroPoint3d[] getVerts();

	/** Mesh indices, else null. */
	int[] getIndices();

	/** Minimum and maximum corners of a box, else null. */
	PyroPoint3d[] getCorners();

	/** Face order of a box. */
	short getFaceSwizzle();

	/** True if the faces of a box wind clockwise. */
	boolean isCW();

	/** Loops of a polygon, else null. */
	PyroPoint3d[][] getLoops();

	/** Points of a polyline, else null. */
	PyroPoint3d[] getPoints();

	/** Location of a point, else null. */
	PyroPoint3d getLocation();
}
