/*
 * Wraps one internal control as a named wire. A single adapter input pin accepts up to one logic
 * and one double connection, and both must come from the same source control. The bridge
 * republishes them through a logic output pin and a unitless double output pin. Which adapter
 * slots are filled decides how the bridge is classed: math control, logic wire, activation or
 * detector. Renaming the bridge renames its source control too; clone and readObject rebuild the
 * pins so each bridge owns its own. The static factories build a bridge over a new clock-fed
 * CustomCtrl or over a new SumOp.
 */
package eltabex.domain.controls;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.controls.MathOps.SumOp;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.AInPin;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.util.ListSet;
import thunderheadeng.util.theUtil;

public class ControlBridge extends AControl implements INamed, ILatchable {

	static final long serialVersionUID = 1;

	/**
	 * Must stay a ControlBridgeAdapterInPin, because getAdapterInPin, isMathControl and
	 * isLogicWire cast it back to that type; readObject restores that type for streams holding a
	 * OneLogicInPin.
	 */
	private IInPin d_inPin = new ControlBridgeAdapterInPin(this);

	private IOutPin d_outPin = new LogicOutPin(this);
	
	/**
	 * Double output with no unit, labelled by the localized FLOAT string.
	 */
	private IDoubleOutPin d_doubleOutPin = new DoubleOutPin(this, Intl.intl("FLOAT"), UnitSystem.UNITLESS);

	/**
	 * Creates a control bridge with the given name.
	 * 
	 * @param name the control-bridge name.
	 */
	public ControlBridge(final String name) {
		super(name);
	}

	protected String getDefaultName() {
		return Intl.intl("bridge");
	}

	/**
	 * Ignores which output pin is asked about and answers from the input pin, so whether the
	 * bridge latches follows what feeds it.
	 */
	public boolean latches(final ILogicOutPin pin) {
		return Util.inputLatches(d_inPin);
	}

	public List<? extends IOutPin> getOutputPins() {
		// Logic pin first, double pin second, in a new list on each call.
		return Arrays.asList(d_outPin, d_doubleOutPin);
	}
	
	public IDoubleOutPin getDoubleOutPin() {
		return d_doubleOutPin;
	}
	
	public ILogicOutPin getLogicOutPin() {
		return (ILogicOutPin) d_outPin;
	}

	public ControlBridgeAdapterInPin getAdapterInPin() {
		return (ControlBridgeAdapterInPin) d_inPin;
	}

	public IInPin getInputPin() {
		return d_inPin;
	}

	/**
	 * Each pin is cloned with the new bridge as its owner, so the copy shares no pins with the
	 * original; the cloned adapter still refers to the same source pins.
	 */
	public Object clone() {
		final ControlBridge clone = (ControlBridge) super.clone();

		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		clone.d_doubleOutPin = (IDoubleOutPin) d_doubleOutPin.clone(clone);
		return clone;
	}

	public boolean equals(final Object obj) {
		if (obj == this)
			return true;

		if (!(obj instanceof ControlBridge))
			return false;

		final ControlBridge op = (ControlBridge) obj;
		// Only the input pin is compared beyond the base state, which matches the fields hashCode
		// uses.
		return super.equals(obj) && d_inPin.equals(op.d_inPin);
	}

	public int hashCode() {
		return super.hashCode() + 153696506 + d_inPin.hashCode();
	}

	public boolean isEquiv(final Object obj) {
		return equals(obj);
	}

	public boolean isWire() {
		return true;
	}

	public void setName(String name) {
		// The bridge and its source are both renamed between pauseUpdates and resumeUpdates.
		pauseUpdates();
		super.setName(name);

		/*
		 * Keep the name of the connected internal control in sync with the bridge.
		 */
		final ISignalSource src = d_inPin.getConnections().isEmpty() ? null : d_inPin
				.getConnectedSources().iterator().next();
		// canConnect keeps both slots on one source, so the first source found stands for the
		// whole input. A source that is itself a bridge is not renamed.
		if (src instanceof IControl && !(src instanceof ControlBridge)) {
			((IControl) src).setName(name);
		}
		resumeUpdates();
	}
	/**
	 * Example: if only the logic slot is filled, isLogicWire is true and isMathControl is false,
	 * so the bridge is an activation. If both slots are filled, it is a detector. If only the
	 * double slot is filled, it is a math control that is neither.
	 */
	public boolean isMathControl() { return ((ControlBridgeAdapterInPin)d_inPin).isDoubleInput(); }
	public boolean isLogicWire() { return ((ControlBridgeAdapterInPin)d_inPin).isLogicInput(); }
	public boolean isActivation() { return isLogicWire() && !isMathControl(); }
	public boolean isDetector() { return isMathControl() && isLogicWire(); }
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		// Upgrade instances read without the double output pin or with the old logic-only input pin
		if (d_doubleOutPin == null)
			d_doubleOutPin = new DoubleOutPin(this, UnitSystem.UNITLESS); 
		// The old pin's connections are moved one by one onto a new adapter pin before it replaces
		// the field.
		if (d_inPin instanceof OneLogicInPin) {
			final ControlBridgeAdapterInPin newInPin = new ControlBridgeAdapterInPin(this);
			for (final IOutPin sourcePin : d_inPin.getConnections()) {
				d_inPin.disconnect(sourcePin);
				newInPin.connect(sourcePin);
			}
			d_inPin = newInPin; 
		}
	}

	/**
	 * <p>
	 * <b>Purpose:</b> An input pin that holds one logic and one double connection, both from the same source.
	 * </p>
	 */
	public static class ControlBridgeAdapterInPin extends AInPin implements ILogicInPin, IDoubleInPin {

		static final long serialVersionUID = 1;

		/**
		 * Double slot; null while no double pin is connected.
		 */
		private IDoubleOutPin d_doubleSignal;
		
		private ILogicOutPin d_logicSignal;

		/**
		 * Basic constructor.
		 * 
		 * @param sink the sink.
		 */
		public ControlBridgeAdapterInPin(final ISignalSink sink) {
			super(sink);
		}

		public Object clone() {
			final ControlBridgeAdapterInPin clone = (ControlBridgeAdapterInPin) super.clone();

			clone.d_doubleSignal = d_doubleSignal; // TODO - clone control bridge's doubleSignal?
			clone.d_logicSignal = d_logicSignal;   // TODO - clone control bridge's logicSignal?
			return clone;
		}

		public boolean equals(final Object obj) {
			if (!(obj instanceof ControlBridgeAdapterInPin)) {
				return false;
			}

			final ControlBridgeAdapterInPin pin = (ControlBridgeAdapterInPin) obj;
			// Both slots must match as well as the base pin state; hashCode uses only the base
			// state, which stays consistent with this.
			return super.equals(obj)
					&& theUtil.equal(d_logicSignal, pin.d_logicSignal)
					&& theUtil.equal(d_doubleSignal, pin.d_doubleSignal);
		}

		public int hashCode() {
			return super.hashCode() - 79136327;
		}

		/**
		 * The first connection is accepted from either kind of pin. Once one slot is filled, the
		 * next pin must be of the other kind and come from the same attached source. For example,
		 * with control A's logic pin connected, A's double pin is accepted, but B's double pin or
		 * any second logic pin is refused. With both slots filled, nothing more is accepted.
		 */
		public boolean canConnect(final IOutPin signalPin) {
			if (!super.canConnect(signalPin))
				return false;
			
			if (d_logicSignal == null && d_doubleSignal == null) {
				return true;
			}

			if (d_logicSignal != null && d_doubleSignal == null) {
				if (signalPin instanceof ILogicOutPin) return false;
				return signalPin.getAttachedSource().equals(d_logicSignal.getAttachedSource());
			}
			if (d_logicSignal == null && d_doubleSignal != null) {
				if (signalPin instanceof IDoubleOutPin) return false;
				return signalPin.getAttachedSource().equals(d_doubleSignal.getAttachedSource());
			}
			return false;
		}

		/**
		 * The assert runs only when assertions are enabled. A pin implementing both interfaces
		 * fills both slots, and a pin of neither kind changes nothing.
		 */
		public void connect(final IOutPin signalPin) {
			assert canConnect(signalPin);
			if (signalPin instanceof ILogicOutPin) d_logicSignal = (ILogicOutPin) signalPin;
			if (signalPin instanceof IDoubleOutPin) d_doubleSignal = (IDoubleOutPin) signalPin;
		}

		/**
		 * The double slot is checked first, and only one slot is cleared per call; returns false
		 * when the pin matches neither slot.
		 */
		public boolean disconnect(final IOutPin pin) {
			if (pin != null && pin.equals(d_doubleSignal)) {
				d_doubleSignal = null;
				return true;
			}
			if (pin != null && pin.equals(d_logicSignal)) {
				d_logicSignal = null;
				return true;
			}

			return false;
		}

		public boolean disconnectAll() {
			d_logicSignal = null;
			d_doubleSignal = null;
			return true;
		}

		@SuppressWarnings("unchecked")
		public Set<? extends IOutPin> getConnections() {
			// Holds zero, one or two pins, copied into a ListSet and wrapped read-only so callers
			// cannot change the slots through the returned set.
			final Set<IOutPin> pins = new HashSet<IOutPin>();
			if (d_logicSignal != null) pins.add(d_logicSignal);
			if (d_doubleSignal != null) pins.add(d_doubleSignal);
			return (Set<? extends IOutPin>) Collections.unmodifiableSet(new ListSet<IOutPin>(pins));
		}

		/**
		 * Any kind of output pin passes this check; canConnect does the filtering.
		 */
		public boolean isCompatible(final IOutPin pin2) {
			return true;
		}

		@Override
		public void changeInputUnits(UnitSystem us) {
			// do nothing
		}

		@Override
		public void updateInputUnit(Unit newUnit) {
			// do nothing
		}

		public boolean isDoubleInput() { return d_doubleSignal != null; }
		public boolean isLogicInput() { return d_logicSignal != null; }

	}

	/**
	 * Finds each dependent of the bridge in the model whose source is a logic input pin, and
	 * detaches the bridge's logic output from it; double-pin connections are left in place.
	 */
	public static void disconnectLogicOutPins(ControlBridge c, PyroMod pyMod) {
		final Set<Dependency> bridgeDeps = pyMod.getDependencies(c).getDependents(c);
		for (final Dependency dep : bridgeDeps) {
			if (dep.source instanceof ILogicInPin) {
				final IInPin inPin = (IInPin)dep.source;
				inPin.disconnect(c.getLogicOutPin());
			}
		} 
	}
	
	/**
	 * The new CustomCtrl starts with no trip values, and its input is wired to the first output
	 * pin of the shared Clock; the bridge then takes the custom control's only output pin.
	 */
	public static ControlBridge initNewCustomCtrl(String name) {
		final CustomCtrl ctrl = new CustomCtrl();
		final IOutPin clockOutPin = Clock.INSTANCE.getOutputPins().iterator().next();
		ctrl.getInputPin().connect(clockOutPin);

		final ControlBridge bridge = new ControlBridge(name);
		bridge.getInputPin().connect(ctrl.getOutputPins().get(0));
		return bridge;
	}
	
	/**
	 * Every output pin of a new SumOp is offered to the bridge's adapter, which keeps at most one
	 * logic and one double pin from that one source.
	 */
	public static ControlBridge initNewMathCtrl(String name) {
		final ControlBridge bridge = new ControlBridge(name);
		SumOp op = new SumOp();
		for (final IOutPin mathPin : op.getOutputPins()) bridge.getInputPin().connect(mathPin);
		return  bridge; 
	}
}
