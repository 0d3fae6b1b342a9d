/*
 * Checks that a cloned Model does not share face planes with the original: flipping the clone's
 * only face turns its normal's z from 1 to -1, while the original keeps 1.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.nmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;

class FaceTest {

	@Test
	void flippingAFaceOfAClonedModelLeavesTheOriginalsPlane() {
		Model model = new Model();
		// addPolygonFace must accept a unit square lying in the plane z = 0.
		assertTrue(model.addPolygonFace(0, new Plane3d(0, 0, 1, 0),
			new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0), new Point3d(0, 1, 0)));
		Model clone = (Model) model.clone();
		clone.getFaces().iterator().next().flipOrient();
		assertEquals(1.0, model.getFaces().iterator().next().plane.z);
		assertEquals(-1.0, clone.getFaces().iterator().next().plane.z);
	}
}
