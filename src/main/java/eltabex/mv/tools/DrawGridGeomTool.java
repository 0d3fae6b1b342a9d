/*
 * Draws an axis-aligned box like its parent tool. When the FIXED_SIZE cell type is selected and
 * exactly one corner is committed, the cursor snaps so each offset from that first corner is a
 * whole number of cells along every axis. The adjusted point replaces the normal snap result as a
 * single vertex intersection.
 */
package eltabex.mv.tools;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.geom.Geometry;

import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.units.UnitDouble;

/**
 * Tool to draw a box whose second corner snaps to whole multiples of the
 * fixed cell size.
 *
 */
public class DrawGridGeomTool extends DrawAABoxGeomTool
{
  public DrawGridGeomTool(IToolController controller, DrawProps toolProps)
  {
    super(controller, toolProps);
  }

  @Override
  protected SnapInfo snapPoint(SnapInfo si)
  {
    // Only the second corner is adjusted; with other cell types or click counts the snap passes
    // through unchanged.
    if (getProps().get(DrawProps.CELL_TYPE) == DrawProps.MeshCellType.FIXED_SIZE && getClickHistory().committedSize() == 1) {
      MouseHistory.Point first = getClickHistory().getHistory().getFirst();
      UnitDouble[] sizesud = getProps().get(DrawProps.CELL_SIZE);
      double[] sizes = {
        sizesud[0].getValue(Geometry.LU),
        sizesud[1].getValue(Geometry.LU),
        sizesud[2].getValue(Geometry.LU),
      };
      Point3d p = si.getFinalSnapLocation();
      if (p == null) {
        return si;
      }
      // Each offset is rounded to the nearest whole number of cells: first x 0, cell size 0.5 and
      // cursor x 1.3 give 2.6, rounded to 3, so x becomes 1.5.
      double multx = Math.round((p.x-first.p.x) / sizes[0]);
      double multy = Math.round((p.y-first.p.y) / sizes[1]);
      double multz = Math.round((p.z-first.p.z) / sizes[2]);
      Point3d newp = new Point3d(
              first.p.x+sizes[0]*multx,
              first.p.y+sizes[1]*multy,
              first.p.z+sizes[2]*multz);
      // The screen position is recomputed from the adjusted point, and the only snap reported is a
      // vertex there.
      Point2d p2d = toScreen(newp);
      return new SnapInfo(si.timestamp,
              p2d,
              newp,
              Collections.EMPTY_LIST,
              new Collection[] {Collections.singleton(new IsectInfo(GeomType.VERTEX, this, newp))}
      );
    }
    return si;
  }
}
