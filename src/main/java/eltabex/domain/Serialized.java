/*
 * Holds an entire project model as one serializable object: for each kind of domain object there
 * is a list or manager, and for most kinds also a NameGenerator. The constructor builds every
 * manager, with zones and surfaces getting their built-in entries right away, and can then call
 * initDefaults to add the remaining default items. initNewFields repairs instances whose fields
 * are null, such as after deserialization, where fields absent from the stream come back null, by
 * copying values from a freshly built instance. generateNamesDB hands the generators to a
 * PyroNamesDB keyed by domain class. setDomain pushes a PyroMod into every public field that can
 * take one.
 */
package eltabex.domain;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroNamesDB;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.IEvacObj;
import eltabex.domain.evac.PersList;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.HvacDuctOutput;
import eltabex.domain.output.HvacNodeOutput;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.scenario.Scenario;
import eltabex.domain.scenario.ScenarioList;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMgr;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.NameGenerator;

public class Serialized implements Serializable {
	
	/**
	 * Marks fields that may legitimately stay null. It has RUNTIME retention so that
	 * isAnnotationPresent in initNewFields can see it, which makes the non-forced pass leave such
	 * fields alone.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Nullable { }
	
	static final long serialVersionUID = 1L;
    
	public SimParams simParams;
	public ScenarioList scenarios;
	public NameGenerator scenarioNames;

	public final NameGenerator groupNames;
    public ModelComposite obstructions;
    public final NameGenerator ventNames;
    public final NameGenerator obstNames;
    public final NameGenerator holeNames;
    public final NameGenerator initRegionNames;
    public final NameGenerator partCloudNames;
    public GridList grids;
    public final NameGenerator gridNames;
    public ZoneMgr zones;
    public final NameGenerator zoneNames;
    public FloorManager floors;
    public ParticleList particles;
    public final NameGenerator partNames;
    public MaterialManager matmgr;
    public final NameGenerator matNames;
    public SurfaceManager surfmgr;
    public final NameGenerator modelCheckNames;
    public ModelCheckManager modelCheckManager;
    public final NameGenerator surfNames;
    public ReactionList reactions;
    public final NameGenerator reacNames;
    
    public ExSpecList exSpecs;
    public final NameGenerator specNames;
    
    public HvacList hvacSystem;
    public final NameGenerator hvacDuctNames;
	public final NameGenerator hvacNodeNames;
    public final NameGenerator hvacFanNames;
	public final NameGenerator hvacFilterNames;
	public final NameGenerator hvacAircoilNames;
	public final NameGenerator hvacLeakNames;
    
    public BridgeList bridges;
    
    // Evacuation System
    public boolean enableFdsEvac;
    public PersList perss; 
    public ExitList exits; 
    public EvacList evacs;
    public EntrList entrs;
    public EvhoList evhos;
    public CorrList corrs;
    public EvssList evsss;
    public DoorList doors;
    public final NameGenerator evacNames;

    public ControlMgr controls; 
    public final NameGenerator ctrlNames;
    
    // Link (aka Trigger) Models
    public HeatLinkModelMgr heatLinkModels;
    public final NameGenerator heatLinkModelNames;
    public SmokeLinkModelMgr smokeLinkModels;
    public final NameGenerator smokeLinkModelNames;
    public SprinklerLinkModelMgr sprkLinkModels;
    public final NameGenerator sprkLinkModelNames;
    public SprayModelMgr sprayModels;
    public final NameGenerator sprayModelNames;
    
    // devices (monitors, sprays, sprinklers, et cetera)
    public DeviceManager devices;
    public final NameGenerator devcNames;

    public Boundaries boundaryOutput;
    public IsosurfaceMgr isosurfaces;
    public Plot3d plot3d;
    
    // HVAC output quantities.
    public HvacNodeOutput hvacNodeOut;
    public HvacDuctOutput hvacDuctOut;
    
    public SliceList slices;
    public Slice3dList slices3d;
    public final NameGenerator slice3dNames;
    public final NameGenerator sliceNames;
    
    public ProfList profs;
    public final NameGenerator profNames;
    
    public StatisticMgr msrStats;
    public final NameGenerator msrStatNames;
    
    public MaterialDB appearances;
    public final NameGenerator appearanceNames;
    
    public ViewMgr views;
    public final NameGenerator viewNames;
    
    /**
     * This initializer runs before the constructor body, so rastProps is set even though the
     * constructor never assigns it.
     */
    public RasterizationOptions rastProps = new RasterizationOptions();
    
    public String unprocessedRecords;
    
    public FDSRun lastFDSRun;

    /**
     * This is the only field that initNewFields skips by default, and the only one setDomain lets
     * be null.
     */
    @Nullable
    public FDSClusterOptions clusterOptions;
    
    public ResultsArchive resultsArchive;
    
    public boolean d_protect;
    /** Hash of the password that protects the project. */
    public byte[] d_protectPassHash;

	/**
	 * When initDefaults is false, the managers are still created, but only zones and surfaces
	 * receive built-in entries; everything else stays empty.
	 */
	public Serialized(boolean initDefaults) {
		/*
		 * Initialize NameGenerators and managers for all fields.
		 */
		groupNames = new NameGenerator( Intl.intl("Group"), 2, true);
		obstructions = new ModelComposite(Intl.intl("Model"));
		ventNames = new NameGenerator(Intl.intl("Vent"));
		obstNames = new NameGenerator(Intl.intl("Obstruction"), 4, true);
		holeNames = new NameGenerator(Intl.intl("Hole"), 2, true);
		initRegionNames = new NameGenerator(Intl.intl("Init Region"), 2, true);
		partCloudNames = new NameGenerator(Intl.intl("Part Cloud"), 2, true);

		/*
		 * Create the mesh (grid) manager.
		 */
		grids = new GridList();
		gridNames = new NameGenerator(Intl.intl("Mesh"));

		zones = new ZoneMgr();
		// Zones get their defaults here, whatever the flag, so that zones always start populated.
		zones.addDefaults();
		zoneNames = new NameGenerator(Intl.intl("Zone"));
		floors = new FloorManager();

		particles = new ParticleList();
		partNames = new NameGenerator(Intl.intl("Particle"));

		matmgr = new MaterialManager();
		matNames = new NameGenerator(Intl.intl("Material"));

		surfmgr = new SurfaceManager();
		// Predefined surfaces must exist before SimParams is built from surfmgr further down.
		surfmgr.addPredefined();
		surfNames = new NameGenerator(Intl.intl("Surface"));

		modelCheckManager = new ModelCheckManager();
		modelCheckNames = new NameGenerator(Intl.intl("Model Check"));

		reactions = new ReactionList();
		reacNames = new NameGenerator(Intl.intl("Reaction"), 1, false);

		exSpecs = new ExSpecList();
		specNames = new NameGenerator(Intl.intl("Species"));

		hvacSystem = new HvacList();
		hvacDuctNames = new NameGenerator(Intl.intl("Duct"));
		hvacNodeNames = new NameGenerator(Intl.intl("Node"));
		hvacAircoilNames = new NameGenerator(Intl.intl("Aircoil"));
		hvacFanNames = new NameGenerator(Intl.intl("Fan"));
		hvacFilterNames = new NameGenerator(Intl.intl("Filter"));
		hvacLeakNames = new NameGenerator(Intl.intl("Leak"));

		bridges = new BridgeList();

		// Evacuation system
		enableFdsEvac = false;

		perss = new PersList();
		exits = new ExitList();
		evacs = new EvacList();
		entrs = new EntrList();
		evhos = new EvhoList();
		corrs = new CorrList();
		evsss = new EvssList();
		doors = new DoorList();

		evacNames = new NameGenerator(Intl.intl("Evac"));

		heatLinkModels = new HeatLinkModelMgr();
		heatLinkModelNames = new NameGenerator(Intl.intl("HDMod"));
		smokeLinkModels = new SmokeLinkModelMgr();
		smokeLinkModelNames = new NameGenerator(Intl.intl("SDMod"));
		sprkLinkModels = new SprinklerLinkModelMgr();
		sprkLinkModelNames = new NameGenerator(Intl.intl("SLINKMod"));
		sprayModels = new SprayModelMgr();
		sprayModelNames = new NameGenerator(Intl.intl("SprayMod"));

		devices = new DeviceManager();
		devcNames = new NameGenerator(Intl.intl("Device"));

		controls = new ControlMgr();
		ctrlNames = new NameGenerator(Intl.intl("Control"));

		boundaryOutput = new Boundaries();
		isosurfaces = new IsosurfaceMgr();

		slices = new SliceList();
		slices3d = new Slice3dList();
		sliceNames = new NameGenerator(Intl.intl("Slice2D"));
		slice3dNames = new NameGenerator(Intl.intl("Slice3D"));
		plot3d = new Plot3d();

		hvacNodeOut = new HvacNodeOutput();
		hvacDuctOut = new HvacDuctOutput();

		profs = new ProfList();
		profNames = new NameGenerator(Intl.intl("Profile"));
		msrStats = new StatisticMgr();
		msrStatNames = new NameGenerator(Intl.intl("Statistic"));
		views = new ViewMgr();
		viewNames = new NameGenerator(Intl.intl("View"));

		// This must come after surfmgr is assigned, because SimParams receives the surface manager
		// itself.
		simParams = new SimParams(surfmgr);
		scenarios = new ScenarioList();
		scenarioNames = new NameGenerator(Intl.intl("Scenario"));

		appearances = new MaterialDB();
		appearanceNames = new NameGenerator(Intl.intl("Appearance"), 2, true);
		
		unprocessedRecords = "";

		lastFDSRun = new FDSRun();
		// Left null on purpose, matching the Nullable marking on the field.
		clusterOptions = null;
		resultsArchive = new ResultsArchive();
		
		d_protect = false;
		d_protectPassHash = new byte[0];

		/*
		 * Add default list items.
		 */
		if (initDefaults) {
			// Runs only after every manager above is non-null, because the defaults reference
			// several of them.
			initDefaults();
		}
	}
	
	/** 
	 * Fills null fields with the values of a default instance, or, when field
	 * names are given, forces those fields to their default values.
	 */
	public void initNewFields(boolean includeDefaults, String ... fieldNames) {
		// A one-element array works as a mutable holder that the lambda can write to. This way the
		// default instance is built lazily, at most once per call, and not at all if no field
		// needs it.
		Serialized[] def = new Serialized[] { null };
		Supplier<Serialized> defser = () -> {
			if(def[0] == null)
				def[0] = new Serialized(includeDefaults);
			
			return def[0];
		};
		
		// define what will be done to the field
		BiConsumer<Field, Boolean> fieldInit = (field,forceInit) -> {
			
			// just skip if it is a static or transient field
			if(Modifier.isStatic(field.getModifiers()) ||
			   Modifier.isTransient(field.getModifiers())) return;
			
			// if it is force-init'd, then we ignore if it is annotated as,
			// nullable. Otherwise we skip initialization of nullable
			// classes.
			if(!forceInit && field.isAnnotationPresent(Nullable.class))
				return;
			
			try {
				// Any access flag that was changed is put back in the finally block, so the Field
				// object is left as it was found.
				boolean accessible = field.isAccessible();
				if(!accessible) field.setAccessible(true);
				// In the non-forced case a non-null value is kept and returns early, so only null
				// fields take the default.
				try {
					// we check only if this is not a force-init.
					if(!forceInit && field.get(this) != null) return;
					System.out.println("Initializing Serialized." + field.getName());
					// The object is copied by reference from the default instance. Whether that
					// instance was built with includeDefaults decides, for example, whether a
					// replaced views manager holds the default views or is empty. Final fields can
					// be written here because setAccessible(true) permits reflective writes to
					// final instance fields.
					field.set(this,field.get(defser.get()));
				} finally {
					if(!accessible) field.setAccessible(false);
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		};
		
		// With no names given, every declared field is checked unforced: static and transient
		// fields are skipped, Nullable ones are skipped, and only nulls get filled.
		if(fieldNames.length == 0) {
			// run a sanity check that all member fields are initialized appropriately
			for(Field field : Serialized.class.getDeclaredFields())
				fieldInit.accept(field,false);
		} else {
			// Named fields are forced to their defaults even when they are non-null or Nullable. A
			// name that does not match a field throws inside getDeclaredField; it is printed and
			// the loop moves on to the next name. For example, "views" replaces the current
			// ViewMgr outright.
			for(String fname : fieldNames)
				try {
					Field field = Serialized.class.getDeclaredField(fname);
					fieldInit.accept(field, true);
				} catch(Throwable t) {
					t.printStackTrace();
				}
		}
	}
	
	/**
	 * Each call builds a new PyroNamesDB and pairs each domain class with its generator.
	 * Interfaces such as IObstruction, IDevice and IEvacObj make one generator cover every
	 * implementing type.
	 */
	public PyroNamesDB generateNamesDB() {
		// Add all the NameGenerators to the PyroNamesDB.
		PyroNamesDB db = new PyroNamesDB();
		db.registerType(Composite.class, groupNames);
		db.registerType(Vent.class, ventNames);
		db.registerType(IObstruction.class, obstNames);
		db.registerType(IHole.class, holeNames);
		db.registerType(PartCloud.class, partCloudNames);
		db.registerType(InitRegion.class, initRegionNames);
		db.registerType(Grid.class, gridNames);
		db.registerType(Zone.class, zoneNames);
		db.registerType(Particle.class, partNames);
		db.registerType(Material.class, matNames);
		db.registerType(Surface.class, surfNames);
		db.registerType(Reaction.class, reacNames);
		db.registerType(ExSpec.class, specNames);
		db.registerType(HvacDuct.class, hvacDuctNames);
		db.registerType(HvacNode.class, hvacNodeNames);
		db.registerType(HvacFan.class, hvacFanNames);
		db.registerType(HvacFilter.class, hvacFilterNames);
		db.registerType(HvacAircoil.class, hvacAircoilNames);
		db.registerType(HvacLeak.class, hvacLeakNames);
		db.registerType(ModelCheck.class, modelCheckNames);
		db.registerType(IEvacObj.class, evacNames);
		db.registerType(ControlBridge.class, ctrlNames);
		db.registerType(HeatLinkModel.class, heatLinkModelNames);
		db.registerType(SmokeLinkModel.class, smokeLinkModelNames);
		db.registerType(SprinklerLinkModel.class, sprkLinkModelNames);
		db.registerType(SprayModel.class, sprayModelNames);
		db.registerType(IDevice.class, devcNames);
		db.registerType(View.class, viewNames);
		db.registerType(PlanarSlice.class, sliceNames);
		db.registerType(VolumeSlice.class, slice3dNames);
		db.registerType(ProfRec.class, profNames);
		db.registerType(IMeasurementStat.class, msrStatNames);
		// This is fully qualified because the imported Material refers to the boundary-condition
		// material class, a different type that uses matNames.
		db.registerType(eltabex.domain.appearance.Material.class, appearanceNames);
		db.registerType(Scenario.class, scenarioNames);

		return db;
	}
	
	/**
	 * The order matters: exSpecs must be filled before particles, which take it as input, and
	 * particles before sprayModels, which take particles. Calling this twice calls every
	 * addDefaults twice.
	 */
	public void initDefaults() {
		heatLinkModels.addDefaults();
		smokeLinkModels.addDefaults();
		sprkLinkModels.addDefaults();
		floors.addDefaults();

		exSpecs.addDefaults();
		particles.addDefaults(exSpecs);
		sprayModels.addDefaults(particles);
		
		views.addDefaults();
		scenarios.addDefaults();
	}

    /** Convenience method for setting all IPyroObjects to suggested domain. */
	public void setDomain(PyroMod domain) {
		// Use reflection to execute setDomain on all 
		// IPyroObject fields.
		try {
			// getFields returns only public fields, so serialVersionUID, which is package-private,
			// is not visited.
			for(Field field : Serialized.class.getFields()) {
				Object o = field.get(this);

				if(!field.getName().equals("clusterOptions")) {
					if(o == null) { System.out.println("ZOOM"); field.get(this); }
				}
				// With assertions enabled, a null field other than clusterOptions fails with that
				// field's name.
				assert field.getName().equals("clusterOptions") || o != null :
					"Someone forgot to initialize Serialized." + field.getName();
					
				// IPyroObject is tested first, so an object that implements both interfaces gets
				// only the two-argument call, with domain passed twice.
				if(o instanceof IPyroObject)
					((IPyroObject)o).setDomain(domain,domain);
				else if(o instanceof IDomainObject)
					((IDomainObject)o).setDomain(domain);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			assert false;
		}
	}
}
