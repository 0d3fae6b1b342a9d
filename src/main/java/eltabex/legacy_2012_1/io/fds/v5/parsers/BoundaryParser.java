/*
 * Collects BNDF boundary output quantities while records are processed and merges them into the
 * container's boundary output in done. process turns each record into a quantity, keeps it in an
 * insertion-ordered set and resolves an optional PROP record through the shared PropParser. If the
 * PROP_ID is absent or unknown, it falls back to the default PROP. For pressure coefficient and
 * gauge heat flux quantities, that PROP supplies a setting written straight onto the boundary
 * output. The quantity list itself is only written in done.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.LinkedHashSet;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.output.Boundaries;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class BoundaryParser extends AFDS5Parser
{
	///////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////	
	/**
	 * The measurements that have been added to the model.
	 */
	private final Set<IQuantity> d_measurements = new LinkedHashSet<>();
	
	/**
	 * The {@code PropParser}.
	 */
	private final PropParser d_propParser;
	
	
	///////////////////////////////////////////////////////////////////
	// Init
	///////////////////////////////////////////////////////////////////	
	/**
	 * Constructor.
	 * @param parsingInfo  Parsing info object.
	 * @param propParser Parser used to parse PROP inputs. 
	 */
	public BoundaryParser(FDS5ParsingInfo parsingInfo, PropParser propParser)
	{
		super(parsingInfo);
	
		d_propParser = propParser;
	}	

	///////////////////////////////////////////////////////////////////
	// Implemented Methods
	///////////////////////////////////////////////////////////////////
	/*
	 * See {@code AFDS5Parser}.
	 */
	@Override
	public void getRecordTypes(Set<String> types) {
				types.add( "BNDF");
	}
	
	/*
	 * See {@code AFDS5Parser}.
	 */
	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields) {}
	
	/*
	 * See {@code AFDS5Parser}.
	 */
	@Override
	public void done() throws FDSRecordFormatException 
	{		
		// With no accepted BNDF records, the existing boundary output is neither changed nor
		// flagged as added.
		if (d_measurements.isEmpty())
			return;
		
		Boundaries boundaries = getContainer().getBoundaryOutput();
		// New quantities come first; existing ones already in the set keep the position of the
		// newly parsed entry.
		d_measurements.addAll( boundaries.getQuantities());
		boundaries.setQuantities( d_measurements);
		flagObjectAdded(boundaries);
	}
	
	/*
	 * See {@code AFDS5Parser}.
	 */
	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException 
	{
		IQuantity measurement = parseQuantity( rec, "QUANTITY", "PART_ID", "SPEC_ID", null, null, null,
				16, Intl.intl("BNDF record ignored"), true, false);

		// A record that yields no quantity is reported as not handled by returning false.
		if (measurement == null)
			return false;
	
		// A repeated quantity collapses into the one set entry.
		d_measurements.add(measurement);
		
		FDSParseRecord propRec = null;
		String propID = (String) rec.get( "PROP_ID");
		
		if (propID != null)
		{
			propRec = d_propParser.getProp(propID);

			if (propRec == null) {
				addWarning( rec, String.format(Intl.intl("Could not find PROP record: %s"), propID), 
							Intl.intl("Ignoring properties."));
			}
		}
		
		// An absent PROP_ID and an unresolved one both end up using the default PROP.
		if (propRec == null)
			propRec = PropParser.getDefaultProp();
		
		// Each matching record overwrites the setting, so the last such BNDF record's PROP
		// determines the value.
		if (measurement.get().equals(Quantity.PRESSURE_COEFFICIENT)){
			UnitDouble charVel = (UnitDouble) propRec.get("CHARACTERISTIC_VELOCITY", true);
			getContainer().getBoundaryOutput().setPressCoeffCharVel(charVel);
			
		} else if (measurement.get().equals(Quantity.GAUGE_HEAT_FLUX)){
			UnitDouble gaugeTemp = (UnitDouble) propRec.get("GAUGE_TEMPERATURE", true);
			getContainer().getBoundaryOutput().setGaugeTemperature(gaugeTemp);
		}
		
		return true;		
	}
}
