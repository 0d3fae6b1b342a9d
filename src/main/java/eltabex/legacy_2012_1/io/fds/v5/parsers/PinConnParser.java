package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.devices.measurers.LayerMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.MeasureOutInfo;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;

/**
 * Parser for the CTRL, DEVC, OBST, VENT and HOLE records in a FDS file.
 * <br>
 * Connects the input pins that were marked for retrieval to the output pins
 * registered under the matching FDS IDs.
 */
public class PinConnParser extends AFDS5Parser
{
	//--------------------------------------------------------------------------
	// Fields
	//--------------------------------------------------------------------------
	
	// Mapping of output pin names to object output pins.
	private final Map<String,List<IOutPin>> d_idPinMap = new HashMap<String, List<IOutPin>>();
	
	// List of objects that have input pins that need to be hooked up, after all
	// output pins have been added to the map.
	private final List<InputRetrieval> d_retrievalList = new ArrayList<InputRetrieval>();
	
	// Map of output pins to output pin names.
	private final Map<IOutPin,String> d_outPinCtrlNameMap = new IdentityHashMap<IOutPin, String>();
	
	//--------------------------------------------------------------------------
	// Construction
	//--------------------------------------------------------------------------
	
	public PinConnParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo);
		
		// Scan the devices of the source models for any pre-existing output
		// pins.
		for (PyroMod src : parsingInfo.getSourceContainers())
		{
			for (IDevice devc : src.getDevices().flatten())
			{
				if (devc instanceof LayerMeasurer)
				{
					LayerMeasurer msr = (LayerMeasurer)devc;
					addMsrInfoNames(msr.getHeightInfo());
					addMsrInfoNames(msr.getLowerTempInfo());
					addMsrInfoNames(msr.getUpperTempInfo());
				} else
				{
					if (devc instanceof ISignalSource)
					{
						ISignalSource dsrc = (ISignalSource)devc;
						for (IOutPin pin : dsrc.getOutputPins())
							addOutputName(pin, devc.getName());
					}
				}
			}
		}
	}
	
	/**
	 * This only reads the pins of the measure info and never registers their names.
	 */
	private void addMsrInfoNames(MeasureOutInfo mi)
	{
		List<IOutPin> pins = mi.getPins();
		if (pins.isEmpty())
			return;
	}
	
	//--------------------------------------------------------------------------
	// Properties
	//--------------------------------------------------------------------------
	
	public List<InputRetrieval> getRetrievals()
	{
		// The list itself is read-only, but the retrieval entries and their ID lists remain
		// shared.
		return Collections.unmodifiableList(d_retrievalList);
	}
	
	public Map<IOutPin,String> getPinFDSNameMap()
	{
		// Returns the live map, so callers see and can change later additions.
		return d_outPinCtrlNameMap;
	}
	
	public boolean outputNameExists(String fdsID)
	{
		return d_idPinMap.containsKey(fdsID);
	}
	
	/**
	 * Add an output pin to the list of output pins, and additionally add the FDS ID
	 * to the d_outPinCtrlNameMap.
	 * @param outPin - the output pin to add to the map.
	 * @param fdsID - the FDS name of the output pin.
	 * @return - always true.
	 */
	public boolean addOutputName(IOutPin outPin, String fdsID)
	{
		// Several pins may share one FDS ID; each is appended, and a pin added again keeps only
		// its latest ID in the reverse map.
		List<IOutPin> list = d_idPinMap.get(fdsID);
		if (list == null)
		{
			list = new ArrayList<IOutPin>();
			d_idPinMap.put(fdsID, list);
		}
		d_outPinCtrlNameMap.put(outPin, fdsID);
		list.add(outPin);
		return true;
	}
	
	/**
	 * Get all of the output pins with the passed in fdsID value.
	 * @param fdsID - the FDS identifier used to look up the possible outputs.
	 * @return The list of output pins with a matching fdsID.
	 */
	public List<IOutPin> getPins(String fdsID)
	{
		// Returns null, not an empty list, for an unknown ID.
		return d_idPinMap.get(fdsID);
	}
	
	/**
	 * Add an object for which the input pins still need to be connected once all of the
	 * outputs are defined.
	 * @param rec - The input record responsible for this retrieval request.  Used to provide a
	 * 				contextual linenumber if an error occurs when trying to retrieve the input.
	 * @param inPin - the input pin to be connected.
	 * @param inNames - The list of IDs to be retrieved and connected; null is treated as empty.
	 */
	public void markInputForRetrieval(FDSParseRecord rec, IInPin inPin, List<String> inNames)
	{
		if (inNames == null)
			inNames = new ArrayList<String>(0);
		d_retrievalList.add(new InputRetrieval(rec, inPin, inNames));
	}
	
	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("CTRL");
		types.add("DEVC");
		types.add("OBST");
		types.add("VENT");
		types.add("HOLE");
	}

	//--------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------
	
	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields)
	{
	}

	/**
	 * Runs after all records are read, so every output registered during parsing can be matched,
	 * whatever order the records were in.
	 */
	@Override
	public void process(Collection<FDSParseRecord> recs,
						Collection<FDSParseRecord> unprocessed) throws FDSRecordFormatException
	{
		// All of the records have been read at this point, and all of the input
		// pins are in place.  Now just hook everything up.
		for (InputRetrieval ret : d_retrievalList)
		{
			for (String inputID : ret.inputIDs)
			{
				List<IOutPin> outPins = d_idPinMap.get(inputID);
				// An ID with no registered outputs stops the whole parse at the record that asked
				// for it.
				if (outPins == null)
					throw new FDSRecordFormatException(ret.rec,
							String.format(Intl.intl("Could not find control input: %s"), inputID));
				
				boolean connected = false;
				// Pins are tried in registration order and only the first one that accepts the
				// connection is used.
				for (IOutPin outPin : outPins)
				{
					if (ret.inPin.canConnect(outPin))
					{
						ret.inPin.connect(outPin);
						connected = true;
						break;
					}
				}
				if (!connected)
					throw new FDSRecordFormatException(ret.rec,
							String.format(Intl.intl("Invalid input, %s."), inputID));
			}
		}
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		// Single records are not handled here; all work happens in the collection form of process.
		return false;
	}
	
	//--------------------------------------------------------------------------
	// Inner classes
	//--------------------------------------------------------------------------
	
	public static class InputRetrieval
	{
		public final FDSParseRecord rec;
		public final IInPin inPin;
		public final List<String> inputIDs;
		
		public InputRetrieval(FDSParseRecord rec, IInPin inPin, List<String> inputIDs)
		{
			this.rec = rec;
			this.inPin = inPin;
			this.inputIDs = inputIDs;
		}
	}
}
