/*
 * Translates FDS quantity names to the program's Quantity values and back. The constructor fills
 * every lookup table once, and after that the tables are only read. There are tables for
 * argument-free ("predef") quantities, tables for object quantities whose arguments come from
 * particle, species, material, duct or node ID attributes, a separate pair for flow measures, and
 * one reverse table used for rendering. Parsing reads a quantity name and its ID attributes from a
 * record. It tries the object table first, then the predef table, and on the ordinary path it then
 * tries postfix names, bare SPEC IDs and bare MATL IDs; on that path a name nothing matches raises
 * FDSRecordFormatException. Rendering writes the reverse name back, along with the referenced
 * object names in the matching ID attributes.
 */
package eltabex.io.fds.v6;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.util.Pair;

/**
 * Manages a mapping of FDS quantity names to Quantity objects. Many of the
 * FDS quantities are "object quantities", so the IDs of the referenced
 * objects are resolved as well when parsing and rendering.
 */
public class FDS6QuantityMap {

    /**
     * Public FDS quantity strings for callers. Every lookup in this class is a HashMap key match,
     * so case matters; SPOT_OBSCURATION is lower case, like the lower-case aliases some predefs
     * register below.
     */
    public final static String CONTROL = "CONTROL";
    public final static String LINK_TEMPERATURE = "LINK TEMPERATURE";
    public final static String SPOT_OBSCURATION = "spot obscuration";
    public final static String CHAMBER_OBSCURATION = "CHAMBER OBSCURATION";
    public final static String SPRINKLER_LINK_TEMPERATURE = "SPRINKLER LINK TEMPERATURE";
    public final static String ASPIRATION = "ASPIRATION";
    public final static String HEAT_FLOW = "HEAT FLOW";
    public final static String MASS_FLOW = "MASS FLOW";
    public final static String VOLUME_FLOW = "VOLUME FLOW";
    public final static String CABLE_TEMPERATURE = "CABLE TEMPERATURE";
    public final static String FDS_TIME = "TIME";
    
    /**
     * Reverse table behind renderQuantity and getFDSName, holding one FDS name per Quantity. Every
     * map helper writes here, so a Quantity registered twice would keep the later call's name. The
     * predef helpers store only the first name they are given.
     */
    private final Map<Quantity, String> d_pyroToFDSMap = new HashMap<>();
    /**
     * Maps an FDS name to a ready-made IQuantity. mapPredef creates that instance once, and the
     * same object is returned every time the name is parsed.
     */
    private final Map<String, IQuantity> d_fdsToPyroPredefMap = new HashMap<>();
    /**
     * Maps an FDS name to an object quantity whose arguments are resolved from ID attributes at
     * parse time. If the same name is also in the predef table, those IDs become optional (see
     * tryParseObjQuantity).
     */
    private final Map<String, Quantity> d_fdsToPyroObjMap = new HashMap<>();
    /**
     * Pairs of a postfix string and the quantity it selects. parseQuantity scans them in insertion
     * order for names of the form "object ID followed by postfix". Only the three-argument mapObj
     * adds to this list.
     */
    private final List<Pair<String, Quantity>> d_fdsToPyroLegPostfixMap = new ArrayList<>();
    /**
     * The flow path's own predef and object tables, read only by parseFlowQuantity and
     * isFlowMeasureQuantity. The same name can therefore mean different quantities on the two
     * paths; for example, U-VELOCITY is U_VELOCITY on the ordinary path and VOLUME_FLOW_X on the
     * flow path.
     */
    private final Map<String, IQuantity> d_fdsToPyroPredefFlowMap = new HashMap<>();
    private final Map<String, Quantity> d_fdsToPyroObjFlowMap = new HashMap<>();

    /*
     * Converts a legacy flow quantity into a plane-specific flow quantity,
     * keyed by the plane index (0, 1 or 2). Example: VOLUME FLOW -> 
     *      VOLUME_FLOW_X || VOLUME_FLOW_Y || VOLUME_FLOW_Z
     */
    private final Map<Quantity, Map<Byte, Quantity>> d_legacyFlowMap = 
            new HashMap<>();
    
    /**
     * Registration order matters. When two calls put the same FDS name in the same table,
     * HashMap.put keeps the later Quantity for parsing, while both Quantities still render to that
     * name. Names that appear in both a predef table and its object counterpart make the object's
     * IDs optional.
     */
    public FDS6QuantityMap() {
        
        // predefs
        mapPredef(Quantity.ABSORPTION_COEFFICIENT,
            "ABSORPTION COEFFICIENT", "ABSORPTION_COEFFICIENT");
        mapPredef(Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS,
                "ADIABATIC SURFACE TEMPERATURE GAS");
        mapPredef(Quantity.AVERAGE_SPECIFIC_HEAT, "AVERAGE SPECIFIC HEAT");
        mapPredef(Quantity.BACKGROUND_PRESSURE, "BACKGROUND PRESSURE");
        mapPredef(Quantity.CONDUCTIVITY, "CONDUCTIVITY");
        mapPredef(Quantity.DENSITY, "DENSITY");
        mapPredef(Quantity.DIVERGENCE, "DIVERGENCE");
        mapPredef(Quantity.ENTHALPY, "ENTHALPY");
        mapPredef(Quantity.SENSIBLE_ENTHALPY, "SENSIBLE ENTHALPY");
        // Names after the first are parse-only aliases. EXTINCTION_COEFFICIENT accepts both
        // spellings, but renders as "EXTINCTION COEFFICIENT" because only fdsNames[0] goes into
        // the reverse table.
        mapPredef(Quantity.EXTINCTION_COEFFICIENT,
            "EXTINCTION COEFFICIENT", "extinction coefficient");
        mapPredef(Quantity.FED, "FED");
        mapPredef(Quantity.FIC, "FIC");
        mapPredef(Quantity.H, "H");
        mapPredef(Quantity.HRRPUA, "HRRPUA");
        mapPredef(Quantity.HRRPUV, "HRRPUV");
        mapPredef(Quantity.MIXTURE_FRACTION,
            "MIXTURE FRACTION", "MIXTURE_FRACTION");
        mapPredef(Quantity.OPTICAL_DENSITY, "OPTICAL DENSITY");
        mapPredef(Quantity.PRESSURE, "PRESSURE");
        mapPredef(Quantity.RADIATIVE_HEAT_FLUX_GAS, "RADIATIVE HEAT FLUX GAS");
        mapPredef(Quantity.GAUGE_HEAT_FLUX_GAS, "GAUGE HEAT FLUX GAS");
        mapPredef(Quantity.RELATIVE_HUMIDITY, "RELATIVE HUMIDITY");
        mapPredef(Quantity.SPECIFIC_ENTHALPY, "SPECIFIC ENTHALPY");
        mapPredef(Quantity.SPECIFIC_SENSIBLE_ENTHALPY,
            "SPECIFIC SENSIBLE ENTHALPY");
        mapPredef(Quantity.SPECIFIC_HEAT, "SPECIFIC HEAT");
        mapPredef(Quantity.TEMPERATURE, "TEMPERATURE");
        mapPredef(Quantity.THERMOCOUPLE, "THERMOCOUPLE");
        mapPredef(Quantity.U_VELOCITY, "U-VELOCITY");
        mapPredef(Quantity.V_VELOCITY, "V-VELOCITY");
        mapPredef(Quantity.W_VELOCITY, "W-VELOCITY");
        mapPredef(Quantity.VELOCITY, "VELOCITY");
        mapPredef(Quantity.VISCOSITY, "VISCOSITY");
        mapPredef(Quantity.VISIBILITY, "VISIBILITY", "visibility");
        mapPredef(Quantity.ADIABATIC_SURFACE_TEMPERATURE,
            "ADIABATIC SURFACE TEMPERATURE", "ADIABATIC_SURFACE_TEMPERATURE");
        mapPredef(Quantity.BACK_WALL_TEMPERATURE,
            "BACK WALL TEMPERATURE", "BACK_WALL_TEMPERATURE");
        mapPredef(Quantity.BURNING_RATE, "BURNING RATE", "BURNING_RATE");
        mapPredef(Quantity.CONVECTIVE_FLUX,
            "CONVECTIVE HEAT FLUX", "CONVECTIVE_FLUX");
        mapPredef(Quantity.FRICTION_VELOCITY, "FRICTION VELOCITY");
        mapPredef(Quantity.GAS_TEMPERATURE, "GAS TEMPERATURE");
        mapPredef(Quantity.GAUGE_HEAT_FLUX, "GAUGE HEAT FLUX", "GAUGE_HEAT_FLUX");
        // The FDS name differs from the constant's name. HEAT_FLUX parses from "NET HEAT FLUX" or
        // "HEAT_FLUX" and is written back as "NET HEAT FLUX".
        mapPredef(Quantity.HEAT_FLUX, "NET HEAT FLUX", "HEAT_FLUX");
        mapPredef(Quantity.HEAT_TRANSFER_COEFFICIENT, 
            "HEAT TRANSFER COEFFICIENT", "HEAT_TRANSFER_COEFFICIENT");
        mapPredef(Quantity.INCIDENT_HEAT_FLUX, 
            "INCIDENT HEAT FLUX", "INCIDENT_HEAT_FLUX");
        mapPredef(Quantity.INSIDE_WALL_TEMPERATURE,
            "INSIDE WALL TEMPERATURE", "INSIDE_WALL_TEMPERATURE");
        mapPredef(Quantity.NORMAL_VELOCITY, "NORMAL VELOCITY", "NORMAL_VELOCITY");
        mapPredef(Quantity.PRESSURE_COEFFICIENT,
                "PRESSURE COEFFICIENT", "PRESSURE_COEFFICIENT");
        mapPredef(Quantity.RADIATIVE_FLUX,
            "RADIATIVE HEAT FLUX", "RADIATIVE_FLUX");
        mapPredef(Quantity.RADIOMETER, "RADIOMETER");
        mapPredef(Quantity.SOLID_CONDUCTIVITY, "SOLID CONDUCTIVITY");
        mapPredef(Quantity.SOLID_SPECIFIC_HEAT, "SOLID SPECIFIC HEAT");
        mapPredef(Quantity.SURFACE_DENSITY, "SURFACE DENSITY");
        mapPredef(Quantity.WALL_TEMPERATURE,
            "WALL TEMPERATURE", "WALL_TEMPERATURE");
        mapPredef(Quantity.WALL_THICKNESS,
            "WALL THICKNESS", "WALL_THICKNESS");
        
        // predef flow measures
        mapPredef(Quantity.HEAT_FLOW, "HEAT FLOW");
        // The argument-free flow families (HEAT, MASS, VOLUME FLOW and their WALL forms) go in the
        // ordinary predef table. constructLegacyFlowMap then links each one to its per-plane
        // replacements.
        mapPredef(Quantity.HEAT_FLOW_WALL, "HEAT FLOW WALL");
        mapPredef(Quantity.HRR, "HRR");
        mapPredef(Quantity.MASS_FLOW, "MASS FLOW");
        mapPredef(Quantity.MASS_FLOW_WALL, "MASS FLOW WALL");
        mapPredef(Quantity.VOLUME_FLOW, "VOLUME FLOW");
        mapPredef(Quantity.VOLUME_FLOW_WALL, "VOLUME FLOW WALL");
        // These velocity names are also ordinary predefs. Here they map to volume flows, so the
        // reverse table renders VOLUME_FLOW_X as "U-VELOCITY".
        mapFlowPredef(Quantity.VOLUME_FLOW_X, "U-VELOCITY");
        mapFlowPredef(Quantity.VOLUME_FLOW_Y, "V-VELOCITY");
        mapFlowPredef(Quantity.VOLUME_FLOW_Z, "W-VELOCITY");
        mapFlowPredef(Quantity.VOLUME_FLOW_BOUNDARY, "NORMAL VELOCITY");
        mapFlowPredef(Quantity.ENTHALPY_FLOW_X, "ENTHALPY FLUX X");
        mapFlowPredef(Quantity.ENTHALPY_FLOW_Y, "ENTHALPY FLUX Y");
        mapFlowPredef(Quantity.ENTHALPY_FLOW_Z, "ENTHALPY FLUX Z");
        mapFlowPredef(Quantity.ENTHALPY_FLOW_WALL, "ENTHALPY FLUX WALL");
        // The NOSPEC mass-flux names are registered again by mapFlowObj below with species-bound
        // quantities. So on the flow path, "MASS FLUX" with none of its IDs resolving falls back
        // to NOSPEC_MASS_FLOW.
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW, "MASS FLUX");
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_WALL, "MASS FLUX WALL");
        mapFlowPredef(Quantity.NOSPEC_TOTAL_MASS_FLOW_WALL, "TOTAL MASS FLUX WALL");
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_X, "MASS FLUX X");
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Y, "MASS FLUX Y");
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Z, "MASS FLUX Z");
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_X_TOTAL, "TOTAL MASS FLUX X");
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Y_TOTAL, "TOTAL MASS FLUX Y");
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Z_TOTAL, "TOTAL MASS FLUX Z");
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_X_ADVECTIVE, "ADVECTIVE MASS FLUX X");
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Y_ADVECTIVE, "ADVECTIVE MASS FLUX Y");
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Z_ADVECTIVE, "ADVECTIVE MASS FLUX Z");
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_X_DIFFUSIVE, "DIFFUSIVE MASS FLUX X");
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Y_DIFFUSIVE, "DIFFUSIVE MASS FLUX Y");
        mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Z_DIFFUSIVE, "DIFFUSIVE MASS FLUX Z");
        
        // chamber predefs
        mapPredef(Quantity.LAYER_HEIGHT, "LAYER HEIGHT");
        mapPredef(Quantity.LOWER_TEMPERATURE, "LOWER TEMPERATURE");
        mapPredef(Quantity.PATH_OBSCURATION, "PATH OBSCURATION", "path obscuration");
        mapPredef(Quantity.TRANSMISSION, "TRANSMISSION");
        mapPredef(Quantity.UPPER_TEMPERATURE, "UPPER TEMPERATURE");
        
        // control predefs
        mapPredef(Quantity.CHAMBER_OBSCURATION, "CHAMBER OBSCURATION");
        mapPredef(Quantity.LINK_TEMPERATURE, "LINK TEMPERATURE");
        mapPredef(Quantity.SPRINKLER_LINK_TEMPERATURE,
            "SPRINKLER LINK TEMPERATURE");
        
        mapPredef(Quantity.ACTUATED_SPRINKLERS, "ACTUATED SPRINKLERS");
        mapPredef(Quantity.CPU_TIME, "CPU TIME");
        mapPredef(Quantity.CPU_TIME_PER_STEP, "CPU TIME PER STEP");
        mapPredef(Quantity.DEPOSITION_VELOCITY, "DEPOSITION VELOCITY");
        mapPredef(Quantity.ITERATION, "ITERATION");
        mapPredef(Quantity.NUMBER_OF_PARTICLES, "NUMBER OF PARTICLES");
        mapPredef(Quantity.OPEN_NOZZLES, "OPEN NOZZLES");
        mapPredef(Quantity.PRESSURE_ZONE, "PRESSURE ZONE");
        mapPredef(Quantity.TIME, "TIME");
        mapPredef(Quantity.TIME_STEP, "TIME STEP");
        mapPredef(Quantity.TURBULENCE_RESOLUTION, "TURBULENCE RESOLUTION");
        mapPredef(Quantity.WALL_CLOCK_TIME, "WALL CLOCK TIME");
        mapPredef(Quantity.WALL_CLOCK_TIME_ITERATIONS,
            "WALL CLOCK TIME ITERATIONS");
        
        // slice plane
        mapPredef(Quantity.CELL_U, "CELL U");
        mapPredef(Quantity.CELL_V, "CELL V");
        mapPredef(Quantity.CELL_W, "CELL W");
        // YPLUS is read and written as "VISCOUS WALL UNITS", not under a name like its constant.
        mapPredef(Quantity.YPLUS, "VISCOUS WALL UNITS");
        
        // 3d-box
        mapPredef(Quantity.PDPA, "PDPA");
        mapPredef(Quantity.INTEGRATED_INTENSITY, "INTEGRATED INTENSITY");
        mapPredef(Quantity.HRRPUL, "HRRPUL");
        mapPredef(Quantity.EXTINCTION, "EXTINCTION");
        mapPredef(Quantity.NORMALIZED_HEATING_RATE, "NORMALIZED HEATING RATE");
        mapPredef(Quantity.NORMALIZED_HEAT_RELEASE_RATE, "NORMALIZED HEAT RELEASE RATE");
        
        // cons vent
        mapPredef(Quantity.RADIATION_LOSS, "RADIATION LOSS");
        
        // chem stuff
        mapPredef(Quantity.CHEMISTRY_ITER,
            "CHEMICAL SUBITERATIONS", "CHEMISTRY SUBITERATIONS");
        
        // Part Quantities
        mapObj(Quantity.PART_ACMPUA, "AMPUA");
        // The particle quantities have no predef twin. A missing or unresolvable ID is therefore
        // an error for them, not a fallback.
        mapObj(Quantity.PART_CPUA, "CPUA");
        mapObj(Quantity.PART_MASS_FLUX_X, "PARTICLE FLUX X");
        mapObj(Quantity.PART_MASS_FLUX_Y, "PARTICLE FLUX Y");
        mapObj(Quantity.PART_MASS_FLUX_Z, "PARTICLE FLUX Z");
        mapObj(Quantity.PART_MPUA, "MPUA");
        mapObj(Quantity.PART_MPUV, "MPUV");
        
        // Spec Quantities
        mapObj(Quantity.SPEC_AMPUA, "AMPUA_Z");
        mapObj(Quantity.SPEC_CPUA, "CPUA_Z");
        mapObj(Quantity.SPEC_MASS_FLUX, "MASS FLUX");
        mapObj(Quantity.SPEC_MASS_FLUX_X, "MASS FLUX X");
        mapObj(Quantity.SPEC_MASS_FLUX_Y, "MASS FLUX Y");
        mapObj(Quantity.SPEC_MASS_FLUX_Z, "MASS FLUX Z");
        mapObj(Quantity.SPEC_MPUA, "MPUA_Z");
        mapObj(Quantity.SPEC_MPUV, "MPUV_Z");
        
        // "DENSITY" is also a predef. When its IDs resolve, the object form is built; when none
        // are supplied, the predef DENSITY instance is returned.
        mapObj(Quantity.SPEC_MASS_FRACTION, "MASS FRACTION");
        mapObj(Quantity.SPEC_VOLUME_FRACTION, "VOLUME FRACTION");
        mapObj(Quantity.SPEC_DENSITY, "DENSITY");
        
        // chamber
        mapObj(Quantity.SPEC_VISIBILITY, "VISIBILITY");
        // OPTICAL DENSITY, like VISIBILITY above, shares its name with a predef and gets the same
        // optional-ID handling as DENSITY.
        mapObj(Quantity.SPEC_OPTICAL_DENSITY, "OPTICAL DENSITY");
        mapObj(Quantity.AERO_VOLUME_FRACTION, "AEROSOL VOLUME FRACTION");
        
        // cons vent
        mapObj(Quantity.SPEC_SURFACE_DEPOSITION, "SURFACE DEPOSITION");
        
        // These go into the flow-only object table. Each name repeats a NOSPEC flow predef
        // registered above, which is what makes the species IDs optional on the flow path.
        mapFlowObj(Quantity.SPEC_MASS_FLOW, "MASS FLUX");
        mapFlowObj(Quantity.SPEC_MASS_FLOW_WALL, "MASS FLUX WALL");
        mapFlowObj(Quantity.SPEC_TOTAL_MASS_FLOW_WALL, "TOTAL MASS FLUX WALL");
        mapFlowObj(Quantity.SPEC_MASS_FLOW_X, "MASS FLUX X");
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Y, "MASS FLUX Y");
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Z, "MASS FLUX Z");
        mapFlowObj(Quantity.SPEC_MASS_FLOW_X_TOTAL, "TOTAL MASS FLUX X");
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Y_TOTAL, "TOTAL MASS FLUX Y");
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Z_TOTAL, "TOTAL MASS FLUX Z");
        mapFlowObj(Quantity.SPEC_MASS_FLOW_X_ADVECTIVE, "ADVECTIVE MASS FLUX X");
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Y_ADVECTIVE, "ADVECTIVE MASS FLUX Y");
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Z_ADVECTIVE, "ADVECTIVE MASS FLUX Z");
        mapFlowObj(Quantity.SPEC_MASS_FLOW_X_DIFFUSIVE, "DIFFUSIVE MASS FLUX X");
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Y_DIFFUSIVE, "DIFFUSIVE MASS FLUX Y");
        mapFlowObj(Quantity.SPEC_MASS_FLOW_Z_DIFFUSIVE, "DIFFUSIVE MASS FLUX Z");
        
        // Material Quantities
        mapObj(Quantity.MATL_SOLID_DENSITY, "SOLID DENSITY");
        
        // HVAC Quantities
        mapObj(Quantity.HVAC_DUCT_ENERGY_FLOW, "DUCT ENERGY FLOW");
        // AIRCOIL HEAT EXCHANGE is registered again below as a predef, so its object ID becomes
        // optional when parsed.
        mapObj(Quantity.HVAC_AIRCOIL_HEAT_EXCHANGE, "AIRCOIL HEAT EXCHANGE");
        mapObj(Quantity.HVAC_DUCT_DENSITY, "DUCT DENSITY");
        mapObj(Quantity.HVAC_DUCT_MASS_FLOW, "DUCT MASS FLOW");
        mapObj(Quantity.HVAC_DUCT_MASS_FRACTION, "DUCT MASS FRACTION");
        mapObj(Quantity.HVAC_DUCT_TEMPERATURE, "DUCT TEMPERATURE");
        mapObj(Quantity.HVAC_DUCT_VELOCITY, "DUCT VELOCITY");
        mapObj(Quantity.HVAC_DUCT_VOLUME_FLOW, "DUCT VOLUME FLOW");
        mapObj(Quantity.HVAC_DUCT_VOLUME_FRACTION, "DUCT VOLUME FRACTION");
        mapObj(Quantity.HVAC_FILTER_LOADING, "FILTER LOADING");
        mapObj(Quantity.HVAC_FILTER_LOSS, "FILTER LOSS");
        mapObj(Quantity.HVAC_NODE_DENSITY, "NODE DENSITY");
        mapObj(Quantity.HVAC_NODE_MASS_FRACTION, "NODE MASS FRACTION");
        mapObj(Quantity.HVAC_NODE_PRESSURE, "NODE PRESSURE");
        mapObj(Quantity.HVAC_NODE_TEMPERATURE, "NODE TEMPERATURE");
        mapObj(Quantity.HVAC_NODE_VOLUME_FRACTION, "NODE VOLUME FRACTION");
        mapObj(Quantity.HVAC_NODE_PRESSURE_DIFFERENCE, "NODE PRESSURE DIFFERENCE");
        mapObj(Quantity.HVAC_NODE_ENTHALPY, "NODE ENTHALPY");
        
        // HVAC Output Quantities
        
        mapPredef(Quantity.OUT_HVAC_AIRCOIL_HEAT_EXCHANGE, "AIRCOIL HEAT EXCHANGE");
        
        // Many output names repeat the HVAC block above. A name given to mapPredef here, and also
        // present in the object table, makes the duct or node ID optional. A name given to mapObj
        // here replaces the earlier object entry, so parsing DUCT MASS FRACTION, FILTER LOADING,
        // NODE MASS FRACTION or the two VOLUME FRACTION names yields the OUT_ quantity.
        mapPredef(Quantity.OUT_HVAC_DUCT_DENSITY, "DUCT DENSITY");
        mapPredef(Quantity.OUT_HVAC_CELL_DENSITY, "DUCT CELL DENSITY");
        mapObj(Quantity.OUT_HVAC_DUCT_CELL_MASS_FRACTION, "DUCT CELL MASS FRACTION");
        mapPredef(Quantity.OUT_HVAC_DUCT_CELL_TEMPERATURE, "DUCT CELL TEMPERATURE");
        mapObj(Quantity.OUT_HVAC_DUCT_CELL_VOLUME_FRACTION, "DUCT CELL VOLUME FRACTION");
        mapPredef(Quantity.OUT_HVAC_DUCT_ENTHALPY_FLOW, "DUCT ENTHALPY FLOW");
        mapPredef(Quantity.OUT_HVAC_DUCT_LOSS, "DUCT LOSS");
        mapPredef(Quantity.OUT_HVAC_DUCT_MASS_FLOW, "DUCT MASS FLOW");
        mapObj(Quantity.OUT_HVAC_DUCT_MASS_FRACTION, "DUCT MASS FRACTION");
        mapPredef(Quantity.OUT_HVAC_DUCT_TEMPERATURE, "DUCT TEMPERATURE");
        mapPredef(Quantity.OUT_HVAC_DUCT_VELOCITY, "DUCT VELOCITY");
        mapPredef(Quantity.OUT_HVAC_DUCT_VOLUME_FLOW, "DUCT VOLUME FLOW");
        mapObj(Quantity.OUT_HVAC_DUCT_VOLUME_FRACTION, "DUCT VOLUME FRACTION");
        
        mapPredef(Quantity.OUT_HVAC_FAN_PRESSURE, "FAN PRESSURE");
        
        mapObj(Quantity.OUT_HVAC_FILTER_LOADING, "FILTER LOADING");
        mapPredef(Quantity.OUT_HVAC_FILTER_LOSS, "FILTER LOSS");
        
        mapPredef(Quantity.OUT_HVAC_NODE_DENSITY, "NODE DENSITY");
        mapPredef(Quantity.OUT_HVAC_NODE_ENTHALPY, "NODE ENTHALPY");
        mapPredef(Quantity.OUT_HVAC_NODE_SENSIBLE_ENTHALPY, "NODE SENSIBLE ENTHALPY");
        mapObj(Quantity.OUT_HVAC_NODE_MASS_FRACTION, "NODE MASS FRACTION");
        mapPredef(Quantity.OUT_HVAC_NODE_PRESSURE, "NODE PRESSURE");
        mapPredef(Quantity.OUT_HVAC_NODE_PRESSURE_DIFFERENCE, "NODE PRESSURE DIFFERENCE");
        mapPredef(Quantity.OUT_HVAC_NODE_TEMPERATURE, "NODE TEMPERATURE");
        mapObj(Quantity.OUT_HVAC_NODE_VOLUME_FRACTION, "NODE VOLUME FRACTION");
        
        // legacy flow measures
        constructLegacyFlowMap();
    }
    
    /**
     * Builds per-plane lookups for the six legacy flow quantities. The gas forms pick an X, Y or Z
     * quantity by plane; the wall forms map all three planes to one quantity. For example,
     * MASS_FLOW with plane 2 gives NOSPEC_MASS_FLOW_Z, and MASS_FLOW_WALL with plane 0 gives
     * NOSPEC_MASS_FLOW. Keys are autoboxed Byte values, so lookups must also use a byte.
     */
    private void constructLegacyFlowMap() {
        Map<Byte, Quantity> volGas = new HashMap<>();
        volGas.put((byte) 0, Quantity.VOLUME_FLOW_X);
        volGas.put((byte) 1, Quantity.VOLUME_FLOW_Y);
        volGas.put((byte) 2, Quantity.VOLUME_FLOW_Z);
        
        Map<Byte, Quantity> volSolid = new HashMap<>();
        volSolid.put((byte) 0, Quantity.VOLUME_FLOW_BOUNDARY);
        volSolid.put((byte) 1, Quantity.VOLUME_FLOW_BOUNDARY);
        volSolid.put((byte) 2, Quantity.VOLUME_FLOW_BOUNDARY);
        
        Map<Byte, Quantity> massGas = new HashMap<>();
        massGas.put((byte) 0, Quantity.NOSPEC_MASS_FLOW_X);
        massGas.put((byte) 1, Quantity.NOSPEC_MASS_FLOW_Y);
        massGas.put((byte) 2, Quantity.NOSPEC_MASS_FLOW_Z);
        
        Map<Byte, Quantity> massSolid = new HashMap<>();
        massSolid.put((byte) 0, Quantity.NOSPEC_MASS_FLOW);
        massSolid.put((byte) 1, Quantity.NOSPEC_MASS_FLOW);
        massSolid.put((byte) 2, Quantity.NOSPEC_MASS_FLOW);
        
        Map<Byte, Quantity> heatGas = new HashMap<>();
        heatGas.put((byte) 0, Quantity.ENTHALPY_FLOW_X);
        heatGas.put((byte) 1, Quantity.ENTHALPY_FLOW_Y);
        heatGas.put((byte) 2, Quantity.ENTHALPY_FLOW_Z);
        
        Map<Byte, Quantity> heatSolid = new HashMap<>();
        heatSolid.put((byte) 0, Quantity.ENTHALPY_FLOW_WALL);
        heatSolid.put((byte) 1, Quantity.ENTHALPY_FLOW_WALL);
        heatSolid.put((byte) 2, Quantity.ENTHALPY_FLOW_WALL);
        
        
        d_legacyFlowMap.put(Quantity.VOLUME_FLOW, volGas);
        d_legacyFlowMap.put(Quantity.VOLUME_FLOW_WALL, volSolid);
        d_legacyFlowMap.put(Quantity.MASS_FLOW, massGas);
        d_legacyFlowMap.put(Quantity.MASS_FLOW_WALL, massSolid);
        d_legacyFlowMap.put(Quantity.HEAT_FLOW, heatGas);
        d_legacyFlowMap.put(Quantity.HEAT_FLOW_WALL, heatSolid);
    }
    
    /**
     * Registers an object quantity on the ordinary path only, without a legacy postfix.
     */
    private void mapObj(Quantity quantity, String fdsName) {
        mapObj(quantity, fdsName, null);
    }
    
    /**
     * Writes to both the object table and the reverse table. A non-null postfix also appends a
     * pair, so the quantity can additionally be parsed from a name written as "ID plus postfix".
     */
    private void mapObj(Quantity quantity, String fdsName,
            String optLegPostfix)
    {
        d_fdsToPyroObjMap.put(fdsName, quantity);
        d_pyroToFDSMap.put(quantity, fdsName);
        
        if(optLegPostfix != null) {
            d_fdsToPyroLegPostfixMap.add(new Pair<>(optLegPostfix, quantity));
        }
    }
    
    /**
     * Flow-path registration. It creates no predef instance and has no postfix form.
     */
    private void mapFlowObj(Quantity quantity, String fdsName) {
        d_fdsToPyroObjFlowMap.put(fdsName, quantity);
        d_pyroToFDSMap.put(quantity, fdsName);
    }
    
    /**
     * create() is called with no arguments, so the quantity must take none; the assert checks this
     * only when assertions are enabled.
     */
    private void mapPredef(Quantity quantity, String... fdsNames) {
        assert quantity.getNumArgs() == 0;
        mapPredef(quantity.create(), fdsNames);
    }
    
    /**
     * Every given name maps to the same instance. The reverse entry reads fdsNames[0], so calling
     * with no names would throw ArrayIndexOutOfBoundsException. Only argument-free quantities get
     * a reverse entry.
     */
    private void mapPredef(IQuantity quantity, String... fdsNames) {
        for(String fdsName : fdsNames) {
            d_fdsToPyroPredefMap.put(fdsName, quantity);
        }
        
        if(quantity.get().getNumArgs() == 0) {
            d_pyroToFDSMap.put(quantity.get(), fdsNames[0]);
        }
    }
    
    /**
     * Same steps as mapPredef, but filling the flow predef table.
     */
    private void mapFlowPredef(Quantity quantity, String... fdsNames) {
        assert quantity.getNumArgs() == 0;
        mapFlowPredef(quantity.create(), fdsNames);
    }
    
    /**
     * Fills the flow predef table; the reverse entry is fdsNames[0], exactly as in the ordinary
     * mapPredef.
     */
    private void mapFlowPredef(IQuantity quantity, String... fdsNames) {
        for(String fdsName : fdsNames) {
            d_fdsToPyroPredefFlowMap.put(fdsName, quantity);
        }
        
        if(quantity.get().getNumArgs() == 0) {
            d_pyroToFDSMap.put(quantity.get(), fdsNames[0]);
        }
    }
    
    /**
     * Record-based entry to the flow path. A missing quantity attribute throws if quantityRequired
     * and otherwise returns null. Unlike parseQuantity, a name that resolves to nothing also
     * returns null instead of throwing.
     */
    public IQuantity parseFlowQuantity(FDSParsingInfo parseInfo,
            FDSParseRecord rec, String quantKey,
            String partIdKey, String specIdKey, String matIdKey,
            String ductIdKey, String nodeIdKey,
            boolean quantityRequired)
            throws FDSRecordFormatException
    {
        String quantName = rec.getString(quantKey);
        
        if(quantName == null) {
            if(quantityRequired) {
                throw new FDSRecordFormatException(rec, Intl.intl(
                        "Quantity missing."));
            }
            
            return null;
        }
        
        // A null key means that attribute is not read, so every object type it would supply counts
        // as absent. Values stay Object because tryParseObjQuantity accepts either one String or a
        // List of Strings.
        Object partId = partIdKey == null ? null : rec.get(partIdKey);
        Object specId = specIdKey == null ? null : rec.get(specIdKey);
        Object matId = matIdKey == null ? null : rec.get(matIdKey);
        Object ductId = ductIdKey == null ? null : rec.get(ductIdKey);
        Object nodeId = nodeIdKey == null ? null : rec.get(nodeIdKey);
        
        return parseFlowQuantity(parseInfo, rec, quantName, partId,
                specId, matId, ductId, nodeId);
    }
    
    /**
     * Record-based entry to the ordinary path. Its null handling matches parseFlowQuantity, but an
     * unresolvable name throws from the name-based overload.
     */
    public IQuantity parseQuantity(FDSParsingInfo parseInfo, FDSParseRecord rec,
            String quantKey, String partIdKey, String specIdKey, String matIdKey,
            String ductIdKey, String nodeIdKey,
            boolean quantityRequired)
            throws FDSRecordFormatException
    {
        String quantName = rec.getString(quantKey);
        
        if(quantName == null) {
            if(quantityRequired) {
                throw new FDSRecordFormatException(rec, Intl.intl(
                        "Quantity missing."));
            }
            
            return null;
        }
        
        Object partId = partIdKey == null ? null : rec.get(partIdKey);
        Object specId = specIdKey == null ? null : rec.get(specIdKey);
        Object matId = matIdKey == null ? null : rec.get(matIdKey);
        Object ductId = ductIdKey == null ? null : rec.get(ductIdKey);
        Object nodeId = nodeIdKey == null ? null : rec.get(nodeIdKey);
        
        return parseQuantity(parseInfo, rec, quantName, partId,
                specId, matId, ductId, nodeId);
    }
    
    /**
     * Uses only the flow tables, trying the object table and then the predef table. It returns
     * null when neither knows the name; there is no postfix, SPEC or MATL fallback.
     */
    public IQuantity parseFlowQuantity(FDSParsingInfo parseInfo,
            FDSParseRecord rec, String quantName, Object partId, Object specId,
            Object matId, Object ductId, Object nodeId)
            throws FDSRecordFormatException
    {
        
        return parseMappedQuantity(parseInfo,rec,quantName,partId,specId,matId,ductId,nodeId,
                key -> d_fdsToPyroObjFlowMap.get(key), // objectify
                key -> d_fdsToPyroPredefFlowMap.get(key) ); // staticify
    }
    
    /**
     * The object table is tried first so that a shared name can bind IDs when they are given. The
     * predef lookup runs only when the name is not an object quantity at all. The two getters
     * decide which pair of tables is searched.
     */
    public IQuantity parseMappedQuantity(FDSParsingInfo parseInfo,
            FDSParseRecord rec, String quantName, Object partId, Object specId,
            Object matId, Object ductId, Object nodeId, 
            Function<String, Quantity> objGetter,
            Function<String, IQuantity> staticGetter)
            throws FDSRecordFormatException
    {
        /*
         * Quantity may be...
         * ... a predef quantity
         * ... an object quantity, into which we need to map Particle,
         *                      Spec, Material, Duct and/or Node IDs
         */

        // check for a matching object quantity
        IQuantity quantity = tryParseObjQuantity(parseInfo, 
                                rec, quantName, partId, specId, 
                                matId, ductId, nodeId, objGetter, staticGetter);
        // Non-null here means the object quantity was built, or its predef twin was chosen because
        // every ID was absent.
        if(quantity != null) return quantity;
        
        // see if it matches a predef quantity
        return staticGetter.apply(quantName);
    }
    
    /**
     * Resolution order: object or predef tables, then postfix names, then a bare species ID, then
     * a bare material ID, and finally an exception. The order decides which reading wins when a
     * name could match several of them.
     */
    public IQuantity parseQuantity(FDSParsingInfo parseInfo,
            FDSParseRecord rec, String quantName, Object partId,
            Object specId, Object matId, Object ductId, Object nodeId)
            throws FDSRecordFormatException
    {   
        IQuantity quantity = parseMappedQuantity(parseInfo,rec,quantName,partId,specId,matId,ductId,nodeId,
                key -> d_fdsToPyroObjMap.get(key), // objectify
                key -> d_fdsToPyroPredefMap.get(key) ); // staticify
        if(quantity != null) return quantity;
        
        // legacy names: an object ID followed by a known postfix
        for(Pair<String, Quantity> pair : d_fdsToPyroLegPostfixMap) {
            // indexOf finds the first occurrence, and ix > 0 requires at least one character
            // before it. For "ABC_P" with postfix "_P", ix is 3 and objName is "ABC". A name
            // starting with the postfix (0) or lacking it (-1) is skipped, and any text after the
            // postfix is ignored.
            int ix = quantName.indexOf(pair.v1);
            
            if(ix > 0) {
                String objName = quantName.substring(0,ix);
                
                // Each postfix quantity must take exactly one object, because only index 0 of its
                // types and filters is used.
                assert pair.v2.requiredTypes.length == 1;
                
                // if found, return immediately (if not, resume)
                try {
                    // A failed lookup is swallowed, so later pairs and the SPEC and MATL checks
                    // still get a chance.
                    IPyroObject obj = findObject(parseInfo, rec, 
                            pair.v2.requiredTypes[0], 
                            pair.v2.typeFilters[0], objName, quantName);
                    return pair.v2.create(obj);
                }
                catch(FDSRecordFormatException e) {
                    // object not found or not valid; resume matching
                }
            }
        }
        
        // Could be a named SPEC:
        ExSpec spec = parseInfo.findObject(ExSpec.class, quantName);
        // A bare species ID is read as that species' mass fraction. It renders back as "MASS
        // FRACTION" with the ID in the species attribute.
        if(spec != null) return Quantity.SPEC_MASS_FRACTION.create(spec);
        
        // Could be a named MATL:
        Material mat = parseInfo.findObject(Material.class, quantName);
        // A bare material ID is read as MATL_DENSITY, and renderQuantity writes it back in the
        // same bare form.
        if(mat != null) return Quantity.MATL_DENSITY.create(mat);
        
        // Reached only after every table, postfix and object lookup has failed.
        throw new FDSRecordFormatException(rec,
                String.format(Intl.intl("Unknown quantity: %s"), quantName));
    }
    
    // returns null when the quantity is *not* an object quantity
    private static IQuantity tryParseObjQuantity(
            FDSParsingInfo parseInfo, FDSParseRecord rec,
            String quantName, Object partId, Object specId, Object matId,
            Object ductId, Object nodeId, 
            Function<String, Quantity> objGetter, 
            Function<String, IQuantity> staticGetter) 
            throws FDSRecordFormatException
    {
        // Null here means the name is not an object quantity, and the method returns null so the
        // caller can try the predef table.
        Quantity objQuantity = objGetter.apply(quantName);
        
        if(objQuantity != null) {
            IQuantity staticQuantity = staticGetter.apply(quantName);
            
            // IDs are optional only when the same name also resolves to a predef, which then
            // serves as the fallback.
            boolean argumentsOptional = (staticQuantity != null);
            
            List<String> missingTypes=new ArrayList<>();
            
            // Resolved objects in argument order. A missing ID adds a null placeholder; a failed
            // optional lookup adds nothing. Either way, the method throws or falls back before
            // this list reaches create().
            List<IPyroObject> objects = new ArrayList<>(objQuantity.getNumArgs());
            
            int count;
            // Groups each run of consecutive arguments with the same required type so one ID
            // attribute feeds the whole run. For types [ExSpec, ExSpec, Particle], the first pass
            // has m=0 and count=2 and reads the species value; the second has m=2 and count=1 and
            // reads the particle value. Adding count to m skips past the run.
            for(int m = 0; m < objQuantity.getNumArgs(); m += count) {
                Class<? extends IPyroObject> type = objQuantity.requiredTypes[m];
                count = 1;
                
                // consecutive arguments of the same type share one ID attribute
                for(int n = m+1; n < objQuantity.getNumArgs() && 
                        objQuantity.requiredTypes[n].equals(type); ++n)
                {
                    ++count;
                }
                
                // Null when that attribute was not read or is empty, or when the type is none of
                // the five that getObjVal knows.
                Object ids = getObjVal(type, partId, specId, matId,
                        ductId, nodeId);
                
                for(int n = 0; n < count; ++n) {
                    // Every argument in the run is counted as missing, one entry per argument, so
                    // the all-missing test below compares like with like.
                    if(ids == null) {
                        String typeDesc = TVEntryPoints.ep(type).getCategoryName();
                        missingTypes.add(typeDesc);
                        objects.add(null);
                    }
                    else {
                        // A single String is reused for every argument in the run. A List gives
                        // one ID per argument by position, so a list shorter than the run throws
                        // IndexOutOfBoundsException.
                        String id = (ids instanceof String) ? ((String) ids)
                                : ((List<String>) ids).get(n);

                        try {
                            IPyroObject obj = findObject(parseInfo, rec, type,
                                    objQuantity.typeFilters[m + n], id, quantName);
                            objects.add(obj);
                        } catch (FDSRecordFormatException e) {
                            // Without a predef twin, the first lookup failure is reported as is.
                            // With one, the failure is counted as missing so the all-missing
                            // fallback below can still apply.
                            if (!argumentsOptional) {
                                throw e;
                            }

                            String typeDesc = TVEntryPoints.ep(type).getCategoryName();
                            missingTypes.add(typeDesc);
                        }
                    }
                }
            }
            
            // if the arguments are optional, they all need to be undefined
            // this must have been intending to reference a staticQuantity
            if(argumentsOptional && 
                    missingTypes.size() == objQuantity.requiredTypes.length) 
            {
                // The predef is returned only if every argument is missing. For a one-argument
                // quantity given no ID, the missing count is 1, which equals 1, so the predef is
                // returned. The same happens when the one ID names an object that cannot be found.
                return staticQuantity;
            }
            
            // if there are any missing types, we got a bad record
            if(!missingTypes.isEmpty()) {
               
                // Partial input is an error, and only the first missing type is named. For a
                // two-argument quantity with one ID absent, the missing count is 1, not 2, so this
                // throws.
                String typeDesc = missingTypes.get(0);
                String msg = String.format(Intl.intl("Use of quantity, %1$s," +
                        " requires a %2$s to be specified."), quantName, typeDesc);
                throw new FDSRecordFormatException(rec, msg);
            }

            // With nothing missing, each argument was resolved and added, so the sizes must match.
            assert objects.size() == objQuantity.requiredTypes.length;
            
            // compose objects
            return objQuantity.create(objects.toArray(
                    new IPyroObject[objects.size()]));
        }
        
        // Null tells parseMappedQuantity to try the predef getter.
        return null;
    }
    
    /**
     * Resolves one ID of the given type through parseInfo. An unknown ID and a filter rejection
     * each raise FDSRecordFormatException tied to the record; the rejection message quotes
     * filter.toString().
     */
    private static IPyroObject findObject(FDSParsingInfo parseInfo,
            FDSParseRecord rec, Class type, Predicate filter, String id, String quantName) 
            throws FDSRecordFormatException
    {
        String typeDesc = TVEntryPoints.ep(type).getCategoryName();
        
        IPyroObject obj = parseInfo.findObject(type, id);
        
        if(obj == null) {
            String msg = String.format(
                    Intl.intl("Could not find %1$s, %2$s, needed for quantity, %3$s."),
                    typeDesc, id, quantName);
            throw new FDSRecordFormatException(rec, msg);
        }
        
        if(!filter.test(obj)) {
            String msg = String.format(Intl.intl("Invalid %1$s for quantity, %2$s: %3$s"),
                    typeDesc, quantName, filter.toString());
            throw new FDSRecordFormatException(rec, msg);
        }
        
        return obj;
    }
    
    /**
     * Inverse of parseQuantity. It writes the quantity name, then the names of any referenced
     * objects into the ID attribute chosen by each object's type.
     */
    public void renderQuantity(FDSRenderRecord rec, String quantKey, 
            String partIdKey, String specIdKey, String matIdKey, 
            String ductIdKey, String nodeIdKey, IQuantity msr) 
    {
        // MATL special case
        if(msr.get() == Quantity.MATL_DENSITY) {
            // MATL_DENSITY is written as the bare material name, with no ID attribute, matching
            // the MATL fallback in parseQuantity.
            rec.setValue(quantKey, Util.getName(((ObjectQuantity) msr).objects[0]));
            return;
        }

        // Every other rendered quantity is expected to have a reverse entry. For a predef, that is
        // the first name it was registered with.
        String quantity = d_pyroToFDSMap.get(msr.get());
        assert quantity != null;
        rec.setValue(quantKey, quantity);
        
        if(msr instanceof ObjectQuantity) {
            ObjectQuantity om = (ObjectQuantity) msr;

            Quantity q = msr.get();
            
            // for each object
            int count;
            // Uses the same run grouping as parsing, so a run of same-type objects writes to and
            // reads back from one attribute.
            for(int m = 0; m < q.getNumArgs(); m += count) {
                Class type = q.requiredTypes[m];
                count = 1;
                for(int n = m + 1; n < q.getNumArgs() && 
                        q.requiredTypes[n].equals(type); ++n) 
                {
                    ++count;
                }

                // ... set the value in the correct record attribute
                List<String> ids = new ArrayList<>(count);
                
                for (int n = 0; n < count; ++n) {
                    IPyroObject obj = om.objects[m + n];
                    // Each referenced object is cast to INamed to get the ID written to the
                    // record.
                    ids.add(((INamed) obj).getName());
                }

                // With key names passed as the type-selected values, getObjVal returns the
                // attribute key for this type. A null key means the run is not written.
                String objIdKey = getObjVal(type, partIdKey, specIdKey, matIdKey,
                        ductIdKey, nodeIdKey);

                if (objIdKey != null && ids.size() > 0) {
                    // A list field receives all names in the run; a scalar field receives only the
                    // first. For a run of two species written to a scalar field, the second name
                    // is dropped.
                    FDSRecordSpec.Field fld = rec.getSpec().fields.get(objIdKey);
                    Object objVal = (fld instanceof FDSRecordSpec.ListFld) ? ids
                            : ids.get(0);
                    rec.setValue(objIdKey, objVal);
                }
            }
        }
    }
    
    /**
     * Checks only the ordinary tables, predef first. For a shared name such as DENSITY it returns
     * the predef's Quantity, not the object one, and null when neither table has the name.
     */
    public Quantity getQuantity(String quantityName) {
        IQuantity predef = d_fdsToPyroPredefMap.get(quantityName);
        if(predef != null) return predef.get();
        
        return d_fdsToPyroObjMap.get(quantityName);
    }
    
    /**
     * Null for a Quantity never registered. A predef returns the first name it was registered
     * with.
     */
    public String getFDSName(Quantity msr) {
        return d_pyroToFDSMap.get(msr);
    }
    
    /**
     * The check order decides the result for a type assignable to more than one of these classes.
     * Being generic lets the same routine pick ID values while parsing and attribute keys while
     * rendering. Any other type yields null.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getObjVal(Class type, T part, T spec, T mat,
            T duct, T node) 
    {
        if(ExSpec.class.isAssignableFrom(type)) return spec;
        if(Particle.class.isAssignableFrom(type)) return part;
        if(Material.class.isAssignableFrom(type)) return mat;
        if(HvacNode.class.isAssignableFrom(type)) return node;
        if(HvacDuct.class.isAssignableFrom(type)) return duct;
        return null;
    }
    
    /**
     * A case-sensitive prefix test on the raw string, independent of the tables, so "MASS FLOW
     * WALL" and other suffixed names also match.
     */
    public static boolean isLegacyFlowQuantity(String quant) {
        return quant.startsWith("MASS FLOW")
                || quant.startsWith("HEAT FLOW")
                || quant.startsWith("VOLUME FLOW");
    }
    
    /**
     * True for any name in either flow table, including U-VELOCITY, which the flow predef table
     * maps to VOLUME_FLOW_X.
     */
    public boolean isFlowMeasureQuantity(String quant) {
        return d_fdsToPyroObjFlowMap.containsKey(quant)
                || d_fdsToPyroPredefFlowMap.containsKey(quant);
    }
    
    /**
     * Converts a legacy flow quantity (like MASS_FLOW) into a plane-specific
     * flow quantity based on a requested plane.
     *
     * @param legQ   A legacy flow quantity (e.g. MASS_FLOW). This method
     * should *not* be called if the supplied quantity is *not* a legacy quantity.
     * @param plane The index (0, 1 or 2) of the normal plane.
     * @return The matching flow quantity. Ex: NOSPEC_MASS_FLOW_X or
     * VOLUME_FLOW_BOUNDARY.
     */
    public Quantity convertLegacyFlowQuantity(Quantity legQ, byte plane) {
        // A Quantity without a legacy entry makes the first get return null, and the second call
        // then throws NullPointerException. A plane outside 0 to 2 returns null.
        return d_legacyFlowMap.get(legQ).get(plane);
    }
}
