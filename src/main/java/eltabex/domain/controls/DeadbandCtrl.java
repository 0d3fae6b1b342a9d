package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.signals.AOneDoubleInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;

import thunderheadeng.units.UnitDouble;

/**
 * Logic control that trips on a double input between a lower and an upper bound, in the direction
 * given by TRIP_LOWER or TRIP_UPPER.
 */
public class DeadbandCtrl extends AControl {

	static final long serialVersionUID = 1;

	/**
	 * Constant for the trip-lower state.
	 */
	public static final int TRIP_LOWER = 0;
	
	/**
	 * Constant for the trip-upper state.
	 */
	public static final int TRIP_UPPER = 1;
	
	private IInPin d_inPin;
	
	private IOutPin d_outPin;
	
	private int d_tripDir;
	
	private UnitDouble d_lowerBound, d_upperBound;
	
	/**
	 * Basic constructor. Trip direction is <code>TRIP_LOWER</code> and both bounds are <code>null</code>.
	 */
	public DeadbandCtrl() {
		this(TRIP_LOWER, null, null);
	}
	
	/**
	 * Full constructor.
	 * 
	 * @param tripDir the trip-direction.
	 * @param lowerBound the trip-lower value.
	 * @param upperBound the trip-upper value.
	 */
	public DeadbandCtrl(final int tripDir, final UnitDouble lowerBound, final UnitDouble upperBound) {
		d_tripDir = tripDir;
		d_lowerBound = lowerBound;
		d_upperBound = upperBound;

		d_inPin = new AOneDoubleInPin(this) {

			static final long serialVersionUID = -8988340789408151109L;

			// Converts both bounds to the new unit; the default constructor leaves them null, so
			// bounds must be set before this is called.
			@Override
			public void updateInputUnit(final Unit newUnit) {
				d_lowerBound = d_lowerBound.reinterpret(newUnit);
				d_upperBound = d_upperBound.reinterpret(newUnit);
				DeadbandCtrl.this.changedEvt();
			}

			@Override
			protected void changeInputUnit(final Unit unit) {
				// Keeps each bound's number and only swaps its unit, without converting the value.
				d_lowerBound = new UnitDouble(d_lowerBound.getValueNoUnit(), unit);
				d_upperBound = new UnitDouble(d_upperBound.getValueNoUnit(), unit);
				DeadbandCtrl.this.changedEvt();
			}
		};

		d_outPin = new LogicOutPin(this);
	}
	
	protected String getDefaultName() {
		return Intl.intl("deadband");
	}
	
	/**
	 * The bounds are not copied here; the clone shares the same UnitDouble instances.
	 */
	public Object clone() {
		final DeadbandCtrl clone = (DeadbandCtrl) super.clone();

		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		return clone;
	}

	public boolean equals(final Object obj) {
		if (!(obj instanceof DeadbandCtrl)) return false;

		final DeadbandCtrl ctrl = (DeadbandCtrl) obj;
		// Bounds are compared with equals; null bounds are equal only to null bounds.
		return super.equals(obj) && d_tripDir == ctrl.d_tripDir && boundEquals(d_lowerBound, ctrl.d_lowerBound)
				&& boundEquals(d_upperBound, ctrl.d_upperBound) && d_inPin.equals(ctrl.d_inPin);
	}

	public int hashCode() {
		return super.hashCode() + 215774 + d_inPin.hashCode() + d_tripDir
				+ (d_lowerBound == null ? 0 : d_lowerBound.hashCode())
				+ (d_upperBound == null ? 0 : d_upperBound.hashCode());
	}

	private static boolean boundEquals(final UnitDouble a, final UnitDouble b) {
		return a == null ? b == null : a.equals(b);
	}

	public boolean isEquiv(final Object obj) {
		return equals(obj);
	}

	public IInPin getInputPin() {
		return d_inPin;
	}

	public List<? extends IOutPin> getOutputPins() {
		return Arrays.asList(d_outPin);
	}
	
	public boolean isWire() {
		return false;
	}
	
	/**
	 * Gets the trip direction.
	 * 
	 * @return the trip direction.
	 */
	public int getTripDirection() {
		return d_tripDir;
	}
	
	/**
	 * Gets the trip-lower value.
	 * 
	 * @return the trip-lower value.
	 */
	public UnitDouble getLowerBound() {
		return d_lowerBound;
	}
	
	/**
	 * Gets the trip-upper value.
	 * 
	 * @return the trip-upper value.
	 */
	public UnitDouble getUpperBound() {
		return d_upperBound;
	}	
}
