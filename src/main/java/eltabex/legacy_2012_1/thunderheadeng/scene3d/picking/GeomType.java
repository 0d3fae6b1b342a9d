package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

public enum GeomType {
	VERTEX,       // a triangle mesh vertex
	EDGE,         // a triangle mesh edge
	FACE,         // a single simplex of a triangle mesh
	/**
	 * Each shared vertex of the face is reported once.
	 */
	FACE_VERTEX,  // the vertices of a triangle face (not repeating vertices)
	FACE_EDGE,    // the edges of a triangle face
	VOLUME,       // a volumetric section
}
