package eltabex.io.fds.v6.renderers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.ScriptApi;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfComposition.SurfLayer;
import eltabex.domain.boundcond.surf.SurfComposition.SurfLayer.SurfComponent;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderer;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Surfaces, materials, species and reactions as the FDS export writes them (SURF, MATL, RAMP,
 * SPEC, REAC) and as the FDS import reads them back. Objects are built as the surface, material,
 * species and reaction editors build them and added with the model's tasks.
 */
class SurfaceMaterialReactionExportTest {

	/**
	 * HRRPUA values below are given and read back in this unit; 500 in it is written as
	 * HRRPUA=500.
	 */
	private static final Unit<?> KW_M2 = SIUS.unit(UnitSystem.HRRPUA);

	@TempDir Path dir;
	private EltaBex app;
	private PyroMod pyMod;
	private FDSRenderProps.IDecimalFormatter prefFormatter;

	@BeforeEach
	void newModel() {
		// Set before create(), so the app exists only after this property is set.
		System.setProperty("minfds", "true");
		app = new ScriptApi().create(new String[0]);
		pyMod = app.getMediator();
		pyMod.resetModel(true);
		// full precision whatever the preferences say
		prefFormatter = app.getFDSRenderProps().getDecimalFormatter();
		app.getFDSRenderProps().setDecimalFormatter(new FDSRenderProps.ScientificFormatter());
		exec(new AddTask<Grid>(pyMod.getGridManager(),
				new Grid("M", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 4, 4, SI.METER), 8, 8, 8)));
	}

	@AfterEach
	void restoreFormatter() {
		app.getFDSRenderProps().setDecimalFormatter(prefFormatter);
	}

	@Test
	void layeredWallBurnerSpeciesAndReactionAreWrittenInSI() throws Exception {
		Material gypsum = material("GYPSUM", 0.48, 1440, 0.84);
		// 12.7 mm must be written as THICKNESS(1)=0.0127 (metres).
		Surface wall = layered("WALL", layer(new UnitDouble(12.7, SI.MILLI(SI.METER)), gypsum));
		// A one-minute ramp-up, written as a RAMP from T=0 to T=60.
		Surface fire = burner("FIRE", 500, new UnitDouble(1, NonSI.MINUTE));
		ExSpec fuel = species("MY_FUEL", "C3H8");
		simpleReaction("R1", fuel, 0.1, 0.02);
		use(wall, fire);

		String fds = export();

		String matl = record(fds, "MATL", "GYPSUM");
		assertEquals(1440, num(matl, "DENSITY"), 1e-9);
		assertEquals(0.48, num(matl, "CONDUCTIVITY"), 1e-9);
		assertEquals(0.84, num(matl, "SPECIFIC_HEAT"), 1e-9);
		String surf = record(fds, "SURF", "WALL");
		assertTrue(surf.contains("MATL_ID(1,1)='GYPSUM'"), surf);
		assertEquals(0.0127, num(surf, "THICKNESS(1)"), 1e-12);
		String burner = record(fds, "SURF", "FIRE");
		assertEquals(500, num(burner, "HRRPUA"), 1e-9);
		String rampId = str(burner, "RAMP_Q");
		List<String> ramps = records(fds, "RAMP");
		// Two rows, (T=0, F=0) and (T=60, F=1), both under the ID that RAMP_Q names.
		assertEquals(2, ramps.size(), ramps.toString());
		ramps.forEach(r -> assertTrue(r.contains("ID='" + rampId + "'"), r));
		// the ramp's time is written in seconds, its fraction as entered
		assertEquals(List.of(0.0, 60.0), List.of(num(ramps.get(0), "T"), num(ramps.get(1), "T")));
		assertEquals(List.of(0.0, 1.0), List.of(num(ramps.get(0), "F"), num(ramps.get(1), "F")));
		assertEquals("C3H8", str(record(fds, "SPEC", "MY_FUEL"), "FORMULA"));
		String reac = record(fds, "REAC", "R1");
		assertEquals("MY_FUEL", str(reac, "FUEL"));
		assertEquals(0.1, num(reac, "SOOT_YIELD"), 1e-12);
		assertEquals(0.02, num(reac, "CO_YIELD"), 1e-12);
		// the air and product species every model holds are left to FDS
		assertEquals(1, records(fds, "SPEC").size(), records(fds, "SPEC").toString());
		// records come in the order FDS needs: species before reactions, materials before surfaces
		assertTrue(fds.indexOf("&SPEC") < fds.indexOf("&REAC") && fds.indexOf("&MATL") < fds.indexOf("&SURF"), fds);
	}

	/** Layers and their components are indexed from 1, each layer restarting its components. */
	@Test
	void layersAreIndexedAndALayerlessSurfaceGetsNoMaterial() throws Exception {
		Material gypsum = material("GYPSUM", 0.48, 1440, 0.84), wood = material("WOOD", 0.2, 500, 1.3),
				insul = material("INSUL", 0.04, 30, 0.8);
		// 0.5 in is 0.0127 m; gypsum takes 0.6 of the first layer and wood the remaining 0.4.
		Surface wall = layered("WALL", layer(new UnitDouble(0.5, NonSI.INCH), gypsum, 0.6, wood),
				layer(new UnitDouble(0.1, SI.METER), insul));
		// A surface with no layers at all; its record must carry no MATL_ID or THICKNESS.
		Surface bare = layered("BARE");
		use(wall, bare);

		String fds = export();

		// a layer's components are written as one run: MATL_ID(layer, first:last)
		String surf = record(fds, "SURF", "WALL");
		assertTrue(surf.contains("MATL_ID(1,1:2)='GYPSUM','WOOD', MATL_ID(2,1)='INSUL'"), surf);
		assertArrayEquals(new double[] { 0.6, 0.4 }, nums(surf, "MATL_MASS_FRACTION(1,1:2)"), 1e-12);
		assertEquals(1.0, num(surf, "MATL_MASS_FRACTION(2,1)"), 1e-12);
		assertArrayEquals(new double[] { 0.0127, 0.1 }, nums(surf, "THICKNESS(1:2)"), 1e-12);
		String bareRec = record(fds, "SURF", "BARE");
		assertFalse(bareRec.contains("MATL_ID") || bareRec.contains("THICKNESS"), bareRec);
	}

	/**
	 * Materials and surfaces are written only when something written uses them (or the user asks
	 * for them); species likewise, or when they have an initial mass fraction.
	 */
	@Test
	void onlyWhatIsUsedIsWritten() throws Exception {
		Material gypsum = material("GYPSUM", 0.48, 1440, 0.84);
		// LOOSE is used by nothing and not forced, so it is left out; FORCED is written anyway.
		material("LOOSE", 1, 2000, 1);
		material("FORCED", 1, 2000, 1).setForceWrite(true);
		Surface wall = layered("WALL", layer(new UnitDouble(0.01, SI.METER), gypsum));
		// UNUSED is on no obstruction, so it is not written, though GYPSUM is written for WALL.
		layered("UNUSED", layer(new UnitDouble(0.01, SI.METER), gypsum));
		use(wall);
		// LONELY is not written; AMBIENT is written because of its initial mass fraction.
		species("LONELY", "CH4");
		ExSpec ambient = species("AMBIENT", "CH4");
		ambient.setMassFrac0(0.01);

		String fds = export();

		// ids() sorts, so the order here says nothing about file order.
		assertEquals(List.of("FORCED", "GYPSUM"), ids(fds, "MATL"));
		assertEquals(List.of("WALL"), ids(fds, "SURF"));
		assertEquals(List.of("AMBIENT"), ids(fds, "SPEC"));
		assertEquals(0.01, num(record(fds, "SPEC", "AMBIENT"), "MASS_FRACTION_0"), 1e-12);
		assertEquals(List.of(), records(fds, "REAC"));
	}

	/**
	 * A species FDS already knows is not written when it is the fuel of a simple reaction, and is
	 * written by ID alone when a surface injects it.
	 */
	@Test
	void predefinedSpeciesAreLeftToFds() throws Exception {
		// A copy of the predefined species, as the species editor makes one.
		ExSpec propane = new ExSpec(ExSpecList.PREDEFINED.get("PROPANE"));	// as the species editor adds it
		exec(new AddTask<ExSpec>(pyMod.getExSpecList(), propane));
		simpleReaction("PROPANE_REAC", propane, 0.01, 0);
		SpecInjList co2Flux = new SpecInjList(0, List.of(new SpeciesInjection(pyMod.getExSpecList().get("CARBON DIOXIDE"),
				SIUS.newud(0.001, UnitSystem.MASS_FLUX), TimeFunction.newDefault())));
		Surface inject = new Surface("INJECT");
		inject.setSurfDesc(new LayeredSurfDesc(IGeometry.DEFAULT, new Fuel.MaterialReac(), new SurfComposition(), co2Flux, null,
				false, null, TempRegulation.defaultCalcTempTR()));
		exec(new AddTask<Surface>(pyMod.getSurfaceMgr(), inject));
		use(inject);

		String fds = export();

		assertEquals("PROPANE", str(record(fds, "REAC", "PROPANE_REAC"), "FUEL"));
		// The injected species must be the only SPEC record, with nothing after its ID.
		assertEquals(List.of("&SPEC ID='CARBON DIOXIDE'/"), records(fds, "SPEC"));
		assertEquals("CARBON DIOXIDE", str(record(fds, "SURF", "INJECT"), "SPEC_ID"));
	}

	@Test
	void temperaturesEnteredInFahrenheitAreWrittenInCelsius() throws Exception {
		// 68 °F is 20 °C and 1112 °F is 600 °C ((1112 − 32) × 5/9), the T values asserted below.
		Ramp k = new Ramp(List.of(new Ramp.Entry(new UnitDouble(68, NonSI.FAHRENHEIT), SIUS.newud(0.5, UnitSystem.CONDUCTIVITY)),
				new Ramp.Entry(new UnitDouble(1112, NonSI.FAHRENHEIT), SIUS.newud(0.9, UnitSystem.CONDUCTIVITY))),
				RampInputs.HEAT, UnitSystem.CONDUCTIVITY);
		Material steel = new Material("STEEL", new SolidPyrolysis(), new ThermalProps(new IHeatBasedValue.Custom(k),
				SIUS.newud(7850, UnitSystem.DENSITY), new IHeatBasedValue.Constant(SIUS.newud(0.46, UnitSystem.SPEC_HEAT)), 0.9,
				SIUS.newud(50000, UnitSystem.ABSORPTION_COEFFICIENT)));
		exec(new AddTask<Material>(pyMod.getMaterialMgr(), steel));
		Surface hot = new Surface("HOT");
		// 212 °F is the 100 °C asserted as TMP_INNER.
		SurfComposition comp = new SurfComposition(Variant.constant(new UnitDouble(212, NonSI.FAHRENHEIT)),
				Backing.newDefault(), null, List.of(layer(new UnitDouble(0.005, SI.METER), steel)));
		hot.setSurfDesc(new LayeredSurfDesc(IGeometry.DEFAULT, new Fuel.MaterialReac(), comp, null, null, false, null,
				TempRegulation.defaultCalcTempTR()));
		exec(new AddTask<Surface>(pyMod.getSurfaceMgr(), hot));
		Reaction reac = simpleReaction("R1", species("MY_FUEL", "C3H8"), 0, 0);
		// 2012 °F is 1100 °C; 773.15 K is 500 °C; both are written in °C.
		reac.setCritFlameTemp(new UnitDouble(2012, NonSI.FAHRENHEIT));
		reac.setAutoIgnitionTemp(new UnitDouble(773.15, SI.KELVIN));
		use(hot);

		String fds = export();

		assertEquals(100, num(record(fds, "SURF", "HOT"), "TMP_INNER"), 1e-9);
		String matl = record(fds, "MATL", "STEEL");
		String rampId = str(matl, "CONDUCTIVITY_RAMP");
		// A temperature-dependent conductivity is written only as CONDUCTIVITY_RAMP, never as a
		// constant.
		assertFalse(matl.contains("CONDUCTIVITY="), matl);
		List<String> ramps = records(fds, "RAMP");
		assertEquals(2, ramps.size(), ramps.toString());
		ramps.forEach(r -> assertTrue(r.contains("ID='" + rampId + "'"), r));
		assertEquals(20, num(ramps.get(0), "T"), 1e-9);
		assertEquals(600, num(ramps.get(1), "T"), 1e-9);
		assertEquals(0.9, num(ramps.get(1), "F"), 1e-12);
		String reacRec = record(fds, "REAC", "R1");
		assertEquals(1100, num(reacRec, "CRITICAL_FLAME_TEMPERATURE"), 1e-9);
		assertEquals(500, num(reacRec, "AUTO_IGNITION_TEMPERATURE"), 1e-9);
	}

	@Test
	void exportedSurfacesMaterialsAndReactionImportAgain() throws Exception {
		Material gypsum = material("GYPSUM", 0.48, 1440, 0.84), insul = material("INSUL", 0.04, 30, 0.8);
		use(layered("WALL", layer(new UnitDouble(12.7, SI.MILLI(SI.METER)), gypsum), layer(new UnitDouble(0.1, SI.METER), insul)),
				burner("FIRE", 500, new UnitDouble(60, SI.SECOND)));
		simpleReaction("R1", species("MY_FUEL", "C3H8"), 0.1, 0.02);
		File file = exportFile();

		// The model is cleared so everything found afterwards comes from the file.
		pyMod.resetModel(true);
		pyMod.readFDS6File(file.toString(), true);

		// An empty string means the import understood every record.
		assertEquals("", pyMod.getUnprocessedRecords());
		Surface wall = pyMod.getSurfaceMgr().find("WALL", Surface.class, true);
		SurfComposition comp = assertInstanceOf(LayeredSurfDesc.class, wall.getSurfDesc()).d_surfComp;
		assertEquals(2, comp.d_layers.size());
		assertEquals(0.0127, comp.d_layers.get(0).d_thickness.getValue(SI.METER), 1e-12);
		assertEquals(0.1, comp.d_layers.get(1).d_thickness.getValue(SI.METER), 1e-12);
		Material gyp = pyMod.getMaterialMgr().find("GYPSUM", Material.class, true);
		SurfComponent c0 = comp.d_layers.get(0).getComponents().iterator().next();
		// The layer must refer to the same imported Material object, not an equal copy.
		assertSame(gyp, c0.d_material);
		assertEquals(1.0, c0.d_massFraction, 0);
		assertEquals("INSUL", comp.d_layers.get(1).getComponents().iterator().next().d_material.getName());
		ThermalProps tp = gyp.getThermalProps();
		assertEquals(1440, tp.d_density.getValue(SIUS.unit(UnitSystem.DENSITY)), 1e-9);
		assertEquals(0.48, constant(tp.d_conductivity).getValue(SIUS.unit(UnitSystem.CONDUCTIVITY)), 1e-9);
		assertEquals(0.84, constant(tp.d_specificHeat).getValue(SIUS.unit(UnitSystem.SPEC_HEAT)), 1e-9);

		Surface fire = pyMod.getSurfaceMgr().find("FIRE", Surface.class, true);
		HeatRelease.Type hrr = assertInstanceOf(BurnerSurfDesc.class, fire.getSurfDesc()).d_heatRelease.d_type;
		assertEquals(500, hrr.val.getValue(KW_M2), 1e-9);
		Ramp ramp = assertInstanceOf(TimeFunction.Custom.class, hrr.func).val;
		// Record 1 is the ramp's second point, the end of the 60 s ramp-up.
		assertEquals(60, ramp.getRecords().get(1).t.getValue(SI.SECOND), 1e-9);

		List<Reaction> reacs = pyMod.getReactions().getActiveReactions();
		assertEquals(1, reacs.size());
		Reaction reac = reacs.get(0);
		assertEquals("R1", reac.getName());
		assertEquals("MY_FUEL", reac.getFuel().getName());
		assertEquals("C3H8", reac.getFuel().getChemFormula());
		// The reaction's fuel must be the same object as the species in the list.
		assertSame(reac.getFuel(), pyMod.getExSpecList().get("MY_FUEL"));
		assertEquals(0.1, reac.getSootYield(), 1e-12);
		assertEquals(0.02, reac.getCOYield(), 1e-12);
	}

	// --- model building, as the editors do it ---

	private void exec(thunderheadeng.util.Task task) {
		pyMod.getTaskManager().exec(task, "Edit");
	}

	private Material material(String name, double conductivity, double density, double specHeat) {
		Material mat = new Material(name, new SolidPyrolysis(), new ThermalProps(
				new IHeatBasedValue.Constant(SIUS.newud(conductivity, UnitSystem.CONDUCTIVITY)), SIUS.newud(density, UnitSystem.DENSITY),
				new IHeatBasedValue.Constant(SIUS.newud(specHeat, UnitSystem.SPEC_HEAT)), 0.9,
				SIUS.newud(50000, UnitSystem.ABSORPTION_COEFFICIENT)));
		exec(new AddTask<Material>(pyMod.getMaterialMgr(), mat));
		return mat;
	}

	/** A layer of one material, or of materials and mass fractions (mat, frac, mat, ...; the last takes the rest). */
	private static SurfLayer layer(UnitDouble thickness, Object... matsAndFracs) {
		List<SurfComponent> comps = new ArrayList<>();
		// Fraction still unassigned in this layer; the last material takes whatever is left.
		double left = 1;
		for (int m = 0; m < matsAndFracs.length; m += 2) {
			// Fractions must be passed as Double (0.6, not an int), or the cast throws. With
			// (gypsum, 0.6, wood), wood gets 1 − 0.6 = 0.4; one material alone gets 1.
			double frac = m + 1 < matsAndFracs.length ? (Double) matsAndFracs[m + 1] : left;
			comps.add(new SurfComponent(frac, (Material) matsAndFracs[m]));
			left -= frac;
		}
		return new SurfLayer(thickness, comps);
	}

	private Surface layered(String name, SurfLayer... layers) {
		Surface surf = new Surface(name);
		SurfComposition comp = new SurfComposition(SurfComposition.TEMP_RAMP_INTERNAL.getDefault(), Backing.newDefault(), null,
				List.of(layers));
		surf.setSurfDesc(new LayeredSurfDesc(IGeometry.DEFAULT, new Fuel.MaterialReac(), comp, null, null, false, null,
				TempRegulation.defaultCalcTempTR()));
		exec(new AddTask<Surface>(pyMod.getSurfaceMgr(), surf));
		return surf;
	}

	/** A burner; with a ramp-up time, the heat release ramps linearly from 0 to full over it. */
	private Surface burner(String name, double hrrpua, UnitDouble rampUp) {
		// A null ramp-up gives the default time function; otherwise a two-point ramp from (0 s, 0)
		// to (rampUp, 1).
		TimeFunction func = rampUp == null ? TimeFunction.newDefault() : new TimeFunction.Custom(new Ramp(List.of(
				new Ramp.Entry(new UnitDouble(0, SI.SECOND), SIUS.newud(0, UnitSystem.UNITLESS)),
				new Ramp.Entry(rampUp, SIUS.newud(1, UnitSystem.UNITLESS))), RampInputs.TIME, UnitSystem.UNITLESS));
		Surface surf = new Surface(name);
		// The extinction coefficient is taken from a fresh HeatRelease's default.
		surf.setSurfDesc(new BurnerSurfDesc(new HeatRelease(new HeatRelease.HRRType(new UnitDouble(hrrpua, KW_M2), func),
				new HeatRelease().d_extingCoeff), null, new SpecInjList(), TempRegulation.newDefault(), IGeometry.DEFAULT));
		exec(new AddTask<Surface>(pyMod.getSurfaceMgr(), surf));
		return surf;
	}

	private ExSpec species(String name, String formula) {
		ExSpec spec = new ExSpec(name, ExSpec.TYPE_PRIMITIVE);
		spec.setChemFormula(formula);
		exec(new AddTask<ExSpec>(pyMod.getExSpecList(), spec));
		return spec;
	}

	private Reaction simpleReaction(String name, ExSpec fuel, double soot, double co) {
		Reaction reac = new Reaction(name, false, Reaction.ReacType.SIMPLE);
		reac.setFuel(fuel);
		reac.setSootYield(soot);
		reac.setCOYield(co);
		exec(new AddTask<Reaction>(pyMod.getReactions(), reac));
		// Added and then made active; only active reactions show up in getActiveReactions after
		// import.
		exec(pyMod.getReactions().taskSetActiveReaction(reac));
		return reac;
	}

	/** One obstruction per surface, so that the surfaces are in use. */
	private void use(Surface... surfs) {
		List<IPyroObject> obsts = new ArrayList<>();
		// Obstruction m spans x from m to m + 1, so two surfaces give boxes 0..1 and 1..2 that do
		// not overlap.
		for (int m = 0; m < surfs.length; ++m)
			obsts.add(new Obstruction("Obst" + m, GeomNodeUtil.newNode(new AABoxGeom(new Point3d(m, 0, 0), new Point3d(m + 1, 1, 1))),
					new Surface[] { surfs[m] }));
		exec(new AddTask<IPyroObject>(pyMod.getObstructions(), obsts.toArray(new IPyroObject[0])));
	}

	private static UnitDouble constant(IHeatBasedValue val) {
		return assertInstanceOf(IHeatBasedValue.Constant.class, val).value;
	}

	// --- output reading ---

	private File exportFile() throws Exception {
		File file = dir.resolve("model.fds").toFile();
		assertTrue(app.writeFDSFile(file, true, FDSRenderer.RENDER_ORIGIN.DEFAULT));
		return file;
	}

	/** The FDS text with each multi-line record joined onto one line. */
	private String export() throws Exception {
		return Files.readString(exportFile().toPath()).replaceAll(",\\s*\\n\\s*", ", ");
	}

	private static List<String> records(String fds, String type) {
		// Works only on joined text, where each record is one line; the trailing space keeps
		// "&SURF" from matching a longer record name.
		return fds.lines().filter(l -> l.startsWith("&" + type + " ")).collect(Collectors.toList());
	}

	private static List<String> ids(String fds, String type) {
		return records(fds, type).stream().map(r -> str(r, "ID")).sorted().collect(Collectors.toList());
	}

	private static String record(String fds, String type, String id) {
		// Assumes ID is the first field of a record.
		List<String> recs = records(fds, type).stream().filter(r -> r.startsWith("&" + type + " ID='" + id + "'"))
				.collect(Collectors.toList());
		// Exactly one record must match: a missing or duplicated ID fails here.
		assertEquals(1, recs.size(), type + " " + id + " in\n" + fds);
		return recs.get(0);
	}

	private static String str(String rec, String key) {
		// The preceding space or comma keeps "ID" from matching inside PROP_ID or MATL_ID.
		Matcher m = Pattern.compile("[ ,]" + Pattern.quote(key) + "='([^']*)'").matcher(rec);
		assertTrue(m.find(), key + " in " + rec);
		return m.group(1);
	}

	private static double num(String rec, String key) {
		double[] vals = nums(rec, key);
		assertEquals(1, vals.length, key + " in " + rec);
		return vals[0];
	}

	/** The numbers of a field, e.g. THICKNESS(1:2)=0.0127,0.1 */
	private static double[] nums(String rec, String key) {
		// Takes a comma-separated list of numbers, E notation included, ending at a comma or '/';
		// the quoted key lets "(1:2)" match literally.
		Matcher m = Pattern.compile("[ ,]" + Pattern.quote(key) + "=([-+0-9.Ee]+(?:,[-+0-9.Ee]+)*)(?:,|/)").matcher(rec);
		assertTrue(m.find(), key + " in " + rec);
		return Arrays.stream(m.group(1).split(",")).mapToDouble(Double::parseDouble).toArray();
	}
}
