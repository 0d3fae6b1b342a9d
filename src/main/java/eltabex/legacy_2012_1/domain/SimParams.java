package eltabex.legacy_2012_1.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.boundcond.surf.PredefSurf;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.dependencies.SkipDep;
import eltabex.legacy_2012_1.domain.evac.Pers;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityReplacer;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDoubleVR;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2012_1.thunderheadeng.util.DoubleVR;
import eltabex.legacy_2012_1.thunderheadeng.util.EmptyTask;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.IntVR;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.util.Util;

/**
 * The SimParams class stores collective information regarding miscellaneous
 * parameters to be passed to the FDS simulator.
 */
public class SimParams
					extends APyroObject
{
	static final long serialVersionUID = 1L;


	public static class Time extends APyroObject implements Serializable
	{
		static final long serialVersionUID = 1L;

        /**
         * The time step must be strictly positive; false marks 0 itself as excluded.
         */
        public static final UnitDoubleVR TIME_STEP_RANGE = UnitDoubleVR.above(0.0, SIUS.getInstance().getTimeUnit(), false);
        /**
         * Inclusive, so a wall increment of 1, meaning every step, is the lowest allowed value.
         */
        public static final IntVR WALL_INC_RANGE = IntVR.above(1, true);

        private UnitDouble d_startTime;
        private UnitDouble d_stopTime;
        /**
         * A null value means no initial time step has been set.
         */
        private UnitDouble d_dt = null;
		private int d_wallIncrement;
		private boolean d_lockTimeStep;
		private boolean d_restrictTimeStep;

		private Map<String, Object> d_evacProps;

		public Time()
		{
			d_startTime = new UnitDouble(0.0, SI.SECOND);
			d_stopTime = new UnitDouble(10.0, SI.SECOND);
			d_lockTimeStep = false;
			d_restrictTimeStep = true;
			d_wallIncrement = 2;
			d_evacProps = initEvacProps();
		}

		@Override
		public Object clone()
		{
			Time clone = (Time)super.clone();
			// The evac map gets its own HashMap so the clone's puts do not touch the original. The
			// stored values themselves are shared, not copied.
			clone.d_evacProps = new HashMap<String, Object>(d_evacProps);
			return clone;
		}

		private static Map<String, Object> initEvacProps()
		{
			Map<String, Object> evacProps = new HashMap<String, Object>();
			evacProps.put("EVAC_DT_FLOWFIELD", new UnitDouble(0.01, SI.SECOND));
			evacProps.put("EVAC_DT_STEADY_STATE", new UnitDouble(0.05, SI.SECOND));
			return evacProps;
		}

		private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException
		{
			in.defaultReadObject();
			// Files older than version 31 did not store the time-step restriction or the evac
			// properties. They are reset to the constructor defaults. Only a
			// EltaBexObjectInputStream reports a version, so any other stream keeps what
			// defaultReadObject read.
			if (in instanceof EltaBexObjectInputStream
				&&	((EltaBexObjectInputStream)in).getVersion() < 31)
			{
				d_restrictTimeStep = true;
				d_evacProps = initEvacProps();
			}
		}

		/**
		 * Used to lock the time steps to a certain value (d_dt) or multiples of
		 * that value (d_dt*2^N if lock is false).
		 * @param lock True if the time step should be locked, False if not.
		 * @param restrict True if the time step base value should be restricted to
		 *		within [0.00001, 1.0] 
		 */
		public void setTimeStepLocks(boolean lock, boolean restrict)
		{
			d_lockTimeStep = lock;
			d_restrictTimeStep = restrict;
			changedEvt();
		}

		/**
		 * @return True if the exact time step value should be used. False if the
		 *		time step should be a powers of 2 multiple (i.e. 2^N*dt).
		 */
		public boolean lockTimeSteps()
		{
			return d_lockTimeStep;
		}

		/**
		 * @return True if time step should be restricted to between 0.00001 and
		 *		1.0 seconds.
		 */
		public boolean restrictTimeSteps()
		{
			return d_restrictTimeStep;
		}

		/**
		 * Returns the default wall update increment.
		 * @return The default wall update increment.
		 */
		public int getWallIncrement() { return d_wallIncrement; }
		/**
		 * Sets the default wall update increment.
		 * @param wallIncrement The new default wall update increment.
		 */
		public void setWallIncrement(int wallIncrement) { d_wallIncrement = wallIncrement; changedEvt(); }
		/**
		 * Returns the start time of the simulation from the beginning of the calculation.
		 * @return The start time of the simulation from the beginning of the calculation.
		 */
		public UnitDouble getStartTime() { return d_startTime; }
		/**
		 * Sets the start time of the simulation from the beginning of the calculation.
		 * @param startTime The new start time of the simulation from the beginning of the calculation.
		 */
		public void setStartTime(UnitDouble startTime) { d_startTime = startTime; changedEvt(); }
		/**
		 * @return The end time of the simulation
		 */
		public UnitDouble getStopTime() { return d_stopTime; }
		/**
		 * @param stopTime The new end time of the simulation
		 */
		public void setStopTime(UnitDouble stopTime) { d_stopTime = stopTime; changedEvt(); }
		/**
		 * @return The value of the fixed or base time step.
		 */
		public UnitDouble getInitTimeStep() { return d_dt; }
		public void setInitTimeStep(UnitDouble timeStep) { d_dt = timeStep; changedEvt(); }


		/**
		 * @param key The name of the property to set.
		 * @param o The value of the property.
		 */
		public void setEvacProp(String key, Object o)
		{
			// The comparison is by reference, so an equal but distinct value, such as a separately
			// boxed number, still counts as a change. It is stored and fires changedEvt. Storing
			// the same instance fires nothing.
			if (d_evacProps.get(key) != o)
			{
				d_evacProps.put(key, o); changedEvt();
			}
		}

		/**
		 * @param key The name of the property to get.
		 * @return The value of the property.  You need to cast the object to the
		 *		correct type.
		 */
		public Object getEvacProp(String key)
		{
			return d_evacProps.get(key);
		}

		/**
		 * @return All evac properties. The map keys are property names, and the
		 *		values are the values of those properties.
		 */
		public Map<String, Object> getEvacProps()
		{
			// This returns the live map. Puts made through it bypass setEvacProp and fire no
			// change event.
			return d_evacProps;
		}


    }


	public static class Calculations extends APyroObject implements Serializable
	{
		static final long serialVersionUID = 1L;

        public static final DoubleVR SC_RANGE = DoubleVR.UNBOUNDED;
        public static final DoubleVR PR_RANGE = DoubleVR.UNBOUNDED;
        public static final DoubleVR CSMAG_RANGE = DoubleVR.UNBOUNDED;
	    public static final DoubleVR C_FORCED_RANGE = DoubleVR.UNBOUNDED;
	    public static final DoubleVR C_HORIZONTAL_RANGE = DoubleVR.UNBOUNDED;
	    public static final DoubleVR C_VERTICAL_RANGE = DoubleVR.UNBOUNDED;

		private boolean d_correctBaroclinicTorque;
		private boolean d_useMLTurbulentModel;
		private boolean d_calcDNS;
		private boolean d_calcIsothermal;
		private boolean d_gpFlameExtinction;
		private double d_cflMin;
		private double d_cflMax;
		private double d_vnMin;
		private double d_vnMax;
		private double d_csmag;
		private double d_prandtlNum;
		private double d_schmidtNum;
		private double d_cForced;
		private double d_cHorizontal;
		private double d_cVertical;

		public Calculations()
		{
			d_cflMin = 0.8;
			d_cflMax = 1.0;
	        d_vnMin = 0.8;
	       	d_vnMax =1.0;
			d_calcDNS = false;
			d_calcIsothermal = false;
			d_gpFlameExtinction = true;
			d_useMLTurbulentModel = false;
			d_csmag = 0.2;
			d_prandtlNum = 0.5;
			d_schmidtNum = 0.5;
			d_cForced = 0.037;
			d_cHorizontal = 1.52;
			d_cVertical = 1.31;
			d_correctBaroclinicTorque = true;
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			in.defaultReadObject();

			// Before version 38 these fields were not saved and would read as false/0.0. They are
			// restored to the constructor defaults, and the values must be kept in step with the
			// constructor.
			if (EltaBexObjectInputStream.getVersion(in) < 38)
			{
				d_useMLTurbulentModel = false;
				d_cForced = 0.037;
				d_cHorizontal = 1.52;
				d_cVertical = 1.31;
			}
		}

		@Override
		public Object clone()
		{
			return super.clone();
		}

		/**
		 * Determines if Direct Numerical Simulation (DNS) is used rather than
		 * Large Eddy Simulation (LES)
		 *
		 * @return True if DNS is to be used and False if LES is to be used.  Default is false.
		 */
		public boolean calcDNS() { return d_calcDNS; }

		/**
		 * Sets whether DNS is used rather than LES
		 * @param calcDNS True if DNS is to be used and false if LES is to be used.
		 */
		public void setCalcDNS(boolean calcDNS) { d_calcDNS = calcDNS; changedEvt(); }

	    /**
		 * @return True if FDS will use isothermal air to calculate the flow
		 * instead of nonisothermal air. Default is false.
		 */
		public boolean calcIsothermal() { return d_calcIsothermal; }
		public void setCalcIsothermal(boolean calcIsothermal)
		{
			d_calcIsothermal = calcIsothermal; changedEvt();
		}

		/**
		 * Indicates whether flame extinction is modeled with the GP extinction model
		 *
		 * @return True if the Gas Phase Extinction model is to be used.  False if a temperature cutoff is used.  Default is true.
		 */
		public boolean getGPFlameExtinction() { return d_gpFlameExtinction; }

		/**
		 * Sets whether flame extinction is modeled with the GP extinction model
		 */
		public void setGPFlameExtinction(boolean gpFlameExtinction)
		{
			d_gpFlameExtinction = gpFlameExtinction; changedEvt();
		}

		/**
		 * Controls the time step to maintain the CFL number, i.e. u(dt/dx)+v(dt/dy)+w(dt/dz).
		 *
		 * @return An array representing a minimum CFL number and a maximum CFL number.
		 *			Default values are 0.8 for the minimum and 1.0 for the maximum.
		 */
		public double[] getCflRange()
		{
			// A fresh array is returned each time, so changing it does not alter the stored range.
			return new double[] { d_cflMin, d_cflMax };
		}

		/**
		 * Sets the minimum and maximum allowed CFL values between time steps.
		 */
		public void setCflRange(double min, double max)
		{
			// Min and max are stored as given, with no ordering check.
			d_cflMin = min; d_cflMax = max; changedEvt();
		}

		/**
		 * Controls whether the baroclinic torque correction is added to the vorticity equations.
		 *
		 * @return Determine whether or not baroclinic torque correction is added to the vorticity
		 *         equations.  Default is true.
		 */
		public boolean isCorrectBaroclinicTorque() { return d_correctBaroclinicTorque; }

		public void setCorrectBaroclinicTorque(boolean correctBaroclinicTorque)
		{
			d_correctBaroclinicTorque = correctBaroclinicTorque; changedEvt();
		}

	    /**
	     * If true, then use the mixing length turbulent model rather than the classical LES
	     * turbulence model.
	     *
	     * @return True if the mixing length turbulence model is to be used.  False if not.  Default is false.
	     */
	    public boolean getUseMLTurbulentModel() {
	    	return d_useMLTurbulentModel;
	    }

	    public void setUseMLTurbulentModel(boolean useMLTurbulentModel)
	    {
	    	d_useMLTurbulentModel = useMLTurbulentModel;
	    	changedEvt();
	    }

	    /**
	     * The Smagorinsky constant. Default is 0.2.
	     *
	     * @return The Smagorinsky constant used by the LES turbulence model.
	     */
	    public double getCsmag()
	    {
	    	return d_csmag;
	    }

	    public void setCsmag(double csmag) { d_csmag = csmag; changedEvt(); }

	    /**
	     * The ratio of momentum diffusivity to thermal diffusivity.
	     *
	     * @return The ratio of momentum diffusivity to thermal diffusivity.  Default is 0.5.
	     */
	    public double getPrandtlNum() { return d_prandtlNum; }
	    public void setPrandtlNum(double prandtlNum) { d_prandtlNum = prandtlNum; changedEvt(); }
	    /**
	     * Schmidt number, SC, is the ratio of momentum diffusivity to mass diffusivity.
	     *
	     * @return The ratio of momentum diffusivity to mass diffusivity.  Default is 0.5.
	     */
	    public double getSchmidtNum() { return d_schmidtNum; }
	    public void setSchmidtNum(double schmidtNum) { d_schmidtNum = schmidtNum; changedEvt(); }

	    /**
	     * @return C_FORCED. Default is 0.037.
	     */
	    public double getCForced() { return d_cForced; }

	    public void setCForced(double cForced) { d_cForced = cForced; changedEvt(); }

	    /**
	     * Horizontal Heat transfer coefficient
	     *
	     * @return C_HORIZONTAL
	     */
	    public double getCHorizontal() { return d_cHorizontal; }

	    public void setCHorizontal(double cHorizontal) { d_cHorizontal = cHorizontal; changedEvt(); }

	    /**
	     * Vertical Heat transfer coefficient
	     *
	     * @return C_VERTICAL
	     */
	    public double getCVertical() { return d_cVertical; }

	    public void setCVertical(double cVertical) { d_cVertical = cVertical; changedEvt(); }

	    /**
		 * Controls the time step as denoted by VN in FDS
		 *
		 * @return An array representing a minimum VN and a maximum VN.
		 *			Default values are 0.8 for the minimum and 1.0 for the maximum.
		 */
		public double[] getVnRange() { return new double[] { d_vnMin, d_vnMax }; }
		/**
		 * Sets the allowable time step range according to VN.
		 */
		public void setVnRange(double min, double max)
		{
			d_vnMin = min; d_vnMax = max; changedEvt();
		}
	}


	public static class Environment extends APyroObject implements Serializable
	{
		static final long serialVersionUID = 1L;

		/** Inclusive bounds */
        public static final DoubleVR RELATIVE_HUMIDITY_RANGE = DoubleVR.between(0.0, 100.0, true, true);
        /**
         * This is inclusive of 0 Pa. Values are absolute because the Kelvin and Pascal bounds
         * start at zero.
         */
        public static final UnitDoubleVR AMBIENT_PRESSURE_RANGE = UnitDoubleVR.above(0.0, SI.PASCAL, true);
        public static final UnitDoubleVR TEMPERATURE_RANGE = UnitDoubleVR.above(0.0, SI.KELVIN, true);

        private double d_relHumidity;
		private UnitPoint3D d_ambVel;
		private UnitDouble d_ambTemp;
		private UnitDouble d_ambPressure;
		private UnitDouble d_atmLapseRate;
		/** Only kept for reading old files; readObject converts it to the
		 * gravity variants and sets it to null.
		 */
		private UnitPoint3D d_gravityAccel;
		private UnitDouble d_groundLevel;
		private Variant d_gravityX;
		private Variant d_gravityY;
		private Variant d_gravityZ;


		public Environment()
		{
			SIUS si = SIUS.getInstance();

			d_relHumidity = 40.0;
			d_ambVel = new UnitPoint3D(0.0, 0.0, 0.0, si.getVelocityUnit());
			d_ambTemp = new UnitDouble(20.0, si.getTempUnit());
			d_ambPressure = new UnitDouble(101325.0, SI.PASCAL);
			d_atmLapseRate = new UnitDouble(0.0, si.getAtmGradUnit());
			d_groundLevel = new UnitDouble(0.0, SI.METER);
			d_gravityAccel = null;
			d_gravityX = new Variant.UnitDoubleVar(new UnitDouble(0.0, si.getAccelUnit()));
			d_gravityY = new Variant.UnitDoubleVar(new UnitDouble(0.0, si.getAccelUnit()));
			// The default gravity points down the z axis at 9.81 with no x or y component.
			d_gravityZ = new Variant.UnitDoubleVar(new UnitDouble(-9.81, si.getAccelUnit()));
        }

		@Override
		public Object clone()
		{
			return super.clone();
		}

		private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException
		{
			in.defaultReadObject();

			// Ground level was not stored before version 31, so it is set to 0 m after reading
			// such a file.
			if (in instanceof EltaBexObjectInputStream
				&& ((EltaBexObjectInputStream)in).getVersion() < 31)
			{
				d_groundLevel = new UnitDouble(0.0, SI.METER);
			}

			// Legacy files stored gravity as one point. It is split into the three per-axis
			// variants, and the legacy field is nulled so it is not written again or converted
			// twice.
			if (d_gravityAccel != null)
			{
				setGravityAccel(d_gravityAccel);
				d_gravityAccel = null;
			}
		}


		/** @return Value 0-100, inclusive */
		public double getRelHumidity() { return d_relHumidity; }
		public void setRelHumidity(double relHumidity)
		{
			d_relHumidity = relHumidity; changedEvt();
		}

		/**
		 * @return The legacy gravity vector, normally null.
		 */
		public UnitPoint3D getGravityAccel() { return d_gravityAccel; }

		/**
		 * This overload does not fire changedEvt and leaves d_gravityAccel untouched. That lets
		 * readObject call it during deserialization without raising a change event.
		 */
		public void setGravityAccel(UnitPoint3D grav)
		{
			d_gravityX = new Variant.UnitDoubleVar(grav.xu());
			d_gravityY = new Variant.UnitDoubleVar(grav.yu());
			d_gravityZ = new Variant.UnitDoubleVar(grav.zu());
		}

		public void setGravityAccel(Variant x, Variant y, Variant z)
		{
			d_gravityX = x;
			d_gravityY = y;
			d_gravityZ = z;
			changedEvt();
		}

		public Variant getGravityX() { return d_gravityX; }
		public Variant getGravityY() { return d_gravityY; }
		public Variant getGravityZ() { return d_gravityZ; }

		/**
		 * The value of the initial pressure. Because of the
		 * compressible nature of the thermodynamic solution, the ABSOLUTE pressure is computed by
		 * summing the ambient pressure and the computed pressure.
		 *
		 * @return The value of the initial pressure.
		 */
		public UnitDouble getAmbPressure() { return d_ambPressure; }
		public void setAmbPressure(UnitDouble ambPressure)
		{
			d_ambPressure = ambPressure; changedEvt();
		}

	    /**
	     * The initial ambient air temperature.
	     *
	     * @return The initial ambient air temperature.  Default is 20 C.
	     */
		public UnitDouble getAmbTemp() { return d_ambTemp; }
		public void setAmbTemp(UnitDouble ambTemp)
		{
			d_ambTemp = ambTemp; changedEvt();
		}

		public UnitPoint3D getAmbVel() { return d_ambVel; }
		public void setAmbVel(UnitPoint3D ambVel)
		{
			d_ambVel = ambVel; changedEvt();
		}

		/** The gradient of the ambient temperature.
		 * @return The gradient of the ambient temperature.
		 */
		public UnitDouble getAtmLapseRate() { return d_atmLapseRate; }

		public void setAtmLapseRate(UnitDouble atmLapseRate)
		{
			d_atmLapseRate = atmLapseRate; changedEvt();
		}

		public UnitDouble getGroundLevel() { return d_groundLevel; }
		public void setGroundLevel(UnitDouble groundLevel)
		{
			d_groundLevel = groundLevel; changedEvt();
		}

    }


	public static class RadiationTransport extends APyroObject implements Serializable
	{
		static final long serialVersionUID = 1L;

        /** Inclusive bounds */
        public static final IntVR ANGLE_NUM_RANGE = IntVR.above(0, true);
        public static final IntVR TIME_STEP_RANGE = IntVR.above(1, true);
        public static final IntVR ANGLE_INCREMENT_RANGE = IntVR.above(1, true);

        public static final UnitDoubleVR TEMPERATURE_RANGE = UnitDoubleVR.above(0.0, SI.KELVIN, true);
        /** Inclusive bounds */
        public static final DoubleVR RADIATIVE_FRACTION_RANGE = DoubleVR.between(0.0, 1.0, true, true);

        private boolean d_radiationOn;
        private int d_angleIncrement;
		private boolean d_includeExtraFuelBands;
        private UnitDouble d_constAbsorptionCoef;
		private int d_numPolarAngles;
		private int d_numSolidAngles;
        private UnitDouble d_radCalcPathLen;
        private double d_radiativeLossFraction;
        private UnitDouble d_assumedRadSourceTemp;
        private int d_timeStepInc;
        private boolean d_nonGrayGasAssumption;

		public RadiationTransport()
		{
			d_radiationOn = true;
			d_angleIncrement = 5;
			d_includeExtraFuelBands = false;
			d_constAbsorptionCoef = new UnitDouble(0.0, SI.METER.pow(-1));
			d_numPolarAngles = 15;
			d_numSolidAngles = 100;
			// A null path length is written as unset, leaving the beam length to FDS.
			d_radCalcPathLen = null;
            d_radiativeLossFraction = 0.35;
			d_assumedRadSourceTemp = new UnitDouble(900.0, SI.CELSIUS);
			d_timeStepInc = 3;
			d_nonGrayGasAssumption = false;
		}

		@Override
		public Object clone()
		{
			return super.clone();
		}

		/**
		 * Indicates whether radiation is to be calculated.
		 *
		 * @return True if radiation is calculated, false if not. Default is true.
		 */
		public boolean isRadiationOn()
		{
			return d_radiationOn;
		}

		public void setRadiationOn(boolean radiationOn)
		{
			d_radiationOn = radiationOn; changedEvt();
		}

		/**
		 * ANGLE_INCREMENT controls how the discrete solid angles in which the radiation field
		 * will be calculated are distributed.
		 *
		 * @return Angle increment. Default is 5.
		 */
		public int getAngleIncrement()
		{
			return d_angleIncrement;
		}

		public void setAngleIncrement(int angleIncrement)
		{
			d_angleIncrement = angleIncrement; changedEvt();
		}

		/**
		 * @return Returns true if extra fuel absorption/emission bands are to be
		 * 							included.  Default is false.
		 */
		public boolean isIncludeExtraFuelBands()
		{
			return d_includeExtraFuelBands;
		}

		public void setIncludeExtraFuelBands(boolean includeExtraFuelBands)
		{
			d_includeExtraFuelBands = includeExtraFuelBands; changedEvt();
		}

		/**
		 * The absorption coefficient of the gray gas in m^(-1).  Note that this is only used if
		 * the NON_GRAY_GAS_ASSUMPTION is set to false.  Default is 0.0.
		 *
		 * @return The absorption coefficient of the gray gas.
		 */
		public UnitDouble getConstAbsorptionCoef()
		{
			return d_constAbsorptionCoef;
		}

		public void setConstAbsorptionCoef(UnitDouble constAbsorptionCoef)
		{
			d_constAbsorptionCoef = constAbsorptionCoef; changedEvt();
		}

		/**
		 * @return Returns the number of polar angles used in solving the radiation transport
		 *         equation. Default is 15.
		 */
		public int getNumPolarAngles()
		{
			return d_numPolarAngles;
		}


		public void setNumPolarAngles(int numPolarAngles)
		{
			d_numPolarAngles = numPolarAngles; changedEvt();
		}


		/**
		 * @return Number of solid angles. Default is 100.
		 */
		public int getNumSolidAngles()
		{
			return d_numSolidAngles;
		}


		public void setNumSolidAngles(int numSolidAngles)
		{
			d_numSolidAngles = numSolidAngles; changedEvt();
		}

		/**
		 * Specifies the mean beam length (i.e. distance for a radiation ray to travel).
		 *
		 * @return The mean beam length (i.e. distance for a radiation ray to travel). Default is
		 *         null indicating FDS should determine the beam length.
		 */
		public UnitDouble getRadCalcPathLen()
		{
			return d_radCalcPathLen;
		}

		public void setRadCalcPathLen(UnitDouble radCalcPathLen)
		{
			d_radCalcPathLen = radCalcPathLen; changedEvt();
		}

		/**
		 * Indicates the fraction of the total heat release rate that is lost to radiation.  Default
		 * value is 0.35.
		 *
		 * @return The fraction of the total heat release rate that is lost to radiation.
		 */
		public double getRadiativeLossFraction()
		{
			return d_radiativeLossFraction;
		}
		public void setRadiativeLossFraction(double radLossFraction)
		{
			d_radiativeLossFraction = radLossFraction; changedEvt();
		}

		/** The temperature at which the post-flashover radiative heat flux
		 * is prescribed.
		 *
		 * @return The temperature at which the post-flashover radiative heat flux is prescribed.
		 */
		public UnitDouble getAssumedRadSourceTemp() { return d_assumedRadSourceTemp; }
		public void setAssumedRadSourceTemp(UnitDouble radSourceTemp)
		{
			d_assumedRadSourceTemp = radSourceTemp; changedEvt();
		}


		/**
		 * Sets how often the radiation transport equation is updated in a given simulation.
		 */
		public void setTimeStepInc(int timeStepInc)
		{
		  	d_timeStepInc = timeStepInc; changedEvt();
		}

		/**
		 * Indicates how often the radiation transport equation is updated. Default is 3.
		 *
		 * @return The radiation time step increment.
		 */
		public int getTimeStepInc()
		{
			return d_timeStepInc;
		}


		/**
		 * Indicates that the effect of CO2 and H2O are to be considered in the radiation
		 * calculations.
		 *
		 * @return Determine whether to use the nongray gas assumption.  Default is false.
		 */
		public boolean isNonGrayGasAssumption()
		{
			return d_nonGrayGasAssumption;
		}

		public void setNonGrayGasAssumption(boolean nonGrayGasAssumption)
		{
			d_nonGrayGasAssumption = nonGrayGasAssumption; changedEvt();
		}


    }


	public static class FileOutput extends APyroObject implements Serializable,
	IDirectDependent
	{
		static final long serialVersionUID = 1L;

        /** Inclusive bounds */
		public static final UnitDoubleVR TIME_RANGE_FILE_OUT = 
															UnitDoubleVR.above(0.0, SIUS.getInstance().getTimeUnit(), true);
        public static final IntVR NUM_FRAMES_RANGE = IntVR.above(1, true);

        private boolean d_limitCSVColumns;
		private UnitDouble d_dtBoundaryFile;
		private UnitDouble d_dtDeviceFiles;
		private UnitDouble d_dtHeatReleaseRateFiles;
		private UnitDouble d_dtIsofFiles;
		private UnitDouble d_dtParticleFiles;
		private UnitDouble d_dtProfileDumpInterval;
		private UnitDouble d_dtRestartFile;
		private UnitDouble d_dtSliceFiles;
		private int d_numOutputFrames;
		private boolean d_visualize3dSmoke;
		private IQuantity d_smokeQuantity;
		/** @deprecated This is only kept around for reading old files */
		@Deprecated
		private ExSpec d_smokeSpec;
		private boolean d_writeSpeciesMassFile;
		private UnitDouble d_dtMassFiles;
		private boolean d_writePlot3dXYZFile;
		private UnitDouble d_dtPlot3dFile;


		public FileOutput()
		{
			d_limitCSVColumns = true;
			d_dtDeviceFiles = null;
			d_dtSliceFiles = null;
			d_dtIsofFiles = null;
			d_dtBoundaryFile = null;
			d_dtProfileDumpInterval = null;
			d_dtHeatReleaseRateFiles = null;
			d_dtRestartFile = new UnitDouble(300.0, SI.SECOND);
			d_dtParticleFiles = null;
			d_numOutputFrames = 1000;
			d_visualize3dSmoke = true;
			d_smokeQuantity = null;
			d_writeSpeciesMassFile = false;
			d_dtMassFiles = null;
			d_writePlot3dXYZFile = false;
			d_dtPlot3dFile = null;
		}

		@Override
		public Object clone()
		{
			return super.clone();
		}

		@Override
		public boolean isMixFracOnly()
		{
			// With no smoke quantity, this object never forces mix-fraction-only mode.
			return d_smokeQuantity != null
				? d_smokeQuantity.get().mixFracOnly : false;
		}


		/**
		 * Whether to limit the columns written to CSV output (default true)
		 */
		public boolean isLimitCSVColumns() { return d_limitCSVColumns; }
		public void setLimitCSVColumns(boolean limitCSVColumns)
		{
			d_limitCSVColumns = limitCSVColumns; changedEvt();
		}


		/**
		 * @return The time interval between successive writes of the boundary
		 * files, or null if not specified.
		 */
		public UnitDouble getDtBoundaryFile() { return d_dtBoundaryFile; }

		public void setDtBoundaryFile(UnitDouble dtBinaryFile)
		{
			d_dtBoundaryFile = dtBinaryFile; changedEvt();
		}

		public UnitDouble getDtDeviceFiles() { return d_dtDeviceFiles; }
		public void setDtDeviceFiles(UnitDouble dtDeviceFiles)
		{
			d_dtDeviceFiles = dtDeviceFiles; changedEvt();
		}

		/**
		 * @return The time interval to accumulate chemical species and heat
		 * release rate quantities such as MLRPUA and RHRPUA for.
		 */
		public UnitDouble getDtHeatReleaseRateFiles() { return d_dtHeatReleaseRateFiles; }
		public void setDtHeatReleaseRateFiles(UnitDouble dtHeatReleaseRateFiles)
		{
			d_dtHeatReleaseRateFiles = dtHeatReleaseRateFiles; changedEvt();
		}

		/**
		 * @return The time interval between successive writes of data to the
		 * geometry files used for rendering isosurfaces in Smokeview.
		 */
		public UnitDouble getDtIsofFiles() { return d_dtIsofFiles; }
		public void setDtIsofFiles(UnitDouble dtIsofFiles)
		{
			d_dtIsofFiles = dtIsofFiles; changedEvt();
		}

		/**
		 * @return The time interval between successive writes of data to the
		 * particle file associated with liquid droplets and other particles
		 * such as embers.
		 */
		public UnitDouble getDtParticleFiles() { return d_dtParticleFiles; }
		public void setDtParticleFiles(UnitDouble dtParticleFiles)
		{
			d_dtParticleFiles = dtParticleFiles; changedEvt();
		}

	    /**
	     * @return Restart time
	     */
		public UnitDouble getDtRestartFile() { return d_dtRestartFile; }
		public void setDtRestartFile(UnitDouble dtRestartFile)
		{
			d_dtRestartFile = dtRestartFile; changedEvt();
		}

		/**
		 * @return The time interval between successive writes of the slice
		 * file, which is used for two-dimensional slice viewing in smokeview.
		 */
		public UnitDouble getDtSliceFiles() { return d_dtSliceFiles; }
		public void setDtSliceFiles(UnitDouble dtSliceFiles)
		{
			d_dtSliceFiles = dtSliceFiles; changedEvt();
		}

		/**
		 * @return The time interval between successive writes of the mass
		 * files, or null if not specified.
		 */
		public UnitDouble getDtMassFiles() { return d_dtMassFiles; }
		public void setDtMassFiles(UnitDouble dtMassFiles)
		{
			d_dtMassFiles = dtMassFiles; changedEvt();
		}

		public UnitDouble getDtPlot3dFile() { return d_dtPlot3dFile; }
		public void setDtPlot3dFile(UnitDouble dtPlot3dFile)
		{
			d_dtPlot3dFile = dtPlot3dFile; changedEvt();
		}


	    /**
	     * The interval that time profile file dumps will be printed
	     *
	     * @return The time interval between which profile output will be recorded, null = never dump
	     */
	    public UnitDouble getDtProfileDumpInterval() { return d_dtProfileDumpInterval; }
	    public void setDtProfileDumpInterval(UnitDouble dtProfileDumpInterval)
	    {
	    	d_dtProfileDumpInterval = dtProfileDumpInterval; changedEvt();
	    }



	    /**
		 * @return The number of equally spaced dump times to be written into
		 * the output files.
		 */
		public int getNumOutputFrames() { return d_numOutputFrames; }

		public void setNumOutputFrames(int numOutputFrames)
		{
			d_numOutputFrames = numOutputFrames; changedEvt();
		}

		public boolean isVisualize3dSmoke() { return d_visualize3dSmoke; }

		public void setVisualize3dSmoke(boolean visualize3dSmoke)
		{
			d_visualize3dSmoke = visualize3dSmoke; changedEvt();
		}


		/** The measure whose value is used to render 3d smoke, or null
		 * if no measure should be rendered.
		 *
		 * @return The measure used to represent the smoke
		 */
		public IQuantity getSmokeQuantity() { return d_smokeQuantity; }


		public void setSmokeQuantity(IQuantity msr)
		{
			d_smokeQuantity = msr; changedEvt();
		}
		
		public static boolean isValidSmokeQuantity(Quantity msr)
		{
			return QuantityUtil.isSpecMassFraction(msr);
		}
		
		public static IObjectFilter<Quantity> getSmokeQuantityFilter()
		{
			return new IObjectFilter<Quantity>()
			{
				@Override
				public boolean shouldFilter(Quantity o)
				{
					// The filter returns true for items to drop, so the result is the negation of
					// validity.
					return !isValidSmokeQuantity(o);
				}
			};
		}


		/** Converts a pre-28 file's d_smokeSpec to a measure */
		public void convertPre28SpecToQuantity()
		{
			// After conversion the legacy spec is cleared, so repeated calls do nothing and the
			// spec is not saved again.
			if (d_smokeSpec != null)
			{
				d_smokeQuantity = Quantity.SPEC_MASS_FRACTION.create(d_smokeSpec);
				d_smokeSpec = null;
			}
		}

		/** Whether to write the MASS FILES */
		public boolean isWriteSpeciesMassFile() { return d_writeSpeciesMassFile; }
		public void setWriteSpeciesMassFile(boolean writeSpeciesMassFile)
		{
			d_writeSpeciesMassFile = writeSpeciesMassFile; changedEvt();
		}

		/** Whether to write the plot3d files. */
		public boolean isWritePlot3dXYZFile() { return d_writePlot3dXYZFile; }
		public void setWritePlot3dXYZFile(boolean writePlot3dXYZFile)
		{
			d_writePlot3dXYZFile = writePlot3dXYZFile; changedEvt();
		}

		@Override
		public <T extends IPyroObject> void removeInvalidReplacements(
			T old, Set<T> objs)
		{
			// Replacement candidates are narrowed against the current smoke quantity. Only
			// quantities that pass isValidSmokeQuantity can survive.
			SmokeQuantReplacer repl = new SmokeQuantReplacer(getDomain());
			repl.removeInvalidReplacements(old, objs, d_smokeQuantity);
		}

		/** Replaces the smoke quantity if it refers to the old object. */
		@Override
		public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
		{
			SmokeQuantReplacer repl = new SmokeQuantReplacer(getDomain());
			return repl.taskReplaceDep(old, replacement, d_smokeQuantity);
		}

		/** Takes weak dependencies on measures */
		@Override
		public void takeDepSnapshot(DepList deps)
		{
			// The link is weak, so deleting the referenced quantity does not block on this object.
			// QuantityUtil receives the field even when it is null.
			QuantityUtil.takeDepSnapshot(deps, DLink.WEAK, d_smokeQuantity);
		}


		private class SmokeQuantReplacer extends QuantityReplacer
		{
			public SmokeQuantReplacer(PyroMod domain) { super(domain); }

			@Override
			protected boolean canReplaceQuant(IQuantity old, IQuantity repl)
			{
				// A replacement is allowed only if it is a species mass fraction. The old quantity
				// is not examined.
				return isValidSmokeQuantity(repl.get());
			}


			@Override
			protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr)
			{
				return new AReplaceRefTask<IQuantity>(oldMsr, newMsr)
				{
					@Override
					protected void set(IQuantity obj)
					{
						// Routing through setSmokeQuantity means both run and undo fire
						// changedEvt.
						setSmokeQuantity(obj);
					}
				};
			}
		}

    }



	public static class Particles extends APyroObject implements Serializable
	{
		static final long serialVersionUID = 1L;

        /**
         * This is exclusive, so the maximum particle count must be at least 1.
         */
        public static final IntVR MAX_PARTICLES_PER_MESH = IntVR.above(0, false);

        private boolean d_porousFloor;
		private boolean d_allowUndersideDroplets;
    	private int d_maxParticlesPerMesh;

        public Particles()
        {
        	d_porousFloor = true;
        	d_allowUndersideDroplets = false;
			d_maxParticlesPerMesh = 500000;
        }

        @Override
        public Object clone()
        {
        	return super.clone();
        }


		/**
		 * Controls the flow of liquid droplets across solid surfaces.
		 *
		 * @return Determines whether liquid droplets move across solid surfaces.
		 * Default is true.
		 */
		public boolean isPourousFloor() { return d_porousFloor; }
		public void setPourousFloor(boolean porousFloor)
		{
			d_porousFloor = porousFloor; changedEvt();
		}

		public boolean getAllowUndersideDroplets() { return d_allowUndersideDroplets; }
		public void setAllowUndersideDroplets(boolean allowUndersideDroplets)
		{
			d_allowUndersideDroplets = allowUndersideDroplets; changedEvt();
		}

		/**
		 * @return The maximum number of particles any mesh may contain.
		 */
		public int getMaxParticlesPerMesh() { return d_maxParticlesPerMesh; }

		public void setMaxParticlesPerMesh(int max)
		{
			d_maxParticlesPerMesh = max; changedEvt();
		}
    }


	/** Fields that control less common things */
	public static class Misc extends APyroObject implements IDirectDependent, Serializable
	{
		static final long serialVersionUID = 1L;

		private String d_backgroundSpecies;
		private Surface d_surfDefault;
		private UnitPoint3D d_textureOrigin;
		private boolean d_predictCOProd;
		private boolean d_forceMixFrac;
		private Map<String, Object> d_evacProps;

		/** This flag isn't saved. */
		private transient boolean d_resume = false;

		public Misc(SurfaceManager surfMgr)
		{
			d_backgroundSpecies = ExSpecList.Predefined.AIR.getName();
			// The surface manager must already hold the predefined INERT surface, and the same
			// lookup seeds EVAC_SURF_DEFAULT.
			d_surfDefault = surfMgr.get(PredefSurf.INERT.name());
			d_textureOrigin = Geometry.UP3D_ZERO;
			d_predictCOProd = false;
			d_forceMixFrac = true;
			initEvacProps(surfMgr);
		}

		@Override
		public Object clone()
		{
			Misc clone = (Misc)super.clone();
			// The map is copied so that setEvacProp on the clone leaves the original alone. The
			// Surface and other values stay shared between the two.
			clone.d_evacProps = new HashMap<String, Object>(d_evacProps);
			return clone;
		}

		/** Resets the evac properties to their defaults. */
		public void initEvacProps(SurfaceManager surfMgr)
		{
			d_evacProps = new HashMap<String, Object>();
			d_evacProps.put("EVACUATION_MC_MODE", false);
			// The values are boxed Integer and Boolean objects, so callers of getEvacProp must
			// cast to match.
			d_evacProps.put("PRESSURE_ITERATIONS", 50);
			d_evacProps.put("TIME_ITERATIONS", 50);
			d_evacProps.put("EVAC_SURF_DEFAULT", surfMgr.get(PredefSurf.INERT.name()));
		}


		/** Sets the resume flag to val. */
		public void setResume(boolean val) { d_resume  = val; }
		/**
		 * @return Returns the current value of the resume flag and sets it to
		 * false.
		 */
		public boolean getAndClearResume()
		{
			boolean resume = d_resume;
			d_resume = false;
			return resume;
		}

		@Override
		public void takeDepSnapshot(DepList deps)
		{
			// The default surface is a required dependency. The evac default surface is only weak
			// and may be null if the property was removed or never set.
			Surface evacSurf = (Surface)getEvacProp("EVAC_SURF_DEFAULT");
			deps.add(DLink.REQUIRED, d_surfDefault);
			deps.add(DLink.WEAK, evacSurf);
		}

		@Override
		public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
		{
			// Either reference, or both, may point at the replaced object. One task is built for
			// each match and combined when both apply. With no match, EmptyTask is returned rather
			// than null.
			Task
				t1 = old == getSurfDefault()
					? taskSetSurfDefault((Surface)replacement)
					: null,
				t2 = old == getEvacProp("EVAC_SURF_DEFAULT")
					? new AUndoableTask()
						{
							@Override
							public void run() { setEvacProp("EVAC_SURF_DEFAULT", replacement); }
							@Override
							public void undo() { setEvacProp("EVAC_SURF_DEFAULT", old); }
						}
					: null;
			
			if (t1 != null && t2 != null)
			{
				CompositeTask t = new CompositeTask(getDomain());
				t.addTask(t1);
				t.addTask(t2);
				return t;
			}
			else if (t1 != null) return t1;
			else if (t2 != null) return t2;
			else return EmptyTask.INSTANCE;
		}

		public boolean getForceMixFracFlag() { return d_forceMixFrac; }
		public void setForceMixFracFlag(boolean force)
		{
			d_forceMixFrac = force; changedEvt();
		}


		public boolean predictCOProd() { return d_predictCOProd; }
		public Task taskSetPredictCOProd(boolean bool)
		{
			// The task captures the current value at creation time, and that is the value undo
			// restores. The task must be created just before it is run.
			return new AReplaceRefTask<Boolean>(d_predictCOProd, bool)
			{
				@Override
				protected void set(Boolean obj)
				{
					d_predictCOProd = obj; changedEvt();
				}
			};
		}


		public String getBackgroundSpecies() { return d_backgroundSpecies; }
		public Task taskSetBackgroundSpecies(String bgSpec)
		{
			// The current name is captured when the task is built, for undo, as in
			// taskSetPredictCOProd.
			return new AReplaceRefTask<String>(d_backgroundSpecies, bgSpec)
			{
				@Override
				protected void set(String obj)
				{
					d_backgroundSpecies = obj; changedEvt();
				}
			};
		}

		public Surface getSurfDefault() { return d_surfDefault; }
		public void setSurfDefault(Surface surfDefault)
		{
			d_surfDefault = surfDefault; changedEvt();
		}


		/**
		 * @param key The name of the property to set.
		 * @param o The value of the property.
		 */
		public void setEvacProp(String key, Object o)
		{
			// The comparison is by reference, like Time.setEvacProp, so only the identical
			// instance is skipped.
			if (d_evacProps.get(key) != o)
			{
				d_evacProps.put(key, o); changedEvt();
			}
		}

		/**
		 * @param key The name of the property to get.
		 * @return The value of the property.  You need to cast the object to the
		 *		correct type.
		 */
		public Object getEvacProp(String key)
		{
			return d_evacProps.get(key);
		}

		/**
		 * @return All evac properties. The map keys are property names, and the
		 *		values are the values of those properties.
		 */
		public Map<String, Object> getEvacProps()
		{
			// This is the live map, and direct edits skip changedEvt.
			return d_evacProps;
		}

		@Override
		public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
		{
			// Only Surface objects can replace the default or evac surfaces, so every other type
			// is removed from the candidates.
			Util.removeAllNotOfType(objs, Surface.class);
		}

		public Task taskSetSurfDefault(Surface surfDefault)
		{
			// The surface in place when the task is created is what undo restores, and set goes
			// through setSurfDefault so changedEvt fires.
			return new AReplaceRefTask<Surface>(d_surfDefault, surfDefault)
			{
				@Override
				protected void set(Surface obj) { setSurfDefault(obj); }
			};
		}


		public UnitPoint3D getTextureOrigin() { return d_textureOrigin; }
		public void setTextureOrigin(UnitPoint3D textureOrigin)
		{
			d_textureOrigin = textureOrigin; changedEvt();
		}
	}



	private String d_jobTitle;
	private Time d_time;
	private Calculations d_calcs;
	private Environment d_env;
	private RadiationTransport d_radi;
	private FileOutput d_fileOutput;
	private Particles d_particles;
	/** These hold miscellaneous other fields */
	private Misc d_misc;
	@SkipDep private Pers d_persGlobals;
	/** Parameters of the TIME, DUMP, RADI and MISC records that have not been
	 * explicitly modeled, editable via the advanced editor and saved to file */
	private Map<String, CustomFDSProps> d_customProps;

	public SimParams(SurfaceManager surfMgr)
	{
		// The job title starts empty rather than null, so getJobTitle never returns null for a new
		// model.
		d_jobTitle = "";
		d_time = new Time();
		d_calcs = new Calculations();
		d_env = new Environment();
		d_radi = new RadiationTransport();
		d_fileOutput = new FileOutput();
		d_particles = new Particles();
		d_misc = new Misc(surfMgr);
		d_persGlobals = initPers();
		// Every constructor path and readObject ensure the map exists with the four record keys.
		d_customProps = createCustomPropsMap();
	}

	/** Creates the map of custom props that sim-params uses.
	 *
	 * @return never null
	 */
	private static Map<String, CustomFDSProps> createCustomPropsMap()
	{
		// A LinkedHashMap keeps the record types in the fixed order TIME, DUMP, RADI, MISC.
		// getCustomFDSTypes then iterates them in that order.
		Map<String, CustomFDSProps> props
			= new LinkedHashMap<String, CustomFDSProps>();
		props.put("TIME", new CustomFDSProps());
		props.put("DUMP", new CustomFDSProps());
		props.put("RADI", new CustomFDSProps());
		props.put("MISC", new CustomFDSProps());
		return props;
	}

	/** @return The record types that can be edited. */
	public Set<String> getCustomFDSTypes() { return d_customProps.keySet(); }
	/**
	 * @param recordType Value must exist.
	 * @return never null
	 */
	public CustomFDSProps getCustomFDSProps(String recordType)
	{
		return d_customProps.get(recordType);
	}

	public void setCustomFDSProps(String recordType, CustomFDSProps props)
	{
		// Only the four record types created in createCustomPropsMap may be set. With assertions
		// disabled, an unknown key would be added silently.
		assert d_customProps.containsKey(recordType);
		d_customProps.put(recordType, props);
		changedEvt();
	}



	@Override
	protected void addToDomain(PyroMod domain, IPyroObject parent)
	{
		// The parent is registered first, then each group is attached with this as its parent, so
		// their change events and getDomain calls resolve.
		super.addToDomain(domain, parent);

		d_time.setDomain(domain, this);
		d_calcs.setDomain(domain, this);
		d_env.setDomain(domain, this);
		d_radi.setDomain(domain, this);
		d_fileOutput.setDomain(domain, this);
		d_particles.setDomain(domain, this);
		d_misc.setDomain(domain, this);
		d_persGlobals.setDomain(domain, this);
	}

	/**
	 * @param obj the Object with which to compare.
	 * @return True if the given object are equivalent to this one.
	 */
	@Override
    public boolean equals(Object obj)
	{
		// Two SimParams are equal when all groups and the custom props match. The job title is not
		// compared.
		if (!(obj instanceof SimParams))
			return false;

		SimParams params = (SimParams)obj;

		// If every field is the same, then the objects are the same.
		return params.d_time.equals(d_time)
		&&	 params.d_calcs.equals(d_calcs)
		&&	 params.d_env.equals(d_env)
		&&	 params.d_radi.equals(d_radi)
		&&	 params.d_fileOutput.equals(d_fileOutput)
		&&	 params.d_particles.equals(d_particles)
		&&	 params.d_misc.equals(d_misc)
		&&	 params.d_persGlobals.equals(d_persGlobals)
		&&	 params.d_customProps.equals(d_customProps);
	}


	/**
	 * Overridden to make a deep copy.
	 */
	@Override
    public Object clone()
	{
		// Every nested parameter group is cloned explicitly, so the copy can be edited without
		// firing changes on, or altering, the original's groups.
		SimParams sp = (SimParams)super.clone();
		sp.d_time = (Time)d_time.clone();
		sp.d_calcs = (Calculations)d_calcs.clone();
		sp.d_env = (Environment)d_env.clone();
		sp.d_radi = (RadiationTransport)d_radi.clone();
		sp.d_fileOutput = (FileOutput)d_fileOutput.clone();
		sp.d_particles = (Particles)d_particles.clone();
		sp.d_misc = (Misc)d_misc.clone();
		sp.d_persGlobals = (Pers)d_persGlobals.clone();

		// The map is new and keeps the same key order, but the CustomFDSProps values are the same
		// instances as in the original.
		sp.d_customProps = new LinkedHashMap<String, CustomFDSProps>();
		sp.d_customProps.putAll(d_customProps);

		return sp;
	}



	private static Pers initPers()
	{
		return new Pers("globals");
	}


	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		// Files older than version 31 carry no usable person globals, so a fresh "globals" Pers
		// replaces whatever defaultReadObject left in the field.
		if (EltaBexObjectInputStream.getVersion(in) < 31)
		{
			d_persGlobals = initPers();
		}
		// Streams written without the custom-props field leave it null after defaultReadObject. It
		// is rebuilt here so getCustomFDSProps can keep its never-null contract.
		if (d_customProps == null)
			d_customProps = createCustomPropsMap();
	}



	/**
	 * @return The job title.
	 */
	public String getJobTitle() { return d_jobTitle; }
	public void setJobTitle(String title) { d_jobTitle = title; changedEvt(); }

	public Time getTime() { return d_time; }

	/**
	 * @return A summary of relevant calculation parameters.
	 */
	public Calculations getCalculations() { return d_calcs; }

	public Environment getEnvironment() { return d_env; }

	/**
	 * @return The radiation transport equation parameters
	 */
	public RadiationTransport getRadiTransport() { return d_radi; }

	/**
	 * @return Model parameters regarding output quantities such as slice,
	 * boundary, and particle files .
	 */
	public FileOutput getFileOutput() { return d_fileOutput; }

	/**
	 * @return Parameters that control what particles will do/look like.
	 */
	public Particles getParticles() { return d_particles; }

	/**
	 * @return Fields that control less common things.
	 */
	public Misc getMisc() { return d_misc; }

	public Pers getPersGlobals() { return d_persGlobals; }


	@Override
	public boolean isMixFracOnly()
	{
		// Any single parameter group that requires mix-fraction-only mode makes the whole set
		// require it.
		return d_calcs.isMixFracOnly()
			|| d_env.isMixFracOnly()
			|| d_fileOutput.isMixFracOnly()
			|| d_misc.isMixFracOnly()
			|| d_particles.isMixFracOnly()
			|| d_radi.isMixFracOnly()
			|| d_time.isMixFracOnly();
	}

}
