// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): the state of one pick (configurations, visibility, occlusion and ranking).
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.nativebuffered.Camera;

/**
 * One pick over a pick root: exposes the pick configurations plus the visibility, occlusion and
 * draw-order checks used to rank hits. Used between begin() and end().
 */
public interface IPickSession {

	public boolean isActive();

	public void begin();

	public void end();

	/** The current pick configurations, each searched on its own. */
	public IPickConfig[] getPickConfigs();

	/** Return true if the object is visible and selectable. */
	public boolean isVisible(IPickConfig config, Object obj);

	/** Return true if the object is rendered in wireframe (its faces cannot be hit). */
	public boolean isWireframe(IPickConfig config, Object obj);

	/** Ray-picks one pickable. */
	public void pickPoints(IPickable obj, IIsectCollector isects, IIsectFilter filter,
			Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester);

	/** Box-picks one pickable. */
	public void pickBox(IPickable obj, IBoxCollector result, IIsectFilter filter, ConvexHull region);

	/** Negative if obj1 takes precedence over (is drawn above) obj2, 0 if independent. */
	public int compare(Object obj1, Object obj2);

	/** Return true if the object can be hidden by occlusion sources. */
	public boolean isOcclusionTarget(Object obj, boolean occludeGuides);

	/** Return true if the object hides the objects behind it. */
	public boolean isOcclusionSource(Object obj);

	/**
	 * Marks the snaps that come with the view rather than with the model: the axis lines
	 * through the angled snap basis (the last point drawn), except the one along the view
	 * direction. None while a handle is being manipulated.
	 */
	public static void findAdditionalSnaps(ITest<AABox> test, IResult<IPickable> result,
			Camera camera, boolean manipulating, Supplier<Point3d> angleSnapBasis) {
		if (manipulating)
			return;
		Point3d basis = angleSnapBasis.get();
		if (basis == null)
			return;
		Vector3d viewDir = camera != null ? new Vector3d(camera.getViewVector(basis)) : null;
		if (viewDir != null && viewDir.lengthSquared() > 0)
			viewDir.normalize();
		else
			viewDir = null;
		OrthoSnap snap = new OrthoSnap(basis, viewDir);
		Containment ctmt = test.test(snap.getBounds());
		if (ctmt.positive)
			result.mark(snap, ctmt);
	}
}
