/*
 * Turns FDS PART records into Particle objects: picks a tracer, liquid or solid type from
 * MASSLESS, SPEC_ID and SURF_ID, then fills in output, coloring, drag and size distribution
 * settings. Solid and liquid particles are kept with their source record in insertion-ordered
 * maps, because the surface or species they name is looked up only in postProcess. By then the
 * container's surface manager and species list are complete. A particle that passes the existence
 * check is added to the container's particle list, and its DEVC_ID/CTRL_ID input is handed to the
 * shared PinConnParser for later wiring.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
import eltabex.domain.particle.Particle.Drag;
import eltabex.domain.particle.Particle.Type;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.common.ParticleQuantityMap;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class ParticleParser extends AFDS6Parser {
	/**
	 * Receives the DEVC_ID/CTRL_ID input of each particle that process adds, so it can be
	 * connected after parsing.
	 */
	private final PinConnParser d_pinConns;
	//records to be linked to surfaces and species later
	private Map<FDSParseRecord, Particle> d_partsWithSurfs = new LinkedHashMap<>();
	/**
	 * Liquid particles, keyed by their record so postProcess can read SPEC_ID again.
	 */
	private Map<FDSParseRecord, Particle> d_partsWithSpecs = new LinkedHashMap<>();
	
	public ParticleParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns) {
		super(parsingInfo);
		d_pinConns = pinConns;
	}
	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("PART");
	}
	/**
	 * Each listed PART field maps to the marker "UNSUPPORTED"; the type argument is not consulted.
	 */
	@Override
	public void getUnsupportedFields(String type,
			Map<String, String> unsupportedFields) {
		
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
	public boolean process(FDSParseRecord rec)
			throws FDSRecordFormatException {

		String id = parseName(rec, "ID", Particle.class);
		// When checkName rejects the ID, the record is refused before any particle is built.
		if (!checkName(rec, id))
			return false;
		
		//Get the particle type
		Type type = null;
		if (type == null) {
			// Order of precedence: MASSLESS=.TRUE. makes a tracer, otherwise SPEC_ID makes a
			// liquid, otherwise SURF_ID makes a solid. A record with both SPEC_ID and SURF_ID
			// becomes LIQUID, and a record with none of the three throws.
			if (rec.getBoolean("MASSLESS", true)) {
				type = Type.TRACER;
			} else {
				String specID = rec.getString("SPEC_ID", true);
				if (specID != null) {
					type = Type.LIQUID;
				} else {
					String surfID = rec.getString("SURF_ID", true);
					if (surfID == null)
						throw new FDSRecordFormatException(rec,
							Intl.intl("Particle invalid. Must specify SPEC_ID, SURF_ID, or MASSLESS=.TRUE.") );
					type = Type.SOLID;
				}
			}
		}
		
		// 10 is the sampling factor used when SAMPLING_FACTOR reads as -1.
		Output out = parseOutput(rec, 10);
		IColoring colors = parseColoring(getParsingInfo(), rec);
		
		Particle part = new Particle(id, type, out, colors);
		
		part.setFYI(rec.getString("FYI", false));
		part.setStatic(rec.getBoolean("STATIC", true));
		
		// Only solid and liquid particles are queued for linking in postProcess; tracers are never
		// linked.
		if (part.getType() == Type.SOLID) {
			d_partsWithSurfs.put(rec, part);
		}
		if (part.getType() == Type.LIQUID) {
			d_partsWithSpecs.put(rec, part);
		}
		
		parseDrag(rec, part);
		parseSizeDistribution(getParsingInfo(),rec, part);
		parseCustomFDSProps(part, rec);
		
		// The existence check runs after the particle is fully parsed. A status other than VALID
		// is turned into the return value, and the particle is then neither listed nor registered
		// for input retrieval.
		int exists = existsStatus(rec, part, Particle.class);
		if (exists != AFDS6Parser.VALID)
			return convertToReturn(exists);

		getContainer().getPartList().add(part);
		flagObjectAdded(part);
		markSingleInputForRetrieval(rec, part, d_pinConns, "DEVC_ID", "CTRL_ID");
    	
		return true;
	}
	/**
	 * QUANTITIES takes precedence over RGB/COLOR. Unknown quantities are warned about and dropped,
	 * so QUANTITIES with one known and one unknown name yields a DropletColoring with one value,
	 * and all-unknown names yield an empty one. The method returns null when there is no
	 * QUANTITIES and no color.
	 */
	private static IColoring parseColoring(FDSParsingInfo pi, FDSParseRecord rec) {
		if (rec.contains("QUANTITIES")) {
			List<String> quantities = rec.getList("QUANTITIES", false);
			List<Integer> propVals = new ArrayList<>(quantities.size());
			for (String quantity : quantities) {
				Integer val = ParticleQuantityMap.getPyroVal(quantity);
				if (val == null) {
					pi.addWarning(rec, 
						String.format(
							Intl.intl("Unknown particle coloring quantity, %s."),
							quantity
						), 
						Intl.intl("Ignoring coloring quantity.")
					);
					continue;
				}
				propVals.add(val);
			}
			return new DropletColoring(propVals);
		} else {
			Color c = parseColor(
				pi, rec, "RGB", "COLOR", null, false
			);
			if (c != null)
				return new ConstColoring(c);
		}
		return null;
	}
	private static void parseSizeDistribution(FDSParsingInfo pi, FDSParseRecord rec, Particle part) {
		UnitDouble diameter = rec.getUnitDouble("DIAMETER", true);
		boolean monodisperse = rec.getBoolean("MONODISPERSE", true);
		// For a monodisperse particle only DIAMETER is used; the minimum and maximum diameters and
		// DISTRIBUTION are not read.
		if (monodisperse) {
			part.setConstDistribution(diameter);
			return;
		}
		
		UnitDouble minDiam = rec.getUnitDouble("MINIMUM_DIAMETER", true);
		UnitDouble maxDiam = rec.getUnitDouble("MAXIMUM_DIAMETER", true);		
		String distribution = rec.getString("DISTRIBUTION", true);
				
		// A DISTRIBUTION other than these three names sets no distribution here.
		if (distribution.equals("ROSIN-RAMMLER")) {
			double gammaD = rec.getDouble("GAMMA_D", true);
			part.setRosinRammler(diameter, minDiam, maxDiam, gammaD);
		} else if (distribution.equals("LOGNORMAL")) {
			double sigmaD = rec.getDouble("SIGMA_D", false);
			part.setLognormal(diameter, minDiam, maxDiam, sigmaD);
		} else if (distribution.equals("ROSIN-RAMMLER-LOGNORMAL")) {
			double gammaD = rec.getDouble("GAMMA_D", true);
			part.setRosinRammlerLognormal(diameter, minDiam, maxDiam, gammaD);
			// setRosinRammlerLognormal takes no sigma, so an explicit SIGMA_D is put back on the
			// record as an unknown property holding its decimal string.
			if (rec.contains("SIGMA_D")) {
				List<String> sigmaD = Arrays.asList(new String[] {Double.toString(rec.getDouble("SIGMA_D"))});
                rec.addUnknownProp("SIGMA_D", sigmaD);
			}
		}
    }
    
    /**
     * The first three DRAG_COEFFICIENT entries become a dimensionless vector when all three are
     * non-null. When only the first is non-null, it becomes (c, 0, 0), so [0.5] gives (0.5, 0, 0).
     * Otherwise the vector is (0, 0, 0).
     */
    private static void parseDragCoef(FDSParseRecord rec, Particle part) 
        throws FDSRecordFormatException {
        
        List<Double> coeff = rec.getList( "DRAG_COEFFICIENT", true );
        
        UnitPoint3D converted = new UnitPoint3D(0.0,0.0,0.0, Unit.ONE);
        if ( coeff != null && 
             coeff.get(0) != null && 
             coeff.get(1) != null && 
             coeff.get(2) != null ) {
            
            converted = new UnitPoint3D(coeff.get(0), coeff.get(1), 
                                        coeff.get(2), Unit.ONE );

        } else if ( coeff != null && coeff.get(0) != null ) {

            converted = new UnitPoint3D(coeff.get(0), 0.0, 0.0, Unit.ONE );

        }
        part.setDragCoef3D( converted );
    }

	/**
	 * Only POROUS MEDIA and CUSTOM read DRAG_COEFFICIENT, and only SCREEN reads a free area
	 * fraction and orientation. DENSE_VOLUME_FRACTION is read for every law.
	 */
	private static void parseDrag(FDSParseRecord rec, Particle part) 
		throws FDSRecordFormatException {
        
		String dragLaw = rec.getString("DRAG_LAW", true);		
		if (dragLaw.equals("SPHERE"))
			part.setDrag(Drag.SPHERE);
		else if (dragLaw.equals("CYLINDER"))
			part.setDrag(Drag.CYLINDER);
		else if (dragLaw.equals("DISK"))
			part.setDrag(Drag.DISK);
		else if (dragLaw.equals("POROUS MEDIA")) {
			part.setDrag(Drag.POROUS_MEDIA);
			part.setPorousVolumeFraction(rec.getDouble("POROUS_VOLUME_FRACTION", true));
			part.setPermeability(parseLoc(rec, "PART", "PERMEABILITY", true));
            parseDragCoef(rec, part);
		}
		else if (dragLaw.equals("SCREEN")) {
			part.setDrag(Drag.SCREEN);
			part.setFreeAreaFraction(rec.getDouble("FREE_AREA_FRACTION", true));
			part.setOrientation(parseLoc(rec, "PART", "ORIENTATION", true));
		} else {
			// Any DRAG_LAW other than the five named ones is treated as CUSTOM.
			part.setDrag(Drag.CUSTOM);
            parseDragCoef(rec, part);
		}
		part.setDenseVolumeFraction(rec.getDouble("DENSE_VOLUME_FRACTION", true));
	}
	@Override
	public void postProcess() throws FDSRecordFormatException {
		SurfaceManager surfs = getContainer().getSurfaceMgr();
		for (Entry<FDSParseRecord, Particle> entr : d_partsWithSurfs.entrySet()) {
			if (!entr.getKey().contains("SURF_ID"))
				continue;
			// The surface manager's result is stored even when no surface matches the ID.
			entr.getValue().setSurface(surfs.get(entr.getKey().getString("SURF_ID", true)));
		}
		ExSpecList specs = getContainer().getExSpecList();
		for (Entry<FDSParseRecord, Particle> entr : d_partsWithSpecs.entrySet()) {
			if (!entr.getKey().contains("SPEC_ID"))
				continue;
			// The species is looked up first in the container's list, then among predefined
			// species, and is set to null when neither has it.
			ExSpec spec = specs.get(entr.getKey().getString("SPEC_ID", true));
			if (spec != null)
				entr.getValue().setSpecies(spec);
			else {
				spec = ExSpecList.getPredefinedSpecies(entr.getKey().getString("SPEC_ID", true));
				if (spec != null) {
					entr.getValue().setSpecies(
						ExSpecList.getPredefinedSpecies(entr.getKey().getString("SPEC_ID", true))
					);
				} else
					entr.getValue().setSpecies(null);
			}
		}
		// The base post-processing runs only after every queued particle has been linked.
		super.postProcess();
	}
	private static Output parseOutput(FDSParseRecord rec, int defSampleFreq) {
		int sampleFreq = rec.getInteger("SAMPLING_FACTOR", true);
		if (sampleFreq == -1)
			sampleFreq = defSampleFreq;
		return new Output(
			rec.getUnitDouble("AGE", true), 
			sampleFreq
		);
	}
}
