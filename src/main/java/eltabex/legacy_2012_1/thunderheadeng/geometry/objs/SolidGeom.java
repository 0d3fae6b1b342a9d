package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;

import thunderheadeng.geometry.objs.node.IGeomNode;

/**
 * Indicates that the underlying geometry represents a solid region.  The outside/inside
 * of the object is well-defined (so outward facing normals can be defined).  This class
 * really just acts as a "marker" object - no other work is being done by this class, 
 * aside from checking assumptions (e.g., that the geometry has no surfaces).  It is
 * expected that this class will be used to "wrap" underlying geometry (and so the
 * underlying {@link #getGeom()} will be returned.  The one exception is that, if there
 * is a nested chain of SolidGeom objects (e.g., SolidGeom(SolidGeom(SolidGeom(Box)))
 * the nested chain of {@link IProxyGeom} objects is collapsed so there is just one
 * {@link SolidGeom}.
 */
public class SolidGeom extends AProxyGeom {
	static final long serialVersionUID = 1L;
	
	/**
	 * @param geom  Geometry to mark as a solid (and therefore report an error if it has
	 *              any surfaces)
	 */
	public SolidGeom(IGeom geom) {
		super(geom);
		// Surfaces count as prims of kind 6, and a solid must have none.
		assert(geom.getNumPrims(6) == 0);
	}
	
	/**
	 * Converts to the current SolidGeom using the already-converted wrapped geometry; returns null
	 * if that has no usable conversion.
	 */
	public Object fromLegacy(LegacyDictionary_2012_1 dict) {
		Object ngeom = dict.get(geom);
		if(ngeom instanceof thunderheadeng.geometry.objs.IGeom) {
			return new thunderheadeng.geometry.objs.SolidGeom((thunderheadeng.geometry.objs.IGeom)ngeom);
		}
		else if(ngeom instanceof IGeomNode) {
			IGeomNode node = (IGeomNode) ngeom;
			// A node is flattened into a single local geometry before it is wrapped.
			return new thunderheadeng.geometry.objs.SolidGeom(node.flatten().getLocalGeom());
		}
		else
			return null;
	}
	
	public IProxyGeom collapse() {
		IGeom geom;
		// Unwraps nested SolidGeoms down to the innermost non-solid geometry.
		for(geom = this.geom;geom instanceof SolidGeom;geom = ((SolidGeom)geom).geom);
		// Returns this when nothing was nested, so no new object is allocated.
		return geom == this.geom ? this : new SolidGeom(geom);
	}

	@Override
	protected AProxyGeom replace(IGeom newBaseGeom) {
		return new SolidGeom(newBaseGeom);
	}

	public boolean isShell() { return false; }
}
