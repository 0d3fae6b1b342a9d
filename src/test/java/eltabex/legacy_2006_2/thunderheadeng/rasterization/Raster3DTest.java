/*
 * Checks that a rasterization removed from a Raster3D after clear() no longer holds any cells.
 * Rast is a minimal ARasterization whose fragment generator makes a plain Object for each cell,
 * with priority 1 and no merging.
 */
package eltabex.legacy_2006_2.thunderheadeng.rasterization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

class Raster3DTest {

	private static class Rast extends ARasterization<Object> {
		public IFragGenerator<Object> getFragGenerator() {
			return new IFragGenerator<Object>() {
				public Object generateFrag(double minx, double miny, double minz, double maxx, double maxy, double maxz) {
					return new Object();
				}
				public int getCellPriority() {
					return 1;
				}
				public <T2> boolean canMerge(IFragGenerator<T2> fragGen2) {
					return false;
				}
			};
		}
	}

	@Test
	void removingARasterizationAfterClearDropsItsCells() {
		// Divisions 0, 1, 2 on each axis give a grid of 2×2×2 unit cells.
		double[] div = {0, 1, 2};
		Raster3D<Object> raster = new Raster3D<Object>(Object.class, div, div, div);
		Rast rast = new Rast();
		// The square at z = 0.5 spans 0.2..1.8 in x and y, so it crosses all four cells of the
		// lower layer.
		raster.rasterizeConvexPolygon(rast, new Point3d(0.2, 0.2, 0.5), new Point3d(1.8, 0.2, 0.5),
				new Point3d(1.8, 1.8, 0.5), new Point3d(0.2, 1.8, 0.5));
		assertFalse(rast.getCells().isEmpty());
		// Clearing comes first, so removeRasterization must still drop the cells the rasterization
		// recorded.
		raster.clear();
		raster.removeRasterization(rast);
		assertEquals(0, rast.getCells().size());
	}
}
