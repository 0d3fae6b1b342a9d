/*
 * Checks that BoundsFunctions.divideBoundaries puts a face that lies wholly outside the second
 * bounds into the outside list and adds nothing to the inside list.
 */
package eltabex.legacy_2006_2.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import eltabex.legacy_2006_2.geom.BoundsFunctions.Bounds3D;
import eltabex.legacy_2006_2.geom.BoundsFunctions.Face;
import eltabex.legacy_2006_2.geom.BoundsFunctions.Plane;
import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;

class BoundsFunctionsTest {

	@Test
	void faceOutsideTheOtherBoundsAddsNothingInside() {
		// A unit square in the plane x = 4, with normal (1,0,0) and offset -4.
		Face outside = new Face(new Point3D(4, 0, 0), new Point3D(4, 0, 1),
		                        new Point3D(4, 1, 1), new Point3D(4, 1, 0), new Plane(1, 0, 0, -4));
		Vector<Face> toDivide = new Vector<Face>();
		toDivide.add(outside);
		Vector<Face> inside1 = new Vector<Face>(), inside2 = new Vector<Face>();
		Vector<Face> outside1 = new Vector<Face>(), outside2 = new Vector<Face>();
		Bounds3D box = new Bounds3D(0, 1, 0, 1, 0, 1);
		// The first bounds, x 3..5, contain the face; the second, the unit box spanning x 0..1, do
		// not.
		BoundsFunctions.divideBoundaries(inside1, inside2, outside1, outside2,
				toDivide, new Vector<Face>(), new Bounds3D(3, 5, 0, 1, 0, 1), box);
		assertEquals(0, inside1.size());
		assertEquals(1, outside1.size());
	}
}
