/*
 * Turns each SURF record into a Surface model object. It reads the color and an optional texture
 * appearance, then decides which surface-description kind to build by testing which groups of
 * parameters are present. The result is registered with the container's surface manager, and
 * optionally set as the default surface. Zones named by LEAK_PATH are looked up through the
 * ZoneParser given at construction. Texture materials go through a MaterialCache seeded from the
 * container's appearances, and the ones it creates are only added to the model in done().
 * postProcess then migrates burner temperature regulation across all surfaces and appends the
 * returned text to the container's unprocessed records.
 */
package eltabex.io.fds.v7.parsers;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialCache;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.variant.Variant;
import eltabex.domain.zones.Zone;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v7.FDS7Const;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.image.IImage;
import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Lists;

/**
 * Handles only the SURF record type; process builds one Surface per record, done publishes the
 * texture materials collected along the way, and postProcess works on the full set of surfaces
 * afterwards.
 */
public class SurfaceParser extends AFDS7Parser {

    /* ZoneParser for accessing parsed ZONEs. */
    private final ZoneParser d_zoneParser;

    /**
     * Seeded from the appearances present when this parser is built; add returns the material a
     * surface should use, and getAddedMaterials later yields the ones the cache had to create.
     */
    private final MaterialCache d_appearanceCache;

    /**
     * The zone parser must already hold the parsed ZONE records, because parseZonePath resolves
     * LEAK_PATH indices through it while SURF records are processed.
     */
    public SurfaceParser(FDS7ParsingInfo parsingInfo, final ZoneParser zoneParser) {
        super(parsingInfo);
        d_zoneParser = zoneParser;

        d_appearanceCache = new MaterialCache(getContainer().getAppearances().flatten());
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        // Only SURF records are routed to this parser.
        types.add("SURF");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
        // Every key put here is tagged UNSUPPORTED, so none of these SURF fields is read by
        // process or by the parse helpers below.
        unsupportedFields.put("C_FORCED_CONSTANT", "UNSUPPORTED");
        unsupportedFields.put("C_FORCED_RE", "UNSUPPORTED");
        unsupportedFields.put("C_FORCED_PR_EXP", "UNSUPPORTED");
        unsupportedFields.put("C_FORCED_RE_EXP", "UNSUPPORTED");
        unsupportedFields.put("C_HORIZONTAL", "UNSUPPORTED");
        unsupportedFields.put("C_VERTICAL", "UNSUPPORTED");
        unsupportedFields.put("CELL_SIZE_FACTOR", "UNSUPPORTED");
        unsupportedFields.put("CONVECTION_LENGTH_SCALE", "UNSUPPORTED");
        unsupportedFields.put("CONVERT_VOLUME_TO_MASS", "UNSUPPORTED");
        unsupportedFields.put("EMISSIVITY_BACK", "UNSUPPORTED");
        unsupportedFields.put("EVAC_DEFAULT", "UNSUPPORTED");
        unsupportedFields.put("FREE_SLIP", "UNSUPPORTED");
        unsupportedFields.put("HEAT_TRANSFER_COEFFICIENT_BACK", "UNSUPPORTED");
        unsupportedFields.put("INTERNAL_HEAT_SOURCE", "UNSUPPORTED");
        unsupportedFields.put("MASS_FLUX_VAR", "UNSUPPORTED");
        unsupportedFields.put("MASS_TRANSFER_COEFFICIENT", "UNSUPPORTED");
        unsupportedFields.put("MINIMUM_LAYER_THICKNESS", "UNSUPPORTED");
        unsupportedFields.put("N_LAYER_CELLS_MAX", "UNSUPPORTED");
        unsupportedFields.put("NO_SLIP", "UNSUPPORTED");
        unsupportedFields.put("RAMP_V_X", "UNSUPPORTED");
        unsupportedFields.put("RAMP_V_Y", "UNSUPPORTED");
        unsupportedFields.put("RAMP_V_Z", "UNSUPPORTED");
        unsupportedFields.put("ROUGHNESS", "UNSUPPORTED");
        unsupportedFields.put("SPREAD_RATE", "UNSUPPORTED");
        unsupportedFields.put("STRETCH_FACTOR", "UNSUPPORTED");
        unsupportedFields.put("TGA_ANALYSIS", "UNSUPPORTED");
        unsupportedFields.put("TGA_FINAL_TEMPERATURE", "UNSUPPORTED");
        unsupportedFields.put("TGA_HEATING_RATE", "UNSUPPORTED");
        unsupportedFields.put("VEL_BULK", "UNSUPPORTED");
        unsupportedFields.put("VEL_GRAD", "UNSUPPORTED");
        unsupportedFields.put("XYZ", "UNSUPPORTED");
        unsupportedFields.put("EXTERNAL_FLUX", "UNSUPPORTED");
        unsupportedFields.put("RAMP_EF", "UNSUPPORTED");
        unsupportedFields.put("TAU_EF", "UNSUPPORTED");
    }

    /**
     * Process the Surface record.
     */
    @SuppressWarnings("ConditionCoveredByFurtherCondition")
    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // A record whose ID fails checkName is rejected outright with false, before any other
        // field is read.
        String id = (String) rec.get("ID");
        if (!checkName(rec, id)) {
            return false;
        }
        String fyi = (String) rec.get("FYI");
        // The isDefault checks further down unbox this value, so this lookup, which asks for a
        // default, must yield a non-null Boolean.
        Boolean isDefault = (Boolean) rec.get("DEFAULT", true);

        /* Get the surface color. */
        Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", true);

        // Null when there is no usable TEXTURE_MAP, in which case the surface carries only its
        // color.
        Material appearance = parseAppearance(rec, color);

        // May add warnings, and throws FDSRecordFormatException for unknown MATLs, bad layer mass
        // fractions or conflicting heat flux fields, which aborts this record.
        ISurfDesc desc = parseSurfaceDesc(rec);

        Surface surf = new Surface(id, color, appearance, desc);
        if (fyi != null) {
            surf.setFYI(fyi);
        }

        // Custom properties are attached before the existence check, so they take part in the
        // equality test inside existsStatus.
        parseCustomFDSProps(surf, rec);

        // 0: does not exist, 1: exists with the same contents, 2: exists with different contents
        int exists = existsStatus(rec, surf, Surface.class);
        // On a clash with different contents, the name is read again through parseName and the
        // check is repeated under that name.
        if (exists == 2) {
            id = parseName(rec, "ID", Surface.class);
            surf.setName(id);
            exists = existsStatus(rec, surf, Surface.class);
        }

        // Still a clash after renaming, so the record will not be added; the warnings below only
        // explain why.
        if (exists == 2) {
            // A warning is issued here for user-defined surfaces; predefined ones are handled in
            // the next branch.
            if (!surf.isPredefined()) {
                addWarning(rec,
                        String.format(Intl.intl("Duplicate %1$s ID found: %2$s"), rec.getType(),
                                surf.getName()),
                        String.format(Intl.intl("Adding to additional records section."), rec.getType()));
            }
            Surface existingSurf = findObject(Surface.class, surf.getName());
            // A record that redefines a predefined surface and also asks to be the default is
            // downgraded to status 1, so convertToReturn treats it as an already present identical
            // surface.
            if (existingSurf.isPredefined()) {
                if (isDefault) {
                    addWarning(rec,
                            Intl.intl("Non-inert predefined surfaces should not be set as the Default Surface."),
                            Intl.intl("Ignoring record."));
                    exists = 1;
                } else {
                    addWarning(rec,
                            String.format(Intl.intl("Duplicate %1$s ID found: %2$s"), rec.getType(),
                                    surf.getName()),
                            String.format(Intl.intl("Adding to additional records section."), rec.getType()));
                }
            }
        }

        // Both 1 and 2 stop here, so only status 0 reaches the surface manager and the default
        // surface setting.
        if (exists != 0) {
            return convertToReturn(exists);
        }

        // The surface is added before it can become the default, so the misc parameters always
        // point at a surface the manager already holds.
        getContainer().getSurfaceMgr().add(surf);
        if (isDefault) {
            getContainer().getSimParams().getMisc().setSurfDefault(surf);
        }

        // Flags the surface as added, as done() does for each new appearance.
        flagObjectAdded(surf);

        return true;
    }

    @Override
    protected void done() throws FDSRecordFormatException {
        /* Add the appearances the material cache created while parsing
         * to the model. */
        for (Material appearance : d_appearanceCache.getAddedMaterials()) {
            // Runs once after the records are processed; each material created by the cache is
            // added to the model and flagged here, not when its surface was parsed.
            getContainer().getAppearances().add(appearance);
            flagObjectAdded(appearance);
        }
    }
    
    //<editor-fold defaultstate="collapsed" desc="Appearance Handling">
    private Material parseAppearance(FDSParseRecord rec, Color surfColor) {
        // Returns null and no Material when TEXTURE_MAP is absent or its image cannot be found or
        // loaded.
        Texture diffTex = parseTexture(rec, "TEXTURE_MAP");
        if (diffTex == null) {
            // Don't use a texture
            return null;
        }

        // The diffuse color is white, and the opacity color is a gray whose three channels all
        // equal the surface alpha; for example, an alpha of 128 gives an opacity color of
        // (128,128,128).
        Color diffColor = new Color(255, 255, 255);
        int alpha = surfColor.getAlpha();
        Color opacColor = new Color(alpha, alpha, alpha);
        MatAttrs matAttrs = new MatAttrs(new Object[]{
                IMatAttrs.DIFFUSE_COLOR, diffColor,
                IMatAttrs.DIFFUSE_TEXTURE, diffTex,
                IMatAttrs.OPACITY_COLOR, opacColor});

        // TEXTURE_WIDTH and TEXTURE_HEIGHT are read with defaults and are passed into the Material
        // unchanged.
        UnitDouble wid = (UnitDouble) rec.get("TEXTURE_WIDTH", true);
        UnitDouble ht = (UnitDouble) rec.get("TEXTURE_HEIGHT", true);
        // The material is named after the image file without its directory; for example,
        // dir/brick.png gives the name brick.png.
        String name = diffTex != null ? new File(diffTex.image.getFilename()).getName() 
                : rec.getString("ID");
        Material mat = new Material(name, matAttrs, wid, ht);
        // The cache decides which instance to keep, so the caller must use the returned material
        // rather than mat as built.
        mat = d_appearanceCache.add(mat);
        return mat;
    }

    private Texture parseTexture(final FDSParseRecord rec, final String texKey) {
        // No TEXTURE_MAP means no texture, and no warning is given.
        String texFn = (String) rec.get(texKey, false);

        if (texFn == null) {
            return null;
        }

        FDSParsingInfo pi = getParsingInfo();

        File imageFile = null;

        // When parsing from a file, a relative texture name is resolved against that file's
        // location; without a file, the name only works as a path to an existing regular file.
        if (pi.getParsingFile() != null) {
            imageFile = IOUtil.resolvePath(texFn, new File(pi.getParsingFile()), true);
        } else {
            // We don't have a parsing file, but we may be able to treat the texture name
            // as an absolute path.
            imageFile = new File(texFn);

            if (!imageFile.exists() || !imageFile.isFile()) {
                imageFile = null;
            }
        }

        // Both an unresolvable path and a missing file end here; the texture is dropped with a
        // warning, but the surface itself is still built.
        if (imageFile == null) {
            // We're out of luck....
            addWarning(rec,
                    String.format(Intl.intl("Unable to resolve texture path: %s"), texFn),
                    Intl.intl("Texture Removed"));
            return null;
        }

        // The image is loaded through MaterialDB using the absolute path, and a null result is
        // treated as a load failure.
        IImage img = MaterialDB.loadImage(imageFile.getAbsolutePath());

        if (img == null) {
            addWarning(rec,
                    String.format(Intl.intl("Unable to load image for texture: %s"),
                            imageFile.getAbsolutePath()),
                    Intl.intl("Texture Removed"));

            return null;
        }

        // The texture repeats over the surface and is bound to the uv set named uvset.
        return Texture.repeated(img, "uvset");
    }

    //</editor-fold>
    private static boolean isBurnerFriendlySpecInjection(SpecInjList inj, AirFlow flow) {

        // injection type 1: mass fraction
        return inj != null
                && inj.injType == SpecInjList.MASS_FRACTION
                && flow == null;
    }


    // <editor-fold defaultstate="collapsed" desc="Surface Description Classification">
    
    /* The heart of this class, parseSurfaceDesc attempts to figure out
     * what type of ISurfDesc to instantiate as
     * given a set of FDSParseRecords. Essentially a brute force
     * approach is used that tests the input
     * to see whether or not it passes criteria for a particular type.
     */
    private ISurfDesc parseSurfaceDesc(FDSParseRecord rec) throws FDSRecordFormatException {
        // Classification order matters: layered first, then burner, then supply or exhaust, then
        // temperature-regulated, then leak or basic, and GeneralSurfDesc for every remaining
        // combination. Each test relies on the earlier ones having failed.
        ZonePath leakPath;
        boolean[] intake;

        // Parse all sub-components
        ParticleInjection partInj = parsePartInj(rec);
        // Each sub-parser returns null when its fields are absent, except parseReaction and
        // parseSurfComposition, which always return an object.
        SpecInjList specInj = parseSpeciesInjection(rec);
        HeatRelease heatRelease = parseHeatRelease(rec);
        // The reaction depends on the heat release: with no HRRPUA or MLRPUA it is a material
        // reaction, otherwise a manual one.
        Fuel.IReaction reac = parseReaction(rec, heatRelease);
        SurfComposition surfComp = parseSurfComposition(rec);
        TempRegulation tempReg = parseTempRegulation(rec);
        leakPath = parseZonePath(rec, "LEAK_PATH");
        // A one-element array used as an out-parameter; extractFlowRate writes the flow direction
        // into it, and the species-only branch of parseAirFlow writes false.
        intake = new boolean[1];
        // First pass without species and with finalPass false: it only reveals whether VEL,
        // VOLUME_FLOW/VOLUME_FLUX or MASS_FLUX_TOTAL are present, and its negative-flux and
        // ramp-up warnings stay silent.
        AirFlow airFlow = parseAirFlow(rec, null, intake, false);
        IGeometry geom = parseGeometry(rec);

        // First, determine if a layered surface is needed
        if (!surfComp.d_layers.isEmpty()) {
            if (airFlow != null) {
                addWarning(rec,
                        Intl.intl("Forced air flow information cannot be specified on layered surfaces."),
                        Intl.intl("Ignoring forced air flow information."));
            }

            if (tempReg == null) {
                tempReg = TempRegulation.newDefault();
            }
            // parseReaction never returns null, falling back to a material reaction when there is
            // no heat release.
            assert reac != null;
            boolean burnAway = (Boolean) rec.get("BURN_AWAY", true);
            return new LayeredSurfDesc(geom, null, reac, surfComp, specInj, partInj,
                    burnAway, leakPath, tempReg);
        }

        // Species injection suits a burner only when it is absent or given as mass fractions;
        // MASS_FLUX species rule the burner out.
        boolean isBurnerFriendlySpecInj = specInj == null
                || isBurnerFriendlySpecInjection(specInj, airFlow);
        // A burner needs a heat release and no VEL, volume flux or total mass flux from the first
        // pass.
        if (heatRelease != null && airFlow == null && isBurnerFriendlySpecInj) {

            if (leakPath != null) {
                addWarning(rec, Intl.intl("Burners cannot have a LEAK_PATH."),
                        Intl.intl("Ignoring LEAK_PATH."));
            }

            if (tempReg == null) {
                tempReg = TempRegulation.newDefault();
            }

            return new BurnerSurfDesc(heatRelease, partInj, specInj,
                    tempReg, geom);
        }

        // Second pass with the species list: a record with only species injection now also yields
        // an AirFlow, and the suppressed warnings are issued. This pass also overwrites intake.
        airFlow = parseAirFlow(rec, specInj, intake, true);
        // For example, VEL=-2 with no heat release sets intake to false and builds a blower with
        // rate 2, while VEL=1.5 sets intake to true and qualifies only if no species are given.
        if (airFlow != null && heatRelease == null && (!intake[0] || specInj == null)) {

            if (leakPath != null) {
                addWarning(rec,
                        Intl.intl("LEAK_PATH is not allowed on exhaust and supply surfaces."),
                        Intl.intl("Ignoring LEAK_PATH."));
            }

            if (tempReg == null) {
                tempReg = TempRegulation.newDefault();
            }

            // Going for inflow first, that's fairly well-defined.
            if (intake[0] && geom.equals(IGeometry.DEFAULT)) {
                return new InFlowSurfDesc(airFlow, tempReg);
            } else if (!intake[0]) {
                return new BlowerSurfDesc(tempReg, airFlow, partInj, geom);
            }
        }

        // Reached with a temperature regulation only when there is no heat release and no flow
        // from the second pass, including the species-only flow.
        if (tempReg != null && heatRelease == null && airFlow == null) {
            if (leakPath != null) {
                addWarning(rec,
                        Intl.intl("LEAK_PATH is not allowed on temperature-regulated surfaces."),
                        Intl.intl("Ignoring LEAK_PATH."));
            }

            return new ConstantTempSurfDesc(tempReg, partInj, geom);
        }

        // Nothing besides a possible LEAK_PATH was given, so the surface is either a leak between
        // two zones or the basic description.
        if (tempReg == null && heatRelease == null && airFlow == null &&
                partInj == null && specInj == null) {

            if (leakPath != null) {
                return new LeakSurfDesc(leakPath);
            }

            return Surface.newBasicDesc();
        }

        // Fall back to GeneralSurfDesc.
        if (tempReg == null) {
            tempReg = TempRegulation.newDefault();
        }

        return new GeneralSurfDesc(tempReg, partInj, specInj, heatRelease, airFlow, geom);
    }

    /**
     * Returns null when the key is absent, names the same zone twice, or names a zone the zone
     * parser does not know. Each of the last two cases also adds a warning.
     */
    private ZonePath parseZonePath(FDSParseRecord rec, final String key) {
        if (!rec.contains(key)) {
            return null;
        }

        // Only the first two entries are used, as the two zone indices of the path.
        FDSArray<Integer> ductPath = rec.getArray(key, true);

        int path1, path2;

        path1 = ductPath.get(0);
        path2 = ductPath.get(1);

        // For example, LEAK_PATH=1,1 is rejected with a warning, because a path needs two distinct
        // zones.
        if (path1 == path2) {
            addWarning(rec,
                    String.format(Intl.intl("%s must specify two different ZONEs."), key),
                    String.format(Intl.intl("Ignoring %s"), key));

            return null;
        }

        // Zones are looked up by the indices given in the record, through the parser passed to the
        // constructor.
        Zone zone1 = d_zoneParser.get(path1);
        Zone zone2 = d_zoneParser.get(path2);

        if (zone1 == null || zone2 == null) {
            // When both zones are missing, only the first index is reported.
            int missingZone = zone1 == null ? path1 : path2;

            addWarning(rec,
                    String.format(Intl.intl("Could not find ZONE %d."), missingZone),
                    String.format(Intl.intl("Ignoring %s"), key));

            return null;
        }

        return new ZonePath(zone1, zone2);
    }

    /**
     * Returns null when PART_ID is absent or names an unknown particle; otherwise NPPC, DT_INSERT
     * and an optional mass flux are bundled with the particle.
     */
    private ParticleInjection parsePartInj(FDSParseRecord rec) {
        String partName = (String) rec.get("PART_ID");

        if (partName == null) {
            return null;
        }

        Particle particle = findObject(Particle.class, partName);
        if (particle == null) {
            addWarning(rec,
                    String.format(Intl.intl("The particle, %s, could not be found in the model."), partName),
                    Intl.intl("Ignoring particle."));
            return null;
        }

        // NPPC is unboxed directly, so this lookup, which asks for a default, must produce an
        // Integer.
        int numPartsPerCell = (Integer) rec.get("NPPC", true);
        UnitDouble dtInsert = rec.getUnitDouble("DT_INSERT", true);

        TimeBasedValue<UnitDouble> massFlux = null;
        UnitDouble mf = (UnitDouble) rec.get("PARTICLE_MASS_FLUX", false);

        // The mass flux is compared in SI mass-flux units, and only a strictly positive value is
        // kept; zero or negative leaves massFlux null without a warning.
        if (mf != null && mf.getValue(SIUS.unit(UnitSystem.MASS_FLUX)) > 0.0) {
            if (particle.isType(Particle.Type.TRACER)) {
                addWarning(rec,
                        Intl.intl("A mass flux is specified for the particle, but the particle is massless."),
                        Intl.intl("Ignoring mass flux."));
            } else {
                // The particle mass flux gets its own TAU_PART/RAMP_PART time function.
                TimeFunction tf = parseTimeFunction(rec, "TAU_PART", "RAMP_PART");
                massFlux = new TimeBasedValue<>(mf, tf);
            }
        }

        return new ParticleInjection(particle, numPartsPerCell, massFlux, dtInsert);
    }

    /**
     * Builds one SpeciesInjection per non-null entry, pairing entry m with SPEC_ID, TAU_MF and
     * RAMP_MF at the same index m.
     */
    private SpecInjList parseSpeciesInjection(final FDSParseRecord rec) {

        List<Double> massFracValues = rec.getList("MASS_FRACTION", false);
        List<UnitDouble> massFluxValues = rec.getList("MASS_FLUX", false);

        List<String> specNames = rec.getList("SPEC_ID", false);

        // injection type 1: mass fraction, 0: mass flux
        int injType = -1;
        List<?> values = null;
        // MASS_FRACTION wins when it has any non-null entry, and MASS_FLUX is then ignored; the
        // type codes 1 and 0 are later compared against SpecInjList.MASS_FRACTION and MASS_FLUX.
        if (massFracValues != null && Lists.containsNonNull(massFracValues)) {
            values = massFracValues;
            injType = 1;
        } else if (massFluxValues != null && Lists.containsNonNull(massFluxValues)) {
            values = massFluxValues;
            injType = 0;
        }

        if (values == null) {
            // Right, we don't have anything....
            return null;
        }

        TimeBasedValue<Object> bgInj = null;

        // Both lists are fetched with the length of the value list, so the indexed gets in the
        // loop stay in range.
        List<UnitDouble> taus = rec.getList("TAU_MF", values.size(), false);
        List<String> rampNames = rec.getList("RAMP_MF", values.size(), false);

        List<SpeciesInjection> injs = new ArrayList<>();
        for (int m = 0; m < values.size(); m++) {
            Object value = values.get(m);
            // Null entries are skipped but still advance m, so positions stay aligned with
            // SPEC_ID; an unknown species is reported by its zero-based index, so the third entry
            // is reported as species 2.
            if (value != null) {
                UnitDouble tau = taus.get(m);
                String rampName = rampNames.get(m);
                TimeFunction tf = parseTimeFunction(rec, tau, rampName);
                ExSpec spec = getContainer().getExSpecList().get(specNames.get(m));
                if (spec == null) {
                    addWarning(rec,
                            String.format(Intl.intl("Species %d could not be found."), m),
                            String.format(Intl.intl("Ignoring species %d."), m));
                } else {
                    injs.add(new SpeciesInjection(spec, value, tf));
                }
            }
        }

        // When every entry was null or named an unknown species, no injection is returned, which
        // lets the surface classify as if no species were given.
        if (bgInj == null && injs.isEmpty()) {
            return null;
        }

        return new SpecInjList(injType, injs);
    }

    /**
     * Maps BACKING to one of three backings; VOID becomes an air gap at TMP_BACK, and an
     * unrecognized word falls back to the default backing with a warning.
     */
    private Backing parseBacking(FDSParseRecord rec) {
        // The value is compared with equals right away, so this lookup, which asks for a default,
        // must not return null.
        String backingStr = (String) rec.get("BACKING", true);

        if (backingStr.equals("VOID")) {
            UnitDouble airTemp = (UnitDouble) rec.get("TMP_BACK", true);
            // The air gap temperature can vary through RAMP_T_B, but no tau key is read for it.
            TimeFunction tempRamp = parseTimeFunction(rec, (String) null, "RAMP_T_B");

            return new Backing.AirGap(airTemp, tempRamp);
        } else if (backingStr.equals("EXPOSED")) {
            return Backing.EXPOSED;
        } else if (backingStr.equals("INSULATED")) {
            return Backing.INSULATED;
        } else {
            addWarning(rec,
                    String.format(Intl.intl("%s is not a recognized surface backing."), backingStr),
                    String.format(Intl.intl("Ignoring backing.")));
            return Backing.newDefault();
        }
    }

    /**
     * Returns null when neither HRRPUA nor MLRPUA is given; that null makes parseReaction return a
     * material reaction and rules out the burner case.
     */
    private HeatRelease parseHeatRelease(final FDSParseRecord rec) {
        UnitDouble hrrpua = (UnitDouble) rec.get("HRRPUA", false);
        UnitDouble mlrpua = rec.getUnitDouble("MLRPUA", false);

        if (hrrpua == null && mlrpua == null) {
            return null;
        }

        // TAU_Q/RAMP_Q also drive NET_HEAT_FLUX and CONVECTIVE_HEAT_FLUX in parseTempRegulation,
        // so one ramp can serve both roles.
        UnitDouble extCoeff = (UnitDouble) rec.get("E_COEFFICIENT", true);
        TimeFunction func = parseTimeFunction(rec, "TAU_Q", "RAMP_Q");

        HeatRelease.Type type;

        // When both are given, a warning is added and HRRPUA is used, because the branch below
        // checks it first.
        if (hrrpua != null && mlrpua != null) {
            addWarning(rec,
                    String.format(Intl.intl("%1$s and %2$s should not both be specified for a surface."),
                    "HRRPUA", "MLRPUA"),
                    String.format(Intl.intl("Ignoring %s."),
                    "MLRPUA"));
        }

        if (hrrpua != null) {
            type = new HeatRelease.HRRType(hrrpua, func);
        } else {
            type = new HeatRelease.MLRType(mlrpua, func);
        }

        return new HeatRelease(type, extCoeff);
    }

    /**
     * Returns IGeometry.DEFAULT unless dimensions or GEOMETRY are given, and again for invalid
     * combinations and unknown geometry names; only the invalid combinations add a warning.
     */
    private IGeometry parseGeometry(final FDSParseRecord rec) {

        UnitDouble length, width, inner, radius;

        length = rec.getUnitDouble("LENGTH", true);
        width = rec.getUnitDouble("WIDTH", true);
        inner = rec.getUnitDouble("INNER_RADIUS", false);
        radius = rec.getUnitDouble("RADIUS", false);

        // True when any of the four dimension lookups produced a value.
        boolean dim = length != null || width != null || inner != null || radius != null;

        if (!dim && !rec.contains("GEOMETRY")) {
            return IGeometry.DEFAULT;
        }

        // Dimensions given without a GEOMETRY name are treated as CARTESIAN.
        String geomType = rec.getString("GEOMETRY");
        if (geomType == null) {
            geomType = "CARTESIAN";
        }

        boolean thick = rec.contains("THICKNESS");

        if (geomType.equals("CARTESIAN")) {

            UnitDouble thickness = null;
            // The first THICKNESS entry is used only when MATL_MASS_FRACTION is absent; otherwise
            // the thicknesses belong to the layers read by parseLayers.
            if (thick && !rec.contains("MATL_MASS_FRACTION")) {
                // We don't want to include thickness if it's a layered
                // surface material.
                FDSArray<UnitDouble> thicknesses = rec.getArray("THICKNESS", true);
                thickness = thicknesses.get(0);
            }

            // Exactly one of LENGTH and WIDTH invalidates the geometry, and so do both without
            // THICKNESS; neither LENGTH nor WIDTH still builds a Cartesian geometry with null
            // sides.
            if ((length != null && width == null) || (length == null && width != null)) {
                addWarning(rec,
                        String.format(Intl.intl("%s and %s should both be specified for a surface with geometry."),
                        "LENGTH", "WIDTH"),
                        Intl.intl("Ignoring geometry for surface."));
                return IGeometry.DEFAULT;
            } else if (length != null && width != null && !thick) {
                addWarning(rec,
                        Intl.intl("THICKNESS must be defined for surfaces with CARTESIAN geometry."),
                        Intl.intl("Ignoring geometry for surface."));
                return IGeometry.DEFAULT;
            }

            //noinspection ConstantConditions
            return new IGeometry.Cartesian(length, width, thickness);
        } else if (geomType.equals("SPHERICAL")) {

            // When both radii are given, THICKNESS decides which one stays: with THICKNESS,
            // INNER_RADIUS is kept; without it, RADIUS is kept.
            if (radius != null && inner != null) {
                // Both were defined somehow, need to remove one and add a warning.
                if (rec.contains("THICKNESS")) {
                    addWarning(rec,
                            Intl.intl("Only one of INNER_RADIUS and RADIUS needs to be defined for a surface geometry."),
                            Intl.intl("Dropping RADIUS from surface."));
                    radius = null;
                } else {
                    addWarning(rec,
                            Intl.intl("Only one of INNER_RADIUS and RADIUS needs to be defined for a surface geometry."),
                            Intl.intl("Dropping INNER_RADIUS from surface."));
                    inner = null;
                }
            } else if (radius == null && inner == null) {
                //noinspection ConstantConditions
                inner = rec.getUnitDouble("INNER_RADIUS", true);
            }

            // An inner radius without THICKNESS cannot define the sphere, so the geometry is
            // dropped.
            if (inner != null && !thick) {
                addWarning(rec,
                        Intl.intl("Thickness must be defined for spherical geometry defined by the inner radius."),
                        Intl.intl("Ignoring geometry for surface."));
                return IGeometry.DEFAULT;
            }

            return new IGeometry.Spherical(inner, radius);
        } else if (geomType.equals("CYLINDRICAL")) {
            // Resolves two given radii in the same way as the spherical case.
            if (radius != null && inner != null) {
                if (thick) {
                    addWarning(rec,
                            Intl.intl("Only one of INNER_RADIUS and RADIUS needs to be defined for a surface geometry."),
                            Intl.intl("Dropping RADIUS from surface."));
                    radius = null;
                } else {
                    addWarning(rec,
                            Intl.intl("Only one of INNER_RADIUS and RADIUS needs to be defined for a surface geometry."),
                            Intl.intl("Dropping INNER_RADIUS from surface."));
                    inner = null;
                }
            } else if (radius == null && inner == null) {
                // Without MATL_ID, the thickness is taken as the radius
                // of the cylinder.
                if (thick && !rec.contains("MATL_ID")) {
                    FDSArray<UnitDouble> thicknesses = rec.getArray("THICKNESS", true);
                    radius = thicknesses.get(0);
                }

                if (radius == null) {
                    inner = rec.getUnitDouble("INNER_RADIUS", true);
                }
            }

            // As for spheres, an inner radius needs THICKNESS, or the geometry is dropped.
            if (inner != null && !thick) {
                addWarning(rec,
                        Intl.intl("Thickness must be defined for cylindrical geometry defined by the inner radius."),
                        Intl.intl("Ignoring geometry for surface."));
                return IGeometry.DEFAULT;
            }

            // LENGTH becomes a constant variant; when it is absent, the default variant is used.
            Variant lengthVar = (length != null) ? Variant.constant(length) : Variant.DEFAULT;

            return new IGeometry.Cylindrical(inner, radius, lengthVar);
        } else {
            // A GEOMETRY name other than CARTESIAN, SPHERICAL or CYLINDRICAL yields the default
            // geometry without a warning.
            return IGeometry.DEFAULT;
        }
    }
    //</editor-fold>

    private TempRegulation parseTempRegulation(FDSParseRecord rec) throws FDSRecordFormatException {

        // Returns null unless at least one of these seven keys is present, and that null steers
        // parseSurfaceDesc toward the other surface kinds.
        if (!rec.contains("ADIABATIC") &&
                !rec.contains("TMP_FRONT") &&
                !rec.contains("NET_HEAT_FLUX") &&
                !rec.contains("CONVECTIVE_HEAT_FLUX") &&
                !rec.contains("HEAT_TRANSFER_MODEL") &&
                !rec.contains("EMISSIVITY") &&
                !rec.contains("HEAT_TRANSFER_COEFFICIENT")) {
            return null;
        }

        boolean log = false;
        // The log-law flag is set only when HEAT_TRANSFER_MODEL is exactly LOGLAW; any other model
        // value leaves it false.
        if (rec.contains("HEAT_TRANSFER_MODEL")) {
            if (rec.contains("HEAT_TRANSFER_MODEL")
                    && rec.getString("HEAT_TRANSFER_MODEL").equals("LOGLAW")) {
                log = true;
            }
        }

        UnitDouble htCoef = null;
        // The coefficient stays null unless given explicitly, and is passed to every kind of
        // regulation built below.
        if (rec.contains("HEAT_TRANSFER_COEFFICIENT")) {
            htCoef = rec.getUnitDouble("HEAT_TRANSFER_COEFFICIENT", true);
        }

        // Both values are unboxed, so these lookups rely on defaults when EMISSIVITY or ADIABATIC
        // is absent.
        double emissivity = (Double) rec.get("EMISSIVITY", true);
        boolean adiabatic = (Boolean) rec.get("ADIABATIC", true);

        // ADIABATIC takes precedence over every heat flux and temperature field, keeping only the
        // coefficient and the log-law flag.
        if (adiabatic) {
            return TempRegulation.newAdiabaticTR(htCoef, log);
        }

        // See if we have a fixed net heat flux.
        if (rec.contains("NET_HEAT_FLUX")) {
            if (rec.contains("CONVECTIVE_HEAT_FLUX")) {
                throw new FDSRecordFormatException(
                        Intl.intl("SURFs may not specify both a NET_HEAT_FLUX and CONVECTIVE_HEAT FLUX"));
            }
            if (rec.contains("TMP_FRONT")) {
                addWarning(rec,
                        Intl.intl("SURF records should not specify TMP_FRONT with NET_HEAT_FLUX"),
                        Intl.intl("Ignoring TMP_FRONT and ADIABATIC"));
            }

            UnitDouble netHeatFlux = rec.getUnitDouble("NET_HEAT_FLUX", true);
            // The net heat flux ramp comes from TAU_Q/RAMP_Q, the same keys parseHeatRelease
            // reads.
            TimeFunction netFluxRamp = parseTimeFunction(rec, "TAU_Q", "RAMP_Q");
            return TempRegulation.newNetHeatFluxTR(netHeatFlux, netFluxRamp, emissivity,
                    htCoef, log);
        }

        // The front temperature and its TAU_T/RAMP_T ramp are read for both the fixed-flux and the
        // fixed-temperature results.
        UnitDouble temperature = rec.getUnitDouble("TMP_FRONT", true);
        TimeFunction tempRamp = parseTimeFunction(rec, "TAU_T", "RAMP_T");

        // A convective heat flux produces a fixed heat flux regulation that also carries the front
        // temperature and its ramp.
        if (rec.contains("CONVECTIVE_HEAT_FLUX")) {
            if (rec.contains("NET_HEAT_FLUX")) {
                throw new FDSRecordFormatException(
                        Intl.intl("SURFs may not specify both a NET_HEAT_FLUX and CONVECTIVE_HEAT FLUX"));
            }
            UnitDouble convHeatFlux = rec.getUnitDouble("CONVECTIVE_HEAT_FLUX", true);
            TimeFunction convFluxRamp = parseTimeFunction(rec, "TAU_Q", "RAMP_Q");

            return TempRegulation.newFixedHeatFluxTR(temperature, tempRamp, convHeatFlux,
                    convFluxRamp, emissivity, htCoef, log);
        }

        // Reached when only TMP_FRONT, EMISSIVITY, HEAT_TRANSFER_COEFFICIENT or
        // HEAT_TRANSFER_MODEL triggered the regulation.
        return TempRegulation.newFixedTempTR(temperature, tempRamp, emissivity, htCoef, log);
    }

    /**
     * Builds the flow rate from VEL, then volume flux, then MASS_FLUX_TOTAL, then species alone,
     * and adds a velocity profile; finalPass false suppresses the negative-flux and ramp-up
     * warnings.
     */
    private AirFlow parseAirFlow(FDSParseRecord rec, SpecInjList si, boolean[] intake, boolean finalPass)
            throws FDSRecordFormatException {

        AirFlow.Rate rate;

        UnitDouble normalVel = (UnitDouble) rec.get("VEL", false);

        UnitDouble volFlux = null;
        // VOLUME_FLOW is preferred over VOLUME_FLUX when both keys are present.
        if (rec.contains("VOLUME_FLOW")) {
            volFlux = (UnitDouble) rec.get("VOLUME_FLOW", false);
        } else if (rec.contains("VOLUME_FLUX")) {
            volFlux = (UnitDouble) rec.get("VOLUME_FLUX", false);
        }

        UnitDouble massFluxTot = (UnitDouble) rec.get("MASS_FLUX_TOTAL", false);
        // A negative total mass flux is replaced by zero in both passes, so it can never mark an
        // exhaust; for example, -0.5 becomes 0, and extractFlowRate then sets intake to true.
        if (massFluxTot != null) {
            if (massFluxTot.getValueNoUnit() < 0) {
                if (finalPass) {
                    addWarning(rec,
                            String.format(Intl.intl("%s cannot be a negative value."),
                            "MASS_FLUX_TOTAL"),
                            String.format(Intl.intl("%s set to 0."),
                            "MASS_FLUX_TOTAL"));
                }
                massFluxTot = SIUS.newud(0.0, UnitSystem.MASS_FLUX);
            }
        }

        // Returns null only when no rate key is present and no species list was passed, which is
        // always the outcome of the first pass for species-only records.
        if (normalVel == null && volFlux == null && massFluxTot == null && si == null) {
            return null;
        }

        // Counts the rate keys given; with more than one, a warning is added and the first in the
        // order VEL, volume flux, MASS_FLUX_TOTAL is used.
        int specCount = 0;
        if (normalVel != null) {
            specCount++;
        }

        if (volFlux != null) {
            specCount++;
        }

        if (massFluxTot != null) {
            specCount++;
        }

        if (specCount > 1) {
            addWarning(rec,
                    String.format(Intl.intl("Only one of %1$s, %2$s, and %3$s can be specified for a surface."),
                    "VEL", "VOLUME_FLUX", "MASS_FLUX_TOTAL"),
                    String.format(Intl.intl("Using %s."), "VEL"));
        }

        // The TAU_V/RAMP_V function and both VEL_T components apply to every kind of rate built
        // below.
        TimeFunction func = parseTimeFunction(rec, "TAU_V", "RAMP_V");
        FDSArray<UnitDouble> tanVel = rec.getArray("VEL_T", true);

        if (normalVel != null) {
            // The sign of the rate sets intake, and MASS_FLUX species are dropped because they
            // conflict with an explicit rate.
            normalVel = extractFlowRate(normalVel, intake);
            si = validateForcedAirSpecInj(rec, si, "VEL", intake[0]);
            rate = new AirFlow.NormalVel(normalVel, tanVel.get(0), tanVel.get(1), func, si);
        } else if (volFlux != null) {
            volFlux = extractFlowRate(volFlux, intake);
            si = validateForcedAirSpecInj(rec, si, "VOLUME_FLUX", intake[0]);
            rate = new AirFlow.VolumeFlux(volFlux, tanVel.get(0), tanVel.get(1), func, si);
        } else if (massFluxTot != null) {
            massFluxTot = extractFlowRate(massFluxTot, intake);
            si = validateForcedAirSpecInj(rec, si, "MASS_FLUX_TOTAL", intake[0]);
            rate = new AirFlow.TotalMassFlux(massFluxTot, tanVel.get(0), tanVel.get(1), func, si);
        } else {
            // Only species injection. A mass flux injection (type 0) drops any
            // ramp-up time; otherwise it is interpreted as a zero normal velocity.
            assert si != null;

            // A flow driven only by species is never an intake, so parseSurfaceDesc sends it to
            // the blower branch.
            intake[0] = false;

            // Per-species mass flux cannot carry a ramp-up, so any non-default time function is
            // reset to the default, with a warning on the final pass.
            if (si.injType == SpecInjList.MASS_FLUX) {
                if (!func.equals(TimeFunction.newDefault())) {
                    func = TimeFunction.newDefault();
                    if (finalPass) {
                        addWarning(rec,
                                Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."),
                                Intl.intl("Ignoring Ramp Up Time."));
                    }
                }

                rate = new AirFlow.ExSpecMassFlux(tanVel.get(0), tanVel.get(1), func, si);
            } else {
                // Mass fraction species without a rate are carried by a zero normal velocity.
                rate = new AirFlow.NormalVel(SIUS.newud(0.0, UnitSystem.VELOCITY),
                        tanVel.get(0), tanVel.get(1), func, si);
            }
        }

        // A missing PROFILE or TOP_HAT gives a top hat profile; ATMOSPHERIC also reads Z0 and PLE,
        // and an unknown name falls back to top hat with a warning.
        String profileName = (String) rec.get("PROFILE", true);
        AirFlow.IProfile profile;
        if (profileName == null
                || profileName.equals(FDS7Const.TOP_HAT)) {
            profile = new AirFlow.TopHatProf();
        } else if (profileName.equals("PARABOLIC")) {
            profile = new AirFlow.ParabolicProf();
        } else if (profileName.equals("ATMOSPHERIC")) {
            UnitDouble origin = (UnitDouble) rec.get("Z0", true);
            double exp = (Double) rec.get("PLE", true);
            profile = new AirFlow.AtmosphericProf(exp, origin);
        } else {
            addWarning(rec,
                    String.format(Intl.intl("%s is not a recognized wind profile."), profileName),
                    Intl.intl("Using a top hat wind profile."));
            profile = new AirFlow.TopHatProf();
        }

        return new AirFlow(rate, profile);
    }

    /**
     * If the UnitDouble is a negative value, this will return its negation and set
     * intake[0] to false; otherwise it returns the value and sets intake[0] to true.
     */
    private UnitDouble extractFlowRate(UnitDouble val, boolean[] intake) {
        //noinspection UnboxingImmediatelyAfterBoxing
        if (Double.valueOf(val.getValueNoUnit()).compareTo(0.0) < 0) {
            // Zero counts as non-negative, so 0.0 leaves intake[0] true; for example, -0.3 returns
            // 0.3 and sets intake[0] to false.
            intake[0] = false;
            return val.negate();
        } else {
            intake[0] = true;
            return val;
        }
    }

    /**
     * Make sure no species mass flux is specified if the value key, valKey, has
     * been specified for the surface.
     */
    private SpecInjList validateForcedAirSpecInj(FDSParseRecord rec, SpecInjList spec,
            String valKey, boolean intake) {
        // Mass fraction species pass through unchanged; returning null makes the caller build the
        // rate without species.
        if (spec != null) {
            if (spec.injType == SpecInjList.MASS_FLUX) {
                addWarning(rec,
                        String.format(Intl.intl("%1$s cannot be specified with %2$s"),
                        valKey, "MASS_FLUX"),
                        Intl.intl("Ignoring species for surface."));
                return null;
            }
        }

        return spec;
    }

    /**
     * Null arguments are ignored, so the result is true when every non-null value is exactly zero,
     * and also for an empty argument list.
     */
    private static boolean valsEqualZero(UnitDouble...vals) {
        for (UnitDouble val : vals) {
            if (val != null && val.getValueNoUnit() != 0.0) {
                return false;
            }
        }

        return true;
    }

    // <editor-fold defaultstate="collapsed" desc="SurfComposition Parsing">
    private Fuel.IReaction parseReaction(FDSParseRecord rec, HeatRelease heatRelease) {

        // Without a heat release the reaction comes from the materials; with one, a manual
        // reaction is built.
        if (heatRelease == null) {
            return new Fuel.MaterialReac();
        }

        // Ignition happens at IGNITION_TEMPERATURE when it is given, and immediately otherwise;
        // HEAT_OF_VAPORIZATION may stay null.
        UnitDouble igTemp = (UnitDouble) rec.get("IGNITION_TEMPERATURE", false);
        Fuel.ManualReac.IIgnition ignition = (igTemp != null) ? new Fuel.ManualReac.TemperatureIgnite(igTemp)
                : new Fuel.ManualReac.ImmediateIgnite();
        UnitDouble heatOfVap = (UnitDouble) rec.get("HEAT_OF_VAPORIZATION", false);

        return new Fuel.ManualReac(heatRelease, heatOfVap, ignition);
    }

    /**
     * Always returns a composition, with an empty layer list when no MATL_ID is given; an empty
     * list is what parseSurfaceDesc checks to rule out a layered surface.
     */
    private SurfComposition parseSurfComposition(FDSParseRecord rec) throws FDSRecordFormatException {

        List<SurfComposition.SurfLayer> layers = parseLayers(rec);

        Backing backing = parseBacking(rec);

        // TMP_INNER may be a constant or a RAMP_T_I ramp over depth, and is null when neither
        // yields a value.
        Variant initInternTemp = getRampableValue(rec, "TMP_INNER", "RAMP_T_I", RampInputs.DEPTH, UnitSystem.TEMP);

        // A negative LAYER_DIVIDE falls back to the default, and a value above the layer count is
        // clamped; for example, 5 with 2 parsed layers becomes 2.0.
        Double layerDivide = rec.getDouble("LAYER_DIVIDE", true);
        if (layerDivide != null) {
            String warnMsg = Intl.intl("LAYER_DIVIDE should be >= 0 and <= number of layers.");
            if (layerDivide < 0) {
                layerDivide = null;
                addWarning(rec, warnMsg, Intl.intl("Using the default LAYER_DIVIDE value."));

            } else if (layerDivide > layers.size()) {
                layerDivide = (double) layers.size();
                addWarning(rec, warnMsg,
                        String.format(Intl.intl("Clamped the LAYER_DIVIDE to %d."),
                        layers.size()));
            }
        }

        return new SurfComposition(initInternTemp, backing, layerDivide, layers);
    }

    /**
     * Walks the fixed grid of layer and component slots given by FDS7Const.SURF_LAYER_DIMENSIONS,
     * building one SurfLayer for each layer slot that holds at least one material.
     */
    private List<SurfComposition.SurfLayer> parseLayers(FDSParseRecord rec) throws FDSRecordFormatException {
        List<SurfComposition.SurfLayer> layers = new ArrayList<>();

        FDSArray<String> matIDs = rec.getArray("MATL_ID", false);

        // No MATL_ID entries means no layers, and THICKNESS and MATL_MASS_FRACTION are then not
        // read here.
        if (matIDs == null || !matIDs.containsNonNull()) {
            return layers;
        }

        // Both arrays are read with defaults and indexed with the same layer and component
        // positions as MATL_ID.
        FDSArray<UnitDouble> thicknesses = rec.getArray("THICKNESS", true);
        FDSArray<Double> massFracs = rec.getArray("MATL_MASS_FRACTION", true);

        for (int layerix = 0; layerix < FDS7Const.SURF_LAYER_DIMENSIONS[0]; layerix++) {
            UnitDouble thickness = thicknesses.get(layerix);

            double totalFracSpecified = 0;
            List<SurfComposition.SurfLayer.SurfComponent> comps = new ArrayList<>();
            List<eltabex.domain.boundcond.mat.Material> noMassFracMats = new ArrayList<>();
            for (int compix = 0; compix < FDS7Const.SURF_LAYER_DIMENSIONS[1]; compix++) {
                String matid = matIDs.get(layerix, compix);

                if (matid == null) {
                    continue;
                }

                eltabex.domain.boundcond.mat.Material mat = findObject(eltabex.domain.boundcond.mat.Material.class,
                        matid);

                // An unknown MATL aborts the whole record by throwing, rather than being skipped
                // with a warning.
                if (mat == null) {
                    throw new FDSRecordFormatException(rec,
                            String.format(Intl.intl("Could not find MATL %s."), matid));
                }

                Double massFrac = massFracs.get(layerix, compix);
                if (massFrac == null) {
                    noMassFracMats.add(mat);
                } else {
                    totalFracSpecified += massFrac;
                    comps.add(new SurfComposition.SurfLayer.SurfComponent(massFrac, mat));
                }
            }

            // Empty layer slots are skipped, so later layers move up; for example, materials in
            // slots 1 and 3 yield a two-layer list.
            if (comps.isEmpty() && noMassFracMats.isEmpty()) {
                continue;
            }

            // A lone material with no fraction gets 1.0; several materials with no fractions split
            // the remainder instead, so three of them get 1/3 each.
            if (comps.isEmpty() && noMassFracMats.size() == 1) {
                /* A single material without a mass fraction gets
                 * a mass fraction of 1.0.
                 */
                comps.add(new SurfComposition.SurfLayer.SurfComponent(1.0, noMassFracMats.get(0)));
            } else {
                // The sums are checked with a tolerance of 1e-7. For example, fractions 0.6 and
                // 0.3 with no unspecified material add up to 0.9, which is under 0.9999999, so the
                // record is rejected.
                if (totalFracSpecified > 1.0000001) {
                    throw new FDSRecordFormatException(rec,
                            String.format(Intl.intl("Material mass fractions in layer %d add to more than 1."),
                            layerix + 1));
                } else if (totalFracSpecified < (0.9999999)
                        && noMassFracMats.isEmpty()) {
                    throw new FDSRecordFormatException(rec,
                            String.format(Intl.intl("Material mass fractions in layer %d add to less than 1."),
                            layerix + 1));
                } else if (!noMassFracMats.isEmpty()) {
                    addWarning(rec,
                            String.format(Intl.intl("A mass fraction was not specified for every material in layer %d."),
                            layerix + 1),
                            String.format(
                            Intl.intl("Distributing remaining mass fraction evenly among materials with no specified mass fraction."),
                            layerix + 1));
                    // The remainder is shared evenly; for example, 0.5 given plus two unspecified
                    // materials gives each 0.25. A remainder of exactly zero adds no component for
                    // them.
                    double distFrac = (1.0 - totalFracSpecified) / noMassFracMats.size();
                    if (distFrac != 0.0) {
                        for (eltabex.domain.boundcond.mat.Material mat : noMassFracMats) {
                            comps.add(new SurfComposition.SurfLayer.SurfComponent(distFrac, mat));
                        }
                    }
                }
            }

            // The layer takes the THICKNESS entry at the same layer index, which may be its
            // default.
            layers.add(new SurfComposition.SurfLayer(thickness, comps));
        }

        return layers;
    }

    //</editor-fold>
    @Override
    protected <T extends INamed> int existsStatus(FDSParseRecord rec, T obj, Class<T> clazz) {
        // 0: does not exist, 1: exists with the same contents, 2: exists with different contents
        if (!getNames(clazz).isRegistered(obj.getName())) {
            // A name that is not registered at all counts as new.
            return 0;
        }

        // A registered name still counts as new when findReplacementObject returns nothing for it.
        IPyroObject existingInFile = findReplacementObject(clazz, obj.getName());

        if (existingInFile == null) {
            return 0;
        }

        IPyroObject existing = findObject(clazz, obj.getName());

        // An equal surface yields 1, so an identical duplicate is not added again; any difference
        // yields 2.
        if (existing != null && existing.equals(obj)) {
            return 1;
        }

        return 2;
    }

    @Override
    public void postProcess() throws FDSRecordFormatException {
        // migrate burner temperature regulation to the advanced form
        String rampData = EltaBexObjectInputStream.migrateBurnerTempRegToAdvanced(
                getParsingInfo().getContainer().getSurfaceMgr().flatten(), null);
        getParsingInfo().getContainer().setUnprocessedRecords(
                getParsingInfo().getContainer().getUnprocessedRecords() + rampData);
    }

    private Variant getRampableValue(FDSParseRecord rec, String valID, String rampID,
            IRampInput input, int fUnit) throws FDSRecordFormatException {
        // A ramp ID takes precedence over the constant value; an unknown ramp throws, and no value
        // at all returns null.
        String valueRampID = rec.getString(rampID);
        Variant value;
        if (valueRampID != null) {
            Ramp r = getParsingInfo().getRamp(valueRampID, input, fUnit, true);
            if (r == null) {
                throw new FDSRecordFormatException(rec, Intl.intl("Invalid ramp specified."));
            }
            value = Variant.ramp(r);
        } else {
            UnitDouble udval = rec.getUnitDouble(valID, true);
            if (udval != null) {
                value = Variant.constant(udval);
            } else {
                value = null;
            }
        }
        return value;
    }
}
