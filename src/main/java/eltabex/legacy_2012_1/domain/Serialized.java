package eltabex.legacy_2012_1.domain;

import java.io.Serializable;
import java.lang.reflect.Field;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager;
import eltabex.legacy_2012_1.domain.controls.ControlMgr;
import eltabex.legacy_2012_1.domain.devices.DeviceManager;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModelMgr;
import eltabex.legacy_2012_1.domain.evac.CorrList;
import eltabex.legacy_2012_1.domain.evac.DoorList;
import eltabex.legacy_2012_1.domain.evac.EntrList;
import eltabex.legacy_2012_1.domain.evac.EvacList;
import eltabex.legacy_2012_1.domain.evac.EvhoList;
import eltabex.legacy_2012_1.domain.evac.EvssList;
import eltabex.legacy_2012_1.domain.evac.ExitList;
import eltabex.legacy_2012_1.domain.evac.PersList;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.domain.hvac.HvacList;
import eltabex.legacy_2012_1.domain.output.Boundaries;
import eltabex.legacy_2012_1.domain.output.IsosurfaceMgr;
import eltabex.legacy_2012_1.domain.output.Plot3d;
import eltabex.legacy_2012_1.domain.output.ProfList;
import eltabex.legacy_2012_1.domain.output.SliceList;
import eltabex.legacy_2012_1.domain.output.StatisticMgr;
import eltabex.legacy_2012_1.domain.particle.ParticleList;
import eltabex.legacy_2012_1.domain.rasterization.RasterizationOptions;
import eltabex.legacy_2012_1.domain.reaction.ReactionList;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.domain.zones.LeakMgr;
import eltabex.legacy_2012_1.domain.zones.ZoneMgr;
import eltabex.legacy_2012_1.thunderheadeng.gui.IDomainObject;

/**
 * Model state that is written out as one object. Every public field is non-null except
 * clusterOptions.
 */
public class Serialized implements Serializable {
	static final long serialVersionUID = 1L;

	public SimParams simParams;
	public ModelComposite obstructions;
	public GridList grids;
	public ZoneMgr zones;
	public LeakMgr zoneLeaks;
	public FloorManager floors;
	public ParticleList particles;
	public MaterialManager matmgr;
	public SurfaceManager surfmgr;
	public ReactionList reactions;
	public ExSpecList exSpecs;
	public HvacList hvacSystem;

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

	public ControlMgr controls;

	// Link (aka Trigger) Models
	public HeatLinkModelMgr heatLinkModels;
	public SmokeLinkModelMgr smokeLinkModels;
	public SprinklerLinkModelMgr sprkLinkModels;
	public SprayModelMgr sprayModels;

	// devices (monitors, sprays, sprinklers, et cetera)
	public DeviceManager devices;

	public Boundaries boundaryOutput;
	public IsosurfaceMgr isosurfaces;
	public Plot3d plot3d;
	public SliceList slices;
	public ProfList profs;
	public StatisticMgr msrStats;

	public TextureDB textures;

	public RasterizationOptions rastProps;

	public String unprocessedRecords;

	public FDSRun lastFDSRun;

	/** May be null. */
	public FDSClusterOptions clusterOptions;

	public ResultsArchive resultsArchive;

	public boolean d_protect;
	/** Hash of the password that protects the model. */
	public byte[] d_protectPassHash;

	/**
	 * Every field is assigned here; the flag only controls whether the default list items are
	 * added.
	 */
	public Serialized(boolean initDefaults) {
		obstructions = new ModelComposite();
		grids = new GridList();

		zones = new ZoneMgr();
		// The outer zone and the predefined surfaces are added even when initDefaults is false.
		zones.addDefaults();
		zoneLeaks = new LeakMgr();
		floors = new FloorManager();
		particles = new ParticleList();
		matmgr = new MaterialManager();
		surfmgr = new SurfaceManager();
		surfmgr.addPredefined();
		reactions = new ReactionList();
		exSpecs = new ExSpecList();
		hvacSystem = new HvacList();

		enableFdsEvac = false;
		perss = new PersList();
		exits = new ExitList();
		evacs = new EvacList();
		entrs = new EntrList();
		evhos = new EvhoList();
		corrs = new CorrList();
		evsss = new EvssList();
		doors = new DoorList();

		controls = new ControlMgr();

		heatLinkModels = new HeatLinkModelMgr();
		smokeLinkModels = new SmokeLinkModelMgr();
		sprkLinkModels = new SprinklerLinkModelMgr();
		sprayModels = new SprayModelMgr();

		devices = new DeviceManager();

		boundaryOutput = new Boundaries();
		isosurfaces = new IsosurfaceMgr();
		plot3d = new Plot3d();
		slices = new SliceList();
		profs = new ProfList();
		msrStats = new StatisticMgr();

		textures = new TextureDB();
		rastProps = new RasterizationOptions();

		// Built after surfmgr and its predefined surfaces, which SimParams refers to.
		simParams = new SimParams(surfmgr);

		// Empty rather than null, which keeps the non-null rule for public fields.
		unprocessedRecords = "";
		lastFDSRun = new FDSRun();
		clusterOptions = null;
		resultsArchive = new ResultsArchive();

		d_protect = false;
		// An empty array, not null, so readers of the hash never need a null check.
		d_protectPassHash = new byte[0];

		if (initDefaults) {
			initDefaults();
		}
	}

	/**
	 * Adds the default items (heat and smoke link models, floors) to the managers.
	 */
	public void initDefaults() {
		heatLinkModels.addDefaults();
		smokeLinkModels.addDefaults();
		floors.addDefaults();
	}

	/** Sets the given domain on all model objects held here (null detaches them). */
	@SuppressWarnings("unchecked")
	public void setDomain(PyroMod domain) {
		try {
			// getFields returns only public fields, so a model part gets the domain here only if
			// it is held in a public field.
			for (Field field : Serialized.class.getFields()) {
				final Object o = field.get(this);
				// IPyroObject is checked first because it also takes a parent, and the domain
				// itself is passed as that parent. A null field, such as clusterOptions, fails
				// both checks and is skipped.
				if (o instanceof IPyroObject)
					((IPyroObject) o).setDomain(domain, domain);
				else if (o instanceof IDomainObject)
					((IDomainObject<PyroMod>) o).setDomain(domain);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			assert false;
		}
	}
}
