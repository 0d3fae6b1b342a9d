/*
 * Maps the model's domain classes to TVEntryPoint handlers that tell the tree view how to name,
 * draw, nest, enable, delete, paste and drop each kind of object. A static registry is filled once
 * when the class loads. ep() resolves a handler by exact class, then by a type search over the
 * registry, then by a generic default, and caches whatever it finds. Most nested handlers extend
 * either the plain TVEntryPoint for single objects or CompositeEP for groups, and override only
 * the hooks that differ. Model-wide singleton settings are pasted by swapping the model's
 * reference in an undoable task. Grouped objects go through CompositeEP.paste, which adds, renames
 * or replaces with dependency rewiring, and a shared ResultsNode instance acts as a synthetic
 * parent that gathers the output lists under one tree node.
 */
package eltabex.treeview;

import java.awt.Font;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.DepUtil;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.Corr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.Door;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.Entr;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.Evho;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.Evss;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.Exit;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.Pers;
import eltabex.domain.evac.PersList;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.HvacDuctOutput;
import eltabex.domain.output.HvacNodeOutput;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Isosurface;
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
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.AutoRenameTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.ClipPlane;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.geom.Geometry;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IProxyGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Global;
import thunderheadeng.util.Task;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/**
 * Holds no instance state; the registry, the shared icons and the Results marker are all static,
 * and the nested handlers are stateless apart from their icons and category names.
 */
public class TVEntryPoints
{
    /**
     * Handler registry keyed by class. Entries come from the static block and also from ep(),
     * which stores each resolved fallback under the queried class, so the map ends up with one
     * entry per class ever looked up.
     */
    private static final Map<Class, TVEntryPoint> s_entryPoints;
    /**
     * Generic handler that ep() returns when neither the exact lookup nor the type search finds a
     * registered class. It is cached under the queried class like any other result, so later
     * lookups of that class hit the map directly.
     */
    private static final TVEntryPoint s_defEP =
        new TVEntryPoint<Object>(Intl.intl("Object"));

    // Icon placed in a corner of the icon for select objects.
    private static final Icon s_mgrIcon = PyroGuiUtil.loadEltaBexIcon("manager8.png");

    // fake object represents Results node.
    private static final ResultsNode RESULTS_NODE = new ResultsNode();
    
    /**
     * Runs after the field initializers above it, and that order matters. Creating handlers such
     * as MatlMgrEP initializes their static icons through newMgrIcon, which reads s_mgrIcon, so
     * that field must already be set. Classes that are not listed here are resolved later through
     * the fallback in ep().
     */
    static
    {
        s_entryPoints = new HashMap<>();
        // The model object itself is the root of the tree.
        s_entryPoints.put(PyroMod.class, new RootEP());
        // Plain Composite groups get the generic group handler with no icon.
        s_entryPoints.put(Composite.class, new CompositeEP<>(null));
        
        s_entryPoints.put(MaterialManager.class, new MatlMgrEP());
        s_entryPoints.put(Material.class, new MatlEP());
        s_entryPoints.put(ReactionList.class, new ReacMgrEP());
        s_entryPoints.put(Reaction.class, new ReacEP());
        s_entryPoints.put(SurfaceManager.class, new SurfaceMgrEP());
        s_entryPoints.put(Surface.class, new SurfaceEP());
        s_entryPoints.put(ModelCheck.class, new AuditRuleEP());
        s_entryPoints.put(ModelCheckManager.class, new AuditRuleManagerEP());
        
        // This exact entry is found before any fallback search, so default surface objects get the
        // hidden handler instead of the general surface one.
        s_entryPoints.put(DefaultSurface.class, new DefaultSurfaceEP());
    
        s_entryPoints.put(MaterialDB.class, new AppearanceDBEP());
        
        s_entryPoints.put(DeviceManager.class, new DevcMgrEP());
        s_entryPoints.put(IDevice.class, new DevcEP());
        
        s_entryPoints.put(ControlMgr.class, new CtrlMgrEP());
        // Controls use the generic handler and carry only a category name.
        s_entryPoints.put(ControlBridge.class, new TVEntryPoint(Intl.intl("Control")));
        
        s_entryPoints.put(GridList.class, new GridMgrEP());
        s_entryPoints.put(Grid.class, new GridEP());

        s_entryPoints.put(ZoneMgr.class, new ZoneMgrEP());
        s_entryPoints.put(Zone.class, new ZoneEP());

        s_entryPoints.put(ModelComposite.class, new ModelCompositeEP());
        s_entryPoints.put(IModelObj.class, new ModelObjEP());
        s_entryPoints.put(SimParams.class, new SimParamsEP());
        s_entryPoints.put(Plot3d.class, new Plot3dEP());

        s_entryPoints.put(Leak.class, new LeakEP());

        s_entryPoints.put(ExSpecList.class, new ExSpecMgrEP());
        s_entryPoints.put(ExSpec.class, new ExSpecEP());

        // The HVAC list reuses CompositeEP with an undecorated fan icon. Its members get the
        // generic HVAC component handler unless their class exactly matches the node, duct or
        // duct-loss entries below.
        s_entryPoints.put(HvacList.class, new CompositeEP<Composite<IHvacObject>>(PyroGuiUtil.loadEltaBexIcon("hvac_fan16.png")));
        s_entryPoints.put(IHvacObject.class, new TVEntryPoint<IHvacObject>(Intl.intl("HVAC Component")));
        s_entryPoints.put(HvacDuctLoss.class, new HvacDuctLossEP());
        
        s_entryPoints.put(HvacNode.class, new HvacNodeEP());
        
        s_entryPoints.put(HvacDuct.class, new HvacDuctEP());
    
        s_entryPoints.put(ParticleList.class, new ParticleListEP());
        s_entryPoints.put(Particle.class, new ParticleEP()); 
    
        // The detector, sprinkler-link and spray model managers are plain icon-less groups, and
        // each model type needs only a category name.
        s_entryPoints.put(HeatLinkModelMgr.class, new CompositeEP<HeatLinkModelMgr>(null));
        s_entryPoints.put(HeatLinkModel.class, new TVEntryPoint<HeatLinkModel>(Intl.intl("Heat Detector Model")));
    
        s_entryPoints.put(SmokeLinkModelMgr.class, new CompositeEP<SmokeLinkModelMgr>(null));
        s_entryPoints.put(SmokeLinkModel.class, new TVEntryPoint<SmokeLinkModel>(Intl.intl("Smoke Detector Model")));

        s_entryPoints.put(SprinklerLinkModelMgr.class, new CompositeEP<SprinklerLinkModelMgr>(null));
        s_entryPoints.put(SprinklerLinkModel.class, new TVEntryPoint<SprinklerLinkModel>(Intl.intl("Sprinkler Link Model")));
        
        s_entryPoints.put(SprayModelMgr.class, new CompositeEP<SprayModelMgr>(null));
        s_entryPoints.put(SprayModel.class, new TVEntryPoint<SprayModel>(Intl.intl("Spray Model")));

        // The evacuation lists are plain icon-less groups, each paired with a leaf handler that
        // supplies only its localized category name.
        s_entryPoints.put(CorrList.class, new CompositeEP<>(null));
        s_entryPoints.put(Corr.class, new TVEntryPoint<>(Intl.intl("Corridor")));

        s_entryPoints.put(DoorList.class, new CompositeEP<>(null));
        s_entryPoints.put(Door.class, new TVEntryPoint<>(Intl.intl("Door")));

        s_entryPoints.put(EntrList.class, new CompositeEP<>(null));
        s_entryPoints.put(Entr.class, new TVEntryPoint<>(Intl.intl("ENTR")));

        s_entryPoints.put(EvacList.class, new CompositeEP<>(null));
        s_entryPoints.put(Evac.class, new TVEntryPoint<>(Intl.intl("EVAC")));

        s_entryPoints.put(EvhoList.class, new CompositeEP<>(null));
        s_entryPoints.put(Evho.class, new TVEntryPoint<>(Intl.intl("EVHO")));

        s_entryPoints.put(EvssList.class, new CompositeEP<>(null));
        s_entryPoints.put(Evss.class, new TVEntryPoint<>(Intl.intl("EVSS")));
        
        s_entryPoints.put(ExitList.class, new CompositeEP<>(null));
        s_entryPoints.put(Exit.class, new TVEntryPoint<>(Intl.intl("Exit")));

        s_entryPoints.put(PersList.class, new CompositeEP<>(null));
        s_entryPoints.put(Pers.class, new TVEntryPoint<>(Intl.intl("PERS")));

        // The synthetic Results node gets a handler like any real object, keyed by the private
        // marker class.
        s_entryPoints.put(ResultsNode.class, new ResultsNodeEP());

        s_entryPoints.put(ViewList.class, new ViewListEP());
        s_entryPoints.put(View.class, new ViewEP());
        s_entryPoints.put(ClipPlane.class, new ClipPlaneEP());
        s_entryPoints.put(SectionBox.class, new SectionBoxEP());
        s_entryPoints.put(CameraState.class, new CameraStateEP());
        
        // The statistic manager registered here, like the two slice lists below, overrides
        // getTreeviewParent so that the model's own instance hangs under the Results node.
        s_entryPoints.put(StatisticMgr.class, new StatMgrEP());
        s_entryPoints.put(IMeasurementStat.class, new StatisticEP());
        
        s_entryPoints.put(Boundaries.class, new BoundaryEP());
        
        s_entryPoints.put(SliceList.class, new SliceMgrEP());
        s_entryPoints.put(PlanarSlice.class, new SliceEP());
        
        s_entryPoints.put(Slice3dList.class, new Slice3dMgrEP());
        s_entryPoints.put(VolumeSlice.class, new Slice3dEP());
        
        s_entryPoints.put(IsosurfaceMgr.class, new IsofMgrEP());
        s_entryPoints.put(Isosurface.class, new IsofEP());

        s_entryPoints.put(ProfList.class, new CompositeEP<>(null));
        s_entryPoints.put(ProfRec.class, new TVEntryPoint<>(Intl.intl("Material Profile")));
        
        // The floor manager is a plain group, while floors get a handler that labels them with
        // their elevation.
        s_entryPoints.put(FloorManager.class, new CompositeEP<>(null));
        s_entryPoints.put(Floor.class, new FloorEP());
    }
    
    /**
     * Resolves the handler for a class in three steps: an exact map hit, then
     * theUtil.findObjectForClass over the registry, then the generic s_defEP. The result of the
     * second or third step is put back into the map under clazz, so each class pays for the search
     * at most once. Because of the final fallback, this never returns null. The casts are
     * unchecked because the map stores raw handler types.
     */
    public static <T> TVEntryPoint<T> ep(Class<T> clazz)
    {
        TVEntryPoint<T> ep = s_entryPoints.get(clazz);
        if (ep == null)
        {
            ep = (TVEntryPoint<T>) theUtil.findObjectForClass(s_entryPoints, clazz);
            if (ep == null)
                ep = s_defEP;
            
            // Memoizes the result, including a fallback to the default handler, under the exact
            // queried class.
            s_entryPoints.put(clazz, ep);
        }
        return ep;
    }
    
    /**
     * Looks the handler up by runtime class. A null object yields null rather than the default
     * handler, so callers that may pass null must check the result. CompositeEP.isVisible calls
     * this on each member.
     */
    public static <T> TVEntryPoint<T> ep(T obj)
    {
        if (obj == null)
            return null;
        return ep((Class<T>) obj.getClass());
    }

    /**
     * Handler for the model object itself. It is never a leaf, its tree children are a fixed list
     * of top-level managers, and it settles paste conflicts for model-wide singleton settings.
     */
    public static class RootEP extends TVEntryPoint<PyroMod>
    {
        public RootEP()
        {
            super(Intl.intl("EltaBex Model"));
        }
        @Override
        public String getName(PyroMod obj)
        {
            return ""; // NTS Don't use "" w/out checking usage
        }
        @Override
        public boolean objectInModel(PyroMod md, PyroMod obj)
        {
            // Only the very model instance passed in counts as being in the model; the test is by
            // identity.
            return obj == md;
        }
        @Override
        public boolean isLeaf(PyroMod md, PyroMod obj)
        {
            return false;
        }
        /**
         * Gives the fixed display order of the top-level nodes. The shared RESULTS_NODE sits
         * between controls and the HVAC list, and its own children come from ResultsNodeEP.
         * Arrays.asList returns a fixed-size list, so callers cannot add to it.
         */
        @Override
        public Collection<?> getTreeviewChildren(PyroMod md, PyroMod obj)
        {
            return Arrays.asList(obj.getViews(), obj.getGridManager(), obj.getZoneMgr(), obj.getExSpecList(), obj.getReactions(),
                    obj.getPartList(), obj.getMaterialMgr(), obj.getSurfaceMgr(), obj.getDevices(),
                    obj.getControls(), TVEntryPoints.RESULTS_NODE, obj.getHvacList(), obj.getObstructions(),
                    obj.getModelCheckMgr());
        }
        /**
         * Accepts a child when it is an instance of the runtime class of some direct member of the
         * model. For example, another ReactionList matches because the model's own ReactionList
         * member has that class. A lone Reaction matches only if some member's class is Reaction
         * or a supertype of it.
         */
        @Override
        public boolean isContainer(PyroMod md, PyroMod obj, Object child)
        {
            if (!(child instanceof IPyroObject))
                return false;
            
            for (IPyroObject member : obj.getMembers())
                if (member.getClass().isInstance(child))
                    return true;
            return false;
        }
        @Override
        public Object getConflict(PyroMod md, PyroMod categoryRoot, Object child)
        {
            // Special cases - singleton objects
            if (child instanceof Plot3d)
                return md.getPlot3d();
            else if (child instanceof HvacNodeOutput)
                return md.getHvacNodeOutput();
            else if (child instanceof HvacDuctOutput)
                return md.getHvacDuctOutput();
            else if (child instanceof SimParams)
                return md.getSimParams();
            else if (child instanceof Boundaries)
                return md.getBoundaryOutput();

            return null;
        }
        /**
         * Replaces a singleton by swapping the model's reference inside an AReplaceRefTask. Each
         * anonymous subclass supplies only the model setter that the task calls with the object to
         * install.
         */
        @Override
        public Task paste(PyroMod md, PyroMod pasteLoc, Object newObj, Object existingObj, TVEntryPoint.ConflictResolution cr, DepSnapshot deps)
        {
            // Overwrite is the only resolution this method handles; the assertion checks it when
            // assertions are enabled.
            assert (cr == TVEntryPoint.ConflictResolution.OVERWRITE_EXISTING);
            
            // Special cases - singleton objects
            if (newObj instanceof Plot3d)
                return new AReplaceRefTask<Plot3d>(existingObj, newObj)
                { @Override protected void set(Plot3d obj) { md.setPL3DRecord(obj); } };
            else if (newObj instanceof SimParams)
                return new AReplaceRefTask<SimParams>(existingObj, newObj)
                { @Override protected void set(SimParams obj) { md.setSimParams(obj); } };
            else if (newObj instanceof Boundaries)
                return new AReplaceRefTask<Boundaries>(existingObj, newObj)
                { @Override protected void set(Boundaries obj) { md.setBoundaries(obj); } };

            // Any other object goes to the base paste, including the two HVAC output singletons
            // that getConflict matches.
            return super.paste(md, pasteLoc, newObj, existingObj, cr, deps);
        }
    }
    
    /**
     * Reaction group, shown with the reaction icon overlaid by the manager marker.
     */
    public static class ReacMgrEP extends CompositeEP<ReactionList>
    {
        public static final ImageIcon ICON_REACT =
                newMgrIcon(PyroGuiUtil.loadEltaBexIcon("reaction16.gif"));
        
        public ReacMgrEP() { super(ICON_REACT); }
        
    }
    
    public static class ReacEP extends TVEntryPoint<Reaction>
    {
        private static ImageIcon ICON =
                PyroGuiUtil.loadEltaBexIcon("reaction16.gif");
        public ReacEP() { super(ICON, Intl.intl("Reaction")); }
        
        /**
         * The active reaction is drawn bold; inactive ones use the base font.
         */
        @Override
        public Font getBaseFont(PyroMod md, Reaction obj) 
        { return obj.isActive() ? s_bold : super.getBaseFont(md, obj); }
        
        /**
         * Appends a localized suffix for the active reaction. For example, a reaction whose base
         * display name is R1 shows as R1 (Active) in an English locale. The format string itself
         * goes through Intl, so translators can move the suffix.
         */
        @Override
        public String getDisplayName(Reaction obj)
        {
            String name = super.getDisplayName(obj);
            if (obj.isActive())
                name = String.format(Intl.intl("%s (Active)"), name);
            return name;
        }
    }

    /**
     * Handler for the model's single boundary-output settings. The name is the category name,
     * membership is identity with the model's current instance, and the model itself is the
     * category root. As a result, paste conflicts are settled by RootEP.getConflict.
     */
    public static class BoundaryEP extends TVEntryPoint<Boundaries>
    {
        public BoundaryEP()
        { super(Intl.intl("Boundary Quantities")); }
        
        @Override
        public String getName(Boundaries obj) { return getCategoryName(); }
        
        @Override
        public boolean objectInModel(PyroMod md, Boundaries obj)
        { return md.getBoundaryOutput() == obj; }
        
        @Override
        public Object getCategoryRoot(PyroMod md, Boundaries obj)
        { return md; }
        
        /**
         * Merging is always allowed. mergeToRoot combines the incoming quantities with the model's
         * current set through Boundaries.mergeBoundaries and returns the merged result.
         */
        @Override
        public boolean canMerge(PyroMod md, Boundaries obj) { return true; }
        @Override
        public Boundaries mergeToRoot(PyroMod md, Boundaries obj)
        { return Boundaries.mergeBoundaries(obj, md.getBoundaryOutput()); }

        /**
         * Undoable swap: run installs the new object, and undo puts back the existingObj captured
         * when the task was built. That argument must therefore be the instance that was in the
         * model at that time. The location and resolution arguments are not used.
         */
        public Task paste(PyroMod md, Composite<? extends IPyroObject> location,
                final Boundaries newObj, final Boundaries existingObj,
                ConflictResolution cr)
        {
            return new AUndoableTask() {
                @Override public void run() { md.setBoundaries(newObj); }
                @Override public void undo() { md.setBoundaries(existingObj); }
            };
        }
        
    }
    
    /**
     * Uses the same singleton pattern as BoundaryEP for the simulation parameters, but without
     * merge support.
     */
    public static class SimParamsEP extends TVEntryPoint<SimParams>
    {
        public SimParamsEP()
        { super(Intl.intl("Simulation Parameters")); }
        
        @Override
        public String getName(SimParams obj) { return getCategoryName(); }
        
        @Override
        public boolean objectInModel(PyroMod md, SimParams obj)
        { return md.getSimParams() == obj; }
        
        @Override
        public Object getCategoryRoot(PyroMod md, SimParams obj)
        { return md; }

        /**
         * Undo restores the existingObj captured when the task was created; the location and
         * resolution arguments are not used.
         */
        public Task paste(PyroMod md, Composite<? extends IPyroObject> location, 
                final SimParams newObj, final SimParams existingObj, ConflictResolution cr)
        {
            return new AUndoableTask() {
                @Override public void run() { md.setSimParams(newObj); }
                @Override public void undo() { md.setSimParams(existingObj); }
            };
        }
    }

    /**
     * Uses the same singleton pattern for Plot3d output settings, whose model setter is
     * setPL3DRecord.
     */
    public static class Plot3dEP extends TVEntryPoint<Plot3d>
    {
        public Plot3dEP()
        { super(Intl.intl("Plot3d Output")); }

        @Override
        public String getName(Plot3d obj) { return getCategoryName(); }

        @Override
        public boolean objectInModel(PyroMod md, Plot3d obj) { return md.getPlot3d() == obj; }

        @Override
        public Object getCategoryRoot(PyroMod md, Plot3d obj) { return md; }

        /**
         * run installs the new Plot3d record and undo restores the record captured at creation.
         */
        public Task paste(PyroMod md, Composite<? extends IPyroObject> location,
                final Plot3d newObj, final Plot3d existingObj, ConflictResolution cr)
        {
            return new AUndoableTask() {
                @Override public void run() { md.setPL3DRecord(newObj); }
                @Override public void undo() { md.setPL3DRecord(existingObj); }
            };
        }
    }


    
    /**
     * Material group with the surface icon overlaid by the manager marker.
     */
    public static class MatlMgrEP extends CompositeEP<MaterialManager>
    {
        public static final ImageIcon ICON_MATLDB =
                newMgrIcon(PyroGuiUtil.loadEltaBexIcon("surf.png"));
        
        public MatlMgrEP() { super(ICON_MATLDB); }
    }
    
    public static class MatlEP extends TVEntryPoint<Material>
    {
        public static final ImageIcon ICON =
                PyroGuiUtil.loadEltaBexIcon("surf.png");
        public MatlEP()
        { super(ICON, Intl.intl("Material")); }
    }
    
    /**
     * Isosurface group without an icon. Its conflict test uses value equality rather than names.
     */
    public static class IsofMgrEP extends CompositeEP<IsosurfaceMgr>
    {
        public IsofMgrEP()
        { super(null); }
        
        /**
         * Scans every isosurface in the model's list, not just categoryRoot, and returns the first
         * one equal to the incoming child. A duplicate isosurface therefore conflicts with the
         * existing one wherever it is pasted. The cost grows linearly with the number of
         * isosurfaces.
         */
        @Override
        public Object getConflict(PyroMod md, IsosurfaceMgr categoryRoot,
                Object child)
        {
            for (Isosurface existing : md.getIsofList().flatten())
                if (existing.equals(child))
                    return existing;
            
            return null;
        }
    }
    

    public static class IsofEP extends TVEntryPoint<Isosurface>
    {
        public IsofEP()
        { super(Intl.intl("Isosurface")); }

        /**
         * Names an isosurface by its quantity's description, so two isosurfaces of the same
         * quantity share a label.
         */
        @Override
        public String getName(Isosurface obj)
        { return obj.getQuantity().getDescription(); }
    }

    public static class LeakEP extends TVEntryPoint<Leak>
    {
        public LeakEP()
        { super(Intl.intl("Zone Leak")); }
        
        /**
         * Builds the label from both zones' names and the leak area as formatted by Global.format.
         * For zones A and B, it reads Leak: A -> B followed by the area in parentheses.
         */
        @Override
        public String getName(Leak obj)
        {
            return String.format(Intl.intl("Leak: %s -> %s (%s)"),
                    obj.zone1.getName(),
                    obj.zone2.getName(),
                    Global.format(obj.area));
        }
    }
    
    public static class FloorEP extends TVEntryPoint<Floor>
    {
        public FloorEP()
        { super(Intl.intl("Floor")); }
        
        /**
         * Delegates to the static helper, so the same label can be built from a name and an
         * elevation without a Floor object.
         */
        @Override
        public String getName(Floor obj)
        { return getName(obj.getName(), obj.getElevation()); }
        
        /**
         * Shows the elevation converted to the current length unit, with one to three fraction
         * digits. With no unit system available, the bare name is returned unconverted. A null or
         * blank name is replaced by a Floor prefix. In an English locale, an unnamed floor at
         * elevation 3 reads Floor 3.0 in its number part, and one named Ground at 2.5 reads Ground
         * (2.5). Extra digits are rounded by NumberFormat, so 2.12345 shows as 2.123.
         */
        public static String getName(String baseName, UnitDouble elevation)
        {
            UnitSystem us = Util.getUnitSystemSafe();
            if (us == null)
                return baseName;
            
            Unit unit = us.getLengthUnit();
            // A fresh NumberFormat is created on every call because it is reconfigured here and
            // such instances are not thread-safe. It uses the default locale, so the decimal
            // separator follows the user's settings.
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMinimumFractionDigits(1);
            numberFormat.setMaximumFractionDigits(3);
            
            String elevationString = elevation.convert(unit).format(numberFormat);
            String name = baseName;

            if (name != null && !name.isBlank())
                return String.format(Intl.intl("%1$s (%2$s)"), name, elevationString);
            else
                return String.format(Intl.intl("Floor %s"), elevationString);
        }
    }

    public static class HvacDuctLossEP extends TVEntryPoint<HvacDuctLoss>
    {
        public HvacDuctLossEP()
        { super(Intl.intl("HVAC Duct Loss")); }
        
        /**
         * Shows the node, the two ducts the loss lies between, and the formatted forward and
         * reverse loss values, in that order.
         */
        @Override
        public String getName(HvacDuctLoss obj)
        {
            return String.format(Intl.intl("Duct Loss: Node=%s: %s -> %s (%s : %s)"),
                    obj.node.getName(),
                    obj.duct1.getName(),
                    obj.duct2.getName(),
                    Global.format(obj.fwdLoss),
                    Global.format(obj.revLoss));
        }
    }
    
    public static class HvacNodeEP extends TVEntryPoint<HvacNode>
    {
        private static final ImageIcon ICON =
            PyroGuiUtil.loadEltaBexIcon("hvac_node16.png");
        
        public HvacNodeEP()
        { super(ICON, Intl.intl("HVAC Node")); }
        
        /**
         * HVAC nodes report the model's obstructions group as their category root, not the HVAC
         * list.
         */
        @Override
        public Object getCategoryRoot(PyroMod md, HvacNode obj)
        { return md.getObstructions(); }
    }
    
    public static class HvacDuctEP extends TVEntryPoint<HvacDuct>
    {
        private static final ImageIcon ICON =
                PyroGuiUtil.loadEltaBexIcon("hvac_duct16.png");
        
        public HvacDuctEP()
        { super(ICON, Intl.intl("HVAC Duct")); }

        public Object getCategoryRoot(PyroMod md, HvacNode obj)
        { return md.getObstructions(); }
    }

    // Keeps the default surface out of the tree.
    public static class DefaultSurfaceEP extends SurfaceEP
    {
        /**
         * The default surface is kept out of the tree, shown as disabled and invisible, and given
         * no icons. Through the inherited test it still counts as part of the model.
         */
        @Override
        public boolean showInTree(PyroMod md, Surface obj) { return false; }
            
        @Override
        public boolean isEnabled(PyroMod md, Surface obj)
        {
            return false;
        }
        @Override
        public boolean objectInModel(PyroMod md, Surface obj)
        {
            return super.objectInModel(md, obj);
        }

        @Override
        public boolean isVisible(PyroMod md, Surface obj) { return false; }
        
        /**
         * Returns two null slots, keeping the same two-slot shape that the other handlers return
         * while drawing nothing.
         */
        @Override
        public Icon[] getIcons(PyroMod md, Surface obj, Consumer<Icon[]> whenDone)
        { return new Icon[] { null, null }; }

    }

    public static class SurfaceMgrEP extends CompositeEP<SurfaceManager>
    {
        public static final ImageIcon ICON_SURFDB =
                newMgrIcon(PyroGuiUtil.loadEltaBexIcon("surf2a.gif"));
        
        public SurfaceMgrEP() { super(ICON_SURFDB); }
        
        /**
         * Predefined surfaces cannot be deleted; user surfaces and any non-surface child can.
         */
        @Override
        public boolean canDelete(PyroMod md, SurfaceManager obj, Object child)
        { return !(child instanceof Surface) || !((Surface) child).isPredefined(); }
        
        /**
         * Keeps the name-based conflict from CompositeEP. When that finds nothing but the child is
         * a default surface, it reports the manager's own default surface object as the conflict.
         */
        @Override
        public Object getConflict(PyroMod md, SurfaceManager categoryRoot, Object child)
        {
            Object conflict = super.getConflict(md, categoryRoot, child);
            if (conflict == null)
                if (child instanceof DefaultSurface)
                    conflict = categoryRoot.getDefaultSurfaceObj();
            return conflict;
        }
            
    }
    
    public static class AuditRuleManagerEP extends CompositeEP<ModelCheckManager>
    {
        public static final ImageIcon ICON_MODEL_CHECK_COMP =
                newMgrIcon(PyroGuiUtil.loadEltaBexIcon("clipboard-check.png"));
        
        public AuditRuleManagerEP() { super(ICON_MODEL_CHECK_COMP); }

    }
    
    public static class SurfaceEP extends TVEntryPoint<Surface>
    {
        public static final ImageIcon DEF_ICON =
                PyroGuiUtil.loadEltaBexIcon("surf2a.gif");
        
        public SurfaceEP()
        { super(Intl.intl("Surface")); }
        
        /**
         * The surface set as default in the simulation's misc parameters is drawn bold; the
         * comparison is by identity.
         */
        @Override
        public Font getBaseFont(PyroMod md, Surface obj)
        {
            if (obj == md.getSimParams().getMisc().getSurfDefault())
                return s_bold;
            return super.getBaseFont(md, obj);
        }
        
        /**
         * Predefined surfaces keep their fixed names.
         */
        @Override
        public boolean canRename(PyroMod md, Surface obj)
        { return !obj.isPredefined(); }
        
        /**
         * Each surface builds its own icons at the width and height of DEF_ICON and is handed
         * whenDone.
         */
        @Override
        public Icon[] getIcons(PyroMod md, Surface obj, Consumer<Icon[]> whenDone)
        { return obj.getIcons(DEF_ICON.getIconWidth(), DEF_ICON.getIconHeight(), whenDone); }
    }
    
    public static class AuditRuleEP extends TVEntryPoint<ModelCheck>
    {
        public static final ImageIcon ICON_MODEL_CHECK =
                PyroGuiUtil.loadEltaBexIcon("circle-check.png");
        
        public AuditRuleEP() { super(ICON_MODEL_CHECK, Intl.intl("Model Check")); }
    }
    
    public static class AppearanceDBEP extends CompositeEP<MaterialDB>
    {
        public AppearanceDBEP()
        { super(null); }
        
        /**
         * An appearance conflicts with any entry anywhere in the database for which pseudoEquals
         * holds, not with entries of the same name. Other child types never conflict.
         */
        @Override
        public Object getConflict(PyroMod md, MaterialDB categoryRoot, Object child)
        {
            if (!(child instanceof eltabex.domain.appearance.Material))
                return null;
            for (eltabex.domain.appearance.Material appearance : categoryRoot.flatten())
                if (appearance.pseudoEquals((eltabex.domain.appearance.Material) child))
                    return appearance;
            
            return null;
        }
        
        /**
         * A conflict from getConflict already means pseudoEquals holds, so this returns true. The
         * assertion rechecks the pair when assertions are enabled.
         */
        @Override
        public boolean isEquivalent(PyroMod md, MaterialDB categoryRoot, Object existing,
                Object incoming)
        {
            assert ((eltabex.domain.appearance.Material) existing).pseudoEquals(
                    (eltabex.domain.appearance.Material) incoming);
            return true;
        }
    }
    
    public static class AppearanceEP extends TVEntryPoint<eltabex.domain.appearance.Material>
    {
        public AppearanceEP()
        { super(Intl.intl("Appearance")); }
        
        @Override
        public Icon[] getIcons(PyroMod md, eltabex.domain.appearance.Material obj, Consumer<Icon[]> whenDone)
        {
            int options = 3;
            // Passes whenDone, the object, a 16 size argument and the normal and disabled image
            // filters to PyroGuiUtil.getIconsAsync, which supplies the icons.
            return PyroGuiUtil.getIconsAsync(whenDone, obj, -1,  16, options,
                    guiUtil.ImageFilter.NORMAL, guiUtil.ImageFilter.DISABLED);
        }
    }
    
    public static class DevcMgrEP extends CompositeEP<DeviceManager>
    {
        public static final ImageIcon ICON_DEVICE =
                PyroGuiUtil.loadEltaBexIcon("sprk3.gif");
        
        public DevcMgrEP() { super(ICON_DEVICE); }
        
        /**
         * The clock is a single shared device, so a pasted clock always conflicts with
         * Clock.INSTANCE. The child is cast to IPyroObject before that test. Other devices fall
         * back to the name-based check.
         */
        @Override
        public Object getConflict(PyroMod md, DeviceManager categoryRoot, Object child)
        {
            if (Clock.isClock((IPyroObject) child))
                return Clock.INSTANCE;
            
            return super.getConflict(md, categoryRoot, child);
        }
    }
    
    public static class DevcEP extends TVEntryPoint<IDevice>
    {
        public DevcEP() { super(Intl.intl("Device")); }
        
        /**
         * Each device supplies its own icon array; whenDone is not used here.
         */
        @Override
        public Icon[] getIcons(PyroMod md, IDevice obj, Consumer<Icon[]> whenDone)
        { return obj.getIcons(); }

    }
    
    public static class ExSpecMgrEP extends CompositeEP<ExSpecList>
    {
        private static final ImageIcon ICON =
                newMgrIcon(PyroGuiUtil.loadEltaBexIcon("molecule16.png"));
        
        public ExSpecMgrEP() { super(ICON); }

        /**
         * Two species that are both reacting fuels are never treated as equivalent. Every other
         * pair goes to the base test, including a fuel against a non-fuel and pairs that are not
         * species at all.
         */
        @Override
        public boolean isEquivalent(PyroMod md, ExSpecList root, 
                Object original, Object copy)
        {            
            // If this is a reacting fuel test, return false
            boolean reacFuelTestRequired = false;
            if ((original instanceof ExSpec) && (copy instanceof ExSpec))
                reacFuelTestRequired = ((ExSpec) original).isReacFuel() && ((ExSpec) copy).isReacFuel();
            if (!reacFuelTestRequired)
                return super.isEquivalent(md, root, original, copy);
            return false;
        }
    }
    
    public static class ExSpecEP extends TVEntryPoint<ExSpec>
    {
        private static final ImageIcon ICON =
                PyroGuiUtil.loadEltaBexIcon("molecule16.png");
        public ExSpecEP() { super(ICON, Intl.intl("Species")); }
        
        /**
         * The background species is drawn bold.
         */
        @Override
        public Font getBaseFont(PyroMod md, ExSpec obj) 
        { return obj.isBackgroundSpec() ? s_bold : super.getBaseFont(md, obj); }
        
        /**
         * Appends a localized Background suffix to the background species' display name, for
         * example Air (Background) for a species named Air.
         */
        @Override
        public String getDisplayName(ExSpec obj)
        {
            String name = super.getDisplayName(obj);
            if (obj.isBackgroundSpec())
                name = String.format(Intl.intl("%s (Background)"), name);
            return name;
        }
        
        /**
         * Reacting fuel species are flagged as dependent singletons; all other species are not.
         */
        @Override
        public boolean isDependentSingleton(PyroMod pm, ExSpec spec)
        { return spec.isReacFuel(); }
    }
    
    public static class ParticleEP extends TVEntryPoint<Particle>
    {
        public static final ImageIcon ICON =
                PyroGuiUtil.loadEltaBexIcon("particles16.gif");
        
        public ParticleEP() { super(ICON, Intl.intl("Particle")); }
    }
    
    public static class ParticleListEP extends CompositeEP<ParticleList>
    {
        public static final ImageIcon ICON =
                newMgrIcon(PyroGuiUtil.loadEltaBexIcon("particles16.gif"));
        
        public ParticleListEP()
        { super(ICON); }
    }
    
    public static class CtrlMgrEP extends CompositeEP<ControlMgr>
    {
        public static final ImageIcon ICON =
                PyroGuiUtil.loadEltaBexIcon("or16.png");
        
        /**
         * The controls group uses its icon without the manager marker, unlike the groups built
         * through newMgrIcon.
         */
        public CtrlMgrEP() { super(ICON); }
    }
    
    public static class GridMgrEP extends CompositeEP<GridList>
    {
        public static final ImageIcon ICON_GRID =
                newMgrIcon(PyroGuiUtil.loadEltaBexIcon("3dgrid_smooth16.gif"));
        
        public GridMgrEP()
        { super(ICON_GRID); }

        /**
         * Appends the total cell count of every mesh in the list, accumulated in a long and
         * formatted for the default locale. For example, meshes of 1000, 2500 and 500 cells add up
         * to 4000, which shows as the group name followed by (4,000) in an English locale.
         */
        @Override
        public String getDisplayName(GridList gl)
        {
            Collection<Grid> grids = gl.flatten();
            long totalCells = 0;
            for (Grid g : grids)
                totalCells += g.getNumCells();
            String d = NumberFormat.getNumberInstance(Locale.getDefault()).format(totalCells);
            return gl.getName() + " (" + d + ")";
        }
    }
    
    public static class GridEP extends TVEntryPoint<Grid>
    {
        private static ImageIcon ICON =
                PyroGuiUtil.loadEltaBexIcon("3dgrid_smooth16.gif");
        
        private static ImageIcon ICON_EVAC =
                PyroGuiUtil.loadEltaBexIcon("3dgrid_evac16.gif");
        
        public GridEP() { super(Intl.intl("Mesh")); }
        
        /**
         * Evacuation meshes get their own icon; the second slot is always null.
         */
        @Override
        public Icon[] getIcons(PyroMod md, Grid obj, Consumer<Icon[]> whenDone)
        {
            ImageIcon icon = obj.getEvacuation() ? ICON_EVAC : ICON;
            return new Icon[]{ icon, null };
        }

        /**
         * Shows the mesh name with its own cell count, formatted for the default locale, for
         * example (1,000) for a thousand cells.
         */
        @Override
        public String getDisplayName(Grid g)
        {
            long totalCells = g.getNumCells();
            String d = NumberFormat.getNumberInstance(Locale.getDefault()).format(totalCells);
            return g.getName() + " (" + d + ")";
        }
    }
    
    public static class ZoneMgrEP extends CompositeEP<ZoneMgr>
    {
        public static final ImageIcon ICON =
                newMgrIcon(PyroGuiUtil.loadEltaBexIcon("zones16.png"));
        
        public ZoneMgrEP()
        { super(ICON); }
        
        /**
         * The outer zone cannot be deleted. Any other child, zone or not, can.
         */
        @Override
        public boolean canDelete(PyroMod md, ZoneMgr obj, Object child)
        {
            if (child instanceof Zone)
                return !((Zone) child).isOuter();
            return true;
        }
    }
    
    public static class ZoneEP extends TVEntryPoint<Zone>
    {
        public static final ImageIcon ICON =
                PyroGuiUtil.loadEltaBexIcon("zones16.png");

        public ZoneEP()
        { super(ICON, Intl.intl("Zone")); }
        
        /**
         * The outer zone keeps its name and is drawn bold; other zones can be renamed and use the
         * base font.
         */
        @Override
        public boolean canRename(PyroMod md, Zone obj)
        { return !obj.isOuter(); }
        
        @Override
        public Font getBaseFont(PyroMod md, Zone obj) 
        { return obj.isOuter() ? s_bold : super.getBaseFont(md, obj); }

    }
    
    /**
     * Default handler for groups. Membership checks go through Composite.accept, and edits are
     * forwarded to the composite's own add, remove and reorder. Conflicts are found by registered
     * name, and pastes become add, rename or replace tasks.
     */
    public static class CompositeEP<T extends Composite> extends TVEntryPoint<T>
    {
        public CompositeEP(ImageIcon icon) { super(icon, Intl.intl("Group")); }
        
        /**
         * An empty group is always visible. Otherwise the group is visible if at least one
         * member's handler says so, which recurses through nested groups. For example, a group
         * whose two members both report invisible is itself invisible.
         */
        @Override
        public boolean isVisible(PyroMod md, T obj)
        {
            if (obj.getMembers().isEmpty())
                return true;
            
            for (Object child : obj.getMembers())
                if (TVEntryPoints.ep(child).isVisible(md, child))
                    return true;
            
            return false;  
        }
        /**
         * A child belongs here only if it is an IPyroObject that the composite's accept test
         * admits.
         */
        @Override
        public boolean isContainer(PyroMod md, T obj, Object child)
        { return child instanceof IPyroObject && obj.accept((IPyroObject) child); }

        @Override
        public boolean canDelete(PyroMod md, T obj, Object child)
        { return true; }
        
        /**
         * add, addAll, remove, removeAll and reorder pass the arguments, cast to model objects,
         * straight to the composite and return its results.
         */
        @Override
        public boolean add(T obj, Object child)
        { return obj.add((IPyroObject) child); }
        
        @Override
        public boolean addAll(T obj, Collection<?> children)
        { return obj.addAll((Collection<? extends IPyroObject>) children); }

        @Override
        public boolean remove(T obj, Object child)
        { return obj.remove((IPyroObject) child); }
        
        @Override
        public boolean removeAll(T obj, Collection<?> children)
        { return obj.removeAll((Collection<IPyroObject>) children); }
        
        @Override
        public void reorder(T obj, Collection<?> newOrder)
        { obj.reorder((Collection<? extends IPyroObject>) newOrder); }

        /**
         * Only objects keyed by name can conflict. If the child's name is not registered in the
         * name registry that md.getNames gives for the child, there is no conflict. Otherwise, the
         * object with that name is fetched from categoryRoot.
         */
        @Override
        public Object getConflict(PyroMod md, T categoryRoot, Object child)
        {
            if (Util.isKeyedByName(md, child))
            {
                String name = Util.getName((IPyroObject) child);
                if (!md.getNames().getNames(child).isRegistered(name))
                    return null;
                return categoryRoot.get(name);
            }
            return null;
        }
        

        /**
         * Pasting needs an IPyroObject that the target composite accepts.
         */
        @Override
        public boolean canPaste(PyroMod md, T obj, Object pasteObj)
        {
            return pasteObj instanceof IPyroObject
                && obj.accept((IPyroObject) pasteObj);
        }
        
        /**
         * Builds the task for one pasted object. With no existing object, it is a plain AddTask.
         * On overwrite, every object that depends on the existing one is first redirected to the
         * new one, then the existing one is deleted, and then the new one is added. Under any
         * other resolution both are kept, and a named new object is auto-renamed before being
         * added. All steps run as one CompositeTask on the model.
         */
        @Override
        public Task paste(PyroMod md, T pasteLoc, Object newObj,
                Object existingObj, TVEntryPoint.ConflictResolution cr,
                DepSnapshot deps)
        {
            assert (newObj instanceof IPyroObject && (pasteLoc.accept((IPyroObject) newObj)));
            assert (existingObj == null ||
                    ((existingObj instanceof IPyroObject) && (pasteLoc.accept((IPyroObject) existingObj))));
            
            if (existingObj == null)
                return new AddTask<>(pasteLoc, (IPyroObject) newObj);
            
            CompositeTask task = new CompositeTask(md);
            
            if (cr == TVEntryPoint.ConflictResolution.OVERWRITE_EXISTING)
            {
                // Rewiring is queued before the delete, so each replacement task is created while
                // the existing object is still in place.
                for (Dependency dep : deps.getDependents((IPyroObject) existingObj))
                    task.addTask(DepUtil.getReplacementTask(deps, 
                            dep.source,
                            (IPyroObject) existingObj,
                            (IPyroObject) newObj));
                
                task.addTask(Tasks.delete((IPyroObject) existingObj));
            }
            else
            {
                // The category root is looked up here only so that the assertion below can check
                // it.
                Object catRoot = TVEntryPoints.ep(newObj).getCategoryRoot(md, newObj);
                assert (catRoot instanceof Composite);
                if (newObj instanceof INamed)
                    task.addTask(new AutoRenameTask<>(md, (INamed) newObj));
            }
            
            task.addTask(new AddTask<>(pasteLoc, (IPyroObject) newObj));
            return task;
        }
        
        @Override
        public boolean isDroppable(PyroMod md, T target)
        { return true; }
        
        /**
         * A drop is allowed only when the dragged objects share a Composite parent and that parent
         * has a category root. The target must also lie inside that category, and neither the
         * target nor any of its ancestors may be among the dragged objects. This keeps items
         * within their category and stops a group from being dropped into itself.
         */
        @Override
        public boolean canDrop(PyroMod md, T obj, Set<?> objs, Object commonParent)
        {
            if (!(commonParent instanceof Composite))
                return false;
            IPyroObject categoryRoot = Hierarchy.getCategoryRoot((Composite<?>) commonParent);
            if (categoryRoot == null)
                return false;
            return Hierarchy.isDescendent(categoryRoot, obj)
                && !isOwnParent(md, objs, obj);
        }
        
        /**
         * Dropping reorders: items that are not IPyroObject are filtered out, and the rest are
         * moved to insertPos inside the target.
         */
        @Override
        public Task drop(PyroMod md, T target, int insertPos, Collection<?> objs)
        {
            return new ReorderObjectsTask(target, insertPos, 
                    theUtil.filter(objs, IPyroObject.class));
        }
        
        @Override
        public boolean isEnabled(PyroMod md, T baseComp)
        { return shouldEnableRecursive(baseComp.getMembers(IPyroObject.class)); }
        
        /**
         * Returns true for an empty collection. Otherwise it returns true as soon as one child is
         * enabled, and it descends into nested composites instead of asking them. So a group whose
         * only member is an empty subgroup counts as enabled, while one whose leaves are all
         * disabled does not. The flag is overwritten on each pass and the loop stops at the first
         * true.
         */
        private static boolean shouldEnableRecursive(Collection<? extends IPyroObject> children)
        {
            if (children.isEmpty())
                return true;
            boolean containsEnabledChild = false;
            for (IPyroObject child : children)
            {
                if (child instanceof Composite)
                    containsEnabledChild = shouldEnableRecursive(child.getMembers());
                else
                    containsEnabledChild = child.isEnabled();
                
                if (containsEnabledChild)
                    break;
            }
            return containsEnabledChild;
         }
    }
    
    
    public static class ModelObjEP extends TVEntryPoint<IModelObj>
    {
        public static final ImageIcon VENT_ICON =
                PyroGuiUtil.loadEltaBexIcon("vent16.gif");
        
        public static final ImageIcon SLAB_ICON = 
                PyroGuiUtil.loadEltaBexIcon("triangle.png");
        
        public static final ImageIcon GEOM_SLAB_ICON = 
                PyroGuiUtil.loadEltaBexIcon("triangle_geom16.png");
        
        public static final ImageIcon WALL_ICON =
                PyroGuiUtil.loadEltaBexIcon("block16_2.gif");
        
        public static final ImageIcon GEOM_WALL_ICON =
                PyroGuiUtil.loadEltaBexIcon("block_geom16.png");
        
        public static final ImageIcon INIT_REGION_ICON =
                PyroGuiUtil.loadEltaBexIcon("init16.png");
        
        public static final ImageIcon PART_CLOUD_ICON =
                PyroGuiUtil.loadEltaBexIcon("partCloud16.gif");

        public static final ImageIcon SINGLE_PART_ICON =
                PyroGuiUtil.loadEltaBexIcon("single_part16.gif");

        public static final ImageIcon ABLOCK_ICON =
                PyroGuiUtil.loadEltaBexIcon("cube16.png");
        
        public static final ImageIcon AGEOM_BLOCK_ICON =
                PyroGuiUtil.loadEltaBexIcon("cube_geom16.png");
        
        public static final ImageIcon AHOLE_ICON =
                PyroGuiUtil.loadEltaBexIcon("hole16.gif");
        
        public static final ImageIcon HOLE_ICON =
                PyroGuiUtil.loadEltaBexIcon("wall_hole16.png");
        
        public static final ImageIcon GEOMGROUP_ICON =
                PyroGuiUtil.loadEltaBexIcon("geomgroup16.png");
        
        public ModelObjEP() { super(Intl.intl("Geometric Object")); }
        
        /**
         * Picks the icon from the unwrapped leaf geometry and the object's role. The checks run in
         * order, so the variants for obstructions with OPTION_WRITEGEOM set are tested before the
         * plain obstruction ones. Box and wall shapes match only for obstructions and holes, while
         * extruded polygons match any object. A node with children always gets the group icon, and
         * an object that no branch matches falls back to the base handler's icons.
         */
        @Override
        public Icon[] getIcons(PyroMod md, IModelObj obj, Consumer<Icon[]> whenDone)
        {
            ImageIcon icon;
            
            IGeomNode node = obj.getGeom();
            if (node.getChildren().isEmpty())
            {
                // Unwrap proxies down to the underlying geometry
                IGeom geom;
                // Follows getBase() through any chain of proxies. For example, a proxy wrapping a
                // proxy wrapping a box ends with geom set to the box.
                for (geom = node.getLocalGeom();
                        geom instanceof IProxyGeom;
                        geom = ((IProxyGeom) geom).getBase());
                
                if (geom instanceof AABoxGeom && obj instanceof IObstruction && ((IObstruction) obj).getOptions(IObstruction.OPTION_WRITEGEOM))
                    icon = AGEOM_BLOCK_ICON;
                else if (geom instanceof AABoxGeom && obj instanceof IObstruction)
                    icon = ABLOCK_ICON;
                else if (geom instanceof AABoxGeom && obj instanceof IHole)
                    icon = AHOLE_ICON;
                else if (geom instanceof WallGeom && obj instanceof IObstruction && ((IObstruction) obj).getOptions(IObstruction.OPTION_WRITEGEOM))
                    icon = GEOM_WALL_ICON;
                else if (geom instanceof WallGeom && obj instanceof IObstruction)
                    icon = WALL_ICON;
                else if (geom instanceof WallGeom && obj instanceof IHole)
                    icon = HOLE_ICON;
                else if (geom instanceof ExtrudedPoly && obj instanceof IObstruction && ((IObstruction) obj).getOptions(IObstruction.OPTION_WRITEGEOM))
                    icon = GEOM_SLAB_ICON;
                else if (geom instanceof ExtrudedPoly)
                    icon = SLAB_ICON;
                else if (geom instanceof GeomGroup)
                    icon = GEOMGROUP_ICON;
                else if (obj instanceof InitRegion)
                    icon = INIT_REGION_ICON;
                else if (obj instanceof PartCloud)
                {
                    // A part cloud whose local geometry is a single point gets the single-particle
                    // icon; any other cloud gets the cloud icon. This reads the local geometry
                    // directly, without unwrapping proxies.
                    IGeom particleGeom = ((PartCloud) obj).getGeom().getLocalGeom();
                    icon = particleGeom instanceof Point ? SINGLE_PART_ICON : PART_CLOUD_ICON;
                }
                else if (obj instanceof Vent)
                    icon = VENT_ICON;
                else
                    return super.getIcons(md, obj, whenDone);
            }
            else
                icon = GEOMGROUP_ICON;
            return new Icon[]{icon, null};
        }
        
        /**
         * Only vents may be referenced by other objects; every other model object returns false.
         */
        @Override
        public boolean mayBeReferenced(PyroMod md, IModelObj obj)
        { return obj instanceof Vent; }
        
        /**
         * Every model object reports the model's obstructions group as its category root.
         */
        @Override
        public Object getCategoryRoot(PyroMod md, IModelObj obj)
        { return md.getObstructions(); }
    }
    
    public static class ModelCompositeEP extends CompositeEP<ModelComposite>
    {
        public ModelCompositeEP()
        { super(PyroGuiUtil.loadEltaBexIcon("composite16_2.gif")); }
    }
    
    public static class ViewListEP extends CompositeEP<ViewList>
    {
        private static final ImageIcon ICON =
            PyroGuiUtil.loadEltaBexIcon("cameras16.png");
        
        public ViewListEP() { super(ICON); }
        
        /**
         * Adds one check to the base ones: each dragged object must also pass canPaste for this
         * list, so a drop cannot bring in something the list would not accept by paste.
         */
        @Override
        public boolean canDrop(PyroMod md, ViewList obj, Set<?> objs, Object commonParent)
        {
            if (!super.canDrop(md, obj, objs, commonParent))
                return false;
            
            for (Object o : objs)
                if (!canPaste(md, obj, o))
                    return false;
            
            return true;
        }
        
        /**
         * A nested view list is bold when it is an ancestor of the active view, found by walking
         * up from the active view's parent. The model's top-level view list is never bolded this
         * way.
         */
        @Override
        public Font getBaseFont(PyroMod md, ViewList obj)
        {
            if (obj != md.getViews())
            {
                View aview = md.getViews().getActiveView();

                for (IPyroObject parent = aview.getParent(); 
                        parent != null;
                        parent = parent.getParent())
                    if (parent == obj)
                        return s_bold;
            }
            return super.getBaseFont(md, obj);
        }
        
        /**
         * The active view cannot be deleted; any other view can. Non-view children follow the
         * group rule.
         */
        @Override
        public boolean canDelete(PyroMod md, ViewList obj, Object child)
        {
            if (child instanceof View)
            {
                View view = (View) child;
                return md.getViews().getActiveView() != view;
            }
            else
                return super.canDelete(md, obj, child);
        }
    }
    
    /**
     * A view holds at most one section box and one camera state, stored in property slots rather
     * than as a list, so the add, remove, paste and drop hooks all work on those two slots.
     */
    public static class ViewEP extends TVEntryPoint<View>
    {
        public ViewEP()
        { super(Intl.intl("View")); }
        
        /**
         * The active view is drawn bold.
         */
        @Override
        public Font getBaseFont(PyroMod md, View obj)
        {
            boolean active = md.getViews().getActiveView() == obj;
            if (active)
                return s_bold;
            return super.getBaseFont(md, obj);
        }
        
        /**
         * A view's section box and camera state can always be deleted; other children follow the
         * base rule.
         */
        @Override
        public boolean canDelete(PyroMod md, View obj, Object child)
        {
            if (child instanceof SectionBox || child instanceof CameraState)
                return true;
            return super.canDelete(md, obj, child);
        }
        
        /**
         * Fills the matching slot only when it is empty. It still reports true when the slot was
         * already taken and left unchanged. Any other child type is refused with false.
         */
        @Override
        public boolean add(View obj, Object child)
        {
            if (child instanceof SectionBox)
            {
                SectionBox sb = (SectionBox) child;
                if (obj.get(View.PROP_SECTION_BOX) == null)
                    obj.set(View.PROP_SECTION_BOX, sb);
                
                return true;
            }
            else if (child instanceof CameraState)
            {
                if (obj.get(View.PROP_CAMERA) == null)
                    obj.set(View.PROP_CAMERA, (CameraState) child);
                
                return true;
            }
            return false;
        }

        /**
         * Clears the matching slot no matter which instance is passed, and reports false for any
         * other child type.
         */
        @Override
        public boolean remove(View obj, Object child)
        {
            if (child instanceof SectionBox)
            {
                obj.remove(View.PROP_SECTION_BOX);
                return true;
            }
            else if (child instanceof CameraState)
            {
                obj.remove(View.PROP_CAMERA);
                return true;
            }
            
            return false;
        }

        /**
         * A view accepts drops while at least one of its two slots is free.
         */
        @Override
        public boolean isDroppable(PyroMod md, View target)
        {
            return target.get(View.PROP_SECTION_BOX) == null
                    || target.get(View.PROP_CAMERA) == null;
        }
        
        /**
         * Because && binds tighter than ||, the drop is refused when the filter over the two types
         * is not exclusive. It is also refused when the set holds neither exactly one section box
         * nor exactly one camera state. So one box with one camera passes this check, while two
         * boxes alone do not. Each item must then still have a free slot, according to canPaste.
         */
        @Override
        public boolean canDrop(PyroMod md, View obj, Set<?> objs, Object commonParent)
        {
            if (!theUtil.filter(objs, new TypeFilter(SectionBox.class, CameraState.class)).isExclusive()
                    || theUtil.filter(objs, SectionBox.class).size() != 1
                    && theUtil.filter(objs, CameraState.class).size() != 1)
                return false;
            
            for (Object o : objs)
                if (!canPaste(md, obj, o))
                    return false;

            return true;
        }
        
        /**
         * Dropping onto a view is handled as a reorder of the model objects among the dragged
         * items.
         */
        @Override
        public Task drop(PyroMod md, View target, int insertPos, Collection<?> objs)
        {
            return new ReorderObjectsTask(target, insertPos,
                    theUtil.filter(objs, IPyroObject.class));
        }
        
        /**
         * A section box or camera state can be pasted only into an empty slot of its kind.
         */
        @Override
        public boolean canPaste(PyroMod md, View obj, Object child)
        {
            return (child instanceof SectionBox && obj.get(View.PROP_SECTION_BOX) == null)
                || (child instanceof CameraState && obj.get(View.PROP_CAMERA) == null);
        }
        
        /**
         * Wraps the new object in a one-element list for AddTask. existingObj, cr and deps are not
         * used, because canPaste already requires a free slot.
         */
        @Override
        public Task paste(PyroMod md, View pasteLoc, Object newObj, Object existingObj,
                ConflictResolution cr, DepSnapshot deps)
        { return new AddTask(pasteLoc, Arrays.asList((IPyroObject) newObj)); }
        
        /**
         * Section boxes and camera states always count as contained by a view; anything else goes
         * to the base test.
         */
        @Override
        public boolean isContainer(PyroMod md, View obj, Object child)
        {
            if (child instanceof SectionBox || child instanceof CameraState)
                return true;
            return super.isContainer(md, obj, child);
        }
    }
    
    public static class ClipPlaneEP extends TVEntryPoint<ClipPlane>
    {
        public ClipPlaneEP()
        { super(Intl.intl("Clip Plane")); }
        
        /**
         * Clip planes cannot be renamed, deleted or used as drop targets.
         */
        @Override
        public boolean canRename(PyroMod md, ClipPlane obj)
        { return false; }
        
        @Override
        public boolean canDelete(PyroMod md, ClipPlane obj, Object child)
        { return false; }
        
        @Override
        public boolean canDrop(PyroMod md, ClipPlane obj, Set<?> objs, Object commonParent)
        { return false; }
        
        /**
         * Names the plane in the current length unit, or in Geometry.LU when no unit system is
         * available.
         */
        @Override
        public String getName(ClipPlane obj)
        {
            UnitSystem units = Util.getUnitSystemSafe();
            Unit lu = units != null ? units.getLengthUnit() : Geometry.LU;
            return obj.getPlane().toString(lu);
        }
    }
    
    /**
     * Section boxes live in a view's slot, so they report no category root and no paste location
     * of their own. They keep a fixed localized label and can always be deleted.
     */
    public static class SectionBoxEP extends TVEntryPoint<SectionBox>
    {
        public SectionBoxEP()
        { super(Intl.intl("Section Box")); }
        
        @Override
        public boolean canRename(PyroMod md, SectionBox obj)
        { return false; }
        
        @Override
        public boolean canDelete(PyroMod md, SectionBox obj, Object child)
        { return true; }
        
        @Override
        public String getDisplayName(SectionBox obj)
        { return Intl.intl("Section Box"); }
        
        @Override
        public Object getCategoryRoot(PyroMod md, SectionBox obj)
        { return null; }
        
        @Override
        public Object getPasteLocation(PyroMod md, SectionBox obj)
        { return null; }
    }

    /**
     * Camera states follow the same slot pattern as section boxes: a fixed Viewpoint label, no
     * category root, no paste location, and always deletable.
     */
    public static class CameraStateEP extends TVEntryPoint<CameraState>
    {
        public static final ImageIcon ICON =
                PyroGuiUtil.loadEltaBexIcon("camera16.png");
        
        public CameraStateEP()
        { super(ICON, Intl.intl("Viewpoint")); }
        
        @Override
        public boolean canDelete(PyroMod md, CameraState obj, Object child)
        { return true; }
        
        @Override
        public String getDisplayName(CameraState obj)
        { return Intl.intl("Viewpoint"); }
        
        @Override
        public Object getCategoryRoot(PyroMod md, CameraState obj)
        { return null; }
        
        @Override
        public Object getPasteLocation(PyroMod md, CameraState obj)
        { return null; }

    }
    
    /**
     * Handler for the synthetic Results node. It always counts as in the model, is never a leaf,
     * hangs directly under the model and cannot be renamed.
     */
    public static class ResultsNodeEP extends TVEntryPoint<ResultsNode>
    {
        public static final ImageIcon ICON =
                PyroGuiUtil.loadEltaBexIcon("composite16_2.gif");

        public ResultsNodeEP()
        { super(ICON, Intl.intl("Results")); }
        
        @Override
        public boolean isLeaf(PyroMod md, ResultsNode obj)
        { return false; }
        
        @Override
        public boolean objectInModel(PyroMod md, ResultsNode obj)
        { return true; }

        @Override
        public Object getTreeviewParent(PyroMod md, ResultsNode obj)
        { return md; }
        
        @Override
        public boolean canRename(PyroMod md, ResultsNode obj)
        { return false; }
        
        @Override
        public String getName(ResultsNode obj)
        { return Intl.intl("Results"); }
        
        /**
         * Lists the model's statistic manager and its 2D and 3D slice lists. Each of those lists
         * names RESULTS_NODE as its parent, so the tree links agree in both directions.
         */
        @Override
        public Collection<?> getTreeviewChildren(PyroMod md, ResultsNode obj)
        {
            return Arrays.asList(md.getMsrStatMgr(), md.getSlcfList(),
                    md.getSlcf3dList());
        }
    }
    
    public static class StatMgrEP extends CompositeEP<StatisticMgr>
    {
        public static final ImageIcon ICON =
                newMgrIcon(PyroGuiUtil.loadEltaBexIcon("stat16.png"));
        
        public StatMgrEP() { super(ICON); }
        
        /**
         * Only the model's own statistic manager is moved under Results; any other StatisticMgr
         * keeps the base parent.
         */
        @Override
        public Object getTreeviewParent(PyroMod md, StatisticMgr obj)
        {
            if (obj == md.getMsrStatMgr())
                return TVEntryPoints.RESULTS_NODE;
            else
                return super.getTreeviewParent(md, obj);
        }
    }
    
    public static class StatisticEP extends TVEntryPoint<IMeasurementStat>
    {
        public static final ImageIcon ICON =
                PyroGuiUtil.loadEltaBexIcon("stat16.png");
        
        public StatisticEP()
        { super(ICON, Intl.intl("Statistic")); }
    }
    
    public static class SliceMgrEP extends CompositeEP<SliceList>
    {
        private static final ImageIcon ICON =
                newMgrIcon(PyroGuiUtil.loadEltaBexIcon("slices16.png"));
        
        public SliceMgrEP()
        { super(ICON); }
        
        /**
         * Only the model's own slice list is moved under Results; other slice lists keep the base
         * parent.
         */
        @Override
        public Object getTreeviewParent(PyroMod md, SliceList obj)
        {
            if (obj == md.getSlcfList())
                return TVEntryPoints.RESULTS_NODE;
            else
                return super.getTreeviewParent(md, obj);
        }
        
        /**
         * Slices conflict by value equality with any slice in the model's list, regardless of
         * which group categoryRoot is.
         */
        @Override
        public Object getConflict(PyroMod md, SliceList categoryRoot,
                Object child)
        {
            for (PlanarSlice existing : md.getSlcfList().flatten())
                if (existing.equals(child))
                    return existing;
            return null;
        }
    }
    
    public static class Slice3dMgrEP extends CompositeEP<Slice3dList>
    {
        private static final ImageIcon ICON =
                newMgrIcon(PyroGuiUtil.loadEltaBexIcon("slices3d.png"));
        
        public Slice3dMgrEP()
        { super(ICON); }
        
        /**
         * Only the model's own 3D slice list is moved under Results; other 3D slice lists keep the
         * base parent.
         */
        @Override
        public Object getTreeviewParent(PyroMod md, Slice3dList obj)
        {
            if (obj == md.getSlcf3dList())
                return TVEntryPoints.RESULTS_NODE;
            else
                return super.getTreeviewParent(md, obj);
        }
        
        /**
         * 3D slices conflict by value equality with any entry in the model's 3D slice list,
         * regardless of categoryRoot.
         */
        @Override
        public Object getConflict(PyroMod md, Slice3dList categoryRoot,
                Object child)
        {
            for (VolumeSlice existing : md.getSlcf3dList().flatten())
                if (existing.equals(child))
                    return existing;
            return null;
        }
    }
    
    public static class Slice3dEP extends TVEntryPoint<VolumeSlice>
    {
        private static final ImageIcon ICON =
                PyroGuiUtil.loadEltaBexIcon("slices3d.png");
        
        public Slice3dEP()
        { super(ICON, Intl.intl("3D Slice")); }
        
        @Override
        public String getName(VolumeSlice obj)
        { return obj.toString(); }
        
        /**
         * Shows the slice's string form followed by its quantity description in parentheses.
         */
        @Override
        public String getDisplayName(VolumeSlice obj)
        {
            return String.format("%s (%s)", obj.toString(),
                    obj.getQuantity().getDescription());
        }
        
        /**
         * Slices are neither treated as occluders nor used as snap targets while drawing.
         */
        @Override
        public boolean isOccluder(PyroMod md, VolumeSlice obj)
        { return false; }
        
        @Override
        public boolean isDrawingSnappable(PyroMod md, VolumeSlice obj)
        { return false; }
        
        /**
         * Renaming is allowed.
         */
        @Override
        public boolean canRename(PyroMod md, VolumeSlice obj)
        { return true; }
    }

    public static class SliceEP extends TVEntryPoint<PlanarSlice>
    {
        private static final ImageIcon ICON =
                PyroGuiUtil.loadEltaBexIcon("slices16.png");
        
        public SliceEP()
        { super(ICON, Intl.intl("Slice")); }
        
        @Override
        public String getName(PlanarSlice obj)
        { return obj.getName(); }
        
        /**
         * Shows the user name followed by the generated default name in parentheses, for example
         * Front (X=1.0) if those are the two names.
         */
        @Override
        public String getDisplayName(PlanarSlice obj)
        {
            return String.format("%s (%s)", obj.getName(),
                    obj.getDefaultName());
        }
        
        /**
         * Planar slices are likewise neither occluders nor snap targets while drawing.
         */
        @Override
        public boolean isOccluder(PyroMod md, PlanarSlice obj)
        { return false; }
        
        @Override
        public boolean isDrawingSnappable(PyroMod md, PlanarSlice obj)
        { return false; }
        
        @Override
        public boolean canRename(PyroMod md, PlanarSlice obj)
        { return true; }
    }
    
    /**
     * Walks from the target up through its parents, starting with the target itself, and reports
     * whether any of them is among the dragged objects. For example, dragging group G onto its own
     * subgroup S finds G on the way up and returns true.
     */
    private static boolean isOwnParent(PyroMod md, Set<?> objs,
            Composite target)
    {
        for (IPyroObject pobj = target; pobj != null; pobj = pobj.getParent())
            if (objs.contains(pobj))
                return true;
        return false;
    }
    
    /**
     * A composite passes when its declared element type, from getType, is assignable to type,
     * regardless of its members. Any other object must be an instance of type. An empty collection
     * passes.
     */
    private static boolean allOfType(Collection<?> objs, Class type)
    {
        for (Object obj : objs)
        {
            if (obj instanceof Composite)
            {
                if (!type.isAssignableFrom(((Composite<?>) obj).getType()))
                    return false;
            }
            else if (!type.isInstance(obj))
                return false;
        }
        return true;
    }
    
    // Decorates the base icon with the manager marker.
    private static ImageIcon newMgrIcon(Icon baseIcon)
    {
        // Returns null for a null base icon, so a handler built from a missing icon gets none.
        // Otherwise it overlays s_mgrIcon on the base icon through DecoratedIcon.
        return baseIcon == null ? null :
            (ImageIcon) (Object) new DecoratedIcon(baseIcon, s_mgrIcon, 3);
    }
    
    /**
     * Empty marker type. Its single instance, RESULTS_NODE, is compared by identity, and its class
     * keys ResultsNodeEP in the registry.
     */
    private static class ResultsNode {}
}
