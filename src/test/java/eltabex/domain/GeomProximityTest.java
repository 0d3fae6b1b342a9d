/*
 * Builds a wall and a door as node geometries outside any model and registers both in a
 * GeomProximity of their own. After update, each must be the only object reported near the other.
 */
package eltabex.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.Obstruction;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;

/** Proximity of holes and obstructions kept outside a model, with its own locator. */
class GeomProximityTest {

	@Test
	void standaloneProximityFindsAHoleInAWall() {
		// The wall spans x from 1 to 1.2 m.
		Obstruction wall = new Obstruction("Wall", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(1, 0, 0), new Point3d(1.2, 2, 3))),
			new Surface[0]);
		// The door spans x from 0.9 to 1.3 m, through the wall's full thickness, and lies inside
		// its y and z range.
		Hole door = new Hole("Door", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.9, 0.5, 0), new Point3d(1.3, 1.5, 2))));
		GeomProximity prox = new GeomProximity();
		prox.add(wall);
		prox.add(door);
		prox.update();
		// List.copyOf makes a list whose contents can be compared with equals.
		assertEquals(List.of(door), List.copyOf(prox.getNearObjs(wall)));
		assertEquals(List.of(wall), List.copyOf(prox.getNearObjs(door)));
	}
}
