package eltabex.legacy_2012_1.domain.ramp;

import java.io.ObjectStreamException;

import eltabex.Intl;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/**
 * The standard ramp inputs. Each is a single shared instance, also after deserialization.
 */
public final class RampInputs {

	public static final TimeInput TIME = new TimeInput();
	public static final HeatInput HEAT = new HeatInput();
	public static final PressureInput PRESSURE = new PressureInput();
	public static final XPositionInput XPOS = new XPositionInput();

	private RampInputs() {
	}

	/** Time since the start of the simulation. */
	public static final class TimeInput implements IRampInput {
		static final long serialVersionUID = 1L;
		/**
		 * The constructor is private, so the four constants are the only instances created in
		 * code.
		 */
		private TimeInput() {}
		@Override public String getName() { return Intl.intl("Time"); }
		@Override public int getUnitType() { return UnitSystem.TIME; }
		@Override public String getTVar() { return "T"; }
		/**
		 * A deserialized copy is swapped for the shared instance. None of these classes overrides
		 * equals, so comparisons rely on this.
		 */
		private Object readResolve() throws ObjectStreamException { return TIME; }
	}

	/** Temperature. */
	public static final class HeatInput implements IRampInput {
		static final long serialVersionUID = 1L;
		private HeatInput() {}
		@Override public String getName() { return Intl.intl("Temperature"); }
		@Override public int getUnitType() { return UnitSystem.TEMP; }
		/**
		 * Temperature ramps write their values in the T field, the same as time ramps.
		 */
		@Override public String getTVar() { return "T"; }
		private Object readResolve() throws ObjectStreamException { return HEAT; }
	}

	/** Pressure. */
	public static final class PressureInput implements IRampInput {
		static final long serialVersionUID = 1L;
		private PressureInput() {}
		@Override public String getName() { return Intl.intl("Pressure"); }
		@Override public int getUnitType() { return UnitSystem.PRESSURE; }
		/**
		 * Pressure ramps also use the T field.
		 */
		@Override public String getTVar() { return "T"; }
		private Object readResolve() throws ObjectStreamException { return PRESSURE; }
	}

	/** Position along the X axis; FDS writes it as X. */
	public static final class XPositionInput implements IRampInput {
		static final long serialVersionUID = 1L;
		private XPositionInput() {}
		@Override public String getName() { return Intl.intl("X Position"); }
		@Override public int getUnitType() { return UnitSystem.LENGTH; }
		/**
		 * Only this input writes its values in the X field.
		 */
		@Override public String getTVar() { return "X"; }
		private Object readResolve() throws ObjectStreamException { return XPOS; }
	}
}
