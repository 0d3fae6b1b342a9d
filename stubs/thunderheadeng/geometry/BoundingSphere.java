// Stand-in for the maker's thunderheadeng geometry library (not available): sphere used as a
// search region (finds the boxes near a point).
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Sphere tested against boxes: INSIDE if the whole box is in the sphere, INTERSECTS if they
 * overlap.
 */
public class BoundingSphere implements ITest<AABox>
{
	public final Point3d center = new Point3d();
	public double radius;

	public BoundingSphere(Point3d center, double radius)
	{
		this.center.set(center);
		this.radius = radius;
	}

	@Override
	public Containment test(AABox bb)
	{
		return Inter3D.testSphereAABB(center, radius * radius, bb.getMin(), bb.getMax());
	}
}
