/*
 * Turns each INIT record into an InitRegion carrying density, temperature and per-species mass
 * fractions, then passes it through the MULT_ID multiplier before handing the result to
 * addObjects. When the record has no XB box, the region covers the union of all grid bounds in the
 * container's grid manager. Mass fractions are matched by list position to species held by the
 * ExSpecParser given at construction; a position it cannot resolve produces a warning instead of
 * an entry.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.geom.InitRegion;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

public class InitParser extends AFDSObjParser{

	/**
	 * Source of extra species, looked up by the zero-based position of each MASS_FRACTION entry.
	 */
	private final ExSpecParser d_exSpecs;
	
	public InitParser(FDS5ParsingInfo parsingInfo, ExSpecParser exSpecs){
		super(parsingInfo);
		d_exSpecs = exSpecs;
	}
	
	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("INIT");
	}

	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		UnitDouble
			density = rec.getUnitDouble("DENSITY"),
			temp = rec.getUnitDouble("TEMPERATURE");
		List<UnitDouble>
			exSpecs = rec.getList("MASS_FRACTION", false);
		// Returning true marks the record handled even though no region is created, so an INIT
		// holding only geometry is dropped.
		if((density == null) && (temp == null) && (exSpecs == null)) return true;
		String name = rec.getComment().trim();
		// A blank comment falls back to the localized default name.
		if((name == null) || name.isEmpty()) name = Intl.intl("Init Region");
		AABoxGeom region = parseXBGeom(rec, "INIT", "XB", false);
		if(region == null){
			// Initial region may be unspecified, meaning fill entire domain
			AABox modelBounds = new AABox();
			// Union of every grid's bounds, so an INIT without XB spans the whole model.
			for(Grid grid : getParsingInfo().getContainer().getGridManager().flatten()){
				modelBounds.add(grid.getBounds());
			}
			region = new AABoxGeom(modelBounds);
		}
		InitRegion init = new InitRegion(name, region);
		init.setDensity(density);
		init.setTemperature(temp);
		if(exSpecs != null){
			// Keys compare by object identity, not equals.
			Map<ExSpec, UnitDouble> specMF = new IdentityHashMap<>(exSpecs.size());
			for(int m = 0; m < exSpecs.size(); m++){
				UnitDouble mf = exSpecs.get(m);
				// Absent or zero fractions are skipped; MASS_FRACTION=0.0,0.2 yields only species
				// index 1, reported as species 2 in any warning.
				if((mf != null) && (mf.getValueNoUnit() != 0.0)){
					// Mass fraction is non-zero: Extra species
					ExSpec spec = d_exSpecs.getSpec(m);
					if(spec == null){
						String msg = String.format(Intl.intl("Extra species %d could not be found."), m + 1);
						String action = String.format(Intl.intl("Ignoring extra species %d."), m + 1);
						addWarning(rec, msg, action);
					}
					else{
						specMF.put(spec, mf);
					}
				}
			}
			init.setExtraSpecies(specMF);
		}
		// applyMult returns a pair; v1 and v2 are passed unchanged to addObjects.
		Pair<String, List<InitRegion>> toAdd = applyMult(rec, "MULT_ID", init);
		addObjects(toAdd.v1, toAdd.v2);
		return true;
	}

}
