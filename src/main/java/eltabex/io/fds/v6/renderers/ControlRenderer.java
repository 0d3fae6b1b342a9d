package eltabex.io.fds.v6.renderers;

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

/**
 * Writes each named IControl as an FDS CTRL record, plus any RAMP records its CUSTOM logic needs.
 * Record IDs and input wiring come from the shared PinConnectionRenderer, so the order of
 * generateRecord calls decides which unique IDs each record gets.
 */
public class ControlRenderer extends AFDS6UniqueRenderer {
	
	private final PinConnectionRenderer d_pinConnections;
	
	public ControlRenderer( FDSNameMap nameMap, PinConnectionRenderer pinConns ) {
		super( nameMap );
		d_pinConnections = pinConns;
	}

	@Override
	public void getPyroTypes( Set<Class<? extends IPyroObject>> types ) {
		types.add( IControl.class );
	}
	
	/**
	 * Always returns false, and hands records to 'props' itself. Wires and CountOps get no record
	 * of their own; a CountOp is folded into the integer comparison op that reads it.
	 */
	@Override
	public boolean render( IFDSRecordRenderer props, IPyroObject c ) {
		IControl obj = (IControl)c;
		// skip virtual wires and count ops
		if( obj.isWire() ) {
			return false;
		}
		if( obj instanceof CountOp ) {
			return false;
		}
		// manual controls are easy & done first
		if( obj instanceof ManualCtrl ) {
			renderManualCtrl( props, (ManualCtrl)obj );
			return false;
		}
		// skip controls without a name
		String id = obj.getName();
		if( id != null ) {
			// Insertion order is kept so the ramp records come out in the order the controls asked
			// for them.
			Map<String,Ramp> ramps = new LinkedHashMap<String,Ramp>();
			FDSRenderRecord rec = newControlRec( obj );
			if( rec != null ) {
				// A null record means the control's output pin has no valid connection, so nothing
				// is written. Its ramp map then stays empty.
				render( rec, obj, ramps );
			}
			RampRenderer.render( props, ramps, d_pinConnections );
		}
		return false;
	}
	
	/**
	 * Leaf subclasses must be tested before any shared base type in this chain. An unknown control
	 * type trips the assert and is otherwise left with no FUNCTION_TYPE.
	 */
	private boolean render( FDSRenderRecord rec, IControl obj, Map<String,Ramp> ramps ) {
		if( obj instanceof CountOp ) 				{} // skip
		else if( obj instanceof IntGreaterThanOp ) 	{ renderIntGreaterThanOp( rec, (IntGreaterThanOp)obj ); }
		else if( obj instanceof IntLessThanOp )		{ renderIntLessThanOp( rec, (IntLessThanOp)obj ); }
		else if( obj instanceof IntEqualOp ) 		{ renderIntEqualOp( rec, (IntEqualOp)obj ); }
		else if( obj instanceof IntNotEqualOp ) 	{ renderIntNotEqualOp( rec, (IntNotEqualOp)obj ); }
		else if( obj instanceof DblGreaterThanOp ) 	{ renderDblCompareOp( rec, ramps, (DblGreaterThanOp)obj, false ); }
		else if( obj instanceof DblLessThanOp )		{ renderDblCompareOp( rec, ramps, (DblLessThanOp)obj, true ); }
		else if( obj instanceof AndOp ) 			{ renderAndOp( rec, (AndOp)obj ); }
		else if( obj instanceof OrOp ) 				{ renderOrOp( rec, (OrOp)obj ); }
		else if( obj instanceof NotOp ) 			{ renderNotOp( rec, (NotOp)obj, ramps ); }
		else if( obj instanceof LatchCtrl ) 		{ renderLatchCtrl( rec, (LatchCtrl)obj, ramps ); }
		else if( obj instanceof CustomCtrl ) 		{ renderCustomCtrl( rec, ramps, (CustomCtrl)obj ); }
		else if( obj instanceof TimeDelayCtrl ) 	{ renderTimeDelayCtrl( rec, (TimeDelayCtrl)obj ); }
		else if( obj instanceof DeadbandCtrl ) 		{ renderDeadbandCtrl( rec, (DeadbandCtrl)obj ); }
		else if( obj instanceof SumOp ) 			{ renderAMathOp( rec, (AMathOp)obj, "SUM" ); }
		else if( obj instanceof MaxOp ) 			{ renderAMathOp( rec, (AMathOp)obj, "MAX" ); }
		else if( obj instanceof MinOp ) 			{ renderAMathOp( rec, (AMathOp)obj, "MIN" ); }
		else if( obj instanceof SubtractOp ) 		{ renderAMathOp( rec, (AMathOp)obj, "SUBTRACT" ); }
		else if( obj instanceof MultiplyOp )		{ renderAMathOp( rec, (AMathOp)obj, "MULTIPLY" ); }
		else if( obj instanceof DivideOp ) 			{ renderAMathOp( rec, (AMathOp)obj, "DIVIDE" ); }
		else if( obj instanceof PowerOp ) 			{ renderAMathOp( rec, (AMathOp)obj, "POWER" ); }
		else if( obj instanceof ExpOp ) 			{ renderAMathOp( rec, (AMathOp)obj, "EXP" ); }
		else if( obj instanceof LogOp ) 			{ renderAMathOp( rec, (AMathOp)obj, "LOG" ); }
		else if( obj instanceof CosOp ) 			{ renderAMathOp( rec, (AMathOp)obj, "COS" ); }
		else if( obj instanceof ArcCosOp ) 			{ renderAMathOp( rec, (AMathOp)obj, "ACOS" ); }
		else if( obj instanceof SinOp ) 			{ renderAMathOp( rec, (AMathOp)obj, "SIN" ); }
		else if( obj instanceof ArcSinOp ) 			{ renderAMathOp( rec, (AMathOp)obj, "ASIN" ); }
		else if( obj instanceof ArcTanOp ) 			{ renderAMathOp( rec, (AMathOp)obj, "ATAN" ); }
		else if( obj instanceof PercentileOp ) 		{ renderPercentileOp( rec, (PercentileOp)obj ); }
		else if( obj instanceof PIDControllerOp ) 	{ renderPIDController( rec, (PIDControllerOp)obj ); }
		else
			assert false;
		return false;
	}

	
	// ========================================================================
	// INDIVIDUAL OBJECT RENDERERS
	// ========================================================================
	
	public void renderManualCtrl( IFDSRecordRenderer props, ManualCtrl ctrl ) {
		FDSRenderRecord rec = newControlRec( ctrl );
		if( rec != null ) {
			rec.setCustomText( ctrl.getFDSText() );
			props.render( rec, ctrl );
		}
	}
	
	public void renderDeadbandCtrl( FDSRenderRecord rec, DeadbandCtrl ctrl ) {
		rec.setValue( "FUNCTION_TYPE", "DEADBAND" );
		// SETPOINT is written only when exactly one double-valued signal feeds the control,
		// because the bounds need that signal's unit.
		IDoubleOutPin outPin = getDoubleInput( ctrl );
		if( outPin != null ) {
			Unit unit = SIUS.unit( outPin.getUnitType() );
			List<Double> bounds = new ArrayList<Double>( 2 );
			bounds.add( ctrl.getLowerBound().getValue( unit ) );
			bounds.add( ctrl.getUpperBound().getValue( unit ) );
			rec.setValue( "SETPOINT", bounds, false );
		}
		// Any trip direction other than 0 is taken as UPPER.
		String onBoundVal = ( ctrl.getTripDirection() == DeadbandCtrl.TRIP_LOWER ? "LOWER" : "UPPER" );
		rec.setValue( "ON_BOUND", onBoundVal );
		rec.setValue( "INITIAL_STATE", false, false );
		rec.setValue( "LATCH", false, false );
		markInputs( rec, ctrl );
	}
	
	public void renderTimeDelayCtrl( FDSRenderRecord rec, TimeDelayCtrl ctrl ) {
		rec.setValue( "FUNCTION_TYPE", "TIME_DELAY" );
		rec.setValue( "DELAY", ctrl.getTimeDelay() );
		rec.setValue( "LATCH", ctrl.latches( null ), false );
		rec.setValue( "INITIAL_STATE", false, false );
		markInputs( rec, ctrl );
	}
	
	public void renderCustomCtrl( FDSRenderRecord rec, Map<String,Ramp> ramps, CustomCtrl ctrl ) {
		// With an initial state of true the ramp starts in the off state, so the first crossing
		// turns the control on.
		Ramp ramp = newCustomRamp( ctrl, !ctrl.getInitialState(), ctrl.getTripValues() );
		renderCustomRecord( rec, ctrl, ramp, ramps );
	}
	
	public void renderDblCompareOp( FDSRenderRecord rec, Map<String,Ramp> ramps, ADblCompareOp op, boolean lessThan ) {
		// Less-than starts on and flips off at N; greater-than starts off and flips on at N.
		Ramp ramp = newCustomRamp( op, !lessThan, Arrays.asList(op.getN()) );
		renderCustomRecord( rec, op, ramp, ramps );
	}

	private FDSRenderRecord renderCustomRecord( FDSRenderRecord rec, IControl ctrl, Ramp ramp, Map<String,Ramp> ramps ) {
		rec.setValue( "FUNCTION_TYPE", "CUSTOM" );
		if( ramp != null ) {
			// The ramp ID is derived from this record's ID, so the record must already have its ID
			// set by newControlRec.
			String rampID = RampRenderer.createID( getNameMap(), (String)rec.get("ID"), "RAMP" );
			ramps.put( rampID, ramp );
			rec.setValue( "RAMP_ID", rampID );
		}
		rec.setValue( "LATCH", false, false );
		rec.setValue( "INITIAL_STATE", false, false );
		markInputs( rec, ctrl );
		return rec;
	}
	
	/**
	 * Returns null for zero or several connections, or a non-double source. Callers then skip the
	 * unit-dependent output.
	 */
	private IDoubleOutPin getDoubleInput( IControl ctrl ) {
		Set<? extends IOutPin> outPins = ctrl.getInputPin().getConnections();
		if( outPins.size() == 1 && outPins.iterator().next() instanceof IDoubleOutPin ) {
			return (IDoubleOutPin)outPins.iterator().next();
		} 
		else {
			return null;
		}
	}
	
	/**
	 *  This builds a ramp meant to be used with the CUSTOM logic operator. The 'crossVals' are
	 *  the values at which the output of the control will flip to the opposite state from the current
	 *  state. The ramp will thus contain 2n entries where n is the number of cross values.
	 */
	private Ramp newCustomRamp( IControl ctrl, final boolean initiallyOff, Collection<UnitDouble> crossVals ) {
		// Returns null when there are no crossings or no single double input; the record is then
		// written without a RAMP_ID.
		if( crossVals.isEmpty() ) {
			return null;
		}
		IDoubleOutPin outPin = getDoubleInput( ctrl );
		if( outPin == null ) {
			return null;
		}
		final int unitType = outPin.getUnitType();
		Unit unit = SIUS.unit( unitType );
		IRampInput rampInput = new IRampInput() {
			private static final long serialVersionUID = 2846399992315901851L;
			@Override
			public String getName() { return ""; }
			@Override
			public int getUnitType() { return unitType; }
			@Override
			public String getTVar() { return "T"; }
		};
		// find a small increment around the crossover point. Use a quarter of the smallest distance
		// between points, but don't go less than the value resolution since that won't work in the ramp
		// table.
		double inc = 0.25;
		// With one crossing, 0.25 is kept unless the float resolution at that value is larger. For
		// example, a resolution of 0.5 gives inc = 2.0, so both table points stay distinct after
		// float rounding.
		if( crossVals.size() == 1 ) {
			double crossVal = crossVals.iterator().next().getValue( unit );
			float smallestInc = theUtil.floatResolution( (float)crossVal );
			if( smallestInc > (float)inc ) {
				inc = smallestInc*4;
			}
		}
		else {
			// Starts at 1, so inc is never more than 0.25 even when crossings are far apart. For
			// example, crossings 10, 10.4 and 12 give smallestDiff 0.4 and inc 0.1.
			double smallestDiff = 1;
			Iterator<UnitDouble> crossit = crossVals.iterator();
			double lastCross = crossit.next().getValue( unit );
			while( crossit.hasNext() ) {
				double currCross = crossit.next().getValue( unit );
				double diff = currCross-lastCross;
				// Crossings must be strictly ascending. Otherwise the points around neighbouring
				// crossings would overlap or fall out of order.
				assert diff > 0;
				if( diff < smallestDiff ) {
					smallestDiff = diff; 
				}
				lastCross = currCross;
			}
			inc = smallestDiff*0.25;
		}
		// Each crossing adds a point just below it in the current state and a point just above it
		// in the flipped state. For example, an off start with a crossing at 50 and inc 0.25 gives
		// (49.75,-1) and (50.25,1).
		boolean lastState = !initiallyOff;
		List<Ramp.Entry> entries = new ArrayList<Ramp.Entry>( 2*crossVals.size() );
		for( UnitDouble crossVal : crossVals ) {
			double val = crossVal.getValue( unit );
			UnitDouble stateBefore = customStateToRampVal( lastState );
			entries.add( new Ramp.Entry( new UnitDouble(val-inc, unit), stateBefore ) );
			lastState = !lastState;
			UnitDouble stateAfter = customStateToRampVal( lastState );
			entries.add( new Ramp.Entry( new UnitDouble(val+inc, unit), stateAfter ) );
		}
		return new Ramp( entries, rampInput, UnitSystem.UNITLESS );
	}
	
	// A note on how ramp tables are treated by FDS:
	// Ultimately, there are two ways these could be treated
	// (1) They could be treated as a step function such that for values between one ramp entry and
	// 	   the next, the value stays the same. 
	// (2) They could be treated as piecewise linear function such that the value between two
	//	   ramp entries is the actual value of the line connecting the two points.
	// FDS treats ramps by interpolation, which means you have to find points on both sides of the
	// cross point in order to accommodate piecewise linear interpolation.
	
	private UnitDouble customStateToRampVal( boolean state ) {
		// on maps to 1, off maps to -1
		return (state ? new UnitDouble(1.0, Unit.ONE) : new UnitDouble(-1.0, Unit.ONE));
	}
	
	public void renderIntGreaterThanOp( FDSRenderRecord rec, IntGreaterThanOp op ) {
		// greater-than means "at least op.getN() + 1"
		renderIntCompareOp( rec, op, "AT_LEAST", op.getN()+1, false );
	}

	public void renderIntLessThanOp( FDSRenderRecord rec, IntLessThanOp op ) {
		// less-than means "NOT AT_LEAST op.getN()"
		renderIntCompareOp( rec, op, "AT_LEAST", op.getN(), true );
	}
	
	public void renderIntEqualOp( FDSRenderRecord rec, IntEqualOp op ) {
		// equal-to means "ONLY op.getN()"
		renderIntCompareOp( rec, op, "ONLY", op.getN(), false );
	}
	
	public void renderIntNotEqualOp( FDSRenderRecord rec, IntNotEqualOp op ) {
		// not-equal-to means "NOT ONLY op.getN()"
		renderIntCompareOp( rec, op, "ONLY", op.getN(), true );
	}
	
	private void renderIntCompareOp( FDSRenderRecord rec, AIntCompareOp op, String controlType, int value, boolean invert ) {
		rec.setValue( "FUNCTION_TYPE", controlType );
		rec.setValue( "N", value, true );
		rec.setValue( "LATCH", op.latches(null), false );
		// Negation is expressed by starting the FDS control in the true state.
		rec.setValue( "INITIAL_STATE", invert, false );
		
		Set<ISignalSource> sources = op.getInputPin().getConnectedSources(); 
		if( sources.size() == 1 ) {
			ISignalSource source = sources.iterator().next();
			// Inputs are taken from the CountOp, not from this op. The comparison then counts the
			// CountOp's own inputs.
			assert source instanceof CountOp; // integer comparison ops should always take count ops as 
											  // their only sources
			CountOp summer = (CountOp)source;
			markInputs( rec, summer );
		}
	}
	
	public void renderAndOp( FDSRenderRecord rec, AndOp op ) {
		renderLogicRecord( rec, op, "ALL", op.latches(null) );
	}
	
	public void renderOrOp( FDSRenderRecord rec, OrOp op ) {
		renderLogicRecord( rec, op, "ANY", op.latches(null) );
	}

	public void renderNotOp( FDSRenderRecord rec, NotOp ctrl, Map<String,Ramp> ramps ) {
		renderLogicRecord( rec, ctrl, "ALL", ctrl.latches(null) );
		// ALL with an initial state of true acts as the negation of its input.
		rec.setValue( "INITIAL_STATE", true );
	}
	
	public void renderLatchCtrl( FDSRenderRecord rec, LatchCtrl ctrl, Map<String,Ramp> ramps ) {
		// LatchCtrl should not be present in EltaBex models; instead, boolean controls
		// with the 'Latched' property set to true are used.
		assert false : "LatchCtrls should no longer be present in EltaBex models";
		// This still renders when assertions are disabled.
		renderLogicRecord( rec, ctrl, "ALL", ctrl.latches(null) );
		rec.setValue( "LATCH", true );
	}
	
	private FDSRenderRecord renderLogicRecord( FDSRenderRecord rec, IControl ctrl, String controlType, boolean latches ) {
		rec.setValue( "FUNCTION_TYPE", controlType );
		rec.setValue( "INITIAL_STATE", false, false );
		rec.setValue( "LATCH", latches, false );
		markInputs( rec, ctrl );
		return rec;
	}
	
	private void renderPercentileOp( FDSRenderRecord rec, PercentileOp op ) {
		renderAMathOp( rec, op, "PERCENTILE" );
		rec.setValue( "PERCENTILE", op.getPercentile() );
	}
		
	private void renderPIDController( FDSRenderRecord rec, PIDControllerOp op ) {
		renderAMathOp( rec, op, "PID" );
		rec.setValue( "PROPORTIONAL_GAIN", op.getProportionalGain() );
		rec.setValue( "INTEGRAL_GAIN", op.getIntegralGain() );
		rec.setValue( "DIFFERENTIAL_GAIN", op.getDerivativeGain() );
		rec.setValue( "TARGET_VALUE", op.getTargetValue() );
	}
	
	private void renderAMathOp( FDSRenderRecord rec, AMathOp ctrl, String controlType ) {
		rec.setValue( "FUNCTION_TYPE", controlType );
		rec.setValue( "INITIAL_STATE", false, false );
		ConstantMathSource constPin = getConstInputPin( ctrl ); 
		if( constPin != null ) {
			// A constant input becomes the CONSTANT parameter. Its record is generated earlier, in
			// getConstInputPin.
			rec.setValue( "CONSTANT", constPin.getConstInput() );
		}
		// Alarm settings can overwrite the INITIAL_STATE and LATCH values written above.
		renderAlarm( rec, ctrl.getMeasureInfo().getAlarmInfo() );	// get any alarm info from the device
		markInputs( rec, ctrl );
	}
	
	/** 'ai' may be null. */
	private void renderAlarm( FDSRenderRecord rec, AlarmInfo ai ) {
		if( ai != null ) {
			// The setpoint is converted with unit type 28, the same unit type used for the custom
			// ramp tables.
			Double setpoint = ai.setpoint.getValue( SIUS.unit( UnitSystem.UNITLESS ) );
			rec.setValue( "SETPOINT", Arrays.asList( setpoint ), true );
			renderTripFlags( rec, ai.tripFlags );
		}
	}
	
	private void renderTripFlags( FDSRenderRecord rec, int tripFlags ) {
		rec.setValue( "INITIAL_STATE", TripFlags.initiallyOn(tripFlags) );
		rec.setValue( "LATCH",         TripFlags.latch(tripFlags) );
		// A descending trip is written as -1 and any other setting as 1.
		int tripDirection = TripFlags.tripDirDescending(tripFlags) ?
						    -1 :
						    1;	 
        rec.setValue( "TRIP_DIRECTION", tripDirection, false );
	}
	
	// If the given math op has a ConstantMathSource connected to its input then that ConstMathSource
	// will be returned, otherwise null will be returned.
	private ConstantMathSource getConstInputPin( AMathOp mathOp ) {
		Set<ISignalSource> sources = mathOp.getInputPin().getConnectedSources();
		for( ISignalSource source : sources ) {
			if( source instanceof ConstantMathSource ) {		 	// if we have a constant input...
				d_pinConnections.generateRecord( 					// generate a record for it now--if we don't, it would gobble up a unique id that 
						"CONSTANT",									// we otherwise would have used for this device/control.
						"CONSTANT",									
						new IOutPin[]{ (IOutPin)source.getOutputPins().iterator().next() } );
				return (ConstantMathSource)source; 
			}
		}
		return null;
	}
	
	private void markInputs( FDSRenderRecord rec, ISignalSink sink ) {
		d_pinConnections.markForInputRetrieval( sink.getInputPin(), rec, "INPUT_ID", "INPUT_ID" );
	}
	
	private FDSRenderRecord newControlRec( ISignalSource ctrl ) {
		// Only the first output pin decides the control's record and ID.
		IOutPin outPin = (IOutPin)ctrl.getOutputPins().get( 0 );
		Pair<FDSRenderRecord,Boolean> res = d_pinConnections.generateRecord( "CTRL", "ID", new IOutPin[]{ outPin } );
		// does 'outPin' have a valid connection?
		if( !res.v2 ) {
			return null;
		}
		return res.v1;
	}
	
}
