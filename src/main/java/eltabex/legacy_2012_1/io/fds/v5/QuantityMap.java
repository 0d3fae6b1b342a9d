/*
 * Translates between the program's quantity objects and FDS quantity names, in both directions.
 * The constructor fills four lookup tables: FDS names to ready-made predefined quantities, FDS
 * names to quantity kinds that need objects, legacy name postfixes, and a reverse table from
 * quantity kind to output name. Parsing tries object quantities first, then predefined names, then
 * legacy postfixes, then bare species and material names, and throws if none match. Rendering
 * writes the name from the reverse table plus the id fields of any bound objects. Both directions
 * group runs of identical argument types so that several objects of one type share a single id
 * field.
 */
package eltabex.legacy_2012_1.io.fds.v5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.ExSpecList;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.hvac.HvacDuct;
import eltabex.legacy_2012_1.domain.hvac.HvacNode;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.ObjectQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSParsingInfo;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.io.fds.FDSRecordSpec;
import eltabex.legacy_2012_1.io.fds.FDSRenderRecord;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.treeview.TVEntryPoints;
import eltabex.legacy_2012_1.util.Util;

/**
 * Holds no state beyond the tables filled once by the constructor; every method only reads them
 * afterwards.
 */
public class QuantityMap
{
    public static final String CONTROL = "CONTROL";
    public static final String LINK_TEMPERATURE = "LINK TEMPERATURE";
    
    public static final String SPOT_OBSCURATION = "spot obscuration";
    public static final String CHAMBER_OBSCURATION = "CHAMBER OBSCURATION";
    public static final String SPRINKLER_LINK_TEMPERATURE = "SPRINKLER LINK TEMPERATURE";
    public static final String ASPIRATION = "ASPIRATION";
    public static final String HEAT_FLOW = "HEAT FLOW";
    public static final String MASS_FLOW = "MASS FLOW";
    public static final String VOLUME_FLOW = "VOLUME FLOW";
    
    public static final String CABLE_TEMPERATURE = "CABLE TEMPERATURE";
    
    /**
     * Same string the constructor maps to Quantity.TIME.
     */
    public static final String FDS_TIME = "TIME";
    
    /**
     * Reverse table used for output: one FDS name per quantity kind. Predefined kinds keep their
     * first listed name, and a later mapObj call for the same kind would replace its name.
     */
    private final Map<Quantity, String> d_pyroToFDSMap;
    /**
     * Every alternate spelling maps to one shared instance, so all callers parsing a given name
     * receive the same object.
     */
    private final Map<String, IQuantity> d_fdsToPyroPredefMap;
    /**
     * Kept apart from the predefined table because one name can mean both; "DENSITY" is
     * Quantity.DENSITY here and SPEC_DENSITY there.
     */
    private final Map<String, Quantity> d_fdsToPyroObjMap;
    /**
     * A list rather than a map because postfixes repeat: "_FLUX_X" is registered for particle flux
     * before species flux, and parsing tries entries in this insertion order.
     */
    private final List<Pair<String, Quantity>> d_fdsToPyroLegPostfixMap;

    public QuantityMap()
    {
        d_pyroToFDSMap = new HashMap<>();
        d_fdsToPyroPredefMap = new HashMap<>();
        d_fdsToPyroObjMap = new HashMap<>();
        d_fdsToPyroLegPostfixMap = new ArrayList<>();

        // Where two names are given, both parse to the same quantity but only the first is written
        // back, e.g. CONVECTIVE_FLUX reads "CONVECTIVE_FLUX" yet renders as "CONVECTIVE HEAT
        // FLUX".
        mapPredef(Quantity.ABSORPTION_COEFFICIENT, "ABSORPTION COEFFICIENT", "ABSORPTION_COEFFICIENT");
        mapPredef(Quantity.AVERAGE_SPECIFIC_HEAT, "AVERAGE SPECIFIC HEAT");
        mapPredef(Quantity.CONDUCTIVITY, "CONDUCTIVITY");
        mapPredef(Quantity.DENSITY, "DENSITY");
        mapPredef(Quantity.DIVERGENCE, "DIVERGENCE");
        mapPredef(Quantity.ENTHALPY, "ENTHALPY");
        mapPredef(Quantity.EXTINCTION_COEFFICIENT, "EXTINCTION COEFFICIENT", "extinction coefficient");
        mapPredef(Quantity.FED, "FED");
        mapPredef(Quantity.H, "H");
        mapPredef(Quantity.HRRPUV, "HRRPUV");
        mapPredef(Quantity.MIXTURE_FRACTION, "MIXTURE FRACTION", "MIXTURE_FRACTION");
        mapPredef(Quantity.OPTICAL_DENSITY, "OPTICAL DENSITY");
        mapPredef(Quantity.PRESSURE, "PRESSURE");
        mapPredef(Quantity.RADIATIVE_HEAT_FLUX_GAS, "RADIATIVE HEAT FLUX GAS");
        mapPredef(Quantity.RELATIVE_HUMIDITY, "RELATIVE HUMIDITY");
        mapPredef(Quantity.SPECIFIC_ENTHALPY, "SPECIFIC ENTHALPY");
        mapPredef(Quantity.SPECIFIC_HEAT, "SPECIFIC HEAT");
        mapPredef(Quantity.TEMPERATURE, "TEMPERATURE");
        mapPredef(Quantity.THERMOCOUPLE, "THERMOCOUPLE");
        mapPredef(Quantity.U_VELOCITY, "U-VELOCITY");
        mapPredef(Quantity.V_VELOCITY, "V-VELOCITY");
        mapPredef(Quantity.W_VELOCITY, "W-VELOCITY");
        mapPredef(Quantity.VELOCITY, "VELOCITY");
        mapPredef(Quantity.VISCOSITY, "VISCOSITY");
        mapPredef(Quantity.VISIBILITY, "VISIBILITY", "visibility");

        mapPredef(Quantity.ADIABATIC_SURFACE_TEMPERATURE, "ADIABATIC SURFACE TEMPERATURE", "ADIABATIC_SURFACE_TEMPERATURE");
        mapPredef(Quantity.BACK_WALL_TEMPERATURE, "BACK WALL TEMPERATURE", "BACK_WALL_TEMPERATURE");
        mapPredef(Quantity.BURNING_RATE, "BURNING RATE", "BURNING_RATE");
        mapPredef(Quantity.CONVECTIVE_FLUX, "CONVECTIVE HEAT FLUX", "CONVECTIVE_FLUX");
        mapPredef(Quantity.GAS_TEMPERATURE, "GAS TEMPERATURE");
        mapPredef(Quantity.GAUGE_HEAT_FLUX, "GAUGE HEAT FLUX", "GAUGE_HEAT_FLUX");
        mapPredef(Quantity.HEAT_FLUX, "NET HEAT FLUX", "HEAT_FLUX");
        mapPredef(Quantity.HEAT_TRANSFER_COEFFICIENT, "HEAT TRANSFER COEFFICIENT", "HEAT_TRANSFER_COEFFICIENT");
        mapPredef(Quantity.INCIDENT_HEAT_FLUX, "INCIDENT HEAT FLUX", "INCIDENT_HEAT_FLUX");
        mapPredef(Quantity.INSIDE_WALL_TEMPERATURE, "INSIDE WALL TEMPERATURE", "INSIDE_WALL_TEMPERATURE");
        mapPredef(Quantity.MASS_LOSS, "MASS LOSS", "MASS_LOSS");
        mapPredef(Quantity.NORMAL_VELOCITY, "NORMAL VELOCITY", "NORMAL_VELOCITY");
        mapPredef(Quantity.PRESSURE_COEFFICIENT, "PRESSURE COEFFICIENT", "PRESSURE_COEFFICIENT");
        mapPredef(Quantity.RADIATIVE_FLUX, "RADIATIVE HEAT FLUX", "RADIATIVE_FLUX");
        mapPredef(Quantity.RADIOMETER, "RADIOMETER");
        mapPredef(Quantity.SURFACE_DENSITY, "SURFACE DENSITY");
        mapPredef(Quantity.WALL_TEMPERATURE, "WALL TEMPERATURE", "WALL_TEMPERATURE");
        mapPredef(Quantity.WALL_THICKNESS, "WALL THICKNESS", "WALL_THICKNESS");

        mapPredef(Quantity.HEAT_FLOW, "HEAT FLOW");
        mapPredef(Quantity.HRR, "HRR");
        mapPredef(Quantity.MASS_FLOW, "MASS FLOW");
        mapPredef(Quantity.VOLUME_FLOW, "VOLUME FLOW");

        mapPredef(Quantity.LAYER_HEIGHT, "LAYER HEIGHT");
        mapPredef(Quantity.LOWER_TEMPERATURE, "LOWER TEMPERATURE");
        mapPredef(Quantity.PATH_OBSCURATION, "PATH OBSCURATION", "path obscuration");
        mapPredef(Quantity.UPPER_TEMPERATURE, "UPPER TEMPERATURE");
        
        mapPredef(Quantity.ACTUATED_SPRINKLERS, "ACTUATED SPRINKLERS");
        mapPredef(Quantity.CPU_TIME, "CPU TIME");
        mapPredef(Quantity.ITERATION, "ITERATION");
        mapPredef(Quantity.OPEN_NOZZLES, "OPEN NOZZLES");
        mapPredef(Quantity.PRESSURE_ZONE, "PRESSURE ZONE");
        mapPredef(Quantity.TIME, "TIME");
        mapPredef(Quantity.TIME_STEP, "TIME STEP");
        mapPredef(Quantity.TURBULENCE_RESOLUTION, "TURBULENCE RESOLUTION");
        mapPredef(Quantity.WALL_CLOCK_TIME, "WALL CLOCK TIME");
        
        // These predefined names parse straight to a quantity already bound to a fixed
        // mixture-fraction species, so "oxygen" yields the oxygen volume fraction without any
        // SPEC_ID. If their kinds take arguments, mapPredef leaves them out of the reverse table.
        mapPredef(newQuant(ExSpecList.MixFrac.CARBON_DIOXIDE, Quantity.SPEC_VOLUME_FRACTION), "carbon dioxide");
        mapPredef(newQuant(ExSpecList.MixFrac.CARBON_MONOXIDE, Quantity.SPEC_VOLUME_FRACTION), "carbon monoxide");
        mapPredef(newQuant(ExSpecList.MixFrac.FUEL, Quantity.SPEC_VOLUME_FRACTION), "fuel");
        mapPredef(newQuant(ExSpecList.MixFrac.HYDROGEN, Quantity.SPEC_VOLUME_FRACTION), "hydrogen");
        mapPredef(newQuant(ExSpecList.MixFrac.NITROGEN, Quantity.SPEC_VOLUME_FRACTION), "nitrogen");
        mapPredef(newQuant(ExSpecList.MixFrac.OTHER, Quantity.SPEC_VOLUME_FRACTION), "other");
        mapPredef(newQuant(ExSpecList.MixFrac.OTHER, Quantity.SPEC_MASS_FRACTION), "other mass fraction");
        mapPredef(newQuant(ExSpecList.MixFrac.OXYGEN, Quantity.SPEC_VOLUME_FRACTION), "oxygen");
        mapPredef(newQuant(ExSpecList.MixFrac.OXYGEN, Quantity.SPEC_MASS_FRACTION), "oxygen mass fraction");
        mapPredef(newQuant(ExSpecList.MixFrac.SOOT, Quantity.SPEC_VOLUME_FRACTION), "soot", "soot volume fraction");
        mapPredef(newQuant(ExSpecList.MixFrac.SOOT, Quantity.SPEC_DENSITY), "soot density");
        mapPredef(newQuant(ExSpecList.MixFrac.WATER_VAPOR, Quantity.SPEC_VOLUME_FRACTION), "water vapor");
        mapPredef(newQuant(ExSpecList.MixFrac.WATER_VAPOR, Quantity.SPEC_MASS_FRACTION), "WATER VAPOR", "water vapor mass fraction");

        // The third argument is the legacy postfix: a name such as "X_CPUA" is read as CPUA for
        // the object named "X".
        mapObj(Quantity.PART_ACMPUA, "AMPUA", "_AMPUA");
        mapObj(Quantity.PART_CPUA, "CPUA", "_CPUA");
        mapObj(Quantity.PART_MASS_FLUX_X, "DROPLET FLUX X", "_FLUX_X");
        mapObj(Quantity.PART_MASS_FLUX_Y, "DROPLET FLUX Y", "_FLUX_Y");
        mapObj(Quantity.PART_MASS_FLUX_Z, "DROPLET FLUX Z", "_FLUX_Z");
        mapObj(Quantity.PART_MPUA, "MPUA", "_MPUA");
        mapObj(Quantity.PART_MPUV, "MPUV", "_MPUV");

        mapObj(Quantity.SPEC_MASS_FLUX, "MASS FLUX");
        mapObj(Quantity.SPEC_MASS_FLUX_X, "MASS FLUX X", "_FLUX_X");
        mapObj(Quantity.SPEC_MASS_FLUX_Y, "MASS FLUX Y", "_FLUX_Y");
        mapObj(Quantity.SPEC_MASS_FLUX_Z, "MASS FLUX Z", "_FLUX_Z");
        mapObj(Quantity.SPEC_MASS_FRACTION, "MASS FRACTION");
        mapObj(Quantity.SPEC_VOLUME_FRACTION, "VOLUME FRACTION", "_VF");
        mapObj(Quantity.SPEC_DENSITY, "DENSITY");
        mapObj(Quantity.SPEC_VISIBILITY, "VISIBILITY");
        mapObj(Quantity.SPEC_OPTICAL_DENSITY, "OPTICAL DENSITY");

        mapObj(Quantity.MATL_SOLID_DENSITY, "SOLID DENSITY");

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
    }
    
    /**
     * Binds the species carried by a mixture-fraction constant to the given species quantity kind.
     */
    private static ObjectQuantity newQuant(ExSpecList.MixFrac mf, Quantity quant)
    {
        return quant.create(mf.spec);
    }

    private void mapObj(Quantity quantity, String fdsName) { mapObj(quantity, fdsName, null); }
    
    /**
     * Registers both directions at once; a repeated name or kind simply overwrites the earlier
     * entry in the maps.
     */
    private void mapObj(Quantity quantity, String fdsName, String optLegPostfix)
    {
        d_fdsToPyroObjMap.put(fdsName, quantity);
        
        d_pyroToFDSMap.put(quantity, fdsName);
        
        if (optLegPostfix != null)
            d_fdsToPyroLegPostfixMap.add(new Pair<>(optLegPostfix, quantity));
    }

    /**
     * The assert holds this overload to zero-argument kinds, because create() is called with no
     * objects and the resulting instance is shared by every listed name.
     */
    private void mapPredef(Quantity quantity, String ... fdsNames)
    {
        assert quantity.getNumArgs() == 0;
        
        mapPredef(quantity.create(), fdsNames);
    }
    
    /**
     * The reverse entry uses fdsNames[0], so the order of the names passed decides the output
     * spelling.
     */
    private void mapPredef(IQuantity quantity, String ... fdsNames)
    {
        for (String fdsName : fdsNames)
        {
            d_fdsToPyroPredefMap.put(fdsName, quantity);
        }

        if (quantity.get().getNumArgs() == 0)
        {
            d_pyroToFDSMap.put(quantity.get(), fdsNames[0]);
        }
    }
    
    /**
     * Reads the names of the quantity and its objects from the record. A null key means this
     * record type has no field for that object type. Returns null only when the quantity is absent
     * and not required.
     */
    public IQuantity parseQuantity(
        FDSParsingInfo parseInfo,
        FDSParseRecord rec,
        String quantKey,
        String partIdKey,
        String specIdKey,
        String matIdKey,
        String ductIdKey,
        String nodeIdKey,
        boolean quantityRequired)
        throws FDSRecordFormatException
    {
        String quantName = rec.getString(quantKey);
        
        if (quantName == null)
        {
            if (quantityRequired)
            {
                throw new FDSRecordFormatException(rec, Intl.intl("Quantity missing."));
            }
            else
            {
                return null;
            }
        }

        // Each value may be a single String or a List of Strings; tryParseObjQuantity handles both
        // shapes.
        Object partId = partIdKey == null ? null : rec.get(partIdKey);
        Object specId = specIdKey == null ? null : rec.get(specIdKey);
        Object matId = matIdKey == null ? null : rec.get(matIdKey);
        Object ductId = ductIdKey == null ? null : rec.get(ductIdKey);
        Object nodeId = nodeIdKey == null ? null : rec.get(nodeIdKey);
        
        return parseQuantity(parseInfo, rec, quantName, partId, specId, matId, ductId, nodeId);
    }
    
    /**
     * Resolution order matters: object quantities win over predefined ones of the same name, and
     * the legacy and bare-name fallbacks run only when neither table knows the name.
     */
    public IQuantity parseQuantity(
        FDSParsingInfo parseInfo,
        FDSParseRecord rec,
        String quantName,
        Object partId,
        Object specId,
        Object matId,
        Object ductId,
        Object nodeId)
        throws FDSRecordFormatException
    {
        IQuantity quantity;

        // Try to create the object quantity
        quantity = tryParseObjQuantity(parseInfo, rec, quantName, partId, specId, matId, ductId, nodeId);
        if (quantity != null)
            return quantity;

        // Try to find a predefined quantity
        quantity = d_fdsToPyroPredefMap.get(quantName);
        if (quantity != null)
            return quantity;

        // Try to find a legacy postfix quantity
        for (Pair<String, Quantity> pair : d_fdsToPyroLegPostfixMap)
        {
            // Requiring ix > 0 demands a non-empty object name before the postfix. For
            // "FOO_FLUX_X", ix is 3 and objName is "FOO"; a particle FOO is tried first, and if it
            // is missing or filtered, the exception is swallowed and the species entry for
            // "_FLUX_X" is tried next.
            int ix = quantName.indexOf(pair.v1);
            if (ix > 0)
            {
                String objName = quantName.substring(0, ix);

                assert pair.v2.requiredTypes.length == 1;

                try
                {
                    IPyroObject obj = findObject(parseInfo, rec, pair.v2.requiredTypes[0], pair.v2.typeFilters[0], objName, quantName);
                    
                    return pair.v2.create(obj);
                }
                catch (FDSRecordFormatException e)
                {
                    // Ignore this. Keep trying.
                }
            }
        }

        // Fall back to the mass fraction of a species with this name.
        ExSpec spec = parseInfo.findObject(ExSpec.class, quantName);
        // A bare species name is read as that species' mass fraction.
        if (spec != null)
            return Quantity.SPEC_MASS_FRACTION.create(spec);

        // Fall back to the density of a material with this name.
        Material mat = parseInfo.findObject(Material.class, quantName);
        // A bare material name is read as that material's density; renderQuantity writes
        // MATL_DENSITY back the same way.
        if (mat != null)
            return Quantity.MATL_DENSITY.create(mat);

        throw new FDSRecordFormatException(rec,
            String.format(Intl.intl("Unknown quantity: %s"), quantName));
    }

    /**
     * Returns null when the name is not an object quantity, letting the caller move on. Otherwise
     * it returns a quantity or throws; it never falls through silently.
     */
    private IQuantity tryParseObjQuantity(
        FDSParsingInfo parseInfo,
        FDSParseRecord rec,
        String quantName,
        Object partId,
        Object specId,
        Object matId,
        Object ductId,
        Object nodeId) throws FDSRecordFormatException
    {
        Quantity objQuantity = d_fdsToPyroObjMap.get(quantName);
        if (objQuantity == null)
            return null;
        
        IQuantity staticQuantity = d_fdsToPyroPredefMap.get(quantName);
        // When the name is also predefined, the objects become optional. "DENSITY" with no SPEC_ID
        // gives Quantity.DENSITY, while with a SPEC_ID it gives SPEC_DENSITY for that species.
        boolean argumentsOptional = staticQuantity != null;
        
        List<String> missingTypes = new ArrayList<>();
        List<IPyroObject> objects = new ArrayList<>(objQuantity.getNumArgs());
        
        // Traverse each of the requested types.
        for (int m = 0; m < objQuantity.getNumArgs();)
        {
            // Determine how many times this type appears in the quantity.
            Class<? extends IPyroObject> type = objQuantity.requiredTypes[m];
            // Counts how long the run of this type is. For required types [A, A, B], the first
            // pass finds count 2 and advances m to 2, and the second pass finds count 1.
            int count = 1;
            for (int n = m + 1; n < objQuantity.getNumArgs(); n++)
            {
                if (objQuantity.requiredTypes[n].equals(type))
                    count++;
                else
                    break;
            }
            
            // Picks the id value matching the type, either one name or a list of names; null when
            // the record gave none or has no field for the type.
            Object ids = getObjVal(type, partId, specId, matId, ductId, nodeId);
            for (int n = 0; n < count; n++)
            {
                // A null placeholder keeps objects aligned position-for-position with
                // requiredTypes even though such a result is never created.
                if (ids == null)
                {
                    String typeDesc = TVEntryPoints.ep(type).getCategoryName();
                    missingTypes.add(typeDesc);
                    objects.add(null);
                }
                else
                {
                    // A single String is reused for every repetition of the type, while a List is
                    // indexed by repetition. A list shorter than count makes get(n) throw
                    // IndexOutOfBoundsException.
                    String id = ids instanceof String ? (String)ids : ((List<String>)ids).get(n);
                    // Filters are indexed per argument position, hence m + n rather than m.
                    IPyroObject obj = findObject(parseInfo, rec, type, objQuantity.typeFilters[m + n], id, quantName);
                    objects.add(obj);
                }
            }

            m += count;
        }
        
        // missingTypes gains one entry per missing argument, so it equals the argument count only
        // when no object at all was given. Only that case falls back to the predefined quantity; a
        // partial set is an error.
        if (argumentsOptional && missingTypes.size() == objQuantity.requiredTypes.length)
        {
            // Looks like the quantity on its own is valid. Return that.
            return staticQuantity;
        }
        else if (!missingTypes.isEmpty())
        {
            // Otherwise, the quantity is missing required objects.
            String typeDesc = missingTypes.get(0);
            String msg;
            // Only the first missing type is reported, even when several are absent.
            msg = String.format(Intl.intl("Use of quantity, %1$s, requires a %2$s to be specified."), quantName, typeDesc);
            throw new FDSRecordFormatException(rec, msg);
        }
        
        // If we get this far, validation was successful.
        assert objects.size() == objQuantity.requiredTypes.length;
        // Here every position holds a found and accepted object, in requiredTypes order.
        return objQuantity.create(objects.toArray(new IPyroObject[objects.size()]));
    }

    @SuppressWarnings("unchecked")
    private IPyroObject findObject(FDSParsingInfo parseInfo, FDSParseRecord rec, Class type, IObjectFilter filter, String id, String quantName) throws FDSRecordFormatException
    {
        String typeDesc = TVEntryPoints.ep(type).getCategoryName();
        IPyroObject obj = parseInfo.findObject(type, id);
        if (obj == null)
        {
            String msg = String.format(Intl.intl("Could not find %1$s, %2$s, needed for quantity, %3$s."), typeDesc, id, quantName);
            throw new FDSRecordFormatException(rec, msg);
        }
        if (filter.shouldFilter(obj))
        {
            String msg = String.format(Intl.intl("Invalid %1$s for quantity, %2$s: %3$s"), typeDesc, quantName, filter.toString());
            throw new FDSRecordFormatException(rec, msg);
        }
        return obj;
    }
    
    /**
     * Inverse of parseQuantity. Writes the quantity name and then fills the object id fields that
     * the record spec defines.
     */
    public void renderQuantity(FDSRenderRecord rec, String quantKey, String partIdKey, String specIdKey, String matIdKey, String ductIdKey, String nodeIdKey, IQuantity msr)
    {
        // Material density has no FDS name of its own, so only the material's name is written,
        // matching the bare-name fallback when parsing.
        if (msr.get() == Quantity.MATL_DENSITY)
        {
            rec.setValue(quantKey, Util.getName(((ObjectQuantity)msr).objects[0]));
            return;
        }
        
        String quantity = d_pyroToFDSMap.get(msr.get());
        // Any quantity reaching here must have a reverse entry; kinds added to the parse tables
        // only as predefined species instances do not.
        assert quantity != null;
        rec.setValue(quantKey, quantity);
        
        if (msr instanceof ObjectQuantity)
        {
            ObjectQuantity om = (ObjectQuantity)msr;
            Quantity q = msr.get();
            // Groups runs of one type exactly as tryParseObjQuantity does, so objects are written
            // in the same positions they were read from.
            int m = 0;
            while (m < q.getNumArgs())
            {
                // Determine how many times this type appears in the quantity.
                Class type = q.requiredTypes[m];
                int count = 1;
                for (int n = m + 1; n < q.getNumArgs(); n++)
                {
                    if (q.requiredTypes[n].equals(type))
                        count++;
                    else
                        break;
                }

                List<String> ids = new ArrayList<>(count);
                for (int n = 0; n < count; n++)
                {
                    IPyroObject obj = om.objects[m + n];
                    // Assumes every bound object implements INamed; the name is what parsing looks
                    // up again.
                    ids.add(((INamed)obj).getName());
                }

                String objIdKey = getObjVal(type, partIdKey, specIdKey, matIdKey, ductIdKey, nodeIdKey);
                // A null key means the record has no field for this type, and those names are
                // dropped from the output.
                if (objIdKey != null && ids.size() > 0)
                {
                    FDSRecordSpec.Field fld = rec.getSpec().fields.get(objIdKey);
                    // A list field receives every name of the run; a scalar field receives only
                    // the first.
                    Object objVal = fld instanceof FDSRecordSpec.ListFld ? ids : ids.get(0);
                    rec.setValue(objIdKey, objVal);
                }

                m += count;
            }
        }
    }

    /**
     * The predefined table is checked first, so "DENSITY" returns Quantity.DENSITY rather than
     * SPEC_DENSITY. Returns null for a name neither table holds.
     */
    public Quantity getQuantity(String quantityName)
    {
        IQuantity predef = d_fdsToPyroPredefMap.get(quantityName);
        return predef != null ? predef.get() : d_fdsToPyroObjMap.get(quantityName);
    }

    /**
     * Returns null for kinds never registered in the reverse table, such as MATL_DENSITY.
     */
    public String getFDSName(Quantity msr)
    {
        return d_pyroToFDSMap.get(msr);
    }

    @SuppressWarnings("rawtypes")
    private static <T> T getObjVal(Class type, T part, T spec, T mat, T duct, T node)
    {
        if (ExSpec.class.isAssignableFrom(type))
            return spec;
        if (Particle.class.isAssignableFrom(type))
            return part;
        if (Material.class.isAssignableFrom(type))
            return mat;
        if (HvacNode.class.isAssignableFrom(type))
            return node;
        if (HvacDuct.class.isAssignableFrom(type))
            return duct;
        return null;
    }
}
