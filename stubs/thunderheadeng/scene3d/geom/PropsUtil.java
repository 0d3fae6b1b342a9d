// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): helpers for display properties.
package thunderheadeng.scene3d.geom;

import java.util.Collection;

import thunderheadeng.geometry.objs.node.IGeomNode;

/** Helpers for display properties. */
public class PropsUtil
{
	/** Adds the materials that the properties of the geometry's primitives refer to. */
	public static void getReferencedMaterials(IGeomNode geom, IPropsSrc props, Collection<? super IMaterial> result)
	{
		int numPrims = geom.getNumPrims(7);
		for (int m = 0; m < numPrims;) {
			IPrimProps p = props.get(m);
			if (p != null && p.getMaterial() != null)
				result.add(p.getMaterial());
			m += Math.max(1, props.getUniformCount(m, numPrims - m));
		}
	}
}
