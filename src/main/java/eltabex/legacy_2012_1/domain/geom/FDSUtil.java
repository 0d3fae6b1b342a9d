package eltabex.legacy_2012_1.domain.geom;

import java.util.ArrayList;
import java.util.List;

import eltabex.legacy_2012_1.domain.rasterization.FDSObjectRasterization;
import eltabex.legacy_2012_1.domain.rasterization.FDSRasterization;
import eltabex.legacy_2012_1.domain.rasterization.FaceProps;
import eltabex.legacy_2012_1.geom.IPyroDisplayProps;
import eltabex.legacy_2012_1.geom.TexCoordGenerator;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.PropsBuilder;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

/**
 * Helpers shared by the FDS objects.
 */
public class FDSUtil {

	/**
	 * The display of the object as the given rasterizer would write it to FDS, or null when there
	 * is no rasterizer or it does not rasterize the object.
	 *
	 * @param texOrigin the single TexOrigin value used for all parts of the output.
	 */
	public static DisplayGeom getRastDisplay(IPyroDisplayProps dispProps, FDSObject obj, TexOrigin texOrigin) {
		// Null means this object is not rasterized, while EMPTY below means it was rasterized but
		// produced nothing.
		if (dispProps == null || dispProps.getRasterizer() == null ||
				!dispProps.getRasterizer().shouldRasterize(obj)) {
			return null;
		}
		final FDSRasterization rast = dispProps.getRasterizer();
		final FDSObjectRasterization objRast = rast.rasterize(obj);
		if (objRast == null) {
			return DisplayGeom.EMPTY;
		}
		// Sized for one entry per geometry piece. The pieces keep the rasterizer's order.
		final List<IGeom> geoms = new ArrayList<IGeom>(objRast.geoms.length);
		final PropsBuilder propsBuilder = new PropsBuilder();
		for (Pair<IGeom,FaceProps[]> pair : objRast.geoms) {
			geoms.add(pair.v1);
			// A single FaceProps covers every face of the geometry; otherwise there is one entry
			// per face in order.
			if (pair.v2.length == 1) {
				// The count getNumPrims(1) is the number of faces that this single display entry
				// spans.
				propsBuilder.add(objRast.fragGen.generateDisplayProps(pair.v2[0]), pair.v1.getNumPrims(1));
			} else {
				// The array length is taken as the face count here. A length that differs from
				// getNumPrims(1) would shift the props of every later geometry against its faces.
				for (FaceProps prop : pair.v2)
					propsBuilder.add(objRast.fragGen.generateDisplayProps(prop));
			}
		}
		// The geoms are grouped in the same order as the props, so face indices line up.
		final IGeom geom = new GeomGroup(geoms);
		// Every part of the group shares the one texOrigin, and texture coordinates are generated
		// over the whole grouped geometry.
		return new DisplayGeom(geom, new TexCoordGenerator(geom, texOrigin), propsBuilder.finalizeProps());
	}
}
