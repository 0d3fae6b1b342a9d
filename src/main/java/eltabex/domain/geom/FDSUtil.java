package eltabex.domain.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.geom.IPyroDisplayProps;
import eltabex.geom.TexCoordGenerator;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.ElementUniform;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.CachedSupplier;
import thunderheadeng.util.Pair;

public class FDSUtil {
	
	/** @param texOrigin the single TexOrigin value used for all objects in the output. */
	public static DisplayGeom getRastDisplay(IPyroDisplayProps dispProps, FDSObject obj, TexOrigin texOrigin) {
		// Null means this object is not rasterized, while EMPTY below means it was rasterized but
		// produced nothing.
		if (dispProps == null || dispProps.getRasterizer() == null ||
				!dispProps.getRasterizer().shouldRasterize(obj)) {
			return null;
		}
		FDSRasterization rast = dispProps.getRasterizer();
		FDSObjectRasterization objRast = rast.rasterize(obj);
		if (objRast == null) {
			return DisplayGeom.EMPTY;
		}
		List<IGeom> geoms = new ArrayList<>(objRast.geoms.length);
		PropsBuilder propsBuilder = new PropsBuilder();
		for (Pair<IGeom,FaceProps[]> pair : objRast.geoms) {
			geoms.add(pair.v1);
			// A single FaceProps covers every triangle face of the geometry, so it is added once
			// with a face count; otherwise there is one entry per face in order.
			if (pair.v2.length == 1) {
				IPrimProps prop = objRast.fragGen.generateDisplayProps(pair.v2[0]);
				int numFaces = pair.v1.getNumPrims(1);	// Uses TRI_FACES
				propsBuilder.add( prop, numFaces );
			}
			else {
				// need per-face prop.
				for (FaceProps prop : pair.v2) {
					propsBuilder.add( objRast.fragGen.generateDisplayProps(prop) );
				}
			}
		}
		IPropsSrc props = propsBuilder.finalizeProps();
		// The geoms are grouped in the same order as the props, so face indices line up.
		IGeom geom = new GeomGroup(geoms);
		
		IGeomNode node = GeomNodeUtil.newNode(geom);
		IElemSource<Point2d> texGen = (IElemSource) TexCoordGenerator.newGenerator(node, texOrigin);
		node = node.initUVElements(texGen);
		
		return new DisplayGeom( node, props );
	}



	/** Return 'c' if non-null, else base the color on the surface. */
	public static Color resolveObstPropColor(Color c, Surface s) {
		if (c == null && s != null) {
			return s.getColor();
		}
		return c;
	}
	

	/** Construct face props from obst props.
	 *	@param color null means the surface color is used
	 *	@param surf  the surface; null means color is used.
	 */
	public static IPrimProps.Face newObstFaceProps( Color color, Surface surf, int options ) {
		assert color != null || surf != null;
		
		color = resolveObstPropColor(color,surf);
		// Surfaces without an appearance fall back to the resolved color; the asserts require one
		// of the two to remain.
		if (surf != null && surf.getAppearance() == null) {	// fixup for surf-only appearances.
			surf = null;
		}
		assert color != null || surf   != null;
		
		return new IPrimProps.Face(color, surf, options);
	}
	
	
	
	public static boolean isDefaultTexMapper(IElemSource<Point2d> mapper) {
		// A uniform mapper wrapping NO_UV also counts as the default.
		return mapper == Elements.NO_UV ||
				(mapper instanceof ElementUniform && mapper.getPrimSource(0) == Elements.NO_UV);
	}
	
	/** @return the default element UV mapper (a designated "null" object) for use in an OBST */
	public static IElemSource<Point2d> getDefaultTexMapper() {
		return Elements.NO_UV;
	}
	
	/** @return the default named set (a designated "null" object) for use in an OBST */
	public static Map<String,IElemSource<Point2d>> getDefaultTexMapperSets()	{
		return Collections.emptyMap();
	}


	/** @return an "actually usable" texture mapper description for the *primary* displayed UV set in an OBST */
	public static IElemSource<Point2d> getUsableTexMapperPrim( IGeomNode geom, TexOrigin origin ) {
		return (IElemSource) TexCoordGenerator.newGenerator(geom,origin);
	}

	/** @return "geom" with all NO_UV map elements replaced by the "usable" default mapper. */
	public static IGeomNode finalizeUVElements(IGeomNode geom, TexOrigin origin) {
		// The usable mapper is built lazily and at most once, and only if some element needs it.
		final CachedSupplier<IElemSource<Point2d>> defMapper = new CachedSupplier<>( () -> getUsableTexMapperPrim(geom, origin) );
		IGeomNode result = geom;
		result = result.applyUVElements((uvset,ix,oldEl) -> oldEl == Elements.NO_UV ? defMapper.get() : oldEl);
		
		// Also fills UV sets that have no elements of their own.
		result = result.applyDefaultUVElements( defMapper );
		
		return result;
	}
}
