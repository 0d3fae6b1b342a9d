/*
 * Pairs a vertex array with an int triangle array, storing both references as given.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.nmt;

import javax.vecmath.Point3d;

public class Triangulation
{
	final public Point3d[] verts;
	final public int[] tris;
	
	public Triangulation(Point3d[] verts, int[] tris)
	{
		this.verts = verts;
		this.tris = tris;
	}
}
