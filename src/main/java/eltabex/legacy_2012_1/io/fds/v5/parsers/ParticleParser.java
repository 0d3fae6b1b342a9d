/*
 * Turns each FDS PART record into a Particle and adds it to the container's particle list. process
 * checks the ID, builds the particle's descriptor through parsePartDesc, and registers the
 * record's DEVC_ID or CTRL_ID input with the shared pin connection parser. parsePartDesc picks one
 * of four descriptor kinds from the record's flags. Each kind is assembled from shared helpers for
 * thermal properties, pyrolysis, size distribution, output sampling and coloring. Missing water
 * properties get fixed defaults, and swapped diameter bounds are corrected with a warning sent to
 * the parsing info.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.particle.ConstColoring;
import eltabex.legacy_2012_1.domain.particle.DropletColoring;
import eltabex.legacy_2012_1.domain.particle.FuelPartDesc;
import eltabex.legacy_2012_1.domain.particle.FuelPyrolysis;
import eltabex.legacy_2012_1.domain.particle.GenericPartDesc;
import eltabex.legacy_2012_1.domain.particle.IColoring;
import eltabex.legacy_2012_1.domain.particle.IParticleDesc;
import eltabex.legacy_2012_1.domain.particle.Output;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.particle.Pyrolysis;
import eltabex.legacy_2012_1.domain.particle.SizeDistribution;
import eltabex.legacy_2012_1.domain.particle.ThermalProps;
import eltabex.legacy_2012_1.domain.particle.TracerPartDesc;
import eltabex.legacy_2012_1.domain.particle.WaterPartDesc;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSParseWarning;
import eltabex.legacy_2012_1.io.fds.FDSParsingInfo;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.io.fds.v5.common.ParticleQuantityMap;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

/**
 * PART (Particle) parser.
 */
public class ParticleParser extends AFDS5Parser 
{
    /**
     * Shared pin connection parser; process queues each accepted particle's DEVC_ID or CTRL_ID
     * input on it for later connection.
     */
    private final PinConnParser d_pinConns;
    
    /**
     * Constructor.
     * @param parsingInfo The {@link FDSParsingInfo} struct.
     * @param pinConns The pin connection parser.
     */
    public ParticleParser(FDS5ParsingInfo parsingInfo, PinConnParser pinConns)
    {
        super(parsingInfo);
        d_pinConns = pinConns;
    }
    
    @Override
    public void getRecordTypes(Set<String> types) {
        // Only PART records are routed to this parser.
        types.add("PART");
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
        // Both velocity fields are reported as unsupported whatever the type argument is.
        unsupportedFields.add("HORIZONTAL_VELOCITY");
        unsupportedFields.add("VERTICAL_VELOCITY");
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        String id = (String)rec.get("ID", false);
        // A false return from checkName stops here, before any descriptor is built.
        if(!checkName(rec, id))
            return false;

        // The descriptor is parsed before the existence check, so a format exception from a helper
        // (for example a fuel particle with no heat of combustion) aborts the record even if it
        // would later be rejected as existing.
        IParticleDesc desc = parsePartDesc(getParsingInfo(), rec);
        Particle part = new Particle(id, desc);
        part.setFYI(rec.getString("FYI", false));
        
        part.setCustomFDSProps(getCustomVals(rec));
        
        // Any status other than VALID is turned into the return value, and the particle is then
        // not added to the list.
        int exists = existsStatus(rec, part, Particle.class);
        if(exists != AFDS5Parser.VALID) 
            return convertToReturn(exists);
        
        getContainer().getPartList().add(part);
        flagObjectAdded(part);
        // Only particles that passed the existence check get their DEVC_ID or CTRL_ID input queued
        // on the shared pin connection parser.
        markSingleInputForRetrieval(rec, part, d_pinConns, "DEVC_ID", "CTRL_ID");
        
        return true;
    }
    
    /**
     * Parses a particle description.
     * @param pi The FDS parsing info struct.
     * @param rec The particle record.
     * @return The particle descriptor.
     * @throws FDSRecordFormatException
     */
    public static IParticleDesc parsePartDesc(
        FDSParsingInfo pi, FDSParseRecord rec) throws FDSRecordFormatException
    {
        // The call order sets precedence when several flags are true: MASSLESS beats WATER, which
        // beats FUEL. For example, a record with both WATER and FUEL true yields a WaterPartDesc,
        // and its HEAT_OF_COMBUSTION is never checked.
        TracerPartDesc tracer = parseTracer(pi, rec);
        if(tracer != null)
            return tracer;
        
        WaterPartDesc water = parseWater(pi, rec);
        if(water != null)
            return water;
        
        FuelPartDesc fuel = parseFuel(pi, rec);
        if(fuel != null)
            return fuel;
        
        // With none of the three flags true, the record becomes a generic particle.
        return parseGeneric(pi, rec);
    }
    
    private static TracerPartDesc parseTracer(
        FDSParsingInfo pi, FDSParseRecord rec) throws FDSRecordFormatException
    {
        // Returning null tells parsePartDesc to try the next kind.
        if(!rec.getBoolean("MASSLESS", true))
            return null;
        
        Color color = parseColor(pi, rec, "RGB", "COLOR", null, true);
        // Tracers use a default sampling factor of 1 when SAMPLING_FACTOR is -1, while the other
        // three kinds pass 10.
        Output output = parseOutput(rec, 1); 
        
        return new TracerPartDesc(color, output);
    }

    private static WaterPartDesc parseWater(
        FDSParsingInfo pi, FDSParseRecord rec) throws FDSRecordFormatException
    {
        if(!rec.getBoolean("WATER", true))
            return null;
        
        // Water particles use the water-specific thermal and pyrolysis helpers, which fill in
        // missing values instead of relying on the record.
        return new WaterPartDesc(
            parseThermalPropsWater(rec),
            parsePyrolysisWater(rec),
            parseSizeDist(pi, rec),
            parseOutput(rec, 10),
            parseColoring(pi, rec),
            rec.getInteger("DROPLETS_PER_SECOND", true).intValue());
    }
    
    private static FuelPartDesc parseFuel(
        FDSParsingInfo pi, FDSParseRecord rec) throws FDSRecordFormatException
    {
        if(!rec.getBoolean("FUEL", true))
            return null;
        
        // parseFuelPyrolysis throws when HEAT_OF_COMBUSTION is absent, so a fuel record without it
        // never reaches this constructor; DROPLETS_PER_SECOND is passed here as an Integer, not
        // unboxed.
        return new FuelPartDesc(
            parseThermalProps(rec),
            parseFuelPyrolysis(rec),
            parseSizeDist(pi, rec),
            parseOutput(rec, 10),
            parseColoring(pi, rec),
            rec.getInteger("DROPLETS_PER_SECOND", true));
    }
    
    private static GenericPartDesc parseGeneric(
        FDSParsingInfo pi, FDSParseRecord rec) throws FDSRecordFormatException
    {
        return new GenericPartDesc(
            parseThermalProps(rec),
            parseGenericPyrolysis(pi, rec),
            parseSizeDist(pi, rec),
            parseOutput(rec, 10),
            parseColoring(pi, rec),
            rec.getInteger("DROPLETS_PER_SECOND", true).intValue());
    }
    
    private static ThermalProps parseThermalProps(FDSParseRecord rec)
    {
        return new ThermalProps(
            rec.getUnitDouble("DENSITY", true),
            rec.getUnitDouble("SPECIFIC_HEAT", true),
            rec.getUnitDouble("INITIAL_TEMPERATURE", true));
    }
    
    private static ThermalProps parseThermalPropsWater(FDSParseRecord rec)
    {
        // SPECIFIC_HEAT is read without the second argument used elsewhere, and a null result is
        // replaced by 4.184 kJ/(kg·K).
        UnitDouble specificHeat = rec.getUnitDouble("SPECIFIC_HEAT");
        if(specificHeat == null)
            specificHeat = new UnitDouble(
                4.184, 
                SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN)));
        
        return new ThermalProps(
            rec.getUnitDouble("DENSITY", true),
            specificHeat,
            rec.getUnitDouble("INITIAL_TEMPERATURE", true));
    }

    private static Pyrolysis parseGenericPyrolysis(
        FDSParsingInfo pi, FDSParseRecord rec)
    {
        // The melting temperature is used in both branches, evaporation on or off.
        UnitDouble meltTemp = rec.getUnitDouble("MELTING_TEMPERATURE", true);
        
        boolean evapOn = rec.getBoolean("EVAPORATE", true);
        if(evapOn)
        {        
            String specId = rec.getString("SPEC_ID", false);
            ExSpec vapSpec = null;
            if(specId != null)
            {
                // An unresolved SPEC_ID only warns: vapSpec stays null and evaporation is still
                // switched on, without a species.
                vapSpec = pi.findObject(ExSpec.class, specId);
                if(vapSpec == null)
                    pi.addWarning(rec,
                        String.format(
                            Intl.intl("Could not find SPEC with ID \"%s.\""),
                            specId),
                        Intl.intl("Ignoring vaporization species."));
            }
            
            return Pyrolysis.evapOn(
                meltTemp,
                rec.getUnitDouble("VAPORIZATION_TEMPERATURE", true),
                rec.getUnitDouble("HEAT_OF_VAPORIZATION", true),
                vapSpec);
        }
        else
            return Pyrolysis.evapOff(meltTemp);
    }
    
    private static Pyrolysis parsePyrolysisWater(FDSParseRecord rec)
    {
        UnitDouble meltingTemperature = 
            rec.getUnitDouble("MELTING_TEMPERATURE");
        UnitDouble heatOfVaporization = 
            rec.getUnitDouble("HEAT_OF_VAPORIZATION");
        UnitDouble vaporizationTemperature = 
            rec.getUnitDouble("VAPORIZATION_TEMPERATURE");
        
        // Each of the three fields is defaulted on its own: 0 °C melting, 2259 kJ/kg heat of
        // vaporization, 100 °C vaporization. A record giving only one of them keeps that value and
        // gets the other two defaults.
        if(meltingTemperature == null)
            meltingTemperature = new UnitDouble(0.0, SI.CELSIUS);
        
        if(heatOfVaporization == null)
            heatOfVaporization = new UnitDouble(
                2259.0,
                SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
        
        if(vaporizationTemperature == null)
            vaporizationTemperature = new UnitDouble(100.0, SI.CELSIUS);
        
        // Water pyrolysis always has evaporation on and never names a vapor species.
        return Pyrolysis.evapOn(
            meltingTemperature,
            vaporizationTemperature,
            heatOfVaporization,
            null);        
    }

    private static Pyrolysis parsePyrolysisFuel(FDSParseRecord rec)
    {
        // No defaults are applied here; whatever the record returns, null included, goes straight
        // into the Pyrolysis.
        return Pyrolysis.evapOn(
            rec.getUnitDouble("MELTING_TEMPERATURE", false),
            rec.getUnitDouble("VAPORIZATION_TEMPERATURE", false),
            rec.getUnitDouble("HEAT_OF_VAPORIZATION", false),
            null);
    }

    private static FuelPyrolysis parseFuelPyrolysis(FDSParseRecord rec)
        throws FDSRecordFormatException
    {
        // Checked before any pyrolysis field is read, so a missing value rejects the whole PART
        // record with a format exception.
        UnitDouble heatOfCombust = (UnitDouble)rec.get("HEAT_OF_COMBUSTION", true);
        if(heatOfCombust == null)
            throw new FDSRecordFormatException(
                rec, 
                Intl.intl("Fuel particles must specify a heat of combustion."));
            
        Pyrolysis py = parsePyrolysisFuel(rec);
            
        // The temporary Pyrolysis only carries the three shared values into FuelPyrolysis
        // alongside the heat of combustion.
        return new FuelPyrolysis(
            py.d_meltingTemp, py.d_vapTemp, py.d_heatOfVap, heatOfCombust);
    }
    
    private static IColoring parseColoring(FDSParsingInfo pi, FDSParseRecord rec)
    {
        // Check for quantity-based coloring.
        if(rec.contains("QUANTITIES"))
        {
            // QUANTITIES takes priority, so any RGB or COLOR in the same record is not read.
            List<String> quantities = rec.getList("QUANTITIES", false);
            List<Integer> propVals = new ArrayList<Integer>(quantities.size());
            for(String quantity : quantities)
            {
                // Unknown names are warned about and skipped. With two quantities of which one is
                // unknown, the list holds one value; if all are unknown, an empty DropletColoring
                // is still returned.
                Integer val = ParticleQuantityMap.getPyroVal(quantity);
                if(val == null)
                    pi.addWarning(rec,
                        String.format(
                            Intl.intl("Unknown particle coloring quantity, %s."),
                            quantity),
                        Intl.intl("Ignoring coloring quantity."));
                else
                    propVals.add(val);
            }
            
            return new DropletColoring(propVals);
        }
        else
        {
            Color c = parseColor(pi, rec, "RGB", "COLOR", null, false);
            if(c != null)
                return new ConstColoring(c);
        }
        
        // A record with neither quantities nor a color gets a null coloring.
        return null;
    }
    
    private static SizeDistribution parseSizeDist(
        FDSParsingInfo pi, FDSParseRecord rec)
    {        
        UnitDouble diam = (UnitDouble)rec.get("DIAMETER", true);
        // MONODISPERSE true gives a constant distribution that uses only DIAMETER; otherwise a
        // Rosin-Rammler distribution is built from the bounds, GAMMA_D and SIGMA_D.
        boolean mono = (Boolean)rec.get("MONODISPERSE", true);
        SizeDistribution.Type type;
        if(mono)
            type = new SizeDistribution.Constant();
        else
        {
            // The bounds are compared in meters, so values given in different units are still
            // ordered correctly.
            UnitDouble minDiam = (UnitDouble)rec.get("MINIMUM_DIAMETER", true);
            UnitDouble maxDiam = (UnitDouble)rec.get("MAXIMUM_DIAMETER", true);
            
            // Check that min and max diams are not switched.
            if(minDiam.getValue(SI.METER) > maxDiam.getValue(SI.METER))
            {        
                pi.addWarning(new FDSParseWarning(rec,
                    String.format(
                        Intl.intl("The maximum diameter is less than the minimum diameter (min=%1$s, max=%2$s)."),
                        minDiam.toString(),
                        maxDiam.toString()),
                    Intl.intl("Switching minimum and maximum diameters.")));
                // Example: a minimum of 0.002 m and a maximum of 0.001 m produce a warning and are
                // then used as 0.001 m and 0.002 m.
                UnitDouble temp = minDiam;
                minDiam = maxDiam;
                maxDiam = temp;
            }
            
            double gammaD = (Double)rec.get("GAMMA_D", true);
            // SIGMA_D is passed through as a boxed Double, unlike GAMMA_D, which is unboxed.
            Double sigma = rec.getDouble("SIGMA_D", true); 
            type = new SizeDistribution.RosinRammler(
                gammaD, minDiam, maxDiam, sigma);
        }
        
        return new SizeDistribution(diam, type);
    }
    
    private static Output parseOutput(FDSParseRecord rec, int defSampleFreq)
    {
        int sampleFreq = rec.getInteger("SAMPLING_FACTOR", true);
        // A SAMPLING_FACTOR of -1 is replaced by the caller's default: 1 for tracers, 10 for the
        // other kinds.
        if(sampleFreq == -1)
            sampleFreq = defSampleFreq; 
        
        return new Output(
            rec.getUnitDouble("AGE", true),
            rec.getUnitDouble("DT_INSERT", true),
            sampleFreq);
    }
}
