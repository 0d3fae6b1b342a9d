/*
 * Writes PLOT3D output settings into the shared dump record, and only when the simulation
 * parameters set a PLOT3D file interval and a Plot3d object is present. With no quantities
 * selected, it sets an output interval longer than the run instead. Otherwise it gathers each
 * quantity's output name, species, particle and velocity index into parallel lists and places them
 * into five output slots. Velocity components take fixed slots 1 to 3 and the rest fill the free
 * slots, but a set containing every default quantity writes nothing.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.output.Plot3d;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.FDS6QuantityMap;

import thunderheadeng.units.UnitDouble;

public class Plot3dRenderer extends AFDS6Renderer {
  /**
   * Maps domain quantities to the quantity names written to the output.
   */
  private final FDS6QuantityMap d_measurementsMap;

  public Plot3dRenderer(FDS6QuantityMap mmap) {
    d_measurementsMap = mmap;
  }

  public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
    types.add(SimParams.class);
    types.add(Plot3d.class);
  }

  public void fillSingletonRecords(SingletonRecords sr, Collection<? extends IPyroObject> objs) {
    // If several SimParams objects are passed, the last one decides whether to render, and
    // likewise the last Plot3d is the one used.
    boolean render = false;
    IPyroObject plot3d = null;

    for (IPyroObject obj : objs) {
      if (obj instanceof SimParams) {
        SimParams sp = (SimParams) obj;
        render = sp.getFileOutput().getDtPlot3dFile() != null;
      }
      if (obj instanceof Plot3d) {
        plot3d = obj;
      }
    }
    if (render && plot3d != null) {
      fillSingletonRecords(sr, plot3d);
    }
  }

  public void fillSingletonRecords(SingletonRecords sr, IPyroObject o) {
    Plot3d obj = (Plot3d) o;

    FDSRecord record = sr.dumpRec;

    Set<IQuantity> measurements = obj.getQuantities();

    if (measurements.isEmpty()) {
      UnitDouble dt;
      if (obj.getDomain() != null) {
        // The interval is the stop time plus 1000 s, which is longer than the run; without a
        // domain a fixed 100000 s is used.
        dt = obj.getDomain().getSimParams().getTime().getStopTime().add(new UnitDouble(1000.0, SI.SECOND));
      } 
      else {
        dt = new UnitDouble(100000.0, SI.SECOND);
      }
      record.setValue("DT_PL3D", dt);
      return;
    }

    ArrayList<String> fdsQuantitiesList = new ArrayList<String>(5);
    ArrayList<String> exSpecs = new ArrayList<String>(5);
    ArrayList<String> parts = new ArrayList<String>(5);
    ArrayList<Integer> veloIndexes = new ArrayList<Integer>(5);
    // The four lists stay index-aligned, so entry m of each describes the same quantity, with null
    // where a species, particle or velocity index does not apply.
    for (IQuantity m : measurements) {
      fdsQuantitiesList.add(d_measurementsMap.getFDSName(m.get()));
      String exSpec = null;
      String part = null;
      if (m instanceof ObjectQuantity) {
        ObjectQuantity om = (ObjectQuantity)m;
        if (om.objects[0] instanceof ExSpec)
          exSpec = ((ExSpec) om.objects[0]).getName();
        else if (om.objects[0] instanceof Particle) {
          part = ((Particle) om.objects[0]).getName();
        }
      }
      
      exSpecs.add(exSpec);
      parts.add(part);
      
      Integer veloIndex = null;
      if (m.get().equals(Quantity.VELOCITY))
        veloIndex = renderVelocitySign(obj.getVelocitySign());
      
      veloIndexes.add(veloIndex);
    }
    
    //If all the defaults are here, there is nothing to write. 
    int defQuantsFound = 0;
    for (String fdsQuant : fdsQuantitiesList) {
      if (FDS6Const.DEF_PLOT3D_QUANTITIES.contains(fdsQuant))
        defQuantsFound++;
    }
    // Nothing is written when the number of listed names found among the defaults equals the
    // number of defaults.
    if (defQuantsFound == FDS6Const.DEF_PLOT3D_QUANTITIES.size())
      return;
    /*
     * U, V and W velocities go to their fixed slots 1, 2 and 3. The remaining quantities
     * fill the remaining slots in the order given by availIxes, taken from its end.
     */
    
    /*List to keep track of what indexes to fill from right to left*/
    ArrayList<Integer> availIxes;
    
    // This size check counts velocity components too. With two quantities, one of them U velocity,
    // U takes slot 1 and leaves [3,2,4,0], so the other is taken from the end into slot 0. Two
    // non-velocity quantities land in slots 0 and 4.
    if (fdsQuantitiesList.size()==2)
      availIxes = new ArrayList<Integer>(Arrays.asList(3,2,1,4,0));
    else
      availIxes = new ArrayList<Integer>(Arrays.asList(4,3,2,1,0));
    
    FDSArray<String> fdsQuantities = new FDSArray<String>(null, null, null, null, null);
    FDSArray<String> fdsSpecIds = new FDSArray<String>(null, null, null, null, null);
    FDSArray<String> fdsPartIds = new FDSArray<String>(null, null, null, null, null);
    FDSArray<Integer> fdsVeloIndexes = new FDSArray<Integer>(null, null, null, null, null);
    
    
    fillArray(fdsQuantities, availIxes, Quantity.U_VELOCITY, 1, fdsQuantitiesList, exSpecs, parts, veloIndexes);
    fillArray(fdsQuantities, availIxes, Quantity.V_VELOCITY, 2, fdsQuantitiesList, exSpecs, parts, veloIndexes);
    fillArray(fdsQuantities, availIxes, Quantity.W_VELOCITY, 3, fdsQuantitiesList, exSpecs, parts, veloIndexes);
    
    //Output the rest where we find them
    for (int m = 0; m < fdsQuantitiesList.size() && !availIxes.isEmpty(); m++) {
      // The loop stops once all five slots are used, so quantities beyond the free slots are not
      // written.
      Integer ix = availIxes.remove(availIxes.size()-1);
      fdsQuantities.set(ix, fdsQuantitiesList.get(m));
      fdsSpecIds.set(ix, exSpecs.get(m));
      fdsPartIds.set(ix, parts.get(m));
      fdsVeloIndexes.set(ix, new Integer[] {veloIndexes.get(m)});
    }

    record.setValue("PLOT3D_QUANTITY", fdsQuantities);
    record.setValue("PLOT3D_SPEC_ID", fdsSpecIds);
    record.setValue("PLOT3D_PART_ID", fdsPartIds);
    record.setValue("PLOT3D_VELO_INDEX", fdsVeloIndexes, false);
  }

  /** Utility for filling the record's arrays. */
  private void fillArray(FDSArray<String> array, ArrayList<Integer> availIxes, Quantity quantity, int ix, 
                         ArrayList<String> quants, ArrayList<?>... extras) {
    String fdsName = d_measurementsMap.getFDSName(quantity);
    int nameIx = quants.indexOf(fdsName);
    // Removing the same index from every extra list keeps the lists aligned. Only the quantity
    // array gets this slot, so the species, particle and velocity-index arrays stay null there.
    // Integer.valueOf makes remove drop the slot value rather than the element at that position.
    if (nameIx >= 0) {
      quants.remove(nameIx);
      for (ArrayList<?> extra : extras)
        extra.remove(nameIx);
      array.set(ix, fdsName);
      availIxes.remove(Integer.valueOf(ix));
    }
  }
}
