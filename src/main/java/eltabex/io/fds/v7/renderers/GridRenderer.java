/*
 * Converts each Grid into an FDS MESH record and, for each axis whose cell sizes are not uniform,
 * a set of TRNX, TRNY or TRNZ stretching records. render first derives the stretching cards for
 * each axis, reusing an ID when the same card list was already produced for that axis. It then
 * writes the MESH record carrying those IDs, followed by the buffered TRN records. The per-axis
 * maps and ID counters live as long as the renderer, so TRN records are shared across every grid
 * passed through one instance. sortPyroObjects fixes the order in which grids reach render.
 */
package eltabex.io.fds.v7.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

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

public class GridRenderer extends AFDS7Renderer {
	private int d_gridIx; // number of grids rendered so far
	/**
	 * Keyed by the whole card list, which relies on TRNCard equality, so two grids with identical
	 * stretching on one axis share a single set of TRN records.
	 */
	private final Map<List<TRNCard>,String>[] d_trnRecs; // TRN card lists already output, per axis, mapped to their ID
	/**
	 * Next ID suffix per axis: the first ID on an axis has no suffix and later ones get two
	 * digits, giving for example trnx, trnx01, trnx02.
	 */
	private final int[] d_trnIdNextIx;
	private GridProcessUtil d_procUtil;

	public GridRenderer(GridProcessUtil util){
		d_gridIx = 0;
		d_trnRecs = new Map[]{new HashMap<>(),new HashMap<>(),new HashMap<>()};
		d_trnIdNextIx = new int[]{0,0,0};
		d_procUtil = util;
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Grid.class);
	}

	@Override
	public Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> objs){
		// When every grid has an MPI process, grids are ordered by process and then by ascending
		// cell count. If any grid lacks a process, the incoming order is returned unchanged. An
		// empty collection passes allMatch and yields an empty sorted list.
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
		
		// TRN records are collected here rather than written at once, so they reach the output
		// after the MESH record that names their IDs.
		List<FDSRenderRecord> newTRNRecs = new ArrayList<>();
		// An entry stays null for a uniform axis, or when no card arises, leaving that axis
		// without a TRN ID.
		String[] trnIds = new String[3];
		if(!RegularGridCreator.isUniform(obj.getXDivisions()))
			trnIds[0] = getTRNRecordsId(props, obj, "TRNX",obj.getMinPoint().xu(),obj.getMaxPoint().xu(),obj.getXDivisions(),newTRNRecs::add,0);
		if(!RegularGridCreator.isUniform(obj.getYDivisions()))
			trnIds[1] = getTRNRecordsId(props, obj, "TRNY",obj.getMinPoint().yu(),obj.getMaxPoint().yu(),obj.getYDivisions(),newTRNRecs::add,1);
		if(!RegularGridCreator.isUniform(obj.getZDivisions()))
			trnIds[2] = getTRNRecordsId(props, obj, "TRNZ",obj.getMinPoint().zu(),obj.getMaxPoint().zu(),obj.getZDivisions(),newTRNRecs::add,2);

		writeMeshRecord(props,obj,trnIds[0],trnIds[1],trnIds[2]);
		for(FDSRenderRecord trnRec : newTRNRecs)
			props.render(trnRec, obj);

		d_gridIx++;

		return true;
	}

	private void writeMeshRecord(IFDSRecordRenderer props, Grid obj, String... trnIds){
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
		// IJK is the cell count per axis, taken as the length of each division array.
		rec.setValue("IJK", ijk);

		// XB
		renderXB(rec,"XB",obj.getMinPoint(),obj.getMaxPoint());

		// grid stretching
		rec.setValue("TRNX_ID",trnIds[0]);
		rec.setValue("TRNY_ID",trnIds[1]);
		rec.setValue("TRNZ_ID",trnIds[2]);

		// MPI
		Integer mpiProcess = d_procUtil.getMPI_PROCESS(obj);
		if(mpiProcess != null)
			rec.setValue("MPI_PROCESS",mpiProcess);
		d_procUtil.getNumThreads(obj);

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
	 * Builds cards from runs of equal cell size. Each time the size changes, a card pairs CC, the
	 * uniform coordinate (min plus the cells passed times the average cell size), with PC, the
	 * physical coordinate where that run ends. Example: min 0, max 3 and sizes [0.5, 0.5, 2] give
	 * an average of 1; the change at the third cell yields CC 2 and PC 1.0, and no card follows
	 * the last run. Returns null when there are no cells or no size change.
	 */
	private String getTRNRecordsId(IFDSRecordRenderer props, Grid grid, String recName, UnitDouble minu, UnitDouble maxu, UnitDouble[] divisions, Consumer<FDSRenderRecord> newTrnRecords, int trnix){
		if(divisions.length <= 0)
			return null; // no need to output
				
		// Determine change points
		double[] vals = new double[divisions.length];
		// Every value is converted to the SI length unit, so the comparisons and sums below work
		// on plain doubles.
		Unit u = SIUS.getInstance().getLengthUnit();
		for(int i=0;i<divisions.length;i++)
			vals[i] = divisions[i].getValue(u);
		List<TRNCard> cards = new ArrayList<>();
		double min = minu.getValue(u);
		double max = maxu.getValue(u);
		double ccMult = (max-min)/vals.length;
			
		// loop over cells, computing TRN changes
		double numSame = 1.0;
		double sizeLast = vals[0];
		double pc = min + sizeLast;
		double ccLast = min;
		for(int m=1;m<vals.length;m++){
			// Sizes are compared with exact double equality, so any difference, however small,
			// starts a new run.
			if(vals[m] == sizeLast){
				// in same block
				numSame++;				
			}
			else{
				// new block
				// total up cell count based on old block size and count
				double ccCurrent =  ccLast + numSame*ccMult;
				
				// generate new TRN card based on this information
				cards.add(new TRNCard(new UnitDouble(ccCurrent, u), new UnitDouble(pc, u)));

				// reset
				numSame = 1;
				sizeLast = vals[m];
				
				// update this for the next block
				ccLast = ccCurrent;
			}
			// After this step pc is the physical end of cell m.
			pc += vals[m];
		}
		
		if(cards.isEmpty())
			return null; // no need to output
		
		// Records are created and passed to the consumer only when this card list is new for the
		// axis; a repeat returns the stored ID and emits nothing.
		return d_trnRecs[trnix].computeIfAbsent(cards, cardList -> {
			String id = recName.toLowerCase();
			int nidix = d_trnIdNextIx[trnix];
			if(nidix > 0) // for 0 indexed cases, that 0th TRN record does not require a suffix to the identifier, so skip
				id += String.format("%02d",nidix);
			d_trnIdNextIx[trnix]++;
			
			// now produce the records
			for(TRNCard card : cardList){
				FDSRenderRecord trnRec = FDS7Const.newRenderRecord(recName);
				trnRec.setComment(grid.getName());
				trnRec.setValue("ID", id);
				trnRec.setValue("CC", card.CC);
				trnRec.setValue("PC", card.PC);
				newTrnRecords.accept(trnRec); // buffer up to output
			}
			
			return id;
		});
	}
	
	// CC PC pair for a TRN record
	private static class TRNCard {
		public final UnitDouble CC;
		public final UnitDouble PC;
		
		public TRNCard(UnitDouble cC, UnitDouble pC) {
			super();
			CC = cC;
			PC = pC;
		}

		@Override
		public int hashCode(){
			return 0x08a7f893 ^ Objects.hash(CC, PC);
		}
		
		@Override
		public boolean equals(Object obj){
			return obj == this || (obj instanceof TRNCard && ((TRNCard)obj).CC.equals(CC) && ((TRNCard)obj).PC.equals(PC));
		}
	}
}
