/*
 * Collects MESH, TRNX/TRNY/TRNZ and TIME records while parsing and builds the grids only when
 * done() is called, because a transformation record can refer to a mesh by number. Each MESH
 * record becomes a TempGridInfo appended to a list, so a mesh's list index is its zero-based mesh
 * number. TRN records are grouped per mesh index and axis into TransformInfo entries. createGrids
 * then walks the list, builds uniform or piece-wise linear divisions, applies the TIME
 * synchronization rule and MULT copies, and adds the results to the grid manager.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.GridList;
import eltabex.legacy_2012_1.domain.managers.Util;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

public class GridParser extends AFDS5Parser {
	private final List<TempGridInfo> d_gridInfos;
	private final Map<Integer,TransformInfo> d_xformInfos;
	private boolean d_syncSpecifiedPerMesh = false;

	public GridParser(FDS5ParsingInfo parsingInfo) {
		super(parsingInfo);
		
		d_gridInfos = new ArrayList<TempGridInfo>();
		d_xformInfos = new HashMap<Integer,TransformInfo>();
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("TIME");
		types.add("MESH");
		types.add("TRNX");
		types.add("TRNY");
		types.add("TRNZ");
	}

	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields) {}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		if(rec.getType().equals("TIME")) return processTimeRec(rec);
		else if(rec.getType().equals("MESH")) return processMeshRec(rec);
		else if(rec.getType().equals("TRNX")) return processTRN(rec,0);
		else if(rec.getType().equals("TRNY")) return processTRN(rec,1);
		else if(rec.getType().equals("TRNZ")) return processTRN(rec,2);
		else {
			// Only the types registered in getRecordTypes are expected to reach process.
			assert false;
			return false;
		}
	}
	
	private boolean processTimeRec(FDSParseRecord rec) {
		if(rec.contains("SYNCHRONIZE")) {
			// A TIME SYNCHRONIZE of false switches to per-mesh synchronization, read later in
			// createGrids.
			d_syncSpecifiedPerMesh = !(rec.getBoolean("SYNCHRONIZE",false));
		}
		
		return true;
	}
	
	private boolean processMeshRec(FDSParseRecord rec) throws FDSRecordFormatException {
		boolean cylindrical = (Boolean)rec.get("CYLINDRICAL",true);
		
		if(cylindrical) {
			addWarning(
				rec,
				Intl.intl("EltaBex does not currently support cylindrical grids."),
				Intl.intl("Adding record to \"Additional Records\" section."));
			// Returning false, as the warning text says, leaves the record for the Additional
			// Records section.
			return false;
		}
		
		TempGridInfo gi = new TempGridInfo(rec);
		
		String name = (String)rec.get("ID");
		// An empty or absent ID keeps the default name set by TempGridInfo.
		if(name != null && !name.equals("")) gi.d_gridName = name;
		gi.d_fyi = rec.getString("FYI",false);
		gi.d_sync = (Boolean)rec.get("SYNCHRONIZE",false);
		gi.d_color = parseColor(rec,"RGB","COLOR","TRANSPARENCY",false);
		
		UnitPoint3D[] xb = parseXB(rec,"MESH","XB",true);
		gi.d_min = xb[0];
		gi.d_max = xb[1];
		
		FDSArray<Integer> ijk = rec.getArray("IJK",true);
		
		gi.d_div = new int[]{ijk.get(0),ijk.get(1),ijk.get(2)};
		gi.d_evacuation = rec.getBoolean("EVACUATION");
		gi.d_evacHumans = rec.getBoolean("EVAC_HUMANS");
		gi.d_evacZOffset = rec.getUnitDouble("EVAC_Z_OFFSET");
		
		d_gridInfos.add(gi);
		return true;
	}
	
	private boolean processTRN(FDSParseRecord rec, int trnix) throws FDSRecordFormatException {
		TRNCard trn = new TRNCard(rec);

		int gix;
		// MESH_NUMBER is one-based while grid indices are zero-based. Without it, the index is the
		// one the next MESH record will get: after two MESH records, a TRNX with no MESH_NUMBER
		// applies to the third mesh.
		if(rec.contains("MESH_NUMBER")) gix = rec.getInteger("MESH_NUMBER") - 1;
		else gix = d_gridInfos.size();
		
		// Any nonzero IDERIV is kept so applyTransform can warn that it is treated as piece-wise
		// linear.
		trn.d_ideriv = rec.contains("IDERIV") ? rec.getInteger("IDERIV",false) : 0;
		
		if(rec.contains("CC") && rec.contains("PC")) {
			trn.cc = (UnitDouble)rec.get("CC",false);
			trn.pc = (UnitDouble)rec.get("PC",false);
		}
		else {
			throw new FDSRecordFormatException(
				rec,
				String.format(Intl.intl("Each Mesh transformation must specify %1$s and %2$s."),"CC","PC"));
		}
		
		TransformInfo ti = d_xformInfos.get(gix);
		if(ti == null) {
			ti = new TransformInfo();
			d_xformInfos.put(gix,ti);
		}
		
		// trnix selects the axis list, 0 for x, 1 for y, 2 for z, in record order.
		ti.d_trn[trnix].add(trn);
		return true;
	}
	
	@Override
	public void done() throws FDSRecordFormatException {
		createGrids();
	}
	
	private void createGrids() throws FDSRecordFormatException {
		GridList gridlist = getContainer().getGridManager();
		
		for(int gix=0; gix<d_gridInfos.size(); ++gix) {
			TempGridInfo gi = d_gridInfos.get(gix);

			// The loop index matches the keys of d_xformInfos, so a mesh without TRN records gets
			// a uniform grid.
			TransformInfo ti = d_xformInfos.get(gix);
			
			Grid grid;
			if(ti == null) {
				grid = new Grid(
					gi.d_gridName,
					gi.d_min,
					gi.d_max,
					gi.d_div[0],
					gi.d_div[1],
					gi.d_div[2]
				);
			}
			else {
				grid = createTransformedGrid(gi,ti);
			}
						
			grid.setFYI(gi.d_fyi);
			grid.setColor(gi.d_color);

			// Synchronization defaults to true for every mesh. Once TIME set SYNCHRONIZE false,
			// each mesh uses its own SYNCHRONIZE value, and a mesh without one gets false.
			boolean sync = true;
			if(d_syncSpecifiedPerMesh) {
				if(gi.d_sync != null) sync = gi.d_sync;
				else sync = false;
			}
			grid.setSyncTimeStep(sync);
			
			if(gi.d_evacuation != null) grid.setEvacuation(gi.d_evacuation);
			if(gi.d_evacHumans != null) grid.setEvacHumans(gi.d_evacHumans);
			if(gi.d_evacZOffset != null) grid.setEvacZOffset(gi.d_evacZOffset);
			
			// Names given to earlier copies of this mesh are passed to autoRename so the copies
			// from one MULT expansion get different names.
			Set<String> forbiddenNames = new HashSet<String>();
			Pair<String,List<Grid>> toAdd = applyMult(gi.rec,"MULT_ID",grid);
			if(!toAdd.v2.isEmpty()) {
				for(Grid g : toAdd.v2) {
					Util.autoRename(gridlist,g,forbiddenNames);
					forbiddenNames.add(g.getName());
					flagObjectAdded(grid);
				}
				
				// A single copy goes into the list directly. Several copies are grouped under a
				// sublist named by the first value of the pair.
				if(toAdd.v2.size() == 1) gridlist.add(toAdd.v2.get(0));
				else {
					GridList sublist = new GridList(toAdd.v1);
					sublist.addAll(toAdd.v2);
					gridlist.add(sublist);
				}
			}
		}
	}

	private Grid createTransformedGrid(TempGridInfo gi, TransformInfo ti) throws FDSRecordFormatException {
		UnitDouble[][] divs = new UnitDouble[3][];
		
		UnitDouble[] mins = {gi.d_min.xu(),gi.d_min.yu(),gi.d_min.zu()};
		UnitDouble[] maxes = {gi.d_max.xu(),gi.d_max.yu(),gi.d_max.zu()};
		
		// Each axis is handled on its own. Only axes with TRN records get non-uniform widths.
		for(int m=0; m<3; ++m) {
			if(!ti.d_trn[m].isEmpty()) {
				divs[m] = applyTransform(ti.d_trn[m],gi.d_div[m],mins[m],maxes[m]);
			}
			else {
				divs[m] = Grid.makeUniformDivisions(gi.d_div[m],mins[m],maxes[m]);
			}
		}
		
		return new Grid(
			gi.d_gridName,
			gi.d_min,
			gi.d_max,
			divs[0],
			divs[1],
			divs[2]
		);
	}

	// Builds piece-wise linear cell widths from the CC/PC pairs of the transformation records.
	private UnitDouble[] applyTransform(List<TRNCard> xforms, int numDiv, UnitDouble minu, UnitDouble maxu) throws FDSRecordFormatException {
		Unit lu = SI.METER;
		
		UnitDouble lastcc = null;
		UnitDouble lastpc = null;
		
		for(TRNCard tc : xforms) {
			if(tc.d_ideriv != 0) {
				addWarning(
					tc.d_rec,
					Intl.intl("EltaBex only supports piece-wise linear mesh transformations."),
					Intl.intl("Treating transformation as a piece-wise linear coordinate."));
			}

			// Both coordinates of every record must lie within the mesh's extent on this axis,
			// compared inclusively.
			if(tc.cc.compareTo(minu) < 0 || tc.cc.compareTo(maxu) > 0 || tc.pc.compareTo(minu) < 0 || tc.pc.compareTo(maxu) > 0) {
				throw new FDSRecordFormatException(
					tc.d_rec,
					String.format(
						Intl.intl("%1$s and %2$s must be between %3$g and %4$g inclusive."),
						"CC",
						"PC",
						minu.getValue(lu),
						maxu.getValue(lu)));
			}

			// Because && binds tighter than ||, each check is skipped for the first record. After
			// that, CC and PC must both strictly increase in list order.
			if(lastcc != null && tc.cc.compareTo(lastcc) <= 0 || lastpc != null && tc.pc.compareTo(lastpc) <= 0) {
				throw new FDSRecordFormatException(
					tc.d_rec,
					String.format(
						Intl.intl("%1$s and %2$s must be specified in increasing order."),
						"CC",
						"PC"));
			}
			
			lastcc = tc.cc;
			lastpc = tc.pc;
		}

		UnitDouble[] divs = new UnitDouble[numDiv];
		
		int numOldCells = 0;
		double min = minu.getValue(lu);
		double max = maxu.getValue(lu);
		double oldPC = min;
		double oldCC = min;
		
		// factor converts a distance from min into a count of uniform cells.
		double factor = (double)numDiv/(max-min);
		
		for(TRNCard xform : xforms) {
			double cc = xform.cc.getValue(lu);
			double pc = xform.pc.getValue(lu);
			
			// The CC position is rounded to a cell boundary of the uniform grid. For example, with
			// min 0, max 10, 10 divisions and CC 5, factor is 1 and the segment takes 5 cells.
			int numCells = (int)Math.round((cc-min)*factor) - numOldCells;
			
			// Those cells share the physical length from the previous PC to this PC. With PC 3,
			// each of the 5 cells is 0.6 wide.
			double cellWid = (pc-oldPC)/(double)numCells;
			
			Arrays.fill(divs,numOldCells,numOldCells+numCells,new UnitDouble(cellWid,lu));
			
			oldPC = pc;
			oldCC = cc;
			numOldCells += numCells;
		}
		
		// The remaining cells span from the last PC to max. Continuing the example, 5 cells of
		// (10-3)/5 = 1.4, so the widths still sum to the mesh length of 10.
		int numCells = numDiv - numOldCells;
		double cellWid = (max-oldPC)/(double)numCells;
		
		Arrays.fill(divs,numOldCells,numOldCells+numCells,new UnitDouble(cellWid,lu));
		
		return divs;
	}
	
	private static final String s_defGridName = "Mesh";
	
	/**
	 * Holds one MESH record's values until done() turns them into a Grid.
	 */
	private static class TempGridInfo {
		public final FDSParseRecord rec;
		
		public String d_gridName;
		public String d_fyi;
		public Boolean d_sync;
		public Color d_color;
		
		public UnitPoint3D d_min;
		public UnitPoint3D d_max;
		
		public int[] d_div;
		
		public Boolean d_evacuation;
		public Boolean d_evacHumans;
		public UnitDouble d_evacZOffset;
		
		public TempGridInfo(FDSParseRecord rec) {
			this.rec = rec;
			
			d_gridName = s_defGridName;
		}		
	}
	
	private static class TransformInfo {
		/**
		 * Indexed by axis, 0 for x, 1 for y, 2 for z, and each list keeps its TRN records in file
		 * order.
		 */
		public List<TRNCard>[] d_trn;
		
		public TransformInfo() {
			d_trn = new List[3];
			d_trn[0] = new ArrayList<TRNCard>();
			d_trn[1] = new ArrayList<TRNCard>();
			d_trn[2] = new ArrayList<TRNCard>();
		}
	}
	
	private static class TRNCard {
		public final FDSParseRecord d_rec;
		
		public int d_ideriv;
		
		public UnitDouble cc;
		public UnitDouble pc;
		
		public TRNCard(FDSParseRecord rec) { d_rec = rec; }
	}
}
