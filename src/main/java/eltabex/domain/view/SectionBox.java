/*
 * Holds the geometry of a view's section box along with a display color, which defaults to green,
 * and builds an outline mesh for drawing it. The geometry is read and replaced through the
 * inherited get and set, so replacing it with an equal value fires no event.
 */
package eltabex.domain.view;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.INamed;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class SectionBox extends AViewGeomProp<IGeom> implements INamed
{
	static final long serialVersionUID = 1L;
	
	private Color d_color;
	
	public SectionBox(IGeom geom)
	{
		super(geom);
		// This check runs only when assertions are enabled.
		assert geom.getNumPrims(1) <= 6;
		d_color = Color.GREEN;
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Falls back to green when the stream carries no color.
		if (d_color==null) d_color = Color.GREEN;
	}
	
	public Color getColor() { return d_color; }
	
	public void setColor(Color color)
	{
		d_color = color;
		changedEvt();
	}

	@Override
	public String getName() { return Intl.intl("Section Box"); }

	@Override
	public void setName(String id) { }
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		IPrimProps eprops = new IPrimProps.Edge(d_color, 2, 0xf0f0, 0);
		List<Point3d> verts = new ArrayList<>();
		List<Integer> ixes = new ArrayList<>();
		// Joins the segment meshes of all face outlines into one mesh. Each outline's indices are
		// shifted by the number of vertices already collected, so if the first outline has 5
		// vertices, index 0 of the second becomes 5.
		for (Pair<ICurve,Integer> edge : GeomUtil.getFaceOutlines(get()))
		{
			Mesh segments = edge.v1.getSegments(props.getCurveError());
			int offset = verts.size();
			verts.addAll(Arrays.asList(segments.vertices));
			for (int i : segments.indices) ixes.add(i+offset);
		}
		Mesh result = new Mesh(theUtil.toArray(verts, Point3d.class), theUtil.toIntArray(ixes),
				(byte) 1);
		return new DisplayGeom(GeomNodeUtil.newNode(result), eprops);
	}

	@Override
	public void setGeom(IGeomNode geom) { setGeom(geom.flatten().getLocalGeom()); }
	
	public void setGeom(IGeom geom) { set(geom); }

	@Override
	public IGeomNode getGeom() { return GeomNodeUtil.newNode(getBoxGeom()); }
	
	public IGeom getBoxGeom() { return get(); }

	@Override
	public boolean isEquiv(Object obj) { return this==obj; }
}
