package eltabex.legacy_2012_1.domain.rasterization;

import eltabex.legacy_2012_1.domain.geom.FDSObject;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Builds the fragments (new model objects) of a rasterized object. Generators that build equal
 * fragments are equal, so the geometry of their sources can be merged.
 */
public interface IFragGenerator<T extends FDSObject> {

	/**
	 * Adjusts a rasterized geometry before it is made into a fragment.
	 */
	public IGeom transformGeom(IGeom geom);

	/**
	 * The display properties of a rasterized face.
	 */
	public IPrimProps generateDisplayProps(FaceProps fprops);

	/**
	 * Builds a fragment from the given geometry, with the given properties for its faces (one for
	 * all faces or one per face).
	 */
	public T generateFrag(IGeom geom, FaceProps[] faceProps);

}
