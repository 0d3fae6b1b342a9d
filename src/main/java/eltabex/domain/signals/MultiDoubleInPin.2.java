package eltabex.domain.signals;

import org.jscience.physics.units.Unit;

import eltabex.unitsystem.UnitSystem;

public class MultiDoubleInPin extends AMultiInPin implements IDoubleInPin {
	static final long serialVersionUID = 1L;

	public MultiDoubleInPin(ISignalSink sink, int numPossibleConnections) {
		super(sink, numPossibleConnections);
	}

	@Override
	public boolean isCompatible(IOutPin connection) {
		// Accepts any double output regardless of its unit type.
		return connection instanceof IDoubleOutPin;
	}

	@Override
	public int hashCode() {
		// This class keeps the superclass equals, so this hash only has to stay consistent with
		// it.
		return super.hashCode() + 76588484;
	}

	@Override
	public void changeInputUnits(UnitSystem system) {

	}

	@Override
	public void updateInputUnit(Unit unit) {

	}

}
