/*
 * Turns each SLCF record into a slice in the container: a planar slice when PBX, PBY or PBZ is
 * given, otherwise a volume slice from an XB box. Records with no parsable quantity, with
 * AGL_SLICE, duplicating an existing slice, or matching neither form are rejected by returning
 * false; the last three also add a warning. An accepted slice is added to the planar or volume
 * list and flagged as added.
 */
package eltabex.io.fds.v7.parsers;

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

public class SliceParser extends AFDS7Parser {

	public SliceParser(FDS7ParsingInfo parsingInfo) {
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
		// parse vector
		boolean includeFlowVectors = rec.getBoolean("VECTOR", true);
		// parse cell centered
		boolean cellCentered = rec.getBoolean("CELL_CENTERED", true);
		// Parse the slice measurement data
		IQuantity measurement = parseQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", null, null, null, QuantityOutput.SLICE,
				Intl.intl("SLCF ignored"), true, false, true);
		// A null quantity means no slice of either kind can be built, so the record is rejected
		// before the form is examined.
		if (measurement == null) {
			// Error! Cannot process the slice w/o a quantity
			return false;
		}
		/*
		 * Unsupported
		 */
		// parse agl slice
		UnitDouble aglPlane = rec.getUnitDouble("AGL_SLICE");
		// An AGL_SLICE value stops processing even when PBX, PBY, PBZ or XB is also present.
		if (aglPlane != null) {
			// Report as not yet supported
			this.addWarning(rec, String.format("%s slices are not yet supported.", "AGL_SLICE"),
					Intl.intl("Adding slice to additional records section."));
			return false;
		}

		// Determine the type of the slice
		Slice s = null;
		// The planes are checked in X, Y, Z order and only the first one present is used, so a
		// record giving both PBX and PBZ becomes an X-plane slice at the PBX value.
		if (rec.contains("PBX")) {
			s = new PlanarSlice(PlanarSlice.X, rec.getUnitDouble("PBX"), measurement, includeFlowVectors, cellCentered, null);
		} else if (rec.contains("PBY")) {
			s = new PlanarSlice(PlanarSlice.Y, rec.getUnitDouble("PBY"), measurement, includeFlowVectors, cellCentered, null);
		} else if (rec.contains("PBZ")) {
			s = new PlanarSlice(PlanarSlice.Z, rec.getUnitDouble("PBZ"), measurement, includeFlowVectors, cellCentered, null);
		}
		if (s != null) {
			SliceList slices = getContainer().getSlcfList();
			// Duplicates are found through the list's contains check; the earlier definition is
			// kept and the later record is dropped.
			if (slices.contains(s)) {
				this.addWarning(rec, Intl.intl("Invalid SLCF record: Duplicate definition"),
						Intl.intl("Ignoring duplicate record."));
				return false;
			}
			slices.add(s);
			flagObjectAdded(s);
			return true;
		}

		// If no form of the nomenclature above, then check for a geometry
		AABoxGeom geom = parseXBGeom(rec, "SLCF", "XB", true);
		if (geom != null) {
			// Create a name
			NameGenerator ng = getNames(VolumeSlice.class);
			// The volume slice name comes from the quantity description, passed through the
			// container's name generator for VolumeSlice objects.
			String name = ng.generateValidName(measurement.getDescription());
			s = new VolumeSlice(name, geom, measurement, includeFlowVectors, cellCentered);
			Slice3dList slices = getContainer().getSlcf3dList();
			if (slices.contains(s)) {
				this.addWarning(rec, Intl.intl("Invalid SLCF record: Duplicate definition"),
						Intl.intl("Ignoring duplicate record."));
				return false;
			}
			slices.add(s);
			flagObjectAdded(s);
			return true;
		}

		// Otherwise, this is something unsupported
		addWarning(rec, Intl.intl("Unsupported Slice type encountered."),
				Intl.intl("Ignoring Slice record."));
		// Reached only when none of PBX, PBY, PBZ or a parsable XB box is present.
		return false;
	}
}
