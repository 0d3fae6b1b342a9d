/*
 * Converts control objects of the model into FDS CTRL records. The public render filters out wires
 * and CountOps and passes ManualCtrl text through unchanged. For any other named control it asks
 * the PinConnectionRenderer from the constructor for a record, then dispatches on the concrete
 * type to a method that sets FUNCTION_TYPE and related attributes and queues the control's input
 * pins under INPUT_ID. Double comparisons and custom controls become CUSTOM controls backed by
 * generated step ramps. Those ramps are gathered in a per-call map and handed to RampRenderer only
 * after the record has been filled.
 */
package eltabex.io.fds.v7.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.DeadbandCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.LogicOps.ADblCompareOp;
import eltabex.domain.controls.LogicOps.AIntCompareOp;
import eltabex.domain.controls.LogicOps.AndOp;
import eltabex.domain.controls.LogicOps.DblGreaterThanOp;
import eltabex.domain.controls.LogicOps.DblLessThanOp;
import eltabex.domain.controls.LogicOps.IntEqualOp;
import eltabex.domain.controls.LogicOps.IntGreaterThanOp;
import eltabex.domain.controls.LogicOps.IntLessThanOp;
import eltabex.domain.controls.LogicOps.IntNotEqualOp;
import eltabex.domain.controls.LogicOps.NotOp;
import eltabex.domain.controls.LogicOps.OrOp;
import eltabex.domain.controls.ManualCtrl;
import eltabex.domain.controls.MathOps.AMathOp;
import eltabex.domain.controls.MathOps.ArcCosOp;
import eltabex.domain.controls.MathOps.ArcSinOp;
import eltabex.domain.controls.MathOps.ArcTanOp;
import eltabex.domain.controls.MathOps.ConstantMathSource;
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
import eltabex.domain.devices.TripFlags;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class ControlRenderer extends AFDS7UniqueRenderer
{
	/** Renders all logic pins. */
	private final PinConnectionRenderer d_pinConnections;

	/**
	 * The name map goes to the superclass; renderCustomRecord later reads it back through
	 * getNameMap to build ramp IDs.
	 */
	public ControlRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns)
	{
		super(nameMap);
		d_pinConnections = pinConns;
	}

	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		// Registering the IControl interface means every control object is offered to this
		// renderer, which is why render has to skip wires and CountOps itself.
		types.add(IControl.class);
	}

	public boolean render(IFDSRecordRenderer props, IPyroObject pyroObj)
	{
		final IControl obj = (IControl)pyroObj;

		/* Only render simulation controls in this renderer. */
		if(obj.isWire() || obj instanceof CountOp)
			return false;

		if(obj instanceof ManualCtrl)
		{
			/* Render manual controls. */
			renderManualCtrl(props, (ManualCtrl)obj);
		}
		else
		{
			/* We only render controls with valid names. */
			String id = obj.getName();
			// An unnamed control produces nothing, neither a record nor ramps.
			if(id != null)
			{
				/* Controls rendered as CUSTOM controls generate ramps while being rendered;
				 * those ramps are collected in this map. */
				Map<String, Ramp> ramps = new LinkedHashMap<String, Ramp>();

				/* Generate the control record. */
				FDSRenderRecord rec = newControlRec(obj);
				// A null record means the pin connection renderer declined it; the ramps map then
				// stays empty and RampRenderer receives an empty map.
				if(rec != null)
					render(rec, obj, ramps);

				/* Send the ramps off to the ramp renderer, which will render them if necessary. */
				RampRenderer.render(props, ramps, d_pinConnections);
			}
		}

		// Returns false on every path, including after a successful render.
		return false;
	}

	/**
	 * Picks the attribute writer by concrete type. CountOp is deliberately a no-op here because
	 * its inputs are emitted by the integer compare op that consumes it. An unmatched type only
	 * trips the assert, so with assertions disabled the record keeps no FUNCTION_TYPE.
	 */
	private boolean render(FDSRenderRecord rec, IControl obj, Map<String, Ramp> ramps)
	{
		if(	obj instanceof CountOp

			) { /* Skip processing of these controls. */ }
		else if(obj instanceof IntGreaterThanOp)
		{
			renderIntGreaterThanOp(rec, (IntGreaterThanOp)obj);
		}
		else if(obj instanceof IntLessThanOp)
		{
			renderIntLessThanOp(rec, (IntLessThanOp)obj);
		}
		else if(obj instanceof IntEqualOp)
		{
			renderIntEqualOp(rec, (IntEqualOp)obj);
		}
		else if(obj instanceof IntNotEqualOp)
		{
			renderIntNotEqualOp(rec, (IntNotEqualOp)obj);
		}
		else if(obj instanceof DblGreaterThanOp)
		{
			/* Map to a custom control. */
			renderDblCompareOp(rec, ramps, (DblGreaterThanOp)obj, false);
		}
		else if(obj instanceof DblLessThanOp)
		{
			/* Map to a custom control. */
			renderDblCompareOp(rec, ramps, (DblLessThanOp)obj, true);
		}
		else if(obj instanceof AndOp)
		{
			renderAndOp(rec, (AndOp)obj);
		}
		else if(obj instanceof OrOp)
		{
			renderOrOp(rec, (OrOp)obj);
		}
		else if(obj instanceof NotOp)
		{
			renderNotOp(rec, (NotOp)obj, ramps);
		}
		else if(obj instanceof LatchCtrl)
		{
			renderLatchCtrl(rec, (LatchCtrl)obj, ramps);
		}
		else if(obj instanceof CustomCtrl)
		{
			renderCustomCtrl(rec, ramps, (CustomCtrl)obj);
		}
		else if(obj instanceof TimeDelayCtrl)
		{
			renderTimeDelayCtrl(rec, (TimeDelayCtrl)obj);
		}
		else if(obj instanceof DeadbandCtrl)
		{
			renderDeadbandCtrl(rec, (DeadbandCtrl)obj);
		}
		else if(obj instanceof SumOp)
		{
			renderAMathOp(rec, (SumOp)obj, "SUM");
		}
		else if(obj instanceof MaxOp)
		{
			renderAMathOp(rec, (MaxOp)obj, "MAX");
		}
		else if(obj instanceof MinOp)
		{
			renderAMathOp(rec, (MinOp)obj, "MIN");
		}
		else if(obj instanceof SubtractOp)
		{
			renderAMathOp(rec, (SubtractOp)obj, "SUBTRACT");
		}
		else if(obj instanceof MultiplyOp)
		{
			renderAMathOp(rec, (MultiplyOp)obj, "MULTIPLY");
		}
		else if(obj instanceof DivideOp)
		{
			renderAMathOp(rec, (DivideOp)obj, "DIVIDE");
		}
		else if(obj instanceof PowerOp)
		{
			renderAMathOp(rec, (PowerOp)obj, "POWER");
		}
		else if(obj instanceof ExpOp)
		{
			renderAMathOp(rec, (ExpOp)obj, "EXP");
		}
		else if(obj instanceof LogOp)
		{
			renderAMathOp(rec, (LogOp)obj, "LOG");
		}
		else if(obj instanceof CosOp)
		{
			renderAMathOp(rec, (CosOp)obj, "COS");
		}
		else if(obj instanceof ArcCosOp)
		{
			renderAMathOp(rec, (ArcCosOp)obj, "ACOS");
		}
		else if(obj instanceof SinOp)
		{
			renderAMathOp(rec, (SinOp)obj, "SIN");
		}
		else if(obj instanceof ArcSinOp)
		{
			renderAMathOp(rec, (ArcSinOp)obj, "ASIN");
		}
		else if(obj instanceof ArcTanOp)
		{
			renderAMathOp(rec, (ArcTanOp)obj, "ATAN");
		}
		else if(obj instanceof PercentileOp)
		{
			renderPercentileOp(rec, (PercentileOp)obj);
		}
		else if(obj instanceof PIDControllerOp)
		{
			renderPIDController(rec, (PIDControllerOp)obj);
		}
		else
		{
			assert(	false );
		}

		return false;
	}

	public void renderManualCtrl(IFDSRecordRenderer props, ManualCtrl ctrl)
	{
		FDSRenderRecord rec = newControlRec(ctrl);
		if(rec != null)
		{
			// A manual control's entire text becomes the record's custom text, so no attributes
			// are set individually.
			rec.setCustomText(ctrl.getFDSText());
			props.render(rec, ctrl);
		}
	}

	public void renderDeadbandCtrl(FDSRenderRecord rec, DeadbandCtrl ctrl)
	{
		rec.setValue("FUNCTION_TYPE", "DEADBAND");

		// The input must be a single double pin; without one, SETPOINT is omitted, because the
		// bounds cannot be converted without its unit type.
		IDoubleOutPin outPin = getDoubleInput(ctrl);
		if(outPin != null)
		{
			Unit unit = SIUS.unit(outPin.getUnitType());
			List<Double> bounds = new ArrayList<Double>(2);
			// Both bounds are converted to the SI unit of the input's unit type and written as a
			// two-element list, lower first.
			bounds.add(ctrl.getLowerBound().getValue(unit));
			bounds.add(ctrl.getUpperBound().getValue(unit));
			rec.setValue("SETPOINT", bounds, false);
		}

		String onBoundVal = ctrl.getTripDirection() == DeadbandCtrl.TRIP_LOWER ? "LOWER" : "UPPER";
		rec.setValue("ON_BOUND", onBoundVal);

		rec.setValue("INITIAL_STATE", false, false);
		rec.setValue("LATCH", false, false);

		markInputs(rec, ctrl);
	}

	public void renderTimeDelayCtrl(FDSRenderRecord rec, TimeDelayCtrl ctrl)
	{
		rec.setValue("FUNCTION_TYPE", "TIME_DELAY");
		rec.setValue("DELAY", ctrl.getTimeDelay());
		rec.setValue("LATCH", ctrl.latches(null), false);
		rec.setValue("INITIAL_STATE", false, false);
		markInputs(rec, ctrl);
	}

	public void renderCustomCtrl(FDSRenderRecord rec, Map<String, Ramp> ramps, CustomCtrl ctrl)
	{
		// The ramp's starting state equals the control's initial state: initiallyOff is the
		// negation of getInitialState, and newCustomRamp negates it again.
		Ramp ramp = newCustomRamp(ctrl, !ctrl.getInitialState(), ctrl.getTripValues());
		renderCustomRecord(rec, ctrl, ramp, ramps);
	}

	public void renderDblCompareOp(FDSRenderRecord rec, Map<String, Ramp> ramps, ADblCompareOp op,
			boolean lessThan)
	{
		// A double comparison is a custom control with a single crossing at N.
		Ramp ramp = newCustomRamp(op, !lessThan, Arrays.asList(op.getN()));
		renderCustomRecord(rec, op, ramp, ramps);
	}

	private FDSRenderRecord renderCustomRecord(FDSRenderRecord rec, IControl ctrl, Ramp ramp,
		Map<String, Ramp> ramps)
	{
		/* We render this as a CUSTOM FUNCTION_TYPE control. */
		rec.setValue("FUNCTION_TYPE", "CUSTOM");

		/* Assign a Ramp ID to the Control and save the Ramp off to the ramps map. It will
		 * eventually be rendered. */
		if(ramp != null)
		{
			// The ramp ID comes from the record's ID and is used both as the map key and as
			// RAMP_ID, so the ramp emitted later matches this reference. With no ramp (no
			// crossings or no double input), the record stays CUSTOM without a RAMP_ID.
			String rampID = RampRenderer.createID(getNameMap(),
				(String)rec.get("ID"), "RAMP");
	        ramps.put(rampID, ramp);
	        rec.setValue("RAMP_ID", rampID);
		}

		rec.setValue("LATCH", false, false);
		rec.setValue("INITIAL_STATE", false, false);
		markInputs(rec, ctrl);

		return rec;
	}

	private IDoubleOutPin getDoubleInput(IControl ctrl)
	{
		// Only exactly one connection of double type qualifies; zero or several connections give
		// null.
		Set<? extends IOutPin> outPins = ctrl.getInputPin().getConnections();
		if(outPins.size() == 1 && outPins.iterator().next() instanceof IDoubleOutPin)
			return (IDoubleOutPin)outPins.iterator().next();

		return null;
	}

	/**
	 * Builds a unitless step ramp over the input value that toggles between 1 and -1 at each
	 * crossing. Each crossing emits a point at val-inc holding the current state and one at
	 * val+inc holding the toggled state.
	 */
	private Ramp newCustomRamp(IControl ctrl, boolean initiallyOff, Collection<UnitDouble> crossVals)
	{
		if(crossVals.isEmpty())
			return null;

		/* Consider the double INPUT of the control. If there is none, then return the null
		 * ramp - we won't have any events to trigger the control anyway. */
		IDoubleOutPin outPin = getDoubleInput(ctrl);
		if(outPin == null)
			return null;

		final int unitType = outPin.getUnitType();
		Unit unit = SIUS.unit(unitType);

		/* Create a RampInput representing the control's INPUT: */
		IRampInput rampInput = new IRampInput()
		{
			private static final long serialVersionUID = 2846399992315901851L;

			public String getName() { return ""; }

			// The ramp input reports the same unit type as the control's source pin, so ramp x
			// values share the unit used for the crossings.
			public int getUnitType() { return unitType; }

			public String getTVar() { return "T"; }
		};

		// Example for one crossing at 10: inc stays 0.25, and the entries are (9.75, before) and
		// (10.25, after).
		double inc = 0.25;

		/* With several crossings, inc is 0.25 * the smallest difference between crossings.
		 * With a single crossing, inc is widened if the float resolution at that value
		 * exceeds it. */
		if(crossVals.size() == 1)
		{
			double crossVal = crossVals.iterator().next().getValue(unit);
			// If floatResolution reports 0.5 at a large crossing value, 0.5 > 0.25, so inc becomes
			// 2.0.
			float smallestInc = theUtil.floatResolution((float)crossVal);
			if(smallestInc > (float)inc)
				inc = smallestInc*4.0; // widen the step so the ramp points stay within float precision
		}
		else
		{
			// Starting at 1.0 caps inc at 0.25 even when crossings are far apart. Crossings 10 and
			// 12 give inc 0.25; crossings 10 and 10.4 give diff 0.4 and inc 0.1.
			double smallestDiff = 1.0;
			Iterator<UnitDouble> crossit = crossVals.iterator();
			double lastCross = crossit.next().getValue(unit);
			while(crossit.hasNext())
			{
				double currCross = crossit.next().getValue(unit);
				double diff = currCross - lastCross;
				// The crossings must be strictly ascending in iteration order.
				assert(	diff > 0.0 );
				if(diff < smallestDiff)
					smallestDiff = diff;
				lastCross = currCross;
			}
			inc = smallestDiff*0.25;
		}

		/* Now we can construct the Ramp entries. The ON state is "1" and the OFF state
		 * is "-1". */
		boolean lastState = !initiallyOff;
		List<Ramp.Entry> entries = new ArrayList<Ramp.Entry>(crossVals.size()*2);
		for(UnitDouble crossVal : crossVals)
		{
			double val = crossVal.getValue(unit);

			UnitDouble stateBefore = customStateToRampVal(lastState);
			entries.add(new Ramp.Entry(new UnitDouble(val - inc, unit), stateBefore));
			lastState = !lastState;

			UnitDouble stateAfter = customStateToRampVal(lastState);
			entries.add(new Ramp.Entry(new UnitDouble(val + inc, unit), stateAfter));
		}

		return new Ramp(entries, rampInput, UnitSystem.UNITLESS);
	}

	private UnitDouble customStateToRampVal(boolean state)
	{
		return state ? new UnitDouble(1.0, Unit.ONE) : new UnitDouble(-1.0, Unit.ONE);
	}

	public void renderIntGreaterThanOp(FDSRenderRecord rec, IntGreaterThanOp op)
	{
		// For integer counts, "greater than N" equals "at least N+1"; for example, N=2 is written
		// as AT_LEAST 3.
		renderIntCompareOp(rec, op, "AT_LEAST", op.getN() + 1, false);
	}

	public void renderIntLessThanOp(FDSRenderRecord rec, IntLessThanOp op)
	{
		// "Less than N" is AT_LEAST N with invert true, which is written as INITIAL_STATE true.
		renderIntCompareOp(rec, op, "AT_LEAST", op.getN(), true);
	}

	public void renderIntEqualOp(FDSRenderRecord rec, IntEqualOp op)
	{
		renderIntCompareOp(rec, op, "ONLY", op.getN(), false);
	}

	public void renderIntNotEqualOp(FDSRenderRecord rec, IntNotEqualOp op)
	{
		// "Not equal" reuses ONLY N, with the invert flag written as INITIAL_STATE true.
		renderIntCompareOp(rec, op, "ONLY", op.getN(), true);
	}

	private void renderIntCompareOp(FDSRenderRecord rec, AIntCompareOp op, String controlType,
		int value, boolean invert)
	{
		rec.setValue("FUNCTION_TYPE", controlType);
		rec.setValue("N", value, true);
		rec.setValue("LATCH", op.latches(null), false);
		rec.setValue("INITIAL_STATE", invert, false);

		/* The op is expected to be connected to a single CountOp; render the inputs to that
		 * CountOp. */
		Set<ISignalSource> sources = op.getInputPin().getConnectedSources();
		if(sources.size() == 1)
		{
			ISignalSource source = sources.iterator().next();
			assert(	source instanceof CountOp );
			CountOp summer = (CountOp)source;
			markInputs(rec, summer);
		}
	}

	public void renderAndOp(FDSRenderRecord rec, AndOp op)
	{
		renderLogicRecord(rec, op, "ALL", op.latches(null));
	}

	public void renderOrOp(FDSRenderRecord rec, OrOp op)
	{
		renderLogicRecord(rec, op, "ANY", op.latches(null));
	}

	public void renderNotOp(FDSRenderRecord rec, NotOp ctrl, Map<String, Ramp> ramps)
	{
		renderLogicRecord(rec, ctrl, "ALL", ctrl.latches(null));
		// This must come after renderLogicRecord, which sets INITIAL_STATE to false; this call
		// overwrites it with true.
		rec.setValue("INITIAL_STATE", true);
	}

	public void renderLatchCtrl(FDSRenderRecord rec, LatchCtrl ctrl, Map<String, Ramp> ramps)
	{
		// With assertions disabled, a latch still renders as ALL with LATCH forced to true.
		assert(	false ) :
			"LatchCtrls should no longer be present in EltaBex models";
		renderLogicRecord(rec, ctrl, "ALL", ctrl.latches(null));
		rec.setValue("LATCH", true);
	}

	private FDSRenderRecord renderLogicRecord(FDSRenderRecord rec, IControl ctrl,
		String controlType, boolean latches)
	{
		rec.setValue("FUNCTION_TYPE", controlType);
		rec.setValue("INITIAL_STATE", false, false);
		rec.setValue("LATCH", latches, false);
		markInputs(rec, ctrl);
		return rec;
	}

	private void renderPercentileOp(FDSRenderRecord rec, PercentileOp op)
	{
		renderAMathOp(rec, op, "PERCENTILE");
		// PERCENTILE is added after the shared math attributes.
		rec.setValue("PERCENTILE", op.getPercentile());
	}

	private void renderPIDController(FDSRenderRecord rec, PIDControllerOp op)
	{
		renderAMathOp(rec, op, "PID");
		rec.setValue("PROPORTIONAL_GAIN", op.getProportionalGain());
		rec.setValue("INTEGRAL_GAIN", op.getIntegralGain());
		// The derivative gain is written under the DIFFERENTIAL_GAIN key.
		rec.setValue("DIFFERENTIAL_GAIN", op.getDerivativeGain());
		rec.setValue("TARGET_VALUE", op.getTargetValue());
	}

	private void renderAMathOp(FDSRenderRecord rec, AMathOp ctrl, String controlType)
	{
		rec.setValue("FUNCTION_TYPE", controlType);
		// This false default can be replaced by renderAlarm further down, because renderTripFlags
		// writes INITIAL_STATE again whenever an alarm is present.
		rec.setValue("INITIAL_STATE", false, false);

		/* Render the constant input pin, if present. */
		ConstantMathSource constPin = getConstInputPin(ctrl);
		if(constPin != null)
			rec.setValue("CONSTANT", constPin.getConstInput());

		/* Render the AlarmInfo. */
		renderAlarm(rec, ctrl.getMeasureInfo().getAlarmInfo());

		markInputs(rec, ctrl);
	}

	private void renderAlarm(FDSRenderRecord rec, AlarmInfo ai)
	{
		if(ai != null)
		{
			// The setpoint is taken in the unitless SI unit and written as a one-element list.
			Double setpoint = ai.setpoint.getValue(SIUS.unit(UnitSystem.UNITLESS));
			rec.setValue("SETPOINT", Arrays.asList(setpoint), true);
			renderTripFlags(rec, ai.tripFlags);
		}
	}

	private void renderTripFlags(FDSRenderRecord rec, int tripFlags)
	{
		rec.setValue("INITIAL_STATE", TripFlags.initiallyOn(tripFlags));
		rec.setValue("LATCH", TripFlags.latch(tripFlags));

		// A descending trip direction is written as -1; every other direction is written as 1.
		int tripDirection = TripFlags.tripDirDescending(tripFlags) ?
			-1
			: 1;

		rec.setValue("TRIP_DIRECTION", tripDirection, false);
	}

	private ConstantMathSource getConstInputPin(AMathOp mathOp)
	{
		Set<ISignalSource> sources = mathOp.getInputPin().getConnectedSources();
		// Only the first ConstantMathSource found is used. Finding it also has a side effect: a
		// CONSTANT record is generated for its first output pin, and generateRecord's result is
		// discarded.
		for(ISignalSource source : sources)
			if(source instanceof ConstantMathSource)
			{
				d_pinConnections.generateRecord("CONSTANT", "CONSTANT",
					((ConstantMathSource)source).getOutputPins().iterator().next());
				return (ConstantMathSource)source;
			}

		return null;
	}

	/**
	 * Queues this ctrl's inputs to be exported under the INPUT_ID attribute.
	 */
	private void markInputs(FDSRenderRecord rec, ISignalSink sink)
	{
		d_pinConnections.markForInputRetrieval(sink.getInputPin(), rec, "INPUT_ID",
			"INPUT_ID");
	}

	private FDSRenderRecord newControlRec(ISignalSource ctrl)
	{
		// Only the first output pin is used, and the record is created with the CTRL name and the
		// ID key.
		IOutPin outPin = ctrl.getOutputPins().get(0);

		Pair<FDSRenderRecord, Boolean> res = d_pinConnections.generateRecord(
			"CTRL", "ID", outPin);

		/* A false second element means no record is to be rendered. */
		if(!res.v2)
			return null;

		return res.v1;
	}
}
