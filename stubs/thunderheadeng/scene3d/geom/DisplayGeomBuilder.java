// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): builds display geometry piece by piece (geometry, properties and per-primitive elements).
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.IPropertySet;

/** Collects geometry pieces with their properties and elements into one display geometry. */
public class DisplayGeomBuilder
{
	private final List<IGeom> d_geoms = new ArrayList<>();
	private final PropsBuilder d_props = new PropsBuilder();
	private final ElementsBuilder d_elems = new ElementsBuilder();

	/** The finished geometry: one node holding all pieces as its local geometry. */
	public static class Result
	{
		public final IGeomNode node;
		public final IPropsSrc props;

		Result(IGeomNode node, IPropsSrc props)
		{
			this.node = node;
			this.props = props;
		}

		public DisplayGeom toDisplay()
		{
			return new DisplayGeom(node, props);
		}
	}

	/** Adds a piece whose primitives all have the given properties. */
	public void add(IGeom geom, IPrimProps props, IPropertySet elements)
	{
		add(geom, new UniformProps(props), elements);
	}

	/**
	 * Adds a piece.
	 * @param props    the properties of the piece's primitives
	 * @param elements the per-primitive elements of the piece
	 */
	public void add(IGeom geom, IPropsSrc props, IPropertySet elements)
	{
		int numPrims = geom.getNumPrims(7);
		d_geoms.add(geom);
		d_props.add(props, numPrims);
		d_elems.addRange(elements, 0, numPrims);
	}

	public Result finish()
	{
		IGeomNode node = GeomNodeUtil.newNode(GeomUtil.group(d_geoms), d_elems.finish());
		return new Result(node, d_props.finalizeProps());
	}
}
