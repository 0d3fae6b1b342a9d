// Stand-in for the maker's thunderheadeng geometry library (not available): one oriented use of an Edge in a face loop.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Vector3d;

/**
 * An Edge with an orientation. Immutable: reverse() gives a new use.
 */
public class EdgeUse implements Serializable
{
	static final long serialVersionUID = 1;

	public final Edge edge;
	public final boolean orient;

	public EdgeUse( Edge edge, boolean orient )
	{
		this.edge = edge;
		this.orient = orient;
	}

	public Vertex v1()
	{
		return orient ? edge.v1 : edge.v2;
	}

	public Vertex v2()
	{
		return orient ? edge.v2 : edge.v1;
	}

	/**
	 * @return the unit tangent at trim parameter t, pointing from v1() to v2(); edges are straight,
	 * so it is the same for every t
	 */
	public Vector3d getTangent( double t )
	{
		Vector3d tan = new Vector3d();
		tan.sub(v2().loc, v1().loc);
		double len = tan.length();
		if (len > 0)
			tan.scale(1.0 / len);
		return tan;
	}

	public EdgeUse reverse()
	{
		return new EdgeUse(edge, !orient);
	}

	EdgeUse clone( CloneMap cloneMap )
	{
		return new EdgeUse(cloneMap.get(edge), orient);
	}

	@Override
	public String toString()
	{
		return "[EdgeUse] " + orient + ": " + edge.v1 + " -> " + edge.v2;
	}
}
