/*
 * Catalogues the simulation quantities that can be requested, and gives each constant an
 * internationalized display name, a unit type code, a QuantityType, an output-type bit mask, a
 * mixFracOnly flag, an optional category and an ordered list of required object types with a
 * filter for each. The shorter constructors all chain into the full constructor, which reads its
 * varargs into two parallel arrays, requiredTypes and typeFilters. checkArgs walks those arrays
 * position by position to validate caller objects, and isValidArgs and the create methods build on
 * it to produce a StaticQuantity or an ObjectQuantity. Constants tagged with FDSDeprecated are
 * found at runtime by isDeprecated through reflection on the enum's own fields.
 */
package eltabex.legacy_2012_1.domain.quantity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.hvac.HvacDuct;
import eltabex.legacy_2012_1.domain.hvac.HvacNode;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.thunderheadeng.util.AcceptAllFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.treeview.TVEntryPoints;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/** Provides definition of all available Quantities. */
public enum Quantity
{
    // gas quantities
    ABSORPTION_COEFFICIENT(
        Intl.intl("Absorption Coefficient"), 
        UnitSystem.ABSORPTION_COEFFICIENT, QuantityType.GAS, 18809057),
    /**
     * Uses the five-argument constructor, so mixFracOnly is true, category is null and no objects
     * are required; its outputTypes of 0 leaves every bit of the mask clear.
     */
    ASPIRATION(
        Intl.intl("Aspiration"), UnitSystem.ASPIRATION, QuantityType.GAS, 
        0, true),        
    /**
     * Shares UnitSystem.SPEC_HEAT and the mask 18809057 with SPECIFIC_HEAT below, so only the
     * display name tells the two apart in a list.
     */
    AVERAGE_SPECIFIC_HEAT(
        Intl.intl("Average Specific Heat"), 
        UnitSystem.SPEC_HEAT, QuantityType.GAS, 
            18809057),    
    /**
     * The four-argument constructor stores mixFracOnly as false, and the mask is 0, so no
     * output-type bit is set for this quantity.
     */
    CABLE_TEMPERATURE(
        Intl.intl("Cable Temperature"), 
        UnitSystem.TEMP, QuantityType.GAS, 0),
    CONDUCTIVITY(
        Intl.intl("Conductivity"), 
        UnitSystem.CONDUCTIVITY, QuantityType.GAS, 
            18809057),            
    /**
     * The display name "Density" is also used by SPEC_DENSITY and MATL_DENSITY, so the translated
     * name alone does not identify a constant; their category and required types differ.
     */
    DENSITY(
        Intl.intl("Density"), 
        UnitSystem.DENSITY, QuantityType.GAS, 20906465),
    DIVERGENCE(
        Intl.intl("Divergence"), 
        UnitSystem.DIVERGENCE, QuantityType.GAS, 
            18809057),
    ENTHALPY(
        Intl.intl("Enthalpy"), 
        UnitSystem.ENTHALPY, QuantityType.GAS, 
            20906209),
    /**
     * The trailing true goes into mixFracOnly; the other gas entries without it get false from the
     * four-argument constructor.
     */
    EXTINCTION_COEFFICIENT(
        Intl.intl("Extinction Coefficient"), 
        UnitSystem.EXTINCTION_COEFFICIENT, QuantityType.GAS, 
            18809057, true),
    /**
     * Built with the unitless unit type and mixFracOnly set, like the other entries ending in
     * true.
     */
    FED(
        Intl.intl("Fractional Effective Dose (FED)"), 
        UnitSystem.UNITLESS, QuantityType.GAS, 16777217, true),        
    /**
     * Uses UnitSystem.H and the same mask as most gas quantities; no objects are required.
     */
    H(
        Intl.intl("H"), 
        UnitSystem.H, QuantityType.GAS, 18809057),
    HRRPUV(
        Intl.intl("Heat Release Rate per Unit Volume"), 
        UnitSystem.HRRPUV, QuantityType.GAS, 
            20906209),        
    MIXTURE_FRACTION(
        Intl.intl("Mixture Fraction"), 
        UnitSystem.MIXTURE_FRACTION, QuantityType.GAS, 18809057),
    OPTICAL_DENSITY(
        Intl.intl("Optical Density"), 
        UnitSystem.OPTICAL_DENSITY, QuantityType.GAS, 18809057, true),
    /**
     * Its mask 23003361 differs from the 18809057 used by most gas quantities, so the two do not
     * enable the same set of output types.
     */
    PRESSURE(
        Intl.intl("Pressure"), 
        UnitSystem.PRESSURE, QuantityType.GAS, 23003361),
    /**
     * Typed GAS with the mask 18808833, which OPEN_NOZZLES also uses.
     */
    RADIATIVE_HEAT_FLUX_GAS(
        Intl.intl("Radiative Heat Flux Gas"), 
        UnitSystem.HEAT_FLUX, QuantityType.GAS, 
            18808833),
    RELATIVE_HUMIDITY(
        Intl.intl("Relative Humidity"), 
        UnitSystem.RELATIVE_HUMIDITY, QuantityType.GAS, 18809057),
    SPECIFIC_ENTHALPY(
        Intl.intl("Specific Enthalpy"), 
        UnitSystem.SPECIFIC_ENTHALPY, QuantityType.GAS, 
            18809057),            
    SPECIFIC_HEAT(
        Intl.intl("Specific Heat"), 
        UnitSystem.SPEC_HEAT, QuantityType.GAS, 
            18809057),            
    /**
     * Has its own mask, 18809313, and is not shared with THERMOCOUPLE or CABLE_TEMPERATURE,
     * although all three use UnitSystem.TEMP.
     */
    TEMPERATURE(
        Intl.intl("Temperature"), 
        UnitSystem.TEMP, QuantityType.GAS, 18809313),
    THERMOCOUPLE(
        Intl.intl("Thermocouple"), 
        UnitSystem.TEMP, QuantityType.GAS, 18809057),
    U_VELOCITY(
        Intl.intl("U-Velocity"), 
        UnitSystem.VELOCITY, QuantityType.GAS, 18809057),
    V_VELOCITY(
        Intl.intl("V-Velocity"), 
        UnitSystem.VELOCITY, QuantityType.GAS, 18809057),
    W_VELOCITY(
        Intl.intl("W-Velocity"), 
        UnitSystem.VELOCITY, QuantityType.GAS, 18809057),
    VELOCITY(
        Intl.intl("Velocity"), 
        UnitSystem.VELOCITY, QuantityType.GAS, 18809057),
    VISCOSITY(
        Intl.intl("Viscosity"), 
        UnitSystem.VISCOSITY, QuantityType.GAS, 
            18809057),
    /**
     * mixFracOnly is true here. SPEC_VISIBILITY reuses the same display name with an Extra Species
     * requirement.
     */
    VISIBILITY(
        Intl.intl("Visibility"), 
        UnitSystem.VISIBILITY, QuantityType.GAS, 18809057, true),
    
    // surface/solid quantities
    ADIABATIC_SURFACE_TEMPERATURE(
        Intl.intl("Adiabatic Surface Temperature"), 
        UnitSystem.TEMP, QuantityType.SOLID, 
            458769),
    /**
     * SOLID entries can only be applied to wall or particle hit-based entities, as the
     * quantityType field documents. Most wall temperatures share the mask 458769.
     */
    BACK_WALL_TEMPERATURE(
        Intl.intl("Back Wall Temperature"), 
        UnitSystem.TEMP, QuantityType.SOLID, 
            458769),
    /**
     * The flux-like solid quantities use the mask 8847377 instead of the 458769 used by the wall
     * temperatures.
     */
    BURNING_RATE(
        Intl.intl("Burning Rate"), 
        UnitSystem.BURNING_RATE, QuantityType.SOLID, 
            8847377),                
    CONVECTIVE_FLUX(
        Intl.intl("Convective Heat Flux"), 
        UnitSystem.HEAT_FLUX, QuantityType.SOLID,            
            8847377),            
    GAS_TEMPERATURE(
        Intl.intl("Gas Temperature"), 
        UnitSystem.TEMP, QuantityType.SOLID, 
            458769),
    GAUGE_HEAT_FLUX(
        Intl.intl("Gauge Heat Flux"), 
        UnitSystem.HEAT_FLUX, QuantityType.SOLID, 
            8847377),        
    HEAT_FLUX(
        Intl.intl("Heat Flux"), 
        UnitSystem.HEAT_FLUX, QuantityType.SOLID,                
                8847377),
    HEAT_TRANSFER_COEFFICIENT(
        Intl.intl("Heat Transfer Coefficient"), 
        UnitSystem.HRRPUA, 
            QuantityType.SOLID, 8847377),
    INCIDENT_HEAT_FLUX(
        Intl.intl("Incident Heat Flux"), 
        UnitSystem.HEAT_FLUX, QuantityType.SOLID, 
            8847377),
    /**
     * Its mask 458753 differs from the 458769 of the neighbouring wall temperatures, so they are
     * not offered for the same output types. WALL_THICKNESS and MATL_SOLID_DENSITY share this
     * mask.
     */
    INSIDE_WALL_TEMPERATURE(
        Intl.intl("Inside Wall Temperature"), 
        UnitSystem.TEMP, QuantityType.SOLID, 
            458753),    
    MASS_LOSS(
        Intl.intl("Mass Loss"), 
        UnitSystem.SURFACE_DENSITY, QuantityType.SOLID, 
            8847377),
    NORMAL_VELOCITY(
        Intl.intl("Normal Velocity"), 
        UnitSystem.VELOCITY, QuantityType.SOLID, 
            458769),
    PRESSURE_COEFFICIENT(
        Intl.intl("Pressure Coefficient"), 
        UnitSystem.UNITLESS, QuantityType.SOLID, 
            458769),    
    RADIATIVE_FLUX(
        Intl.intl("Radiative Heat Flux"), 
        UnitSystem.HEAT_FLUX, QuantityType.SOLID, 8847377),
    RADIOMETER(
        Intl.intl("Radiometer"), 
        UnitSystem.HEAT_FLUX, QuantityType.SOLID, 
            8847377),
    SURFACE_DENSITY(
        Intl.intl("Surface Density"), 
        UnitSystem.SURFACE_DENSITY, QuantityType.SOLID, 
            8847377),
    WALL_TEMPERATURE(
        Intl.intl("Wall Temperature"), 
        UnitSystem.TEMP, QuantityType.SOLID, 
            458769),    
    WALL_THICKNESS(
        Intl.intl("Wall Thickness"), 
        UnitSystem.LENGTH, QuantityType.SOLID, 
            458753),        
            
    // integrated quantities        
    HEAT_FLOW(
        Intl.intl("Heat Flow"), 
        UnitSystem.HEAT, QuantityType.INTEGRATED, 2),
    /**
     * INTEGRATED like the flow entries, but with mask 4 where HEAT_FLOW, MASS_FLOW and VOLUME_FLOW
     * use 2.
     */
    HRR(
        Intl.intl("Heat Release Rate"), 
        UnitSystem.HEAT, QuantityType.INTEGRATED, 4),
    MASS_FLOW(
        Intl.intl("Mass Flow"), 
        UnitSystem.MASS_FLOW_RATE, QuantityType.INTEGRATED, 
            2),
    VOLUME_FLOW(
        Intl.intl("Volume Flow"), 
        UnitSystem.VOLUME_FLUX, QuantityType.INTEGRATED, 
            2),    

    // layer quantities
    LAYER_HEIGHT(
        Intl.intl("Layer Height"), 
        UnitSystem.LENGTH, QuantityType.GAS, 8),
    /**
     * The layer entries are typed GAS rather than given their own QuantityType, and all four share
     * the mask 8.
     */
    LOWER_TEMPERATURE(
        Intl.intl("Lower Temperature"), 
        UnitSystem.TEMP, QuantityType.GAS, 8),
    /**
     * The only layer quantity with mixFracOnly set; its unit type is UnitSystem.TOTAL_OBSCURATION.
     */
    PATH_OBSCURATION(
        Intl.intl("Path Obscuration"), 
        UnitSystem.TOTAL_OBSCURATION, QuantityType.GAS, 8, true),
    UPPER_TEMPERATURE(
        Intl.intl("Upper Temperature"), 
        UnitSystem.TEMP, QuantityType.GAS, 8),
                        
    // run-status quantities 
    ACTUATED_SPRINKLERS(
        Intl.intl("Actuated Sprinklers"), 
        UnitSystem.UNITLESS, QuantityType.GAS, 1),
    /**
     * Run-status entries are also typed GAS. Most of them carry the mask 1.
     */
    CPU_TIME(
        Intl.intl("CPU Time"), 
        UnitSystem.TIME, QuantityType.GAS, 1),
    ITERATION(
        Intl.intl("Iteration"), 
        UnitSystem.UNITLESS, QuantityType.GAS, 1),
    /**
     * Unlike the other run-status entries, this one carries the gas mask 18808833.
     */
    OPEN_NOZZLES(
        Intl.intl("Open Nozzles"), 
        UnitSystem.UNITLESS, QuantityType.GAS, 18808833),    
    /**
     * PRESSURE_ZONE and TURBULENCE_RESOLUTION share mask 129 rather than the 1 used by the other
     * counters.
     */
    PRESSURE_ZONE(
        Intl.intl("Pressure Zone"), 
        UnitSystem.UNITLESS, QuantityType.GAS, 
            129),
    /**
     * Mask 0, so like CABLE_TEMPERATURE no output-type bit is set.
     */
    TIME(
        Intl.intl("Time"), 
        UnitSystem.TIME, QuantityType.GAS, 0),
    TIME_STEP(
        Intl.intl("Time Step"), 
        UnitSystem.TIME, QuantityType.GAS, 1),
    TURBULENCE_RESOLUTION(
        Intl.intl("Turbulence Resolution"), 
        UnitSystem.UNITLESS, QuantityType.GAS, 129),    
    WALL_CLOCK_TIME(
        Intl.intl("Wall Clock Time"), 
        UnitSystem.TIME, QuantityType.GAS, 1),

    // mass fraction quantities and related quantities
    SPEC_MASS_FRACTION(
        Intl.intl("Mass Fraction"), 
        UnitSystem.MASS_FRACTION, 
        QuantityType.GAS, 
        18809057, 
        Intl.intl("Extra Species"), ExSpec.class),
    /**
     * The category constructor forwards ExSpec.class as the only required type. With no filter
     * after it, the object is checked against AcceptAllFilter.INSTANCE.
     */
    SPEC_VOLUME_FRACTION(
        Intl.intl("Volume Fraction"), 
        UnitSystem.CONCENTRATION, 
        QuantityType.GAS, 
        18809057, 
        Intl.intl("Extra Species"), ExSpec.class),
    SPEC_MASS_FLUX_X(
        Intl.intl("Mass Flux in X Direction"), 
        UnitSystem.MASS_FLUX, 
        QuantityType.GAS, 
        23003361, 
        Intl.intl("Extra Species"), ExSpec.class),
    SPEC_MASS_FLUX_Y(
        Intl.intl("Mass Flux in Y Direction"), 
        UnitSystem.MASS_FLUX, 
        QuantityType.GAS, 
        23003361, 
        Intl.intl("Extra Species"), ExSpec.class),
    SPEC_MASS_FLUX_Z(
        Intl.intl("Mass Flux in Z Direction"), 
        UnitSystem.MASS_FLUX, 
        QuantityType.GAS, 
        23003361, 
        Intl.intl("Extra Species"), ExSpec.class),
    /**
     * Typed SOLID with a wall mask, unlike the X, Y and Z variants above, which are GAS.
     */
    SPEC_MASS_FLUX(
        Intl.intl("Mass Flux"), 
        UnitSystem.MASS_FLUX, 
        QuantityType.SOLID, 
        458769,
        Intl.intl("Extra Species"), ExSpec.class),    

    /**
     * Same display name and unit as DENSITY, but it requires one ExSpec object and uses mask
     * 20906209.
     */
    SPEC_DENSITY(
        Intl.intl("Density"), 
        UnitSystem.DENSITY, QuantityType.GAS, 20906209,
        Intl.intl("Extra Species"), ExSpec.class),        
    SPEC_VISIBILITY(
        Intl.intl("Visibility"), 
        UnitSystem.VISIBILITY, QuantityType.GAS, 18809057, 
        Intl.intl("Extra Species"), ExSpec.class),    
    SPEC_OPTICAL_DENSITY(
        Intl.intl("Optical Density"), 
        UnitSystem.OPTICAL_DENSITY, QuantityType.GAS, 18809057, 
        Intl.intl("Extra Species"), ExSpec.class),
        
    // material quantities
    MATL_DENSITY(
        Intl.intl("Density"), 
        UnitSystem.DENSITY, QuantityType.GAS, 20906240,
        Intl.intl("Material"), Material.class),            
    /**
     * Requires one Material with no filter, so any Material instance passes checkArgs.
     */
    MATL_SOLID_DENSITY(
        Intl.intl("Solid Density"), 
        UnitSystem.DENSITY, QuantityType.SOLID, 
            458753,
        Intl.intl("Material"), Material.class),

    // particle specific quantities
    PART_ACMPUA(
        Intl.intl("Accumulated Mass Per Unit Area"), 
        UnitSystem.SURFACE_DENSITY, QuantityType.SOLID, 8847377,                
        Intl.intl("Particle"), Particle.class, new MasslessPartFilter()),
    /**
     * The MasslessPartFilter placed after Particle.class is paired with it by the constructor, so
     * checkArgs rejects a massless particle with that filter's message.
     */
    PART_CPUA(
        Intl.intl("Cooling Per Unit Area"), 
        UnitSystem.HEAT_FLUX, QuantityType.SOLID, 8847377,                
        Intl.intl("Particle"), Particle.class, new MasslessPartFilter()),    
    PART_MASS_FLUX_X(
        Intl.intl("Mass Flux of Droplets in X Direction"), 
        UnitSystem.MASS_FLUX, QuantityType.GAS,                 
            23003328,                
        Intl.intl("Particle"), Particle.class, new MasslessPartFilter()),
    PART_MASS_FLUX_Y(
        Intl.intl("Mass Flux of Droplets in Y Direction"), 
        UnitSystem.MASS_FLUX, QuantityType.GAS, 
            23003328,                        
        Intl.intl("Particle"), Particle.class, new MasslessPartFilter()),        
    PART_MASS_FLUX_Z(
        Intl.intl("Mass Flux of Droplets in Z Direction"), 
        UnitSystem.MASS_FLUX, QuantityType.GAS, 
            23003328,                              
        Intl.intl("Particle"), Particle.class, new MasslessPartFilter()),                
    PART_MPUA(
        Intl.intl("Mass Per Unit Area"), 
        UnitSystem.SURFACE_DENSITY, QuantityType.SOLID, 
            8847377,                
        Intl.intl("Particle"), Particle.class, new MasslessPartFilter()),
    /**
     * Like the other particle entries, it takes exactly one Particle that must have mass. Its mask
     * 20906177 is specific to this entry.
     */
    PART_MPUV(
        Intl.intl("Mass Per Unit Volume"), 
        UnitSystem.DENSITY, QuantityType.GAS, 
            20906177,                
        Intl.intl("Particle"), Particle.class, new MasslessPartFilter()),

    // duct quantities
    HVAC_AIRCOIL_HEAT_EXCHANGE(
        Intl.intl("Heat Exchange Rate for an Aircoil"), 
        UnitSystem.HEAT, 
        QuantityType.HVAC_DUCT, 
        0, 
        Intl.intl("HVAC"), HvacDuct.class),
    /**
     * HVAC entries pass 0 as the mask and a single HvacDuct requirement, so validation needs
     * exactly one duct object.
     */
    HVAC_DUCT_DENSITY(
        Intl.intl("Density of the Flow in a Duct"), 
        UnitSystem.DENSITY, 
        QuantityType.HVAC_DUCT, 
        0, 
        Intl.intl("HVAC"), HvacDuct.class),
    HVAC_DUCT_MASS_FLOW(
        Intl.intl("Mass Flow in a Duct"), 
        UnitSystem.MASS_FLOW_RATE, 
        QuantityType.HVAC_DUCT, 
        0, 
        Intl.intl("HVAC"), HvacDuct.class),
    /**
     * Two required types, so checkArgs expects exactly two objects in this order: args[0] must be
     * an HvacDuct and args[1] an ExSpec. Swapping them fails the type check.
     */
    HVAC_DUCT_MASS_FRACTION(
        Intl.intl("Mass Fraction of a Species in a Duct"), 
        UnitSystem.MASS_FRACTION, 
        QuantityType.HVAC_DUCT, 
        0, 
        Intl.intl("HVAC"), HvacDuct.class, ExSpec.class),
    HVAC_DUCT_TEMPERATURE(
        Intl.intl("Temperature of the Flow in a Duct"), 
        UnitSystem.TEMP, 
        QuantityType.HVAC_DUCT, 
        0, 
        Intl.intl("HVAC"), HvacDuct.class),
    HVAC_DUCT_VELOCITY(
        Intl.intl("Velocity of a Duct"), 
        UnitSystem.VELOCITY, 
        QuantityType.HVAC_DUCT, 
        0, 
        Intl.intl("HVAC"), HvacDuct.class),
    HVAC_DUCT_VOLUME_FLOW(
        Intl.intl("Volumetric Flow in a Duct"), 
        UnitSystem.VOLUME_FLUX, 
        QuantityType.HVAC_DUCT, 
        0, 
        Intl.intl("HVAC"), HvacDuct.class),
    HVAC_DUCT_VOLUME_FRACTION(
        Intl.intl("Volume Fraction of a Species in a Duct"), 
        UnitSystem.CONCENTRATION, 
        QuantityType.HVAC_DUCT, 
        0, 
        Intl.intl("HVAC"), HvacDuct.class, ExSpec.class),

    // filter quantities
    HVAC_FILTER_LOADING(
        Intl.intl("Loading of a Species in a Filter"), 
        UnitSystem.MASS, 
        QuantityType.HVAC_NODE, 
        0, 
        Intl.intl("HVAC"), HvacNode.class, ExSpec.class),
    /**
     * Needs one HvacNode; the species-based filter entry above also needs an ExSpec second.
     */
    HVAC_FILTER_LOSS(
        Intl.intl("Flow Loss through a Filter"), 
        UnitSystem.UNITLESS, 
        QuantityType.HVAC_NODE,
        0, 
        Intl.intl("HVAC"), HvacNode.class),

    // node quantities
    HVAC_NODE_DENSITY(
        Intl.intl("Density of the Flow through a Node"), 
        UnitSystem.DENSITY, 
        QuantityType.HVAC_NODE, 
        0, 
        Intl.intl("HVAC"), HvacNode.class),
    HVAC_NODE_MASS_FRACTION(
        Intl.intl("Mass Fraction of a Species in a Node"), 
        UnitSystem.MASS_FRACTION, 
        QuantityType.HVAC_NODE, 
        0, 
        Intl.intl("HVAC"), HvacNode.class, ExSpec.class),
    HVAC_NODE_PRESSURE(
        Intl.intl("Pressure of a Node"), 
        UnitSystem.PRESSURE, 
        QuantityType.HVAC_NODE, 
        0, 
        Intl.intl("HVAC"), HvacNode.class),
    HVAC_NODE_TEMPERATURE(
        Intl.intl("Temperature of the Flow through a Node"), 
        UnitSystem.TEMP, 
        QuantityType.HVAC_NODE, 
        0, 
        Intl.intl("HVAC"), HvacNode.class),
    HVAC_NODE_VOLUME_FRACTION(
        Intl.intl("Volume Fraction of a Species in a Node"), 
        UnitSystem.CONCENTRATION, 
        QuantityType.HVAC_NODE, 
        0, 
        Intl.intl("HVAC"), HvacNode.class, ExSpec.class),
    /**
     * Both slots require an HvacNode, and each gets AcceptAllFilter. The same node object could be
     * passed twice, because no check compares them.
     */
    HVAC_NODE_PRESSURE_DIFFERENCE(
        Intl.intl("Pressure Difference between Two Nodes"), 
        UnitSystem.PRESSURE, 
        QuantityType.HVAC_NODE, 
        0, 
        Intl.intl("HVAC"), HvacNode.class, HvacNode.class),
            
    /**
     * The FDSDeprecated tag sits on the constant's field. With RUNTIME retention, isDeprecated can
     * read it and returns true for this entry.
     */
    @FDSDeprecated(vFDS = "5.2", vPyro = 28)
    RADIANT_INTENSITY(
        Intl.intl("Radiant Intensity"), 
        UnitSystem.HEAT_FLUX, 
            QuantityType.GAS, 23003361),
    
    /**
     * Deprecated entries keep their full definition, including mixFracOnly, so they can still be
     * created and validated like any other constant.
     */
    @FDSDeprecated(vFDS = "5.2", vPyro = 30)
    CARBON_DIOXIDE(
        Intl.intl("Carbon Dioxide Concentration"), 
        UnitSystem.CONCENTRATION, QuantityType.GAS, 18809057, true), 

    @FDSDeprecated(vFDS = "5.2", vPyro = 30)
    CARBON_MONOXIDE(
        Intl.intl("Carbon Monoxide Concentration"), 
        UnitSystem.CONCENTRATION, QuantityType.GAS, 18809057, true), 
        
    @FDSDeprecated(vFDS = "5.2", vPyro = 30)
    FUEL(
        Intl.intl("Fuel Concentration"), 
        UnitSystem.CONCENTRATION, QuantityType.GAS, 18809057, true),                 
        
    @FDSDeprecated(vFDS = "5.2", vPyro = 30)
    HYDROGEN(
        Intl.intl("Hydrogen Concentration"), 
        UnitSystem.CONCENTRATION, QuantityType.GAS, 18809057, true),
        
    @FDSDeprecated(vFDS = "5.2", vPyro = 30)
    NITROGEN(
        Intl.intl("Nitrogen Concentration"), 
        UnitSystem.CONCENTRATION, QuantityType.GAS, 18809057, true), 
        
    @FDSDeprecated(vFDS = "5.2", vPyro = 30)
    OTHER(
        Intl.intl("Other Concentration"), 
        UnitSystem.CONCENTRATION, QuantityType.GAS, 18809057, true), 
        
    @FDSDeprecated(vFDS = "5.2", vPyro = 30)
    OTHER_MASS_FRACTION(
        Intl.intl("Other Mass Fraction"), 
        UnitSystem.MASS_FRACTION, QuantityType.GAS, 18809057, true), 
        
    @FDSDeprecated(vFDS = "5.2", vPyro = 30)
    OXYGEN(
        Intl.intl("Oxygen Concentration"), 
        UnitSystem.CONCENTRATION, QuantityType.GAS, 18809057, true), 
        
    @FDSDeprecated(vFDS = "5.2", vPyro = 30)
    OXYGEN_MASS_FRACTION(
        Intl.intl("Oxygen Mass Fraction"), 
        UnitSystem.MASS_FRACTION, QuantityType.GAS, 18809057, true), 
    
    @FDSDeprecated(vFDS = "5.2", vPyro = 30)
    SOOT(
        Intl.intl("Soot Concentration"), 
        UnitSystem.CONCENTRATION, QuantityType.GAS, 18809057, true),
        
    @FDSDeprecated(vFDS = "5.2", vPyro = 30)
    SOOT_VOLUME_FRACTION(
        Intl.intl("Soot Volume Fraction"), 
        UnitSystem.CONCENTRATION, QuantityType.GAS, 18809057, true),                 
        
    @FDSDeprecated(vFDS = "5.2", vPyro = 30)
    SOOT_DENSITY(
        Intl.intl("Soot Density"), 
        UnitSystem.SOOT_DENSITY, QuantityType.GAS, 
            20906209, true),
    
    @FDSDeprecated(vFDS = "5.2", vPyro = 30)
    WATER_VAPOR(
        Intl.intl("Water Vapor Concentration"), 
        UnitSystem.CONCENTRATION, QuantityType.GAS, 18809057, true),        

    /**
     * The last constant ends with the semicolon that closes the constant list, so a constant added
     * here must move it.
     */
    @FDSDeprecated(vFDS = "5.2", vPyro = 30)            
    WATER_VAPOR_MASS_FRAC(
        Intl.intl("Water Vapor Mass Fraction"), 
        UnitSystem.MASS_FRACTION, QuantityType.GAS, 18809057, true);
                             
    
    /** Annotation to indicate that a display item is deprecated. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface FDSDeprecated
    {
        /** The FDS version in which support for the item is discontinued. */
        String vFDS();
        
        /** The EltaBex version in which the item was deprecated. */
        int vPyro();
    }
    
    /** Returns true if this display item is deprecated. */
    public boolean isDeprecated()
    {
        try
        {
            // name() is Enum's constant identifier, such as "RADIANT_INTENSITY", not the
            // translated name field. Each constant is a public static field with that identifier,
            // so getField finds it, and the annotation is visible only because of RUNTIME
            // retention.
            return Quantity.class.getField(name()).isAnnotationPresent(FDSDeprecated.class);
        }
        catch (NoSuchFieldException e)
        {
            // Only reached if no public field matches name(). With assertions enabled this raises
            // an AssertionError; otherwise the constant is reported as not deprecated.
            assert false;
            return false;
        }
    }    
                    
    /** Name of this quantity. The name is internationalized. */
    public final String name;
    
    /** Type of the units applied to values of this quantity. */
    public final int unitType;            
    
    /**
     * Type of this quantity. It can only be applied to entities of a common type. {@link GAS} 
     * quantity can be applied only to gas phase quantities, {@link SOLID} quantity only to hit-based 
     * (wall, particle) quantities, etc.
     */
    public final QuantityType quantityType; 
    
    /** Bit mask of the output types for which this quantity is available. */
    public final int outputTypes;    
    
    /** Flag indicating this is a mixture fraction quantity. */
    public final boolean mixFracOnly;
    
    /** Category of this quantity. */
    public final String category;   
    
    /** Required object types */
    public final Class<? extends IPyroObject>[] requiredTypes;
        
    // filter for required objects
    public final IObjectFilter[] typeFilters;
    
    /**
     * Implements the filter contract checkArgs relies on, where shouldFilter returning true means
     * the object is rejected.
     */
    private static class MasslessPartFilter implements IObjectFilter<Particle>
    {
        @Override
        public boolean shouldFilter(Particle o)
        {
            // A massless particle returns true, so it fails any quantity that lists this filter
            // after Particle.class.
            return o.isMassless();
        }
        
        @Override
        public String toString()
        {
            // checkArgs throws this text as the exception message when the filter rejects a
            // particle.
            return Intl.intl("Particle must have mass.");
        }
    }        
    
    /**
     * Chains through the five-argument constructor, giving mixFracOnly false, a null category and
     * no required types.
     */
    Quantity(String name, int unitType, QuantityType quantityType, int outputTypes)
    {
        this(name, unitType, quantityType, outputTypes, false);        
    }

    
    /**
     * Passing the Object[] args on to the Object... parameter hands over the same array rather
     * than wrapping it, so the full constructor sees the caller's type and filter entries
     * directly.
     */
    Quantity(String name, int unitType, QuantityType quantityType, int outputTypes, String category, Object ... args)
    {
        this(name, unitType, quantityType, outputTypes, false, category, args);
    }            
    
    /**
     * The empty array makes the parsing loop run zero times, so requiredTypes and typeFilters both
     * end up with length 0.
     */
    Quantity(String name, int unitType, QuantityType quantityType, int outputTypes, boolean mixFracOnly)
    {
        this(name, unitType, quantityType, outputTypes, mixFracOnly, null, new Object[0]);
    }
    
    // args is a list of required object types, each optionally followed by a filter
    // for objects of that type. Types without a filter accept all objects.
    Quantity(String name, int unitType, QuantityType quantityType, int outputTypes, 
             boolean mixFracOnly, String category, Object ... args)
    {
        this.name = name;
        this.unitType = unitType;
        this.quantityType = quantityType;
        this.outputTypes = outputTypes;
        this.mixFracOnly = mixFracOnly;
        this.category = category;
        
        // Raw Class is used because the varargs arrive as Object and are cast one at a time.
        List<Class> types = new ArrayList<Class>();
        List<IObjectFilter<? extends IPyroObject>> filters = new ArrayList<IObjectFilter<? extends IPyroObject>>();
        
        IObjectFilter filter;
        // The index is advanced inside the body, by one for a type and by one more when a filter
        // follows it.
        for(int i=0; i < args.length;)
        {            
            // Each type slot must hold a Class. Anything else throws ClassCastException while the
            // enum is being initialized.
            Class type = (Class)args[i++];            
            // Every type gets a filter, even when none is given, which keeps the two lists the
            // same length.
            filter = AcceptAllFilter.INSTANCE;
            
            // Looks ahead one slot. For PART_CPUA's {Particle.class, filter}, i becomes 1, args[1]
            // is a filter, i becomes 2 and the loop ends with one type. For {HvacDuct.class,
            // ExSpec.class}, args[1] is not a filter, so two types are recorded, each with
            // AcceptAllFilter.
            if (i < args.length && args[i] instanceof IObjectFilter)
            {
                filter = (IObjectFilter)args[i++];
            }
                            
            types.add(type);
            filters.add(filter);
        }
        
        // requiredTypes[i] and typeFilters[i] describe the same argument position. checkArgs
        // depends on both arrays having equal length.
        requiredTypes = types.toArray(new Class[types.size()]);        
        typeFilters = filters.toArray(new IObjectFilter[filters.size()]);        
    }            
        
    /** Creates a StaticQuantity for this quantity. */
    public StaticQuantity create()
    {
        // For quantities that need no objects. The assertion is only checked when assertions are
        // enabled; otherwise a StaticQuantity is built regardless of requiredTypes.
        assert requiredTypes.length == 0;
        return new StaticQuantity(this);
    }
    
    /** 
     * Creates an ObjectQuantity for this quantity, using the specified arguments.
     * The arguments must meet the requirements of the quantity, as they apply.
     * 
     * @see #isValidArgs(IPyroObject[]) 
     */
    public ObjectQuantity create(IPyroObject ... args)
    {
        // Both conditions are asserted only when assertions are enabled. Callers should check with
        // isValidArgs first, because this method does not throw on bad input.
        assert args.length > 0 && isValidArgs(args);
        return new ObjectQuantity<>(this, args);
    }                

    /** 
     * Creates a IQuantity for this quantity. If this quantity requires objects, 
     * an ObjectQuantity is created using the supplied arguments. If this quantity
     * doesn't require objects, a StaticQuantity is created. In both cases, the 
     * supplied arguments must meet the requirements of the quantity and will be
     * assumed to be valid.
     * 
     * @see #isValidArgs(IPyroObject[]) 
     */    
    public IQuantity create(Collection<? extends IPyroObject> args)
    {             
        // The array follows the collection's iteration order, which must match the order of
        // requiredTypes for validation to pass.
        IPyroObject[] vargs = args.toArray(new IPyroObject[args.size()]);
        assert isValidArgs(vargs);
        
        // The choice is made on the quantity's requirements, not on the size of args.
        if (requiredTypes.length > 0)
        {
            return new ObjectQuantity<>(this, vargs);
        }
        else
        {
            // args is not used here. For valid input it is empty, because checkArgs requires the
            // count to equal requiredTypes.length, which is 0 on this branch.
            return new StaticQuantity(this);
        }
    }
    
    /** 
     * Returns true if the specified object meet the requirements of this quantity,
     * as they apply. The types of objects, and their identifying characteristics 
     * are taken into account when testing the validity of the arguments.
     * 
     * @see #checkArgs(IPyroObject[])
     */
    public boolean isValidArgs(IPyroObject... args)
    {
        try
        {
            // Any exception, including ones thrown by a filter's shouldFilter, counts as invalid.
            checkArgs(args);
        }
        catch(Exception e)
        {
            // The message from checkArgs is discarded. Call checkArgs directly to show the user
            // why the arguments were rejected.
            return false;
        }
        return true;               
    }        
    
    /**  
     * Check whether the specified object meet the requirements of this quantity, as they apply. 
     * The types of objects, and their identifying characteristics are taken into account when 
     * testing the validity of the arguments. Exception is thrown when unsuitable arguments are
     * specified. 
     * 
     * @param args Objects
     * @throws Exception if the specified object does not match requirements.  
     */
    public void checkArgs(IPyroObject... args)
        throws Exception
    {                               
        // verify correct number of objects
        if (args.length != requiredTypes.length)
        {
            // The count check comes first, so the loop below can index requiredTypes and
            // typeFilters with any i that is valid for args. For HVAC_NODE_PRESSURE_DIFFERENCE,
            // passing one node reports that 2 objects must be specified.
            String msg = String.format(Intl.intl("%d objects must be specified."), requiredTypes.length);            
            throw new Exception(msg);
        }
                
        // Stops at the first failing position, so only one problem is reported per call.
        for(int i=0; i < args.length; i++)
        {            
            // The filter for this position is typeFilters[i], kept at the same index by the
            // constructor.
            Class type = requiredTypes[i];
            
            // object type
            if (!type.isInstance(args[i]))
            {
                // i in the message is the zero-based position, and the type's display category
                // comes from TVEntryPoints.ep(type).
                String msg = String.format(Intl.intl("Object %1$d must be a %2$s."), i, TVEntryPoints.ep(type).getCategoryName());
                throw new Exception(msg);                    
            }
            
            // object filter
            if (typeFilters[i].shouldFilter(type.cast(args[i])))
            {
                // type.cast cannot fail here because isInstance passed above. The filter's
                // toString is the user-facing reason; MasslessPartFilter gives "Particle must have
                // mass."
                String msg = typeFilters[i].toString();
                throw new Exception(msg);
            }
        }                
    }        
    
    /** Returns the number of objects required by this quantity. */
    public int getNumArgs()
    {
        // Equals the number of Class entries passed to the constructor, which is also the exact
        // argument count checkArgs requires.
        return requiredTypes.length;
    }
}
