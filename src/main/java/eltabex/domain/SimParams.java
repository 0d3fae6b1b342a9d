/*
 * Holds a model's simulation parameters as one root object. The root owns a fixed set of parameter
 * groups: time, calculation, environment, radiation, file output, particles, zones, miscellaneous,
 * OpenMP, wind, global persistent properties, and a map of custom FDS properties keyed by record
 * type. Each group is an APyroObject, and most of its setters store a value and then call
 * changedEvt. The root passes domain membership down to every group and clones every group when it
 * is cloned. Each readObject checks the stream version to upgrade fields from older streams, and
 * the root's readObject also moves retired environment fields into the Wind property set.
 */
package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.evac.Pers;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.FractionalRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.geom.Geometry;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.treeview.TVEntryPoint;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/** Simulation parameters */
public class SimParams extends APyroObject implements ICustomFDSPropsContainer {
    
    static final long serialVersionUID = 1L;
    
    private String d_jobTitle = "";
    
    // primary group
    private Time d_time = new Time();           /** &TIME params */
    /**
     * Groups that need no arguments are built by these field initializers, while d_misc, d_openMp
     * and d_wind are left to the constructor. Deserialization does not run field initializers, so
     * readObject must rebuild any group that an older stream does not contain.
     */
    private Calculations d_calcs = new Calculations(); /** &MISC params */
    private Environment d_env = new Environment();   /** &MISC params */
    private RadiationTransport d_radi = new RadiationTransport();
    private FileOutput d_fileOutput = new FileOutput();
    private Particles d_particles = new Particles();
    private Zones d_zones = new Zones();
    private Misc d_misc;
    private OpenMp d_openMp;
    private Wind d_wind;
    
    // pers
    @SkipDep
    private Pers d_persGlobals;

    // custom props
    private Map<String, CustomFDSProps> d_customProps;

    /** Time parameters */
    public static class Time extends APyroObject implements Serializable {
        
        /**
         * Each setter stores its value and calls changedEvt, and none of them checks
         * TIME_STEP_RANGE or WALL_INC_RANGE. Those ranges are public so that callers can validate
         * input against them before setting a value.
         */
        static final long serialVersionUID = 1L;
        
        public static final UnitDoubleVR TIME_STEP_RANGE = 
            UnitDoubleVR.above(0, SIUS.getInstance().getTimeUnit(), false);
        
        public static final IntVR WALL_INC_RANGE = IntVR.above(1, true);
        
        /**
         * This default is held per instance as its own object, and the constructor points
         * d_stopTime at that same object. isStopTimeDefault compares with Objects.equals, so a
         * stop time replaced by an equal value still counts as the default.
         */
        private final UnitDouble d_defaultStopTime = new UnitDouble(0.001, SI.SECOND);
        
        private UnitDouble d_startTime;	            // Start time, default: t=0
        private UnitDouble d_stopTime;	            // Stop time, default: t=1ms
        private UnitDouble d_dt = null;			            // Time step, default: automatic
        @Deprecated
        private UnitDouble d_dtHvac = null;
        private int d_wallIncrement;
        private boolean d_lockTimeStep;
        private boolean d_restrictTimeStep;
        
        @Deprecated
        private Map<String, Object> d_evacProps;
        
        /** Create a set of FDS time parameters with default values. */
        public Time() {
            d_startTime = new UnitDouble(0.0, SI.SECOND);
            d_stopTime = d_defaultStopTime;
            d_lockTimeStep = false;
            d_restrictTimeStep = true;
            d_wallIncrement = 2;
            d_evacProps = initEvacProps();
        }
        
        @Override
        public Object clone() {
            Time clone = (Time) super.clone();
            // The copy gets its own HashMap, so a put on one object does not show in the other.
            // The stored values themselves are shared between the two maps.
            clone.d_evacProps = new HashMap<String, Object>(d_evacProps);
            return clone;
        }
        
        /**
         * Returns a new mutable map on every call, so the constructor and readObject never share
         * one instance. Both seeded entries are in seconds: 0.01 for the flow field step and 0.05
         * for the steady state step.
         */
        public static Map<String, Object> initEvacProps() {
            Map<String, Object> evacProps = new HashMap<String, Object>();
            evacProps.put("EVAC_DT_FLOWFIELD", new UnitDouble(0.01, SI.SECOND));
            evacProps.put("EVAC_DT_STEADY_STATE", new UnitDouble(0.05, SI.SECOND));
            return evacProps;
        }
        
        private void readObject(ObjectInputStream in) 
        throws IOException, ClassNotFoundException {
            // The default read comes first so that the patches below overwrite only what older
            // streams lack. These checks run only when the stream is an EltaBexObjectInputStream,
            // so a plain ObjectInputStream keeps exactly the values it read.
            in.defaultReadObject();
            
            // Example: a version 30 stream gets restrictTimeStep set to true, fresh evacuation
            // defaults, and a null HVAC step. A version 50 stream only has d_dtHvac cleared, and
            // version 86 or later is left untouched.
            if (in instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream)in).getVersion() < 31) {
                d_restrictTimeStep = true;
                d_evacProps = initEvacProps();
            }
            if (in instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream)in).getVersion() < 86) {
                d_dtHvac = null;
            }
        }
        
        /** Set the values that lock and restrict time steps. */
        public void setTimeStepLocks(boolean lock, boolean restrict) {
            // Both flags change together, and one change event covers both of them.
            d_lockTimeStep = lock;
            d_restrictTimeStep = restrict;
            changedEvt();
        }
        
        /** If time steps are locked, then the time steps should not be
         * changed. */
        public boolean lockTimeSteps() {
            return d_lockTimeStep;
        }
        
        /** If time steps are restricted, then they should be limited to 
         * be within set limits. */
        public boolean restrictTimeSteps() {
            return d_restrictTimeStep;
        }
        
        public int getWallIncrement() { return d_wallIncrement; }
        public void setWallIncrement(int wallIncrement) { 
            d_wallIncrement = wallIncrement;
            changedEvt();
        }
        
        public UnitDouble getStartTime() { return d_startTime; }
        public void setStartTime(UnitDouble startTime) { 
            d_startTime = startTime;
            changedEvt();
        }
        
        public UnitDouble getStopTime() { return d_stopTime; }
        public void setStopTime(UnitDouble stopTime) { 
            d_stopTime = stopTime;
            changedEvt();
        }
        
        public boolean isStopTimeDefault() {
            // Returns true right after construction because both fields refer to the same object.
            // After setStopTime with a different value it returns false, unless UnitDouble.equals
            // judges the new value equal to 0.001 s.
            return Objects.equals(d_stopTime, d_defaultStopTime);
        }
        
        public UnitDouble getInitTimeStep() { return d_dt; }
        public void setInitTimeStep(UnitDouble timeStep) { 
            d_dt = timeStep;
            changedEvt();
        }
        
        @Deprecated
        public UnitDouble getHvacTimeStep() { return d_dtHvac; }
        
        @Deprecated
        public void setHvacTimeStep(UnitDouble timeStep) { 
            d_dtHvac = timeStep;
            changedEvt();
        }
        
        public void setEvacProps(Map<String, Object> props) {
            // The reference is stored as given. Later edits made through the caller's map show up
            // here, and this setter raises no change event.
            d_evacProps = props;
        }
        
        public void setEvacProp(String key, Object prop) {
            // Compares by reference, not by equals. Setting the same object again is skipped with
            // no event, but an equal yet distinct object, such as a new UnitDouble with the same
            // value, is stored and fires changedEvt. A missing key reads as null, so any non-null
            // value for a new key is added.
            if (d_evacProps.get(key) != prop) {
                d_evacProps.put(key, prop);
                changedEvt();
            }
        }
        
        public Object getEvacProp(String key) {
            return d_evacProps.get(key);
        }
        
        public Map<String, Object> getEvacProps() {
            // Returns the live map, not a copy. Puts made through it bypass setEvacProp and raise
            // no change event.
            return d_evacProps;
        }
        
        // You can change time parameters without checking properties.
        public boolean isEquiv(Object obj) {
            return this == obj;
        }
    }
    
    /** Calculation parameters */
    public static class Calculations extends APyroObject implements Serializable {
        
        /**
         * Holds the simulation mode, the baroclinic choice, CFL and VN limits, and the turbulence
         * constants. readObject converts the older boolean flags into the two enum fields.
         */
        static final long serialVersionUID = 1L;
        
        /**
         * Each constant bundles settings for one mode. The constructor takes its arguments in a
         * different order from the field declarations: cflVelNorm comes before checkVN, and
         * projection comes last. For example, SVLES reads as baroclinic false, clfVelNorm 3,
         * checkVN false, constSpecHeatRatio true, maxPressureIter 3 and projection false.
         */
        public enum SimulationMode {
            DNS("DNS", Intl.intl("Direct Numerical"), true, 1, true, false, 10, true),
            LES("LES", Intl.intl("Large-Eddy"), true, 2, true, false, 10, true),
            VLES("VLES", Intl.intl("Very Large-Eddy"), true, 0, true, false, 10, false),
            SVLES("SVLES", Intl.intl("Simple Very Large-Eddy"), false, 3, false, true, 3, false);
            
            public final String simpleName;
            public final String detailName;
            public final boolean baroclinic;
            public final boolean checkVN;
            public final boolean constSpecHeatRatio;
            public final boolean projection;
            public final int clfVelNorm;
            public final int maxPressureIter;
            
            SimulationMode(
                    String simpleName,
                    String detailName,
                    boolean baroclinic,
                    int cflVelNorm,
                    boolean checkVN,
                    boolean constSpecHeatRatio,
                    int maxPressureIter,
                    boolean projection) {
                this.simpleName = simpleName;
                this.detailName = detailName;
                this.baroclinic = baroclinic;
                this.clfVelNorm = cflVelNorm;
                this.checkVN = checkVN;
                this.constSpecHeatRatio = constSpecHeatRatio;
                this.maxPressureIter = maxPressureIter;
                this.projection = projection;
            }
            
            public String getDisplayName() {
                // Puts the detail name before the simple name in parentheses. If the localized
                // pattern is left as "%s (%s)", LES shows as "Large-Eddy (LES)".
                return String.format(Intl.intl("%s (%s)"), detailName, simpleName);
            }
        }
        
        public enum BaroclinicState {
            AUTO(Intl.intl("AUTO")),
            TRUE(Intl.intl("TRUE")),
            FALSE(Intl.intl("FALSE"));
            
            public final String displayName;
            BaroclinicState(String displayName) {
                this.displayName = displayName;
            }
            
            public boolean getFDSRepresentation(SimulationMode mode) {
                // TRUE and FALSE override the mode, while AUTO falls back to the mode's baroclinic
                // flag. So AUTO gives true under DNS, LES and VLES, and false under SVLES.
                if (this.equals(TRUE)) return true;
                if (this.equals(FALSE)) return false;
                return mode.baroclinic;
            }
        }
        
        public static final DoubleVR SC_RANGE = DoubleVR.UNBOUNDED;
        public static final DoubleVR PR_RANGE = DoubleVR.UNBOUNDED;
        public static final DoubleVR CSMAG_RANGE = DoubleVR.UNBOUNDED;
        
        /**
         * A new object starts as VLES with AUTO, which getFDSRepresentation resolves to true
         * because VLES sets baroclinic to true.
         */
        private SimulationMode d_simMode = SimulationMode.VLES;
        private BaroclinicState d_baroclinic = BaroclinicState.AUTO;
        /**
         * These are the lower and upper ends of the CFL and VN ranges. setCflRange and setVnRange
         * store both ends exactly as given.
         */
        private double d_cflMin = 0.8;                      
        private double d_cflMax = 1.0;
        private double d_vnMin = 0.8;
        private double d_vnMax = 1.0;
        private double d_csmag = 0.2;           // LES Smagorinsky Constant: 0.2
        private double d_prandtlNum = 0.5;	    // Turbulent Prandtl Number: 0.5
        private double d_schmidtNum = 0.5;	    // Turbulent Schmidt Number: 0.5
		private double d_initUnmixedFraction = 1.0;	    // Initial Unmixed Fraction: 1.0

        @Deprecated
        private boolean d_calcDNS;
        @Deprecated
        private boolean d_correctBaroclinicTorque = true;
        
        public Calculations() {
            d_calcDNS = false;
        }
        
        private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
            stream.defaultReadObject();
            // Streams of any other type stop right after the default read, keeping the raw field
            // values.
            if (!(stream instanceof EltaBexObjectInputStream)) return;
            EltaBexObjectInputStream ps = (EltaBexObjectInputStream)stream;
            if (ps.getVersion() < 55) {
                d_initUnmixedFraction = 1.0;
            }
            // For versions below 123, the two deprecated flags decide the mode. If d_calcDNS is
            // true the result is DNS with AUTO. Otherwise the mode is VLES, with AUTO when
            // d_correctBaroclinicTorque is true and FALSE when it is false. For example, a version
            // 120 stream with both flags false loads as VLES with baroclinic FALSE.
            if (ps.getVersion() < 123) {
                if (d_calcDNS) {
                    d_simMode = SimulationMode.DNS;
                    d_baroclinic = BaroclinicState.AUTO;
                } else {
                    d_simMode = SimulationMode.VLES;
                    if (d_correctBaroclinicTorque) {
                        d_baroclinic = BaroclinicState.AUTO;
                    } else {
                        d_baroclinic = BaroclinicState.FALSE;
                    }
                }
            }
        }

        public Object clone() { return super.clone(); }

        @Deprecated
        public boolean calcDNS() { return d_calcDNS; }

        @Deprecated
        public void setCalcDNS(boolean calcDNS) { 
            d_calcDNS = calcDNS;
            changedEvt();
        }
        
        public SimulationMode getSimMode() { return d_simMode; }
        public void setSimMode(SimulationMode mode) {
            d_simMode = mode;
        }
        
        public double[] getCflRange() {
            // Returns a new two-element array with the minimum at index 0 and the maximum at index
            // 1. Writing to the array does not change these fields, and getVnRange works the same
            // way.
            return new double[] {d_cflMin, d_cflMax};
        }
        public void setCflRange(double cflMin, double cflMax) {
            d_cflMin = cflMin;
            d_cflMax = cflMax;
            changedEvt();
        }
        
        public BaroclinicState getBaroclinicState() {
            return d_baroclinic;
        }
        public void setBaroclinicState(BaroclinicState baroclinic) {
            d_baroclinic = baroclinic;
            changedEvt();
        }
        
        @Deprecated
        public boolean isCorrectBaroclinicTorque() {
            return d_correctBaroclinicTorque;
        }
        
        @Deprecated
        public void setCorrectBaroclinicTorque(boolean correctBaroclinicTorque) { 
            d_correctBaroclinicTorque = correctBaroclinicTorque; 
            changedEvt();
        }
        
        public double getCsmag() { return d_csmag; }
        public void setCsmag(double csmag) { 
            d_csmag = csmag;
            changedEvt();
        }
        
        public double getPrandtlNum() { return d_prandtlNum; }
        public void setPrandtlNum(double prandtlNum) { 
            d_prandtlNum = prandtlNum;
            changedEvt();
        }
        
        public double getSchmidtNum() { return d_schmidtNum; }
        public void setSchmidtNum(double schmidtNum) { 
            d_schmidtNum = schmidtNum;
            changedEvt();
        }
		
        public double getInitUnmixedFraction() { return d_initUnmixedFraction; }
        public void setInitUnmixedFraction(double initUnmixedFraction) { 
            d_initUnmixedFraction = initUnmixedFraction;
            changedEvt();
        }
        
        public double[] getVnRange() {
            return new double[] {d_vnMin, d_vnMax};
        }
        public void setVnRange(double vnMin, double vnMax) {
            d_vnMin = vnMin;
            d_vnMax = vnMax;
            changedEvt();
        }
        
        // You can change calculation parameters without checking properties.
        public boolean isEquiv(Object obj) {
            return this == obj;
        }
    }
    
    /** Miscellaneous environmental parameters */
    public static class Environment extends APyroObject implements Serializable {
        
        /**
         * The public ranges allow humidity from 0 to 100 percent, and pressure and temperature
         * from 0 upward. The setters in this class store values without consulting these ranges.
         */
        static final long serialVersionUID = 1L;
        
        public static final UnitDoubleVR RELATIVE_HUMIDITY_RANGE = UnitDoubleVR.between(0.0, 100.0, NonSI.PERCENT, true, true);
        public static final UnitDoubleVR AMBIENT_PRESSURE_RANGE = UnitDoubleVR.above(0, SI.PASCAL, true);
        public static final UnitDoubleVR TEMPERATURE_RANGE = UnitDoubleVR.above(0, SI.KELVIN, true);

        /**
         * These profiles are shared statics, one per axis. X and Y start at 0 and Z at -9.81 in
         * the ACCEL unit, and every new Environment takes getDefault() from its axis profile.
         */
        public static final VariantProfile GRAVX_PROFILE = newGravProfile(0);
        public static final VariantProfile GRAVY_PROFILE = newGravProfile(0);
        public static final VariantProfile GRAVZ_PROFILE = newGravProfile(-9.81);
         
        /**
         * Kept as a plain double in percent. getRelHumidity wraps it in a new UnitDouble on every
         * call, and setRelHumidity converts the argument to percent before storing it, so 40
         * percent is stored as 40.0.
         */
        private double d_relHumidity = 40.0;
        private UnitDouble d_ambTemp;	            // Ambient Temperature: 20 deg C
        private UnitDouble d_ambPressure;	        // Ambient Pressure: 101325 Pa
        private UnitDouble d_ambMFO2;	      // Ambient Oxygen            (default 0.232378)
        private UnitDouble d_ambMFCO2;       // Ambient Carbon Dioxide    (default 0.000595)
        
        /**
         * This field and d_groundLevel are read only when loading. SimParams.readObject copies a
         * non-null lapse rate into Wind.LAPSE_RATE for streams below version 113, copies a
         * non-null ground level into Wind.GROUND_LEVEL below version 146, and nulls each field
         * afterwards.
         */
        @Deprecated
        private UnitDouble d_atmLapseRate;          // Atmospheric lapse rate (C/m)
        @Deprecated
        private UnitDouble d_groundLevel;           // Elevation of the ground
        
        private UnitDouble d_maxVis;	            // Maximum visibility
        private double d_visFactor;	                // Extinction coefficient multiplier in 
                                                    //   visibility formula
					    
        private Variant d_gravityX;
        private Variant d_gravityY;
        private Variant d_gravityZ;
        
        /**
         * SimParams.readObject moves a non-zero value into the Wind U0, V0 and W0 components for
         * streams below version 113. It then sets this field to null whether or not the value was
         * moved.
         */
        @Deprecated
        private UnitPoint3D d_ambVel;               // use Wind object now instead

        
        /** Creates default miscellaneous environmental parameters. */
        public Environment() {
            // The defaults take their temperature, mass fraction and length units from the SIUS
            // instance, while pressure is given directly in pascals.
            SIUS si = SIUS.getInstance();
            d_ambTemp = new UnitDouble(20.0, si.getTempUnit());
            d_ambPressure = new UnitDouble(101325.0, SI.PASCAL);
            
            // For FDS standard air:
            d_ambMFO2 = new UnitDouble(0.232378, si.getMassFractionUnit());
            d_ambMFCO2 = new UnitDouble(0.000595, si.getMassFractionUnit());
            
            d_maxVis = new UnitDouble(30.0, si.getLengthUnit());
            d_visFactor = 3;
            
            d_gravityX = GRAVX_PROFILE.getDefault();
            d_gravityY = GRAVY_PROFILE.getDefault();
            d_gravityZ = GRAVZ_PROFILE.getDefault();
        }
       
        private static VariantProfile newGravProfile(double initVal) {
            // Builds a profile with two choices: a constant in ACCEL units starting at initVal,
            // and a table ramp whose inputs are time and x position. The Variant returned by
            // getDefault on this profile is what the constructor stores.
            return new VariantProfile(
                new ConstProfile(
                    Intl.intl("Constant"),
                    UnitSystem.ACCEL,
                    SIUS.newud(initVal, UnitSystem.ACCEL)),
                new DefRampProfile(
                    Intl.intl("From Table"),
                    UnitSystem.ACCEL,
                    new DefRampProfile.Input[] { DefRampProfile.Input.TIME, DefRampProfile.Input.XPOS }));
        }
        
        public Object clone() {
            return super.clone();
        }
        
        public UnitDouble getRelHumidity() { return new UnitDouble(d_relHumidity, NonSI.PERCENT); }
        public void setRelHumidity(UnitDouble relHumidity) {
            d_relHumidity = relHumidity.get(NonSI.PERCENT);
            changedEvt();
        }
        
        public void setGravityAccel(Variant xVar, Variant yVar, Variant zVar) {
            // All three axes are replaced together under a single change event.
            d_gravityX = xVar;
            d_gravityY = yVar;
            d_gravityZ = zVar;
            changedEvt();
        }
        public Variant getGravityX() { return d_gravityX; }
        public Variant getGravityY() { return d_gravityY; }
        public Variant getGravityZ() { return d_gravityZ; }
        
        public UnitDouble getAmbPressure() { return d_ambPressure; }
        public void setAmbPressure(UnitDouble ambPressure) {
            d_ambPressure = ambPressure;
            changedEvt();
        }
        
        public UnitDouble getAmbTemp() { return d_ambTemp; }
        public void setAmbTemp(UnitDouble ambTemp) { 
            d_ambTemp = ambTemp;
            changedEvt();
        }
        
        public UnitDouble getAmbMFO2() { return d_ambMFO2; }
        public void setAmbMFO2(UnitDouble ambMFO2) { d_ambMFO2 = ambMFO2; }
        
        public UnitDouble getAmbMFCO2() { return d_ambMFCO2; }
        public void setAmbMFCO2(UnitDouble ambMFCO2) { d_ambMFCO2 = ambMFCO2; }
        
        public UnitDouble getMaxVisibility() { return d_maxVis; }
        public void setMaxVisibility(UnitDouble maxVis) { d_maxVis = maxVis; }
        
        public double getVisibilityFactor() { return d_visFactor; } 
        public void setVisibilityFactor(double visFactor) { d_visFactor = visFactor; }
        
        // You can change environmental parameters without checking properties.
        public boolean isEquiv(Object obj) {
            return this == obj;
        }
    }
    
    /** RadiationTransport */
    public static class RadiationTransport extends APyroObject implements Serializable {
        
        /**
         * Unlike most of the groups in this file, this one compares by value. Both isEquiv and
         * equals check the same nine fields and leave out d_radiativeLossFraction.
         */
        static final long serialVersionUID = 1L;
        
        /**
         * These public ranges are for callers to check against. The setters below accept any
         * value.
         */
        public static final UnitDoubleVR TEMPERATURE_RANGE = UnitDoubleVR.above(0, SI.KELVIN, true);
        public static final IntVR ANGLE_NUM_RANGE = IntVR.above(0, true);
        public static final IntVR TIME_STEP_RANGE = IntVR.above(1, true);
        public static final IntVR ANGLE_INCREMENT_RANGE = IntVR.above(1, true);
        public static final DoubleVR RADIATIVE_FRACTION_RANGE = DoubleVR.between(0, 1, true, true);
        
        private boolean d_radiationOn = true;           // Default is on: ON/OFF
        private int d_angleIncrement = 5;               // Increment between angles that are solved for
        private UnitDouble d_constAbsorptionCoef = new UnitDouble(0.0, SI.METER.pow(-1));
        private int d_numPolarAngles = 15;              // Number of polar angles. Default: 15
        private int d_numSolidAngles = 100;              // Number of solid angles. Default: 100
        private UnitDouble d_radCalcPathLen = new UnitDouble(0.1, SI.METER);
        private UnitDouble d_assumedRadSourceTemp;
        private int d_timeStepInc;			// Time step increment for source term: Default 3. 
        private boolean d_nonGrayGasAssumption;

        @Deprecated
        private double d_radiativeLossFraction = 0.35;
        
        public RadiationTransport() {
            d_assumedRadSourceTemp = new UnitDouble(900.0, SI.CELSIUS);
            d_timeStepInc = 3;
            d_nonGrayGasAssumption = false;
        }
        
        public Object clone() {
            return super.clone();
        }
        
        public boolean isEquiv(Object obj) {
            if (!(obj instanceof RadiationTransport)) return false;
            RadiationTransport radi = (RadiationTransport)obj;
            // Returns true only when all nine fields match, and stops at the first difference.
            return d_radiationOn == radi.d_radiationOn &&
                   d_angleIncrement == radi.d_angleIncrement &&
                   d_constAbsorptionCoef.equals(radi.d_constAbsorptionCoef) &&
                   d_numPolarAngles == radi.d_numPolarAngles &&
                   d_numSolidAngles == radi.d_numSolidAngles &&
                   theUtil.equal(d_radCalcPathLen, radi.d_radCalcPathLen) &&
                   theUtil.equal(d_assumedRadSourceTemp, radi.d_assumedRadSourceTemp) &&
                   d_timeStepInc == radi.d_timeStepInc &&
                   d_nonGrayGasAssumption == radi.d_nonGrayGasAssumption;
        }
        
        /** Compares radiation transport props. */
        public boolean equals(Object obj) {
            if (!(obj instanceof RadiationTransport)) return false;
            RadiationTransport radi = (RadiationTransport)obj;
            return d_radiationOn == radi.d_radiationOn &&
                   d_angleIncrement == radi.d_angleIncrement &&
                   d_constAbsorptionCoef.equals(radi.d_constAbsorptionCoef) &&
                   d_numPolarAngles == radi.d_numPolarAngles &&
                   d_numSolidAngles == radi.d_numSolidAngles &&
                   theUtil.equal(d_radCalcPathLen, radi.d_radCalcPathLen) &&
                   theUtil.equal(d_assumedRadSourceTemp, radi.d_assumedRadSourceTemp) &&
                   d_timeStepInc == radi.d_timeStepInc &&
                   d_nonGrayGasAssumption == radi.d_nonGrayGasAssumption;
            
        }
        
        private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
        {
            // The default read comes first so that the null check below sees the stream's value. A
            // stream without this field leaves it null, because field initializers do not run on
            // deserialization.
            in.defaultReadObject();
            
            // Fill in a missing radCalcPathLen with the default.
            if (d_radCalcPathLen == null) {
                d_radCalcPathLen = new UnitDouble(0.1, SI.METER);
            }
        }
        
        public boolean isRadiationOn() { return d_radiationOn; }
        public void setRadiationOn(boolean radiationOn) { 
            d_radiationOn = radiationOn; 
            changedEvt();
        }
        
        public int getAngleIncrement() { return d_angleIncrement; }
        public void setAngleIncrement(int angleIncrement) { 
            d_angleIncrement = angleIncrement; 
            changedEvt();
        }
        
        public UnitDouble getConstAbsorptionCoef() { return d_constAbsorptionCoef; }
        public void setConstAbsorptionCoef(UnitDouble constAbsorptionCoef) { 
            d_constAbsorptionCoef = constAbsorptionCoef; 
            changedEvt();
        }
        
        public int getNumPolarAngles() { return d_numPolarAngles; }
        public void setNumPolarAngles(int numPolarAngles) { 
            d_numPolarAngles = numPolarAngles; 
            changedEvt();
        }
        
        public int getNumSolidAngles() { return d_numSolidAngles; }
        public void setNumSolidAngles(int numSolidAngles) {
            d_numSolidAngles = numSolidAngles; 
            changedEvt();
        }
        
        public UnitDouble getRadCalcPathLen() { return d_radCalcPathLen; }
        public void setRadCalcPathLen(UnitDouble radCalcPathLen) {
            d_radCalcPathLen = radCalcPathLen; 
            changedEvt();
        }
        
        @Deprecated
        public double getRadiativeLossFraction() { return d_radiativeLossFraction; }
        
        @Deprecated
        public void setRadiativeLossFraction(double radiativeLossFraction) {
            d_radiativeLossFraction = radiativeLossFraction;
            changedEvt();
        }
        
        public UnitDouble getAssumedRadSourceTemp() { return d_assumedRadSourceTemp; }
        public void setAssumedRadSourceTemp(UnitDouble assumedRadSourceTemp) {
            d_assumedRadSourceTemp = assumedRadSourceTemp;
            changedEvt();
        }
        
        public int getTimeStepInc() { return d_timeStepInc; }
        public void setTimeStepInc(int timeStepInc) {
            d_timeStepInc = timeStepInc; 
            changedEvt();
        }
        
        public boolean isNonGrayGasAssumption() { return d_nonGrayGasAssumption; }
        public void setNonGrayGasAssumption(boolean nonGrayGasAssumption) {
            d_nonGrayGasAssumption = nonGrayGasAssumption;
            changedEvt();
        }
    }
    
    /**
     * Holds output intervals and flags, and is a direct dependent of the quantity chosen for 3D
     * smoke. takeDepSnapshot records that quantity as a weak link. removeInvalidReplacements and
     * taskReplaceDep both delegate to a SmokeQuantReplacer, so only quantities that pass
     * isValidSmokeQuantity can take its place.
     */
    public static class FileOutput extends APyroObject implements Serializable, IDirectDependent {
        
        static final long serialVersionUID = 1L;
        
        public static final UnitDoubleVR TIME_RANGE_FILE_OUT = UnitDoubleVR.above(0, SIUS.getInstance().getTimeUnit(), true);
        public static final IntVR NUM_FRAMES_RANGE = IntVR.above(1, true);
        
        /**
         * A null interval means no value has been set. Only the restart interval (300 s) and the
         * 3D slice interval (0.25 s) start with values.
         */
        private boolean d_suppressDiagnostics = false;
        private boolean d_limitCSVColumns = false;
        private UnitDouble d_dtBoundaryFile = null;
        private UnitDouble d_dtDeviceFiles = null;
        private UnitDouble d_dtHeatReleaseRateFiles = null;
        private UnitDouble d_dtIsofFiles = null;
        private UnitDouble d_dtParticleFiles = null;
        private UnitDouble d_dtProfileDumpInterval;
        private UnitDouble d_dtRestartFile = new UnitDouble(300, SI.SECOND);
        private UnitDouble d_dtSliceFiles = null;
        private UnitDouble d_dtSlice3dFiles = new UnitDouble(0.25, SI.SECOND);
        private int d_numOutputFrames;
        private boolean d_visualize3dSmoke;
        private IQuantity d_smokeQuantity;
        private boolean d_hrrGasOnly;
        private boolean d_writeSpeciesMassFile;
        
        /**
         * Read from older streams only. convertPre28SpecToQuantity turns it into d_smokeQuantity
         * and then clears it.
         */
        @Deprecated
        private ExSpec d_smokeSpec;

        private UnitDouble d_dtMassFiles = null;
        private UnitDouble d_dtPlot3dFile = null;
        private UnitDouble d_dtHvacOutFile = null;
        
        public FileOutput() {
            d_dtProfileDumpInterval = null;
            d_numOutputFrames = 1000;
            d_visualize3dSmoke = true;
            d_smokeQuantity = null;
            d_writeSpeciesMassFile = false;
            d_hrrGasOnly = false;
            
        }

        public Object clone() { return super.clone(); }

        public boolean isSuppressDiagnostics() { return d_suppressDiagnostics; }
        public void setSuppressDiagnostics(boolean suppress) { 
            d_suppressDiagnostics = suppress;
            changedEvt();
        }

        public boolean isLimitCSVColumns() { return d_limitCSVColumns; }
        public void setLimitCSVColumns(boolean limitCSVColumns) {
            d_limitCSVColumns = limitCSVColumns;
            changedEvt();
        }

        public boolean isHrrGasOnly() { return d_hrrGasOnly; }
        public void setHrrGasOnly(boolean hrrGasOnly) {
            d_hrrGasOnly = hrrGasOnly;
            changedEvt();
        }
        

        public UnitDouble getDtBoundaryFile() { return d_dtBoundaryFile; }
        public void setDtBoundaryFile(UnitDouble dtBoundaryFile) {
            d_dtBoundaryFile = dtBoundaryFile;
            changedEvt();
        }

        public UnitDouble getDtDeviceFiles() { return d_dtDeviceFiles; }
        public void setDtDeviceFiles(UnitDouble dtDeviceFiles) {
            d_dtDeviceFiles = dtDeviceFiles; 
            changedEvt();
        }
        
        public UnitDouble getDtHeatReleaseRateFiles() { return d_dtHeatReleaseRateFiles; }
        public void setDtHeatReleaseRateFiles(UnitDouble dtHeatReleaseRateFiles) {
            d_dtHeatReleaseRateFiles = dtHeatReleaseRateFiles;
            changedEvt();
        }

        public UnitDouble getDtIsofFiles() { return d_dtIsofFiles; }
        public void setDtIsofFiles(UnitDouble dtIsofFiles) {
            d_dtIsofFiles = dtIsofFiles; 
            changedEvt();
        }
        
        public UnitDouble getDtParticleFiles() { return d_dtParticleFiles; }
        public void setDtParticleFiles(UnitDouble dtParticleFiles) {
            d_dtParticleFiles = dtParticleFiles;
            changedEvt();
        }

        public UnitDouble getDtRestartFile() { return d_dtRestartFile; }
        public void setDtRestartFile(UnitDouble dtRestartFile) {
            d_dtRestartFile = dtRestartFile;
            changedEvt();
        }

        public UnitDouble getDtSliceFiles() { return d_dtSliceFiles; }
        public void setDtSliceFiles(UnitDouble dtSliceFiles) {
            d_dtSliceFiles = dtSliceFiles; 
            changedEvt();
        }
        
        public UnitDouble getDtSlice3dFiles() { return d_dtSlice3dFiles; }
        public void setDtSlice3dFiles(UnitDouble dtSlice3dFiles) { 
            d_dtSlice3dFiles = dtSlice3dFiles;
            changedEvt();
        }
        
        public UnitDouble getDtMassFiles() {
            return d_dtMassFiles;
        }
        
        public void setDtMassFiles(UnitDouble dtMassFiles) {
            d_dtMassFiles = dtMassFiles;
            changedEvt();
        }
        
        public UnitDouble getDtPlot3dFile() {
            return d_dtPlot3dFile;
        }
        
        public void setDtPlot3dFile(UnitDouble dtPlot3dFile) {
            d_dtPlot3dFile = dtPlot3dFile;
            changedEvt();
        }
        
        public UnitDouble getDtHvacOutFile() {
            return d_dtHvacOutFile;
        }
        
        public void setDtHvacOutFile(UnitDouble dtHvacOutFile) {
            d_dtHvacOutFile = dtHvacOutFile;
            changedEvt();
        }
        
        public UnitDouble getDtProfileDumpInterval() { return d_dtProfileDumpInterval; }
        public void setDtProfileDumpInterval(UnitDouble dtProfileDumpInterval) {
            d_dtProfileDumpInterval = dtProfileDumpInterval;
            changedEvt();
        }
        
        public int getNumOutputFrames() { return d_numOutputFrames; }
        public void setNumOutputFrames(int numOutputFrames) {
            d_numOutputFrames = numOutputFrames;
            changedEvt();
        }

        public boolean isVisualize3dSmoke() { return d_visualize3dSmoke; }
        public void setVisualize3dSmoke(boolean visualize3dSmoke) { 
            d_visualize3dSmoke = visualize3dSmoke; 
            changedEvt();
        }
        
        public IQuantity getSmokeQuantity() {
            return d_smokeQuantity;
        }
        public void setSmokeQuantity(IQuantity msr) {
            d_smokeQuantity = msr;
            changedEvt();
        }
        
        /** Determines if a quantity can be used as the 3d smoke quantity. */
        public static boolean isValidSmokeQuantity(Quantity q) {
            // All three tests must pass: the quantity must be a species quantity, must be of gas
            // type, and must be able to output as a one-dimensional device value. Failing any one
            // of them rejects the quantity.
            return QuantityUtil.isSpeciesQuantity(q) &&
                   QuantityUtil.isOneOf(q, QuantityType.GAS) &&
                   QuantityUtil.canOutputAll(q, QuantityOutput.DEVICE_1D);
        }
        
        public static Predicate<Quantity> getSmokeQuantityFilter() {
            // Wraps the same test as a Predicate, so quantity lists can be filtered with it.
            return q -> isValidSmokeQuantity(q);
        }
        
        public void convertPre28SpecToQuantity() {
            // Wraps a leftover spec as a SPEC_MASS_FRACTION quantity and then clears the spec, so
            // a second call does nothing. When there is no spec, d_smokeQuantity stays as it is.
            // The field is assigned directly, so no change event is raised.
            if (d_smokeSpec != null) {
                d_smokeQuantity = Quantity.SPEC_MASS_FRACTION.create(d_smokeSpec);
                d_smokeSpec = null;
            }
        }

        public boolean isWriteSpeciesMassFile() { 
            return d_writeSpeciesMassFile;
        }
        public void setWriteSpeciesMassFile(boolean writeSpeciesMassFile) {
            d_writeSpeciesMassFile = writeSpeciesMassFile;
            changedEvt();
        }
        
        @Override
        public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
            // A new replacer is built for the current domain on each call. It is passed
            // d_smokeQuantity so it can judge the candidates against the quantity this object
            // holds.
            SmokeQuantReplacer repl = new SmokeQuantReplacer(getDomain());
            repl.removeInvalidReplacements(old, objs, d_smokeQuantity);
        }
        
        @Override
        public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
            SmokeQuantReplacer repl = new SmokeQuantReplacer(getDomain());
            return repl.taskReplaceDep(old, replacement, d_smokeQuantity);
        }
        
        @Override
        public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
            // A change inside the smoke quantity needs no action here, so an empty task is
            // returned.
            return EmptyTask.INSTANCE;
        }
        
        @Override
        public void takeDepSnapshot(DepList deps) {
            // A weak link, unlike Misc's required link to its default surface.
            QuantityUtil.takeDepSnapshot(deps, DLink.WEAK, d_smokeQuantity);
        }
        
        private class SmokeQuantReplacer extends QuantityReplacer {
            public SmokeQuantReplacer(PyroMod domain) {
                super(domain);
            }
            @Override
            protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {
                // Ignores the old quantity and accepts the replacement only if the quantity it
                // wraps passes isValidSmokeQuantity.
                return isValidSmokeQuantity(repl.get());
            }
            @Override
            protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
                // The task receives the old and new quantity and writes through setSmokeQuantity,
                // so every write it makes raises a change event.
                return new AReplaceRefTask<IQuantity>(oldMsr, newMsr) {
                    @Override
                    protected void set(IQuantity obj) {
                        setSmokeQuantity(obj);
                    }
                };
            }
        }
        
        private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            // Resets diagnostic suppression to false for streams below version 86, and only for
            // EltaBexObjectInputStream.
            if (in instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream)in).getVersion() < 86) {
                d_suppressDiagnostics = false;
            }
        }

        // You can change file output parameters without checking properties.
        public boolean isEquiv(Object obj) {
            return this == obj;
        }
    }
    
    public static class Particles extends APyroObject implements Serializable {
        
        static final long serialVersionUID = 1L;
        
        /**
         * This range is for callers to check against. setMaxParticlesPerMesh stores any int, and
         * the default is 500000.
         */
        public static final IntVR MAX_PARTICLES_PER_MESH = IntVR.above(0, false);
        
        private boolean d_porousFloor = true;            // Default is true.
        private boolean d_allowUndersideDroplets = false;
        private int d_maxParticlesPerMesh = 500000;
        
        public Object clone() { return super.clone(); }

        public boolean isPourousFloor() { return d_porousFloor; }
        public void setPourousFloor(boolean pourousFloor) {
            d_porousFloor = pourousFloor;
            changedEvt();
        }

        public boolean getAllowUndersideDroplets() { return d_allowUndersideDroplets; }
        /**
         * allowUndersideDroplets: can droplets stick to the underside of
         * horizontal surfaces?
         */
        public void setAllowUndersideDroplets(boolean allowUndersideDroplets) {
            d_allowUndersideDroplets = allowUndersideDroplets;
            changedEvt();
        }

        public int getMaxParticlesPerMesh() { return d_maxParticlesPerMesh; }
        public void setMaxParticlesPerMesh(int maxParticlesPerMesh) {
            d_maxParticlesPerMesh = maxParticlesPerMesh;
            changedEvt();
        }

        // You can change particle parameters without checking properties.
        public boolean isEquiv(Object obj) {
            return this == obj;
        }
    }
    
    public static class Zones extends APyroObject implements Serializable {
        static final long serialVersionUID = 1L;
        
        /**
         * Pressure zones are on and the minimum volume is 0 m³ by default. SimParams.readObject
         * replaces this whole group with a fresh Zones for streams below version 157.
         */
        public static final UnitDoubleVR MINIMUM_ZONE_VOLUME = UnitDoubleVR.above(0, SI.METER.pow(3), true);
        
        private boolean d_noPressureZones = false;
        private UnitDouble d_minZoneVolume = new UnitDouble(0.0, SI.METER.pow(3));
        
        @Override
        public Object clone() {
            return super.clone();
        }
        
        /** Setting this flag to true turns off pressure zones. */
        public boolean getNoPressureZones() {
            return d_noPressureZones;
        }
        public void setNoPressureZones(boolean noPressureZones) {
            d_noPressureZones = noPressureZones;
            changedEvt();
        }
        
        public UnitDouble getMinimumZoneVolume() {
            return d_minZoneVolume;
        }
        public void setMinimumZoneVolume(UnitDouble minimumZoneVolume) {
            d_minZoneVolume = minimumZoneVolume;
            changedEvt();
        }

        public boolean isEquiv(Object obj) {
            return this == obj;
        }
    }
    
    /** Miscellaneous simulation parameters. */
    public static class Misc extends APyroObject implements IDirectDependent, Serializable {
        
        /**
         * Holds the default surface, the surface manager, texture origin, suppression mode,
         * neighbor distance and evacuation settings. It depends on two surfaces: d_surfDefault as
         * a required link, and the EVAC_SURF_DEFAULT entry of d_evacProps as a weak link.
         * taskReplaceDep swaps either one or both.
         */
        static final long serialVersionUID = 1L;

        /** Is suppression on? */
        public static enum SUPPRESSION {
            AUTO(Intl.intl("Auto")),
            TRUE(Intl.intl("True")),
            FALSE(Intl.intl("False"));
            
            public final String dispName;
            
            SUPPRESSION(String dispName) {
                this.dispName = dispName;
            }
        }
        
        /**
         * Both setSurfDefault overloads dereference d_surfManager, so it must be set before either
         * is called. setSurfaceManager replaces it without touching d_surfDefault.
         */
        private Surface d_surfDefault;
        private SurfaceManager d_surfManager;
        private UnitPoint3D d_textureOrigin;
        private UnitDouble d_neighborSeparationDistance;
        private SUPPRESSION d_suppression;
        private boolean d_predictCOProd;
        
        /** Resume from the last restart file. */
        private transient boolean d_resume = false;
        
        @Deprecated
        private boolean d_forceMixFrac;
        
        @Deprecated
        private Map<String, Object> d_evacProps;
        
        static {
            // Runs once when Misc is first initialized, before any instance exists.
            TVEntryPoint.registerReferencedUpdateTypes(DefaultSurface.class);
        }
        
        /** Creates registered default miscellaneous parameters. */
        public Misc(SurfaceManager surfMgr) {
            // surfMgr must not be null: it is stored here, and it is asked for the INERT
            // predefined surface, which becomes both the default surface and, through
            // initEvacProps, the evacuation default surface.
            d_surfManager = surfMgr;
            d_surfDefault = surfMgr.get(PredefSurf.INERT);
            d_textureOrigin = Geometry.UP3D_ZERO;
            d_suppression = SUPPRESSION.AUTO;
            d_predictCOProd = false;
            d_neighborSeparationDistance = new UnitDouble(0.0, SI.METER);
            initEvacProps(surfMgr);
        }
        
        public Object clone() {
            Misc clone = (Misc)super.clone();
            // Gives the copy its own map, as Time.clone does, so evacuation edits on one object
            // stay separate from the other.
            clone.d_evacProps = new HashMap<String, Object>(d_evacProps);
            return clone;
        }
        
        public void initEvacProps(SurfaceManager surfMgr) {
            // Replaces the whole map with four new entries and drops any earlier entries. It
            // raises no change event.
            d_evacProps = new HashMap<String, Object>();
            d_evacProps.put("EVACUATION_MC_MODE", false);
            d_evacProps.put("EVAC_PRESSURE_ITERATIONS", 50);
            d_evacProps.put("EVAC_TIME_ITERATIONS", 50);
            d_evacProps.put("EVAC_SURF_DEFAULT", surfMgr.get(PredefSurf.INERT));
        }

        
        public void setResume(boolean val) {
            // d_resume is transient, so it is false after deserialization whatever value it held
            // when saved.
            d_resume = val;
        }
        
        public boolean getAndClearResume() {
            // Works as a one-shot read: it returns the flag and resets it, so a second call
            // returns false until setResume arms it again.
            boolean resume = d_resume;
            d_resume = false;
            return resume;
        }
        
        public void takeDepSnapshot(DepList deps) {
            // The cast assumes the map entry holds a Surface; a missing key yields null.
            Surface evacSurf = (Surface)getEvacProp("EVAC_SURF_DEFAULT");
            deps.add(DLink.REQUIRED, d_surfDefault);
            deps.add(DLink.WEAK, evacSurf);
        }
        
        public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
            // Builds at most two tasks. If old is the default surface, t1 replaces it through
            // taskSetSurfDefault. If old is the evacuation surface, t2 replaces it and its undo
            // puts old back. When the same surface fills both roles, both tasks run inside one
            // CompositeTask. When it fills neither, an EmptyTask is returned.
            Task t1 = (old == getSurfDefault()) ? taskSetSurfDefault((Surface)replacement) : null;

            Task t2 = (old == getEvacProp("EVAC_SURF_DEFAULT")) ? new AUndoableTask() {
                public void run() { setEvacProp("EVAC_SURF_DEFAULT", replacement); }
                public void undo() { setEvacProp("EVAC_SURF_DEFAULT", old); }
            } : null;

            if (t1 != null && t2 != null) {
                CompositeTask t = new CompositeTask(getDomain());
                t.addTask(t1); t.addTask(t2); return t;
            } else if (t1 != null)
                return t1;
            else if (t2 != null)
                return t2;
            else
                return EmptyTask.INSTANCE;
        }
        
        public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
            return EmptyTask.INSTANCE;
        }
        
        public boolean predictCOProd() { return d_predictCOProd; }

        public Surface getSurfDefault() { return d_surfDefault; }
        
        public void setSurfDefault(Surface surfDefault, DefaultSurface surfDefaultDefault) { 
            d_surfDefault = surfDefault;
            // The new surface is stored first so that restoreFrom reads it. The manager's default
            // surface object is then restored from it before the change event fires.
            d_surfManager.getDefaultSurfaceObj().restoreFrom(d_surfDefault);
            changedEvt();
        }
        
        public void setSurfaceManager(SurfaceManager surfaceManager) {
            d_surfManager = surfaceManager;
        }
        
        public void setSurfDefault(Surface surfDefault) { 
            d_surfDefault = surfDefault;
            d_surfManager.getDefaultSurfaceObj().restoreFrom(d_surfDefault);
            changedEvt();
        }
        
        public SUPPRESSION getSuppression() { return d_suppression; }
        public void setSuppression(SUPPRESSION suppress) { 
            d_suppression = suppress;
            changedEvt();
        }
        
        public UnitPoint3D getTextureOrigin() { return d_textureOrigin; }
        public void setTextureOrigin(UnitPoint3D textureOrigin) { 
            d_textureOrigin = textureOrigin;
            changedEvt();
        }
        
        public UnitDouble getNeighborSeparationDistance() { return d_neighborSeparationDistance; }
        public void setNeighborSeparationDistance(UnitDouble neighborSeparationDistance) {
            d_neighborSeparationDistance = neighborSeparationDistance;
            changedEvt();
        }
        
        public void setEvacProp(String key, Object value) {
            // Uses the same reference comparison as Time.setEvacProp: the same object is skipped,
            // while an equal but distinct value is stored and fires changedEvt.
            if (d_evacProps.get(key) != value) {
                d_evacProps.put(key, value);
                changedEvt();
            }
        }
        
        public Object getEvacProp(String key) {
            return d_evacProps.get(key);
        }

        @Override
        public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
            // Filters with Surface.class because both references taskReplaceDep can swap are
            // surfaces.
            Util.keepIfNullOr(objs, Surface.class);
        }
        
        public Task taskSetSurfDefault(final Surface surfDefault) {
            // The old value is taken from d_surfDefault when the task is built, not when it runs.
            // The task writes through setSurfDefault, so every write also refreshes the manager's
            // default surface object.
            return new AReplaceRefTask<Surface>(d_surfDefault, surfDefault) {
                protected void set(Surface obj) { setSurfDefault(obj); }
            };
        }
        
        private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            
            // For streams below version 118, suppression is set to AUTO. Then, for any version, a
            // missing neighbor distance is set to 0 m.
            if (EltaBexObjectInputStream.getVersion(in) < 118) {
                d_suppression = SUPPRESSION.AUTO;
            }
            if (d_neighborSeparationDistance == null) {
                d_neighborSeparationDistance = new UnitDouble(0.0, SI.METER);
            }
        }
        
        // You can change misc props without checking properties.
        public boolean isEquiv(Object obj) {
            return this == obj;
        }
    }
    
    /**
     * Each OpenMP value is paired with an on/off flag, and the values are kept as strings.
     */
    public static class OpenMp extends APyroObject implements Serializable {
        
        static final long serialVersionUID = 1L;
        
        private boolean d_ompNumThreadsFlag = true;
        private String d_ompNumThreads;
        private boolean d_ompNumThreadsMPIFlag;
        private String d_ompNumThreadsMPI;
        private boolean d_ompStacksizeFlag;
        private String d_ompStacksize;
        
        /** Create a set of parameters for running FDS with OpenMP. */
        public OpenMp() {
            //  Default value for d_ompNumThreads is half the number of processors, at most 4
            int nprocs = Runtime.getRuntime().availableProcessors();
            // Integer division halves the processor count, and the result is capped at 4. With 8
            // processors the default is 4, with 12 it is still 4, with 6 it is 3, and with 1 it is
            // 0.
            int ompDefault = Math.min(nprocs/2, 4);
            d_ompNumThreads = Integer.toString(ompDefault);
            
            d_ompNumThreadsMPIFlag = true;
            d_ompNumThreadsMPI = "1";
            d_ompStacksizeFlag = true;
            d_ompStacksize = "16M";
        }
        
        private void readObject(ObjectInputStream in) 
        throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
            
            // do some sanity checks in case of bad deserialization
            if (d_ompNumThreadsMPI == null) {
                // Restores the same "1" that the constructor uses.
                d_ompNumThreadsMPI = "1";
            }
        }
            
        public boolean getOmpNumThreadsFlag() { return d_ompNumThreadsFlag; }
        public void setOmpNumThreadsFlag(boolean flag) { 
            d_ompNumThreadsFlag = flag; 
            changedEvt();
        }
        
        public String getOmpNumThreads() { return d_ompNumThreads; }
        public void setOmpNumThreads(String value) { 
            d_ompNumThreads = value; 
            changedEvt();
        }

        public boolean getOmpNumThreadsMPIFlag() { return d_ompNumThreadsMPIFlag; }
        public void setOmpNumThreadsMPIFlag(boolean flag) { 
            d_ompNumThreadsMPIFlag = flag;
            changedEvt();
        }
        
        public String getOmpNumThreadsMPI() { return d_ompNumThreadsMPI; }
        public void setOmpNumThreadsMPI(String value) { 
            d_ompNumThreadsMPI = value; 
            changedEvt();
        }

        public boolean getOmpStacksizeFlag() { return d_ompStacksizeFlag; }
        public void setOmpStacksizeFlag(boolean flag) { 
            d_ompStacksizeFlag = flag;
            changedEvt();
        }
        
        public String getOmpStacksize() { return d_ompStacksize; }
        public void setOmpStacksize(String value) { 
            d_ompStacksize = value;
            changedEvt();
        }
            
        // You can change OpenMP props without checking properties.
        public boolean isEquiv(Object obj) {
            return this == obj;
        }
    }

    /** Create a set of FDS simulation parameters with default settings. */
    public SimParams(SurfaceManager surfMgr) {
        // Misc is built here rather than by a field initializer because it needs surfMgr. The
        // remaining groups are created with their defaults.
        d_misc = new Misc(surfMgr);
        d_persGlobals = initPers();
        d_openMp = new OpenMp();
        d_wind = new Wind();
        d_customProps = createCustomPropsMap();
    }
    
    private static Map<String, CustomFDSProps> createCustomPropsMap() {
        // A LinkedHashMap keeps the keys in insertion order, CLIP to WIND, and that order is what
        // getCustomFDSTypes reports. Every record type starts as CustomFDSProps.EMPTY.
        Map<String, CustomFDSProps> props = new LinkedHashMap<String, CustomFDSProps>();
        props.put("CLIP", CustomFDSProps.EMPTY);
        props.put("COMB", CustomFDSProps.EMPTY);
        props.put("DUMP", CustomFDSProps.EMPTY);
        props.put("MISC", CustomFDSProps.EMPTY);
        props.put("PRES", CustomFDSProps.EMPTY);
        props.put("RADI", CustomFDSProps.EMPTY);
        props.put("TIME", CustomFDSProps.EMPTY);
        props.put("WIND", CustomFDSProps.EMPTY);
        return props;
    }
    
    @Override
    public void getCustomFDSTypes(Collection<String> types) {
        // Adds the keys in map order. Keys that readObject adds to an older map come after the
        // keys already present.
        types.addAll(d_customProps.keySet());
    }
    
    @Override
    public CustomFDSProps getCustomFDSProps(String recordType) {
        return d_customProps.get(recordType);
    }
    
    @Override
    public void setCustomFDSProps(String recordType, CustomFDSProps props) {
        // The key check runs only when assertions are enabled. Without assertions, an unknown
        // record type is added as a new key.
        assert d_customProps.containsKey(recordType);
        d_customProps.put(recordType, props);
        changedEvt();
    }

    @Override
    protected void removeFromDomain(PyroMod domain) {
        // After the super call, each of the eleven groups is detached with a null domain and a
        // null parent. d_customProps holds no APyroObject of its own.
        super.removeFromDomain(domain);
        d_time.setDomain(null, null);
        d_calcs.setDomain(null, null);
        d_env.setDomain(null, null);
        d_radi.setDomain(null, null);
        d_fileOutput.setDomain(null, null);
        d_particles.setDomain(null, null);
        d_zones.setDomain(null, null);
        d_misc.setDomain(null, null);
        d_persGlobals.setDomain(null, null);
        d_openMp.setDomain(null, null);
        d_wind.setDomain(null, null);
    }
    
    @Override
    protected void addToDomain(PyroMod domain, IPyroObject parent) {
        // Each group is attached with this object as its parent, in the same order that
        // removeFromDomain detaches them.
        super.addToDomain(domain, parent);
        d_time.setDomain(domain, this);
        d_calcs.setDomain(domain, this);
        d_env.setDomain(domain, this);
        d_radi.setDomain(domain, this);
        d_fileOutput.setDomain(domain, this);
        d_particles.setDomain(domain, this);
        d_zones.setDomain(domain, this);
        d_misc.setDomain(domain, this);
        d_persGlobals.setDomain(domain, this);
        d_openMp.setDomain(domain, this);
        d_wind.setDomain(domain, this);
    }
    
    /** Compares simulation parameters. */
    public boolean equals(Object obj) {
        if (!(obj instanceof SimParams)) return false;
        SimParams params = (SimParams)obj;
        // Compares all eleven groups and then the custom property map, stopping at the first
        // mismatch. Each group's own equals decides its result, so Wind and RadiationTransport
        // compare by value.
        return params.d_time.equals(d_time) &&
               params.d_calcs.equals(d_calcs) &&
               params.d_env.equals(d_env) &&
               params.d_radi.equals(d_radi) &&
               params.d_fileOutput.equals(d_fileOutput) &&
               params.d_particles.equals(d_particles) &&
               params.d_zones.equals(d_zones) &&
               params.d_misc.equals(d_misc) &&
               params.d_openMp.equals(d_openMp) &&
               params.d_wind.equals(d_wind) &&
               params.d_persGlobals.equals(d_persGlobals) &&
               params.d_customProps.equals(d_customProps);
    }
    
    public boolean isEquiv(Object obj) {
        if (!(obj instanceof SimParams)) return false;
        SimParams params = (SimParams)obj;
        // Runs the same twelve comparisons as equals.
        return params.d_time.equals(d_time) &&
               params.d_calcs.equals(d_calcs) &&
               params.d_env.equals(d_env) &&
               params.d_radi.equals(d_radi) &&
               params.d_fileOutput.equals(d_fileOutput) &&
               params.d_particles.equals(d_particles) &&
               params.d_zones.equals(d_zones) &&
               params.d_misc.equals(d_misc) &&
               params.d_openMp.equals(d_openMp) &&
               params.d_wind.equals(d_wind) &&
               params.d_persGlobals.equals(d_persGlobals) &&
               params.d_customProps.equals(d_customProps);
    }
    
    /** Creates a copy of this simulation parameters object. */
    public Object clone() {
        // Each group is replaced by its own clone. Wind.clone returns a Wind, so no cast is needed
        // for it.
        SimParams sp = (SimParams)super.clone();
        sp.d_time = (Time)d_time.clone();
        sp.d_calcs = (Calculations)d_calcs.clone();
        sp.d_env = (Environment)d_env.clone();
        sp.d_radi = (RadiationTransport)d_radi.clone();
        sp.d_fileOutput = (FileOutput)d_fileOutput.clone();
        sp.d_particles = (Particles)d_particles.clone();
        sp.d_zones = (Zones)d_zones.clone();
        sp.d_misc = (Misc)d_misc.clone();
        sp.d_openMp = (OpenMp)d_openMp.clone();
        sp.d_wind = d_wind.clone();

        sp.d_persGlobals = (Pers)d_persGlobals.clone();
        // The map is rebuilt as a new LinkedHashMap, so the key order is kept and puts on the copy
        // stay separate. The CustomFDSProps values are shared.
        sp.d_customProps = new LinkedHashMap<String, CustomFDSProps>();
        sp.d_customProps.putAll(d_customProps);
        return sp;
    }
    
    private static Pers initPers() {
        return new Pers("globals");
    }
    
    public void clearPers() {
        d_persGlobals = initPers();
    }
    
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        
        // Each block below patches one change and runs only when the stream version is older than
        // its threshold. The blocks go from oldest to newest, so one old stream can pass through
        // several of them.
        if (EltaBexObjectInputStream.getVersion(in) < 31) {
            d_persGlobals = initPers();
        }
        
        if (EltaBexObjectInputStream.getVersion(in) < 61) {
            d_openMp = new OpenMp();
        }
        
        // The null check must come before the version puts below, or those puts would fail on a
        // stream that has no map. A map created here already contains all eight keys.
        if (d_customProps == null) {
            d_customProps = createCustomPropsMap();
        }
        if (EltaBexObjectInputStream.getVersion(in) < 98) {
            d_customProps.put("PRES", CustomFDSProps.EMPTY);
        }
        // Example: a version 100 stream skips the earlier blocks and enters here. It gets a fresh
        // Wind and a WIND key, has any non-zero ambient velocity and lapse rate moved into Wind,
        // then gains COMB and CLIP keys, has its ground level moved, and finally gets a fresh
        // Zones.
        if (EltaBexObjectInputStream.getVersion(in) < 113) {
            d_wind = new Wind();
            d_customProps.put("WIND", CustomFDSProps.EMPTY);
            
            UnitPoint3D ambVel = d_env.d_ambVel;
            // Only a non-zero velocity is moved. Its x, y and z components become U0, V0 and W0,
            // and the speed option switches to UV so that those components are the ones used.
            if (ambVel != null && !ambVel.equals(new UnitPoint3D(0.0, 0.0, 0.0, SIUS.unit(UnitSystem.VELOCITY)))) {
                d_wind.set(Wind.INITSPEEDOPT, Wind.InitSpeedOptions.UV);
                d_wind.set(Wind.U0, ambVel.xu());
                d_wind.set(Wind.V0, ambVel.yu());
                d_wind.set(Wind.W0, ambVel.zu());
            }
            d_env.d_ambVel = null;
            
            if (d_env.d_atmLapseRate != null) {
                d_wind.set(Wind.LAPSE_RATE, d_env.d_atmLapseRate);
                d_env.d_atmLapseRate = null;
            }
        }
        // For streams from version 113 up to 115, the Wind read from the stream is discarded and
        // replaced with defaults.
        if (EltaBexObjectInputStream.getVersion(in) >= 113 && EltaBexObjectInputStream.getVersion(in) < 116) {
            d_wind = new Wind();
        }
        if (EltaBexObjectInputStream.getVersion(in) < 124) {
            d_customProps.put("COMB", CustomFDSProps.EMPTY);
        }
        if (EltaBexObjectInputStream.getVersion(in) < 129) {
            d_customProps.put("CLIP", CustomFDSProps.EMPTY);
        }
        if (EltaBexObjectInputStream.getVersion(in) < 146) {
            // d_wind is not null here for any older version: it is either read from the stream or
            // created in one of the blocks above.
            if (d_env.d_groundLevel != null) {
                d_wind.set(Wind.GROUND_LEVEL, d_env.d_groundLevel);
                d_env.d_groundLevel = null;
            }
        }
        if (EltaBexObjectInputStream.getVersion(in) < 157) {
            d_zones = new Zones();
        }
        
    }
    
    public String getJobTitle() {
        return d_jobTitle;
    }
    public void setJobTitle(String title) {
        d_jobTitle = title;
        changedEvt();
    }
    
    /** Get simulation time params. */
    public Time getTime() { return d_time; }
    
    /** Get simulation calculation parameters. */
    public Calculations getCalculations() { return d_calcs; }
    
    /** Get environmental parameters. */
    public Environment getEnvironment() { return d_env; }
    
    /** Get radiation transport info. */
    public RadiationTransport getRadiTransport() { return d_radi; }

    /** Get file output info. */
    public FileOutput getFileOutput() { return d_fileOutput; }

    public Particles getParticles() { return d_particles; }
    
    public Zones getZones() { return d_zones; }
    
    /** Get miscellaneous parameters. */
    public Misc getMisc() { return d_misc; }
    
    /** Get global persistent properties. */
    public Pers getPersGlobals() { return d_persGlobals; }
    
    public OpenMp getOpenMp() { return d_openMp; }
    
    public Wind getWind() {
        return d_wind;
    }
    
    /**
     * Stores its settings in a PropertySet keyed by the public static Prop constants, not in
     * separate fields. Equality, copying and the default test all run over ALL_PROPS.
     */
    public static class Wind extends APyroObject implements Serializable {
        
        static final long serialVersionUID = 1L;

        /**
         * Each profile offers a Default choice or a Custom ramp. The ramp is unitless and driven
         * by time here, or by z position in the profile that follows.
         */
        private static final VariantProfile FRACTION_TIME_RAMP_PROFILE =
            new VariantProfile(
                new DefaultProfile(Intl.intl("Default")),
                new DefRampProfile(
                    Intl.intl("Custom"),
                    UnitSystem.UNITLESS,
                    new DefRampProfile.Input[] { DefRampProfile.Input.TIME }));
        
        private static final VariantProfile FRACTION_Z_RAMP_PROFILE =
            new VariantProfile(
                new DefaultProfile(Intl.intl("Default")),
                new DefRampProfile(
                    Intl.intl("Custom"),
                    UnitSystem.UNITLESS,
                    new DefRampProfile.Input[] { DefRampProfile.Input.ZPOS }));
        
        public static final VariantProfile DIRECTION_RAMP_PROFILE =
            new VariantProfile(
                new DefaultProfile(Intl.intl("Default")),
                new DefRampProfile(
                    Intl.intl("Custom"),
                    UnitSystem.ANGLE,
                    new DefRampProfile.Input[] { DefRampProfile.Input.TIME }));
        
        /**
         * These are aliases, not copies: the speed profiles and the temperature profile share the
         * fraction profile objects.
         */
        public static final VariantProfile SPEED_TIME_RAMP_PROFILE = FRACTION_TIME_RAMP_PROFILE;
        public static final VariantProfile SPEED_Z_RAMP_PROFILE = FRACTION_Z_RAMP_PROFILE;
        public static final VariantProfile TMP0_Z_RAMP_PROFILE = FRACTION_Z_RAMP_PROFILE;
        
        /**
         * Offers three choices: Default, a constant starting at 0 Pa/m, and a fractional ramp over
         * time that also starts at 0 Pa/m.
         */
        public static final VariantProfile FORCE_PROFILE =
            new VariantProfile(
                new DefaultProfile("Default"),
                new ConstProfile(
                    Intl.intl("Constant"),
                    UnitSystem.PRESSURE_DROP, // could be custom
                    new UnitDouble(0.0, SI.PASCAL.divide(SI.METER))),
                new FractionalRampProfile(
                    Intl.intl("Custom"),
                    UnitSystem.PRESSURE_DROP, // could be custom
                    new UnitDouble(0.0, SI.PASCAL.divide(SI.METER)),
                    UnitSystem.UNITLESS,
                    new DefRampProfile.Input[] { DefRampProfile.Input.TIME }));
                
        public static enum InitSpeedOptions {
            SPEED,
            UV
        }
        
        /**
         * Each Prop is built with a number and a default value. The numbers run from 0 to 24 with
         * none repeated, and THETASTAR and USTAR have null defaults.
         */
        public static final Prop<Variant> DIRECTION_RAMP_T = new Prop<Variant>(0, DIRECTION_RAMP_PROFILE.getDefault());
        
        public static final Prop<UnitDouble> SPEED = new Prop<UnitDouble>(1, SIUS.newud(0.0, UnitSystem.VELOCITY));
        public static final Prop<UnitDouble> U0 = new Prop<UnitDouble>(2, SIUS.newud(0.0, UnitSystem.VELOCITY));
        public static final Prop<UnitDouble> V0 = new Prop<UnitDouble>(3, SIUS.newud(0.0, UnitSystem.VELOCITY));
        public static final Prop<UnitDouble> W0 = new Prop<UnitDouble>(4, SIUS.newud(0.0, UnitSystem.VELOCITY));
        
        public static final Prop<Variant> U0T = new Prop<Variant>(5, SPEED_TIME_RAMP_PROFILE.getDefault());
        public static final Prop<Variant> V0T = new Prop<Variant>(6, SPEED_TIME_RAMP_PROFILE.getDefault());
        public static final Prop<Variant> W0T = new Prop<Variant>(7, SPEED_TIME_RAMP_PROFILE.getDefault());
        public static final Prop<Variant> SPEED_RAMP_T = new Prop<Variant>(8, SPEED_TIME_RAMP_PROFILE.getDefault());
        
        public static final Prop<Variant> U0Z = new Prop<Variant>(9, SPEED_Z_RAMP_PROFILE.getDefault());
        public static final Prop<Variant> V0Z = new Prop<Variant>(10, SPEED_Z_RAMP_PROFILE.getDefault());
        public static final Prop<Variant> W0Z = new Prop<Variant>(11, SPEED_Z_RAMP_PROFILE.getDefault());
        
        public static final Prop<UnitDouble> ZREF = new Prop<UnitDouble>(12, new UnitDouble(2.0, SI.METER));
        public static final Prop<UnitDouble> Z0 = new Prop<UnitDouble>(13, new UnitDouble(0.03, SI.METER));
        public static final Prop<UnitDouble> L = new Prop<UnitDouble>(14, new UnitDouble(0.0, SI.METER));
        public static final Prop<UnitDouble> THETASTAR = new Prop<UnitDouble>(15, null);
        public static final Prop<UnitDouble> USTAR = new Prop<UnitDouble>(16, null);
        
        public static final Prop<Variant> FORCEX = new Prop<Variant>(17, FORCE_PROFILE.getDefault());
        public static final Prop<Variant> FORCEY = new Prop<Variant>(18, FORCE_PROFILE.getDefault());
        public static final Prop<Variant> FORCEZ = new Prop<Variant>(19, FORCE_PROFILE.getDefault());
        
        /**
         * Defaults to SPEED. SimParams.readObject sets it to UV when it moves an old ambient
         * velocity into U0, V0 and W0.
         */
        public static final Prop<InitSpeedOptions> INITSPEEDOPT = new Prop<InitSpeedOptions>(20, InitSpeedOptions.SPEED);
        
        public static final Prop<UnitDouble> LAPSE_RATE = new Prop<UnitDouble>(21, SIUS.newud(0.0, UnitSystem.LAPSE_RATE));
    
        public static final Prop<Variant> TMP0Z_RAMP = new Prop<Variant>(22, TMP0_Z_RAMP_PROFILE.getDefault());

        public static final Prop<UnitDouble> GROUND_LEVEL = new Prop<UnitDouble>(23, SIUS.newud(0.0, UnitSystem.LENGTH));
        
        public static final Prop<UnitDouble> DIRECTION = new Prop<UnitDouble>(24, new UnitDouble(270.0, NonSI.DEGREE_ANGLE));
        
        /**
         * Built from Wind's public static Prop fields. Static fields are initialized from top to
         * bottom, so a Prop declared after this line would not yet be assigned when this runs.
         */
        public static final List<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(Wind.class);
        
        private IPropertySet d_props = new PropertySet();
        
        private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
            // A stream without the property set leaves it null, because field initializers are
            // skipped on deserialization.
            if (d_props == null) {
                d_props = new PropertySet();
            }
        }
        
        public Wind clone() {
            // The clone gets a new PropertySet filled from this one through copyVals, so a set on
            // the clone does not reach the original.
            Wind wind = (Wind)super.clone();
            wind.d_props = new PropertySet();
            wind.copyVals(this);
            return wind;
        }
        
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            // Requires the exact same class, so a subclass instance never equals a Wind. Values
            // are then compared prop by prop over ALL_PROPS.
            if (obj == null || !obj.getClass().equals(getClass())) {
                return false;
            }
            Wind wind = (Wind)obj;
            return d_props.compare(wind.d_props, ALL_PROPS);
        }
        
        public void copyVals(Wind wind) {
            // Merges the other Wind's values over ALL_PROPS without raising a change event.
            d_props.merge(wind.d_props, ALL_PROPS);
        }
        
        public <T> void set(Prop<T> prop, T value) {
            // Stores the value and fires changedEvt only when it differs by Objects.equals from
            // the current value, so repeating the same value does nothing.
            if (!Objects.equals(d_props.get(prop), value)) {
                d_props.set(prop, value);
                changedEvt();
            }
        }
        
        public <T> void setNoCheck(Prop<T> prop, T value) {
            // Always stores the value and fires changedEvt, even when the value is unchanged.
            d_props.set(prop, value);
            changedEvt();
        }
          
        public <T> T get(Prop<T> prop) {
            return d_props.get(prop);
        }

        // All changes can be made without checking.
        public boolean isEquiv(Object obj) {
            return obj == this;
        }

        public boolean isDefault() {
            // Compares against a new, empty PropertySet over ALL_PROPS. It is true when every prop
            // matches what an empty set reports.
            return d_props.compare(new PropertySet(), ALL_PROPS);
        }
        
    }
    
    
}
