/*
 * Static helpers over the geometry layer: bounding boxes for one or many geometry sources,
 * optionally tagged with Geometry.LU as a UnitAABox; uniformity checks on per-face surface and
 * color arrays; and conversion of display geometry and faces into outline curves or polygons. The
 * helpers keep no state. The actual outline and triangle work is done by the geometry package's
 * own GeomUtil, and these methods reshape its results into display groups and polygon lists.
 */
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

public class GeomUtil {
	/**
	 * Fills a fresh AABox through the geometry's out-parameter, so the caller owns the returned
	 * box.
	 */
	public static AABox getBounds(IGeom geomObj) {
		AABox bounds = new AABox();
		geomObj.getBoundingBox(bounds);
		return bounds;
	}
	public static AABox getBounds(IGeomSource geomObj) {
		return geomObj.getBounds();
	}
	/**
	 * Grows one box by each source's bounds in turn; an empty collection returns the untouched new
	 * AABox.
	 */
	public static AABox getBounds(Collection<? extends IGeomSource> geomObjs) {
		AABox bounds = new AABox();
		for (IGeomSource src : geomObjs) {
			bounds.add(src.getBounds());
			}
		return bounds;
	}
	
	/**
	 * Wraps the raw bounds with Geometry.LU as the unit, so the box carries its length unit.
	 */
	public static UnitAABox getUnitBounds(IGeomSource geomObj) {
		return new UnitAABox(getBounds(geomObj), Geometry.LU);
	}
	
	public static UnitAABox getUnitBounds(IGeom geomObj) {
		return new UnitAABox(getBounds(geomObj), Geometry.LU);
	}

	/**
	 * Identity test: true only when every element is the same Surface object as the first. An
	 * empty array counts as not uniform, and a single element counts as uniform.
	 */
	public static boolean isUniform(Surface[] surfs) {
		if (surfs.length == 0)
			return false;
		Surface base = surfs[0];
		for (int i = 1; i < surfs.length; ++i) {
			if (surfs[i] != base)
				return false;
			}
		return true;
		}
	
	/**
	 * Unlike the Surface overload, colors are compared with theUtil.equal rather than identity, so
	 * distinct Color objects can still count as uniform.
	 */
	public static boolean isUniform(Color[] colors) {
		if (colors.length == 0)
			return false;
		Color base = colors[0];
		for (int i = 1; i < colors.length; ++i) {
			if (!theUtil.equal(base, colors[i]))
				return false;
			}
		return true;
		}

	/**
	 * Each outline curve comes paired with an index into the source props, and that index picks
	 * the primitive properties added to a new builder. Curve i in the result group therefore lines
	 * up with props entry i. Texture coordinates are passed through unchanged.
	 */
	public static DisplayGeom convertToOutline(DisplayGeom dispGeom) {
		List<Pair<ICurve, Integer>> outlines = eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomUtil.getFaceOutlines(dispGeom.geom);
		List<IGeom> resultGeom = new ArrayList(outlines.size());
		PropsBuilder resultProps = new PropsBuilder();

		for (int i = 0; i < outlines.size(); ++i) {
			Pair<ICurve, Integer> pair = outlines.get(i);
			IPrimProps props = dispGeom.props.get(pair.v2);
			resultGeom.add(pair.v1);
			resultProps.add(props, false);
			}
		
		IPropsSrc props = resultProps.finalizeProps();
		GeomGroup group = new GeomGroup(resultGeom);
		return new DisplayGeom(group, dispGeom.texuv, props);
		}

	
	/**
	 * Recursive: box geometry qualifies, a proxy is judged by its base, and a group qualifies only
	 * if all its children do, so an empty group returns true. Any other type returns false.
	 */
	public static boolean isCullGeom(IGeom geom) {
		if (geom instanceof AABoxGeom)
			return true;
		if (geom instanceof IProxyGeom)
			return isCullGeom(((IProxyGeom)geom).getBase());
		if (geom instanceof GeomGroup) {
			for (IGeom child : ((GeomGroup)geom).children) {
				if (!isCullGeom(child))
					return false;
				}
			return true;
			}
		return false;
		}


	public static List<IPolygon> toPolys(IFace face, double errorTol, boolean triangulateIfHoles) {
		List<IPolygon> polys = new ArrayList();
		toPolys(face, errorTol, triangulateIfHoles, polys);
		return polys;
		}
	
	/**
	 * Appends to the caller's list without clearing it. A polygon is kept whole unless
	 * triangulation is requested and it has more than one loop; non-polygon faces are always
	 * triangulated at errorTol.
	 */
	public static void toPolys(IFace face, double errorTol, boolean triangulateIfHoles, List<IPolygon> polys) {
		if (face instanceof IPolygon) {
			IPolygon poly = (IPolygon) face;
			if (!triangulateIfHoles || poly.getNumLoops() <= 1) {
				polys.add(poly);
				return;
				}
			}
		// else
		polys.addAll(eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomUtil.getTriangles(errorTol, face));
		}
	}
