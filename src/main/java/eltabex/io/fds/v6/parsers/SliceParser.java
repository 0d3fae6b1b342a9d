/*
 * Turns each &SLCF record into a planar or volume slice and adds it to the matching list in the
 * container. process first resolves the measured quantity and rejects AGL slices. It then tries a
 * planar slice from PBX, PBY or PBZ and only when none is given falls back to a volume slice from
 * XB. A record is rejected with a warning when its slice already exists in the target list or when
 * neither form is present, and true is returned only when a slice was added.
 */
package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.NameGenerator;

public class SliceParser extends AFDS6Parser {

	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//	P U B L I C   M E M B E R   F U N C T I O N S
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	
	public SliceParser(FDS6ParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("SLCF");
	}

	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
		unsupportedFields.put("MAXIMUM_VALUE", "UNSUPPORTED");
		unsupportedFields.put("MESH_NUMBER", "UNSUPPORTED");
		unsupportedFields.put("MINIMUM_VALUE", "UNSUPPORTED");
		unsupportedFields.put("QUANTITY2", "UNSUPPORTED");
		unsupportedFields.put("VELO_INDEX", "UNSUPPORTED");
		unsupportedFields.put("AGL_SLICE", "UNSUPPORTED");
	}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		boolean includeFlowVectors = rec.getBoolean("VECTOR", true);
		boolean cellCentered = rec.getBoolean("CELL_CENTERED", true);
		IQuantity measurement = parseQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID",
				null, null, null, QuantityOutput.SLICE,
				Intl.intl("SLCF ignored"), true, false, true);
		
		// With no quantity the record is rejected before any plane or geometry is read.
		if(measurement == null)
			return false;
		
		// AGL_SLICE is also listed as unsupported; a record carrying it is reported and rejected
		// here.
		UnitDouble aglPlane = rec.getUnitDouble("AGL_SLICE");
		if(aglPlane != null) {
			// AGL slices cannot be represented yet.
			addWarning(rec,
					String.format("%s slices are not yet supported.", "AGL_SLICE"),
					Intl.intl("Adding slice to additional records section."));
			return false;
		}
		
		// Planar slice axis: 0 = X, 1 = Y, 2 = Z
		Slice s = null;
		// PBX is checked before PBY and PBZ, so a record giving more than one plane keeps only the
		// first in that order; the ID is passed through as given.
		if(rec.contains("PBX"))
			s = new PlanarSlice(PlanarSlice.X, rec.getUnitDouble("PBX"),
					measurement, includeFlowVectors, cellCentered, rec.getString("ID"));
		else if(rec.contains("PBY"))
			s = new PlanarSlice(PlanarSlice.Y, rec.getUnitDouble("PBY"),
					measurement, includeFlowVectors, cellCentered, rec.getString("ID"));
		else if(rec.contains("PBZ"))
			s = new PlanarSlice(PlanarSlice.Z, rec.getUnitDouble("PBZ"),
					measurement, includeFlowVectors, cellCentered, rec.getString("ID"));
		
		if(s != null) {
			SliceList slices = getContainer().getSlcfList();
			// Duplicates are found through the list's contains, comparing the new slice with those
			// already parsed.
			if(slices.contains(s)) {
				addWarning(rec,
						Intl.intl("Invalid SLCF record: Duplicate definition"),
						Intl.intl("Ignoring duplicate record."));
				return false;
			}
			slices.add(s);
			flagObjectAdded(s);
			return true;
		}
		
		// This is reached only when no PB plane is given; a null geometry leads to the
		// unsupported-slice warning at the end.
		AABoxGeom geom = parseXBGeom(rec, "SLCF", "XB", true);
		
		if(geom != null) {
			// Volume slice names are made unique through the VolumeSlice name generator, whether
			// they come from ID or from the default 3D Slice label.
			NameGenerator ng = getNames(VolumeSlice.class);
			String name = rec.getString("ID");
			if(name == null)
				name = ng.generateValidName(Intl.intl("3D Slice"));
			else
				name = ng.generateValidName(name);
			s = new VolumeSlice(name, geom, measurement, includeFlowVectors, cellCentered);
			Slice3dList slices = getContainer().getSlcf3dList();
			if(slices.contains(s)) {
				addWarning(rec,
						Intl.intl("Invalid SLCF record: Duplicate definition"),
						Intl.intl("Ignoring duplicate record."));
				return false;
			}
			slices.add(s);
			flagObjectAdded(s);
			return true;
		}
		
		addWarning(rec,
				Intl.intl("Unsupported Slice type encountered."),
				Intl.intl("Ignoring Slice record."));
		return false;
	}
}
