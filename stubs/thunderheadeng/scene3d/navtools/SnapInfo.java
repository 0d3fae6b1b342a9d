// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): the snapped location of a cursor tool at one mouse event.
package thunderheadeng.scene3d.navtools;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.scene3d.picking.IsectInfo;

/**
 * The snap hits and constrained locations at the time of a mouse event. Each constrained stage
 * (one per snap constraint applied, in order) holds the hits giving its location; the first hit
 * of the last non-empty stage is the final snap location.
 */
public class SnapInfo {

	/** When the snap info was created (System.currentTimeMillis()). */
	public final long timestamp;

	/** Reference location for snapping. May not match any snap objects. */
	public final Point3d referenceSnap;

	/** Reference snap in view screen coordinates. */
	public final Point2d referenceSnapSc;

	/** The snap hits, closest first. */
	public final Collection<IsectInfo> snaps;

	/** The constrained locations, one collection of hits per stage. */
	public final Collection<IsectInfo>[] constrained;

	/** No snap or constraint; the location is (0,0,0). */
	@SuppressWarnings("unchecked")
	public SnapInfo() {
		this(Long.MAX_VALUE, new Point2d(), new Point3d(), Collections.<IsectInfo>emptyList(), new Collection[0]);
	}

	public SnapInfo(long timestamp, Point2d referenceSnapSc, Point3d referenceSnap,
			Collection<IsectInfo> snaps, Collection<IsectInfo>[] constrained) {
		this.timestamp = timestamp;
		this.referenceSnapSc = referenceSnapSc;
		this.referenceSnap = referenceSnap;
		this.snaps = snaps;
		this.constrained = constrained;
	}

	/** The final snap location, or null if there is none. */
	public Point3d getFinalSnapLocation() {
		for (int m = constrained.length - 1; m >= 0; m--) {
			Collection<IsectInfo> stage = constrained[m];
			if (stage != null && !stage.isEmpty())
				return stage.iterator().next().isectPoint;
		}
		return null;
	}

	/** The final snap location, or the reference location if there is none. */
	public Point3d getLocation() {
		Point3d p = getFinalSnapLocation();
		return p != null ? p : referenceSnap;
	}
}
