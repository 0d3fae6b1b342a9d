/*
 * Collects boundary-file output quantities from BNDF records and merges them into the model's
 * boundary output after parsing. process parses each record's quantity into an insertion-ordered
 * set, then reads the referenced PROP record, or the default one, to set pressure-coefficient or
 * gauge heat-flux settings. done merges the quantities already on the boundary output into the
 * parsed ones and stores the result.
 */
package eltabex.io.fds.v7.parsers;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.output.Boundaries;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;

/**
 * An object that parses BNDF records
 */
public class BoundaryParser
		extends AFDS7Parser {
	/** The boundary measurements */
	private final Set<IQuantity> d_measurements = new LinkedHashSet<>();

	/** The PROP parser */
	private final PropParser d_propParser;

	/**
	 * Create a new instance
	 * @param parsingInfo the information object, not {@code null}
	 * @param propParser the PROP parser, not {@code null}
	 */
	public BoundaryParser(FDS7ParsingInfo parsingInfo, PropParser propParser) {
		super(parsingInfo);
		d_propParser = propParser;
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("BNDF");
	}

	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
		unsupportedFields.put("CELL_CENTERED", "UNSUPPORTED");
		unsupportedFields.put("STATISTICS", "UNSUPPORTED");
	}

	@Override
	public void done() throws FDSRecordFormatException {
		// With no BNDF quantities parsed, the boundary output is left untouched and not flagged.
		if (d_measurements.isEmpty()) {
			return;
		}
		Boundaries boundaries = getContainer().getBoundaryOutput();
		// The parsed quantities keep their order first, and the set drops duplicates, so each
		// quantity appears once.
		d_measurements.addAll(boundaries.getQuantities());
		boundaries.setQuantities(d_measurements);
		flagObjectAdded(boundaries);
	}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		IQuantity measurement = parseQuantity(rec,
				"QUANTITY",
				"PART_ID",
				"SPEC_ID",
				null,
				null,
				null,
				QuantityOutput.BOUNDARY,
				Intl.intl("BNDF record ignored"),
				true,
				false,
				true);
		// A null quantity means the record was rejected, so false is returned and nothing else is
		// read from it.
		if (measurement == null) {
			return false;
		} d_measurements.add(measurement);
		FDSParseRecord propRec = null;
		String propID = (String) rec.get("PROP_ID");
		if (propID != null) {
			propRec = d_propParser.getProp(propID);
			if (propRec == null) {
				addWarning(rec,
						String.format(Intl.intl("Could not find PROP record: %s"), propID),
						Intl.intl("Ignoring properties."));
			}
		}
		// A missing or unknown PROP_ID falls back to the default PROP record, so the lookups below
		// still have a record to read.
		if (propRec == null) {
			propRec = PropParser.getDefaultProp();
		} if (measurement.get().equals(Quantity.PRESSURE_COEFFICIENT)) {
			UnitDouble charVel = (UnitDouble) propRec.get("CHARACTERISTIC_VELOCITY", true);
			getContainer().getBoundaryOutput().setPressCoeffCharVel(charVel);
			// Removing the PROP record from the unparsed records marks it as consumed.
			getResult().unparsedRecords.remove(propRec);
		} else if (measurement.get().equals(Quantity.GAUGE_HEAT_FLUX)) {
			UnitDouble gaugeTemp = (UnitDouble) propRec.get("GAUGE_TEMPERATURE", true);
			getContainer().getBoundaryOutput().setGaugeTemperature(gaugeTemp);
			double gaugeEmiss = propRec.getDouble("GAUGE_EMISSIVITY", true);
			getContainer().getBoundaryOutput().setGaugeEmissivty(gaugeEmiss);
			getResult().unparsedRecords.remove(propRec);
		} return true;
	}
}
