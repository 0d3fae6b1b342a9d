package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.controls.AndOp;
import eltabex.legacy_2012_1.domain.controls.CustomCtrl;
import eltabex.legacy_2012_1.domain.controls.DblGreaterThanOp;
import eltabex.legacy_2012_1.domain.controls.DblLessThanOp;
import eltabex.legacy_2012_1.domain.controls.DeadbandCtrl;
import eltabex.legacy_2012_1.domain.controls.IControl;
import eltabex.legacy_2012_1.domain.controls.IntEqualOp;
import eltabex.legacy_2012_1.domain.controls.IntGreaterThanOp;
import eltabex.legacy_2012_1.domain.controls.IntLessThanOp;
import eltabex.legacy_2012_1.domain.controls.IntNotEqualOp;
import eltabex.legacy_2012_1.domain.controls.LatchCtrl;
import eltabex.legacy_2012_1.domain.controls.NotOp;
import eltabex.legacy_2012_1.domain.controls.OrOp;
import eltabex.legacy_2012_1.domain.controls.SumOp;
import eltabex.legacy_2012_1.domain.controls.TimeDelayCtrl;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.legacy_2012_1.domain.devices.simctrl.KillDevice;
import eltabex.legacy_2012_1.domain.devices.simctrl.RestartFileDevc;
import eltabex.legacy_2012_1.domain.ramp.IRampInput;
import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.domain.signals.IDoubleInPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/**
 * Parser that parses control related (CTRL) records from the FDS file and converts
 * them to EltaBex controls and devices where possible.
 * 
 */
public class ControlParser extends AFDS5Parser
{
	///////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////	
	/**
	 * Pin connection parser.
	 */
	private final PinConnParser d_pinConns;
	
	/**
	 * List of double input controls whose input pins are switched
	 * to SI units in {@code finish()}.
	 */
	private final List<IControl> d_doubleInCtrls;

	///////////////////////////////////////////////////////////////////
	// Init
	///////////////////////////////////////////////////////////////////	
	/**
	 * Constructor.
	 * 
	 * @param parsingInfo Parsing info object.
	 * @param pinConns Pin connection parser.
	 */
	public ControlParser(FDS5ParsingInfo parsingInfo, PinConnParser pinConns)
	{
		super(parsingInfo);

		d_pinConns = pinConns;
		d_doubleInCtrls = new ArrayList<>();
	}	

	///////////////////////////////////////////////////////////////////
	// Implemented Methods
	///////////////////////////////////////////////////////////////////
	/*
	 * See {@code AFDSParser}.
	 */
	@Override
	public void getRecordTypes(Set<String> types) {
		types.add( "CTRL");
	}
	
	/*
	 * See {@code AFDSParser}.
	 */
	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields) {}	
	
	/*
	 * See {@code AFDSParser}.
	 */
	@Override
	public boolean process( FDSParseRecord rec) throws FDSRecordFormatException
	{
		String id = (String) rec.get( "ID");		
		if (id == null || id.trim().equals(""))
		{
			addWarning( rec, Intl.intl("Control has no ID."),
				Intl.intl("Adding control to additional records section."));
			return false;
		}
		
		// Output names are shared by controls and devices; a duplicate ID is reported as handled
		// so the record is dropped, not kept as an additional record.
		if (d_pinConns.outputNameExists(id))
		{
			addWarning( rec, Intl.intl("CTRL ID is not unique across all controls and devices."),
				Intl.intl("Ignoring control."));
			
			return true;
		}
			
		String function = (String) rec.get( "FUNCTION_TYPE");
		if (function == null)
		{
			addWarning( rec, Intl.intl("Control has no function type specified."),
				Intl.intl("Adding control to additional records section."));
			return false;
		}
		
		// KILL and RESTART become simulation-control devices, not controls, and are added to the
		// device list rather than getting an output-pin name.
		if (function.equals( "KILL") || function.equals( "RESTART"))
		{
			ASimCtrlDevice devc;
			if (function.equals( "KILL"))
				devc = parseKill(rec, id);
			
			else
				devc = parseRestart( rec, id);
					
			markInputRetrieval(rec, devc);
			
			// A non-zero status means a matching device already exists; convertToReturn decides
			// whether the record counts as handled.
			int exists = existsStatus(rec, devc, IDevice.class);
			if (exists != AFDS5Parser.VALID)
				return convertToReturn(exists);
			
			getContainer().getDevices().add(devc);
			flagObjectAdded(devc);
			
			return true;
		}
		
		IControl control;
		if (function.equals( "ANY"))
			control = parseAny(rec);
		
		else if (function.equals( "ALL"))
			control = parseAll(rec);
		
		else if (function.equals( "ONLY"))
			control = parseOnly(rec);
		
		else if (function.equals( "AT_LEAST"))
			control = parseAtLeast(rec);
		
		else if (function.equals( "TIME_DELAY"))
			control = parseTimeDelay(rec);
		
		else if (function.equals( "CUSTOM"))
			control = parseCustom(rec);
		
		else if (function.equals( "DEADBAND"))
			control = parseDeadBand(rec);
		
		else
		{
			addWarning( rec, String.format( Intl.intl("Unknown control function type, %s."), function),
				Intl.intl("Adding control to additional records section."));
			return false;
		}
	
		// A null control was already warned about; the record still returns true, so it is not
		// kept as an additional record.
		if (control != null)
		{
			control.setName(id);
			// Registering the first output pin under the ID lets other records link to this
			// control by INPUT_ID.
			d_pinConns.addOutputName( (IOutPin) control.getOutputPins().get(0), id);
		}
		
		return true;
	}	

	/*
	 * Switches the input pins of the double input controls to SI units.
	 */
	public void finish() throws FDSRecordFormatException
	{
		// Controls that compare double values have their input pins switched to SI units once all
		// records have been parsed.
		for (IControl ctrl : d_doubleInCtrls)
		{
			IDoubleInPin inPin = (IDoubleInPin) ctrl.getInputPin();
			inPin.changeInputUnits( SIUS.getInstance());
		}
	}	
	
	///////////////////////////////////////////////////////////////////
	// Other Methods
	///////////////////////////////////////////////////////////////////
	/**
	 * Parses a restart devc record.
	 * 
	 * @param rec {@code FDSParseRecord} to parse.
	 * @param id Identifier of the control.
	 * @return The {@code RestartFileDevc}.
	 */
	private RestartFileDevc parseRestart(FDSParseRecord rec, String id) {
		return new RestartFileDevc( id);
	}	
	
	/**
	 * Parses a kill devc record.
	 * 
	 * @param rec {@code FDSParseRecord} to parse.
	 * @param id Identifier of the control.
	 * @return The {@code KillDevice}.
	 */
	private KillDevice parseKill(FDSParseRecord rec, String id) {
		return new KillDevice( id);
	}
		
	/**
	 * Parses a deadband.
	 * 
	 * @param rec {@code FDSParseRecord} to parse.
	 * @return The control parsed or {@code null} if it could not be converted.
	 */
	private IControl parseDeadBand(FDSParseRecord rec)
	{
		String onBound = (String) rec.get( "ON_BOUND", true);
		int tripDir;
		
		// Trip direction: 0 for LOWER, 1 for UPPER; any other value drops the control with a
		// warning.
		if (onBound.equals( "LOWER"))
			tripDir = 0;
		
		else if (onBound.equals( "UPPER"))
			tripDir = 1;
		
		else
		{
			addWarning( rec, String.format( Intl.intl("Unknown on-bound, %s."), onBound),
				Intl.intl("Adding control to additional records."));
			return null;
		}
		
		if (!rec.contains( "SETPOINT"))
		{
			addWarning( rec, Intl.intl("Deadband control has no setpoint."),
				Intl.intl("Adding control to additional records."));
			
			return null;
		}
		
		// SETPOINT is read as two values, lower bound then upper bound, stored without units until
		// finish() converts the input pin.
		FDSArray<Double> bounds = rec.getArray( "SETPOINT", true);
		
		IControl ctrl = new DeadbandCtrl( tripDir, 
			new UnitDouble(bounds.get(0), Unit.ONE), new UnitDouble(bounds.get(1), Unit.ONE));
		
		markInputRetrieval(rec, ctrl);
		d_doubleInCtrls.add(ctrl);
		
		return parseInvertAndLatch(rec, ctrl);
	}
	
	/**
	 * Parses a custom control.
	 * 
	 * @param rec {@code FDSParseRecord} to parse.
	 * @return The control parsed.
	 */
	private IControl parseCustom(FDSParseRecord rec) throws FDSRecordFormatException
	{
		String rampID = (String) rec.get( "RAMP_ID");
		if (rampID == null){
			throw( new FDSRecordFormatException( rec, 
				Intl.intl("Custom control has no ramp function.")));
		}
		
		// The ramp input has an empty name and uses T as its independent variable, so ramp values
		// are read as plain numbers.
		IRampInput unitlessInput = new IRampInput(){	private static final long serialVersionUID = -4063231887493305957L;
			@Override
			public String getName() {
				return "";
			}
			
			@Override
			public int getUnitType() {
				return UnitSystem.UNITLESS;
			}
			
			@Override
			public String getTVar() {
				return "T";
			}
		};
		
		Ramp ramp = getParsingInfo().getRamp(rampID, unitlessInput, UnitSystem.UNITLESS, false);
		if (ramp == null)
			throw( new FDSRecordFormatException( rec, 
				String.format( Intl.intl("Could not find ramp with id, %s."), rampID)));
		
		Pair<List<UnitDouble>, Boolean> rampRes = parseCustomRamp(ramp);
		
		if (rampRes.v1.isEmpty())
			throw( new FDSRecordFormatException( rec, Intl.intl("Custom ramp contains no zero-crossings.")));
		
		IControl result;
		// One zero-crossing becomes a single threshold comparison: below the crossing when the
		// ramp starts non-negative, above it otherwise. More crossings need a CustomCtrl.
		if (rampRes.v1.size() == 1)
		{
			UnitDouble val = rampRes.v1.iterator().next();
			result = rampRes.v2 ? new DblLessThanOp(val) : new DblGreaterThanOp(val);
			
		}
		else		
			result = new CustomCtrl( rampRes.v2, rampRes.v1);
		
		markInputRetrieval(rec, result);
		d_doubleInCtrls.add(result);
		
		return result;
	}	
	
	/**
	 * Converts a Ramp object into a set of zero-crossings. Assumes the ramp varies
	 * linearly between all the points. 
	 *  
	 * @param ramp The ramp.
	 * @return Pair containing the list of the zero-crossings (sorted by abscissa)
	 * 		(as key) and a boolean indicating if the first value in the ramp
	 * 		is non-negative (as value).
	 */
	private Pair<List<UnitDouble>, Boolean> parseCustomRamp( Ramp ramp) 
	{
		Collection<Ramp.Entry> entries = ramp.getRecords();
		if (entries.isEmpty())
			return new Pair<>( new ArrayList<>(), false);			
		
		// The TreeMap sorts points by abscissa; a repeated abscissa keeps only the last value
		// read.
		SortedMap<Double, Double> vals = new TreeMap<>();
		
		for (Ramp.Entry entry : entries)
		{
			UnitDouble val = entry.t;
			vals.put( val.getValueNoUnit(), entry.f.getValueNoUnit());
		}
		
		List<UnitDouble> crossings = new ArrayList<>();		
		// A value of exactly 0.0 counts as non-negative, both here and in the crossing test below.
		boolean initValue = vals.values().iterator().next() >= 0.0;
		
		Iterator<Map.Entry<Double, Double>> entryit = vals.entrySet().iterator();
		Map.Entry<Double, Double> last = entryit.next();		
		
		while (entryit.hasNext())
		{
			Map.Entry<Double, Double> curr = entryit.next();
			if
				((curr.getValue() < 0.0 && last.getValue() >= 0.0) 	||
				(curr.getValue() >= 0.0 && last.getValue() < 0.0))
			{
				// Linear interpolation between neighbouring points, e.g. (1, 2) and (3, -2): m =
				// -2, b = 4, crossing at x = 2. Sorted keys are distinct, so the denominator is
				// never zero, and opposite signs mean m is never zero.
				double m = (curr.getValue() - last.getValue()) / (curr.getKey() - last.getKey());
				double b = curr.getValue() - m*curr.getKey();

				double x = -b/m;
				crossings.add( new UnitDouble(x, Unit.ONE));
			}
			
			last = curr;			
		}
		
		return new Pair<>(crossings, initValue);
	}
				
	/**
	 * Parses a time delay control.
	 * 
	 * @param rec {@code FDSParseRecord} to parse.
	 * @return The control parsed.
	 */
	private IControl parseTimeDelay(FDSParseRecord rec)
	{
		UnitDouble delay = (UnitDouble) rec.get("DELAY", true);
		TimeDelayCtrl ctrl = new TimeDelayCtrl( delay);
	
		markInputRetrieval(rec, ctrl);
		
		return parseInvertAndLatch(rec, ctrl);
	}		
	
	/**
	 * Parses an and control.
	 * 
	 * @param rec {@code FDSParseRecord} to parse.
	 * @return The control parsed.
	 */
	private IControl parseAll(FDSParseRecord rec)
	{
		AndOp op = new AndOp();
		markInputRetrieval(rec, op);
		
		return parseInvertAndLatch( rec, op);
	}	
	
	/**
	 * Parses an or control.
	 * 
	 * @param rec {@code FDSParseRecord} to parse.
	 * @return The control parsed.
	 */
	private IControl parseAny(FDSParseRecord rec)
	{
		OrOp op = new OrOp();
		markInputRetrieval(rec, op);
		
		return parseInvertAndLatch( rec, op);
	}
	
	/**
	 * Parses an AT_LEAST control.
	 * 
	 * @param rec {@code FDSParseRecord} to parse.
	 * @return The control parsed.
	 */
	private IControl parseAtLeast(FDSParseRecord rec)
	{
		SumOp summer = new SumOp();
		markInputRetrieval(rec, summer);
		
		// With INITIAL_STATE true the sum test becomes sum < N (the inverted form); otherwise sum
		// > N-1, which for an integer count means at least N inputs.
		boolean initState = (Boolean) rec.get("INITIAL_STATE", true);
		int num = rec.getInteger("N", true);
		
		IControl ctrl = initState ? 
			new IntLessThanOp( num) :
			new IntGreaterThanOp( num-1);
				
		ctrl.getInputPin().connect( (IOutPin) summer.getOutputPins().get(0));
		
		// Inversion is already built into the comparison above, so only the latch is applied here,
		// not parseInvert.
		return parseLatch(rec, ctrl);
	}	
	
	/**
	 * Parses an ONLY control.
	 * 
	 * @param rec {@code FDSParseRecord} to parse.
	 * @return The control parsed.
	 */
	private IControl parseOnly(FDSParseRecord rec)
	{
		SumOp summer = new SumOp();
		markInputRetrieval(rec, summer);
		
		boolean initState = (Boolean) rec.get("INITIAL_STATE", true);
		int num = (Integer) rec.get("N", true);
		
		// INITIAL_STATE inverts the exact-count test: sum != N instead of sum == N.
		IControl ctrl = initState ? 
			new IntNotEqualOp( num) :
			new IntEqualOp( num);
				
		ctrl.getInputPin().connect( (IOutPin) summer.getOutputPins().get(0));
				
		return parseLatch(rec, ctrl);
	}		
	
	/**
	 * Applies latching and inversion to a control. If it is latched and
	 * inverted simultaneously, it is latched first, then inverted, so the
	 * inverter is tied to the latched result.
	 * 
	 * @param rec  Record to parse.
	 * @param existing Control to connect the additional control to.
	 * @return The control including the invert and latch.
	 */
	private IControl parseInvertAndLatch(FDSParseRecord rec, IControl existing) {
		// The latch is applied first and the inverter second, so the inverter reads the latched
		// signal.
		return parseInvert(rec, parseLatch(rec, existing));
	}
	
	/**
	 * Adds a latch to the control and returns a latch control.
	 * 
	 * @param rec Record that might have latch info.
	 * @param existing Control to latch.
	 * @return The control, with or without latching, depending
	 * 		on the record.
	 */
	private IControl parseLatch(FDSParseRecord rec, IControl existing)
	{
		boolean latch = rec.getBoolean( "LATCH", true);
		if (!latch)
			return existing;
		
		LatchCtrl ctrl = new LatchCtrl();
		ctrl.getInputPin().connect( (IOutPin) existing.getOutputPins().get(0));
		
		return ctrl;
	}

	/**
	 * Adds an inverter to the control and returns a new control.
	 * 
	 * @param rec Record that might have invert info.
	 * @param existing Control to invert.
	 * @return The control, with or without inversion, depending
	 * 		on the record.
	 */
	private IControl parseInvert(FDSParseRecord rec, IControl existing)
	{
		// An inverter is added only when INITIAL_STATE is true; otherwise the control is returned
		// unchanged.
		boolean initState = rec.getBoolean( "INITIAL_STATE", true);
		if (!initState)
			return existing;
		
		NotOp op = new NotOp();
		op.getInputPin().connect( (IOutPin) existing.getOutputPins().get(0));
		
		return op;
	}

	/**
	 * Parses the input ids from a {@code FDSParseRecord} and marks the 
	 * inputs for future retrieval.  
	 * 
	 * @param rec Record to parse.	
	 * @param ctrl Control that the inputs will get connected to.
	 */
	private void markInputRetrieval( FDSParseRecord rec, ISignalSink ctrl)
	{
		List<String> inputIDs = rec.getList("INPUT_ID", false);
		// Input connections are resolved later by the pin-connection parser, so an INPUT_ID may
		// name a control or device defined further down the file.
		d_pinConns.markInputForRetrieval(rec, ctrl.getInputPin(), inputIDs);
	}
}
