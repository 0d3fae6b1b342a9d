/*
 * Maps each model object class to the entry point that controls how that object appears and
 * behaves in the tree view: its label, icon, font, children, parent, rename and delete rules,
 * paste conflicts and drag-and-drop. The static block registers one entry point per domain class,
 * and the two ep lookups resolve any object or class to one of them, caching each answer in the
 * shared map. CompositeEP carries the shared group behaviour (visibility, name-keyed conflicts,
 * undoable paste and reorder), and most manager entry points extend it. A single ResultsNode
 * instance forms a synthetic Results branch: the root lists it as a child, and the statistics and
 * slice managers report it as their parent.
 */
package eltabex.legacy_2012_1.treeview;

import java.awt.Font;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import eltabex.Intl;
import eltabex.gui.PyroGuiUtil;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.ExSpecList;
import eltabex.legacy_2012_1.domain.Floor;
import eltabex.legacy_2012_1.domain.FloorManager;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.GridList;
import eltabex.legacy_2012_1.domain.Hierarchy;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.SimParams;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager;
import eltabex.legacy_2012_1.domain.controls.ControlBridge;
import eltabex.legacy_2012_1.domain.controls.ControlMgr;
import eltabex.legacy_2012_1.domain.dependencies.DepSnapshot;
import eltabex.legacy_2012_1.domain.dependencies.DepUtil;
import eltabex.legacy_2012_1.domain.dependencies.Dependency;
import eltabex.legacy_2012_1.domain.devices.DeviceManager;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.measurers.Clock;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModelMgr;
import eltabex.legacy_2012_1.domain.evac.Corr;
import eltabex.legacy_2012_1.domain.evac.CorrList;
import eltabex.legacy_2012_1.domain.evac.Door;
import eltabex.legacy_2012_1.domain.evac.DoorList;
import eltabex.legacy_2012_1.domain.evac.Entr;
import eltabex.legacy_2012_1.domain.evac.EntrList;
import eltabex.legacy_2012_1.domain.evac.Evac;
import eltabex.legacy_2012_1.domain.evac.EvacList;
import eltabex.legacy_2012_1.domain.evac.Evho;
import eltabex.legacy_2012_1.domain.evac.EvhoList;
import eltabex.legacy_2012_1.domain.evac.Evss;
import eltabex.legacy_2012_1.domain.evac.EvssList;
import eltabex.legacy_2012_1.domain.evac.Exit;
import eltabex.legacy_2012_1.domain.evac.ExitList;
import eltabex.legacy_2012_1.domain.evac.Pers;
import eltabex.legacy_2012_1.domain.evac.PersList;
import eltabex.legacy_2012_1.domain.geom.IHole;
import eltabex.legacy_2012_1.domain.geom.IModelObj;
import eltabex.legacy_2012_1.domain.geom.IObstruction;
import eltabex.legacy_2012_1.domain.geom.InitRegion;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.domain.geom.PartCloud;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.legacy_2012_1.domain.hvac.HvacComponent;
import eltabex.legacy_2012_1.domain.hvac.HvacList;
import eltabex.legacy_2012_1.domain.output.IMeasurementStat;
import eltabex.legacy_2012_1.domain.output.Isosurface;
import eltabex.legacy_2012_1.domain.output.IsosurfaceMgr;
import eltabex.legacy_2012_1.domain.output.PlanarSlice;
import eltabex.legacy_2012_1.domain.output.Plot3d;
import eltabex.legacy_2012_1.domain.output.ProfList;
import eltabex.legacy_2012_1.domain.output.ProfRec;
import eltabex.legacy_2012_1.domain.output.Slice;
import eltabex.legacy_2012_1.domain.output.SliceList;
import eltabex.legacy_2012_1.domain.output.StatisticMgr;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.particle.ParticleList;
import eltabex.legacy_2012_1.domain.reaction.Reaction;
import eltabex.legacy_2012_1.domain.reaction.ReactionList;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.domain.tasks.AddTask;
import eltabex.legacy_2012_1.domain.tasks.AutoRenameTask;
import eltabex.legacy_2012_1.domain.tasks.ReorderObjectsTask;
import eltabex.legacy_2012_1.domain.tasks.Tasks;
import eltabex.legacy_2012_1.domain.zones.Leak;
import eltabex.legacy_2012_1.domain.zones.Zone;
import eltabex.legacy_2012_1.domain.zones.ZoneMgr;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.ExtrudedPoly;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IProxyGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.WallGeom;
import eltabex.legacy_2012_1.thunderheadeng.gui.DecoratedIcon;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Global;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.util.Util;

public class TVEntryPoints {
	/**
	 * Declared before the static block so it is already set when nested manager classes call
	 * newMgrIcon while the block runs; moving it below the block would leave it null during
	 * registration.
	 */
	private static final Icon s_mgrIcon = PyroGuiUtil.loadEltaBexIcon("manager8.png", 8);
	/**
	 * Serves as both the registry and the lookup cache: ep(Class) also stores its answers here
	 * under classes that were never registered.
	 */
	private static final Map<Class, TVEntryPoint> s_entryPoints = new HashMap();
	/**
	 * Fallback for any class with no matching registration, labelled with the plain category name
	 * "Object".
	 */
	private static final TVEntryPoint s_defEP = new TVEntryPoint(Intl.intl("Object"));
	/**
	 * Only ever compared by identity, so this one instance must be used wherever the Results
	 * branch is returned as a child or a parent.
	 */
	private static final ResultsNode RESULTS_NODE;

	/**
	 * An exact hit returns at once. On a miss the search is handed to theUtil.findObjectForClass
	 * over the registered entries, and if that finds nothing the default is used. The answer,
	 * including the default, is stored under the requested class, so each class pays for the
	 * search once and keeps that result afterwards.
	 */
	public static <T> TVEntryPoint<T> ep(Class<T> clazz) {
		TVEntryPoint<T> ep = s_entryPoints.get(clazz);
		if (ep == null) {
			ep = theUtil.findObjectForClass(s_entryPoints, clazz);
			if (ep == null) ep = s_defEP;
			s_entryPoints.put(clazz, ep);
		}
		return ep;
	}

	/**
	 * Returns null for a null object. Otherwise it resolves by the runtime class, so an instance
	 * of an unregistered subclass goes through the search in ep(Class).
	 */
	public static <T> TVEntryPoint<T> ep(T obj) {
		if (obj == null)
			return null;
		return ep((Class<T>) obj.getClass());
	}


	static {
		// Nested entry point classes are loaded here as they are constructed, and their static
		// icon fields call newMgrIcon, which reads s_mgrIcon. That field is declared above and is
		// already initialized.
		s_entryPoints.put(PyroMod.class, new RootEP());
		// Plain groups and geometry groups are not keyed by name, so CompositeEP.getConflict
		// returns null for their members. The named lists registered below pass true.
		s_entryPoints.put(Composite.class, new CompositeEP(null, false));
		s_entryPoints.put(MaterialManager.class, new MatlMgrEP());
		s_entryPoints.put(Material.class, new MatlEP());
		s_entryPoints.put(ReactionList.class, new ReacMgrEP());
		s_entryPoints.put(Reaction.class, new ReacEP());
		s_entryPoints.put(SurfaceManager.class, new SurfaceMgrEP());
		s_entryPoints.put(Surface.class, new SurfaceEP());
		s_entryPoints.put(DeviceManager.class, new DevcMgrEP());
		s_entryPoints.put(IDevice.class, new DevcEP());
		s_entryPoints.put(ControlMgr.class, new CtrlMgrEP());
		// Classes that need only a category label get a bare TVEntryPoint with no overrides.
		s_entryPoints.put(ControlBridge.class, new TVEntryPoint(Intl.intl("Control")));
		s_entryPoints.put(GridList.class, new GridMgrEP());
		s_entryPoints.put(Grid.class, new GridEP());
		s_entryPoints.put(ZoneMgr.class, new ZoneMgrEP());
		s_entryPoints.put(Zone.class, new ZoneEP());
		s_entryPoints.put(ModelComposite.class, new CompositeEP(PyroGuiUtil.loadEltaBexIcon("composite16_2.gif"), false));
		s_entryPoints.put(IModelObj.class, new ModelObjEP());
		s_entryPoints.put(SimParams.class, new SimParamsEP());
		s_entryPoints.put(Plot3d.class, new Plot3dEP());
		s_entryPoints.put(Leak.class, new LeakEP());
		s_entryPoints.put(ExSpecList.class, new ExSpecMgrEP());
		s_entryPoints.put(ExSpec.class, new TVEntryPoint(Intl.intl("Extra Species")));
		s_entryPoints.put(HvacList.class, new CompositeEP(null, true));
		s_entryPoints.put(HvacComponent.class, new TVEntryPoint(Intl.intl("HVAC Component")));
		s_entryPoints.put(ParticleList.class, new CompositeEP(null, true));
		s_entryPoints.put(Particle.class, new TVEntryPoint(Intl.intl("Particle")));
		s_entryPoints.put(HeatLinkModelMgr.class, new CompositeEP(null, true));
		s_entryPoints.put(HeatLinkModel.class, new TVEntryPoint(Intl.intl("Heat Detector Model")));
		s_entryPoints.put(SmokeLinkModelMgr.class, new CompositeEP(null, true));
		s_entryPoints.put(SmokeLinkModel.class, new TVEntryPoint(Intl.intl("Smoke Detector Model")));
		s_entryPoints.put(SprinklerLinkModelMgr.class, new CompositeEP(null, true));
		s_entryPoints.put(SprinklerLinkModel.class, new TVEntryPoint(Intl.intl("Sprinkler Link Model")));
		s_entryPoints.put(SprayModelMgr.class, new CompositeEP(null, true));
		s_entryPoints.put(SprayModel.class, new TVEntryPoint(Intl.intl("Spray Model")));
		s_entryPoints.put(CorrList.class, new CompositeEP(null, true));
		s_entryPoints.put(Corr.class, new TVEntryPoint(Intl.intl("Corridor")));
		s_entryPoints.put(DoorList.class, new CompositeEP(null, true));
		s_entryPoints.put(Door.class, new TVEntryPoint(Intl.intl("Door")));
		s_entryPoints.put(EntrList.class, new CompositeEP(null, true));
		s_entryPoints.put(Entr.class, new TVEntryPoint(Intl.intl("ENTR")));
		s_entryPoints.put(EvacList.class, new CompositeEP(null, true));
		s_entryPoints.put(Evac.class, new TVEntryPoint(Intl.intl("EVAC")));
		s_entryPoints.put(EvhoList.class, new CompositeEP(null, true));
		s_entryPoints.put(Evho.class, new TVEntryPoint(Intl.intl("EVHO")));
		s_entryPoints.put(EvssList.class, new CompositeEP(null, true));
		s_entryPoints.put(Evss.class, new TVEntryPoint(Intl.intl("EVSS")));
		s_entryPoints.put(ExitList.class, new CompositeEP(null, true));
		s_entryPoints.put(Exit.class, new TVEntryPoint(Intl.intl("Exit")));
		s_entryPoints.put(PersList.class, new CompositeEP(null, true));
		s_entryPoints.put(Pers.class, new TVEntryPoint(Intl.intl("PERS")));
		s_entryPoints.put(ResultsNode.class, new ResultsNodeEP());
		s_entryPoints.put(StatisticMgr.class, new StatMgrEP());
		s_entryPoints.put(IMeasurementStat.class, new StatisticEP());
		s_entryPoints.put(SliceList.class, new SliceMgrEP());
		s_entryPoints.put(Slice.class, new SliceEP());
		s_entryPoints.put(IsosurfaceMgr.class, new IsofMgrEP());
		s_entryPoints.put(Isosurface.class, new IsofEP());
		s_entryPoints.put(ProfList.class, new CompositeEP(null, true));
		s_entryPoints.put(ProfRec.class, new TVEntryPoint(Intl.intl("Material Profile")));
		s_entryPoints.put(FloorManager.class, new CompositeEP(null, true));
		s_entryPoints.put(Floor.class, new TVEntryPoint(Intl.intl("Floor")));

		// Assigned last because it is a static final field that is set in this block rather than
		// where it is declared.
		RESULTS_NODE = new ResultsNode();
	}

	public static class RootEP extends TVEntryPoint<PyroMod> {
		public RootEP() {
			// Root entry point for the model object itself.
			super(Intl.intl("EltaBex Model"));
		}

		@Override
		public String getName(PyroMod obj) {
			// The root node shows no object name of its own.
			return "";
		}

		@Override
		public boolean objectInModel(PyroMod md, PyroMod obj) {
			// Only the model instance passed in counts as being in that model.
			return obj == md;
		}

		@Override
		public boolean isLeaf(PyroMod md, PyroMod obj) {
			return false;
		}

		@Override
		public Collection<?> getTreeviewChildren(PyroMod md, PyroMod obj) {
			// The fixed top-level order of the tree, with the synthetic Results node placed
			// between controls and obstructions. Arrays.asList returns a fixed-size list.
			return Arrays.asList(obj.getGridManager(), obj.getZoneMgr(), obj.getReactions(),
				obj.getMaterialMgr(), obj.getSurfaceMgr(), obj.getDevices(), obj.getControls(),
				RESULTS_NODE, obj.getObstructions());
		}

		@Override
		public boolean isContainer(PyroMod md, PyroMod obj, Object child) {
			// Accepts a child when its class is the class of one of the model's members, or a
			// subclass of it. Non-IPyroObject children are always refused.
			if (!(child instanceof IPyroObject)) return false;
			for (IPyroObject member : obj.getMembers()) {
				if (member.getClass().isInstance(child))
					return true;
			}
			return false;
		}

		@Override
		public Object getConflict(PyroMod md, PyroMod categoryRoot, Object child) {
			// Plot3d and SimParams are single slots in the model, so a pasted one always conflicts
			// with the model's current object. Every other child reports no conflict at the root.
			if (child instanceof Plot3d) return md.getPlot3d();
			if (child instanceof SimParams) return md.getSimParams();
			return null;
		}

		@Override
		public Task paste(final PyroMod md, PyroMod pasteLoc, Object newObj, final Object existingObj, ConflictResolution cr, DepSnapshot deps) {
			// The asserts run only when assertions are enabled. Without them, other resolutions
			// still take the replacement path below.
			assert cr == ConflictResolution.OVERWRITE_EXISTING;
			if (newObj instanceof Plot3d) {
				// Swaps the model's single Plot3d reference from the existing object to the new
				// one through the setter, instead of adding a second record.
				return new AReplaceRefTask<Plot3d>(existingObj, newObj) {
					@Override
					protected void set(Plot3d obj) {
						md.setPL3DRecord(obj);
					}
				};
			} else if (newObj instanceof SimParams) {
				return new AReplaceRefTask<SimParams>(existingObj, newObj) {
					@Override
					protected void set(SimParams obj) {
						md.setSimParams(obj);
					}
				};
			} else {
				// Anything other than the two singletons is pasted by the base class behaviour.
				return super.paste(md, pasteLoc, newObj, existingObj, cr, deps);
			}
		}
	}

	public static class ReacMgrEP extends CompositeEP<ReactionList> {
		/**
		 * Overlays the manager marker on the reaction icon, so the list node and the individual
		 * reaction nodes differ.
		 */
		public static final Icon ICON_REACT = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("reaction16.gif"));

		public ReacMgrEP() {
			super(ICON_REACT, true);
		}
	}

	public static class ReacEP extends TVEntryPoint<Reaction> {
		private static Icon ICON = PyroGuiUtil.loadEltaBexIcon("reaction16.gif");

		public ReacEP() {
			super(ICON, Intl.intl("Reaction"));
		}

		@Override
		public Font getBaseFont(PyroMod md, Reaction obj) {
			// The active reaction is drawn bold and, through getDisplayName, gets an "(Active)"
			// suffix, so it stands out among its siblings.
			if (obj.isActive())
				return s_bold;
			else
				return super.getBaseFont(md, obj);
		}

		@Override
		public String getDisplayName(Reaction obj) {
			String name = super.getDisplayName(obj);
			if (obj.isActive())
				name = String.format(Intl.intl("%s (Active)"), name);
			return name;
		}
	}

	public static class SimParamsEP extends TVEntryPoint<SimParams> {
		public SimParamsEP() {
			super(Intl.intl("Simulation Parameters"));
		}

		@Override
		public String getName(SimParams obj) {
			// Shown under its category label instead of an object name.
			return getCategoryName();
		}

		@Override
		public boolean objectInModel(PyroMod md, SimParams obj) {
			// Identity check: a SimParams that is not the model's current instance is treated as
			// outside the model.
			return md.getSimParams() == obj;
		}

		/**
		 * Takes a composite location and no dependency snapshot. The task sets the new parameters
		 * on run and puts existingObj back on undo.
		 */
		public Task paste(final PyroMod md, Composite<? extends IPyroObject> location, final SimParams newObj, final SimParams existingObj, ConflictResolution cr) {
			return new AUndoableTask() {
				@Override
				public void run() {
					md.setSimParams(newObj);
				}

				@Override
				public void undo() {
					md.setSimParams(existingObj);
				}
			};
		}
	}

	public static class Plot3dEP extends TVEntryPoint<Plot3d> {
		public Plot3dEP() {
			super(Intl.intl("Plot3d Output"));
		}

		@Override
		public String getName(Plot3d obj) {
			// Shown under its category label, like SimParams.
			return getCategoryName();
		}

		@Override
		public boolean objectInModel(PyroMod md, Plot3d obj) {
			// Only the model's current Plot3d record counts as in the model.
			return md.getPlot3d() == obj;
		}

		/**
		 * Same run/undo swap as SimParamsEP.paste, applied to the model's Plot3d record.
		 */
		public Task paste(final PyroMod md, Composite<? extends IPyroObject> location, final Plot3d newObj, final Plot3d existingObj, ConflictResolution cr) {
			return new AUndoableTask() {
				@Override
				public void run() {
					md.setPL3DRecord(newObj);
				}

				@Override
				public void undo() {
					md.setPL3DRecord(existingObj);
				}
			};
		}
	}

	public static class MatlMgrEP extends CompositeEP<MaterialManager> {
		/**
		 * Materials share the surf.png base icon, with the manager marker added only for the list
		 * node.
		 */
		public static final Icon ICON_MATLDB = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("surf.png"));

		public MatlMgrEP() {
			super(ICON_MATLDB, true);
		}
	}

	public static class MatlEP extends TVEntryPoint<Material> {
		public static final Icon ICON = PyroGuiUtil.loadEltaBexIcon("surf.png");

		public MatlEP() {
			super(ICON, Intl.intl("Material"));
		}
	}

	public static class IsofMgrEP extends CompositeEP<IsosurfaceMgr> {
		public IsofMgrEP() {
			// Not keyed by name. Conflicts are instead found by equality in getConflict.
			super(null, false);
		}

		@Override
		public Object getConflict(PyroMod md, IsosurfaceMgr categoryRoot, Object child) {
			// Searches every isosurface in the model, not only those under categoryRoot, and
			// returns the first one equal to the pasted child, so a duplicate paste is matched to
			// an existing object.
			for (Isosurface existing : md.getIsofList().flatten()) {
				if (existing.equals(child))
					return existing;
			}
			return null;
		}
	}

	public static class IsofEP extends TVEntryPoint<Isosurface> {
		public IsofEP() {
			super(Intl.intl("Isosurface"));
		}

		@Override
		public String getName(Isosurface obj) {
			// Labelled by the description of the quantity the isosurface shows, not by a stored
			// name.
			return obj.getQuantity().getDescription();
		}
	}

	public static class LeakEP extends TVEntryPoint<Leak> {
		public LeakEP() {
			super(Intl.intl("Zone Leak"));
		}

		@Override
		public String getName(Leak obj) {
			// Built from both zone names and the formatted area. For example, zones "Z1" and "Z2"
			// give "Leak: Z1 -> Z2 (…)", with the area formatted by Global.format inside the
			// brackets.
			return String.format(Intl.intl("Leak: %s -> %s (%s)"),
				obj.zone1.getName(), obj.zone2.getName(), Global.format(obj.area));
		}
	}

	public static class SurfaceMgrEP extends CompositeEP<SurfaceManager> {
		public static final Icon ICON_SURFDB = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("surf2a.gif"));

		public SurfaceMgrEP() {
			super(ICON_SURFDB, true);
		}

		@Override
		public boolean canDelete(PyroMod md, SurfaceManager obj, Object child) {
			// Children that are not Surfaces may always be deleted. Surfaces may be deleted only
			// when they are not predefined.
			return !(child instanceof Surface) || !((Surface) child).isPredefined();
		}
	}

	public static class SurfaceEP extends TVEntryPoint<Surface> {
		public static final Icon DEF_ICON = PyroGuiUtil.loadEltaBexIcon("surf2a.gif");

		public SurfaceEP() {
			super(Intl.intl("Surface"));
		}

		@Override
		public Font getBaseFont(PyroMod md, Surface obj) {
			// The surface currently chosen as the default in the misc settings is drawn bold.
			if (obj == md.getSimParams().getMisc().getSurfDefault())
				return s_bold;
			return super.getBaseFont(md, obj);
		}

		@Override
		public boolean canRename(PyroMod md, Surface obj) {
			// Predefined surfaces keep their names.
			return !obj.isPredefined();
		}

		@Override
		public Icon getIcon(PyroMod md, Surface obj) {
			// Asks the surface for an icon at the same size as the default icon and falls back to
			// the default when it supplies none.
			Icon icon = obj.getIcon(DEF_ICON.getIconWidth(), DEF_ICON.getIconHeight());
			return icon == null ? DEF_ICON : icon;
		}
	}

	public static class DevcMgrEP extends CompositeEP<DeviceManager> {
		public static final Icon ICON_DEVICE = PyroGuiUtil.loadEltaBexIcon("sprk3.gif");

		public DevcMgrEP() {
			super(ICON_DEVICE, true);
		}

		@Override
		public Object getConflict(PyroMod md, DeviceManager categoryRoot, Object child) {
			// A clock device always conflicts with the single Clock.INSTANCE. The cast assumes
			// every pasted child here is an IPyroObject.
			if (Clock.isClock((IPyroObject) child))
				return Clock.INSTANCE;
			else
				return super.getConflict(md, categoryRoot, child);
		}
	}

	public static class DevcEP extends TVEntryPoint<IDevice> {
		public DevcEP() {
			super(Intl.intl("Device"));
		}

		@Override
		public Icon getIcon(PyroMod md, IDevice obj) {
			// Each device supplies its own icon.
			return obj.getIcon();
		}
	}

	public static class ExSpecMgrEP extends CompositeEP<ExSpecList> {
		public ExSpecMgrEP() {
			super(null, true);
		}

		@Override
		public Object getConflict(PyroMod md, ExSpecList categoryRoot, Object child) {
			// A mix-fraction-only species conflicts with the spec held in its mix-fraction spec.
			// Other species use the name-keyed lookup. The cast assumes the child is an ExSpec.
			if (((ExSpec) child).isMixFracOnly())
				return (((ExSpec) child).getMFSpec()).spec;
			else
				return super.getConflict(md, categoryRoot, child);
		}
	}

	public static class CtrlMgrEP extends CompositeEP<ControlMgr> {
		public static final Icon ICON = PyroGuiUtil.loadEltaBexIcon("or16.png");

		public CtrlMgrEP() {
			super(ICON, true);
		}
	}

	public static class GridMgrEP extends CompositeEP<GridList> {
		public static final Icon ICON_GRID = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("3dgrid_smooth16.gif"));

		public GridMgrEP() {
			super(ICON_GRID, true);
		}
	}

	public static class GridEP extends TVEntryPoint<Grid> {
		private static Icon ICON = PyroGuiUtil.loadEltaBexIcon("3dgrid_smooth16.gif");
		private static Icon ICON_EVAC = PyroGuiUtil.loadEltaBexIcon("3dgrid_evac16.gif");

		public GridEP() {
			super(Intl.intl("Mesh"));
		}

		@Override
		public Icon getIcon(PyroMod md, Grid obj) {
			// Evacuation meshes get their own icon so they can be told apart from ordinary meshes.
			return obj.getEvacuation() ? ICON_EVAC : ICON;
		}
	}

	public static class ZoneMgrEP extends CompositeEP<ZoneMgr> {
		public static final Icon ICON = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("zones16.png"));

		public ZoneMgrEP() {
			super(ICON, true);
		}

		@Override
		public boolean canDelete(PyroMod md, ZoneMgr obj, Object child) {
			// Unlike SurfaceMgrEP, anything that is not a Zone is refused here, and the outer zone
			// can never be deleted.
			return child instanceof Zone && !((Zone) child).isOuter();
		}
	}

	public static class ZoneEP extends TVEntryPoint<Zone> {
		public static final Icon ICON = PyroGuiUtil.loadEltaBexIcon("zones16.png");

		public ZoneEP() {
			super(ICON, Intl.intl("Zone"));
		}

		@Override
		public boolean canRename(PyroMod md, Zone obj) {
			// The outer zone keeps its name and is drawn bold.
			return !obj.isOuter();
		}

		@Override
		public Font getBaseFont(PyroMod md, Zone obj) {
			return obj.isOuter() ? s_bold : super.getBaseFont(md, obj);
		}
	}

	/**
	 * Shared behaviour for all group and manager nodes. d_isKeyedByName decides whether pasted
	 * members clash with existing ones by name.
	 */
	public static class CompositeEP<T extends Composite> extends TVEntryPoint<T> {
		private final boolean d_isKeyedByName;

		public CompositeEP(Icon icon, boolean keyedByName) {
			super(icon, Intl.intl("Group"));
			d_isKeyedByName = keyedByName;
		}

		@Override
		public boolean isVisible(PyroMod md, T obj) {
			// An empty group stays visible. A non-empty group is visible only if at least one
			// member is visible according to that member's own entry point. For example, a group
			// whose two members are both hidden is itself hidden, and nested groups are checked
			// recursively.
			if (obj.getMembers().isEmpty()) {
				return true;
			}

			for (Object child : obj.getMembers()) {
				if (ep(child).isVisible(md, child))
					return true;
			}
			return false;
		}

		@Override
		public boolean keysMembersByName(PyroMod md, T obj) {
			return d_isKeyedByName;
		}

		@Override
		public boolean isContainer(PyroMod md, T obj, Object child) {
			// Delegates to the composite's own accept check, so a group holds only the object
			// types it accepts.
			return child instanceof IPyroObject && obj.accept((IPyroObject) child);
		}

		@Override
		public boolean canDelete(PyroMod md, T obj, Object child) {
			return true;
		}

		@Override
		public Object getConflict(PyroMod md, T categoryRoot, Object child) {
			// Subgroups never conflict. Other members conflict with the category member of the
			// same name, and only when this category is keyed by name.
			if (!(child instanceof Composite) && keysMembersByName(md, categoryRoot))
				return categoryRoot.get(Util.getName((IPyroObject) child));
			else
				return null;
		}

		@Override
		public Task paste(final PyroMod md, final T pasteLoc, final Object newObj, final Object existingObj, ConflictResolution cr, DepSnapshot deps) {
			// Both asserts expect the new and existing objects to be members this location
			// accepts. They are checked only with assertions enabled.
			assert newObj instanceof IPyroObject && pasteLoc.accept((IPyroObject) newObj);
			assert existingObj == null || existingObj instanceof IPyroObject && pasteLoc.accept((IPyroObject) existingObj);

			// Without a conflict, the paste is a single add.
			if (existingObj == null) {
				return new AddTask(pasteLoc, (IPyroObject) newObj);
			} else {
				CompositeTask task = new CompositeTask(md);
				// For an overwrite, every dependent of the existing object is first redirected to
				// the new one, then the existing object is deleted. The add in both branches comes
				// last, so dependents are moved before the object they pointed to is removed.
				if (cr == ConflictResolution.OVERWRITE_EXISTING) {
					// remap all objects that depend on existing to point to new
					for (Dependency dep : deps.getDependents((IPyroObject) existingObj)) {
						task.addTask(DepUtil.getReplacementTask(deps, dep.source, (IPyroObject) existingObj, (IPyroObject) newObj));
					}
					// then delete existing
					task.addTask(Tasks.delete((IPyroObject) existingObj));
				} else {
					// For the other resolution, the new object is renamed within its own category
					// root, found through its own entry point, so that it no longer collides with
					// the existing name before it is added.
					Object catRoot = ep(newObj).getCategoryRoot(md, newObj);
					assert catRoot instanceof Composite;
					if (newObj instanceof INamed) {
						task.addTask(new AutoRenameTask((Composite) catRoot, (INamed) newObj));
					}
				}
				task.addTask(new AddTask(pasteLoc, (IPyroObject) newObj));
				return task;
			}
		}

		@Override
		public boolean canDrop(PyroMod md, T obj, Set<?> objs, Object commonParent) {
			// Drops are allowed only when the dragged objects share a Composite parent that
			// belongs to a category.
			if (!(commonParent instanceof Composite)) return false;

			// objects can only be dropped into the same category
			IPyroObject categoryRoot = Hierarchy.getCategoryRoot((Composite) commonParent);
			if (categoryRoot == null) return false;

			// The target must lie within that same category and must not be, or sit inside, any of
			// the dragged objects. For example, dropping group G onto one of G's own children is
			// refused.
			return Hierarchy.isDescendent(categoryRoot, obj) && !isOwnParent(md, objs, obj);
		}

		@Override
		public void drop(PyroMod md, T target, int insertPos, Collection<?> objs) {
			// Non-IPyroObject entries are filtered out before reordering at insertPos, and the
			// task runs through the model's task manager under the "Reorder Objects" label.
			Task tsk = new ReorderObjectsTask(target, insertPos, Util.filter(objs, IPyroObject.class));
			md.getTaskManager().exec(tsk, Intl.intl("Reorder Objects"));
		}
	}

	public static class ModelObjEP extends TVEntryPoint<IModelObj> {
		public static final Icon VENT_ICON = PyroGuiUtil.loadEltaBexIcon("vent16.gif");
		public static final Icon SLAB_ICON = PyroGuiUtil.loadEltaBexIcon("triangle.png");
		public static final Icon WALL_ICON = PyroGuiUtil.loadEltaBexIcon("block16_2.gif");
		public static final Icon INIT_REGION_ICON = PyroGuiUtil.loadEltaBexIcon("init16.png");
		public static final Icon PART_CLOUD_ICON = PyroGuiUtil.loadEltaBexIcon("partCloud16.gif");
		public static final Icon ABLOCK_ICON = PyroGuiUtil.loadEltaBexIcon("cube16.png");
		public static final Icon AHOLE_ICON = PyroGuiUtil.loadEltaBexIcon("hole16.gif");
		public static final Icon HOLE_ICON = PyroGuiUtil.loadEltaBexIcon("wall_hole16.png");
		public static final Icon GEOMGROUP_ICON = PyroGuiUtil.loadEltaBexIcon("geomgroup16.png");

		public ModelObjEP() {
			super(Intl.intl("Geometric Object"));
		}

		@Override
		public Icon getIcon(PyroMod md, IModelObj obj) {
			IGeom geom = obj.getGeom();
			// Proxy geometry is unwrapped down to its base, so a proxied box gets the same icon as
			// a plain box.
			while (geom instanceof IProxyGeom) {
				geom = ((IProxyGeom) geom).getBase();
			}
			// Geometry checks come first and pair the shape with obstruction or hole. The
			// object-type checks follow. For example, a box that is neither obstruction nor hole
			// falls through to the later checks and, if none match, to the default icon.
			if (geom instanceof AABoxGeom && obj instanceof IObstruction)
				return ABLOCK_ICON;
			else if (geom instanceof AABoxGeom && obj instanceof IHole)
				return AHOLE_ICON;
			else if (geom instanceof WallGeom && obj instanceof IObstruction)
				return WALL_ICON;
			else if (geom instanceof WallGeom && obj instanceof IHole)
				return HOLE_ICON;
			else if (geom instanceof ExtrudedPoly)
				return SLAB_ICON;
			else if (geom instanceof GeomGroup)
				return GEOMGROUP_ICON;
			else if (obj instanceof InitRegion)
				return INIT_REGION_ICON;
			else if (obj instanceof PartCloud)
				return PART_CLOUD_ICON;
			else if (obj instanceof Vent)
				return VENT_ICON;
			return super.getIcon(md, obj);
		}

		@Override
		public boolean mayBeReferenced(PyroMod md) {
			// Geometric objects are never offered as targets of references.
			return false;
		}

		@Override
		public Object getCategoryRoot(PyroMod md, IModelObj obj) {
			// Every geometric object belongs to the obstruction category, wherever it sits in the
			// tree.
			return md.getObstructions();
		}
	}

	/**
	 * Carries no data. The single RESULTS_NODE instance is only an identity for the Results
	 * branch.
	 */
	private static class ResultsNode {
	}

	public static class ResultsNodeEP extends TVEntryPoint<ResultsNode> {
		public static final Icon ICON = PyroGuiUtil.loadEltaBexIcon("composite16_2.gif");

		public ResultsNodeEP() {
			super(ICON, Intl.intl("Results"));
		}

		@Override
		public boolean isLeaf(PyroMod md, ResultsNode obj) {
			// Always expandable, even when both of its managers are empty.
			return false;
		}

		@Override
		public boolean objectInModel(PyroMod md, ResultsNode obj) {
			// The Results node is treated as part of any model.
			return true;
		}

		@Override
		public Object getTreeviewParent(PyroMod md, ResultsNode obj) {
			// Parent is the model, matching RootEP listing RESULTS_NODE among its children.
			return md;
		}

		@Override
		public boolean canRename(PyroMod md, ResultsNode obj) {
			return false;
		}

		@Override
		public String getName(ResultsNode obj) {
			return Intl.intl("Results");
		}

		@Override
		public Collection<?> getTreeviewChildren(PyroMod md, ResultsNode obj) {
			// Lists exactly the two managers whose getTreeviewParent returns RESULTS_NODE, so
			// parent and child links agree in both directions.
			return Arrays.asList(md.getMsrStatMgr(), md.getSlcfList());
		}
	}

	public static class StatMgrEP extends CompositeEP<StatisticMgr> {
		public static final Icon ICON = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("stat16.png")) ;

		public StatMgrEP() {
			super(ICON, true);
		}

		@Override
		public Object getTreeviewParent(PyroMod md, StatisticMgr obj) {
			// Only the model's own statistics manager is moved under Results. Any other instance
			// keeps the default parent.
			if (obj == md.getMsrStatMgr())
				return RESULTS_NODE;
			else
				return super.getTreeviewParent(md, obj);
		}
	}

	public static class StatisticEP extends TVEntryPoint<IMeasurementStat> {
		public static final Icon ICON = PyroGuiUtil.loadEltaBexIcon("stat16.png");

		public StatisticEP() {
			super(ICON, Intl.intl("Statistic"));
		}
	}

	public static class SliceMgrEP extends CompositeEP<SliceList> {
		private static final Icon ICON = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("slices16.png"));

		public SliceMgrEP() {
			super(ICON, false);
		}

		@Override
		public Object getTreeviewParent(PyroMod md, SliceList obj) {
			// As with statistics, only the model's own slice list is placed under Results.
			if (obj == md.getSlcfList())
				return RESULTS_NODE;
			else
				return super.getTreeviewParent(md, obj);
		}

		@Override
		public Object getConflict(PyroMod md, SliceList categoryRoot, Object child) {
			// Like isosurfaces, slices are not keyed by name. Every slice in the model is searched
			// by equality, and the first match is returned as the conflict.
			for (Slice existing : md.getSlcfList().flatten()) {
				if (existing.equals(child))
					return existing;
			}
			return null;
		}
	}

	public static class SliceEP extends TVEntryPoint<Slice> {
		private static final Icon ICON = PyroGuiUtil.loadEltaBexIcon("slices16.png");

		public SliceEP() {
			super(ICON, Intl.intl("Slice"));
		}

		@Override
		public String getName(Slice obj) {
			if (obj instanceof PlanarSlice) {
				PlanarSlice ps = (PlanarSlice) obj;
				String name = "";
				// A plane value other than X, Y or Z leaves the prefix empty, so the label then
				// starts with " = ".
				switch (ps.getPlane()) {
					case PlanarSlice.X: name = Intl.intl("X"); break;
					case PlanarSlice.Y: name = Intl.intl("Y"); break;
					case PlanarSlice.Z: name = Intl.intl("Z"); break;
				}

				// Produces labels such as "X = <location>: <quantity description>", with the
				// location formatted by Global.format. Non-planar slices use the base name.
				name += " = " + Global.format(ps.getLocation());
				name += ": " + ps.getQuantity().getDescription();
				return name;
			} else {
				return super.getName(obj);
			}
		}
	}

	// returns true if the target or any of its ancestors is one of the objects in objs
	private static boolean isOwnParent(PyroMod md, Set<?> objs, Composite target) {
		// The walk starts with the target itself, so dropping an object onto itself also counts as
		// its own parent.
		for (IPyroObject pobj = target; pobj != null; pobj = pobj.getParent()) {
			if (objs.contains(pobj))
				return true;
		}
		return false;
	}

	// returns true if all of the elements of objs are instances of object of type type
	private static boolean allOfType(Collection<?> objs, Class type) {
		// A composite is checked by its declared element type rather than by its own class. An
		// empty collection gives true.
		for (Object obj : objs) {
			if (obj instanceof Composite) {
				if (!type.isAssignableFrom(((Composite) obj).getType()))
					return false;
			} else if (!type.isInstance(obj))
				return false;
		}
		return true;
	}

	// decorates the base icon with the manager marker
	private static Icon newMgrIcon(Icon baseIcon) {
		// A null base icon gives null, so managers without an icon show none instead of the bare
		// marker.
		return baseIcon == null ? null : new DecoratedIcon(baseIcon, s_mgrIcon, 3);
	}
}
