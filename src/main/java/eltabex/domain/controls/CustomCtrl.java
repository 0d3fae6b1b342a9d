package eltabex.domain.controls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.signals.AOneDoubleInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * <p>
 * <b>Purpose:</b> Defines a custom PLN logic control.
 * </p>
 * 
 * <p>
 * <b>Description:</b> A <code>CustomCtrl</code> is an internal control that switches a logic signal at a set of
 * trip values of its input.
 * </p>
 * 
 */
public class CustomCtrl extends AControl {

	/**
	 * Trip values are kept as a sorted set, so duplicates collapse and order follows UnitDouble
	 * ordering.
	 */
	static final long serialVersionUID = 1;

	private IInPin d_inPin;
	
	private IOutPin d_outPin;

	private boolean d_initState;

	private SortedSet<UnitDouble> d_tripValues;

	/**
	 * Basic constructor. Initial state is <code>false</code> and the set of trip values is empty.
	 */
	public CustomCtrl() {
		this(false, new ArrayList<UnitDouble>());
	}

	/**
	 * Full constructor.
	 * 
	 * @param initState the initial state.
	 * @param tripValues the trip values.
	 */
	public CustomCtrl(final boolean initState, final Collection<UnitDouble> tripValues) {
		// Copying into a TreeSet both sorts the values and keeps the caller's collection from
		// being aliased.
		this(initState, new TreeSet<UnitDouble>(tripValues));
	}

	/**
	 * Full constructor.
	 * 
	 * @param initState the initial state.
	 * @param tripValues the trip values.
	 */
	public CustomCtrl(final boolean initState, final SortedSet<UnitDouble> tripValues) {
		// This constructor keeps the given set without copying, so later changes to it by the
		// caller show through.
		d_initState = initState;
		d_tripValues = tripValues;

		d_inPin = new AOneDoubleInPin(this) {

			static final long serialVersionUID = 7930361730409851012L;

			@Override
			public void updateInputUnit(final Unit newUnit) {
				// A new set is built because reinterpreting values can change their order or make
				// two values equal.
				final SortedSet<UnitDouble> newTripValues = new TreeSet<UnitDouble>();
				for (final UnitDouble oldTrip : d_tripValues) {
					newTripValues.add(oldTrip.reinterpret(newUnit));
				}

				d_tripValues = newTripValues;
				CustomCtrl.this.changedEvt();
			}

			@Override
			protected void changeInputUnit(final Unit unit) {
				final SortedSet<UnitDouble> newTripValues = new TreeSet<UnitDouble>();
				for (final UnitDouble oldTrip : d_tripValues) {
					newTripValues.add(new UnitDouble(oldTrip.getValueNoUnit(), unit));
				}

				d_tripValues = newTripValues;
				CustomCtrl.this.changedEvt();
			}
		};

		d_outPin = new LogicOutPin(this);
	}

	protected String getDefaultName() {
		return Intl.intl("custom");
	}

	/**
	 * With no trip values the control never switches, so it acts as a plain wire.
	 */
	public boolean isWire() {
		return d_tripValues.isEmpty();
	}

	public Object clone() {
		final CustomCtrl clone = (CustomCtrl) super.clone();

		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		// The trip set is copied so edits to the clone do not affect the original.
		clone.d_tripValues = new TreeSet<UnitDouble>(d_tripValues);
		return clone;
	}

	public boolean equals(final Object obj) {
		if (!(obj instanceof CustomCtrl))
			return false;

		final CustomCtrl ctrl = (CustomCtrl) obj;
		return super.equals(obj) && d_inPin.equals(ctrl.d_inPin) && d_initState == ctrl.d_initState
				&& d_tripValues.equals(ctrl.d_tripValues);
	}

	public int hashCode() {
		return super.hashCode() + 53803487 + d_inPin.hashCode() + theUtil.hashCode(d_initState)
				+ d_tripValues.hashCode();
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

	/**
	 * Gets the initial-state property.
	 * 
	 * @return the initial-state property.
	 */
	public boolean getInitialState() {
		return d_initState;
	}

	/**
	 * Sets the initial-state property.
	 * 
	 * @param initState the initial-state property.
	 */
	public void setInitialState(final boolean initState) {
		d_initState = initState;
		changedEvt();
	}

	/**
	 * Gets the trip-values set.
	 * 
	 * @return the trip-values set.
	 */
	public SortedSet<UnitDouble> getTripValues() {
		// Read-only view; changes must go through setTripValues so a change event fires.
		return Collections.unmodifiableSortedSet(d_tripValues);
	}

	/**
	 * Sets the trip-values set.
	 * 
	 * @param tripValues the trip-values set.
	 */
	public void setTripValues(final Collection<UnitDouble> tripValues) {
		d_tripValues = new TreeSet<UnitDouble>(tripValues);
		changedEvt();
	}
}
