/*
 * Turns each SURF record into a Surface, whose description kind is chosen from the fields the
 * record contains. process checks the ID, reads color and texture, builds the description through
 * parseSurfaceDesc, then adds the surface only if existsStatus returns VALID. parseSurfaceDesc
 * first runs every sub-parser and then picks one kind: adiabatic, burner, fan, intake, blower,
 * constant-temperature, leak, inert or layered. Fields that conflict or cannot be resolved are
 * reported with addWarning and dropped. Only conflicting heat flux fields, an unknown MATL or
 * wrong layer mass fractions throw FDSRecordFormatException. Zones and extra species come from the
 * injected parsers, so the records they hold must already have been parsed.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.TextureDBMgr;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.TimeBasedValue;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.boundcond.surf.AirDuct;
import eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow;
import eltabex.legacy_2012_1.domain.boundcond.surf.Backing;
import eltabex.legacy_2012_1.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.FanSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.Fuel;
import eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease;
import eltabex.legacy_2012_1.domain.boundcond.surf.ISlip;
import eltabex.legacy_2012_1.domain.boundcond.surf.ISurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.LeakSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.ParticleInjection;
import eltabex.legacy_2012_1.domain.boundcond.surf.SpecInjList;
import eltabex.legacy_2012_1.domain.boundcond.surf.SpeciesInjection;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.boundcond.surf.TempRegulation;
import eltabex.legacy_2012_1.domain.boundcond.surf.ZonePath;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import eltabex.legacy_2012_1.domain.zones.Zone;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSParsingInfo;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.io.fds.v5.FDS5Const;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Lists;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/**
 * Depends on an ExSpecParser and a ZoneParser to resolve references; when they return null, the
 * injection or path is dropped with a warning instead of failing the record.
 */
public class SurfaceParser extends AFDS5Parser {
    /**
     * Looks up extra species by index; entry m of MASS_FRACTION or MASS_FLUX uses index m-1,
     * because entry 0 is the background species.
     */
    private final ExSpecParser d_specParser;
    /**
     * Maps the zone numbers in LEAK_PATH and DUCT_PATH to Zone objects.
     */
    private final ZoneParser d_zoneParser;

    public SurfaceParser(FDS5ParsingInfo parsingInfo, ExSpecParser specParser, ZoneParser zoneParser) {
        super(parsingInfo);
        d_specParser = specParser;
        d_zoneParser = zoneParser;
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        // SURF is the only record type sent to this parser.
        types.add("SURF");
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
        // The type argument is not checked, so these names are added for whatever type is asked
        // about; none of them is read anywhere in this parser.
        unsupportedFields.add("CELL_SIZE_FACTOR");
        unsupportedFields.add("STRETCH_FACTOR");
        unsupportedFields.add("EMISSIVITY_BACK");
        unsupportedFields.add("SPREAD_RATE");
        unsupportedFields.add("XYZ");
        unsupportedFields.add("EXTERNAL_FLUX");
        unsupportedFields.add("RAMP_EF");
        unsupportedFields.add("TAU_EF");
        unsupportedFields.add("H_FIXED");
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        String id = (String)rec.get("ID");
        // A false result from checkName stops the record before any texture lookup, warning or
        // container change happens.
        if(! checkName(rec, id)) { return false; }
        String fyi = (String)rec.get("FYI");

        Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", true);
        TextureInfo texInfo = parseTexInfo(rec);

        // Exceptions from the description parsers pass straight out of process, so a record with,
        // for example, both NET_HEAT_FLUX and CONVECTIVE_HEAT_FLUX creates no Surface at all.
        ISurfDesc desc = parseSurfaceDesc(rec);

        Surface surf = new Surface(id, color, texInfo, desc);
        if(fyi != null) { surf.setFYI(fyi); }
        surf.setCustomFDSProps(getCustomVals(rec));

        // The full Surface is built before the existence check so existsStatus can inspect it; any
        // status other than VALID is turned into the return value and the surface is never added.
        int exists = existsStatus(rec, surf, Surface.class);
        if(exists != AFDS5Parser.VALID) { return convertToReturn(exists); }
        
        // The surface is added to the manager first and then flagged as added, in that order.
        getContainer().getSurfaceMgr().add(surf);
        flagObjectAdded(surf);

        return true;
    }

    private TextureInfo parseTexInfo(FDSParseRecord rec) {
        String texFn = (String)rec.get("TEXTURE_MAP", false);
        // A record without TEXTURE_MAP has no texture, and TEXTURE_WIDTH and TEXTURE_HEIGHT are
        // then never read.
        if(texFn == null) { return null; }

        TextureInfo texinfo = null;

        TextureDBMgr texDBMgr = getContainer().getTextureDBMgr();
        TextureDB texDB = texDBMgr.getDatabase();

        // A name already in the texture database reuses a copy of its default info; any other name
        // is taken as a file path.
        if(texDB.names().contains(texFn)) {
            texinfo = new TextureInfo(texDB.getDefaultInfo(texFn));
        }
        else {
            // With no parsing file there is no directory to resolve against, so an unknown texture
            // name yields null and no warning is issued.
            if(getParsingInfo().getParsingFile() != null) {
                try {
                    FDSParsingInfo pi = getParsingInfo();
                    File parseFile = new File(pi.getParsingFile());
                    // The file name is resolved against the directory of the file being parsed;
                    // for example, a model in directory D with TEXTURE_MAP 'w.png' loads D/w.png.
                    File texFile = new File(parseFile.getParentFile(), texFn);
                    
                    texinfo = new TextureInfo(texDBMgr.addToDB(texFile));

                    String id = texinfo.getTexID();

                    // The database default for the newly added id also gets this record's width
                    // and height, not just this surface's copy.
                    TextureInfo dInfo = texDB.getDefaultInfo(id);

                    UnitDouble wid = (UnitDouble)rec.get("TEXTURE_WIDTH", true);
                    UnitDouble ht  = (UnitDouble)rec.get("TEXTURE_HEIGHT", true);

                    dInfo.setWidth(wid);
                    dInfo.setHeight(ht);
                }
                catch(Throwable t) {
                    addWarning(rec,
                               "Unable to create texture: " + texFn,
                               "Texture Removed");
                    t.printStackTrace();
                    texinfo = null;
                }
            }
        }

        // Explicit TEXTURE_WIDTH and TEXTURE_HEIGHT replace the copied defaults, and only on this
        // record's own TextureInfo.
        if(texinfo != null) {
            if(rec.contains("TEXTURE_WIDTH")) {
                texinfo.setWidth(rec.getUnitDouble("TEXTURE_WIDTH", false));
            }
            if(rec.contains("TEXTURE_HEIGHT")) {
                texinfo.setHeight(rec.getUnitDouble("TEXTURE_HEIGHT", false));
            }
        }

        return texinfo;
    }

    /**
     * ADIABATIC wins outright. Otherwise every sub-part is parsed up front, so its warnings appear
     * even when the chosen kind later discards it. A surface with no layers, roughness, slip flags
     * or GEOMETRY is tried in this order: burner if there is heat release, fan if there is porous
     * flow, intake or blower if there is any flow, constant-temperature, leak, then inert.
     * Everything else is layered.
     */
    private ISurfDesc parseSurfaceDesc(FDSParseRecord rec) throws FDSRecordFormatException {
        final boolean adiabatic = (Boolean)rec.get("ADIABATIC", true);
        if(adiabatic) {
            // An adiabatic surface keeps only its slip condition; no other surface field is read
            // for it.
            final ISlip slip = parseSlip(rec);
            return new SurfDescStatic.Adiabatic(slip);
        }

        final ParticleInjection partInj = parsePartInj(rec);
        final SpecInjList specInj = parseSpeciesInjection(rec);
        final HeatRelease heatRelease = parseHeatRelease(rec);
        // parseReaction never returns null: without heat release it returns a material reaction,
        // which the assert on the layered path relies on.
        final Fuel.IReaction reac = parseReaction(rec, heatRelease);
        final SurfComposition surfComp = parseSurfComposition(rec);
        TempRegulation tempReg = parseTempRegulation(rec);
        ZonePath leakPath = parseZonePath(rec, "LEAK_PATH");

        // One-element out-parameter. extractFlowRate sets intake[0] to true for a zero or positive
        // non-porous rate. It is set to false for a negative rate, for porous flow and for flow
        // driven only by species.
        boolean[] intake = new boolean[1];
        // This first pass has no species list, so it returns null unless VEL, VOLUME_FLUX or
        // MASS_FLUX_TOTAL is present.
        AirFlow airFlow = parseAirFlow(rec, null, intake);

        // Any layer material, ROUGHNESS, slip flag or GEOMETRY makes the surface layered; only
        // otherwise can it be a burner, vent or simple boundary.
        if(surfComp.d_layers.isEmpty()
           && (!rec.contains("ROUGHNESS"))
           && (!rec.contains("FREE_SLIP"))
           && (!rec.contains("NO_SLIP"))
           && (!rec.contains("GEOMETRY"))) {
            
            // Heat release takes precedence; air flow, species injection and leak path are each
            // warned about and dropped.
            if(heatRelease != null) {
                // Burning!
                if(airFlow != null) {
                    addWarning(rec,
                               Intl.intl("Forced air flow information cannot be specified on burners."),
                               Intl.intl("Ignoring forced air flow information."));
                }

                if(specInj != null) {
                    addWarning(rec,
                               Intl.intl("Burning surfaces cannot inject extra species."),
                               Intl.intl("Ignoring extra species."));
                }

                if(leakPath != null) {
                    addWarning(rec,
                               Intl.intl("Burners cannot have a LEAK_PATH."),
                               Intl.intl("Ignoring LEAK_PATH."));
                }

                // A burner always has a temperature regulation, falling back to the default one.
                if(tempReg == null) { tempReg = TempRegulation.newDefault(); }

                return new BurnerSurfDesc(tempReg, heatRelease, partInj);
            }

            boolean porous = rec.getBoolean("POROUS", true);
            // Porous flow becomes a fan. Porous rates skip extractFlowRate, so their sign is kept
            // as written.
            if(airFlow != null && porous) {
                if(specInj != null) {
                    addWarning(rec,
                               Intl.intl("Species injection is not allowed on porous surfaces."),
                               Intl.intl("Ignoring species injection."));
                }

                if(leakPath != null) {
                    addWarning(rec,
                               Intl.intl("Fans cannot have a LEAK_PATH."),
                               Intl.intl("Ignoring LEAK_PATH for fan surface."));
                }

                return new FanSurfDesc(airFlow);
            }

            // If we get here, we could have an InFlowSurf, a
            // BlowerSurfDesc, ConstantTempSurfDesc, a LeakSurfDesc,
            // or a SurfDescStatic.Inert.

            airFlow = parseAirFlow(rec, specInj, intake);
            // The second parseAirFlow call just above passes specInj, so a surface with only
            // MASS_FRACTION or MASS_FLUX now gets a flow driven by species; that call also resets
            // intake[0].
            if(airFlow != null) {
                if(leakPath != null) {
                    addWarning(rec,
                               Intl.intl("LEAK_PATH is not allowed on exhaust and supply surfaces."),
                               Intl.intl("Ignoring LEAK_PATH."));
                }
                
                // For example, VEL=2.0 gives an intake with rate 2.0, while VEL=-2.0 gives an
                // exhaust or supply with rate 2.0. A flow driven only by species always lands in
                // the else branch.
                if(intake[0]) {
                    // Air intake.
                    if(tempReg != null) {
                        addWarning(rec,
                                   Intl.intl("Temperature information is irrelevant for air intake surfaces."),
                                   Intl.intl("Ignoring temperature information."));
                    }
                    
                    // An intake keeps only its air flow; particle injection is dropped without a
                    // warning.
                    return new InFlowSurfDesc(airFlow);
                } else {
                    // Exhaust or supply.
                    if(tempReg == null) { tempReg = TempRegulation.newDefault(); }
                    
                    // Exhaust and supply surfaces always have a temperature regulation, the
                    // default one if none was given.
                    return new BlowerSurfDesc(tempReg, airFlow, partInj);
                }
            }

            // With no flow, a temperature regulation makes a constant-temperature surface and the
            // leak path is discarded.
            if(tempReg != null) {
                if(leakPath != null) {
                    addWarning(rec,
                               Intl.intl("LEAK_PATH is not allowed on temperature-regulated surfaces."),
                               Intl.intl("Ignoring LEAK_PATH."));
                }

                return new ConstantTempSurfDesc(tempReg, partInj);
            }

            // A leak surface keeps the POROUS flag. Leak and inert surfaces both drop particle
            // injection without a warning.
            if(leakPath != null) { return new LeakSurfDesc(leakPath, porous); }

            return new SurfDescStatic.Inert();
        }

        // A layered surface discards forced air flow and temperature regulation with warnings, but
        // keeps species and particle injection and the leak path.
        if(airFlow != null) {
            addWarning(rec,
                       Intl.intl("Forced air flow information cannot be specified on layered surfaces."),
                       Intl.intl("Ignoring forced air flow information."));
        }

        if(tempReg != null) {
            addWarning(rec,
                       Intl.intl("Surface temperature information cannot be specified on layered surfaces."),
                       Intl.intl("Ignoring temperature information."));
        }

        final ISlip slip = parseSlip(rec);

        assert reac != null;

        final boolean burnAway = (Boolean)rec.get("BURN_AWAY", true);
        UnitDouble surfDens = rec.getUnitDouble("SURFACE_DENSITY", true);
        // A negative SURFACE_DENSITY is treated as unset and passed on as null.
        if(surfDens.getValueNoUnit() < 0.0) { surfDens = null; }

        final String geomDesc = rec.getString("GEOMETRY");
        // GEOMETRY starts as FLAT; only the exact strings CYLINDRICAL and SPHERICAL change it, and
        // any other string warns and keeps FLAT.
        LayeredSurfDesc.Geometry geom = LayeredSurfDesc.Geometry.FLAT;
        if(geomDesc != null) {
            if(geomDesc.equals("CYLINDRICAL")) {
                geom = LayeredSurfDesc.Geometry.CYLINDRICAL;
            }
            else if(geomDesc.equals("SPHERICAL")) {
                geom = LayeredSurfDesc.Geometry.SPHERICAL;
            }
            else {
                addWarning(rec,
                           String.format(Intl.intl("Unknown GEOMETRY, %s."), geomDesc),
                           Intl.intl("Ignoring GEOMETRY."));
            }
        }

        return new LayeredSurfDesc(geom,
                                   slip,
                                   reac,
                                   surfComp,
                                   specInj,
                                   partInj,
                                   burnAway,
                                   leakPath,
                                   surfDens);
    }

    /**
     * NO_SLIP outranks FREE_SLIP when both are set. ROUGHNESS is used only when neither flag is
     * set; for example, FREE_SLIP with ROUGHNESS 0.001 warns and returns FREE_SLIP.
     */
    private ISlip parseSlip(FDSParseRecord rec) throws FDSRecordFormatException {
        boolean fslip = rec.getBoolean("FREE_SLIP", true);
        boolean nslip = rec.getBoolean("NO_SLIP"  , true);

        UnitDouble roughness = rec.getUnitDouble("ROUGHNESS", true);

        if(fslip && nslip) {
            addWarning(rec,
                       Intl.intl("FREE_SLIP cannot be used in conjunction with NO_SLIP."),
                       Intl.intl("Using NO_SLIP."));
        }

        // A roughness of exactly zero counts as not given, so a flag on its own raises no warning.
        if((fslip || nslip) && (roughness.getValueNoUnit() != 0.0)) {
            addWarning(rec,
                       Intl.intl("ROUGHNESS should not be used in conjection with FREE_SLIP or NO_SLIP."),
                       Intl.intl("Ignoring ROUGHNESS"));
        }

        if(nslip) { return ISlip.NO_SLIP; }
        if(fslip) { return ISlip.FREE_SLIP; }

        return new ISlip.RoughSlip(roughness);
    }

    /**
     * Without a valid DUCT_PATH no duct is built and MAX_PRESSURE is never read.
     */
    private AirDuct parseAirDuct(FDSParseRecord rec) {
        ZonePath zc = parseZonePath(rec, "DUCT_PATH");
        if(zc == null) { return null; }

        UnitDouble maxPressure = rec.getUnitDouble("MAX_PRESSURE", true);

        return new AirDuct(zc, maxPressure);
    }

    /**
     * Reads two zone numbers for key and returns null with a warning when the numbers are equal or
     * either zone is unknown; for example, LEAK_PATH 1,1 is ignored.
     */
    private ZonePath parseZonePath(FDSParseRecord rec, String key) {
        if(!rec.contains(key)) { return null; }

        FDSArray<Integer> ductPath = rec.getArray(key, true);

        // Only entries 0 and 1 of the array are read.
        int path1 = ductPath.get(0);
        int path2 = ductPath.get(1);

        if(path1 == path2) {
            addWarning(rec,
                       String.format(Intl.intl("%s must specify two different ZONEs."), key),
                       String.format(Intl.intl("Ignoring %s"), key));
            return null;
        }

        Zone zone1 = d_zoneParser.get(path1);
        Zone zone2 = d_zoneParser.get(path2);

        if((zone1 == null) || (zone2 == null)) {
            // Only the first unknown zone is named; when both are unknown, the second is not
            // reported.
            int missingZone = (zone1 == null) ? path1 : path2;

            addWarning(rec,
                       String.format(Intl.intl("Could not find ZONE %d."), missingZone),
                       String.format(Intl.intl("Ignoring %s"), key));
            return null;
        }

        return new ZonePath(zone1, zone2);
    }

    /**
     * Without PART_ID there is no injection; an unknown particle drops the injection with a
     * warning.
     */
    private ParticleInjection parsePartInj(FDSParseRecord rec) {
        String partName = (String)rec.get("PART_ID");
        if(partName == null) { return null; }

        Particle particle = getParsingInfo().findObject(Particle.class, partName);
        if(particle == null) {
            addWarning(rec,
                       String.format(Intl.intl("The particle, %s, could not be found in the model."),
                                     partName),
                       Intl.intl("Ignoring particle."));
            return null;
        }

        int numPartsPerCell = (Integer)rec.get("NPPC", true);
        UnitDouble dtInsert = rec.getUnitDouble("DT_INSERT", false);
        // When DT_INSERT is absent, the particle's own output insertion interval is used.
        if(dtInsert == null) {
            dtInsert = particle.getDescription().getOutput().d_dtInsert;
        }

        TimeBasedValue<UnitDouble> massFlux = null;
        UnitDouble mf = (UnitDouble)rec.get("PARTICLE_MASS_FLUX", false);
        // Mass flux counts only when it is positive in SI mass-flux units. A zero or negative
        // value leaves massFlux null without a warning, and a massless particle leaves it null
        // after its warning.
        if((mf != null) && (mf.getValue(SIUS.unit(UnitSystem.MASS_FLUX)) > 0.0)) {
            if(particle.isMassless()) {
                addWarning(rec,
                           Intl.intl("A mass flux is specified for the particle, but the particle is massless."),
                           Intl.intl("Ignoring mass flux."));
                massFlux = null;
            }
            else {
                TimeFunction tf = parseTimeFunction(rec, "TAU_PART", "RAMP_PART");

                massFlux = new TimeBasedValue<UnitDouble>(mf, tf);
            }
        }

        return new ParticleInjection(particle, numPartsPerCell, massFlux, dtInsert);
    }

    /**
     * MASS_FRACTION wins over MASS_FLUX when both have a non-null entry, and the other list is
     * then ignored without a warning. Entry 0 is the background species, and entry m>0 is extra
     * species m-1.
     */
    private SpecInjList parseSpeciesInjection(FDSParseRecord rec) {
        List<Double> massFracValues = rec.getList("MASS_FRACTION", false);
        List<UnitDouble> massFluxValues = rec.getList("MASS_FLUX", false);

        // 1 = mass fraction injection, 0 = mass flux injection
        int injType = -1;

        List<?> values = null;

        if((massFracValues != null) && Lists.containsNonNull(massFracValues)) {
            values = massFracValues;
            injType = 1;
        }
        else if((massFluxValues != null) && Lists.containsNonNull(massFluxValues)) {
            values = massFluxValues;
            injType = 0;
        }

        if(values == null) { return null; }

        TimeBasedValue<Object> bgInj = null;

        // TAU_MF and RAMP_MF are requested with the size of the chosen list, so index m pairs each
        // value with its own tau and ramp.
        List<UnitDouble> taus = rec.getList("TAU_MF", values.size(), false);
        List<String> rampNames = rec.getList("RAMP_MF", values.size(), false);

        List<SpeciesInjection> injs = new ArrayList<SpeciesInjection>();

        for(int m = 0; m < values.size(); m++) {
            Object value = values.get(m);
            // Null entries are skipped, so a list that sets only some indices uses just those.
            if(value == null) { continue; }

            UnitDouble tau = taus.get(m);
            String rampName = rampNames.get(m);

            TimeFunction tf = parseTimeFunction(rec, tau, rampName);

            // For the background species, a positive mass flux becomes bgInj and a positive mass
            // fraction only warns; zero or negative entries are dropped without a warning.
            if(m == 0) {
                // Background species.
                if((injType == 0)
                   && (((UnitDouble)value).getValueNoUnit() > 0.0)) {
                    bgInj = new TimeBasedValue<Object>(value, tf);
                }
                else if (injType == 1
                         && ((Double)value > 0.0)) {
                    addWarning(rec,
                               Intl.intl("Specifying a mass fraction for the background species is not supported by EltaBex."),
                               Intl.intl("Ignoring mass fraction of background species."));
                }
            }
            else {
                // Any other species
                ExSpec spec = d_specParser.getSpec(m - 1);

                // Entry m looks up spec index m-1 but the warning reports m; for example,
                // MASS_FRACTION(3) looks up index 2 and reports species 3 if it is absent.
                if(spec == null) {
                    addWarning(rec,
                               String.format(Intl.intl("Extra species %d could not be found."), m),
                               String.format(Intl.intl("Ignoring extra species %d."), m));
                }
                else {
                    injs.add(new SpeciesInjection(spec, value, tf));
                }
            }
        }

        // If every entry was dropped, null is returned even though injType was already set.
        if((bgInj == null) && injs.isEmpty()) { return null; }

        // injType is 1 for mass fraction and 0 for mass flux; parseAirFlow and
        // validateForcedAirSpecInj compare it with SpecInjList.MASS_FLUX.
        return new SpecInjList(injType, bgInj, injs);
    }

    /**
     * Matches BACKING against exact strings. VOID also reads TMP_BACK as the air-gap temperature,
     * and an unrecognized string warns and returns the default backing.
     */
    private Backing parseBacking(FDSParseRecord rec) {
        String backingStr = (String)rec.get("BACKING", true);
        if(backingStr.equals("VOID")) {
            UnitDouble airTemp = (UnitDouble)rec.get("TMP_BACK", true);

            return new Backing.AirGap(airTemp);
        }
        else if(backingStr.equals("EXPOSED")) {
            return Backing.EXPOSED;
        }
        else if(backingStr.equals("INSULATED")) {
            return Backing.INSULATED;
        }

        addWarning(rec,
                   String.format(Intl.intl("%s is not a recognized surface backing."), backingStr),
                   String.format(Intl.intl("Ignoring backing.")));

        return Backing.newDefault();
    }

    /**
     * Returns null when neither HRRPUA nor MLRPUA is given, which makes the surface non-burning.
     * When both are given, HRRPUA is kept. TAU_Q and RAMP_Q shape whichever rate is used.
     */
    private HeatRelease parseHeatRelease(FDSParseRecord rec) {
        UnitDouble hrrpua = (UnitDouble)rec.get("HRRPUA", false);
        UnitDouble mlrpua = rec.getUnitDouble("MLRPUA", false);

        if((hrrpua == null) && (mlrpua == null)) { return null; }

        UnitDouble extCoeff = (UnitDouble)rec.get("E_COEFFICIENT", true);

        TimeFunction func = parseTimeFunction(rec, "TAU_Q", "RAMP_Q");

        HeatRelease.Type type;

        if((hrrpua != null) && (mlrpua != null)) {
            addWarning(rec,
                       String.format(Intl.intl("%1$s and %2$s should not both be specified for a surface."),
                                     "HRRPUA",
                                     "MLRPUA"),
                       String.format(Intl.intl("Ignoring %s."), "MLRPUA"));
        }

        if(hrrpua != null) { type = new HeatRelease.HRRType(hrrpua, func); }
        else { type = new HeatRelease.MLRType(mlrpua, func); }

        return new HeatRelease(type, extCoeff);
    }

    /**
     * Returns null unless TMP_FRONT, CONVECTIVE_HEAT_FLUX or NET_HEAT_FLUX is present.
     * NET_HEAT_FLUX together with CONVECTIVE_HEAT_FLUX is fatal; otherwise NET_HEAT_FLUX wins over
     * TMP_FRONT and EMISSIVITY.
     */
    private TempRegulation parseTempRegulation(FDSParseRecord rec) throws FDSRecordFormatException {
        if(!rec.contains("TMP_FRONT")
           && !rec.contains("CONVECTIVE_HEAT_FLUX")
           && !rec.contains("NET_HEAT_FLUX")) {
            
            return null;
        }

        if(rec.contains("NET_HEAT_FLUX")) {
            if(rec.contains("CONVECTIVE_HEAT_FLUX")) {
                throw new FDSRecordFormatException(Intl.intl("SURFs may not specify both a NET_HEAT_FLUX and CONVECTIVE_HEAT_FLUX"));
            }
            if(rec.contains("TMP_FRONT") || rec.contains("EMISSIVITY")) {
                addWarning(rec,
                           Intl.intl("SURF records should not specify TMP_FRONT or EMISSIVITY with NET_HEAT_FLUX"),
                           Intl.intl("Ignoring TMP_FRONT and EMISSIVITY"));
            }

            UnitDouble netHeatFlux = rec.getUnitDouble("NET_HEAT_FLUX", true);
            return TempRegulation.newNetHeatFluxTR(netHeatFlux);
        }

        UnitDouble tmpFront = rec.getUnitDouble("TMP_FRONT", true);
        UnitDouble convHeatFlux = rec.getUnitDouble("CONVECTIVE_HEAT_FLUX", true);

        TimeFunction func;
        String rampKey = "RAMP_T";
        String tauKey  = "TAU_T";

        // A nonzero convective flux switches to TAU_Q and RAMP_Q, the same keys parseHeatRelease
        // reads. Otherwise TAU_T and RAMP_T are used, which parseSurfComposition also reads for
        // its inner temperature ramp.
        if(convHeatFlux.getValueNoUnit() != 0.0) {
            rampKey = "RAMP_Q";
            tauKey  = "TAU_Q";
        }

        func = parseTimeFunction(rec, tauKey, rampKey);

        double emissivity = (Double)rec.get("EMISSIVITY", true);

        return TempRegulation.newFixedHeatFluxTR(tmpFront, convHeatFlux, func, emissivity);
    }

    /**
     * Returns null when no rate key is present and si is null. Exactly one rate kind is built,
     * checked in the order VEL, VOLUME_FLUX, MASS_FLUX_TOTAL, then species only. A profile and an
     * optional duct are then attached.
     */
    private AirFlow parseAirFlow(FDSParseRecord rec, SpecInjList si, boolean[] intake)
        throws FDSRecordFormatException {

        UnitDouble normalVel = (UnitDouble)rec.get("VEL", false);
        UnitDouble volFlux = (UnitDouble)rec.get("VOLUME_FLUX", false);
        UnitDouble massFluxTot = (UnitDouble)rec.get("MASS_FLUX_TOTAL", false);
        // This value is overwritten by the second POROUS read before it is used.
        Boolean porous = rec.getBoolean("POROUS", false);

        if((normalVel == null) && (volFlux == null) && (massFluxTot == null) && (si == null)) {
            return null;
        }

        int specCount = 0;
        if(normalVel != null) { specCount++; }
        if(volFlux != null) { specCount++; }
        if(massFluxTot != null) { specCount++; }

        // Only the warning depends on this count; the else-if chain below takes the first rate
        // present, in the order VEL, VOLUME_FLUX, MASS_FLUX_TOTAL.
        if(specCount > 1) {
            addWarning(rec,
                       String.format(Intl.intl("Only one of %1$s, %2$s, and %3$s can be specified for a surface."),
                                     "VEL",
                                     "VOLUME_FLUX",
                                     "MASS_FLUX_TOTAL"),
                       String.format(Intl.intl("Using %s."), "VEL"));
        }

        TimeFunction func = parseTimeFunction(rec, "TAU_V", "RAMP_V");
        porous = (Boolean)rec.get("POROUS", true);

        // Porous flow is never an intake, since extractFlowRate, which could set the flag to true,
        // is skipped for it.
        if(porous) { intake[0] = false; }

        // VEL_T supplies the two tangential velocity components, entries 0 and 1.
        FDSArray<UnitDouble> tanVel = rec.getArray("VEL_T", true);

        AirFlow.Rate rate;

        if(normalVel != null) {
            // A non-porous rate is made non-negative and its direction stored in intake[0] before
            // the species list is checked against that direction.
            normalVel = (porous.booleanValue() ? normalVel : extractFlowRate(normalVel, intake));
            si = validateForcedAirSpecInj(rec, si, "VEL", intake[0]);

            rate = new AirFlow.NormalVel(normalVel, tanVel.get(0), tanVel.get(1), func, si);
        }
        else if(volFlux != null) {
            volFlux = (porous.booleanValue() ? volFlux : extractFlowRate(volFlux, intake));
            si = validateForcedAirSpecInj(rec, si, "VOLUME_FLUX", intake[0]);

            rate = new AirFlow.VolumeFlux(volFlux, tanVel.get(0), tanVel.get(1), func, si);
        }
        else if(massFluxTot != null) {
            massFluxTot = (porous.booleanValue() ? massFluxTot : extractFlowRate(massFluxTot, intake));
            si = validateForcedAirSpecInj(rec, si, "MASS_FLUX_TOTAL", intake[0]);

            rate = new AirFlow.TotalMassFlux(massFluxTot, tanVel.get(0), tanVel.get(1), func, si);
        }
        else {
            // We know that si is not null.
            assert si != null;

            // A flow driven only by species is always treated as outflow, never as an intake.
            intake[0] = false;
            
            // Mass-flux species get their own rate kind; mass-fraction species are carried on a
            // zero normal velocity.
            if(si.injType == SpecInjList.MASS_FLUX) {
                rate = new AirFlow.ExSpecMassFlux(tanVel.get(0), tanVel.get(1), func, si);
            }
            else {
                rate = new AirFlow.NormalVel(SIUS.newud(0.0, UnitSystem.VELOCITY),
                                             tanVel.get(0), tanVel.get(1),
                                             func, si);
            }
        }

        String profileName = (String)rec.get("PROFILE", true);
        AirFlow.IProfile profile;
        // A missing PROFILE or the top-hat constant gives a top-hat profile, and ATMOSPHERIC also
        // reads Z0 and PLE. Any other name warns and falls back to top hat.
        if((profileName == null) || profileName.equals(FDS5Const.TOP_HAT)) {
            profile = new AirFlow.TopHatProf();
        }
        else if(profileName.equals("PARABOLIC")) {
            profile = new AirFlow.ParabolicProf();
        }
        else if(profileName.equals("ATMOSPHERIC")) {
            UnitDouble origin = (UnitDouble)rec.get("Z0", true);
            double exp = (Double)rec.get("PLE", true);

            profile = new AirFlow.AtmosphericProf(exp, origin);
        }
        else {
            addWarning(rec,
                       String.format(Intl.intl("%s is not a recognized wind profile."),
                                     profileName),
                       Intl.intl("Using a top hat wind profile."));
            profile = new AirFlow.TopHatProf();
        }

        AirDuct airDuct = parseAirDuct(rec);

        return new AirFlow(rate, profile, airDuct);
    }

    /**
     * Flips a negative rate to positive and clears intake; for example, -0.5 returns 0.5 with
     * intake false, while 0.5 returns 0.5 with intake true. Double.compareTo orders -0.0 below
     * 0.0, so a negative zero also counts as outflow.
     */
    private UnitDouble extractFlowRate(UnitDouble rate, boolean[] intake) {
        if(Double.valueOf(rate.getValueNoUnit()).compareTo(0.0) < 0) {
            intake[0] = false;
            return rate.negate();
        }

        intake[0] = true;
        return rate;
    }

    /**
     * Drops the species list for intake surfaces, and drops mass-flux species when an explicit
     * flow rate is given, warning each time. Mass-fraction species on outflow pass through
     * unchanged.
     */
    private SpecInjList validateForcedAirSpecInj(FDSParseRecord rec,
                                                 SpecInjList spec,
                                                 String valKey,
                                                 boolean intake) {
        if(spec != null) {
            if(intake) {
                // Remove the spec.
                addWarning(rec,
                           Intl.intl("Extra species are irrelevant for air intake surfaces."),
                           Intl.intl("Ignoring extra species for surface."));
                return null;
            }

            if(spec.injType == SpecInjList.MASS_FLUX) {
                // Remove the spec.
                addWarning(rec,
                           String.format(Intl.intl("%1$s cannot be specified with %2$s"),
                                         valKey,
                                         "MASS_FLUX"),
                           Intl.intl("Ignoring extra species for surface."));
                return null;
            }
        }

        return spec;
    }

    /**
     * True when every non-null value is exactly zero; nulls and an empty argument list count as
     * zero.
     */
    private static boolean valsEqualZero(UnitDouble ...vals) {
        for(UnitDouble val : vals) {
            if((val != null) && (val.getValueNoUnit() != 0.0)) { return false; }
        }

        return true;
    }

    /**
     * Without heat release the reaction comes from the materials. With heat release, a manual
     * reaction ignites at IGNITION_TEMPERATURE when that is given, and immediately otherwise.
     */
    private Fuel.IReaction parseReaction(FDSParseRecord rec, HeatRelease heatRelease) {
        if(heatRelease == null) { return new Fuel.MaterialReac(); }

        UnitDouble igTemp = (UnitDouble)rec.get("IGNITION_TEMPERATURE", false);
        Fuel.ManualReac.IIgnition ignition = (igTemp != null)
            ? new Fuel.ManualReac.TemperatureIgnite(igTemp)
            : new Fuel.ManualReac.ImmediateIgnite();

        UnitDouble heatOfVap = (UnitDouble)rec.get("HEAT_OF_VAPORIZATION", false);

        return new Fuel.ManualReac(heatRelease, heatOfVap, ignition);
    }

    /**
     * Runs for every non-adiabatic surface although its result is kept only for layered ones, so
     * an unknown MATL or wrong mass fractions abort even a burner record.
     */
    private SurfComposition parseSurfComposition(FDSParseRecord rec) throws FDSRecordFormatException {
        List<SurfComposition.SurfLayer> layers = parseLayers(rec);
        UnitDouble innerTemp = (UnitDouble)rec.get("TMP_INNER", true);

        TimeFunction tempRamp = parseTimeFunction(rec, "TAU_T", "RAMP_T");

        Backing backing = parseBacking(rec);

        boolean porous = rec.getBoolean("POROUS", true);

        Double layerDivide = rec.getDouble("LAYER_DIVIDE", true);
        // LAYER_DIVIDE is kept within 0 to the layer count. A negative value becomes null so the
        // default is used, and a value that is too large is clamped; for example, 3.5 with two
        // layers becomes 2.0.
        if(layerDivide != null) {
            String warnMsg = Intl.intl("LAYER_DIVIDE should be >= 0 and <= number of layers.");
            if(layerDivide < 0.0) {
                layerDivide = null;
                addWarning(rec,
                           warnMsg,
                           Intl.intl("Using the default LAYER_DIVIDE value."));
            }
            else if(layerDivide > layers.size()) {
                layerDivide = (double)layers.size();
                addWarning(rec,
                           warnMsg,
                           String.format(Intl.intl("Clamped the LAYER_DIVIDE to %d."), layers.size()));
            }
        }

        return new SurfComposition(innerTemp, tempRamp, backing, porous, layerDivide, layers);
    }

    /**
     * Walks the layer-by-component grid sized by FDS5Const.SURF_LAYER_DIMENSIONS and builds one
     * SurfLayer for each row that names a material. Empty rows are skipped, so result indices can
     * differ from row numbers.
     */
    private List<SurfComposition.SurfLayer> parseLayers(FDSParseRecord rec) throws FDSRecordFormatException {
        List<SurfComposition.SurfLayer> layers = new ArrayList<SurfComposition.SurfLayer>();

        FDSArray<String> matIDs = rec.getArray("MATL_ID", false);
        // With no materials the list is empty, which parseSurfaceDesc reads as not layered.
        if((matIDs == null) || !matIDs.containsNonNull()) { return layers; }

        FDSArray<UnitDouble> thicknesses = rec.getArray("THICKNESS", true);
        FDSArray<Double> massFracs = rec.getArray("MATL_MASS_FRACTION", true);

        for(int layerix = 0; layerix < FDS5Const.SURF_LAYER_DIMENSIONS[0]; layerix++) {
            UnitDouble thickness = thicknesses.get(layerix);

            double totalFracSpecified = 0.0;

            List<SurfComposition.SurfLayer.SurfComponent> comps = new ArrayList<SurfComposition.SurfLayer.SurfComponent>();
            List<Material> noMassFracMats = new ArrayList<Material>();

            for(int compix = 0; compix < FDS5Const.SURF_LAYER_DIMENSIONS[1]; compix++) {
                String matid = matIDs.get(layerix, compix);
                if(matid == null) { continue; }

                Material mat = getParsingInfo().findObject(Material.class, matid);
                if(mat == null) {
                    // An unknown MATL is fatal for the whole record, unlike the particle, species
                    // and zone lookups, which only warn.
                    throw new FDSRecordFormatException(rec,
                                                       String.format(Intl.intl("Could not find MATL %s."),
                                                                     matid));
                }

                Double massFrac = massFracs.get(layerix, compix);
                // A material without a mass fraction is set aside to share whatever fraction
                // remains.
                if(massFrac == null) {
                    noMassFracMats.add(mat);
                    continue;
                }

                totalFracSpecified += massFrac;

                comps.add(new SurfComposition.SurfLayer.SurfComponent(massFrac, mat));
            }

            if(comps.isEmpty() && noMassFracMats.isEmpty()) {
                // Nothing for this layer.
                continue;
            }

            // A single material with no fraction gets the whole layer, 1.0.
            if(comps.isEmpty() && (noMassFracMats.size() == 1)) {
                // This one is pretty easy.
                comps.add(new SurfComposition.SurfLayer.SurfComponent(1.0,
                                                                      noMassFracMats.get(0)));
            }
            else {
                // The 1e-7 margins absorb rounding. The check for less than 1 applies only when
                // every material has a fraction, because unspecified ones take up the remainder.
                if(totalFracSpecified > 1.0000001) {
                    throw new FDSRecordFormatException(rec,
                                                       String.format(Intl.intl("Material mass fractions in layer %d add to more than 1."),
                                                                     layerix + 1));
                }
                else if((totalFracSpecified < 0.9999999) && noMassFracMats.isEmpty()) {
                    throw new FDSRecordFormatException(rec,
                                                       String.format(Intl.intl("Material mass fractions in layer %d add to less than 1."),
                                                                     layerix + 1));
                }

                if(!noMassFracMats.isEmpty()) {
                    addWarning(rec,
                               String.format(Intl.intl("A mass fraction was not specified for every material in layer %d."),
                                             layerix + 1),
                               String.format(Intl.intl("Distributing remaining mass fraction evenly among materials with no specified mass fraction."),
                                             layerix + 1));
                    
                    // Evenly distribute the remaining mass fractions.
                    double distFrac = (1.0 - totalFracSpecified) / noMassFracMats.size();
                    // The remainder is split evenly; for example, 0.4 given plus three unspecified
                    // materials gives each 0.2. If the given fractions already sum to exactly 1,
                    // the unspecified materials are left out of the layer.
                    if(distFrac != 0.0) {
                        for(Material mat : noMassFracMats) {
                            comps.add(new SurfComposition.SurfLayer.SurfComponent(distFrac, mat));
                        }
                    }
                }
            }
            
            // Thickness is taken by row index, so each row's THICKNESS goes with that row's
            // materials.
            layers.add(new SurfComposition.SurfLayer(thickness, comps));
        }

        return layers;
    }
}
