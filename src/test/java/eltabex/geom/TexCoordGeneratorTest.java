/*
 * Checks that the default texture-coordinate generator scales a vertex by the size of its
 * surface's material texture. With a 2 m by 0.5 m texture on a +Z face, vertex (1, 1, 0) must give
 * (0.5, 2): x divided by the 2 m and y by the 0.5 m.
 */
package eltabex.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.Surface;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;

/** Texture coordinates of the default generator follow the size of the surface's texture. */
class TexCoordGeneratorTest {

	@Test
	void defaultGeneratorScalesByTheTextureSize() {
		Material tex = new Material("Brick", null, new UnitDouble(2, SI.METER), new UnitDouble(0.5, SI.METER));
		Surface wall = new Surface("Wall", Color.RED, tex);
		List<Point2d> uv = new ArrayList<>();
		// generatePrim appends one coordinate pair per vertex to uv; with a single vertex, the
		// list must hold exactly one point.
		TexCoordGenerator.DEFAULT_OBJ.generatePrim(0, new Point3d[] { new Point3d(1, 1, 0) }, new Vector3d(0, 0, 1), null,
			new IPrimProps.Face(Color.RED, wall, 0), uv);
		assertEquals(List.of(new Point2d(0.5, 2)), uv);
	}
}
