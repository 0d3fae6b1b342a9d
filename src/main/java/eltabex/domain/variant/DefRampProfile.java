/*
 * Describes a ramp-valued variant option and builds the list of ramp inputs a user may choose
 * from. Each Input constant maps to a fixed RampInputs value, except SIGNALS, which has none and
 * instead makes getRampInputs gather numeric device output pins from the model. The first declared
 * input must be non-null: it seeds the empty default ramp and stays first in the returned list.
 */
package eltabex.domain.variant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;

public class DefRampProfile implements IRampProfile {
	public static enum Input {
		TIME(RampInputs.TIME),
		HEAT(RampInputs.HEAT),
		PRESSURE(RampInputs.PRESSURE),
		XPOS(RampInputs.XPOS),
		ZPOS(RampInputs.ZPOS),
		MASS(RampInputs.MASS),
		FLOW(RampInputs.FLOW),
		DEPTH(RampInputs.DEPTH),
		/**
		 * SIGNALS adds no input of its own; test(SIGNALS) turns on signal-pin gathering in
		 * getRampInputs.
		 */
		SIGNALS(null);
		
		public final IRampInput val;
		private Input(IRampInput val) {
			this.val = val;
		}
	}
	
	public final String dispName;
	public final Input[] inputs;
	public final Variant defValue;

	// use fUnitType to auto-create an empty default ramp over the first input
	public DefRampProfile(String dispName, int fUnitType, Input... inputs) {
		this(dispName, newRamp(fUnitType, inputs), inputs);
	}
	
	/**
	 * Builds an empty ramp over the first input's value, so inputs[0] must not be SIGNALS.
	 */
	protected static Ramp newRamp(int fUnitType, Input... inputs) {
		assert inputs.length>0 && inputs[0].val!=null;
		return new Ramp(Collections.EMPTY_LIST, inputs[0].val, fUnitType);
	}
	
	public DefRampProfile(String dispName, Ramp defValue, Input... inputs) {
		this(dispName, Variant.ramp(defValue), inputs);
	}
	
	protected DefRampProfile(String dispName, Variant defVar, Input... inputs) {
		assert inputs.length>0 && inputs[0].val!=null;
		this.dispName = dispName;
		this.inputs = inputs;
		this.defValue = defVar;
	}

	@Override
	public Variant.Type getType() { return Variant.Type.RAMP; }

	@Override
	public String getDisplayName() { return dispName; }
	
	@Override
	public Variant getDefaultValue() { return defValue; }

	@Override
	public Collection<IRampInput> getRampInputs(PyroMod domain) {
		List<IRampInput> inputs = new ArrayList<>();
		for (Input input : this.inputs) {
			if (input.val!=null)
				inputs.add(input.val);
		}

		// With SIGNALS listed but TIME absent, the first output pin of Clock.INSTANCE is added as
		// a signal input.
		if (test(Input.SIGNALS) && !test(Input.TIME)) {
			// add a clock signal input
			IDoubleOutPin clock = (IDoubleOutPin)Clock.INSTANCE.getOutputPins().get(0);
			inputs.add(new SignalInput(clock));
		}

		// put the default first and sort everything else by name
		final IRampInput defInput = inputs.get(0);
		Comparator<IRampInput> nameSorter = new Comparator<IRampInput>() {
			@Override
			public int compare(IRampInput o1, IRampInput o2) {
				if (o1==defInput)
					return -1;
				else if (o2==defInput)
					return 1;
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		};
		Collections.sort(inputs, nameSorter);

		// Device pins go after the sorted base inputs and are sorted only among themselves; none
		// is the default input, so they order purely by name.
		if (test(Input.SIGNALS)) {
			// add device output pins that emit a numeric signal
			List<IRampInput> signalInputs = new ArrayList<>();
			for (IDevice devc : domain.getDevices().flatten()) {
				if (devc instanceof ISignalSource) {
					for (IOutPin pin : ((ISignalSource)devc).getOutputPins()) {
						if (pin instanceof IDoubleOutPin) {
							SignalInput input = new SignalInput((IDoubleOutPin)pin);
							signalInputs.add(input);
						}
					}
				}
			}

			Collections.sort(signalInputs, nameSorter);
			inputs.addAll(signalInputs);
		}

		return inputs;
	}

	private boolean test(Input val) {
		for (Input v : this.inputs) {
			if (v==val)
				return true;
		}
		return false;
	}
}
