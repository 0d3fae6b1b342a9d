// Stand-in for the maker's CAD import/export library (thunderheadeng.cad, not available): reads only
// Wavefront OBJ files; IGeomImportSession reads one CAD file into a tree of named geometry nodes.
package thunderheadeng.cad.in;

import java.io.IOException;
import java.util.List;
import java.util.function.BiFunction;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Reads the geometry of one file.
 */
public interface IGeomImportSession
{
	/** Import option: the length unit the imported geometry is given in. */
	IPropertySet.Prop<Unit> DST_LENGTH_UNIT = new IPropertySet.Prop<Unit>("IGeomImportSession.DST_LENGTH_UNIT", SI.METER);

	/**
	 * Reads the file.
	 *
	 * @param matFactory makes the material for a material name and its attributes (null: faces get
	 * no material)
	 * @param warnings receives the problems that did not stop the import (may be null)
	 * @return the top nodes, in the units of the file
	 */
	List<Node> read(BiFunction<String, IMatAttrs, IMaterial> matFactory, WarningReport<Warning> warnings)
		throws IOException;

	/** What the file tells about a node besides its geometry. */
	class NodeProps
	{
		private final BIMType d_bimType;

		public NodeProps(BIMType bimType)
		{
			d_bimType = bimType;
		}

		public BIMType getBIMType()
		{
			return d_bimType;
		}
	}

	/**
	 * A node of the file's scene tree: its own geometry (DisplayGeom.EMPTY if none) and children,
	 * both placed by transform in the parent's space.
	 */
	class Node
	{
		public final String name;
		public final ITransform transform;
		public final DisplayGeom dg;
		public final NodeProps props;
		public final List<Node> children;

		public Node(String name, ITransform transform, DisplayGeom dg, NodeProps props, List<Node> children)
		{
			this.name = name;
			this.transform = transform;
			this.dg = dg;
			this.props = props;
			this.children = children;
		}
	}
}
