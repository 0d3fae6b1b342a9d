/*
 * Checks that DrawProps places a point device where it was drawn. This holds both when newObject
 * builds it from a point node and when updateObject re-applies the current device settings. Each
 * test builds its own model through ScriptApi.
 */
package eltabex.mv.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import eltabex.ScriptApi;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;
import eltabex.geom.Geometry;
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

	@Test
	void settingsAppliedToADrawnDeviceLeaveItAtItsPoint() throws Exception {
		DrawProps props = new DrawProps(new ScriptApi().create(new String[0]).getMediator());
		IPyroGeomSrc drawn = props.newObject(DrawProps.ObjType.POINT_DEVC, GeomNodeUtil.newNode(new Point(new Point3d(1, 2, 3))));
		// With unchanged settings the update returns a free point device that must keep the drawn
		// point.
		IFreePointDevice same = (IFreePointDevice) props.updateObject(drawn, DrawProps.ObjType.POINT_DEVC);
		assertEquals(new Point3d(1, 2, 3), ((Point) same.getLocation().d_geom).loc);
		// also when the settings change the kind of device
		props.set(DrawProps.DEVC, new SolidPointMeasurer("Solid", Quantity.WALL_TEMPERATURE.create(), new AttachedPointLoc()));
		// After DEVC is set to a solid point measurer with an empty AttachedPointLoc, the update
		// yields an attached device. Its location, read in Geometry.LU, must still be the drawn
		// point.
		IAttachedPointDevice solid = (IAttachedPointDevice) props.updateObject(drawn, DrawProps.ObjType.POINT_DEVC);
		assertEquals(new Point3d(1, 2, 3), solid.getAttachedLocation().d_location.getPoint3dValue(Geometry.LU));
	}
}
