/*
 * Turns FDS v7 CTRL records into control objects. `process` checks the ID and FUNCTION_TYPE, then
 * sends the record to a subparser that builds the control. Each subparser hands the record's
 * INPUT_ID list to the shared `PinConnParser` so inputs can be wired later, and `process`
 * registers the finished control's output pins under its ID. KILL and RESTART records become
 * simulation-control devices added to the container instead of controls. Controls with
 * double-valued inputs are collected as they are parsed, and `finish` must run after every record
 * is processed to switch their input pins to SI units.
 */
package eltabex.io.fds.v7.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.DeadbandCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.LogicOps.AndOp;
import eltabex.domain.controls.LogicOps.DblGreaterThanOp;
import eltabex.domain.controls.LogicOps.DblLessThanOp;
import eltabex.domain.controls.LogicOps.IntEqualOp;
import eltabex.domain.controls.LogicOps.IntGreaterThanOp;
import eltabex.domain.controls.LogicOps.IntLessThanOp;
import eltabex.domain.controls.LogicOps.IntNotEqualOp;
import eltabex.domain.controls.LogicOps.NotOp;
import eltabex.domain.controls.LogicOps.OrOp;
import eltabex.domain.controls.MathOps.AMathOp;
import eltabex.domain.controls.MathOps.ArcCosOp;
import eltabex.domain.controls.MathOps.ArcSinOp;
import eltabex.domain.controls.MathOps.ArcTanOp;
import eltabex.domain.controls.MathOps.CosOp;
import eltabex.domain.controls.MathOps.CountOp;
import eltabex.domain.controls.MathOps.DivideOp;
import eltabex.domain.controls.MathOps.ExpOp;
import eltabex.domain.controls.MathOps.LogOp;
import eltabex.domain.controls.MathOps.MaxOp;
import eltabex.domain.controls.MathOps.MinOp;
import eltabex.domain.controls.MathOps.MultiplyOp;
import eltabex.domain.controls.MathOps.PIDControllerOp;
import eltabex.domain.controls.MathOps.PercentileOp;
import eltabex.domain.controls.MathOps.PowerOp;
import eltabex.domain.controls.MathOps.SinOp;
import eltabex.domain.controls.MathOps.SubtractOp;
import eltabex.domain.controls.MathOps.SumOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.simctrl.KillDevice;
import eltabex.domain.devices.simctrl.RestartFileDevc;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * This class provides the parsing functionality for CTRL record types from Fire Dynamics Simulator v7.x files.
 * 
 */
public class ControlParser extends AFDS7Parser {
	/**
	 * Shared registry of output names and pending pin connections; the duplicate-ID check and the
	 * output-name registration both go through it, so the order records are parsed in matters.
	 */
	private final PinConnParser d_pinConns;
	/**
	 * Filled only by the deadband and custom parsers; `finish` casts each entry's input pin to
	 * `IDoubleInPin`.
	 */
	private final List<IControl> d_doubleInCtrls;

	public ControlParser(final FDS7ParsingInfo parsingInfo, final PinConnParser pinConns) {
		super(parsingInfo);
		d_pinConns = pinConns;
		d_doubleInCtrls = new ArrayList<IControl>();
	}

	@Override
	public void getRecordTypes(final Set<String> types) {
		types.add("CTRL");
	}

	@Override
	public void getUnsupportedFields(final String type, final Map<String, String> unsupportedFields) {
		// EVACUATION is reported as unsupported whatever the record type passed in.
		unsupportedFields.put("EVACUATION","UNSUPPORTED");
	}

	@Override
	public boolean process(final FDSParseRecord rec) throws FDSRecordFormatException {
		String id = rec.get("ID");
		if ((id == null) || (id.trim().equals(""))) {
			addWarning(rec, Intl.intl("Control has no ID."), Intl.intl("Adding control to additional records section."));
			return false;
		}
		else {
			// Only names registered by earlier records are seen here, so a later duplicate is the
			// one dropped; returning true keeps it out of the additional records too.
			if (d_pinConns.outputNameExists(id)) {
				addWarning(rec, Intl.intl("CTRL ID is not unique across all controls and devices."), Intl.intl("Ignoring control."));
				return true;
			}
		}
		String function = rec.get("FUNCTION_TYPE");
		IControl result;
		if (function == null) {
			addWarning(rec, Intl.intl("Control has no function type specified."), Intl.intl("Adding control to additional records section."));
			return false;
		}
		else if (function.equals("KILL") || function.equals("RESTART")) {
			ASimCtrlDevice devc;
			if (function.equals("KILL")) {
				devc = parseKill(rec, id);
			}
			else {
				devc = parseRestart(rec, id);
			}
			// Inputs are marked for the device before its existence status is checked, so the
			// marking happens even if the device is then rejected.
			markInputRetrieval(rec, devc);
			int exists = existsStatus(rec, devc, IDevice.class);
			// Any status other than VALID is converted to this method's return value by
			// `convertToReturn`.
			if (exists != AFDS7Parser.VALID) { return convertToReturn(exists); }
			// Devices take this early return, so their ID is not added as a control output name
			// below.
			getContainer().getDevices().add(devc);
			flagObjectAdded(devc);
			return true;
		}
		else if (function.equals("ANY")) {
			result = parseAny(rec);
		}
		else if (function.equals("ALL")) {
			result = parseAll(rec);
		}
		else if (function.equals("ONLY")) {
			result = parseOnly(rec);
		}
		else if (function.equals("AT_LEAST")) {
			result = parseAtLeast(rec);
		}
		else if (function.equals("TIME_DELAY")) {
			result = parseTimeDelay(rec);
		}
		else if (function.equals("CUSTOM")) {
			result = parseCustom(rec);
		}
		else if (function.equals("DEADBAND")) {
			result = parseDeadBand(rec);
		}
		else if (function.equals("MULTIPLY")) {
			// Every plain math operation shares `parseMathOp`; only the constructor passed in
			// differs.
			result = parseMathOp(rec, MultiplyOp::new);
		}
		else if (function.equals("DIVIDE")) {
			result = parseMathOp(rec, DivideOp::new);
		}
		else if (function.equals("SUBTRACT")) {
			result = parseMathOp(rec, SubtractOp::new);
		}
		else if (function.equals("POWER")) {
			result = parseMathOp(rec, PowerOp::new);
		}
		else if (function.equals("EXP")) {
			result = parseMathOp(rec, ExpOp::new);
		}
		else if (function.equals("LOG")) {
			result = parseMathOp(rec, LogOp::new);
		}
		else if (function.equals("SIN")) {
			result = parseMathOp(rec, SinOp::new);
		}
		else if (function.equals("ASIN")) {
			result = parseMathOp(rec, ArcSinOp::new);
		}
		else if (function.equals("COS")) {
			result = parseMathOp(rec, CosOp::new);
		}
		else if (function.equals("ACOS")) {
			result = parseMathOp(rec, ArcCosOp::new);
		}
		else if (function.equals("SUM")) {
			result = parseMathOp(rec, SumOp::new);
		}
		else if (function.equals("MAX")) {
			result = parseMathOp(rec, MaxOp::new);
		}
		else if (function.equals("MIN")) {
			result = parseMathOp(rec, MinOp::new);
		}
		else if (function.equals("ATAN")) {
			result = parseMathOp(rec, ArcTanOp::new);
		}
		else if (function.equals("PERCENTILE")) {
			result = parsePercentileOp(rec);
		}
		else if (function.equals("PID")) {
			result = parsePIDControllerOp(rec);
		}
		else {
			addWarning(rec, String.format(Intl.intl("Unknown control function type, %s."), function), Intl.intl("Adding control to additional records section."));
			return false;
		}
		// Subparsers return null after they have already added a warning. The record is then left
		// for the additional records section.
		if (result == null)
			return false;
		// `result` may be a `NotOp` wrapper or comparator rather than the inner control; that
		// outermost object gets the ID and all of its output pins are registered under it.
		if (result != null) {
			result.setName(id);
			for (IOutPin outPin : result.getOutputPins()) {
				d_pinConns.addOutputName(outPin, id);
			}
		}
		return true;
	}

	public void finish() throws FDSRecordFormatException {
		/*
		 * Controls with a Double-type input receive their input in SI units, so set the input units of those pins
		 * to the SI unit system.
		 */
		for (IControl ctrl : d_doubleInCtrls) {
			// The cast relies on each collected control's input pin being a double pin.
			IDoubleInPin inPin = (IDoubleInPin) ctrl.getInputPin();
			inPin.changeInputUnits(SIUS.getInstance());
		}
	}

	private RestartFileDevc parseRestart(final FDSParseRecord rec, final String id) {
		return new RestartFileDevc(id);
	}

	private KillDevice parseKill(final FDSParseRecord rec, final String id) {
		return new KillDevice(id);
	}

	private IControl parseDeadBand(final FDSParseRecord rec) {
		String onBound = rec.get("ON_BOUND", true);
		int tripDir;
		// LOWER maps to trip direction 0 and UPPER to 1; any other value is rejected.
		if (onBound.equals("LOWER")) {
			tripDir = 0;
		}
		else if (onBound.equals("UPPER")) {
			tripDir = 1;
		}
		else {
			addWarning(rec, String.format(Intl.intl("Unknown on-bound, %s."), onBound), Intl.intl("Adding control to additional records."));
			return null;
		}
		if (!rec.contains("SETPOINT")) {
			addWarning(rec, Intl.intl("Deadband control has no setpoint."), Intl.intl("Adding control to additional records."));
			return null;
		}
		List<Double> bounds = rec.getList("SETPOINT", false);
		// The two setpoint values are passed to `DeadbandCtrl` in record order as unitless bounds.
		if (bounds.size() != 2) {
			addWarning(rec, Intl.intl("Deadband controls require two values for the setpoint."), Intl.intl("Adding control to additional records."));
			return null;
		}
		IControl ctrl = new DeadbandCtrl(tripDir, new UnitDouble(bounds.get(0), Unit.ONE), new UnitDouble(bounds.get(1), Unit.ONE));
		markInputRetrieval(rec, ctrl);
		// The inner deadband control is collected for SI conversion, not any `NotOp` that
		// `parseInvert` may wrap around it.
		d_doubleInCtrls.add(ctrl);
		return parseInvert(rec, ctrl);
	}

	private PercentileOp parsePercentileOp(final FDSParseRecord rec) throws FDSRecordFormatException {
		PercentileOp op = parseMathOp(rec, PercentileOp::new);
		Double percentile = rec.getDouble("PERCENTILE");
		// A missing PERCENTILE throws instead of returning null, so the record is not kept as an
		// additional record.
		if (percentile == null) {
			throw new FDSRecordFormatException(rec, Intl.intl("PERCENTILE must be defined for a Percentile type CTRL."));
		}
		op.setPercentile(rec.getDouble("PERCENTILE"));
		return op;
	}

	private PIDControllerOp parsePIDControllerOp(final FDSParseRecord rec) {
		PIDControllerOp op = parseMathOp(rec, PIDControllerOp::new);
		op.setTargetValue(rec.getDouble("TARGET_VALUE", true));
		op.setProportionalGain(rec.getDouble("PROPORTIONAL_GAIN", true));
		op.setIntegralGain(rec.getDouble("INTEGRAL_GAIN", true));
		// The record's DIFFERENTIAL_GAIN field supplies the derivative gain.
		op.setDerivativeGain(rec.getDouble("DIFFERENTIAL_GAIN", true));
		return op;
	}

	private <T extends AMathOp> T parseMathOp(final FDSParseRecord rec, Supplier<T> buildOp) {
		T op = buildOp.get();
		// Alarm info is null when the record has no SETPOINT.
		op.getMeasureInfo().setAlarmInfo(parseAlarm(rec));
		registerConstantInput(rec, op);
		markInputRetrieval(rec, op);
		return op;
	}

	private static AlarmInfo parseAlarm(final FDSParseRecord rec) {
		List<Double> setpointVals = rec.<Double> getList("SETPOINT", false);
		if (setpointVals == null) { return null; }
		// Only the first SETPOINT value is used, as a unitless threshold.
		return new AlarmInfo(SIUS.newud(setpointVals.iterator().next(), UnitSystem.UNITLESS), parseTripFlags(rec));
	}

	/**
	 * Builds a bit mask: 2 for INITIAL_STATE, 1 for LATCH and 4 when TRIP_DIRECTION is zero or
	 * negative. For example, INITIAL_STATE true, LATCH false and TRIP_DIRECTION -1 give 2 | 4 = 6.
	 */
	private static int parseTripFlags(final FDSParseRecord rec) {
		int tripFlags = 0;
		if (rec.getBoolean("INITIAL_STATE", true)) {
			tripFlags |= 2;
		}
		if (rec.getBoolean("LATCH", true)) {
			tripFlags |= 1;
		}
		if (rec.getInteger("TRIP_DIRECTION", true) <= 0) {
			tripFlags |= 4;
		}
		return tripFlags;
	}

	private IControl parseCustom(final FDSParseRecord rec) throws FDSRecordFormatException {
		String rampID = rec.get("RAMP_ID");
		// Unlike most subparsers, a missing ramp ID aborts with an exception.
		if (rampID == null) { throw new FDSRecordFormatException(rec, Intl.intl("Custom control has no ramp function.")); }
		// Unitless ramp input with time variable "T", used only to look up the referenced ramp.
		IRampInput unitlessInput = new IRampInput() {
			private static final long serialVersionUID = -9176306205357962471L;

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
		if (ramp == null) { throw new FDSRecordFormatException(rec, String.format(Intl.intl("Could not find ramp with id, %s."), rampID)); }
		boolean initialState = rec.<Boolean> getBoolean("INITIAL_STATE", true);
		Pair<List<UnitDouble>, Boolean> rampRes = parseCustomRamp(ramp, initialState);
		// Parsing continues after the warning; with no crossings the size check below is not 1, so
		// a `CustomCtrl` with an empty crossing list is built.
		if (rampRes.v1.isEmpty()) {
			addWarning(rec, String.format(Intl.intl("Custom ramp %s for control contains no zero-crossings."), rampID), Intl.intl("Unused time entries from ramp dropped."));
		}
		IControl result;
		// A single crossing becomes a simple threshold: a true initial value gives a less-than
		// test and false gives greater-than, both on the crossing value.
		if (rampRes.v1.size() == 1) {
			UnitDouble val = rampRes.v1.iterator().next();
			result = rampRes.v2 ? new DblLessThanOp(val) : new DblGreaterThanOp(val);
		}
		else {
			result = new CustomCtrl(rampRes.v2, rampRes.v1);
		}
		markInputRetrieval(rec, result);
		d_doubleInCtrls.add(result);
		return result;
	}

	/**
	 * Finds where the ramp's f value changes sign by linear interpolation between neighbouring
	 * points. It returns those crossing positions in ascending order together with the initial
	 * state. An empty ramp gives no crossings and false.
	 */
	private static Pair<List<UnitDouble>, Boolean> parseCustomRamp(final Ramp ramp, boolean initialState) {
		Collection<Ramp.Entry> entries = ramp.getRecords();
		if (entries.isEmpty()) { return new Pair<List<UnitDouble>, Boolean>(new ArrayList<UnitDouble>(), false); }
		// `TreeMap` sorts the points by t; points with the same t collapse, and the last one read
		// is kept.
		SortedMap<Double, Double> vals = new TreeMap<Double, Double>();
		for (Ramp.Entry entry : entries) {
			UnitDouble val = entry.t;
			vals.put(val.getValueNoUnit(), entry.f.getValueNoUnit());
		}
		List<UnitDouble> crossings = new ArrayList<UnitDouble>();
		// The initial value is whether f at the smallest t is non-negative; INITIAL_STATE inverts
		// it.
		boolean initValue = vals.values().iterator().next() >= 0.0;
		if (initialState) {
			initValue = !initValue;
		}
		Iterator<Map.Entry<Double, Double>> entryit = vals.entrySet().iterator();
		Map.Entry<Double, Double> last = entryit.next();
		while (entryit.hasNext()) {
			Map.Entry<Double, Double> curr = entryit.next();
			// A crossing is any change between negative and non-negative; zero counts as
			// non-negative.
			if ((curr.getValue() < 0.0 && last.getValue() >= 0.0) || (curr.getValue() >= 0.0 && last.getValue() < 0.0)) {
				// For example, last (t=0, f=-1) and curr (t=2, f=3) give m = 4/2 = 2, b = 3 - 2*2
				// = -1 and a crossing at -b/m = 0.5.
				double m = (curr.getValue() - last.getValue()) / (curr.getKey() - last.getKey());
				double b = curr.getValue() - (m * curr.getKey());
				double crossing = -b / m;
				crossings.add(new UnitDouble(crossing, Unit.ONE));
			}
			last = curr;
		}
		return new Pair<List<UnitDouble>, Boolean>(crossings, initValue);
	}

	private IControl parseTimeDelay(final FDSParseRecord rec) {
		UnitDouble delay = rec.<UnitDouble> get("DELAY", true);
		TimeDelayCtrl ctrl = new TimeDelayCtrl(delay);
		markInputRetrieval(rec, ctrl);
		return parseInvert(rec, ctrl);
	}

	/**
	 * True when there is an INPUT_ID list with at most one entry and INITIAL_STATE is set; such
	 * ALL/ANY records reduce to a plain inversion of the input.
	 */
	private boolean isRawInvert(final FDSParseRecord rec) {
		List<String> inputs = rec.getList("INPUT_ID", false);
		if (inputs == null) { return false; }
		if (inputs.size() > 1) { return false; }
		return rec.getBoolean("INITIAL_STATE", true);
	}

	private IControl parseAll(final FDSParseRecord rec) {
		// In the inversion case LATCH is not read.
		if (isRawInvert(rec)) {
			NotOp invert = new NotOp();
			markInputRetrieval(rec, invert);
			return invert;
		}
		AndOp op = new AndOp();
		markInputRetrieval(rec, op);
		op.setLatch(rec.getBoolean("LATCH", true));
		return parseInvert(rec, op);
	}

	private IControl parseAny(final FDSParseRecord rec) {
		if (isRawInvert(rec)) {
			NotOp invert = new NotOp();
			markInputRetrieval(rec, invert);
			return invert;
		}
		OrOp op = new OrOp();
		markInputRetrieval(rec, op);
		op.setLatch(rec.getBoolean("LATCH", true));
		return parseInvert(rec, op);
	}

	private IControl parseAtLeast(final FDSParseRecord rec) {
		// `CountOp` counts the inputs, and the comparator reads the count from its first output
		// pin; the comparator is what `process` names.
		CountOp summer = new CountOp();
		markInputRetrieval(rec, summer);
		boolean initState = rec.<Boolean> getBoolean("INITIAL_STATE", true);
		int num = rec.getInteger("N", true);
		// With N = 3, the normal case passes when the count is greater than 2 (3 or more), and the
		// inverted case passes when it is less than 3, the exact complement.
		IControl ctrl = initState ? new IntLessThanOp(num) : new IntGreaterThanOp(num - 1); // Greater than N - 1 is equivalent to at least N
		ctrl.getInputPin().connect(summer.getOutputPins().get(0));
		return ctrl;
	}

	private IControl parseOnly(final FDSParseRecord rec) {
		CountOp summer = new CountOp();
		markInputRetrieval(rec, summer);
		boolean initState = rec.<Boolean> getBoolean("INITIAL_STATE", true);
		int num = rec.getInteger("N", true);
		// Tests for exactly N inputs, or for any count other than N when INITIAL_STATE inverts it.
		IControl ctrl = initState ? new IntNotEqualOp(num) : new IntEqualOp(num);
		ctrl.getInputPin().connect(summer.getOutputPins().get(0));
		return ctrl;
	}

	/**
	 * With INITIAL_STATE set, returns a new `NotOp` fed from the first output pin of `existing`;
	 * otherwise returns `existing` unchanged.
	 */
	private IControl parseInvert(final FDSParseRecord rec, IControl existing) {
		boolean initState = rec.<Boolean> getBoolean("INITIAL_STATE", true);
		if (initState) {
			NotOp op = new NotOp();
			op.getInputPin().connect(existing.getOutputPins().get(0));
			return op;
		}
		else {
			return existing;
		}
	}

	private void registerConstantInput(FDSParseRecord rec, AMathOp op) {
		if (rec.contains("CONSTANT")) {
			// A CONSTANT value is registered as a constant source on the operation's input pin.
			d_pinConns.addConstantMathSource(op.getInputPin(), rec.getDouble("CONSTANT"));
		}
	}

	private void markInputRetrieval(FDSParseRecord rec, ISignalSink ctrl) {
		// The INPUT_ID list is passed on whether or not the record defines it; resolving IDs to
		// output pins is left to the shared `PinConnParser`.
		List<String> inputIDs = rec.getList("INPUT_ID", false);
		d_pinConns.markInputForRetrieval(rec, ctrl.getInputPin(), inputIDs);
	}
}
