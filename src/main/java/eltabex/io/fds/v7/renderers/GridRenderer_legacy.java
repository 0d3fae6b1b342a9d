/*
 * Writes each Grid as an FDS MESH record, followed directly by TRNX, TRNY or TRNZ records for each
 * axis whose cell sizes are not uniform. Each TRN record names its mesh by a one-based
 * MESH_NUMBER. That number comes from a counter that render advances once per grid, so grids must
 * be rendered one call each, in output order. sortPyroObjects sets that order: when every grid has
 * an MPI process, grids are grouped by process and then ordered by cell count.
 */
package eltabex.io.fds.v7.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.Grid;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.IPyroObject;
import eltabex.gui.grid.RegularGridCreator;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

public class GridRenderer_legacy extends AFDS7Renderer {
	/**
	 * Counts the grids rendered so far. render increments it only after the grid's TRN records are
	 * written, so d_gridIx+1 is the current grid's number.
	 */
	private int d_gridIx; 
	private GridProcessUtil d_procUtil;

	public GridRenderer_legacy(GridProcessUtil util){
		d_gridIx = 0;
		d_procUtil = util;
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Grid.class);
	}

	@Override
	public Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> objs){
		boolean usingProcSpec = objs.stream().allMatch(obj -> d_procUtil.getMPI_PROCESS((Grid)obj) != null);
		if(usingProcSpec){
			Comparator<IPyroObject> cmp = Comparator.comparing(obj -> d_procUtil.getMPI_PROCESS((Grid)obj));
			cmp = cmp.thenComparing(obj -> ((Grid)obj).getCellCount());
			List<IPyroObject> sorted = new ArrayList<>(objs);
			sorted.sort(cmp);
			return sorted;
		}
		return objs;
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o){
		Grid obj = (Grid)o;

		// The MESH record is written before its TRN records.
		writeMeshRecord(props,obj);
		if(!RegularGridCreator.isUniform(obj.getXDivisions()))
			writeTRNRecords(props,obj,"TRNX",obj.getMinPoint().xu(),obj.getMaxPoint().xu(),obj.getXDivisions());
		if(!RegularGridCreator.isUniform(obj.getYDivisions()))
			writeTRNRecords(props,obj,"TRNY",obj.getMinPoint().yu(),obj.getMaxPoint().yu(),obj.getYDivisions());
		if(!RegularGridCreator.isUniform(obj.getZDivisions()))
			writeTRNRecords(props,obj,"TRNZ",obj.getMinPoint().zu(),obj.getMaxPoint().zu(),obj.getZDivisions());

		d_gridIx++;

		return true;
	}

	private void writeMeshRecord(IFDSRecordRenderer props, Grid obj){
		FDSRenderRecord rec = FDS7Const.newRenderRecord("MESH");

		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getFYI(),false);

		// color
		renderColor(rec,true,obj.getColor(),"RGB","COLOR",null);

		// IJK
		FDSArray<Integer> ijk = new FDSArray<>(new Integer[]{
                obj.getXDivisions().length,
                obj.getYDivisions().length,
                obj.getZDivisions().length
		});
		rec.setValue("IJK", ijk);

		// XB
		renderXB(rec,"XB",obj.getMinPoint(),obj.getMaxPoint());

		// MPI
		Integer mpiProcess = d_procUtil.getMPI_PROCESS(obj);
		if(mpiProcess != null)
			rec.setValue("MPI_PROCESS",mpiProcess);
		// N_THREADS is written only when a thread count is set for the grid.
		Integer nThreads = d_procUtil.getNumThreads(obj);
		if(nThreads != null)
			rec.setValue("N_THREADS",nThreads );

		// evacuation
		if(obj.getEvacuation()){
			rec.setValue("EVACUATION",obj.getEvacuation());
			rec.setValue("EVAC_HUMANS",obj.getEvacHumans(),false);
			rec.setValue("EVAC_Z_OFFSET",obj.getEvacZOffset(),true);
		}

		renderCustomFDSProps(rec, obj);

		props.render(rec, obj);
	}

	/**
	 * Emits one TRN record per change in cell size. CC is min plus the cells passed times the
	 * average cell size (max-min)/n, and PC is the physical coordinate reached so far. Example:
	 * min 0, max 4 and sizes [2, 1, 1] give an average of 4/3; the change at the second cell
	 * yields CC 1.333 and PC 2, and no record follows the final run. Empty divisions write
	 * nothing.
	 */
	private void writeTRNRecords(IFDSRecordRenderer props, Grid grid, String recName, UnitDouble minu, UnitDouble maxu, UnitDouble[] divisions){
		if(divisions.length <= 0)
			return; // no need to output

		// Determine change points
		double[] vals = new double[divisions.length];
		Unit u = SIUS.getInstance().getLengthUnit();
		for(int i=0;i<divisions.length;i++)
			vals[i] = divisions[i].getValue(u);
		double min = minu.getValue(u);
		double max = maxu.getValue(u);
		double ccMult = (max-min)/vals.length;

		// loop over cells, computing TRN changes
		double numSame = 1.0;
		double sizeLast = vals[0];
		double pc = min + sizeLast;
		double ccLast = min;
		for(int m=1;m<vals.length;m++){
			// Exact double equality decides whether a cell continues the current run.
			if(vals[m] == sizeLast){
				// in same block
				numSame++;
			}
			else{
				// new block
				// total up cell count based on old block size and count
				double ccCurrent =  ccLast + numSame*ccMult;

				// generate new TRN record based on this information
				FDSRenderRecord trnRec = FDS7Const.newRenderRecord(recName);
				trnRec.setComment(grid.getName());
				trnRec.setValue("CC",new UnitDouble(ccCurrent,u));
				trnRec.setValue("PC",new UnitDouble(pc,u));
				// TRN records carry no ID and point at their mesh by position; the third grid
				// rendered, for example, gets 3.
				trnRec.setValue("MESH_NUMBER", (d_gridIx+1));
				props.render(trnRec, grid);

				// reset
				numSame = 1;
				sizeLast = vals[m];

				// update this for the next block
				ccLast = ccCurrent;
			}
			// pc now marks the physical end of cell m.
			pc += vals[m];
		}
	}
}
