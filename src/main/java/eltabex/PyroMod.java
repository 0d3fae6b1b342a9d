/*
 * Root of one fire-model document: it holds a single Serialized object with every manager and
 * list, and gives access to them. Around that data it keeps transient helpers: the event system,
 * selection model, task manager, geometry proximity search and rasterizations. Every way of
 * loading data (openModel, readFDS6File, the fromLegacy overloads, resetModel) ends in
 * setSerialized, which adopts the new data, keeps the existing appearance database, rebuilds the
 * name generators, clears the selection and re-attaches the scenario controller. Loads run with
 * updates paused and then post EVT_MODEL_CHANGED with EVT_FILENAME_CHANGED. When PyroEvents fires
 * a notification, it refreshes geometry proximity, deselects removed objects and updates
 * rasterizations before observers are told.
 */
package eltabex;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import eltabex.domain.ExSpecList;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.FDSRun;
import eltabex.domain.FloorManager;
import eltabex.domain.GeomLocator;
import eltabex.domain.GeomProximity;
import eltabex.domain.GridList;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.ResultsArchive;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.PersList;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.HvacDuctOutput;
import eltabex.domain.output.HvacNodeOutput;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.scenario.ScenarioList;
import eltabex.domain.scenario.ScenariosCtrl;
import eltabex.domain.view.ViewMgr;
import eltabex.domain.zones.ZoneMgr;
import eltabex.event.NonModifyingEvent;
import eltabex.io.BimImporter;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParser;
import eltabex.io.fds.v6.parsers.FDS6Parser;
import eltabex.io.eltabexV4V5.Convert;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.PropsUtil;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Task;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

/**
 * Acts as the IPyroObject at the top of the hierarchy: it is its own domain, has no parent and is
 * always enabled.
 */
public class PyroMod extends Mediator implements Serializable, IPyroObject
{
    static final long serialVersionUID = 1L;

    /**
     * Immutable pair of one of the PASTE_ command codes below and a parameter whose meaning
     * depends on the command; the codes are plain ints, so any int is accepted.
     */
    public static class PasteOption {
        public PasteOption(int command, Object param) {
            this.command = command;
            this.param = param;
        }
        public final int command;
        public final Object param;

        public static final int PASTE_ADD_INCOMING = 0;
        public static final int PASTE_REPLACE_EXISTING = 1;
        public static final int PASTE_KEEP_EXISTING = 2;
        public static final int PASTE_MAKE_INCOMING_UNIQUE = 3;
    }
    
    public static final Object EVT_CHANGED = new Object(); // signals changes to dependent objects
    
    public static final Object EVT_SEL = new NonModifyingEvent(); // do not use this event. If you want to know when to update UI elements use EVT_CHANGED
    public static final Object EVT_CHILDREN_CHANGED = new Object(); // do not use this event, use EVT_CHANGED

    /**
     * Unlike its neighbours this token is a String literal rather than a fresh Object, so it can
     * compare equal to other equal strings.
     */
    public static final Object EVT_PARENT_CHANGED = "PARENT_CHANGED"; // do not use this event, use EVT_CHANGED
    public static final Object EVT_ENABLED_CHANGED = new Object(); // do not use this event, use EVT_CHANGED
    public static final Object EVT_VISIBILITY_CHANGED = new Object(); // do not use this event, use EVT_CHANGED
    public static final Object EVT_FORCEWRITE_CHANGED = new Object(); // do not use this event, use EVT_CHANGED
    public static final Object EVT_CHILDREN_ADDED = new Object(); // do not use this event, use EVT_CHANGED
    public static final Object EVT_CHILDREN_REMOVED = new Object(); // do not use this event, use EVT_CHANGED

    /**
     * Posted together with EVT_MODEL_CHANGED by resetModel and by each successful load path.
     */
    public static final Object EVT_FILENAME_CHANGED = new NonModifyingEvent();

    public static final Object EVT_FDS_RUN_CHANGED = new Object();
    public static final Object EVT_FDS_CLUSTER_OPTIONS_CHANGED = new Object();

    public static final Object EVT_MODEL_CHANGED = new Object(); // posted when starting a new model or when loading one up

    public static final Object EVT_PREFS_CHANGED = new NonModifyingEvent();

    public static final Object EVT_UNITSYSTEM_CHANGED = new NonModifyingEvent();
    
    public static final Object EVT_UNPROC_RECS_CHANGED = new Object(); // posted after unprocessed records change
    
    public static final Object EVT_APPEARANCE = new Object(); // an appearance has been added or removed
    
    public static final Object EVT_FDS_EVAC_CHANGED = new Object(); // the evac field has been turned on or off
    
    public static final Object EVT_RAST_PROPS = new Object(); // rasterization properties change
    
    public static final Object EVT_NAME_CHANGED = new Object(); // object name changes
    public static final Object EVT_SCENARIO_CHANGED = new Object(); // control scenario changes
    
    /**
     * All persistent model state lives here, and setSerialized replaces it as a whole. Getters
     * read the current instance on each call, so a manager reference obtained before a load still
     * points at the old data.
     */
    private Serialized ser; //TODO: seal this off from outside access

    /**
     * Only reachable through beginRead and beginWrite; no method in this class takes it by itself,
     * so callers must bracket their own access.
     */
    private final transient ReadWriteLock d_lock = new ReentrantReadWriteLock();

    /**
     * Runs undoable tasks; setEvacEnabled uses it so that toggling FDS+EVAC can be undone.
     */
    private final transient PyroTaskManager d_taskMan;
    /**
     * Cleared by resetModel and by every setSerialized, and trimmed of removed objects on each
     * PyroEvents notification.
     */
    private transient EltaBexSelectionModel d_selModel;
    
    /**
     * Brought up to date at the end of each PyroEvents notification, before observers are
     * notified.
     */
    private final transient FDSRasterization d_rasterizations = new FDSRasterization( this ); // rasterizations of obstructions and vents
    
    /**
     * When false, updateGeom returns at once; readFDS6File turns it off on its temporary model.
     */
    private boolean d_autoProxUpdate = true;
    
    // would be nice to not have these here - make them singletons at least
    private final transient GeomProximity d_geomProx;
    /**
     * Created once per model and never replaced, so it survives every setSerialized.
     */
    private final transient GeomLocator d_geomLocator;
    
    /**
     * Rebuilt from the incoming data on every setSerialized, so name generators always match the
     * current ser.
     */
    private PyroNamesDB d_names;
    
    /**
     * Re-attached to this model at the end of each setSerialized.
     */
    private final ScenariosCtrl d_scenarioCtrl;
    
    public PyroMod() {
        this(false);
    }
    /**
     * A fresh model whose data is built by Serialized(initDefaults), with events enabled.
     */
    public PyroMod(boolean initDefaults) {
        this(null, initDefaults, true);
    }
    public PyroMod(Serialized preSer) {
        this(preSer, false, true);
    }
    /**
     * Order matters: events, selection model and scenario controller must exist before
     * setSerialized, because it resets events, clears the selection and attaches the controller.
     * With enableEvents false, NilEvents discards every notification and returns false or empty
     * results.
     */
    public PyroMod(Serialized preSer, boolean initDefaults, boolean enableEvents) {
        if (enableEvents) {
            setEvents(new PyroEvents());
        } else {
            setEvents(new NilEvents());
        }

        d_selModel = new EltaBexSelectionModel(this);
        d_taskMan = new PyroTaskManager(this);
        
        d_geomLocator = new GeomLocator();
        d_geomProx = new GeomProximity(this);

        d_scenarioCtrl = new ScenariosCtrl();
        
        // With no preloaded data, a new Serialized is made, filled with defaults only when
        // initDefaults is true.
        if (preSer == null) {
            setSerialized(new Serialized(initDefaults));
        } else {
            setSerialized(preSer);
        }
        ser.setDomain(this);
    }
    
    /**
     * Top-level containers of the current data; the evac lists are included only while FDS+EVAC is
     * enabled.
     */
    public Collection<? extends IPyroObject> getMembers() {
        return getMembers(ser, getFdsEvacEnabled());
    }
    /**
     * Builds a new mutable list on each call: the core containers in a fixed order, followed by
     * the eight evac lists when fdsEvac is true. Nothing is filtered, so a null field in ser is
     * passed through as a null entry.
     */
    public static Collection<? extends IPyroObject> getMembers(Serialized ser, boolean fdsEvac) {
        List<IPyroObject> members = new ArrayList<>();
        List<? extends IPyroObject> core = Arrays.asList(
            ser.boundaryOutput,
            ser.controls,
            ser.devices,
            ser.exSpecs,
            ser.floors,
            ser.grids,
            
            ser.heatLinkModels,
            ser.hvacSystem,
            
            ser.isosurfaces,
        
            ser.matmgr,
            ser.msrStats,
            ser.obstructions,
            ser.particles,
            ser.plot3d,
            ser.hvacNodeOut,
            ser.hvacDuctOut,
            ser.profs,
            ser.reactions,
            ser.simParams,
            ser.slices,
            ser.slices3d,
            
            ser.smokeLinkModels,
            ser.sprayModels,
            ser.sprkLinkModels,
            
            ser.surfmgr,
            
            ser.appearances,
            
            ser.zones,
            
            ser.bridges,
            
            ser.views,
            
            ser.scenarios,
            ser.modelCheckManager
            );
        // Copying into an ArrayList lets the evac lists be appended; the list from Arrays.asList
        // is fixed-size.
        members.addAll(core);
        if (fdsEvac) {
            List<? extends IPyroObject> evac = Arrays.asList(
                ser.corrs,
                ser.doors,
                ser.entrs,
                ser.evacs,
                ser.evhos,
                ser.evsss,
                ser.exits,
                ser.perss);
            members.addAll(evac);
        }
        return members;
    }
    public Collection<? extends IPyroObject> getSelectableMembers() {
        return getSelectableMembers(ser);
    }
    /**
     * Collects each selectable container followed by all its deep members. The LinkedHashSet keeps
     * that order (views first, model checks last) and drops an object reached twice. The set is
     * narrower than getMembers; for example, floors and evac lists are left out.
     */
    public static Collection<? extends IPyroObject> getSelectableMembers(Serialized ser) {
        Set<IPyroObject> members = new LinkedHashSet<>();
        members.add(ser.views);
        members.addAll(ser.views.getDeepMembers());

        members.add(ser.grids);
        members.addAll(ser.grids.getDeepMembers());
        
        members.add(ser.zones);
        members.addAll(ser.zones.getDeepMembers());
        
        members.add(ser.reactions);
        members.addAll(ser.reactions.getDeepMembers());
        
        members.add(ser.matmgr);
        members.addAll(ser.matmgr.getDeepMembers());
        
        members.add(ser.surfmgr);
        members.addAll(ser.surfmgr.getDeepMembers());
        
        members.add(ser.exSpecs);
        members.addAll(ser.exSpecs.getDeepMembers());
        
        members.add(ser.particles);
        members.addAll(ser.particles.getDeepMembers());
        
        members.add(ser.devices);
        members.addAll(ser.devices.getDeepMembers());
        
        members.add(ser.controls);
        members.addAll(ser.controls.getDeepMembers());
        
        members.add(ser.msrStats);
        members.addAll(ser.msrStats.getDeepMembers());
        
        members.add(ser.slices);
        members.addAll(ser.slices.getDeepMembers());
        
        members.add(ser.slices3d);
        members.addAll(ser.slices3d.getDeepMembers());
        
        members.add(ser.hvacSystem);
        members.addAll(ser.hvacSystem.getDeepMembers());
        
        members.add(ser.obstructions);
        members.addAll(ser.obstructions.getDeepMembers());
        
        members.add(ser.modelCheckManager);
        members.addAll(ser.modelCheckManager.getDeepMembers());
        
        return members;
    }
   
    /**
     * Points the appearance database at dbDir and scans it. setSerialized keeps the existing
     * database instance, so this setup still holds after later loads.
     */
    public void initializeDatabases(File dbDir) { // would be nice to not need this
        ser.appearances.setDBDir(dbDir);
        ser.appearances.scan();
    }
    
    /**
     * Gathers appearances from two sources: each surface's appearance, and materials referenced by
     * the geometry and display properties of generic geometry objects. Identity sets count an
     * object once even if another object equals it.
     */
    public Set<Material> getInUseAppearances() {
        Set<Material> inUse = new LinkedIdentityHashSet<>();
        for (Surface surf : getSurfaceMgr().flatten()) {
            Material appearance = surf.getAppearance();
            if (appearance != null) {
                inUse.add(appearance);
            }
        }
        // check non-surface material uses
        Set<IMaterial> inUseIMats = new LinkedIdentityHashSet<>();
        for (GenericGeomSrc geomSrc : getObstructions().flatten(GenericGeomSrc.class)) {
            PropsUtil.getReferencedMaterials(geomSrc.getGeom(), geomSrc.getDisplayProps(), inUseIMats);
        }
        // Only referenced materials that are Material instances are kept; other IMaterial kinds
        // are dropped.
        inUse.addAll(theUtil.filter(inUseIMats, Material.class)); // add results
        
        return inUse;
    }
    
    /**
     * When set to false, updateGeom skips the proximity update entirely.
     */
    public void setAutoProxUpdate(boolean autoUpdate) { // very needed for testing (numerous events imply various updates that don't make data sense at times)
        d_autoProxUpdate = autoUpdate;
    }
    
    public GeomLocator getGeomLocator() { return d_geomLocator; }
    public GeomProximity getGeomProx() { return d_geomProx; }
    
    /**
     * Enabling registers every geometry source from getAllGeom and then runs one proximity update
     * with updates paused. Disabling only clears the flag and leaves already added sources in
     * place.
     */
    public void updateGeomSearchesEnabled(boolean enabled) {
        d_geomProx.setEnabled(enabled);
        if (enabled) {
            Collection<? extends IPyroGeomSrc> geoms = getAllGeom();
            for (IPyroGeomSrc src : geoms) {
                d_geomProx.add( src );
            }
            pauseUpdates(false); //TODO: see GeomProximity.update() if this pauseUpdates() can be removed
            d_geomProx.update();
            resumeUpdates();
        }
    }
    
    /**
     * Called at the start of every PyroEvents notification. Updates are paused around the
     * proximity update only when a model change is pending, so whatever that update triggers is
     * held until resumeUpdates.
     */
    public void updateGeom() { // do not flush stuff - this is only for updating
        if (d_autoProxUpdate) {
            boolean modChanged = getEvents().getEvents(PyroMod.class).containsChange(EVT_MODEL_CHANGED);
            if (modChanged) {
                pauseUpdates(false);
            }
            d_geomProx.update();
            if (modChanged) {
                resumeUpdates();
            }
        }
    }

    /**
     * The order here is deliberate. Proximity is updated first. Removed objects are then dropped
     * from the selection under one pause, so the selection changes are batched. Rasterizations are
     * refreshed next, and only then does super notify observers, so observers see consistent
     * state.
     */
    private class PyroEvents extends Events {
        @Override
        protected void fireNotification() {
            updateGeom();
            pauseUpdates(false);
            for (EventChannel channel : getChannels()) { // add this in many (all?) of the Managers?
                d_selModel.deselectAll(channel.getRemovedObjs());
            }
            resumeUpdates();
            d_rasterizations.update(this);
            
            super.fireNotification();
        }
    }

    public FDSRasterization getRasterizations() { return d_rasterizations; }
    
    public PyroTaskManager getTaskManager() { return d_taskMan; }
    public EltaBexSelectionModel getSelectionModel() { return d_selModel; }

    /**
     * Clears the selection before swapping in fresh data, so nothing from the old model stays
     * selected. The model-changed events are posted only after updates resume.
     */
    public void resetModel(boolean initDefaults) {
        pauseUpdates(false);
        d_selModel.clearSelection();
        setSerialized(new Serialized(initDefaults));
        resumeUpdates();
        getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
    }

    /**
     * Returns the live options object from ser, not a copy.
     */
    public RasterizationOptions getRastOptions() { return ser.rastProps; }
    /**
     * An equal value returns without storing it and without posting EVT_RAST_PROPS.
     */
    public void setRastProps(RasterizationOptions props) {
        if (ser.rastProps.equals(props))
            return; // props equal to existing props
        ser.rastProps = props;
        getEvents().changed(this, EVT_RAST_PROPS);
    }

    public ModelComposite getObstructions() { return ser.obstructions; }
    public ScenarioList getScenarios() { return ser.scenarios; }
    public SimParams getSimParams() { return ser.simParams; }
    public MaterialManager getMaterialMgr() { return ser.matmgr; }
    public SurfaceManager getSurfaceMgr() { return ser.surfmgr; }
    public ModelCheckManager getModelCheckMgr() {return ser.modelCheckManager;}

    public ReactionList getReactions() { return ser.reactions; }

    public String getUnprocessedRecords() { return ser.unprocessedRecords; }
    /**
     * Stores and posts EVT_UNPROC_RECS_CHANGED even when the text is unchanged.
     */
    public void setUnprocessedRecords(String unprocessedRecords) {
	ser.unprocessedRecords = unprocessedRecords;
	changedEvt(EVT_UNPROC_RECS_CHANGED);
    }
    
    /**
     * Two-step conversion: the older data is first converted into the intermediate Serialized,
     * wrapped in an intermediate PyroMod, and then passed to the other overload. resetModel runs
     * inside the pause, so its events are held until resumeUpdates.
     */
    public boolean fromLegacy(File psmFile, File dbDir, eltabex.legacy_2006_2.PyroMod pyModOld, WarningReport<Warning> warnings) {
        eltabex.legacy_2006_2.Serialized serOld = pyModOld.ser;
        pauseUpdates(false);
        eltabex.legacy_2012_1.domain.Serialized ser;
        try {
            resetModel(false);
            Convert cvt = new Convert(dbDir, warnings);
            ser = new eltabex.legacy_2012_1.domain.Serialized(false);
            ser = cvt.fromLegacy(ser, serOld);
        } finally {
            resumeUpdates();
        }

        eltabex.legacy_2012_1.PyroMod pyModMed = new eltabex.legacy_2012_1.PyroMod(ser);
        return fromLegacy(psmFile, dbDir, pyModMed, warnings);
        }
    
    /**
     * Converts into a fresh Serialized and passes this model's appearance database so converted
     * materials can be matched against it. It always returns true on success. If conversion
     * throws, updates are resumed and the exception propagates; the model stays reset and no
     * model-changed event is posted.
     */
    public boolean fromLegacy(File psmFile, File dbDir, eltabex.legacy_2012_1.PyroMod pyModOld, WarningReport<Warning> warnings) {
        eltabex.legacy_2012_1.domain.Serialized serOld = pyModOld.ser;
        pauseUpdates(false);
        try {
            resetModel(false);
            eltabex.io.eltabexV5V6.Convert cvt = new eltabex.io.eltabexV5V6.Convert(dbDir, warnings);
            Serialized ser = new Serialized(false);
            ser = cvt.fromLegacy(psmFile, ser, serOld, getAppearances());
            setSerialized(ser);
        } finally {
            resumeUpdates();
        }
        getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
        return true;
    }
    
    /**
     * Does nothing for an empty report. Otherwise it shows a modal dialog, or, when suppress is
     * true, prints the report to standard output.
     */
    private static void showWarnings(WarningReport<Warning> warnings, boolean suppress)
    {
        if(!warnings.isEmpty())
        {
            if(!suppress) 	    	
            {
                WarningDlg<Warning> dlg = new WarningDlg<Warning>(Application.getApp().getMainFrame(), Intl.intl("PSM Warnings"), 
                        Intl.intl("There were some problems reading the EltaBex file.  The following table lists the problems and how they were resolved."), warnings);
                dlg.doModal();
            }
            else
            {
                System.out.println("Warnings:\n" + warnings.prepareReport());
            }
        }

    }
    /**
     * The new data is adopted and read warnings are shown while updates are paused. Any exception
     * is rethrown unchanged after updates resume, and the model-changed events are posted only
     * when reading succeeds.
     */
    public void openModel(EltaBexObjectInputStream ois, boolean suppressWarnings) throws IOException, ClassNotFoundException, Exception {
        pauseUpdates(false);
        try {
            Serialized serNew = ois.readModel();
            setSerialized(serNew);
            
            showWarnings(ois.getWarnings(), suppressWarnings);
        } catch (Exception e) {
            throw e;
        } finally {
            resumeUpdates();
        }
        getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
    }
    
    /**
     * Writes only ser; transient helpers such as selection, proximity and locks are rebuilt rather
     * than stored.
     */
    public void saveModel(ObjectOutputStream oos) throws IOException {
        oos.writeObject( ser );
    }
    /**
     * Imports into the current data in place, not through a temporary model. Any Throwable is
     * caught, printed and reported as false, and no model-changed event is posted.
     */
    public boolean readBIMFile(String filename)
    {
        boolean result = true;
        pauseUpdates();
        try
        {
            BimImporter.open(ser, filename);
        }
        catch(Throwable e)
        {
            result = false;
            e.printStackTrace();
        }
        resumeUpdates();
        return result;
    }

    /**
     * Parses into a throwaway model first, so a parse failure leaves this model's data untouched;
     * the swap happens only after parsing succeeds. Both the success path and the failure path
     * resume updates; an exception is then rethrown.
     */
    public boolean readFDS6File(String filename, boolean suppressWarnings) throws Exception {
        pauseUpdates(false);
        try {
            PyroMod tempMod = new PyroMod();
            // do not resync anything... keep the target model intact
            tempMod.setAutoProxUpdate(false);

            FDSParser parser = FDS.newParser(6);
            FDSParseResult result = parser.parseFile(filename, tempMod);
            result.warningReport.showWarnings(suppressWarnings);
            // Fills in any containers the parser left null before the data is adopted.
            tempMod.ser.initDefaults(); // initialize anything that's null
            setSerialized(tempMod.ser); // set the serialized data from the temp mod
            // Runs after the swap so the default floor is added to this model's floor manager.
            getFloorManager().addDefaults(); // create a default floor object
            tempMod = null;

            resumeUpdates();
            getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
            return true;
        } catch (Exception e) {
            resumeUpdates();//todo: ideally should undo stuff when you fail
            throw e;
        }
    }
    
    public long getResultsId() { // does this belong here?
        return 0; //TODO TASK_RESULTS: remove... this isn't supported anymore
    }
    
    /**
     * Registry rebuilt on every setSerialized; the overloads below pick a generator by object or
     * by type.
     */
    public PyroNamesDB getNames() {
        return d_names;
    }
    
    public NameGenerator getNames(Object obj) {
        return d_names.getNames(obj);
    }
    
    public NameGenerator getNames(Class type) {
        return d_names.getNames(type);
    }
    
    /**
     * Detaches the temporary model's data from its old domain before adopting it. The temporary
     * model then shares the same data object and should not be used again.
     */
    public void setSerialized(PyroMod tempMod) {
        pauseUpdates();
        try {
            tempMod.ser.setDomain(null);
            setSerialized(tempMod.ser);
        } finally {
            resumeUpdates();
        }
    }
    
    /**
     * Adopts new data but keeps the existing appearance database instance, merging the incoming
     * database's materials into it. On the first call from a constructor, ser is null, so the
     * incoming database is used as is. The names registry is generated from the incoming data
     * before its database is swapped. Finally, selection and pending events are reset and the
     * scenario controller is re-attached.
     */
    public void setSerialized(Serialized serialized) {
        MaterialDB matDB = null;
        MaterialDB newMatDB = serialized.appearances;
        if (ser != null) {
            ser.setDomain(null);
            matDB = ser.appearances;
        }
        ser = serialized;
        d_names = ser.generateNamesDB();
        if (matDB != null) {
            ser.appearances = matDB; // keep the existing material DB
        }
        
        ser.setDomain(this);
        if (matDB != null) {
            matDB.loadFrom(newMatDB); // import new database materials if any
        }
        
        d_selModel.clearSelection();
        getEvents().resetEvents();
        d_scenarioCtrl.attach(this);
    }

    public GridList getGridManager() { return ser.grids; }
    public ZoneMgr getZoneMgr() { return ser.zones; }
    
    public BridgeList getBridges() { return ser.bridges; }

    public FloorManager getFloorManager() { return ser.floors; }

    /**
     * Replaces the record and posts a change on the new record itself, not on the model; the
     * setters below follow the same pattern.
     */
    public void setPL3DRecord(Plot3d rec) {
        ser.plot3d = rec;
        getEvents().changed(ser.plot3d);
    }

    public void setHvacNodeRecord(HvacNodeOutput rec) {
        ser.hvacNodeOut = rec;
        getEvents().changed(ser.hvacNodeOut);
    }

    public void setHvacDuctRecord(HvacDuctOutput rec) {
        ser.hvacDuctOut = rec;
        getEvents().changed(ser.hvacDuctOut);
    }

    public void setSimParams(SimParams params) {
        ser.simParams = params;
        getEvents().changed(ser.simParams);
    }

    public SmokeLinkModelMgr getSmokeLinkModels() { return ser.smokeLinkModels; }
    public HeatLinkModelMgr getHeatLinkModels() { return ser.heatLinkModels; }
    public SprinklerLinkModelMgr getSprinklerLinkModels() { return ser.sprkLinkModels; }
    public SprayModelMgr getSprayModels() { return ser.sprayModels; }
    public DeviceManager getDevices() { return ser.devices; }
    public ControlMgr getControls() { return ser.controls; }
    public Boundaries getBoundaryOutput() { return ser.boundaryOutput; }
    public void setBoundaries(Boundaries bounds) {
        ser.boundaryOutput = bounds;
        getEvents().changed(ser.boundaryOutput);
    }
    public IsosurfaceMgr getIsofList() { return ser.isosurfaces; }
    public SliceList getSlcfList() { return ser.slices; }
    public Slice3dList getSlcf3dList() { return ser.slices3d; }
    public ParticleList getPartList() { return ser.particles; }
    public ExSpecList getExSpecList() { return ser.exSpecs; }
    public HvacList getHvacList() { return ser.hvacSystem; }
    public boolean getFdsEvacEnabled() { return ser.enableFdsEvac; }
    /**
     * run applies flag and undo applies its opposite; each posts EVT_FDS_EVAC_CHANGED on the
     * model.
     */
    private Task taskSetFdsEvacEnabled(final boolean flag) {
        return new AUndoableTask() {
            public void undo() { set(!flag); }
            
            @Override
            public void run() { set( flag); }
            
            private void set(boolean flag) {
                ser.enableFdsEvac = flag;
                getEvents().changed(PyroMod.this, EVT_FDS_EVAC_CHANGED);
            }
        };
    }
    /**
     * Goes through the task manager so the toggle becomes an undoable step with a localized
     * description. The flag decides whether getMembers and getAllGeom include the evac lists.
     */
    public void setEvacEnabled(boolean flag) {
        Task t = taskSetFdsEvacEnabled(flag);
        String desc = flag ? Intl.intl("Enable FDS+EVAC") : Intl.intl("Disable FDS+Evac");
        getTaskManager().exec(t, desc);
    }
    
    public EvacList getEvacList() { return ser.evacs; }
    public EntrList getEntrList() { return ser.entrs; }
    public EvhoList getEvhoList() { return ser.evhos; }
    public CorrList getCorrList() { return ser.corrs; }
    public EvssList getEvssList() { return ser.evsss; }
    public ExitList getExitList() { return ser.exits; }
    public PersList getPersList() { return ser.perss; }
    public DoorList getDoorList() { return ser.doors; }

    public Plot3d getPlot3d() { return ser.plot3d; }
    public HvacNodeOutput getHvacNodeOutput() { return ser.hvacNodeOut; }
    public HvacDuctOutput getHvacDuctOutput() { return ser.hvacDuctOut; }
    public ProfList getProfList() { return ser.profs; }

    public StatisticMgr getMsrStatMgr() { return ser.msrStats; }
    public ViewMgr getViews() { return ser.views; }
    
    public MaterialDB getAppearances() { return ser.appearances; }
    
    /**
     * Falls back to the predefined INERT surface when the manager has no default surface object.
     */
    public Surface getDefaultSurface() {
        DefaultSurface defSurface = getSurfaceMgr().getDefaultSurfaceObj();
        return (defSurface != null) ? defSurface : getSurfaceMgr().get(PredefSurf.INERT);
    }
    /**
     * Swaps DefaultSurface placeholders for the manager's actual default surface in the misc
     * parameters, particles, obstructions and vents. Returns false without touching them if the
     * manager's own refresh fails.
     */
    public boolean refreshDefaultSurface() { // replace all instances of default surface with actual surface
        if (!getSurfaceMgr().refreshDefaultSurface(this)) {
            return false;
        }
        
        getSimParams().getMisc().setSurfaceManager(getSurfaceMgr());
        // Reassigns the current default so the setter runs against the manager set on the previous
        // line.
        getSimParams().getMisc().setSurfDefault(getSimParams().getMisc().getSurfDefault());
        
        for (Particle p : ser.particles.flatten(Particle.class)) {
            if (p.getSurface() instanceof DefaultSurface) {
                p.setSurface( getSurfaceMgr().getDefaultSurfaceObj() );
            }
        }
        // Example: surfaces [A, Default, Default] are copied at index 1 and become [A, D, D] with
        // a single setSurfaces call. Obstructions with no placeholder are never written, and the
        // array returned by getSurfaces is never changed in place.
        for (Obstruction o : ser.obstructions.flatten(Obstruction.class)) {
            Surface[] surfaces = o.getSurfaces();
            boolean modified = false;
            for (int i=0; i < surfaces.length; i++) {
                if (surfaces[i] instanceof DefaultSurface) {
                    if (!modified) {
                        surfaces = Arrays.copyOf(surfaces, surfaces.length); // copy before the first change
                    }
                    surfaces[i] = getSurfaceMgr().getDefaultSurfaceObj();
                    modified = true;
                }
            }
            if (modified) {
                o.setSurfaces( surfaces );
            }
        }
        for (Vent v : ser.obstructions.flatten(Vent.class)) {
            if (v.getSurface() instanceof DefaultSurface) {
                v.setSurface( getSurfaceMgr().getDefaultSurfaceObj() );
            }
        }
        return true; // success
    }

    public ResultsArchive getResultsArchive() { return ser.resultsArchive; }

    /**
     * Every geometry source under the top-level members, so evac geometry counts only while
     * FDS+EVAC is enabled.
     */
    public Collection<? extends IPyroGeomSrc> getAllGeom() {
        return Hierarchy.flatten(getMembers(), IPyroGeomSrc.class);
    }
    
    /**
     * Returns a snapshot of various dependencies.
     * 
     * @param interestingDepOns A list of interesting types that may have dependants.
     */
    public DepSnapshot getDependencies(IPyroObject ... interestingDepOns) {
        return getDependencies( Arrays.asList(interestingDepOns) );
    }

    /**
     * Returns a snapshot of various dependencies.
     * 
     * @param interestingDepOns A list of interesting types that may have dependants.
     */
    public DepSnapshot getDependencies(Collection<? extends IPyroObject> interestingDepOns) {
        DepSnapshot ds = new DepSnapshot(interestingDepOns);
        collectDeps(ds);
        return ds;
    }
    
    /**
     * The walk starts from both the model and its data, so the snapshot reflects the current ser.
     */
    private void collectDeps(DepSnapshot ds) {
        ds.start(this, ser);
    }
    
    /**
     * Acquires the read or write lock in its constructor and releases the same kind in close, for
     * use in try-with-resources. Each instance must be closed once, on the thread that created it,
     * as ReentrantReadWriteLock requires.
     */
    public static class Lock implements AutoCloseable {
        public final ReadWriteLock lock;
        public final boolean write;
        
        public Lock(ReadWriteLock lock, boolean write) {
            this.lock = lock;
            this.write = write;
            
            if (write) {
                lock.writeLock().lock();
            } else {
                lock.readLock().lock();
            }
        }
        
        public void close() {
            if (write) {
                lock.writeLock().unlock();
            } else {
                lock.readLock().unlock();
            }
        }
    }
    
    public Lock beginRead() {
        return new Lock(d_lock, false);
    }
    
    public Lock beginWrite() {
        return new Lock(d_lock, true);
    }
    
    /**
     * Posts EVT_FDS_RUN_CHANGED only when the new run differs from the stored one.
     */
    public void setLastFDSRun(FDSRun run) {
        if (!theUtil.equal(run, ser.lastFDSRun)) {
            ser.lastFDSRun = run;
            getEvents().changed(this, EVT_FDS_RUN_CHANGED);
        }
    }

    public FDSRun getLastFDSRun() {return ser.lastFDSRun; }
    

    public FDSClusterOptions getClusterOptions() { return ser.clusterOptions; }
    /**
     * Stores and posts EVT_FDS_CLUSTER_OPTIONS_CHANGED even if the options are unchanged.
     */
    public void setClusterOptions(FDSClusterOptions options) {
        ser.clusterOptions = options;
        getEvents().changed(this, EVT_FDS_CLUSTER_OPTIONS_CHANGED);
    }


    /**
     * Enables and disables whether the model is write protected.
     */
    public void setWriteProtected(boolean flag, byte[] passHash) {
        // The assertion is checked only when assertions are enabled. Both values are stored
        // without posting any event.
        assert passHash != null;
        
        ser.d_protect = flag;
        ser.d_protectPassHash = passHash;
    }

    public boolean isWriteProtected() { return ser.d_protect; }
    public byte[] getWriteProtectedPassHash() { return ser.d_protectPassHash; }
    
    // IPyroObject.
    public PyroMod getDomain() { return this; }
    /**
     * Returns the result of Events.changed; under NilEvents it is always false.
     */
    public boolean changedEvt(Object... changes) {
        return getEvents().changed(this, changes);
    }
    /**
     * The model is the root, so it is always enabled and the domain and parent setters below are
     * no-ops.
     */
    public boolean isEnabled() { return true; }
    public void setEnabled(boolean enabled) { /* empty */ }
    public void setDomain(PyroMod domain) { /* empty */ }
    public void setDomain(PyroMod domain, IPyroObject parent) { /* empty */ }
    public IPyroObject getParent() { return null; } // model has no parent
    /**
     * Cloning is not supported: an enabled assertion fails, otherwise null is returned.
     */
    public Object clone() {
        assert false;
        return null; // can't clone a model object
    }

    /**
     * Accepts every call and does nothing: additions, removals and changes report false, and
     * queries return empty sets. It does not override fireNotification, so the extra steps in
     * PyroEvents never run for such a model.
     */
    private static class NilEvents extends Events {
        public void addObserver(IEventObserver o) { }
        public void removeObserver(IEventObserver o) { }
        public void clearObservers() { }
        public void resetEvents() { }
        public Set<EventChannel> getAffectedChannels(Class type, Class... exclusions) { return Collections.emptySet(); }
        public void pause() { }
        public void pause(boolean listenToEvents) { }
        public boolean resume() { return false; }
        public boolean willFireOnResume() { return false; }
        public Collection<EventChannel> getChannels() { return Collections.emptySet(); }
        public boolean added(Object obj) { return false; }
        public boolean added(Object ... objs) { return false; }
        public boolean added(Collection<?> objs) { return false; }
        public boolean removed(Object obj) { return false; }
        public boolean removed(Object ... objs) { return false; }
        public boolean removed(Collection<?> objs) { return false; }
        public boolean changed(Object obj, Object ... changes) { return false; }
        public boolean changed(Collection<?> objs, Object ... changes) { return false; }
    }
    
    @Override
	public boolean isEquiv(Object obj) {
		return this == obj;
	}
	
	/**
	 * Parses the FDS text straight into this model, without the temporary model or update pause
	 * used by readFDS6File. Parse and I/O exceptions propagate to the caller.
	 */
	public void insert(String fdsRecord)
			throws IOException, FDSParseException {
        FDSParser parser = new FDS6Parser();
        parser.parseBuffer(fdsRecord, this);
	}
}
