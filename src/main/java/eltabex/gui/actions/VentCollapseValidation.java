/*
 * Finds vents that would shrink to a line or point once their bounds are snapped to the grid lines
 * of an overlapping mesh, so they can be reported before a run. validateModel asks the geometry
 * locator for meshes whose boxes meet each vent, and it snaps all six vent bounds to that mesh's
 * lines with getSnapMin and getSnapMax. It skips meshes that testIfVentIsOutsideMesh judges the
 * vent to lie beyond, then tests the two in-plane spans against s_tolerance. getPrompt builds the
 * dialog text from the number of flagged vents.
 */
package eltabex.gui.actions;

import java.awt.Window;
import java.util.Collection;
import java.util.HashSet;

import javax.vecmath.Point2d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GeomLocator;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.Vent;
import eltabex.geom.Geometry;
import eltabex.io.fds.EnabledFilter;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;

/**
 * Validates the model by checking that vents are valid from the perspective of the solver;
 * vents with collapsed dimensions are allowed here but not by the solver.
 */
public class VentCollapseValidation extends ARunFDSValidation {
  /**
   * Snapped spans shorter than this, in Geometry.LU units, count as zero width. Both the collapse
   * test and boundsCompareOnAxis use it.
   */
  private static double s_tolerance = 1.e-6;
  
  public VentCollapseValidation(EltaBex app, PyroMod mod) {
      super(app, mod);
  }
  
  @Override
  public Collection<IPyroObject> validateModel() {
      GeomLocator geomfinder = d_pyroMod.getGeomLocator();
      
      // A HashSet, so the returned collection does not keep the order of the vent list.
      Collection<IPyroObject> warnFor = new HashSet<>();
      Collection<Vent> vents = d_pyroMod.getObstructions().flatten(Vent.class, new EnabledFilter());
      
      for (Vent v : vents) {
          // get enabled meshes overlapping the vent
          CollResult<IDisplayableGeomSrc, Grid> findResult = new CollResult<>(Grid.class, new EnabledFilter());
          geomfinder.find((ITest) new AABoxTest(v.getBounds(), 1e-5), findResult, true, true);
          // Reset for each vent. A mesh that collapses the vent breaks the loop, so one such mesh
          // is enough to flag it. A skipped mesh leaves the value unchanged.
          boolean collapse = false;
          for (Grid m : findResult.coll) {
              UnitDouble[] mesh_xps = m.getXLinePositions();
              UnitDouble[] mesh_yps = m.getYLinePositions();
              UnitDouble[] mesh_zps = m.getZLinePositions();
              // get vent and snapped bounds
              AABox aa_vent = v.getBounds();
              // Example with lines at 0, 1 and 2: a vent from 1.6 to 1.9 snaps min to 2 and max to
              // 2, so the span is 0 and the vent collapses.
              double nminX = getSnapMin(aa_vent.getMinX(), mesh_xps);
              double nmaxX = getSnapMax(aa_vent.getMaxX(), mesh_xps);
              double nminY = getSnapMin(aa_vent.getMinY(), mesh_yps);
              double nmaxY = getSnapMax(aa_vent.getMaxY(), mesh_yps);
              double nminZ = getSnapMin(aa_vent.getMinZ(), mesh_zps);
              double nmaxZ = getSnapMax(aa_vent.getMaxZ(), mesh_zps);
              
              // test for vents elsewhere than on this mesh
              if (testIfVentIsOutsideMesh(v, m, nminX, nmaxX, nminY, nmaxY, nminZ, nmaxZ)) {
                  // The vent is treated as beyond this mesh, so this mesh cannot collapse it.
                  continue;
              }
              
              // Only the two spans lying in the vent's plane are tested. The normal axis is flat
              // by definition, so including it would flag every vent.
              switch (v.getVentGeom().d_plane) {
                case AARectangle.X: // x, 1, 2 -> y, z
                    collapse = (nmaxY - nminY) < s_tolerance || (nmaxZ - nminZ) < s_tolerance;
                    break;
                case AARectangle.Y: // y, 0, 2 -> x, z
                    collapse = (nmaxX - nminX) < s_tolerance || (nmaxZ - nminZ) < s_tolerance;
                    break;
                case AARectangle.Z: // z, 0, 1 -> x, y
                    collapse = (nmaxX - nminX) < s_tolerance || (nmaxY - nminY) < s_tolerance;
                    break;
              }
              if (collapse) {
                 break; 
              }
          }
          if (collapse) {
              warnFor.add(v);
          }
      }

      return warnFor;
  }  
  
  /**
   * Whether the grid-snapped coordinates are collapsed while the vent extent
   * on that axis is larger than half a mesh cell.
   */
  private static boolean boundsCompareOnAxis(double snapMin, double snapMax, double ventMin, double ventMax, double meshDivisionLength) {
      // Example with uniform cells of 0.5: snapped span 0, vent extent 0.3 gives 0.3 > 0.25, so
      // the result is true. An extent of 0.2 gives false.
      return (snapMax - snapMin < s_tolerance 
              && (ventMax - ventMin) > meshDivisionLength/2);
  }
  
  /**
   *  test for vents with two snapped dimensions out of plane that are outside of a mesh
   *  These use code to check boundsCompareOnAxis to make sure at least the collapse dimension
   *  is not outside the mesh.
   */
  private static boolean testIfVentIsOutsideMesh(Vent v, Grid m, double snapMinX, double snapMaxX, double snapMinY, double snapMaxY, double snapMinZ, double snapMaxZ) {
      // These are 2D in-plane coordinates. x is the first in-plane axis and y is the second,
      // following the axis mapping in the switch below.
      Point2d ventMin = v.getVentGeom().getMin();
      Point2d ventMax = v.getVentGeom().getMax();
      // Converted to Geometry.LU so they compare in the same units as the snapped coordinates.
      double xDivLength = m.getXDivisionLength().get(Geometry.LU);
      double yDivLength = m.getYDivisionLength().get(Geometry.LU);
      double zDivLength = m.getZDivisionLength().get(Geometry.LU);
      
      switch (v.getVentGeom().d_plane) {
        case AARectangle.X: // x, 1, 2 -> y, z
            if (boundsCompareOnAxis(snapMinY, snapMaxY, ventMin.x, ventMax.x, yDivLength)) {
                return true;
            }
            if (boundsCompareOnAxis(snapMinZ, snapMaxZ, ventMin.y, ventMax.y, zDivLength)) {
                return true;
            }
            break;
        case AARectangle.Y: // y, 0, 2 -> x, z
            if (boundsCompareOnAxis(snapMinX, snapMaxX, ventMin.x, ventMax.x, xDivLength)) {
                return true;
            }
            if (boundsCompareOnAxis(snapMinZ, snapMaxZ, ventMin.y, ventMax.y, zDivLength)) {
                return true;
            }
            break;
        case AARectangle.Z: // z, 0, 1 -> x, y
            if (boundsCompareOnAxis(snapMinX, snapMaxX, ventMin.x, ventMax.x, xDivLength)) {
                return true;
            }
            if (boundsCompareOnAxis(snapMinY, snapMaxY, ventMin.y, ventMax.y, yDivLength)) {
                return true;
            }
            break;
      }
      // False lets validateModel go on to the collapse check for this mesh.
      return false;
  }
  
  
  private double getSnapMin(double min, UnitDouble[] ps) {
      double result = ps[0].get(Geometry.LU);
      if (min <= result) {
          return result;
      }
      
      if (min >= ps[ps.length - 1].get(Geometry.LU)) {
          return ps[ps.length - 1].get(Geometry.LU);
      }
      
      for (int i = 0; i < ps.length - 1; i++) {
          if ((min >= ps[i].get(Geometry.LU)) && (min < ps[i + 1].get(Geometry.LU))) {
              // ill defined ties go to higher value
              if (min < (ps[i + 1].get(Geometry.LU) + ps[i].get(Geometry.LU)) / 2) {
                  result = ps[i].get(Geometry.LU);
              } else {
                  result = ps[i + 1].get(Geometry.LU);                  
              }
              break;
          }
      }
      
      return result;
  }
  
  private double getSnapMax(double max, UnitDouble[] ps) {
      double result = ps[ps.length - 1].get(Geometry.LU);
      if (max >= result) {
          return result;
      }

      if (max <= ps[0].get(Geometry.LU)) {
          return ps[0].get(Geometry.LU);
      }

      // find highest position below vent
      for (int i = ps.length - 1; i > 0; i--) {
          if ((max >= ps[i - 1].get(Geometry.LU)) && (max < ps[i].get(Geometry.LU))) {
              // ill defined ties go to higher value
              if (max < (ps[i - 1].get(Geometry.LU) + ps[i].get(Geometry.LU)) / 2) {
                  result = ps[i - 1].get(Geometry.LU);
              } else {
                  result = ps[i].get(Geometry.LU);
              }
              break;
          }
      }

      return result;
  }
  
    @Override
    public ARunFDSValidation.Prompt getPrompt(Window owner, int issueSize) {
        String instructions;
        
        // Intl.intl translates the template before format runs, so any translation must keep the
        // %d placeholder that receives issueSize.
        instructions = String.format(
                Intl.intl(
                "The model contains %d vents that will be collapsed to a point or\n" +
                "line in FDS.\n\n" +
                "Click OK to select the vents that will collapse.\n\n" +
                "Click Ignore to continue.\n"), issueSize);
        
        ARunFDSValidation.Prompt p = new ARunFDSValidation.Prompt(owner, instructions);
        // Relabels the prompt button identified by 8 as Ignore, to match the instructions text.
        p.overrideButtonDesc(8, Intl.intl("Ignore"));
        
        return p;
    }

    @Override
    public String getValidationDescription() {
        // Localized name under which this validation is listed.
        return Intl.intl("Vent Collapse Validation");
    }

}
