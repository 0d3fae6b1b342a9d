package eltabex.domain.ramp;

import java.io.ObjectStreamException;

import eltabex.Intl;
import eltabex.unitsystem.UnitSystem;

/**
 * The standard ramp inputs. Each is a single shared instance, also after deserialization.
 */
public final class RampInputs {

	/**
	 * Each readResolve below returns one of these fields, so they are the only instances in use.
	 */
	public static final TimeInput TIME = new TimeInput();
	public static final HeatInput HEAT = new HeatInput();
	public static final PressureInput PRESSURE = new PressureInput();
	public static final XPositionInput XPOS = new XPositionInput();
	public static final ZPositionInput ZPOS = new ZPositionInput();
	public static final MassInput MASS = new MassInput();
	public static final FlowInput FLOW = new FlowInput();
	public static final DepthInput DEPTH = new DepthInput();

	private RampInputs() {
	}

	/** Time since the start of the simulation. */
	public static final class TimeInput implements IRampInput {
		/**
		 * Fixed at 1 so saved ramps stay readable while this class's serialized form is unchanged.
		 */
		static final long serialVersionUID = 1L;
		/**
		 * A private constructor leaves the constant above as the only instance made in code.
		 */
		private TimeInput() {}
		@Override public String getName() { return Intl.intl("Time"); }
		@Override public int getUnitType() { return UnitSystem.TIME; }
		/**
		 * Time, temperature, pressure, mass, flow and depth all write T; only the two position
		 * inputs write X or Z.
		 */
		@Override public String getTVar() { return "T"; }
		/**
		 * Swaps a deserialized copy for the shared instance, so inputs read from files can be
		 * compared with ==.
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
		 * Shares the T field with time; only the unit type tells the two apart.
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
		@Override public String getTVar() { return "T"; }
		private Object readResolve() throws ObjectStreamException { return PRESSURE; }
	}

	/** Position along the X axis; FDS writes it as X. */
	public static final class XPositionInput implements IRampInput {
		static final long serialVersionUID = 1L;
		private XPositionInput() {}
		@Override public String getName() { return Intl.intl("X Position"); }
		@Override public int getUnitType() { return UnitSystem.LENGTH; }
		@Override public String getTVar() { return "X"; }
		private Object readResolve() throws ObjectStreamException { return XPOS; }
	}

	/** Position along the Z axis (height); FDS writes it as Z. */
	public static final class ZPositionInput implements IRampInput {
		static final long serialVersionUID = 1L;
		private ZPositionInput() {}
		@Override public String getName() { return Intl.intl("Z Position"); }
		@Override public int getUnitType() { return UnitSystem.LENGTH; }
		@Override public String getTVar() { return "Z"; }
		private Object readResolve() throws ObjectStreamException { return ZPOS; }
	}

	/** Mass, such as the mass loaded onto an HVAC filter. */
	public static final class MassInput implements IRampInput {
		static final long serialVersionUID = 1L;
		private MassInput() {}
		@Override public String getName() { return Intl.intl("Mass"); }
		@Override public int getUnitType() { return UnitSystem.MASS; }
		@Override public String getTVar() { return "T"; }
		private Object readResolve() throws ObjectStreamException { return MASS; }
	}

	/** Volume flow, such as the flow through an HVAC fan. */
	public static final class FlowInput implements IRampInput {
		static final long serialVersionUID = 1L;
		private FlowInput() {}
		@Override public String getName() { return Intl.intl("Volume Flow"); }
		@Override public int getUnitType() { return UnitSystem.VOLUME_FLUX; }
		@Override public String getTVar() { return "T"; }
		private Object readResolve() throws ObjectStreamException { return FLOW; }
	}

	/** Depth into a solid, measured from its front surface. */
	public static final class DepthInput implements IRampInput {
		static final long serialVersionUID = 1L;
		private DepthInput() {}
		@Override public String getName() { return Intl.intl("Depth"); }
		/**
		 * Uses the length unit like the position inputs but still writes T.
		 */
		@Override public int getUnitType() { return UnitSystem.LENGTH; }
		@Override public String getTVar() { return "T"; }
		private Object readResolve() throws ObjectStreamException { return DEPTH; }
	}
}
