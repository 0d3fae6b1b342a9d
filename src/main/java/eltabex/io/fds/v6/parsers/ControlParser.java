package eltabex.io.fds.v6.parsers;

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
 * A parser for FDS 6 control objects
 */
public class ControlParser extends AFDS6Parser {
	/**
	 * Tracks output names and pending input links across controls and devices. Connections are
	 * resolved through it, not here.
	 */
	private final PinConnParser d_pinConns;
	/**
	 * Controls whose double input still needs converting to SI units in finish().
	 */
	private final List<IControl> d_doubleInCtrls;

	/**
	 * Constructor
	 *
	 * @param parsingInfo a parsing info instance
	 * @param pinConns    a pin connection. This helps us with how to retrieve inputs/outputs.
	 */
	public ControlParser(final FDS6ParsingInfo parsingInfo, final PinConnParser pinConns) {
		super(parsingInfo);

		d_pinConns = pinConns;
		d_doubleInCtrls = new ArrayList<>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getRecordTypes(final Set<String> types) {
		types.add("CTRL");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getUnsupportedFields(final String type, final Map<String, String> unsupportedFields) {
		// evacuation fields on controls are not supported
		unsupportedFields.put("EVACUATION", "UNSUPPORTED");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean process(final FDSParseRecord rec) throws FDSRecordFormatException {
		final String id = (String) rec.get("ID");
		// Returning false leaves the record for the additional records section. Returning true, as
		// for a duplicate ID, means the record is consumed and dropped.
		if ((id == null) || id.trim().equals("")) {
			addWarning(rec, Intl.intl("Control has no ID."), Intl.intl("Adding control to additional records section."));
			return false;
		} else if (d_pinConns.outputNameExists(id)) {
			addWarning(rec, Intl.intl("CTRL ID is not unique across all controls and devices."), Intl.intl("Ignoring control."));
			return true;
		}

		final String function = (String) rec.get("FUNCTION_TYPE");
		if (function == null) {
			addWarning(rec, Intl.intl("Control has no function type specified."), Intl.intl("Adding control to additional records section."));
			return false;
		}

		// KILL and RESTART become devices rather than controls, and go through the device
		// duplicate check.
		if (function.equals("KILL") || function.equals("RESTART")) {
			final ASimCtrlDevice devc;
			if (function.equals("KILL"))
				devc = parseKill(rec, id);
			else
				devc = parseRestart(rec, id);

			markInputRetrieval(rec, devc);

			final int exists = existsStatus(rec, devc, IDevice.class);
			// A nonzero status means a device with this identity already exists, and the status is
			// mapped to the process result.
			if (exists != AFDS6Parser.VALID)
				return convertToReturn(exists);

			getContainer().getDevices().add(devc);
			flagObjectAdded(devc);
			return true;
		}

		IControl control;
		if (function.equals("ANY"))
			control = parseAny(rec);
		else if (function.equals("ALL"))
			control = parseAll(rec);
		else if (function.equals("ONLY"))
			control = parseOnly(rec);
		else if (function.equals("AT_LEAST"))
			control = parseAtLeast(rec);
		else if (function.equals("TIME_DELAY"))
			control = parseTimeDelay(rec);
		else if (function.equals("CUSTOM"))
			control = parseCustom(rec);
		else if (function.equals("DEADBAND"))
			control = parseDeadBand(rec);
		else if (function.equals("MULTIPLY"))
			control = parseMathOp(rec, MultiplyOp::new);
		else if (function.equals("DIVIDE"))
			control = parseMathOp(rec, DivideOp::new);
		else if (function.equals("SUBTRACT"))
			control = parseMathOp(rec, SubtractOp::new);
		else if (function.equals("POWER"))
			control = parseMathOp(rec, PowerOp::new);
		else if (function.equals("EXP"))
			control = parseMathOp(rec, ExpOp::new);
		else if (function.equals("LOG"))
			control = parseMathOp(rec, LogOp::new);
		else if (function.equals("SIN"))
			control = parseMathOp(rec, SinOp::new);
		else if (function.equals("ASIN"))
			control = parseMathOp(rec, ArcSinOp::new);
		else if (function.equals("COS"))
			control = parseMathOp(rec, CosOp::new);
		else if (function.equals("ACOS"))
			control = parseMathOp(rec, ArcCosOp::new);
		else if (function.equals("SUM"))
			control = parseMathOp(rec, SumOp::new);
		else if (function.equals("MAX"))
			control = parseMathOp(rec, MaxOp::new);
		else if (function.equals("MIN"))
			control = parseMathOp(rec, MinOp::new);
		else if (function.equals("ATAN"))
			control = parseMathOp(rec, ArcTanOp::new);
		else if (function.equals("PERCENTILE"))
			control = parsePercentileOp(rec);
		else if (function.equals("PID"))
			control = parsePIDControllerOp(rec);
		else {
			addWarning(rec, String.format(Intl.intl("Unknown control function type, %s."), function), Intl.intl("Adding control to additional records section."));
			return false;
		}
		// A null control has already been reported by a warning and is left for the additional
		// records section.
		if (control == null)
			return false;
		if (control != null) {
			control.setName(id);

			for (final IOutPin outPin : control.getOutputPins())
				d_pinConns.addOutputName(outPin, id);
		}
		return true;
	}

	/**
	 * Changes the input units of all controls with double inputs to SI units.
	 */
	public void finish() throws FDSRecordFormatException {
		// Must run after inputs are connected, since every control listed here is expected to have
		// a double input pin.
		for (final IControl ctrl : d_doubleInCtrls) {
			final IDoubleInPin inPin = (IDoubleInPin) ctrl.getInputPin();

			// change the input units to SI units
			inPin.changeInputUnits(SIUS.getInstance());
		}
	}

	/**
	 * Parses a restart device and returns.
	 *
	 * @param rec the parse record
	 * @param id  id key for the restart device.
	 * @return the restart device.
	 */
	private RestartFileDevc parseRestart(final FDSParseRecord rec, final String id) {
		return new RestartFileDevc(id);
	}

	/**
	 * Parses a kill device and returns.
	 *
	 * @param rec the parse record
	 * @param id  id key for the kill device.
	 * @return the kill device.
	 */
	private KillDevice parseKill(final FDSParseRecord rec, final String id) {
		return new KillDevice(id);
	}

	/**
	 * Gets a dead-band control
	 *
	 * @param rec a parse record
	 * @return a deadband control
	 */
	private IControl parseDeadBand(final FDSParseRecord rec) {
		// ON_BOUND is required, so it is read with the required flag before the setpoint is
		// checked.
		final String onBound = (String) rec.get("ON_BOUND", true);
		final int tripDir;
		if (onBound.equals("LOWER"))
			tripDir = 0;
		else if (onBound.equals("UPPER"))
			tripDir = 1;
		else {
			addWarning(rec, String.format(Intl.intl("Unknown on-bound, %s."), onBound), Intl.intl("Adding control to additional records."));
			return null;
		}

		if (!rec.contains("SETPOINT")) {
			addWarning(rec, Intl.intl("Deadband control has no setpoint."), Intl.intl("Adding control to additional records."));
			return null;
		}

		// SETPOINT holds the lower and upper bounds as two dimensionless values.
		final List<Double> bounds = rec.getList("SETPOINT", false);
		if (bounds.size() != 2) {
			addWarning(rec, Intl.intl("Deadband controls require two values for the setpoint."), Intl.intl("Adding control to additional records."));
			return null;
		}

		final IControl ctrl = new DeadbandCtrl(tripDir, new UnitDouble(bounds.get(0), Unit.ONE), new UnitDouble(bounds.get(1), Unit.ONE));
		markInputRetrieval(rec, ctrl);

		d_doubleInCtrls.add(ctrl);
		return parseInvert(rec, ctrl);
	}

	/**
	 * Gets a percentile operation
	 *
	 * @param rec a parse record
	 * @return a percentile op
	 */
	private PercentileOp parsePercentileOp(final FDSParseRecord rec) throws FDSRecordFormatException {
		final PercentileOp op = parseMathOp(rec, PercentileOp::new);

		final Double percentile = rec.getDouble("PERCENTILE");
		if (percentile == null)
			throw new FDSRecordFormatException(rec, Intl.intl("PERCENTILE must be defined for a Percentile type CTRL."));

		// The value is read a second time from the record. It equals the non-null value checked
		// just above.
		op.setPercentile(rec.getDouble("PERCENTILE"));
		return op;
	}

	/**
	 * Gets a PID controller
	 *
	 * @param rec a parse record
	 * @return a pid controller
	 */
	private PIDControllerOp parsePIDControllerOp(final FDSParseRecord rec) {
		final PIDControllerOp op = parseMathOp(rec, PIDControllerOp::new);

		op.setTargetValue(rec.getDouble("TARGET_VALUE", true));
		op.setProportionalGain(rec.getDouble("PROPORTIONAL_GAIN", true));
		op.setIntegralGain(rec.getDouble("INTEGRAL_GAIN", true));
		// The DIFFERENTIAL_GAIN field feeds the derivative gain.
		op.setDerivativeGain(rec.getDouble("DIFFERENTIAL_GAIN", true));
		return op;
	}

	/**
	 * Gets a math op, given a function that builds it
	 *
	 * @param rec      a parse record
	 * @param buildOp  A function that builds a basic math op
	 * @param <T>      the math op
	 * @return a fully parsed math op
	 */
	private <T extends AMathOp> T parseMathOp(final FDSParseRecord rec, final Supplier<T> buildOp) {
		final T op = buildOp.get();
		// The alarm is null when SETPOINT is absent, so math ops without a setpoint carry no
		// alarm.
		op.getMeasureInfo().setAlarmInfo(parseAlarm(rec));

		registerConstantInput(rec, op);
		markInputRetrieval(rec, op);

		return op;
	}

	/**
	 * Gets an alarm (alarm setpoint and info)
	 *
	 * @param rec a parse record
	 * @return an alarm; null if not defined
	 */
	private static AlarmInfo parseAlarm(final FDSParseRecord rec) {
		final List<Double> setpointVals = rec.getList("SETPOINT", false);
		if (setpointVals == null)
			return null;
		else
			return new AlarmInfo(SIUS.newud(setpointVals.iterator().next(), UnitSystem.UNITLESS), parseTripFlags(rec));
	}

	/**
	 * Parses and returns trip flags for alarms
	 *
	 * @param rec the parse record
	 * @return the alarm trip flags
	 */
	private static int parseTripFlags(final FDSParseRecord rec) {
		int tripFlags = 0;
		// Flag bits: 2 is initial state, 1 is latch, and 4 is set when TRIP_DIRECTION is zero or
		// negative.
		if (rec.getBoolean("INITIAL_STATE", true))
			tripFlags |= 2;
		if (rec.getBoolean("LATCH", true))
			tripFlags |= 1;
		if (rec.getInteger("TRIP_DIRECTION", true) <= 0)
			tripFlags |= 4;

		return tripFlags;
	}

	/**
	 * Gets a control representing a ramp
	 *
	 * @param rec a parse record
	 * @return a ramp control
	 */
	private IControl parseCustom(final FDSParseRecord rec) throws FDSRecordFormatException {
		final String rampID = (String) rec.get("RAMP_ID");
		if (rampID == null)
			throw new FDSRecordFormatException(rec, Intl.intl("Custom control has no ramp function."));

		// create a temporary, dimensionless ramp input
		final IRampInput unitlessInput = new IRampInput() {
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

		final Ramp ramp = getParsingInfo().getRamp(rampID, unitlessInput, UnitSystem.UNITLESS, false);
		if (ramp == null)
			throw new FDSRecordFormatException(rec, String.format(Intl.intl("Could not find ramp with id, %s."), rampID));

		final boolean initialState = rec.getBoolean("INITIAL_STATE", true);

		final Pair<List<UnitDouble>, Boolean> rampRes = parseCustomRamp(ramp, initialState);

		// A ramp with no sign change gives no crossings. The empty list is still passed to
		// CustomCtrl, since size is not 1.
		if (rampRes.v1.isEmpty())
			addWarning(rec, String.format(Intl.intl("Custom ramp %s for control contains no zero-crossings."), rampID), Intl.intl("Unused time entries from ramp dropped."));

		final IControl result;
		// A single crossing reduces to one threshold comparison. The direction follows the
		// computed initial value.
		if (rampRes.v1.size() == 1) {
			final UnitDouble val = rampRes.v1.iterator().next();
			result = rampRes.v2 ? new DblLessThanOp(val) : new DblGreaterThanOp(val);
		} else
			result = new CustomCtrl(rampRes.v2, rampRes.v1);

		markInputRetrieval(rec, result);
		d_doubleInCtrls.add(result);
		return result;
	}

	/**
	 * Gets a ramp as a pair of a list of zero crossings and an initial state
	 *
	 * @param ramp         a ramp
	 * @param initialState true if the initial state is high
	 * @return The ramp as a pair
	 */
	private static Pair<List<UnitDouble>, Boolean> parseCustomRamp(final Ramp ramp, final boolean initialState) {
		final Collection<Ramp.Entry> entries = ramp.getRecords();
		if (entries.isEmpty())
			return new Pair<>(new ArrayList<>(), false);

		// Sorted by time, so crossings come out in time order. A duplicate time keeps only the
		// last value read.
		final SortedMap<Double, Double> vals = new TreeMap<>();
		for (final Ramp.Entry entry : entries) {
			final UnitDouble val = entry.t;
			vals.put(val.getValueNoUnit(), entry.f.getValueNoUnit());
		}

		// we now have a map of time to values
		final List<UnitDouble> crossings = new ArrayList<>();
		// The initial value is true when the earliest value is non-negative, flipped when
		// INITIAL_STATE is set.
		boolean initValue = vals.values().iterator().next() >= 0.0;
		if (initialState)
			initValue = !initValue;

		final Iterator<Map.Entry<Double, Double>> entryit = vals.entrySet().iterator();
		Map.Entry<Double, Double> last = entryit.next();
		while (entryit.hasNext()) {
			final Map.Entry<Double, Double> curr = entryit.next();

			// 1: + to -
			// 2: - to +
			if (((curr.getValue() < 0.0) && (last.getValue() >= 0.0)) || ((curr.getValue() >= 0.0) && (last.getValue() < 0.0))) {
				// Linear interpolation between the two points. For example, (1, 2) to (3, -2)
				// gives m = -2, b = 4, and a crossing at t = 2. The two times always differ
				// because they are distinct map keys.
				final double m = (curr.getValue() - last.getValue()) / (curr.getKey() - last.getKey());
				final double b = curr.getValue() - (m * curr.getKey());

				final double crossing = -b / m;
				crossings.add(new UnitDouble(crossing, Unit.ONE));
			}

			last = curr;
		}
		return new Pair<>(crossings, initValue);
	}

	/**
	 * Gets a time delay control
	 *
	 * @param rec a parse record
	 * @return a time delay control
	 */
	private IControl parseTimeDelay(final FDSParseRecord rec) {
		final UnitDouble delay = (UnitDouble) rec.get("DELAY", true);

		final TimeDelayCtrl ctrl = new TimeDelayCtrl(delay);
		markInputRetrieval(rec, ctrl);

		return parseInvert(rec, ctrl);
	}

	/**
	 * Returns true if the given record, by its input id and initial state, can be represented as an inverse operation
	 *
	 * @param rec a parse record
	 * @return true if the inverse of the input could exist
	 */
	private boolean isRawInvert(final FDSParseRecord rec) {
		final List<String> inputs = rec.getList("INPUT_ID", false);
		if (inputs == null)
			return false;
		if (inputs.size() > 1)
			return false;
		// A single input, or none listed, with INITIAL_STATE set reduces AND or OR to a plain NOT
		// of that input.
		return rec.getBoolean("INITIAL_STATE", true);
	}

	/**
	 * Gets an and operation
	 *
	 * @param rec a parse record
	 * @return an and operation
	 */
	private IControl parseAll(final FDSParseRecord rec) {
		// optimize if this is just a NOT
		if (isRawInvert(rec)) {
			final NotOp invert = new NotOp();
			markInputRetrieval(rec, invert);

			return invert;
		} else {
			final AndOp op = new AndOp();
			markInputRetrieval(rec, op);
			op.setLatch(rec.getBoolean("LATCH", true));
			return parseInvert(rec, op);
		}
	}

	/**
	 * Gets an Or operation
	 *
	 * @param rec a parse record
	 * @return an or operation
	 */
	private IControl parseAny(final FDSParseRecord rec) {
		// optimize if this is just a NOT
		if (isRawInvert(rec)) {
			final NotOp invert = new NotOp();
			markInputRetrieval(rec, invert);
			return invert;
		} else {
			final OrOp op = new OrOp();
			markInputRetrieval(rec, op);

			op.setLatch(rec.getBoolean("LATCH", true));

			return parseInvert(rec, op);
		}
	}

	/**
	 * Gets an >= operation
	 *
	 * @param rec a parse record
	 * @return an at least operation
	 */
	private IControl parseAtLeast(final FDSParseRecord rec) {
		final CountOp summer = new CountOp();
		markInputRetrieval(rec, summer);

		final boolean initState = rec.getBoolean("INITIAL_STATE", true);
		final int num = rec.getInteger("N", true).intValue();

		// "At least N" is true when the count is greater than N - 1. With INITIAL_STATE set, the
		// inverted form is count < N.
		final IControl ctrl = initState ? new IntLessThanOp(num) : new IntGreaterThanOp(num - 1);

		// The count op's first output feeds the comparison. Only the comparison is returned, so
		// the counter is reachable only through this link.
		ctrl.getInputPin().connect(summer.getOutputPins().get(0));
		return ctrl;
	}

	/**
	 * Gets an == operation
	 *
	 * @param rec a parse record
	 * @return an only operation
	 */
	private IControl parseOnly(final FDSParseRecord rec) {
		final CountOp summer = new CountOp();
		markInputRetrieval(rec, summer);

		final boolean initState = rec.getBoolean("INITIAL_STATE", true);
		final int num = rec.getInteger("N", true).intValue();

		// "Only N" is count == N, or count != N when inverted by INITIAL_STATE.
		final IControl ctrl = initState ? new IntNotEqualOp(num) : new IntEqualOp(num);

		ctrl.getInputPin().connect(summer.getOutputPins().get(0));
		return ctrl;
	}

	/**
	 * Returns a NOT operation if the INITIAL_STATE parameter is true. Otherwise, it returns the given existing control.
	 *
	 * @param rec      the parse record
	 * @param existing the existing operator to connect to the NOT (if NOT exists)
	 * @return the existing operator or the NOT operator
	 */
	private IControl parseInvert(final FDSParseRecord rec, final IControl existing) {
		final boolean initState = rec.getBoolean("INITIAL_STATE", true);

		if (initState) {
			final NotOp op = new NotOp();
			// The NOT takes the control's first output. The returned control becomes the named one
			// whose pins other records connect to.
			op.getInputPin().connect(existing.getOutputPins().get(0));
			return op;
		} else
			return existing;
	}

	/**
	 * Registers on the given math op the constant math source if "CONSTANT" is defined. This is registered only if
	 * "CONSTANT" is explicitly defined.
	 *
	 * @param rec the parse record
	 * @param op  the math operator
	 */
	private void registerConstantInput(final FDSParseRecord rec, final AMathOp op) {
		// Presence is checked, so an explicit CONSTANT is the only way a constant source is
		// attached.
		if (rec.contains("CONSTANT"))
			d_pinConns.addConstantMathSource(op.getInputPin(), rec.getDouble("CONSTANT"));
	}

	/**
	 * Marks the given control for input retrieval. This is not the ramp input; it is the generic signal input.
	 *
	 * @param rec   the parse record
	 * @param ctrl  the control
	 */
	private void markInputRetrieval(final FDSParseRecord rec, final ISignalSink ctrl) {
		final List<String> inputIDs = rec.getList("INPUT_ID", false);
		// A missing INPUT_ID list is passed through as is; how it is handled is left to the pin
		// connection parser.
		d_pinConns.markInputForRetrieval(rec, ctrl.getInputPin(), inputIDs);
	}
}
