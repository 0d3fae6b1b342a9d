// Stand-in for the maker's thunderheadeng geometry library (not available): a vertex of a non-manifold Model, with links to its edges and to the face it sits in alone.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

public class Vertex extends AModelObj
{
	static final long serialVersionUID = 1L;

	public Point3d loc;
	/** Edges that end at this vertex. */
	public List<Edge> edges = new ArrayList<>(2);
	/** The face holding this vertex as a lone-vertex loop, or null. */
	public Face face = null;

	public Vertex( Point3d loc )
	{
		this.loc = loc;
	}

	@Override
	public AABox getBounds()
	{
		AABox bb = new AABox();
		bb.add(loc);
		return bb;
	}

	/**
	 * @return the attribute (e.g. normal and texture coordinate) this vertex has in the given face,
	 * or null if it has none there
	 */
	public Object getFaceAttrib( Face face )
	{
		return face.getVertAttrib(this);
	}

	@Override
	public String toString()
	{
		return String.format("[Vertex] %s", loc);
	}

	/**
	 * The clone shares loc with the original but gets no edges or face; the caller rebuilds topology.
	 */
	@Override
	public Object clone()
	{
		Vertex clone = (Vertex) super.clone();
		clone.edges = new ArrayList<>(edges.size());
		clone.face = null;
		return clone;
	}

	public boolean isConnected()
	{
		return face != null || !edges.isEmpty();
	}

	public void addEdge( Edge edge )
	{
		if (!edges.contains(edge))
			edges.add(edge);
	}
}
