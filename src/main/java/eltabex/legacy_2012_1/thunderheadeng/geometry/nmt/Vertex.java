/*
 * A model vertex holding a location plus transient links to its incident edges and owning face;
 * those links are serialized separately through writeTopology and readTopology.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;

public class Vertex extends AModelObj
{
	static final long serialVersionUID = 1L;
	
	public Point3d loc;
	public transient List<Edge> edges = new ArrayList<Edge>(2);
	public transient Face face = null;

	public Vertex(Point3d loc)
	{
		this.loc = loc;
	}

	@Override
	public AABox getBounds()
	{
		return new AABox(loc);
	}

	@Override
	public String toString()
	{
		return String.format("[Vertex] %s", loc.toString());
	}

	@Override
	public Object clone()
	{
		Vertex clone = (Vertex) super.clone();

		// The clone starts with no edges and no face, so isConnected returns false until it is
		// relinked.
		clone.edges = new ArrayList<Edge>(edges.size());
		clone.face = null;

		return clone;
	}

	public boolean isConnected()
	{
		return (face != null || !edges.isEmpty());
	}

	public void addEdge(Edge edge)
	{
		// Duplicate edges, as judged by equals, are ignored.
		if (!edges.contains(edge))
			edges.add(edge);
	}

	@Override
	public void writeTopology(ObjectOutputStream stream) throws IOException
	{
		stream.writeObject(edges);		
		stream.writeObject(face);
	}

	@Override
	public void readTopology(ObjectInputStream stream) throws IOException,	ClassNotFoundException
	{
		// Reads must follow the write order: edges first, then face.
		edges = (List<Edge>) stream.readObject();
		face = (Face) stream.readObject();
	}
}
