// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): snaps to the axis lines through a point.
package thunderheadeng.scene3d.picking;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.ITest;

/**
 * Offers one infinite line through the origin for each world axis as snap targets; the pick
 * object of a hit is the line's {@link LineConstraint}. Box picking adds nothing.
 */
public class OrthoSnap implements IPickable {

	public final Point3d origin;
	public final LineConstraint[] axes;

	/**
	 * @param viewDir unit view direction; the axis along it is left out (null keeps all)
	 */
	public OrthoSnap(Point3d origin, Vector3d viewDir) {
		this.origin = origin;
		List<LineConstraint> axes = new ArrayList<>(3);
		for (Vector3d dir : new Vector3d[] { GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS }) {
			if (viewDir == null || Math.abs(viewDir.dot(dir)) < 0.999)
				axes.add(new LineConstraint(origin, dir));
		}
		this.axes = axes.toArray(new LineConstraint[axes.size()]);
	}

	@Override
	public AABox getBounds() {
		return new AABox(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
			Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		for (LineConstraint constraint : axes) {
			if (!filter.acceptPickObject(constraint) || !filter.acceptGeomType(constraint, GeomType.EDGE))
				continue;
			Point3d isect = new Point3d();
			if (Inter3D.lineLineProximity(null, isect, rayBegin, rayDirN, constraint.p, constraint.dir)) {
				// reported as infinite: the axis has no ends, the segment only stands for it
				isects.addInfinite(constraint, isect, GeomType.EDGE,
						new LineSeg(constraint.p, Util3D.add(constraint.p, constraint.dir)));
			}
		}
	}

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {
	}

	/** Snap lines are never selected. */
	@Override
	public void getAll(Consumer<Object> result, IIsectFilter filter) {
	}
}
