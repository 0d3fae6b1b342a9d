// Stand-in for the maker's thunderheadeng geometry library (not available): maps the vertices, edges and faces of a Model to their copies while it is cloned.
package thunderheadeng.geometry.nmt;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Identity maps from originals to copies, so equal-looking but distinct objects stay separate.
 */
class CloneMap
{
	final Map<Vertex, Vertex> verts = new IdentityHashMap<>();
	final Map<Edge, Edge> edges = new IdentityHashMap<>();
	final Map<Face, Face> faces = new IdentityHashMap<>();

	Vertex get( Vertex vert )
	{
		return verts.get(vert);
	}

	Edge get( Edge edge )
	{
		return edges.get(edge);
	}

	Face get( Face face )
	{
		return faces.get(face);
	}
}
