/*
 * Fills the PLOT3D settings of the DUMP singleton record, but only when SimParams has a Plot3D
 * output interval and a Plot3d object is present. Requested quantities are mapped to FDS names and
 * placed in five slots. U, V and W velocity go to slots 1, 2 and 3 when present, and the other
 * quantities fill the free slots in a fixed order. With no quantities, the output time is moved
 * past the end of the simulation. When the FDS default quantities are all found, nothing is
 * written.
 */
package eltabex.io.fds.v7.renderers;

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
import eltabex.io.fds.v7.FDS7Const;
import eltabex.io.fds.v7.FDS7QuantityMap;

import thunderheadeng.units.UnitDouble;

public class Plot3dRenderer extends AFDS7Renderer {
	private final FDS7QuantityMap d_measurementsMap;
	
	public Plot3dRenderer(FDS7QuantityMap mmap) {
		d_measurementsMap = mmap;
	}
	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(SimParams.class);
		types.add(Plot3d.class);
	}
	
	@Override
	public void fillSingletonRecords(SingletonRecords sr, 
			Collection<? extends IPyroObject> objs) {
		// If several SimParams or Plot3d objects appear, the last one of each wins.
		boolean render = false;
		IPyroObject plot3d = null;
		for(IPyroObject obj : objs) {
			if(obj instanceof SimParams) {
				SimParams sp = (SimParams)obj;
				render = (sp.getFileOutput().getDtPlot3dFile() != null);
			}
			
			if(obj instanceof Plot3d) {
				plot3d = obj;
			}
		}
		
		if(render && plot3d != null) {
			fillSingletonRecords(sr, plot3d);
		}
	}
	
	@Override
	public void fillSingletonRecords(SingletonRecords sr, IPyroObject o) {
		Plot3d obj = (Plot3d)o;		
		FDSRecord record = sr.dumpRec;
		
		Set<IQuantity> measurements = obj.getQuantities();
		// For example, a stop time of 600 s gives DT_PL3D of 1600 s; without a domain, 100000 s is
		// used.
		if(measurements.isEmpty()) {
			// if there are no measurements, then place the plot3d output time
			// beyond the end of the sim
			UnitDouble dt;
			if(obj.getDomain() != null) {
				dt = obj.getDomain().getSimParams().getTime().getStopTime().add(
						new UnitDouble(1000.0, SI.SECOND));
			}
			else {
				dt = new UnitDouble(100000.0, SI.SECOND);
			}			
			
			record.setValue("DT_PL3D", dt);
		}
		else {
			// These four lists run in parallel by index; fillArray removes the same index from
			// each, so they stay aligned.
			ArrayList<String> fdsQuantitiesList = new ArrayList<String>(5);
			ArrayList<String> exSpecs = new ArrayList<String>(5);
			ArrayList<String> parts = new ArrayList<String>(5);
			ArrayList<Integer> veloIndexes = new ArrayList<Integer>(5);
			
			for(IQuantity m : measurements) {
				fdsQuantitiesList.add(d_measurementsMap.getFDSName(m.get()));
				String exSpec = null;
				String part = null;
				if(m instanceof ObjectQuantity) {
					ObjectQuantity om = (ObjectQuantity)m;
					// Only the first object is examined: an ExSpec supplies the spec ID, a
					// Particle the part ID, and anything else leaves both null.
					if(om.objects[0] instanceof ExSpec) {
						exSpec = ((ExSpec)om.objects[0]).getName();
					}
					else if(om.objects[0] instanceof Particle) {
						part = ((Particle)om.objects[0]).getName();
					}
				}
				exSpecs.add(exSpec);
				parts.add(part);
				
				Integer veloIndex = null;
				// Only the VELOCITY quantity gets a velocity index; all others get null.
				if(m.get().equals(Quantity.VELOCITY)) {
					veloIndex = renderVelocitySign(obj.getVelocitySign());
				}
				veloIndexes.add(veloIndex);
			}
			
			// see if the quantities are the FDS defaults
			int defQuantsFound = 0;
			// Each matching entry adds one to the count, and spec and particle IDs are not
			// compared.
			for(String fdsQuant : fdsQuantitiesList) {
				if(FDS7Const.DEF_PLOT3D_QUANTITIES.contains(fdsQuant)) {
					defQuantsFound++;
				}
			}
			
			if(defQuantsFound == FDS7Const.DEF_PLOT3D_QUANTITIES.size()) {
				// if the defaults were specified, then we don't need to write anything
				return;
			}
			
			// free slots are taken from the end of the list
			ArrayList<Integer> availIxes;
			// For example, with two non-velocity quantities, the first goes to slot 0 and the
			// second to slot 4.
			if(fdsQuantitiesList.size() == 2) {
				// with two quantities the slots are used in the order 0, 4, 1, 2, 3 ...
				availIxes = new ArrayList<Integer>(Arrays.asList(3,2,1,4,0));
			}
			else {
				// ... otherwise in the order 0, 1, 2, 3, 4
				availIxes = new ArrayList<Integer>(Arrays.asList(4,3,2,1,0));
			}
			
			// velocity components get put into their proper slots
			FDSArray<String> fdsQuantities = new FDSArray<String>(null, null, null, null, null);
			FDSArray<String> fdsSpecIds = new FDSArray<String>(null, null, null, null, null);
			FDSArray<String> fdsPartIds = new FDSArray<String>(null, null, null, null, null);
			FDSArray<Integer> fdsVeloIndexes = new FDSArray<Integer>(null, null, null, null, null);
			
			// A velocity component that was found is removed from the lists and written to its
			// fixed slot, and that slot leaves availIxes. Its spec, part and velocity-index
			// entries stay null.
			fillArray(fdsQuantities, availIxes, Quantity.U_VELOCITY, 1, fdsQuantitiesList, exSpecs, parts, veloIndexes);
			fillArray(fdsQuantities, availIxes, Quantity.V_VELOCITY, 2, fdsQuantitiesList, exSpecs, parts, veloIndexes);
			fillArray(fdsQuantities, availIxes, Quantity.W_VELOCITY, 3, fdsQuantitiesList, exSpecs, parts, veloIndexes);
			
			// fill the remaining slots with the user's entered quantities
			for(int m = 0; m < fdsQuantitiesList.size() && !availIxes.isEmpty(); m++) {
				Integer ix = availIxes.remove(availIxes.size()-1);
				fdsQuantities.set(ix.intValue(), new String[] {fdsQuantitiesList.get(m)});
				fdsSpecIds.set(ix.intValue(), new String[] {exSpecs.get(m)});
				fdsPartIds.set(ix.intValue(), new String[] {parts.get(m)});
				fdsVeloIndexes.set(ix.intValue(), new Integer[] {veloIndexes.get(m)});
			}
			
			record.setValue("PLOT3D_QUANTITY", fdsQuantities);
			record.setValue("PLOT3D_SPEC_ID", fdsSpecIds);
			record.setValue("PLOT3D_PART_ID", fdsPartIds);
			record.setValue("PLOT3D_VELO_INDEX", fdsVeloIndexes, false);
		}
	}
	
	/**
	 * Only the first occurrence of the FDS name is removed, from quants and from each extra list
	 * at the same index.
	 */
	private void fillArray(FDSArray<String> array, ArrayList<Integer> availIxes, 
			Quantity quantity, int ix, ArrayList<String> quants, 
			ArrayList<?> ... extras) {
		String fdsName = d_measurementsMap.getFDSName(quantity);
		int nameIx = quants.indexOf(fdsName);
		if(nameIx >= 0) {
			quants.remove(nameIx);
			for(ArrayList<?> extra : extras) {
				extra.remove(nameIx);
			}
			array.set(ix, new String[] {fdsName});
			// Integer.valueOf makes this remove by value, not by position.
			availIxes.remove(Integer.valueOf(ix));
		}
	}
}
