package eltabex.legacy_2012_1.domain;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.geom.IGeomSource;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.ICurve;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IProxyGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPropsSrc;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.PropsBuilder;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Geometry utility functions.
 *
 */
public class GeomUtil {
	/**
	 * Returns new bounding box.
	 * @param geomObj
	 * @return new bounding box.
	 */
	public static AABox getBounds(IGeom geomObj) {
		// getBoundingBox fills the box passed in, so each call gets a fresh box that the caller
		// may change freely.
		AABox bounds = new AABox();
		geomObj.getBoundingBox(bounds);
		return bounds;
	}

	/**
	 * Returns the bounding box of the geom source.
	 * @param geomObj
	 * @return the bounding box.
	 */
	public static AABox getBounds(IGeomSource geomObj) {
		return geomObj.getBounds();
	}

	/**
	 * Computes the union of the bounding boxes of the given geom sources.
	 * @param geomObjs
	 * @return the bounds.
	 */
	public static AABox getBounds(Collection<? extends IGeomSource> geomObjs) {
		// Starts from an empty box and grows it by each source; an empty collection returns the
		// empty box unchanged.
		AABox bounds = new AABox();
		for(IGeomSource src : geomObjs) {
			bounds.add(src.getBounds());
		}
		return bounds;
	}

	/**
	 * @return new unit bounding box.
	 */
	public static UnitAABox getUnitBounds(IGeomSource geomObj) {
		// Wraps the raw box in the length unit Geometry.LU, so the result carries units.
		return new UnitAABox(getBounds(geomObj), Geometry.LU);
	}

	/**
	 * @param geomObj
	 * @return new unit bounding box.
	 */
	public static UnitAABox getUnitBounds(IGeom geomObj) {
		return new UnitAABox(getBounds(geomObj), Geometry.LU);
	}

	/**
	 * Checks if the surfaces are all the same (this includes if they're all null).
	 * @param surfs
	 * @return true if they are all the same (or all null.)
	 */
	public static boolean isUniform(Surface[] surfs) {
		// An empty array counts as not uniform, although the loop below would pass it.
		if( surfs.length == 0 ) return false;
		Surface base = surfs[0];
		for(int i=1; i<surfs.length; i++) {
			// Compares by reference, so two distinct but equivalent surfaces make the array
			// non-uniform; all null entries count as uniform.
			if( surfs[i] != base ) return false;
		}
		return true;
	}

	/**
	 * Checks if the color is all the same.
	 * @param colors
	 * @return true if they are all the same.
	 */
	public static boolean isUniform(Color[] colors) {
		if( colors.length == 0 ) return false;
		Color base = colors[0];
		for(int i=1; i<colors.length; i++) {
			// Compares by value through theUtil.equal, unlike the surface check, so equal colours
			// built separately still count as uniform.
			if( !theUtil.equal(base, colors[i]) ) return false;
		}
		return true;
	}

	/**
	 * Converts all faces in the given geometry to curves representing their outlines.
	 * Also the output is a lightweight object since all properties are per face
	 * and they need not be duplicated per primitive.
	 * @param dispGeom
	 * @return the outlines.
	 */
	public static DisplayGeom convertToOutline(DisplayGeom dispGeom) {
		// Each pair holds an outline curve and the index of the face it came from, used below to
		// look up that face's properties.
		List<Pair<ICurve,Integer>> outlines = eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomUtil.getFaceOutlines(dispGeom.geom);
		
		List<IGeom> resultGeom = new ArrayList<IGeom>(outlines.size());
		PropsBuilder resultProps = new PropsBuilder();
		for(int i=0; i<outlines.size(); i++) {
			Pair<ICurve,Integer> pair = outlines.get(i);
			IPrimProps props = dispGeom.props.get(pair.v2.intValue());
			resultGeom.add(pair.v1);
			// Properties are added in the same order as resultGeom, so the curve at index i keeps
			// the properties of its source face.
			resultProps.add(props, false);
		}
		IPropsSrc props = resultProps.finalizeProps();
		GeomGroup group = new GeomGroup(resultGeom);
		// The texture coordinates are passed on unchanged from the input geometry.
		return new DisplayGeom(group, dispGeom.texuv, props);
	}
	
	/**
	 * @param geom
	 * @return true if the geometry is primarily composed of culling objects.
	 */
	public static boolean isCullGeom(IGeom geom) {
		// An axis-aligned box is the base culling object; proxies are unwrapped and groups must be
		// culling objects in every child.
		if( geom instanceof AABoxGeom ) return true;
		if( geom instanceof IProxyGeom ) {
			return isCullGeom( ((IProxyGeom)geom).getBase() );
		}
		if( geom instanceof GeomGroup ) {
			GeomGroup gg = (GeomGroup)geom;
			for(IGeom child : gg.children) {
				if( !isCullGeom(child) ) return false;
			}
			// An empty group counts as culling geometry because no child fails the test.
			return true;
		}
		
		return false;
	}
	
	/**
	 * Converts the given face to a list of (triangular) polygons.
	 * @param face
	 * @param errorTol
	 * @param triangulateIfHoles
	 * @return the polygons.
	 */
	public static List<IPolygon> toPolys(IFace face, double errorTol, boolean triangulateIfHoles) {
		List<IPolygon> polys = new ArrayList<IPolygon>();
		toPolys(face, errorTol, triangulateIfHoles, polys);
		return polys;
	}
		
	/**
	 * Appends to the given list rather than replacing it, so results from several faces can be
	 * gathered into one list.
	 */
	public static void toPolys(IFace face, double errorTol, boolean triangulateIfHoles, List<IPolygon> polys) {
		// A polygon is kept as is unless triangulateIfHoles is set and it has more than one loop,
		// meaning it has holes.
		if( face instanceof IPolygon && (!triangulateIfHoles || ((IPolygon)face).getNumLoops() <= 1 ) ) {
			IPolygon poly = (IPolygon)face;
			polys.add( poly );
			return;
		}
		
		// Any other face, or a polygon with holes when triangulateIfHoles is set, is split into
		// triangles within errorTol.
		polys.addAll( eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomUtil.getTriangles(errorTol, face) );
	}
}
