package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

/**
 * Proximity of a hit to the pick ray: its distance along the ray and its squared screen distance
 * from the ray (0 for hits on the ray). Hits nearer the ray on screen come first, then nearer
 * ones along it.
 */
public class RayPointProx implements Comparable<RayPointProx> {

	public final double dist;
	public final double proximity;

	public RayPointProx(double dist, double proximity) {
		this.dist = dist;
		this.proximity = proximity;
	}

	@Override
	public int compareTo(RayPointProx o) {
		// Proximity decides first, and dist only breaks ties, so a far hit on the ray comes before
		// a near hit beside it.
		int c = Double.compare(proximity, o.proximity);
		return c != 0 ? c : Double.compare(dist, o.dist);
	}

	@Override
	public String toString() {
		return "RayPointProx[dist=" + dist + ", proximity=" + proximity + "]";
	}
}
