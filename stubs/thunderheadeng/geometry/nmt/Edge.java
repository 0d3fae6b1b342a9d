// Stand-in for the maker's thunderheadeng geometry library (not available): a straight, undirected edge of a non-manifold Model and the faces that use it.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/**
 * Geometric edge (without direction): the straight segment from v1 to v2.
 */
public class Edge extends AModelObj
{
	static final long serialVersionUID = 1;

	/** Endpoints; EdgeUse.orient == true runs from v1 to v2. */
	public Vertex v1, v2;

	/** Faces attached to this edge, in no specific order. */
	public List<Face> faces = new ArrayList<>(3);

	public Edge( Vertex v1, Vertex v2 )
	{
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public AABox getBounds()
	{
		AABox bb = new AABox();
		bb.add(v1.loc);
		bb.add(v2.loc);
		return bb;
	}

	/** @return the point at parameter t, 0 at v1 and 1 at v2 */
	public Point3d get( double t )
	{
		Point3d p = new Point3d();
		p.interpolate(v1.loc, v2.loc, t);
		return p;
	}

	/** @return the parameter in [0,1] of the point of the edge closest to p */
	public double getClosestT( Point3d p )
	{
		return NmtUtil.closestTOnSeg(v1.loc, v2.loc, p);
	}

	@Override
	public String toString()
	{
		return String.format("[Edge] %s -> %s", v1.loc, v2.loc);
	}

	/**
	 * The endpoints are remapped and the face list starts empty, to be rebuilt.
	 */
	Edge clone( CloneMap cloneMap )
	{
		Edge clone = (Edge) clone();
		clone.v1 = cloneMap.get(v1);
		clone.v2 = cloneMap.get(v2);
		clone.faces = new ArrayList<>(faces.size());
		return clone;
	}

	public boolean isConnected()
	{
		return !faces.isEmpty();
	}

	/** Removes only the vertex-to-edge links. */
	public void clearConnections()
	{
		v1.edges.remove(this);
		v2.edges.remove(this);
	}

	public void buildConnections()
	{
		v1.addEdge(this);
		v2.addEdge(this);
	}

	public void addFace( Face face )
	{
		if (!faces.contains(face))
			faces.add(face);
	}
}
