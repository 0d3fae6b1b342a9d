/*
 * Turns each SURF record of an FDS 6 input into a Surface with a color, an optional textured
 * appearance and one surface description, then registers it with the container's surface manager.
 * process reads the shared fields, builds the appearance through a MaterialCache, and calls
 * parseSurfaceDesc, which parses particles, species, heat release, temperature regulation, leak
 * path, air flow, geometry and layers and then picks one description class from what was found.
 * Duplicate IDs are sorted out through existsStatus before the surface is added. Textures first
 * seen here reach the container's appearance list only in done(). postProcess then runs a
 * migration over all surfaces and appends its text to the unprocessed records.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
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
import eltabex.domain.boundcond.surf.HeatTransfer3D;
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
import eltabex.io.fds.v6.FDS6Const;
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
  * Parser for the SURFs
  */
public class SurfaceParser extends AFDS6Parser {
  /**
   * Resolves the integer zone indices of LEAK_PATH to Zone objects; an index it cannot resolve
   * produces a warning instead of a path.
   */
  private final ZoneParser d_zoneParser;
  /**
   * Shared across all SURF records, so two surfaces that use the same texture go through one
   * cache; its list of added materials is read in done().
   */
  private final MaterialCache d_appearanceCache;

  public SurfaceParser(FDS6ParsingInfo parsingInfo, ZoneParser zoneParser) {
    super(parsingInfo);
    d_zoneParser = zoneParser;
    // Seeding the cache with the container's existing appearances means getAddedMaterials in
    // done() covers only materials these records introduce.
    d_appearanceCache = new MaterialCache(getContainer().getAppearances().flatten());
  }

  @Override
  public void getRecordTypes(Set<String> types) {
    types.add("SURF");
  }

  @Override
  public void getUnsupportedFields(String type,
      Map<String, String> unsupportedFields) {
    // Every key below maps to the same "UNSUPPORTED" value, so any of these fields in a SURF
    // record is flagged rather than parsed by this class.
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

  @Override
  public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
    String id = (String)rec.get("ID");
    // A record whose ID fails the name check is rejected before anything else is parsed, so no
    // appearance or warning is produced for it.
    if (!checkName(rec, id)) return false;

    String fyi = (String)rec.get("FYI");
    Boolean isDefault = (Boolean)rec.get("DEFAULT", true);
    // The color is parsed before the appearance because parseAppearance takes its opacity from
    // this color's alpha.
    Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", true);
    Material appearance = parseAppearance(rec, color);
    // Everything else about the surface is folded into a single description object, so later steps
    // never see the separate parsed pieces.
    ISurfDesc desc = parseSurfaceDesc(rec);
    Surface surf = new Surface(id, color, appearance, desc);

    if (fyi != null) surf.setFYI(fyi);
    parseCustomFDSProps(surf, rec);

    // Status 0 adds the surface, 1 drops the record and 2 marks a conflicting duplicate; on 2 the
    // name is reparsed and the check repeated once, so only a conflict that survives renaming
    // reaches the warnings below.
    int exists = existsStatus(rec, surf, Surface.class);
    if (exists == 2) {
      id = parseName(rec, "ID", Surface.class);
      surf.setName(id);
      exists = existsStatus(rec, surf, Surface.class);
    }
    if (exists == 2) {
      // A non-predefined surface with a conflicting duplicate ID warns here; a predefined existing
      // surface is handled just after.
      if (!surf.isPredefined())
        addWarning(rec,
          String.format(Intl.intl("Duplicate %1$s ID found: %2$s"),
            rec.getType(), surf.getName()),
          String.format(Intl.intl("Adding to additional records section."),
              rec.getType()));

      Surface existingSurf = findObject(Surface.class, surf.getName());
      // A clash with a predefined surface: with DEFAULT set the status is forced to 1, so the
      // record is dropped and never becomes the default; without it the record goes to the
      // additional records section with status 2.
      if (existingSurf.isPredefined()) {
        if (isDefault) {
          addWarning(rec, Intl.intl("Non-inert predefined surfaces should not be set as the Default Surface."),
                     Intl.intl("Ignoring record."));
          exists = 1;
        } else {
          addWarning(rec,
                     String.format(Intl.intl("Duplicate %1$s ID found: %2$s"),
                                   rec.getType(), surf.getName()),
                     String.format(Intl.intl("Adding to additional records section."),
                                   rec.getType()));
        }
      }
    }
    // Any nonzero status leaves here, so a duplicate is never added to the manager nor made the
    // default surface.
    if (exists != 0) return convertToReturn(exists);
    getContainer().getSurfaceMgr().add(surf);

    // The default surface is set only after the surface is in the manager, so the default always
    // names a registered surface.
    if (isDefault) getContainer().getSimParams().getMisc().setSurfDefault(surf);

    flagObjectAdded(surf);
    return true;
  }

  @Override
  protected void done() throws FDSRecordFormatException {
    // Runs once after all records; each material the cache collected is added to the container and
    // flagged, so every shared texture is registered exactly once.
    for (Material appearance : d_appearanceCache.getAddedMaterials()) {
      getContainer().getAppearances().add(appearance);
      flagObjectAdded(appearance);
    }
  }

  /**
   * Returns null when the record has no usable texture. Otherwise the material has a white diffuse
   * color under the texture and a gray opacity color taken from the surface alpha; for alpha 128
   * the opacity color is (128,128,128). The material is named after the image file's name.
   */
  private Material parseAppearance(FDSParseRecord rec, Color surfColor) {
    Texture diffTex = parseTexture(rec, "TEXTURE_MAP");
    if (diffTex == null) return null;

    Color diffColor = new Color(255,255,255);
    int alpha = surfColor.getAlpha();
    Color opacColor = new Color(alpha,alpha,alpha);
    MatAttrs attrs = new MatAttrs(
      IMatAttrs.DIFFUSE_COLOR, diffColor,
      IMatAttrs.DIFFUSE_TEXTURE, diffTex,
      IMatAttrs.OPACITY_COLOR, opacColor);
    UnitDouble wid = (UnitDouble)rec.get("TEXTURE_WIDTH", true);
    UnitDouble ht = (UnitDouble)rec.get("TEXTURE_HEIGHT", true);
    String name = (diffTex != null ?
      new File(diffTex.image.getFilename()).getName() : rec.getString("ID"));

    Material mat = new Material(name, attrs, wid, ht);
    // The material returned by the cache is the one kept, so the surface holds whatever instance
    // the cache hands back for this material.
    mat = d_appearanceCache.add(mat);
    return mat;
  }

  /**
   * With a known input file the texture path is resolved relative to it; otherwise the path is
   * taken as given and kept only if it names an existing regular file. An unresolved path or an
   * image that fails to load gives a warning and null, which parseAppearance turns into no
   * appearance.
   */
  private Texture parseTexture(FDSParseRecord rec, String texKey) {
    String texFn = (String)rec.get(texKey, false);
    if (texFn == null) return null;

    FDSParsingInfo pi = getParsingInfo();
    File imageFile = null;
    if (pi.getParsingFile() != null) {
      imageFile = IOUtil.resolvePath(texFn, new File(pi.getParsingFile()), true);
    }
    else {
      imageFile = new File(texFn);
      if (!(imageFile.exists() && imageFile.isFile())) imageFile = null;
    }

    if (imageFile == null) {
      addWarning(rec,
          String.format(Intl.intl("Unable to resolve texture path: %s"), texFn),
          Intl.intl("Texture Removed"));
      return null;
    }

    IImage img = MaterialDB.loadImage(imageFile.getAbsolutePath());
    if (img == null) {
      addWarning(rec,
          String.format(Intl.intl("Unable to load image for texture: %s"),
            imageFile.getAbsolutePath()),
          Intl.intl("Texture Removed"));
      return null;
    }

    // The texture repeats across the surface using the "uvset" coordinate set.
    return Texture.repeated(img, "uvset");
  }

  /**
   * True only for a mass-fraction injection on a surface with no air flow; process also treats a
   * null injection list as burner-friendly.
   */
  private static boolean isBurnerFriendlySpecInjection(SpecInjList inj,
    AirFlow flow)
  {
    // injection type 1: mass fractions
    return (inj != null
      && inj.injType == SpecInjList.MASS_FRACTION && flow == null);
  }

  /**
   * The checks run in a fixed order, and the first that matches decides the class: layers, then
   * burner, then blower or inflow, then constant temperature, then leak or basic, and
   * GeneralSurfDesc for everything else. Reordering them would change which class a record with
   * several features gets.
   */
  private ISurfDesc parseSurfaceDesc(FDSParseRecord rec)
    throws FDSRecordFormatException
  {
    // One-element array used as an out-parameter: extractFlowRate sets it to say whether the
    // forced flow is an intake.
    final boolean[] intake = new boolean[1];

    ParticleInjection partInj = parsePartInj(rec);
    SpecInjList specInj = parseSpeciesInjection(rec);
    HeatRelease heatRelease = parseHeatRelease(rec);
    // parseReaction never returns null, so the assert in the layered branch holds.
    Fuel.IReaction reac = parseReaction(rec, heatRelease);
    SurfComposition surfComp = parseSurfComposition(rec);
    TempRegulation tempReg = parseTempRegulation(rec);
    ZonePath leakPath = parseZonePath(rec, "LEAK_PATH");
    // This first pass gets no species list, so it yields a flow only when VEL,
    // VOLUME_FLOW/VOLUME_FLUX or MASS_FLUX_TOTAL is given; finalPass false suppresses its negative
    // MASS_FLUX_TOTAL and ramp warnings, which the second pass repeats.
    AirFlow airFlow = parseAirFlow(rec, null, intake, false);
    IGeometry geom = parseGeometry(rec);
    HeatTransfer3D ht3d = parseHeatTransfer3D(rec);

    // Any material layer makes the surface layered, whatever else the record holds; a forced air
    // flow is warned about and dropped.
    if (!surfComp.d_layers.isEmpty()) {
      if (airFlow != null) {
        addWarning(rec,
            Intl.intl("Forced air flow information cannot be specified on layered surfaces."),
            Intl.intl("Ignoring forced air flow information."));
      }
      if (tempReg == null) tempReg = TempRegulation.newDefault();
      assert(reac != null); // Should not be null if there are layers
      // BURN_AWAY is only read for layered surfaces.
      boolean burnAway = (Boolean)rec.get("BURN_AWAY", true);
      return new LayeredSurfDesc(geom, null, reac, surfComp, specInj, partInj,
          burnAway, leakPath, tempReg, ht3d);
    }
    boolean isBurnerFriendlySpecInj = (specInj == null ||
        isBurnerFriendlySpecInjection(specInj, airFlow));
    if (heatRelease != null &&
        airFlow == null &&
        isBurnerFriendlySpecInj)
    {
      if (leakPath != null)
        addWarning(rec, Intl.intl("Burners cannot have a LEAK_PATH."),
            Intl.intl("Ignoring LEAK_PATH."));
      if (tempReg == null) tempReg = TempRegulation.newDefault();
      return new BurnerSurfDesc(heatRelease,
          partInj, specInj, tempReg, geom);
    }

    // The second pass includes the species list, so a species-only record now gets an AirFlow, and
    // intake is set from the sign of the chosen rate.
    airFlow = parseAirFlow(rec, specInj, intake, true);

    // A pure forced-flow surface: for example VEL -1.0 gives rate 1.0 and intake false, which
    // becomes a blower; VEL 2.0 gives intake true. An intake that also injects species skips this
    // block and falls through.
    if (airFlow != null && heatRelease == null &&
            (!intake[0] || specInj == null))
    {
      if (leakPath != null) {
        addWarning(rec, Intl.intl(
            "LEAK_PATH is not allowed on exhaust and supply surfaces."),
            Intl.intl("Ignoring LEAK_PATH."));
      }
      if (tempReg == null) tempReg = TempRegulation.newDefault();
      // An intake becomes an InFlowSurfDesc only with the default geometry; an intake with a
      // geometry falls through to the later checks.
      if (intake[0] && geom.equals(IGeometry.DEFAULT)) {
        return new InFlowSurfDesc(airFlow, tempReg);
      }
      if (!intake[0])
        return new BlowerSurfDesc(tempReg, airFlow, partInj, geom);
    }
    // Uses the second-pass airFlow, so a surface with species injection but no temperature field
    // never lands here.
    if (tempReg != null && heatRelease == null &&
        airFlow == null)
    {
      if (leakPath != null) {
        addWarning(rec, Intl.intl(
            "LEAK_PATH is not allowed on temperature-regulated surfaces."),
            Intl.intl("Ignoring LEAK_PATH."));
      }
      return new ConstantTempSurfDesc(tempReg, partInj, geom);
    }
    // Nothing active at all: a valid leak path gives a leak surface, otherwise the basic
    // description.
    if (tempReg == null &&
        heatRelease == null &&
        airFlow == null &&
        partInj == null &&
        specInj == null)
    {
      if (leakPath != null) {
        return new LeakSurfDesc(leakPath);
      } else {
        return Surface.newBasicDesc();
      }
    }
    // Mixed cases, such as heat release plus air flow, end here with a default temperature
    // regulation when none was given.
    if (tempReg == null) tempReg = TempRegulation.newDefault();
    return new GeneralSurfDesc(tempReg, partInj, specInj, heatRelease,
        airFlow, geom);
  }

  private HeatTransfer3D parseHeatTransfer3D(FDSParseRecord rec) {
    boolean isHT3D = (Boolean)rec.get("HT3D", true);
    // CELL_SIZE and NORMAL_DIRECTION_ONLY are read only when HT3D is on; otherwise no 3D heat
    // transfer object exists.
    if (isHT3D) {
      boolean normalDirOnly =
          (Boolean)rec.get("NORMAL_DIRECTION_ONLY", true);
      UnitDouble cellSize = (UnitDouble)rec.get("CELL_SIZE", true);
      return new HeatTransfer3D(normalDirOnly, cellSize);
    }
    return null;
  }

  private ZonePath parseZonePath(FDSParseRecord rec, String key) {
    if (!rec.contains(key)) return null;

    // The first two entries are the zone indices; for example [1,1] names the same zone twice and
    // is dropped with a warning.
    FDSArray<Integer> ductPath = rec.getArray(key, true);
    int path1 = ductPath.get(0);
    int path2 = ductPath.get(1);

    if (path1 == path2) {
      addWarning(rec,
          String.format(Intl.intl("%s must specify two different ZONEs."), key),
          String.format(Intl.intl("Ignoring %s"), key));
      return null;
    }

    Zone zone1 = d_zoneParser.get(path1);
    Zone zone2 = d_zoneParser.get(path2);

    if (zone1 == null || zone2 == null) {
      // Reports the first missing zone; if both are missing only path1 appears in the warning.
      int missingZone = (zone1 == null ? path1 : path2);
      addWarning(rec,
          String.format(Intl.intl("Could not find ZONE %d."), missingZone),
          String.format(Intl.intl("Ignoring %s"), key));
      return null;
    }

    return new ZonePath(zone1, zone2);
  }

  private ParticleInjection parsePartInj(FDSParseRecord rec) {
    String partName = (String)rec.get("PART_ID");
    if (partName == null) return null;

    // The particle must already exist in the model; an unknown PART_ID drops the whole injection,
    // not just its mass flux.
    Particle particle = findObject(Particle.class, partName);
    if (particle == null) {
      addWarning(rec,
        String.format(Intl.intl("The particle, %s, could not be found in the model."),
          partName),
        Intl.intl("Ignoring particle."));
      return null;
    }

    int numPartsPerCell = (Integer)rec.get("NPPC", true);
    UnitDouble dtInsert = rec.getUnitDouble("DT_INSERT", true);

    TimeBasedValue<UnitDouble> massFlux = null;
    UnitDouble mf = (UnitDouble)rec.get("PARTICLE_MASS_FLUX", false);
    // The mass flux counts only when it is positive in SI mass-flux units; zero or negative leaves
    // massFlux null, and a tracer particle also drops it with a warning.
    if (mf != null && mf.getValue(SIUS.unit(UnitSystem.MASS_FLUX)) > 0.0) {
      if (particle.isType(Particle.Type.TRACER)) {
        addWarning(rec,
            Intl.intl("A mass flux is specified for the particle, but the particle is massless."),
            Intl.intl("Ignoring mass flux."));
        massFlux = null;
      } else {
        TimeFunction tf = parseTimeFunction(rec, "TAU_PART", "RAMP_PART");
        massFlux = new TimeBasedValue<UnitDouble>(mf, tf);
      }
    }

    return new ParticleInjection(particle, numPartsPerCell, massFlux, dtInsert);
  }

  private SpecInjList parseSpeciesInjection(FDSParseRecord rec) {
    List<Double> massFracValues = rec.getList("MASS_FRACTION", false);
    List<UnitDouble> massFluxValues = rec.getList("MASS_FLUX", false);
    List<String> specNames = rec.getList("SPEC_ID", false);

    // MASS_FRACTION wins over MASS_FLUX when both have a non-null entry; injType is 1 for
    // fractions and 0 for fluxes, matching the type checked in isBurnerFriendlySpecInjection.
    int injType = -1;
    List<?> values = null;
    if (massFracValues != null && Lists.containsNonNull(massFracValues)) {
      values = massFracValues;
      injType = 1;
    }
    else if (massFluxValues != null && Lists.containsNonNull(massFluxValues)) {
      values = massFluxValues;
      injType = 0;
    }
    if (values == null) return null;

    TimeBasedValue<Object> bgInj = null;
    // TAU_MF and RAMP_MF are read at the length of the chosen value list so they can be indexed by
    // the same species position m.
    List<UnitDouble> taus = rec.getList("TAU_MF", values.size(), false);
    List<String> rampNames = rec.getList("RAMP_MF", values.size(), false);

    List<SpeciesInjection> injs = new ArrayList<SpeciesInjection>();
    for (int m = 0; m < values.size(); ++m) {
      Object value = values.get(m);
      if (value == null) continue;

      UnitDouble tau = taus.get(m);
      String rampName = rampNames.get(m);
      TimeFunction tf = parseTimeFunction(rec, tau, rampName);
      // The species name is taken from SPEC_ID at the same position as the value.
      ExSpec spec = getContainer().getExSpecList().get(specNames.get(m));
      if (spec == null) {
        // The index in the warning is zero-based, so the first SPEC_ID is reported as species 0.
        addWarning(rec,
            String.format(Intl.intl("Species %d could not be found."), m),
            String.format(Intl.intl("Ignoring species %d."), m));
      }
      else {
        injs.add(new SpeciesInjection(spec, value, tf));
      }
    }

    // If every value was null or named an unknown species, the result is null, so the surface
    // behaves as if no species were injected.
    if (bgInj == null && injs.isEmpty()) return null;
    return new SpecInjList(injType, injs);
  }

  private Backing parseBacking(FDSParseRecord rec) {
    String backingStr = (String)rec.get("BACKING", true);
    // Only VOID reads the back air temperature and its RAMP_T_B ramp; any unknown backing warns
    // and falls back to the default backing.
    if (backingStr.equals("VOID")) {
      UnitDouble airTemp = (UnitDouble)rec.get("TMP_BACK", true);
      TimeFunction tempRamp = parseTimeFunction(rec, (String)null, "RAMP_T_B");
      return new Backing.AirGap(airTemp, tempRamp);
    }
    else if (backingStr.equals("EXPOSED")) {
      return Backing.EXPOSED;
    }
    else if (backingStr.equals("INSULATED")) {
      return Backing.INSULATED;
    }
    else {
      addWarning(rec,
          String.format(Intl.intl("%s is not a recognized surface backing."),
            backingStr),
          String.format(Intl.intl("Ignoring backing.")));

      return Backing.newDefault();
    }

  }

  private HeatRelease parseHeatRelease(FDSParseRecord rec) {
    UnitDouble hrrpua = (UnitDouble)rec.get("HRRPUA", false);
    UnitDouble mlrpua = rec.getUnitDouble("MLRPUA", false);

    // Neither HRRPUA nor MLRPUA means no heat release, which parseReaction maps to a material
    // reaction and parseSurfaceDesc treats as a non-burning surface.
    if (hrrpua == null && mlrpua == null) return null;

    UnitDouble extCoeff = (UnitDouble)rec.get("E_COEFFICIENT", true);
    // TAU_Q/RAMP_Q are the same keys parseTempRegulation reads for its heat fluxes, so one ramp
    // can feed both.
    TimeFunction func = parseTimeFunction(rec, "TAU_Q", "RAMP_Q");

    if (hrrpua != null && mlrpua != null) {
      addWarning(rec,
        String.format(Intl.intl("%1$s and %2$s should not both be specified for a surface."),
          "HRRPUA", "MLRPUA"),
        String.format(Intl.intl("Ignoring %s."), "MLRPUA"));
    }

    HeatRelease.Type type;
    // HRRPUA takes precedence; MLRPUA is used only when HRRPUA is absent.
    if (hrrpua != null) {
      type = new HeatRelease.HRRType(hrrpua, func);
    }
    else {
      type = new HeatRelease.MLRType(mlrpua, func);
    }

    return new HeatRelease(type, extCoeff);
  }

  private IGeometry parseGeometry(FDSParseRecord rec) {
    UnitDouble length = rec.getUnitDouble("LENGTH", true);
    UnitDouble width = rec.getUnitDouble("WIDTH", true);
    UnitDouble inner = rec.getUnitDouble("INNER_RADIUS", false);
    UnitDouble radius = rec.getUnitDouble("RADIUS", false);

    boolean dim = (length != null
        || width != null
        || inner != null
        || radius != null
        );

    // A record with no dimension and no GEOMETRY keyword keeps the default geometry; a dimension
    // without GEOMETRY is treated as CARTESIAN.
    if (!dim && !rec.contains("GEOMETRY")) {
      return IGeometry.DEFAULT;
    }

    String geomType = rec.getString("GEOMETRY");
    if (geomType == null) geomType = "CARTESIAN";
    boolean thick = rec.contains("THICKNESS");

    if (geomType.equals("CARTESIAN")) {
      UnitDouble thickness = null;
      if (thick && !rec.contains("MATL_MASS_FRACTION")) {
        // THICKNESS also holds layer thicknesses, so it is only taken as
        // the geometry thickness when no material mass fraction is defined.
        FDSArray<UnitDouble> thicknesses = rec.getArray("THICKNESS", true);
        thickness = thicknesses.get(0);
      }

      // LENGTH and WIDTH must come as a pair; exactly one of them drops the whole geometry.
      if ((length != null && width == null) || (length == null && width != null)) {
        addWarning(rec,
            String.format(Intl.intl("%s and %s should both be specified for a surface with geometry."),
              "LENGTH", "WIDTH"),
            Intl.intl("Ignoring geometry for surface."));
        return IGeometry.DEFAULT;
      }
      // A full LENGTH/WIDTH pair also needs THICKNESS, even though the value itself is skipped
      // when MATL_MASS_FRACTION is present.
      if (length != null && width != null && !thick) {
        addWarning(rec,
            Intl.intl("THICKNESS must be defined for surfaces with CARTESIAN geometry."),
            Intl.intl("Ignoring geometry for surface."));
        return IGeometry.DEFAULT;
      }

      return new IGeometry.Cartesian(length, width, thickness);
    }
    else if (geomType.equals("SPHERICAL")) {
      // With both radii given, THICKNESS present keeps INNER_RADIUS and drops RADIUS; without it
      // RADIUS is kept.
      if (radius != null && inner != null) {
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
        // With neither radius given, INNER_RADIUS is read again with the other flag, and the
        // thickness check below then applies to whatever that returns.
        inner = rec.getUnitDouble("INNER_RADIUS", true);
      }

      if (inner != null && !thick) {
        addWarning(rec,
            Intl.intl("Thickness must be defined for spherical geometry defined by the inner radius."),
            Intl.intl("Ignoring geometry for surface."));
        return IGeometry.DEFAULT;
      }

      return new IGeometry.Spherical(inner, radius);
    } else if (geomType.equals("CYLINDRICAL")) {
      // Same precedence as SPHERICAL, using the THICKNESS check already made.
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
        // With no radii, the first THICKNESS entry doubles as the radius unless MATL_ID is
        // present, where THICKNESS belongs to the layers.
        if (thick && !rec.contains("MATL_ID")) {
          FDSArray<UnitDouble> thicknesses = rec.getArray("THICKNESS", true);
          radius = thicknesses.get(0);
        }

        if (radius == null) {
          inner = rec.getUnitDouble("INNER_RADIUS", true);
        }
      }

      if (inner != null && !thick) {
        addWarning(rec,
            Intl.intl("Thickness must be defined for cylindrical geometry defined by the inner radius."),
            Intl.intl("Ignoring geometry for surface."));
        return IGeometry.DEFAULT;
      }

      // A missing LENGTH becomes Variant.DEFAULT rather than null.
      Variant lengthVar = (length != null ? Variant.constant(length) : Variant.DEFAULT);
      return new IGeometry.Cylindrical(inner, radius, lengthVar);
    }
    // Any other GEOMETRY value yields the default geometry.
    return IGeometry.DEFAULT;
  }

  private TempRegulation parseTempRegulation(FDSParseRecord rec)
  throws FDSRecordFormatException {
    // Any one of these keys makes the surface temperature-regulated; without them the result is
    // null, which later steps read as no regulation.
    if (!rec.contains("ADIABATIC")
        && !rec.contains("TMP_FRONT")
        && !rec.contains("NET_HEAT_FLUX")
        && !rec.contains("CONVECTIVE_HEAT_FLUX")
        && !rec.contains("HEAT_TRANSFER_MODEL")
        && !rec.contains("EMISSIVITY")
        && !rec.contains("HEAT_TRANSFER_COEFFICIENT")) {
      return null;
    }

    boolean log = false;
    // Any model other than LOGLAW, or none, leaves log false.
    if (rec.contains("HEAT_TRANSFER_MODEL")) {
      if (rec.getString("HEAT_TRANSFER_MODEL").equals("LOGLAW")) {
        log = true;
      }
      else {
        log = false;
      }
    }

    UnitDouble htCoef = null; // Considered optional.
    if (rec.contains("HEAT_TRANSFER_COEFFICIENT")) {
      htCoef = rec.getUnitDouble("HEAT_TRANSFER_COEFFICIENT", true);
    }
    double emissivity = (Double)rec.get("EMISSIVITY", true);
    boolean adiabatic = ((Boolean)rec.get("ADIABATIC", true));
    // ADIABATIC wins over every other setting, including NET_HEAT_FLUX and TMP_FRONT.
    if (adiabatic) {
      return TempRegulation.newAdiabaticTR(htCoef, log);
    }
    if (rec.contains("NET_HEAT_FLUX")) {
      // NET_HEAT_FLUX with CONVECTIVE_HEAT_FLUX aborts the record with an exception rather than a
      // warning.
      if (rec.contains("CONVECTIVE_HEAT_FLUX")) {
        throw new FDSRecordFormatException(Intl.intl(
            "SURFs may not specify both a NET_HEAT_FLUX and CONVECTIVE_HEAT FLUX"));
      }
      if (rec.contains("TMP_FRONT")) {
        addWarning(rec,
            Intl.intl("SURF records should not specify TMP_FRONT with NET_HEAT_FLUX"),
            Intl.intl("Ignoring TMP_FRONT and ADIABATIC"));
      }
      // The net heat flux result ignores any TMP_FRONT, as the warning above says.
      UnitDouble netHeatFlux = rec.getUnitDouble("NET_HEAT_FLUX", true);
      TimeFunction netFluxRamp = parseTimeFunction(rec, "TAU_Q", "RAMP_Q");
      return TempRegulation.newNetHeatFluxTR(netHeatFlux, netFluxRamp,
        emissivity, htCoef, log);
    }
    // TMP_FRONT and its ramp are read even when only EMISSIVITY or a heat transfer coefficient
    // triggered regulation.
    UnitDouble temperature = rec.getUnitDouble("TMP_FRONT", true);
    TimeFunction tempRamp = parseTimeFunction(rec, "TAU_T", "RAMP_T");
    // A convective heat flux is kept together with the front temperature; without it the surface
    // holds a fixed temperature.
    if (rec.contains("CONVECTIVE_HEAT_FLUX")) {
      if (rec.contains("NET_HEAT_FLUX")) {
        throw new FDSRecordFormatException(Intl.intl(
            "SURFs may not specify both a NET_HEAT_FLUX and CONVECTIVE_HEAT FLUX"));
      }
      UnitDouble convHeatFlux = rec.getUnitDouble("CONVECTIVE_HEAT_FLUX", true);
      TimeFunction convFluxRamp = parseTimeFunction(rec, "TAU_Q", "RAMP_Q");
      return TempRegulation.newFixedHeatFluxTR(temperature, tempRamp, convHeatFlux,
        convFluxRamp, emissivity, htCoef, log);
    }
    return TempRegulation.newFixedTempTR(temperature, tempRamp,
      emissivity, htCoef, log);
  }

  private AirFlow parseAirFlow(FDSParseRecord rec, SpecInjList si,
      boolean[] intake, boolean finalPass)
  throws FDSRecordFormatException {
    UnitDouble normalVel = (UnitDouble)rec.get("VEL", false);
    UnitDouble volFlux = null;

    // VOLUME_FLOW takes precedence over VOLUME_FLUX when both are present.
    if (rec.contains("VOLUME_FLOW")) volFlux = (UnitDouble)rec.get("VOLUME_FLOW", false);
    else if (rec.contains("VOLUME_FLUX")) {
        volFlux = (UnitDouble)rec.get("VOLUME_FLUX", false);
    }
    UnitDouble massFluxTot = (UnitDouble)rec.get("MASS_FLUX_TOTAL", false);

    // A negative total mass flux is clamped to zero in both passes; only the final pass warns, so
    // the warning appears once.
    if (massFluxTot != null && massFluxTot.getValueNoUnit() < 0.0) {
        if (finalPass) {
            addWarning(rec,
                    String.format(Intl.intl("%s cannot be a negative value."),
                        "MASS_FLUX_TOTAL"),
                        String.format(Intl.intl("%s set to 0."), "MASS_FLUX_TOTAL"));
        }
        massFluxTot = SIUS.newud(0.0, UnitSystem.MASS_FLUX);
    }

    // With no rate and no species list there is no forced flow; this is why the first pass in
    // parseSurfaceDesc can return null.
    if (normalVel == null
        && volFlux == null
        && massFluxTot == null
        && si == null) {
      return null;
    }

    int specCount = 0;
    if (normalVel != null) specCount++;
    if (volFlux != null) specCount++;
    if (massFluxTot != null) specCount++;
    // When several rates are set, the branches below choose VEL, then volume flux, then total mass
    // flux, in that order.
    if (specCount > 1) {
      addWarning(rec,
          String.format(Intl.intl("Only one of %1$s, %2$s, and %3$s can be specified for a surface."),
            "VEL", "VOLUME_FLUX", "MASS_FLUX_TOTAL"),
          String.format(Intl.intl("Using %s."), "VEL"));
    }

    AirFlow.Rate rate;
    // The ramp and both VEL_T tangential components are shared by every rate type.
    TimeFunction func = parseTimeFunction(rec, "TAU_V", "RAMP_V");
    FDSArray<UnitDouble> tanVel = rec.getArray("VEL_T", true);
    if (normalVel != null) {
      // Each rate branch stores the magnitude and records the direction in intake; a per-species
      // MASS_FLUX list is dropped because it cannot be combined with a forced rate.
      normalVel = extractFlowRate(normalVel, intake);

      si = validateForcedAirSpecInj(rec, si, "VEL", intake[0]);
      rate = new AirFlow.NormalVel(normalVel, tanVel.get(0), tanVel.get(1),
        func, si);
    }
    else if (volFlux != null) {
      volFlux = extractFlowRate(volFlux, intake);

      si = validateForcedAirSpecInj(rec, si, "VOLUME_FLUX", intake[0]);
      rate = new AirFlow.VolumeFlux(volFlux, tanVel.get(0), tanVel.get(1),
        func, si);
    }
    else if (massFluxTot != null) {
      massFluxTot = extractFlowRate(massFluxTot, intake);

      si = validateForcedAirSpecInj(rec, si, "MASS_FLUX_TOTAL", intake[0]);

      rate = new AirFlow.TotalMassFlux(massFluxTot, tanVel.get(0), tanVel.get(1),
                               func, si);
    }
    else { // Mass flux
      // Reached only with species and no rate: it always counts as outflow. Per-species mass flux
      // forces the default ramp; mass fractions alone blow out at zero normal velocity.
      assert(si != null);
      intake[0] = false;
      if (si.injType == SpecInjList.MASS_FLUX) {  // Species-dependent mass flux
        if (!func.equals(TimeFunction.newDefault())) {
          func = TimeFunction.newDefault();
          if (finalPass) {
            addWarning(rec,
              Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."),
              Intl.intl("Ignoring Ramp Up Time."));
          }
        }
        rate = new AirFlow.ExSpecMassFlux(tanVel.get(0), tanVel.get(1), func, si);
      } else {  // Mass fractions only: just blow out new spec
        rate = new AirFlow.NormalVel(SIUS.newud(0.0, UnitSystem.VELOCITY), tanVel.get(0), tanVel.get(1),
                             func, si);
      }
    }

    String profileName = (String)rec.get("PROFILE", true);
    AirFlow.IProfile profile;
    // No PROFILE or the top-hat name gives a top-hat profile; an unknown name also falls back to
    // it with a warning.
    if (profileName == null || profileName.equals(FDS6Const.TOP_HAT)) {
      profile = new AirFlow.TopHatProf();
    }
    else if (profileName.equals("PARABOLIC")) {
      profile = new AirFlow.ParabolicProf();
    }
    else if (profileName.equals("ATMOSPHERIC")) {
        UnitDouble origin;
        origin = (UnitDouble)rec.get("Z0", true);
      // The atmospheric profile takes its exponent from PLE and its origin height from Z0.
      double exp = ((Double)rec.get("PLE", true)).doubleValue();
      profile = new AirFlow.AtmosphericProf(exp, origin);
    }
    else {
      addWarning(rec,
          String.format(Intl.intl("%s is not a recognized wind profile."),
            profileName),
          Intl.intl("Using a top hat wind profile."));
        profile = new AirFlow.TopHatProf();
    }
    return new AirFlow(rate, profile);
  }

  /**
   * The sign is compared with Double.compareTo, so -0.0 counts as negative: -0.5 returns 0.5 with
   * intake false, -0.0 returns 0.0 with intake false, and 0.0 or 0.3 are returned as is with
   * intake true.
   */
  private UnitDouble extractFlowRate(UnitDouble rate, boolean[] intake) {
    // A negative rate is an outflow; a positive rate is an inflow.
    if (Double.valueOf(rate.getValueNoUnit()).compareTo(Double.valueOf(0)) < 0) {
      // flow rate must be positive for record output.
      intake[0] = false;
      return rate.negate();
    }

    // Is an inflow
    intake[0] = true;
    return rate;
  }

  private SpecInjList validateForcedAirSpecInj(FDSParseRecord rec,
      SpecInjList spec, String valKey, boolean intake) {
    // Only a MASS_FLUX species list conflicts with a forced rate; a mass-fraction list is returned
    // unchanged.
    if (spec != null && spec.injType == SpecInjList.MASS_FLUX) {
      addWarning(rec, String.format(Intl.intl("%1$s cannot be specified with %2$s"),
            valKey, "MASS_FLUX"),
        Intl.intl("Ignoring species for surface."));
      return null;
    }
    return spec;
  }

  /**
   * Null values are skipped, so a call with only nulls, or no arguments, returns true; any nonzero
   * unitless value returns false.
   */
  private static boolean valsEqualZero(UnitDouble... vals) {
    for (UnitDouble val : vals) {
      if (val == null) continue;
      if (val.getValueNoUnit() != 0.0) return false;
    }
    return true;
  }

  private Fuel.IReaction parseReaction(FDSParseRecord rec,
      HeatRelease heatRelease) {
    // Without a heat release the reaction comes from the materials; with one, the ignition is by
    // temperature when IGNITION_TEMPERATURE is given and immediate otherwise.
    if (heatRelease == null) return new Fuel.MaterialReac();

    UnitDouble igTemp = (UnitDouble)rec.get("IGNITION_TEMPERATURE", false);
    Fuel.ManualReac.IIgnition ignition =
        (igTemp != null ?
            new Fuel.ManualReac.TemperatureIgnite(igTemp) :
            new Fuel.ManualReac.ImmediateIgnite());
    UnitDouble heatOfVap = (UnitDouble)rec.get("HEAT_OF_VAPORIZATION", false);
    return new Fuel.ManualReac(heatRelease, heatOfVap, ignition);
  }

  private SurfComposition parseSurfComposition(FDSParseRecord rec)
  throws FDSRecordFormatException {
    List<SurfComposition.SurfLayer> layers = parseLayers(rec);
    // Backing and the inner temperature are parsed even when there are no layers.
    Backing backing = parseBacking(rec);

    // RAMP_T_I, with depth as its ramp input, takes precedence over a constant TMP_INNER.
    Variant initInternTemp = getRampableValue(rec, "TMP_INNER", "RAMP_T_I", RampInputs.DEPTH, UnitSystem.TEMP);

    // Validate LAYER_DIVIDE
    Double layerDivide = rec.getDouble("LAYER_DIVIDE", true);
    if (layerDivide != null) {
      String warnMsg = Intl.intl("LAYER_DIVIDE should be >= 0 and <= number of layers.");
      // A negative LAYER_DIVIDE is discarded for the default; one above the layer count is
      // clamped, for example 5 with 3 layers becomes 3.0.
      if (layerDivide < 0.0) {
        layerDivide = null;
        addWarning(rec, warnMsg, Intl.intl("Using the default LAYER_DIVIDE value."));
      }
      else if (layerDivide > layers.size()) {
        layerDivide = (double)layers.size();
        addWarning(rec, warnMsg, String.format(Intl.intl("Clamped the LAYER_DIVIDE to %d."),
          layers.size()));
      }
    }

    return new SurfComposition(initInternTemp, backing, layerDivide,
      layers);
  }

  /**
   * Collects the materials of every layer and component in layer-then-component order; an unknown
   * MATL_ID aborts the record.
   */
  private List<eltabex.domain.boundcond.mat.Material> parseMaterials(FDSParseRecord rec)
  throws FDSRecordFormatException {
    FDSArray<String> matIDs = rec.getArray("MATL_ID", false);
    if (matIDs == null || !matIDs.containsNonNull()) {
      return Collections.<eltabex.domain.boundcond.mat.Material>emptyList();
    }
    List<eltabex.domain.boundcond.mat.Material> mats =
      new ArrayList<eltabex.domain.boundcond.mat.Material>();

    // Walks the full fixed layer-by-component grid and skips empty cells.
    for (int layerix = 0; layerix < FDS6Const.SURF_LAYER_DIMENSIONS[0]; ++layerix) {
      for (int compix = 0; compix < FDS6Const.SURF_LAYER_DIMENSIONS[1]; ++compix) {
        String matid = matIDs.get(layerix, compix);
        if (matid == null) continue;

        eltabex.domain.boundcond.mat.Material mat =
          findObject(eltabex.domain.boundcond.mat.Material.class, matid);
        if (mat == null) {
          throw new FDSRecordFormatException(rec,
            String.format(Intl.intl("Could not find MATL %s."), matid));
        }
        mats.add(mat);
      }
    }
    return mats;
  }

  /**
   * Builds one layer for each grid row that names at least one material; rows with none are
   * skipped, so later layers move down in the list while keeping their own THICKNESS entry.
   */
  private List<SurfComposition.SurfLayer> parseLayers(FDSParseRecord rec)
  throws FDSRecordFormatException {
    List<SurfComposition.SurfLayer> layers = new ArrayList<SurfComposition.SurfLayer>();

    FDSArray<String> matIDs = rec.getArray("MATL_ID", false);
    if (matIDs == null || !matIDs.containsNonNull()) return layers;

    FDSArray<UnitDouble> thicknesses = rec.getArray("THICKNESS", true);
    FDSArray<Double> massFracs = rec.getArray("MATL_MASS_FRACTION", true);

    for (int layerix = 0; layerix < FDS6Const.SURF_LAYER_DIMENSIONS[0]; ++layerix) {
      // The thickness is looked up by the grid row, not by the position in the result list.
      UnitDouble thickness = thicknesses.get(layerix);

      double totalFracSpecified = 0.0;
      List<SurfComposition.SurfLayer.SurfComponent> comps =
          new ArrayList<SurfComposition.SurfLayer.SurfComponent>();

      List<eltabex.domain.boundcond.mat.Material> noMassFracMats =
          new ArrayList<eltabex.domain.boundcond.mat.Material>();

      for (int compix = 0; compix < FDS6Const.SURF_LAYER_DIMENSIONS[1]; ++compix) {
        String matid = matIDs.get(layerix, compix);
        if (matid == null) continue;

        eltabex.domain.boundcond.mat.Material mat = findObject(
            eltabex.domain.boundcond.mat.Material.class, matid);
        if (mat == null) {
          throw new FDSRecordFormatException(rec,
            String.format(Intl.intl("Could not find MATL %s."), matid));
        }

        Double massFrac = massFracs.get(layerix, compix);
        if (massFrac == null) {
          noMassFracMats.add(mat);
        }
        else {
          totalFracSpecified += massFrac;
          comps.add(new SurfComposition.SurfLayer.SurfComponent(massFrac, mat));
        }
      }

      // There will be a length > 0 if there were component materials specified
      // for this layer.
      if (comps.isEmpty() && noMassFracMats.isEmpty()) continue;

      // See if there a single component with no mass fraction
      if (comps.isEmpty() && noMassFracMats.size() == 1) {
        // A lone material without a mass fraction gets the whole layer, fraction 1.0.
        comps.add(new SurfComposition.SurfLayer.SurfComponent(1.0, noMassFracMats.get(0)));
      }
      else {
        // The sum is checked with a tolerance of 1e-7 either way, so rounding such as 0.3+0.7
        // still passes.
        if (totalFracSpecified > 1.0000001) {
          throw new FDSRecordFormatException(rec,
              String.format(Intl.intl("Material mass fractions in layer %d add to more than 1."),
                  layerix + 1));
        }
        if (totalFracSpecified < 0.9999999 && noMassFracMats.isEmpty()) {
          throw new FDSRecordFormatException(rec,
              String.format(Intl.intl("Material mass fractions in layer %d add to less than 1."),
                  layerix + 1));
        }

        // Missing mass fractions share the remainder evenly.
        if (!noMassFracMats.isEmpty()) {
          // Generate a warning regarding this here.
          addWarning(rec,
              String.format(Intl.intl("A mass fraction was not specified for every material in layer %d."),
                layerix + 1),
              String.format(Intl.intl("Distributing remaining mass fraction evenly among materials with no specified mass fraction."),
                layerix + 1));

          // Example: fractions 0.6 given plus two materials without one gives 0.2 each. If the
          // given fractions already sum to 1, the share is 0 and those materials are left out of
          // the layer.
          double distFrac = (1.0 - totalFracSpecified) / noMassFracMats.size();
          if (distFrac != 0.0) {
            for (eltabex.domain.boundcond.mat.Material mat : noMassFracMats) {
              comps.add(new SurfComposition.SurfLayer.SurfComponent(distFrac, mat));
            }
          }
        }
      }

      layers.add(new SurfComposition.SurfLayer(thickness, comps));
    }
    return layers;
  }

  // Returns 0 to add the record, 1 to ignore it, 2 for an additional record.
  @Override
  protected <T extends INamed> int existsStatus(FDSParseRecord rec, T obj,
      Class<T> clazz)
  {
    // A name not yet registered is added. A registered name not already added from this file is
    // also 0. One already added from this file returns 1 when the existing object equals the new
    // one and 2 otherwise.
    if (!getNames(clazz).isRegistered(obj.getName())) return 0;
    IPyroObject existingInFile = findReplacementObject(clazz, obj.getName());
    if (existingInFile != null) {
      // The object has already been added from this file.  Check to see if it
      // is an identical duplicate.
      IPyroObject existing = findObject(clazz, obj.getName());
      return existing != null && existing.equals(obj) ? 1 : 2;
    }
    return 0;
  }

  @Override public void postProcess() throws FDSRecordFormatException
  {
    // Runs after all records, over the flattened list of every surface; the text it returns is
    // appended to the container's unprocessed records.
    String rampData = EltaBexObjectInputStream.migrateBurnerTempRegToAdvanced(
        getParsingInfo().getContainer().getSurfaceMgr().flatten(), null);
    getParsingInfo().getContainer().setUnprocessedRecords(
        getParsingInfo().getContainer().getUnprocessedRecords() + rampData);
  }

  private Variant getRampableValue(FDSParseRecord rec, String valID, String rampID, IRampInput input, int fUnit)
      throws FDSRecordFormatException
  {
      String valueRampID = rec.getString(rampID);
      Variant value;
      // A named ramp takes precedence over the constant value; a ramp that cannot be resolved
      // aborts the record.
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
              // With neither ramp nor value the result is null.
              value = null;
          }
      }
      return value;
  }
}
