package eltabex.domain.signals;

import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

/**
 * A single-connection input pin for double values. Keeps the input unit of its sink in step with
 * the unit type of the connected <code>IDoubleOutPin</code>.
 */
public abstract class AOneDoubleInPin extends AOneInPin implements IDoubleInPin {
	static final long serialVersionUID = 1L;

	public AOneDoubleInPin(ISignalSink sink) {
		super(sink);
	}

	/** Only IDoubleOutPins are compatible. */
	@Override
	public boolean isCompatible(IOutPin pin) {
		return pin instanceof IDoubleOutPin;
	}

	/**
	 * Takes the unit of the new pin when nothing was connected, or when the connected unit is not
	 * compatible with the new one.
	 */
	@Override
	public void connect(IOutPin pin) {
		// getSampleUnit relies on this cast.
		assert pin instanceof IDoubleOutPin;
		Unit newUnit = getSampleUnit(pin);
		Set<? extends IOutPin> connPins = getConnections();
		if (connPins.isEmpty()) {
			// The first connection always sets the sink's unit.
			updateInputUnit(newUnit);
		} else {
			// Units are compared in SI form; if they are compatible, the sink keeps its current
			// input unit.
			Unit oldUnit = getSampleUnit(connPins.iterator().next());
			if (!Util.areCompatible(newUnit, oldUnit))
				updateInputUnit(newUnit);
		}
		// The superclass connects last, so getConnections above still saw the earlier connection.
		super.connect(pin);
	}

	/** The SI unit of the connected pin's unit type. */
	private static Unit getSampleUnit(IOutPin pin) {
		// Always the SI unit, whatever the current unit system is; it serves only for the
		// comparison and the unit update in connect.
		return SIUS.getInstance().getUnit(((IDoubleOutPin) pin).getUnitType());
	}

	@Override
	public void changeInputUnits(UnitSystem newUS) {
		Set<? extends IOutPin> outPins = getConnections();
		// An unconnected pin keeps its current input unit.
		if (outPins.isEmpty())
			return;

		// swap the unit to the one the unit system uses for the output value
		IDoubleOutPin outPin = (IDoubleOutPin) outPins.iterator().next();
		// Only the unit is swapped; the sink's numbers are not converted.
		changeInputUnit(newUS.getUnit(outPin.getUnitType()));
	}

	/**
	 * Sets the input unit to use, keeping the numbers of the sink's values (no conversion).
	 * @param newUnit The new input unit.
	 */
	protected abstract void changeInputUnit(Unit newUnit);

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AOneDoubleInPin && super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode() + 10065972;
	}
}
