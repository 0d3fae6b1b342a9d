package eltabex.mv.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import eltabex.ScriptApi;
import eltabex.domain.devices.IFreePointDevice;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;

class DrawPropsTest {

	@Test
	void deviceDrawnWithOnePointSitsThere() throws Exception {
		DrawProps props = new DrawProps(new ScriptApi().create(new String[0]).getMediator());
		IFreePointDevice devc = (IFreePointDevice) props.newObject(DrawProps.ObjType.POINT_DEVC,
				GeomNodeUtil.newNode(new Point(new Point3d(1, 2, 3))));
		assertEquals(new Point3d(1, 2, 3), ((Point) devc.getLocation().d_geom).loc);
	}
}
