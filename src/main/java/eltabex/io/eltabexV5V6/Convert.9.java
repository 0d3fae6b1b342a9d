package eltabex.io.eltabexV5V6;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.StaticQuantity;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class Convert {
    private WarningReport<Warning> d_warnings;
    /**
     * Maps legacy objects to references of their already converted counterparts; quantity
     * conversion depends on it being filled first.
     */
    private Map<Object, DelayedRef> d_delayLoadMap;
    /**
     * Lookup table passed to the legacy objects' fromLegacy methods when they are rebuilt as new
     * domain objects.
     */
    private final LegacyDictionary_2012_1 d_dictionary;
    /**
     * Target list for species; predefined species found during quantity conversion are added here.
     */
    private ExSpecList d_specList;
    
    /**
     * Point locations are rebuilt through the legacy dictionary that is shared across the
     * conversion.
     */
    private AttachedPointLoc fromLegacyAttachPoint(eltabex.legacy_2012_1.domain.geom.AttachedPointLoc legacy) {
        return legacy.fromLegacy( d_dictionary );
    }
    
    private FreePointLoc fromLegacyFreePoint(eltabex.legacy_2012_1.domain.geom.FreePointLoc legacy ) {
        return legacy.fromLegacy( d_dictionary );
    }
    
    /**
     * The passed-in Boundaries is replaced by a new instance built from the converted quantities;
     * callers must use the return value. Legacy quantities that convert to null are left out, so
     * the new array can be shorter than the legacy list or empty.
     */
    private Boundaries fromLegacyBound(eltabex.legacy_2012_1.domain.output.Boundaries legacy, 
            Boundaries newBounds) {
        List<IQuantity> newQuantities = new ArrayList<IQuantity>();
        
        for ( eltabex.legacy_2012_1.domain.quantity.IQuantity oldQuantity : legacy.getQuantities() )
        {
            IQuantity q = fromLegacyIQuant( oldQuantity );
            // The conversion runs a second time for the add, so any warning raised during
            // conversion is reported twice for each kept quantity.
            if( q != null )
                newQuantities.add( fromLegacyIQuant(oldQuantity) );
        }
       
         
        IQuantity[] newQuantArray = 
            newQuantities.toArray( new IQuantity[newQuantities.size()] );
        
        newBounds = new Boundaries( newQuantArray ); 
        
        newBounds.setGaugeTemperature( ConvertUtil.c(legacy.getGaugeTemperature()) );
        newBounds.setPressCoeffCharVel( ConvertUtil.c(legacy.getPressCoeffCharVel()) );
        newBounds.setVelocitySign( fromLegacyVeloSign( legacy.getVelocitySign()) );
        
        // Registers the new Boundaries under its legacy object so later references to it resolve
        // through the delay-load map.
        makeAvailableForDelayLoad( newBounds, legacy );


        return newBounds;
    }
    
    /**
     * Recursively copies a legacy isosurface tree into newMgr and returns it. Members that are
     * Composites must be IsosurfaceMgr, or the cast fails; all other members must be Isosurface.
     * Isosurfaces whose quantity cannot be converted are skipped.
     */
    private IsosurfaceMgr fromLegacyIsoMgr(
            eltabex.legacy_2012_1.domain.output.IsosurfaceMgr legacy,
            IsosurfaceMgr newMgr ) {
       
        for( eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers() )
        {
            if ( legObj instanceof Composite )
            {
                eltabex.legacy_2012_1.domain.output.IsosurfaceMgr oldSubComp =
                    (eltabex.legacy_2012_1.domain.output.IsosurfaceMgr)legObj;
                // Each legacy sub-manager gets a new manager with the same name, filled in by
                // recursion before it is added to the parent, so nesting depth is kept.
                IsosurfaceMgr newSubComp = new IsosurfaceMgr( oldSubComp.getName() );
                newMgr.add( fromLegacyIsoMgr( oldSubComp, newSubComp ) );
            }
            else
            {
                Isosurface iso = fromLegacyIsosurf( (eltabex.legacy_2012_1.domain.output.Isosurface)legObj );
                // With assertions disabled, a null result is simply skipped by the check below.
                assert( iso != null );
                if(iso != null)
                    newMgr.add( fromLegacyIsosurf((eltabex.legacy_2012_1.domain.output.Isosurface)legObj ) );
            }
        }
        
        
        return newMgr;
    }
    
    /**
     * Returns null when the quantity cannot be converted; callers must drop the isosurface in that
     * case. The quantity is converted twice when it succeeds.
     */
    private Isosurface fromLegacyIsosurf(
            eltabex.legacy_2012_1.domain.output.Isosurface legacy )
    {
        IQuantity q = fromLegacyIQuant( legacy.getQuantity() );
        if( q == null )
        {
            return null;
        }
        
        else
        {
            Isosurface surf = new Isosurface( fromLegacyIQuant( legacy.getQuantity() ),
                    ConvertUtil.c(legacy.getContours()) );
            surf.setVelocitySign( fromLegacyVeloSign(legacy.getVelocitySign()) );
       
            return surf;
        }
          
    }
    
    /**
     * Keeps the spec list free of duplicates by ExSpecList.contains, so the same predefined
     * species met through several quantities is added only once.
     */
    private void addPredefSpecToDomain( eltabex.domain.ExSpec spec )
    {
        if( d_specList.contains( spec ) == false )
            d_specList.add( spec );

    }
    
    /**
     * Maps a legacy quantity to its new form, or null when it cannot be carried over. Only
     * StaticQuantity instances convert. An object-bound quantity converts only if at least one
     * referenced object resolves; otherwise it falls back to the parameterless form, but only when
     * the new type needs no objects. An unmapped type also yields null.
     */
    private IQuantity fromLegacyIQuant(eltabex.legacy_2012_1.domain.quantity.IQuantity legacy) {
        if ( legacy instanceof StaticQuantity )
        {
            Quantity type = legacy.get();
            eltabex.domain.quantity.Quantity newType = 
                fromLegacyQuant( type );
            
            List<IPyroObject> newObjs = new ArrayList<IPyroObject>(); 
            
            if( legacy instanceof eltabex.legacy_2012_1.domain.quantity.ObjectQuantity )
            {
                for ( eltabex.legacy_2012_1.domain.IPyroObject old : 
                    ((eltabex.legacy_2012_1.domain.quantity.ObjectQuantity)legacy).objects )
                {
                    // Mix-fraction-only legacy species are predefined in the new model, so they
                    // are registered in the spec list before the reference is resolved. OTHER is
                    // dropped entirely and never appears among the quantity's objects.
                    if( old instanceof ExSpec && old.isMixFracOnly() )
                    {
                        if( old.equals(eltabex.legacy_2012_1.
                                domain.ExSpecList.MixFrac.OTHER.spec) )
                            continue;
                        
                        // This assumes every mix-fraction-only species other than OTHER already
                        // has an entry in the delay-load map; a missing entry would throw here.
                        addPredefSpecToDomain(
                                (eltabex.domain.ExSpec)
                                d_delayLoadMap.get(old).get());
                        
                    }
                        
                    // Objects already converted are found through the delay-load map, so their
                    // legacy counterparts must be registered before quantities that point at them
                    // are converted.
                    DelayedRef dRef = d_delayLoadMap.get(old);
                    
                    if( dRef != null )
                    {
                        newObjs.add(  (IPyroObject)
                            d_delayLoadMap.get(old).get() );
                    } else if ( old instanceof ExSpec &&
                            (((ExSpec)old).isPredefined() &&
                            d_specList.get(((ExSpec)old).getName()) != null )) {
                        newObjs.add( d_specList.get(((ExSpec)old).getName()) );
                    }
                }
                
                // If every referenced object was dropped, the quantity is not created from an
                // empty list; the code falls through to the parameterless check below.
                if( newObjs.isEmpty() == false )
                {
                    return newType.create( newObjs );
                }
            }
                
            // Quantity types that require objects cannot be created without them, so those
            // quantities are discarded (null) instead.
            if( newType != null && newType.requiredTypes.length == 0 )
                return newType.create();
        }
        
        return null;
    }
    
    /**
     * Maps one legacy quantity type to the same-named new constant by equality, and returns null
     * for anything unlisted. A new legacy quantity added without a line here is dropped without a
     * warning, unlike MASS_LOSS.
     */
    private eltabex.domain.quantity.Quantity fromLegacyQuant( Quantity legacy )
    {
        if(legacy.equals(Quantity.ABSORPTION_COEFFICIENT))
            return eltabex.domain.quantity.Quantity.ABSORPTION_COEFFICIENT;
        if(legacy.equals(Quantity.ASPIRATION))
            return eltabex.domain.quantity.Quantity.ASPIRATION;
        if(legacy.equals(Quantity.AVERAGE_SPECIFIC_HEAT))
            return eltabex.domain.quantity.Quantity.AVERAGE_SPECIFIC_HEAT;
        if(legacy.equals(Quantity.CABLE_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.CABLE_TEMPERATURE;
        if(legacy.equals(Quantity.CONDUCTIVITY))
            return eltabex.domain.quantity.Quantity.CONDUCTIVITY;
        if(legacy.equals(Quantity.DENSITY))
            return eltabex.domain.quantity.Quantity.DENSITY;
        if(legacy.equals(Quantity.DIVERGENCE))
            return eltabex.domain.quantity.Quantity.DIVERGENCE;
        if(legacy.equals(Quantity.ENTHALPY))
            return eltabex.domain.quantity.Quantity.ENTHALPY;
        if(legacy.equals(Quantity.EXTINCTION_COEFFICIENT))
            return eltabex.domain.quantity.Quantity.EXTINCTION_COEFFICIENT;
        if(legacy.equals(Quantity.FED))
            return eltabex.domain.quantity.Quantity.FED;
        if(legacy.equals(Quantity.H))
            return eltabex.domain.quantity.Quantity.H;
        if(legacy.equals(Quantity.HRRPUV))
            return eltabex.domain.quantity.Quantity.HRRPUV;
        if(legacy.equals(Quantity.MIXTURE_FRACTION))
            return eltabex.domain.quantity.Quantity.MIXTURE_FRACTION;
        if(legacy.equals(Quantity.OPTICAL_DENSITY))
            return eltabex.domain.quantity.Quantity.OPTICAL_DENSITY;
        if(legacy.equals(Quantity.PRESSURE))
            return eltabex.domain.quantity.Quantity.PRESSURE;
        if(legacy.equals(Quantity.RADIATIVE_HEAT_FLUX_GAS))
            return eltabex.domain.quantity.Quantity.RADIATIVE_HEAT_FLUX_GAS;
        if(legacy.equals(Quantity.RELATIVE_HUMIDITY))
            return eltabex.domain.quantity.Quantity.RELATIVE_HUMIDITY;
        if(legacy.equals(Quantity.SPECIFIC_ENTHALPY))
            return eltabex.domain.quantity.Quantity.SPECIFIC_ENTHALPY;
        if(legacy.equals(Quantity.SPECIFIC_HEAT))
            return eltabex.domain.quantity.Quantity.SPECIFIC_HEAT;
        if(legacy.equals(Quantity.TEMPERATURE))
            return eltabex.domain.quantity.Quantity.TEMPERATURE;
        if(legacy.equals(Quantity.THERMOCOUPLE))
            return eltabex.domain.quantity.Quantity.THERMOCOUPLE;
        if(legacy.equals(Quantity.U_VELOCITY))
            return eltabex.domain.quantity.Quantity.U_VELOCITY;
        if(legacy.equals(Quantity.V_VELOCITY))
            return eltabex.domain.quantity.Quantity.V_VELOCITY;
        if(legacy.equals(Quantity.W_VELOCITY))
            return eltabex.domain.quantity.Quantity.W_VELOCITY;
        if(legacy.equals(Quantity.VELOCITY))
            return eltabex.domain.quantity.Quantity.VELOCITY;
        if(legacy.equals(Quantity.VISCOSITY))
            return eltabex.domain.quantity.Quantity.VISCOSITY;
        if(legacy.equals(Quantity.VISIBILITY))
            return eltabex.domain.quantity.Quantity.VISIBILITY;
        if(legacy.equals(Quantity.ADIABATIC_SURFACE_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.ADIABATIC_SURFACE_TEMPERATURE;
        if(legacy.equals(Quantity.BACK_WALL_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.BACK_WALL_TEMPERATURE;
        if(legacy.equals(Quantity.BURNING_RATE))
            return eltabex.domain.quantity.Quantity.BURNING_RATE;
        if(legacy.equals(Quantity.CONVECTIVE_FLUX))
            return eltabex.domain.quantity.Quantity.CONVECTIVE_FLUX;
        if(legacy.equals(Quantity.GAS_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.GAS_TEMPERATURE;
        if(legacy.equals(Quantity.GAUGE_HEAT_FLUX))
            return eltabex.domain.quantity.Quantity.GAUGE_HEAT_FLUX;
        if(legacy.equals(Quantity.HEAT_FLUX))
            return eltabex.domain.quantity.Quantity.HEAT_FLUX;
        if(legacy.equals(Quantity.HEAT_TRANSFER_COEFFICIENT))
            return eltabex.domain.quantity.Quantity.HEAT_TRANSFER_COEFFICIENT;
        if(legacy.equals(Quantity.INCIDENT_HEAT_FLUX))
            return eltabex.domain.quantity.Quantity.INCIDENT_HEAT_FLUX;
        if(legacy.equals(Quantity.INSIDE_WALL_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.INSIDE_WALL_TEMPERATURE;
        // MASS_LOSS has no counterpart in the new model; the user is warned and the caller drops
        // the quantity because of the null.
        if(legacy.equals(Quantity.MASS_LOSS))
        {
            d_warnings.addWarning( new Warning( Intl.intl("The quantity MASS_LOSS no longer exists."),
                    Intl.intl("Quantity removed from record.")));
            return null;
        }
        if(legacy.equals(Quantity.NORMAL_VELOCITY))
            return eltabex.domain.quantity.Quantity.NORMAL_VELOCITY;
        if(legacy.equals(Quantity.PRESSURE_COEFFICIENT))
            return eltabex.domain.quantity.Quantity.PRESSURE_COEFFICIENT;
        if(legacy.equals(Quantity.RADIATIVE_FLUX))
            return eltabex.domain.quantity.Quantity.RADIATIVE_FLUX;
        if(legacy.equals(Quantity.RADIOMETER))
            return eltabex.domain.quantity.Quantity.RADIOMETER;
        if(legacy.equals(Quantity.SURFACE_DENSITY))
            return eltabex.domain.quantity.Quantity.SURFACE_DENSITY;
        if(legacy.equals(Quantity.WALL_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.WALL_TEMPERATURE;
        if(legacy.equals(Quantity.WALL_THICKNESS))
            return eltabex.domain.quantity.Quantity.WALL_THICKNESS;
        if(legacy.equals(Quantity.HEAT_FLOW))
            return eltabex.domain.quantity.Quantity.HEAT_FLOW;
        if(legacy.equals(Quantity.HRR))
            return eltabex.domain.quantity.Quantity.HRR;
        if(legacy.equals(Quantity.MASS_FLOW))
            return eltabex.domain.quantity.Quantity.MASS_FLOW;
        if(legacy.equals(Quantity.VOLUME_FLOW))
            return eltabex.domain.quantity.Quantity.VOLUME_FLOW;
        if(legacy.equals(Quantity.LAYER_HEIGHT))
            return eltabex.domain.quantity.Quantity.LAYER_HEIGHT;
        if(legacy.equals(Quantity.LOWER_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.LOWER_TEMPERATURE;
        if(legacy.equals(Quantity.PATH_OBSCURATION))
            return eltabex.domain.quantity.Quantity.PATH_OBSCURATION;
        if(legacy.equals(Quantity.UPPER_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.UPPER_TEMPERATURE;
        if(legacy.equals(Quantity.ACTUATED_SPRINKLERS))
            return eltabex.domain.quantity.Quantity.ACTUATED_SPRINKLERS;
        if(legacy.equals(Quantity.CPU_TIME))
            return eltabex.domain.quantity.Quantity.CPU_TIME;
        if(legacy.equals(Quantity.ITERATION))
            return eltabex.domain.quantity.Quantity.ITERATION;
        if(legacy.equals(Quantity.OPEN_NOZZLES))
            return eltabex.domain.quantity.Quantity.OPEN_NOZZLES;
        if(legacy.equals(Quantity.PRESSURE_ZONE))
            return eltabex.domain.quantity.Quantity.PRESSURE_ZONE;
        if(legacy.equals(Quantity.TIME))
            return eltabex.domain.quantity.Quantity.TIME;
        if(legacy.equals(Quantity.TIME_STEP))
            return eltabex.domain.quantity.Quantity.TIME_STEP;
        if(legacy.equals(Quantity.TURBULENCE_RESOLUTION))
            return eltabex.domain.quantity.Quantity.TURBULENCE_RESOLUTION;
        if(legacy.equals(Quantity.WALL_CLOCK_TIME))
            return eltabex.domain.quantity.Quantity.WALL_CLOCK_TIME;
        if(legacy.equals(Quantity.SPEC_MASS_FRACTION))
            return eltabex.domain.quantity.Quantity.SPEC_MASS_FRACTION;
        if(legacy.equals(Quantity.SPEC_VOLUME_FRACTION))
            return eltabex.domain.quantity.Quantity.SPEC_VOLUME_FRACTION;
        if(legacy.equals(Quantity.SPEC_MASS_FLUX_X))
            return eltabex.domain.quantity.Quantity.SPEC_MASS_FLUX_X;
        if(legacy.equals(Quantity.SPEC_MASS_FLUX_Y))
            return eltabex.domain.quantity.Quantity.SPEC_MASS_FLUX_Y;
        if(legacy.equals(Quantity.SPEC_MASS_FLUX_Z))
            return eltabex.domain.quantity.Quantity.SPEC_MASS_FLUX_Z;
        if(legacy.equals(Quantity.SPEC_MASS_FLUX))
            return eltabex.domain.quantity.Quantity.SPEC_MASS_FLUX;
        if(legacy.equals(Quantity.SPEC_DENSITY))
            return eltabex.domain.quantity.Quantity.SPEC_DENSITY;
        if(legacy.equals(Quantity.SPEC_VISIBILITY))
            return eltabex.domain.quantity.Quantity.SPEC_VISIBILITY;
        if(legacy.equals(Quantity.SPEC_OPTICAL_DENSITY))
            return eltabex.domain.quantity.Quantity.SPEC_OPTICAL_DENSITY;
        if(legacy.equals(Quantity.MATL_DENSITY))
            return eltabex.domain.quantity.Quantity.MATL_DENSITY;
        if(legacy.equals(Quantity.MATL_SOLID_DENSITY))
            return eltabex.domain.quantity.Quantity.MATL_SOLID_DENSITY;
        if(legacy.equals(Quantity.PART_ACMPUA))
            return eltabex.domain.quantity.Quantity.PART_ACMPUA;
        if(legacy.equals(Quantity.PART_CPUA))
            return eltabex.domain.quantity.Quantity.PART_CPUA;
        if(legacy.equals(Quantity.PART_MASS_FLUX_X))
            return eltabex.domain.quantity.Quantity.PART_MASS_FLUX_X;
        if(legacy.equals(Quantity.PART_MASS_FLUX_Y))
            return eltabex.domain.quantity.Quantity.PART_MASS_FLUX_Y;
        if(legacy.equals(Quantity.PART_MASS_FLUX_Z))
            return eltabex.domain.quantity.Quantity.PART_MASS_FLUX_Z;
        if(legacy.equals(Quantity.PART_MPUA))
            return eltabex.domain.quantity.Quantity.PART_MPUA;
        if(legacy.equals(Quantity.PART_MPUV))
            return eltabex.domain.quantity.Quantity.PART_MPUV;
        if(legacy.equals(Quantity.HVAC_AIRCOIL_HEAT_EXCHANGE))
            return eltabex.domain.quantity.Quantity.HVAC_AIRCOIL_HEAT_EXCHANGE;
        if(legacy.equals(Quantity.HVAC_DUCT_DENSITY))
            return eltabex.domain.quantity.Quantity.HVAC_DUCT_DENSITY;
        if(legacy.equals(Quantity.HVAC_DUCT_MASS_FLOW))
            return eltabex.domain.quantity.Quantity.HVAC_DUCT_MASS_FLOW;
        if(legacy.equals(Quantity.HVAC_DUCT_MASS_FRACTION))
            return eltabex.domain.quantity.Quantity.HVAC_DUCT_MASS_FRACTION;
        if(legacy.equals(Quantity.HVAC_DUCT_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.HVAC_DUCT_TEMPERATURE;
        if(legacy.equals(Quantity.HVAC_DUCT_VELOCITY))
            return eltabex.domain.quantity.Quantity.HVAC_DUCT_VELOCITY;
        if(legacy.equals(Quantity.HVAC_DUCT_VOLUME_FLOW))
            return eltabex.domain.quantity.Quantity.HVAC_DUCT_VOLUME_FLOW;
        if(legacy.equals(Quantity.HVAC_DUCT_VOLUME_FRACTION))
            return eltabex.domain.quantity.Quantity.HVAC_DUCT_VOLUME_FRACTION;
        if(legacy.equals(Quantity.HVAC_FILTER_LOADING))
            return eltabex.domain.quantity.Quantity.HVAC_FILTER_LOADING;
        if(legacy.equals(Quantity.HVAC_FILTER_LOSS))
            return eltabex.domain.quantity.Quantity.HVAC_FILTER_LOSS;
        if(legacy.equals(Quantity.HVAC_NODE_DENSITY))
            return eltabex.domain.quantity.Quantity.HVAC_NODE_DENSITY;
        if(legacy.equals(Quantity.HVAC_NODE_MASS_FRACTION))
            return eltabex.domain.quantity.Quantity.HVAC_NODE_MASS_FRACTION;
        if(legacy.equals(Quantity.HVAC_NODE_PRESSURE))
            return eltabex.domain.quantity.Quantity.HVAC_NODE_PRESSURE;
        if(legacy.equals(Quantity.HVAC_NODE_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.HVAC_NODE_TEMPERATURE;
        if(legacy.equals(Quantity.HVAC_NODE_VOLUME_FRACTION))
            return eltabex.domain.quantity.Quantity.HVAC_NODE_VOLUME_FRACTION;
        if(legacy.equals(Quantity.HVAC_NODE_PRESSURE_DIFFERENCE))
            return eltabex.domain.quantity.Quantity.HVAC_NODE_PRESSURE_DIFFERENCE;

        return null;
    }
}
