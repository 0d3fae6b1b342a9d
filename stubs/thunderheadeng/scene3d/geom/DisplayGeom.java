// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): geometry ready for display: a geometry tree with the display properties of its primitives.
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A geometry tree and the display properties of its primitives (in the tree's primitive order). */
public class DisplayGeom
{
	/** No geometry, with the default properties (one uniform entry). */
	public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.EMPTY_NODE, new UniformProps(IPrimProps.DEF).subset(0, 1));

	public final IGeomNode node;
	public final IPropsSrc props;

	public DisplayGeom(IGeomNode node, IPropsSrc props)
	{
		this.node = node;
		this.props = props;
	}

	/** Constructs with the same properties for every primitive. */
	public DisplayGeom(IGeomNode node, IPrimProps props)
	{
		this(node, new UniformProps(props));
	}

	public DisplayGeom(IGeom geom, IPropsSrc props)
	{
		this(GeomNodeUtil.newNode(geom), props);
	}

	/** Constructs with the same properties for every primitive. */
	public DisplayGeom(IGeom geom, IPrimProps props)
	{
		this(GeomNodeUtil.newNode(geom), new UniformProps(props));
	}

	/** @return the geometry moved by the transform, with the same properties. */
	public DisplayGeom transform(TransformInfo ti)
	{
		return new DisplayGeom(node.transform(ti), props);
	}
}
