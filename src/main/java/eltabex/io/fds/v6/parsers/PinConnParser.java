package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.MathOps.AMathOp;
import eltabex.domain.controls.MathOps.ConstantMathSource;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.renderers.PinConnectionRenderer;

import thunderheadeng.util.LinkedIdentityHashMap;

/** Stores information about devcs, and resolves all controller connections. */
public class PinConnParser extends AFDS6Parser
{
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

	private final Map<String,List<IOutPin>> d_idPinMap;
	private final List<InputRetrieval> d_retrievalList;
	private final Map<IOutPin,String> d_outPinCtrlNameMap;
	private final Map<IInPin,ConstantMathSource> d_constSourceMap;

	/**
	 * Constructor. Takes information about source containers so that it knows what
	 * output controls names are available for connections.
	 */
	public PinConnParser(FDS6ParsingInfo parsingInfo)
	{
		super(parsingInfo);

		d_idPinMap = new HashMap<String,List<IOutPin>>();
		d_retrievalList = new ArrayList<InputRetrieval>();
		// Keeps insertion order by identity. A pin registered twice keeps its first position but
		// takes the later name.
		d_outPinCtrlNameMap = new LinkedIdentityHashMap();
		// Keyed by identity, so two distinct input pins that compare equal still keep separate
		// constants.
		d_constSourceMap = new IdentityHashMap<IInPin,ConstantMathSource>();

		// Seek out all pins, divide them by measurers/non-measurers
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
				}
				else if (devc instanceof ISignalSource)
				{
					ISignalSource dsrc = (ISignalSource)devc;
					for (IOutPin pin : dsrc.getOutputPins())
					{
						addOutputName(pin,devc.getName());
					}
				}
			}

			// Add all "math" controls (which need inputs)
			for (ControlBridge cb : src.getControls().flatten())
			{
				// A control is registered as a connectable output only when one of its input
				// sources is an AMathOp. If it has several, its pins are added once for each of
				// them.
				Set<ISignalSource> sources = cb.getInputPin().getConnectedSources();
				for (ISignalSource ctrl : sources)
				{
					if (ctrl instanceof AMathOp)
					{
						for (IOutPin pin : cb.getOutputPins())
							addOutputName(pin,cb.getName());
					}
				}
			}
		}
	}

	/** Adds output pin names corresponding to measurer pins */
	private void addMsrInfoNames(MeasureOutInfo mi)
	{
		List<IOutPin> pins = mi.getPins();
		// An output with no pins registers no name.
		if (pins.isEmpty())
			return;
		// Every pin of one measurer output shares this single name, so all of them end up in one
		// list in d_idPinMap.
		String name = PinConnectionRenderer.getOutPinName(pins.toArray(new IOutPin[pins.size()]),"",false);
		for (IOutPin pin : pins)
			this.addOutputName(pin,name);
	}

	/** Gets the input pins marked for later connection */
	public List<InputRetrieval> getRetrievals()
	{
		return Collections.unmodifiableList(d_retrievalList);
	}

	/** Gets a map of output pins onto their names */
	public Map<IOutPin,String> getPinFDSNameMap()
	{
		// Returns the live map, so callers see later additions and can change it.
		return d_outPinCtrlNameMap;
	}

	/** Determines if a given FDS control name has been added */
	public boolean outputNameExists(String fdsID)
	{
		return d_idPinMap.containsKey(fdsID);
	}

	/** Adds an output pin under a given FDS id. Always returns true. */
	public boolean addOutputName(IOutPin outPin, String fdsID)
	{
		List<IOutPin> list = d_idPinMap.get(fdsID);
		if (list == null)
		{
			list = new ArrayList<IOutPin>();
			d_idPinMap.put(fdsID,list);
		}

		// A duplicate name adds to the existing list instead of replacing it, and re-adding a pin
		// leaves it twice in that list.
		d_outPinCtrlNameMap.put(outPin,fdsID);
		list.add(outPin);
		return true;
	}

	/** Gets the pins associated with a given name */
	public List<IOutPin> getPins(String fdsID)
	{
		return d_idPinMap.get(fdsID);
	}

	/**
	 * Sets an input pin here to be resolved later.
	 * @param rec The FDS data record.
	 * @param inPin The pin to be connected.
	 * @param inNames The names of pins to be connected.
	 */
	public void markInputForRetrieval(FDSParseRecord rec, IInPin inPin, List<String> inNames)
	{
		// A null name list becomes empty, so the retrieval is kept but makes no connection.
		if (inNames == null)
			inNames = new ArrayList<String>(0);

		d_retrievalList.add(new InputRetrieval(rec,inPin,inNames));
	}

	/** Adds a constant mathematics pin source for a later connection. */
	public void addConstantMathSource(IInPin mathCtrlInPin, double constInput)
	{
		ConstantMathSource mathSrc = new ConstantMathSource(constInput);
		// A second call for the same pin replaces the earlier constant.
		d_constSourceMap.put(mathCtrlInPin,mathSrc);
	}

	/********** AFDS6Parser: ***********/
	@Override
	public void getRecordTypes(Set<String> types)
	{
		// OBST, VENT and HOLE are claimed too, although the collection-wide pass works only from
		// the registered retrievals.
		types.add("CTRL");
		types.add("DEVC");

		types.add("OBST");
		types.add("VENT");
		types.add("HOLE");
	}

	@Override
	public void getUnsupportedFields(String type, Map<String,String> unsupportedFields)
	{
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		// NO OP
		// The work is done in the collection-wide process method.
		return false;
	}

	@Override
	public void process(Collection<FDSParseRecord> recs, Collection<FDSParseRecord> unprocessed) throws FDSRecordFormatException
	{
		// Runs only after every record has been parsed and every output name registered, so a CTRL
		// can name a DEVC or CTRL that appears later in the file. Fails on the first input that
		// cannot be resolved.
		for (InputRetrieval ret : d_retrievalList)
		{
			for (String inputID : ret.inputIDs)
			{
				boolean connected = false;

				// Constants are linked via definition
				if (inputID.equals("CONSTANT"))
				{
					if (!d_constSourceMap.containsKey(ret.inPin))
					{
						throw new FDSRecordFormatException(
							ret.rec,String.format(Intl.intl("Could not find definition for parameter: %s"),"CONSTANT"));
					}

					ConstantMathSource mathSrc = d_constSourceMap.get(ret.inPin);
					// Connects to whichever output pin the constant source yields first, so an
					// input marked CONSTANT needs an earlier addConstantMathSource call for that
					// same pin object.
					ret.inPin.connect(mathSrc.getOutputPins().iterator().next());
					connected = true;
				}
				else
				{
					// Controls are connected as input pins.
					List<IOutPin> outPins = d_idPinMap.get(inputID);
					if (outPins == null)
					{
						throw new FDSRecordFormatException(ret.rec,String.format(Intl.intl("Could not find control input: %s"),inputID));
					}

					for (IOutPin outPin : outPins)
					{
						// Only the first compatible pin under the name is connected. A measurer
						// registers several pins under one shared name, and the input pin picks
						// the one whose type it accepts.
						if (ret.inPin.canConnect(outPin))
						{
							ret.inPin.connect(outPin);
							connected = true;
							break;
						}
					}
				}

				// A name that exists but has no pin this input can accept is rejected here,
				// separately from the unknown-name error above.
				if (!connected)
				{
					throw new FDSRecordFormatException(ret.rec,String.format(Intl.intl("Invalid input, %s."),inputID));
				}
			}
		}
	}
}
