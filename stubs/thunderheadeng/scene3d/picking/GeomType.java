// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): the kinds of geometry a pick or snap can hit.
package thunderheadeng.scene3d.picking;

public enum GeomType {
	VERTEX(false),        // a vertex of a curve or mesh
	EDGE(false),          // an edge of a curve or mesh
	FACE(false),          // a face
	FACE_VERTEX(false),   // the vertices of a face
	FACE_EDGE(false),     // the edges of a face
	VOLUME(false),        // a volumetric section
	FACE_CENTROID(true);  // the centre of a face, computed rather than part of the geometry

	/** True for snap locations computed from the geometry rather than lying on its elements. */
	public final boolean isCalculated;

	private GeomType(boolean isCalculated) {
		this.isCalculated = isCalculated;
	}
}
