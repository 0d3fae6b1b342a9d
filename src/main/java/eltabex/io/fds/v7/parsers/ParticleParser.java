/*
 * Reads PART records into Particle objects and adds them to the container's particle list. process
 * derives the particle type, output, coloring, drag law and size distribution from the record.
 * Surfaces and species are not looked up there. They are queued per record in two
 * insertion-ordered maps and resolved in postProcess against the container's surface manager and
 * species list. Unsupported keys are declared through getUnsupportedFields, and DEVC_ID or CTRL_ID
 * links are handed to the shared PinConnParser.
 */
package eltabex.io.fds.v7.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.DropletColoring;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v7.common.ParticleQuantityMap;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class ParticleParser extends AFDS7Parser {
    
    private final PinConnParser d_pinConns;
    
    /**
     * Solid particles keyed by their source record, in parse order, waiting for SURF_ID resolution
     * in postProcess.
     */
    private Map<FDSParseRecord, Particle> d_partsWithSurfs =
        new LinkedHashMap<>();
    /**
     * Liquid particles keyed by their source record, likewise in parse order, waiting for SPEC_ID
     * resolution.
     */
    private Map<FDSParseRecord, Particle> d_partsWithSpecs =
        new LinkedHashMap<>();
    
    public ParticleParser (final FDS7ParsingInfo parsingInfo,
            final PinConnParser pinConns)
    {
        super(parsingInfo);
        d_pinConns = pinConns;
    }
    
    @Override
    public void getRecordTypes (final Set<String> types) {
        types.add("PART");
    }
    
    @Override
    public void getUnsupportedFields (final String type,
            final Map<String, String> unsupportedFields)
    {
        unsupportedFields.put("BREAKUP", "UNSUPPORTED");
        unsupportedFields.put("BREAKUP_CNF_RAMP_ID", "UNSUPPORTED");
        unsupportedFields.put("BREAKUP_DISTRIBUTION", "UNSUPPORTED");
        unsupportedFields.put("BREAKUP_GAMMA_D", "UNSUPPORTED");
        unsupportedFields.put("BREAKUP_RATIO", "UNSUPPORTED");
        unsupportedFields.put("BREAKUP_SIGMA_D", "UNSUPPORTED");
        unsupportedFields.put("CHECK_DISTRIBUTION", "UNSUPPORTED");
        unsupportedFields.put("CNF_RAMP_ID", "UNSUPPORTED");
        unsupportedFields.put("COMPLEX_REFRACTIVE_INDEX", "UNSUPPORTED");
        unsupportedFields.put("N_STRATA", "UNSUPPORTED");
        unsupportedFields.put("PROP_ID", "UNSUPPORTED");
        unsupportedFields.put("QUANTITIES_SPEC_ID", "UNSUPPORTED");
        unsupportedFields.put("RADIATIVE_PROPERTY_TABLE", "UNSUPPORTED");
        unsupportedFields.put("REAL_REFRACTIVE_INDEX", "UNSUPPORTED");
        unsupportedFields.put("SURFACE_TENSION", "UNSUPPORTED");
        unsupportedFields.put("HORIZONTAL_VELOCITY", "UNSUPPORTED");
        unsupportedFields.put("VERTICAL_VELOCITY", "UNSUPPORTED");
    }
    
    @Override
    public boolean process (final FDSParseRecord rec)
            throws FDSRecordFormatException
    {
        final String id = parseName(rec, "ID", Particle.class);
        // A rejected name stops processing and returns false without creating a particle.
        if (!checkName(rec, id)) return false;
        
        Particle.Type type = null;
        if (type == null) {
            // Type precedence: MASSLESS true gives TRACER even if SPEC_ID or SURF_ID is set;
            // otherwise SPEC_ID gives LIQUID, then SURF_ID gives SOLID, and a record with none of
            // the three is rejected with an exception.
            if (rec.getBoolean("MASSLESS", true)) {
                type = Particle.Type.TRACER;
            } else {
                final String specID = rec.getString("SPEC_ID", true);
                if (specID != null) type = Particle.Type.LIQUID;
                else {
                    final String surfID = rec.getString("SURF_ID", true);
                    if (surfID == null)
                        throw new FDSRecordFormatException(rec,
                                Intl.intl("Particle invalid. Must specify SPEC_ID, SURF_ID, or MASSLESS=.TRUE."));
                    type = Particle.Type.SOLID;
                }
            }
        }
        
        // 10 is the sampling factor used when SAMPLING_FACTOR is absent.
        final Output out = parseOutput(rec, 10);
        final IColoring colors = parseColoring(getParsingInfo(), rec);
        final Particle part = new Particle(id, type, out, colors);
        part.setFYI(rec.getString("FYI", false));
        part.setStatic(rec.getBoolean("STATIC", true));
        // Only SOLID and LIQUID particles are queued; tracers get neither a surface nor a species.
        if (part.getType() == Particle.Type.SOLID) d_partsWithSurfs.put(rec, part);
        if (part.getType() == Particle.Type.LIQUID) d_partsWithSpecs.put(rec, part);
        parseDrag(rec, part);
        parseSizeDistribution(getParsingInfo(), rec, part);
        parseCustomFDSProps(part, rec);
        
        // Any status other than VALID ends processing here with the mapped return value, before
        // the particle reaches the list.
        final int exists = existsStatus(rec, part, Particle.class);
        if (exists != AFDS7Parser.VALID) return convertToReturn(exists);
        
        getContainer().getPartList().add(part);
        flagObjectAdded(part);
        
        // Pin connections are marked only for particles that were actually added.
        markSingleInputForRetrieval(rec, part, d_pinConns, "DEVC_ID", "CTRL_ID");

        return true;
    }
    
    private static IColoring parseColoring (final FDSParsingInfo pi, 
            final FDSParseRecord rec)
    {
        // QUANTITIES takes priority over RGB or COLOR. Each quantity is mapped through
        // ParticleQuantityMap, and unknown ones are warned about and skipped, so the coloring can
        // end up with an empty list.
        if (rec.contains("QUANTITIES")) {
            // non-supported quantities get thrown out
            final List<String> quantities = rec.getList("QUANTITIES", false);
            final List<Integer> propVals = new ArrayList<>(quantities.size());
            for (final String quantity : quantities) {
                final Integer val = ParticleQuantityMap.getPyroVal(quantity);
                if (val == null) {
                    pi.addWarning(rec, String.format(Intl.intl(
                            "Unknown particle coloring quantity, %s."), quantity),
                            Intl.intl("Ignoring coloring quantity."));
                    continue;
                }
                propVals.add(val);
            }
            
            return new DropletColoring(propVals);
        } else {
            // Without QUANTITIES, a color gives constant coloring; with no color either, the
            // particle gets a null coloring.
            final Color c = parseColor(pi, rec, "RGB", "COLOR", null, false);
            if (c != null) return new ConstColoring(c);
        }
        
        return null;
    }

    private static void parseSizeDistribution (final FDSParsingInfo pi,
            final FDSParseRecord rec, final Particle part)
    {
        final UnitDouble diameter = rec.getUnitDouble("DIAMETER", true);
        final boolean monodisperse = rec.getBoolean("MONODISPERSE", true);
        // A monodisperse particle uses DIAMETER alone, and the minimum, maximum and distribution
        // keys are never read.
        if (monodisperse) {
            part.setConstDistribution(diameter);
            return;
        }
        
        final UnitDouble minDiam = rec.getUnitDouble("MINIMUM_DIAMETER", true);
        final UnitDouble maxDiam = rec.getUnitDouble("MAXIMUM_DIAMETER", true);
        final String distribution = rec.getString("DISTRIBUTION", true);
        // Each distribution combines DIAMETER with the min and max bounds; an unrecognized
        // DISTRIBUTION string leaves the distribution unset.
        if (distribution.equals("ROSIN-RAMMLER")) { // req GAMMA_D
            final double gammaD = rec.getDouble("GAMMA_D", true);
            part.setRosinRammler(diameter, minDiam, maxDiam, gammaD);
        } else if (distribution.equals("LOGNORMAL")) { // ignore GAMMA_D
            final double sigmaD = rec.getDouble("SIGMA_D", false);
            part.setLognormal(diameter, minDiam, maxDiam, sigmaD);
        } else if (distribution.equals("ROSIN-RAMMLER-LOGNORMAL")) {
            // uses GAMMA_D
            final double gammaD = rec.getDouble("GAMMA_D", true);
            part.setRosinRammlerLognormal(diameter, minDiam, maxDiam, gammaD);
            // setRosinRammlerLognormal takes no sigma, so SIGMA_D is stored as an unknown property
            // to keep it with the record.
            if (rec.contains("SIGMA_D")) {
                // keep SIGMA_D as an unknown prop
                final List<String> sigmaD = Arrays.asList(Double.toString(
                        rec.getDouble("SIGMA_D")));
                rec.addUnknownProp("SIGMA_D", sigmaD);
            }
        }
    }
    
    private static void parseDragCoef (final FDSParseRecord rec, final Particle part)
            throws FDSRecordFormatException {
    	// Builds a dimensionless 3D coefficient. All three values present gives (c0, c1, c2), and
    	// only the first present gives (c0, 0, 0). No list, or a missing first value, leaves (0,
    	// 0, 0). Example: 0.5 followed by nulls gives (0.5, 0, 0).
    	List<Double> coeff = rec.getList("DRAG_COEFFICIENT", true);
    	UnitPoint3D converted = new UnitPoint3D(0,0,0,Unit.ONE);
    	if (coeff == null || coeff.get(0) == null ||  coeff.get(1) == null || coeff.get(2) ==  null) {
    		if (coeff == null || coeff.get(0) == null) {
    		} else {
    			converted = new UnitPoint3D(coeff.get(0),0,0,Unit.ONE);
    		}
    	} else {
    		converted = new UnitPoint3D(coeff.get(0),coeff.get(1),coeff.get(2),Unit.ONE);
    	}
    	part.setDragCoef3D(converted);
	}
    
    private static void parseDrag (final FDSParseRecord rec, final Particle part)
        throws FDSRecordFormatException
    {
        // DRAG_LAW is compared exactly; any value other than the five named laws becomes CUSTOM
        // and reads drag coefficients.
        final String dragLaw = rec.getString("DRAG_LAW", true);
        if (dragLaw.equals("SPHERE")) {
            part.setDrag(Particle.Drag.SPHERE);
        } else if (dragLaw.equals("CYLINDER")) {
            part.setDrag(Particle.Drag.CYLINDER);
        } else if (dragLaw.equals("DISK")) {
            part.setDrag(Particle.Drag.DISK);
        } else if (dragLaw.equals("POROUS MEDIA")) {
        	// Porous media also needs a volume fraction, a permeability and drag coefficients; a
        	// screen instead needs a free area fraction and an orientation.
        	part.setDrag(Particle.Drag.POROUS_MEDIA);
        	part.setPorousVolumeFraction(rec.getDouble("POROUS_VOLUME_FRACTION", true));
            part.setPermeability(parseLoc(rec, "PART", "PERMEABILITY", true));
            parseDragCoef(rec, part);
        } else if (dragLaw.equals("SCREEN")) {
          	part.setDrag(Particle.Drag.SCREEN);
          	part.setFreeAreaFraction(rec.getDouble("FREE_AREA_FRACTION", true));
          	part.setOrientation(parseLoc(rec, "PART", "ORIENTATION", true));
        }else {
        	//CUSTOM
        	part.setDrag(Particle.Drag.CUSTOM);
        	parseDragCoef(rec, part);
        }
        // DENSE_VOLUME_FRACTION is read for every drag law.
        part.setDenseVolumeFraction(rec.getDouble("DENSE_VOLUME_FRACTION", true));
    }
    
    @Override
    public void postProcess () throws FDSRecordFormatException {
        // Resolves the queued surface and species references in parse order, then runs the base
        // postProcess.
        final SurfaceManager surfs = getContainer().getSurfaceMgr();
        for (final Map.Entry<FDSParseRecord, Particle> entr
                : d_partsWithSurfs.entrySet())
        {
            // The surface returned for the ID is set without a null check.
            if (!entr.getKey().contains("SURF_ID")) continue;
            entr.getValue().setSurface(
                    surfs.get(entr.getKey().getString("SURF_ID", true)));
        }
        
        final ExSpecList specs = getContainer().getExSpecList();
        for (final Map.Entry<FDSParseRecord, Particle> entr
                : d_partsWithSpecs.entrySet())
        {
            if (!entr.getKey().contains("SPEC_ID")) continue;
            // A species from the container's list is preferred; otherwise the predefined species
            // with that ID is used, and if neither exists the species is set to null.
            ExSpec spec = specs.get(entr.getKey().getString("SPEC_ID", true));
            if (spec != null) entr.getValue().setSpecies(spec);
            else {
                spec = ExSpecList.getPredefinedSpecies(
                        entr.getKey().getString("SPEC_ID", true));
                if (spec != null) {
                    entr.getValue().setSpecies(ExSpecList.getPredefinedSpecies(
                            entr.getKey().getString("SPEC_ID", true)));
                } else {
                    entr.getValue().setSpecies(null);
                }
            }
        }
        
        // The base postProcess runs last, after both maps have been resolved.
        super.postProcess();
    }
    
    private static Output parseOutput (final FDSParseRecord rec,
            final int defSampleFreq)
    {
        // -1 marks a missing SAMPLING_FACTOR and is replaced by the caller's default.
        int sampleFreq = rec.getInteger("SAMPLING_FACTOR", true);
        if (sampleFreq == -1) sampleFreq = defSampleFreq;
        return new Output(rec.getUnitDouble("AGE", true),
                sampleFreq);
    }
}
