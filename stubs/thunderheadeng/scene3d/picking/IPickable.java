// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): an object that can be hit by ray and box picks.
package thunderheadeng.scene3d.picking;

import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;

/**
 * Camera picking interface for identifying the objects hit by a pick ray or a pick region.
 */
public interface IPickable {

	/** Default display properties of picked geometry. */
	public static final IPropsSrc DEF_PROPS = new UniformProps(IPrimProps.DEF);

	/** Bounds used to find the object; may be infinite. */
	public AABox getBounds();

	/**
	 * Pick points along the ray rayBegin + t * rayDirN, 0 <= t <= maxDist, adding the hits to
	 * isects. The tester is the region searched (the ray or a frustum around it).
	 */
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
			Vector3d rayDirN, double maxDist, ITest<AABox> tester);

	/** As {@link #pickPoints(IIsectCollector, IIsectFilter, Point3d, Vector3d, double, ITest)}, for the given display settings. */
	public default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
			Vector3d rayDirN, double maxDist, ITest<AABox> tester, IDisplayProps dprops) {
		pickPoints(isects, filter, rayBegin, rayDirN, maxDist, tester);
	}

	/** Adds the objects that touch the region to result. */
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region);

	/** As {@link #pickBox(IBoxCollector, IIsectFilter, ConvexHull)}, for the given display settings. */
	public default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region,
			IDisplayProps dispProps) {
		pickBox(result, filter, region);
	}

	/** Collects every object of the pickable (for regions that hold it entirely). */
	public default void getAll(Consumer<Object> result, IIsectFilter filter) {
		getAll(this, result, filter);
	}

	/** Adds the source object if the filter accepts it. */
	public static void getAll(Object src, Consumer<Object> result, IIsectFilter filter) {
		if (filter.acceptPickObject(src))
			result.accept(src);
	}

	/** Ray-picks the display geometry of src; hits are reported with src as the object. */
	public static void pickPoints(Object src, Supplier<DisplayGeom> geom, IIsectCollector isects,
			IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester) {
		if (!filter.acceptPickObject(src))
			return;
		DisplayGeom dg = geom.get();
		if (dg == null)
			return;
		// the flattened tree keeps the primitive order the props are indexed by
		IGeomNode flat = dg.node.flatten();
		flat.getLocalGeom().pickPoints(convertCollector(isects, dg.props), filter, src,
				flat.getElements(Elements.CREASE), rayBegin, rayDirN, maxDist, tester);
	}

	/** Box-picks the display geometry of src; a hit adds src to the result. */
	public static void pickBox(Object src, Supplier<DisplayGeom> geom, IBoxCollector result,
			IIsectFilter filter, ConvexHull region) {
		if (!filter.acceptPickObject(src))
			return;
		DisplayGeom dg = geom.get();
		if (dg == null)
			return;
		IGeomNode flat = dg.node.flatten();
		try {
			flat.getLocalGeom().pickBox(src, flat.getElements(Elements.CREASE), filter, region,
					convertCollector(result, dg.props));
		}
		catch (CancelObjectPicking e) {
			// the object was found, or its picking was given up
		}
	}

	/**
	 * Collector for geometry picking that hands the hits to isects, with the face properties
	 * taken from props by primitive index.
	 */
	public static thunderheadeng.geometry.objs.IIsectCollector convertCollector(
			final IIsectCollector isects, final IPropsSrc props) {
		return new thunderheadeng.geometry.objs.IIsectCollector() {
			@Override
			public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim,
					Supplier<Vector3d> getNormal, IPrimElements faceElements, IPrimProps primProps) {
				IPrimProps faceProps = primIx >= 0 && props != null ? props.get(primIx) : primProps;
				isects.addFace(obj, p, primIx, getPrim, getNormal, faceElements, faceProps);
			}

			@Override
			public void addNonFace(Object obj, Point3d p, GeomType type, int primIx,
					IPrimElements primElements) {
				isects.addNonFace(obj, p, type, primIx, primElements);
			}

			@Override
			public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
				isects.addInfinite(obj, p, type, prim);
			}

			@Override
			public void validate() throws CancellationException {
				isects.validate();
			}
		};
	}

	/** Collector for geometry box picking that adds the picked objects to result. */
	public static thunderheadeng.geometry.objs.IBoxCollector convertCollector(
			final IBoxCollector result, final IPropsSrc props) {
		return (obj, type, primIx) -> result.add(obj);
	}
}
