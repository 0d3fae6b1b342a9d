/*
 * Converts HVAC input records into aircoil, duct, fan, filter and node components and resolves the
 * links between them once all records are read. process() accepts or rejects one record, runs the
 * matching type parser and indexes each aircoil, duct, fan and node under its source record.
 * done() turns the stored ID strings for ducts and nodes into component objects by scanning those
 * maps. postProcess() then attaches vents taken from the vent parser's map and applies the
 * deferred renames of duplicate IDs. Because links are resolved only after parsing, records may
 * appear in any order.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.legacy_2012_1.domain.hvac.HvacAircoil;
import eltabex.legacy_2012_1.domain.hvac.HvacComponent;
import eltabex.legacy_2012_1.domain.hvac.HvacDuct;
import eltabex.legacy_2012_1.domain.hvac.HvacFan;
import eltabex.legacy_2012_1.domain.hvac.HvacFilter;
import eltabex.legacy_2012_1.domain.hvac.HvacList;
import eltabex.legacy_2012_1.domain.hvac.HvacNode;
import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.domain.ramp.RampInputs;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/** Parser for &HVAC group */
public class HvacParser extends AFDS5Parser
{
	/**
	 * Per-type indexes keyed by the source record, so that done() can match a reference against
	 * each record's ID and attach warnings to the record that made the reference.
	 */
	private Map<FDSParseRecord, HvacAircoil> d_aircoilMap = new HashMap<>();
	private Map<FDSParseRecord, HvacDuct> d_ductMap = new HashMap<>();
	private Map<FDSParseRecord, HvacFan> d_fanMap = new HashMap<>();
	private Map<FDSParseRecord, HvacNode> d_nodeMap = new HashMap<>();
	/**
	 * Only nodes whose record has VENT_ID; postProcess() uses the record to read the vent ID again
	 * and to report a missing vent.
	 */
	private Map<FDSParseRecord, HvacNode> d_nodesWithVents = new HashMap<>();
	/**
	 * New names for components whose ID clashed with one already in the HVAC list. They are
	 * applied in postProcess(), so done() still resolves references by the IDs as written in the
	 * records.
	 */
	private Map<HvacComponent, String> d_renames = new HashMap<>();

	/**
	 * The pin connection parser that receives the DEVC_ID/CTRL_ID inputs of aircoils and ducts.
	 */
	private PinConnParser d_pinConns;
	/**
	 * Source of the vent map that postProcess() searches when resolving node VENT_ID references.
	 */
	private VentParser d_ventParser;
	
	/** Item constructor
	 * @param parsingInfo	Parsing info lookup tables
	 */
	public HvacParser(FDS5ParsingInfo parsingInfo, PinConnParser pinConns, VentParser ventParser)
	{
		super(parsingInfo);
		d_pinConns = pinConns;
		d_ventParser = ventParser;
	}

	/**
	 * Returning false leaves the record unhandled, after a warning that says why. Returning true
	 * means the component has been added to the container's HVAC list.
	 */
	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		//if user has set system property "HVAC", we'll support these records.
		if (System.getProperty("HVAC") == null)
		{
			addWarning(rec, Intl.intl("HVAC not supported"), Intl.intl("Added to Additional Records"));
			return false;
		}		
		
		//type ID and ID are required
		if (!rec.contains("TYPE_ID"))
		{
			addWarning(rec, Intl.intl("Unable to process HVAC record: Type ID missing"), Intl.intl("HVAC Record Ignored"));
			return false;
		}
		if (!rec.contains("ID"))
		{
			addWarning(rec, Intl.intl("Unable to process HVAC record: ID missing"), Intl.intl("HVAC Record Ignored"));
			return false;
		}
		
		// TYPE_ID and ID must both be present before this point, because every branch below needs
		// both.
		HvacList mgr = getContainer().getHvacList();
		
		String type = rec.getString("TYPE_ID");	
		String id = rec.getString("ID");
		HvacComponent comp;

		if (type.equals("AIRCOIL"))
		{
			comp = new HvacAircoil(id);
			// The record is indexed before the type parser runs, so the map entry is already in
			// place whatever the parser returns.
			d_aircoilMap.put(rec, (HvacAircoil) comp);
			if (!parseAircoil(rec, comp))
			{
				return false;
			}	
		}
		else if (type.equals("DUCT"))
		{
			comp = new HvacDuct(id);
			d_ductMap.put(rec, (HvacDuct) comp);
			if (!parseDuct(rec, comp))
			{
				return false;
			}
		}
		else if (type.equals("FAN"))
		{
			comp = new HvacFan(id);
			d_fanMap.put(rec, (HvacFan) comp);
			if (!parseFan(rec, comp))
			{
				return false;
			}
		}
		else if (type.equals("FILTER"))
		{
			// Filters get no index map because no other HVAC record refers to a filter by ID.
			comp = new HvacFilter(id);
			if (!parseFilter(rec, comp))
			{
				return false;
			}
		}
		else if (type.equals("NODE"))
		{
			comp = new HvacNode(id);
			d_nodeMap.put(rec, (HvacNode) comp);
			if(!parseNode(rec, comp))
			{
				return false;
			}
		}	
		else
		{
			addWarning(rec, Intl.intl("Unable to process HVAC record: Invalid type"), Intl.intl("HVAC Record Ignored"));
			return false;
		}
		
		// The duplicate check runs only after the record has parsed successfully. Example: a
		// second FAN with ID "F1" gets the base "fan-F1"; if that name is also taken, "fan-F1-0",
		// then "fan-F1-1", and so on. The component is still added under "F1" and renamed later.
		if(mgr.get(id) != null)
		{
			//if ID is not unique, change it to be unique
			String newIdBase = String.format("%s-%s", type.toLowerCase(), id);
			String newId = newIdBase;
			int i = 0;
			
			while(mgr.get(newId) != null)
			{
				newId = String.format("%s-%s", newIdBase, i++);
			}			

			addWarning(rec, Intl.intl("Duplicate ID in HVAC Record"), 
					String.format(Intl.intl("HVAC record ID changed to %s."), newId));
			d_renames.put(comp, newId);
		}
		
		mgr.add(comp);
		flagObjectAdded(comp);

		return true;
	}

	/** Parse aircoil record */
	private boolean parseAircoil(FDSParseRecord rec, HvacComponent comp)
	{
		// Counts how many of the four coolant properties are present. Only 0 or 4 are valid, and 4
		// is valid only when FIXED_Q is absent.
		int count = 0;
		
		if (rec.contains("COOLANT_CP"))
		{
			comp.setProp("COOLANT_CP", rec.getUnitDouble("COOLANT_CP"));
			count++;
		}
		
		if (rec.contains("COOLANT_MDOT"))
		{
			comp.setProp("COOLANT_MDOT", rec.getUnitDouble("COOLANT_MDOT"));
			count++;
		}
		
		if (rec.contains("COOLANT_TEMPERATURE"))
		{
			comp.setProp("COOLANT_TEMPERATURE", rec.getUnitDouble("COOLANT_TEMPERATURE"));
			count++;
		}
		
		if (rec.contains("EFFICIENCY"))
		{
			comp.setProp("EFFICIENCY", rec.getUnitDouble("EFFICIENCY"));
			count++;
		}
		
		//if not all properties are defined, generate warning
		if ((count > 0) && (count < 4))
		{
			addWarning(rec, Intl.intl("Unable to process HVAC record: COOLANT_CP, COOLANT_MDOT, COOLANT_TEMPERATURE, "
					+ "and EFFICIENTY must be defined."), Intl.intl("HVAC Record Ignored"));
			return false;
		}		
		
		//Only one of FIXED_Q or the coolant properties can be defined
		if (count > 0 && rec.contains("FIXED_Q"))
		{
			addWarning(rec, Intl.intl("Unable to process HVAC record: Only one of FIXED_Q and COOLANT properies"
					+ " may be defined."), Intl.intl("HVAC Record Ignored"));
			return false;
		}
		
		if (rec.contains("FIXED_Q"))
		{
			comp.setProp("FIXED_Q", rec.getUnitDouble("FIXED_Q"));
			// FIXED_Q is the only path here that selects an aircoil model explicitly.
			comp.setProp("opt_aircoil_model", HvacAircoil.AIRCOIL_MODEL_FIXEDQ);
		}

		//Set up device & control reference
		markSingleInputForRetrieval(rec, (HvacAircoil) comp, d_pinConns, "DEVC_ID", "CTRL_ID");			
		
		return true;
	}
	
	/** Parse duct record */
	private boolean parseDuct(FDSParseRecord rec, HvacComponent comp)
	{
		if (rec.contains("AIRCOIL_ID"))
		{
			comp.setProp("AIRCOIL_ID", rec.getString("AIRCOIL_ID"));
		}
		
		// AREA takes precedence over DIAMETER when both are given. A duct with neither is
		// rejected.
		if (rec.contains("AREA"))
		{
			comp.setProp("AREA", rec.getUnitDouble("AREA"));
			comp.setProp("opt_area_diameter", "AREA");
		}
		else if (rec.contains("DIAMETER"))
		{
			comp.setProp("DIAMETER", rec.getUnitDouble("DIAMETER"));
			comp.setProp("opt_area_diameter", "DIAMETER");
		}
		else
		{
			addWarning(rec, Intl.intl("Unable to process HVAC record: Either area or diameter must be defined."), 
					Intl.intl("HVAC Record Ignored"));
			return false;
		}
		
		if (rec.contains("DAMPER") && rec.contains("FAN_ID"))
		{
			addWarning(rec, Intl.intl("Unable to process HVAC record: Only one of DAMPER and FAN_ID can be defined."),
					Intl.intl("HVAC Record Ignored"));
			return false;
		}		
		
		if (rec.contains("DAMPER"))
		{
			comp.setProp("DAMPER", rec.getBoolean("DAMPER"));
			comp.setProp("opt_none_damper_fan", "airflow_damper");
		}
		else if (rec.contains("FAN_ID"))
		{
			comp.setProp("FAN_ID", rec.getString("FAN_ID"));
			comp.setProp("opt_none_damper_fan", "airflow_fan");
			
			if (rec.contains("VOLUME_FLOW"))
			{
				addWarning(rec, Intl.intl("Unable to process HVAC record: VOLUME_FLOW cannot be used with FAN_ID."), 
						Intl.intl("Ignoring VOLUME_FLOW"));
			}
		}
		else if (rec.contains("VOLUME_FLOW"))
		{
			// This branch runs only when neither DAMPER nor FAN_ID is present. It stores
			// VOLUME_FLOW together with RAMP_ID and TAU_VF and builds the duct's flow time
			// function from them.
			comp.setProp("VOLUME_FLOW", rec.getUnitDouble("VOLUME_FLOW"));
			comp.setProp("RAMP_ID", rec.getString("RAMP_ID"));
			comp.setProp("TAU_VF", rec.getUnitDouble("TAU_VF"));
			
			//Set up ramp reference
			((HvacDuct) comp).d_func = parseTimeFunction(rec, "TAU_VF", "RAMP_ID");				
		}
		
		// The warning fires when TAU_VF is given without VOLUME_FLOW. In that case TAU_VF is never
		// stored, because the only code that stores it is the VOLUME_FLOW branch.
		if (!rec.contains("VOLUME_FLOW") && rec.contains("TAU_VF"))
		{
			//can only use TAU_VF with VOLUME_FLOW
			addWarning(rec, Intl.intl("Invalid HVAC record: TAU_VF can only be used with VOLUME_FLOW."), 
					Intl.intl("Ignoring TAU_VF"));
		}
		
		if (rec.contains("LENGTH"))
		{
			comp.setProp("use_length", true);
			comp.setProp("LENGTH", rec.getUnitDouble("LENGTH"));
		}
		
		if (rec.contains("LOSS"))
		{
			//Get LOSS. If it's correctly defined we'll use it, if not, we'll use the default.
			@SuppressWarnings("unchecked")
			FDSArray<UnitDouble> loss = (FDSArray<UnitDouble>) rec.get("LOSS");
			// Index (0,0) is the forward loss and (1,0) the backward loss; an entry that was not
			// given reads as null.
			UnitDouble lossForward = loss.get(0, 0);
			UnitDouble lossBackward = loss.get(1, 0);
			
			//If both entries are defined then use them, if not, defaults will be used
			if (lossForward != null && lossBackward != null)
			{
				comp.setProp("LOSS", Arrays.asList(new UnitDouble[]{lossForward, lossBackward}));
			}
			else if (lossForward != null && lossBackward == null)
			{
				//If the second entry is ommitted, copy the first
				addWarning(rec, Intl.intl("Invalid HVAC entry: DUCT LOSS is a pair of real numbers."), 
						Intl.intl("Using first entry for both values."));
				// When only the forward loss is given, the backward loss becomes a separate
				// UnitDouble with the same value and unit, so the two list entries are distinct
				// objects.
				comp.setProp("LOSS", Arrays.asList(new UnitDouble[]{lossForward, new UnitDouble(lossForward.getValueNoUnit(), lossForward.getUnit())}));
			}
			else //first entry missing
			{
				addWarning(rec, Intl.intl("Invalid HVAC entry: DUCT LOSS is a pair of real numbers."), 
						Intl.intl("Using default values."));
			}
		}
		

		//NODE_ID is an array of 2 string values
		if (rec.contains("NODE_ID"))
		{
			@SuppressWarnings("unchecked")
			List<String> nodeId = (List<String>) rec.getList("NODE_ID", false);
			
			//We will attempt to set up the object references later in done().
			//Otherwise the file is dependent on element order.
			//Here we simply store the references.
			((HvacDuct) comp).d_n1 = nodeId.get(0);
			((HvacDuct) comp).d_n2 = nodeId.get(1);
			
		}		
		
		if (rec.contains("REVERSE"))
		{
			comp.setProp("REVERSE", rec.getBoolean("REVERSE"));
		}

		if (rec.contains("ROUGHNESS"))
		{
			comp.setProp("ROUGHNESS", rec.getUnitDouble("ROUGHNESS"));
		}

		markSingleInputForRetrieval(rec, (HvacDuct) comp, d_pinConns, "DEVC_ID", "CTRL_ID");		
		
		return true;
	}
	
	/** Parse fan record */
	private boolean parseFan(FDSParseRecord rec, HvacComponent comp)
	{
		// TAU_FAN is kept both as a property and as a parsed t-curve on the fan.
		if (rec.contains("TAU_FAN"))
		{
			comp.setProp("TAU_FAN", rec.getUnitDouble("TAU_FAN"));
			
			//Set up tcurve reference
			((HvacFan) comp).d_tauFunc = AFDS5Parser.parseTCurve(rec, "TAU_FAN");			
		}
		
		if (rec.contains("LOSS"))
		{
			//Get LOSS. If it's correctly defined we'll use it, if not, we'll use the default.
			@SuppressWarnings("unchecked")
			FDSArray<UnitDouble> lossArr = (FDSArray<UnitDouble>) rec.get("LOSS");
			UnitDouble loss = lossArr.get(0, 0);
			
			if (loss != null)
			{
				comp.setProp("LOSS", Arrays.asList(new UnitDouble[] {loss}));
			}
			else
			{
				addWarning(rec, Intl.intl("Invalid HVAC entry: FAN LOSS"), 
						Intl.intl("Using default."));
			}
			
		}
		
		// Counts how many fan flow models are given. Each model that is present sets
		// opt_fan_model, so the last one wins, but any count above 1 rejects the record.
		int count = 0;
		if (rec.contains("VOLUME_FLOW"))
		{
			comp.setProp("VOLUME_FLOW", rec.getUnitDouble("VOLUME_FLOW"));
			comp.setProp("opt_fan_model", HvacFan.FAN_MODEL_VOLFLOW);
			count++;
		}
		
		// MAX_FLOW and MAX_PRESSURE count only as a pair; either one given alone is dropped
		// without a warning.
		if (rec.contains("MAX_FLOW") && rec.contains("MAX_PRESSURE"))
		{
			comp.setProp("MAX_FLOW", rec.getUnitDouble("MAX_FLOW"));
			comp.setProp("MAX_PRESSURE", rec.getUnitDouble("MAX_PRESSURE"));
			comp.setProp("opt_fan_model", HvacFan.FAN_MODEL_QUADRATIC);
			count++;
		}
		
		if (rec.contains("RAMP_ID"))
		{
			// The ramp is looked up as volume flux against pressure. The lookup happens while
			// parsing, not in done().
			Ramp r = getParsingInfo().getRamp(rec.getString("RAMP_ID"), RampInputs.PRESSURE, UnitSystem.VOLUME_FLUX, true);
			//Set up ramp reference.
			((HvacFan) comp).d_fanRamp = r;
			comp.setProp("RAMP_ID", rec.getString("RAMP_ID"));
			comp.setProp("opt_fan_model", HvacFan.FAN_MODEL_PRESDROP);
			count++;
		}	
		
		//If more than one are defined, generate an error
		if (count > 1)
		{
			// Example: VOLUME_FLOW and RAMP_ID together give a count of 2, so the fan is rejected.
			addWarning(rec, Intl.intl("Unable to process HVAC FAN record: Only one of VOLUME_FLOW, MAX_FLOW + MAX_PRESSURE, and RAMP_ID can be defined"),
					Intl.intl("HVAC Record Ignored"));
			return false;
		}
		
		return true;
	}
	
	/** Parse filter record */
	private boolean parseFilter(FDSParseRecord rec, HvacComponent comp)
	{
		if (rec.contains("CLEAN_LOSS"))
		{
			comp.setProp("CLEAN_LOSS", rec.getUnitDouble("CLEAN_LOSS"));
		}
		
		if (rec.contains("EFFICIENCY"))
		{
			// EFFICIENCY, LOADING and LOADING_MULTIPLIER are stored as read, with no length or
			// value checks.
			comp.setProp("EFFICIENCY", rec.getArray("EFFICIENCY", false));
		}
		
		if (rec.contains("LOADING"))
		{
			comp.setProp("LOADING", rec.getList("LOADING", false));
		}
		
		if (rec.contains("LOADING_MULTIPLIER"))
		{
			comp.setProp("LOADING_MULTIPLIER", rec.getList("LOADING_MULTIPLIER", false));
		}
		
		
		//SPEC_ID is stored as a single-element list.
		if(rec.contains("SPEC_ID"))
		{
			comp.setProp("SPEC_ID", Arrays.asList(new String[] {rec.getString("SPEC_ID")}));
		}
		
		// LOSS and RAMP_ID together reject the filter. The properties stored above stay on the
		// discarded component.
		if (rec.contains("LOSS") && rec.contains("RAMP_ID"))
		{
			addWarning(rec, Intl.intl("Unable to process HVAC record: Only one of LOSS and RAMP_ID may"
					+ " be specified"), Intl.intl("HVAC Record Ignored"));
			return false;
		}
		
		if (rec.contains("LOSS"))
		{
			//Get LOSS. If it's correctly defined we'll use it, if not, we'll use the default.
			@SuppressWarnings("unchecked")
			FDSArray<UnitDouble> lossArr = (FDSArray<UnitDouble>) rec.get("LOSS");
			UnitDouble loss = lossArr.get(0, 0);
			
			if (loss != null)
			{
				comp.setProp("LOSS", Arrays.asList(new UnitDouble[] {loss}));
			}
			else
			{
				addWarning(rec, Intl.intl("Invalid HVAC entry: FILTER LOSS"), 
						Intl.intl("Using default."));
			}
			
			// opt_loss_ramp is set to "LOSS" even when the first loss entry is missing and the
			// default is used.
			comp.setProp("opt_loss_ramp", "LOSS");
		}	
		else if (rec.contains("RAMP_ID"))
		{
			comp.setProp("RAMP_ID", rec.getString("RAMP_ID"));
			comp.setProp("opt_loss_ramp", "RAMP_ID");
		}
		
		return true;
	}
	
	/** Parse node record */
	private boolean parseNode(FDSParseRecord rec, HvacComponent comp)
	{
		if (rec.contains("AMBIENT"))
		{
			comp.setProp("AMBIENT", rec.getBoolean("AMBIENT"));
		}
		
		int numDucts = 0;
		List<String> ducts = new ArrayList<>();
		if(rec.contains("DUCT_ID"))
		{
			// Lists of up to 9 duct IDs are stored whole. A list of 10 or more is cut to its first
			// 9 entries, and the stored list is a subList view of the record's list.
			ducts = (List<String>) rec.get("DUCT_ID");
			numDucts = ducts.size();
			
			//add if limit is not exceeded
			if (numDucts < 10)
			{
				comp.setProp("DUCT_ID", ducts);
			}
			else
			{
				//if limit is exceeded then print a warning and only include up to the limit
				addWarning(rec, Intl.intl("List exceeds limit: DUCT_ID"), Intl.intl("Ignoring tailing entries"));
				ducts = ducts.subList(0, 9);
				comp.setProp("DUCT_ID", ducts);
			}		
		}	
		
		if (rec.contains("LOSS"))
		{
			// Unlike duct and fan losses, a node keeps every loss entry, flattened into one list
			// in the array's flat order.
			FDSArray<UnitDouble> lossArr = (FDSArray<UnitDouble>) rec.get("LOSS");
			
			if (lossArr != null)
			{
				UnitDouble[] losses = new UnitDouble[lossArr.getTotalLength()];
				losses = lossArr.toFlatArray(losses);
				comp.setProp("LOSS", Arrays.asList(losses));
			}
			else
			{
				addWarning(rec, Intl.intl("Invalid HVAC entry: NODE LOSS"), 
						Intl.intl("Using default."));
			}
			
		}
		
		// If both VENT_ID and XYZ are given, VENT_ID wins because it is tested first below.
		if (rec.contains("VENT_ID") && rec.contains("XYZ"))
		{
			addWarning(rec, Intl.intl("Invalid HVAC record: Only one of VENT_ID and XYZ may be specified"), 
					Intl.intl("XYZ will be ignored."));
		}
		
		if (rec.contains("VENT_ID"))
		{
			//We will attempt to set up the object references later in postProcess().
			//Otherwise the file is dependent on element order.
			//Here we simply store the references.
			//We also store the vent record to simplify error reporting in postProcess()
			d_nodesWithVents.put(rec, (HvacNode) comp);
			// VENT_ID is not stored here. postProcess() sets it from the vent parser's map.
			comp.setProp("opt_vent_xyz", "VENT_ID");
		}
		else if (rec.contains("XYZ"))
		{
			FDSArray<UnitDouble> xyzRaw = (FDSArray<UnitDouble>) rec.getArray("XYZ", false);
			// All three coordinates are read without units and take the unit of the X component.
			UnitPoint3D xyz = new UnitPoint3D(xyzRaw.get(0).getValueNoUnit(), xyzRaw.get(1).getValueNoUnit(), 
					xyzRaw.get(2).getValueNoUnit(), (xyzRaw.get(0)).getUnit());
			comp.setProp("XYZ", xyz);
			comp.setProp("opt_vent_xyz", "XYZ");
		}
		else
		{
			addWarning(rec, Intl.intl("Invalid HVAC record: NODE XYZ not specified"), 
					Intl.intl("Using default location (0,0,0)"));
		}	
		
		return true;
	}	
	
	/**
	 * Linear scan of the map's records for the first one whose ID equals id. Returns null when
	 * none matches. If several records share an ID, the result depends on HashMap iteration order.
	 */
	private static final <T> T findById(Map<FDSParseRecord, T> map, String id)
	{
		T t;
		
		for (FDSParseRecord rec : map.keySet())
		{
			if (rec.contains("ID") && rec.getString("ID").equals(id))
			{
				t = map.get(rec);
				return t;
			}
		}
		
		return null;
	}
	
	/**
	 * Replaces ID strings with component objects: NODE_ID becomes a two-element list of nodes,
	 * FAN_ID and AIRCOIL_ID become the objects themselves, and a node's DUCT_ID becomes a list of
	 * ducts. The casts to String and List<String> assume these properties still hold the raw IDs
	 * from parsing.
	 */
	@Override
	public void done()
	{
		//We saved the object references needed to setup the NODE_ID, DUCT_ID, FAN_ID, and AIRCOIL_ID properties
		//because their values are not known until parsing completes.
		//Now we setup the references.
		
		//Duct references
		for (FDSParseRecord rec : d_ductMap.keySet())
		{
			HvacDuct duct = d_ductMap.get(rec);
			
			//Set up NODE_ID reference
			String[] nodeId = new String[2];
			nodeId[0] = duct.d_n1;
			nodeId[1] = duct.d_n2;
			if (nodeId != null)
			{
				// An ID that is not found gives a warning and a null entry in the list, so the
				// positions of node 1 and node 2 are kept.
				HvacNode node1 = this.<HvacNode>findById(d_nodeMap, nodeId[0]);
				HvacNode node2 = this.<HvacNode>findById(d_nodeMap, nodeId[1]);
				
				if (node1 == null)
				{
					addWarning(rec, String.format(Intl.intl("Unable to find NODE for DUCT (NODE_ID=%s)."),nodeId[0]), 
							Intl.intl("Creating invalid HVAC DUCT"));
				}
				
				if (node2 == null)
				{
					addWarning(rec, String.format(Intl.intl("Unable to find NODE for DUCT (NODE_ID=%s)."),nodeId[1]), 
							Intl.intl("Creating invalid HVAC DUCT."));
				}				
				
				duct.setProp("NODE_ID", Arrays.asList(new HvacNode[]{node1, node2}));
			}
				
			//Set up FAN_ID reference
			String fanId = (String) duct.getProp("FAN_ID");
			if (fanId != null)
			{
				HvacFan fan = this.<HvacFan>findById(d_fanMap, fanId);
				
				if (fan == null)
				{
					addWarning(rec, String.format(Intl.intl("Unable to find FAN for DUCT (FAN_ID=%s)."),fanId), 
							Intl.intl("Creating invalid HVAC DUCT."));
				}
					
				duct.setProp("FAN_ID", fan);
			}
			
			//Set up AIRCOIL_ID reference
			String acId = (String) duct.getProp("AIRCOIL_ID");
			if (acId != null)
			{
				HvacAircoil ac = this.<HvacAircoil>findById(d_aircoilMap, acId);
				
				if(ac == null)
				{
					addWarning(rec, String.format(Intl.intl("Unable to find AIRCOIL for DUCT (AIRCOIL_ID=%s)."),acId), 
							Intl.intl("Creating invalid HVAC DUCT."));
				}
					
				duct.setProp("AIRCOIL_ID", ac);
			}			
		}
		
		//Node references
		for (FDSParseRecord rec : d_nodeMap.keySet())
		{
			HvacNode node = d_nodeMap.get(rec);
			
			//Set up DUCT_ID reference
			List<String> ductId = (List<String>) node.getProp("DUCT_ID");
			if (ductId != null)
			{
				// Missing ducts are added as null, so the resolved list has the same length and
				// order as the ID list, at most 9 entries.
				List<HvacDuct> ductList = new ArrayList<>(10);
				
				for (int i = 0; i < ductId.size(); ++i)
				{
					HvacDuct duct = this.<HvacDuct>findById(d_ductMap, ductId.get(i));
					
					if (duct == null)
					{
						addWarning(rec, String.format(Intl.intl("Unable to find DUCT for NODE (DUCT_ID=%s)."),ductId.get(i)), 
								Intl.intl("Missing DUCT record will be ignored."));
					}
					
					ductList.add(duct);
				}
				
				node.setProp("DUCT_ID", ductList);
			}
		}
	}
	
	/**
	 * Expects the vent parser's map to be filled already. Only nodes recorded in d_nodesWithVents
	 * are visited.
	 */
	@Override
	public void postProcess()
	{
		//VENT_ID references are resolved from the vents collected by the vent parser.
		
		Map<FDSParseRecord, Vent> ventMap = d_ventParser.getVentMap();
		
		for(FDSParseRecord rec : d_nodesWithVents.keySet())
		{
			if (!rec.contains("VENT_ID"))
			{
				continue;
			}

			String ventId = rec.getString("VENT_ID");
			if (ventId == null)
			{
				continue;
			}
			
			Vent vent = this.<Vent>findById(ventMap, ventId);
			HvacNode node = d_nodesWithVents.get(rec);
			
			if (vent != null)
			{
				node.setProp("VENT_ID", vent);
			}
			else
			{
				// A vent ID that matches no vent clears VENT_ID explicitly and warns, rather than
				// leaving the property unset.
				node.setProp("VENT_ID", null);
				addWarning(rec, String.format(Intl.intl("VENT id=%s not found."), ventId), Intl.intl("VENT_ID will not be set."));
			}
		}

		//Apply the pending renames of components with duplicate IDs.
		for (HvacComponent comp : d_renames.keySet())
		{
			comp.setName(d_renames.get(comp));
		}
	}

	@Override
	public void getRecordTypes(Set<String> types)
	{
		// Registers this parser for records of type HVAC.
		types.add("HVAC");
	}

	/**
	 * Reports no unsupported fields for any record type.
	 */
	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields)
	{
		//none
	}
}
