// Stand-in for the maker's thunderheadeng geometry library (not available): receives the primitives found inside a picking region.
package thunderheadeng.geometry.objs;

import thunderheadeng.scene3d.picking.GeomType;

/**
 * Receives the hits of a box (region) pick: the picked object, the kind of geometry hit and the
 * index of the primitive in its geometry (-1 if unknown).
 */
public interface IBoxCollector
{
	public void add(Object obj, GeomType type, int primIx);
}
