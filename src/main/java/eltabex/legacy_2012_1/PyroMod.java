package eltabex.legacy_2012_1;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.APyroObject;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpecList;
import eltabex.legacy_2012_1.domain.FDSClusterOptions;
import eltabex.legacy_2012_1.domain.FDSRun;
import eltabex.legacy_2012_1.domain.FloorManager;
import eltabex.legacy_2012_1.domain.GeomLocator;
import eltabex.legacy_2012_1.domain.GeomProximity;
import eltabex.legacy_2012_1.domain.GridList;
import eltabex.legacy_2012_1.domain.Hierarchy;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.ResultsArchive;
import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.domain.SimParams;
import eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager;
import eltabex.legacy_2012_1.domain.boundcond.surf.PredefSurf;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager;
import eltabex.legacy_2012_1.domain.controls.ControlMgr;
import eltabex.legacy_2012_1.domain.dependencies.DepSnapshot;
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
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.domain.hvac.HvacList;
import eltabex.legacy_2012_1.domain.output.Boundaries;
import eltabex.legacy_2012_1.domain.output.IsosurfaceMgr;
import eltabex.legacy_2012_1.domain.output.Plot3d;
import eltabex.legacy_2012_1.domain.output.ProfList;
import eltabex.legacy_2012_1.domain.output.SliceList;
import eltabex.legacy_2012_1.domain.output.StatisticMgr;
import eltabex.legacy_2012_1.domain.particle.ParticleList;
import eltabex.legacy_2012_1.domain.rasterization.FDSRasterization;
import eltabex.legacy_2012_1.domain.rasterization.RasterizationOptions;
import eltabex.legacy_2012_1.domain.reaction.ReactionList;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.domain.zones.LeakMgr;
import eltabex.legacy_2012_1.domain.zones.ZoneMgr;
import eltabex.legacy_2012_1.io.BimImporter;
import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;
import eltabex.legacy_2012_1.io.fds.FDSParseResult;
import eltabex.legacy_2012_1.io.fds.FDSParser;
import eltabex.legacy_2012_1.io.fds.v5.parsers.FDS5Parser;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.gui.Mediator;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.EventChannel;
import eltabex.legacy_2012_1.thunderheadeng.util.Events;
import eltabex.legacy_2012_1.thunderheadeng.util.IEventObserver;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class PyroMod extends Mediator implements Serializable, IPyroObject
{
	/** changes whenever a field in the class is modified. change type is one of the EVT_ values */
	public static final Object EVT_CHANGED = new Object();
	/**  change type for a PyroMod that gets selected */
	public static final Object EVT_SEL = new Object();
	/** changes only if children change. whether or not this event appropriately represents a change
	 * to the children of an IPyroObject varies. */
	public static final Object EVT_CHILDREN_CHANGED = new Object();
	
	public static final Object EVT_PARENT_CHANGED = "PARENT_CHANGED";
	public static final Object EVT_ENABLED_CHANGED = new Object();
	public static final Object EVT_VISIBILITY_CHANGED = new Object();
	public static final Object EVT_CHILDREN_ADDED = new Object();
	public static final Object EVT_CHILDREN_REMOVED = new Object();
	
	/**
	 * change type indicating a model's file name has changed
	 */
	public static final Object EVT_FILENAME_CHANGED = new Object();
	
	/**
	 * change type indicating the FDS run associated with the model has changed.
	 * note that changing the FDS run affects the {@link #EVT_APPEARANCE appearance} of the model, 
	 * though it doesn't actually modify the file
	 */
	public static final Object EVT_FDS_RUN_CHANGED = new Object();
	
	/**
	 * change type indicating the cluster options in the model have changed.
	 * note that changing the cluster options for a model does not affect its {@link #EVT_APPEARANCE appearance}
	 */
	public static final Object EVT_FDS_CLUSTER_OPTIONS_CHANGED = new Object();
	public static final Object EVT_MODEL_CHANGED = new Object();
	public static final Object EVT_PREFS_CHANGED = new Object();
	public static final Object EVT_UNITSYSTEM_CHANGED = new Object();
	public static final Object EVT_UNPROC_RECS_CHANGED = new Object();
	public static final Object EVT_APPEARANCE = new Object();
	public static final Object EVT_FDS_EVAC_CHANGED = new Object();
	public static final Object EVT_RAST_PROPS = new Object();
	
	static final long serialVersionUID = 1;
	
	private class PyroEvents extends Events {
		@Override
		protected void fireNotification() {
			// Proximity refresh runs before the selection pruning and rasterization update, so
			// both see geometry proximities that already reflect this round of changes.
			if (d_autoProxUpdate) {
				boolean modChanged = false;
				// Only a model-wide change makes the proximity update heavy enough to pause
				// notification; smaller changes update proximities with notification live.
				for (EventChannel channel : getAffectedChannels(PyroMod.class)) {
					if (channel.containsChange(EVT_MODEL_CHANGED)) {
						modChanged = true;
						break;
					}
				}
	
				// suppress any updates from occurring until we finish this round of changes. these
				// changes can beget more changes, while the callbacks we notify as we deal with (re)collection
				// can compute additional stuff, slowing us down a ton. pause get/resume get/resume is actually cheap.
				if (modChanged)
					pauseUpdates(false);
				// Runs after every notification while automatic proximity updates are on, even
				// when no channel reports a model change.
				d_geomProx.update();
				if (modChanged)
					resumeUpdates();
			}
			
			// suppress any updates from occurring until we finish this round of changes. these
			// changes can beget more changes, while the callbacks we notify as we deal with (re)collection
			// can compute additional stuff, slowing us down a ton. pause get/resume get/resume is actually cheap.
			pauseUpdates(false);
			// prune removed objects from the selection
			for (EventChannel channel : getChannels())
				d_selModel.deselectAll(channel.getRemovedObjs());
			// Resuming here may fire the changes produced by deselection before the rasterization
			// update below runs.
			resumeUpdates();
			
			// Rasterizations are refreshed from the pending channels before observers are told, so
			// observers see current rasterization state.
			d_rasterizations.update(this);
			
			// Observers are notified last, after proximities, selection and rasterizations have
			// been brought in line with the changes.
			super.fireNotification();
		}
	}
	
	/**
	 * Transient fields are not written with the model; only the Serialized state in ser is saved
	 * and restored.
	 */
	private transient final PyroTaskManager d_taskMan;
	
	/** keep track of all object selections */
	private transient EltaBexSelectionModel d_selModel;
	
	/**
	 * Root of all saved model data and the object used as the model lock. Replace it only through
	 * setSerialized so its domain link, texture DB, selection and pending events stay consistent.
	 */
	public Serialized ser;
	
	/**
	 * Built in the field initializer, before the constructor body runs, so it must not rely on ser
	 * or the event mechanism being set up yet.
	 */
	private final transient FDSRasterization d_rasterizations = new FDSRasterization( this );
	
	/**
	 * indicates whether the {@link GeomProximity update} of currently existing proximities
	 * (occurs after each event notification) should occur automatically. these updates can 
	 * be costly, so turning them off (or deferring them for as long as possible) can be 
	 * helpful for performance. this flag is usually controlled by internal methods.
	 */
	private boolean d_autoProxUpdate = true;
	
	/** needs to be re-created upon construction */
	private final transient GeomProximity d_geomProx;
	private final transient GeomLocator d_geomLocator;
	
	private transient TextureDBMgr d_texdbMgr;

	public PyroMod()
	{
		this( false );
	}
	
	/**
	 * the specified default manager will try to initialize default stuff as often as possible
	 */
	public PyroMod( boolean initDefaults )
	{
		this( null, initDefaults, true );
	}
	
	/**
	 * wraps the given serialized state, with events enabled
	 */
	public PyroMod( Serialized preSer )
	{
		this( preSer, false, true );
	}
	
	/**
	 * @param defaultStuff true if the manager should be initialized w/ as many valid default
	 * 	stuff as possible
	 */
	public PyroMod( Serialized preSer, boolean defaultStuff, boolean listenToEvents )
	{
		// Events must be installed before the other members are built, because they may register
		// observers or fire events on this model. Without listening, NilEvents drops every
		// notification and reports no channels.
		if( listenToEvents )
			setEvents(new PyroEvents());
		else
			setEvents( new NilEvents() );
		
		// All helpers must exist before setSerialized, which uses the texture DB manager and the
		// selection model.
		d_selModel = new EltaBexSelectionModel( this );
		d_taskMan = new PyroTaskManager( this );
		d_geomLocator = new GeomLocator();
		d_geomProx = new GeomProximity(this);
		
		d_texdbMgr = new TextureDBMgr();
		
		if( preSer == null )
			setSerialized( new Serialized( defaultStuff ) );
		else
			setSerialized( preSer );
		// setSerialized has already set the domain; this repeats it for the new ser.
		ser.setDomain( this );
	}
	
	/// @exclude
	private static Point3d p3d(double x,double y,double z){
		return new Point3d(x,y,z);
	}
	/// @exclude
	private static Point3d p3d(double x,double y){
		return new Point3d(x,y,0);
	}
	/// @exclude
	private void add( String name, IGeom geom )
	{
		// Every obstruction added this way gets one surface, the predefined inert surface, which
		// must already be present in the surface manager.
		Surface surfs[] = { ser.surfmgr.get( PredefSurf.INERT.name() ) };
		ser.obstructions.add( new Obstruction( name, geom, surfs ) );
	}

	/**
	 * sets the texture DB manager
	 */
	public void setTextureDBMgr( TextureDBMgr texdb )
	{
		d_texdbMgr = texdb;
		// The new manager is pointed at the textures of the current ser; later setSerialized calls
		// repoint it when ser is replaced.
		d_texdbMgr.setTextureDB( ser.textures );
	}
	
	/**
	 * @return texture DB manager
	 */
	public TextureDBMgr getTextureDBMgr()
	{
		return d_texdbMgr;
	}
	
	/**
	 * @see {@link #d_autoProxUpdate}
	 */
	public void setAutoProxUpdate( boolean autoUpdate )
	{
		d_autoProxUpdate = autoUpdate;
	}
	
	public GeomLocator getGeomLocator(){ return d_geomLocator; }
	public GeomProximity getGeomProx(){ return d_geomProx; }
	
	/**
	 * enables or disables geometry searching; disabling it might help increase performance for operations that
	 * don't need geom proximity. enabling it adds all model geometry to the proximity tracking and refreshes it.
	 */
	public void updateGeomSearchesEnabled( boolean enabled )
	{
		// Disabling only stops tracking. Enabling has to re-add all geometry, because anything
		// added or moved while disabled was never recorded.
		d_geomProx.setEnabled( enabled );
		if( enabled )
		{
			// fill in proximity tracking manually, since all of the proximities would have been missed
			// while searching was disabled.
			Collection<? extends IPyroGeomSrc> geoms = getAllGeom();
			for( IPyroGeomSrc src : geoms )
				d_geomProx.add( src );
			
			// update the proximities with event notification paused
			pauseUpdates( false );
			d_geomProx.update();
			resumeUpdates();
		}
	}
	
	public FDSRasterization getRasterizations(){ return d_rasterizations; }
	
	public PyroTaskManager getTaskManager(){ return d_taskMan; }
	public EltaBexSelectionModel getSelectionModel(){ return d_selModel; }
	
	/**
	 * Replaces all model data with a new default-initialized Serialized and clears the selection.
	 * Observers get one model-changed and filename-changed event after updates resume.
	 */
	public void resetModel()
	{
		pauseUpdates( false );
		
		d_selModel.clearSelection();
		setSerialized( new Serialized( true ) );
		
		resumeUpdates();
		
		getEvents().changed( this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED );
		
	}
	
	public RasterizationOptions getRastOptions()
	{
		return ser.rastProps;
	}

	public void setRastProps( RasterizationOptions props )
	{
		// Setting options equal to the current ones is a no-op and fires no event. props must not
		// be null, or equals on the current options fails to guard later uses.
		if( ser.rastProps.equals( props ) )
			return;
		ser.rastProps = props;
		getEvents().changed(this, EVT_RAST_PROPS);
	}

	public ModelComposite getObstructions(){ return ser.obstructions; }
	public SimParams getSimParams(){ return ser.simParams; }
	public MaterialManager getMaterialMgr(){ return ser.matmgr; }
	public SurfaceManager getSurfaceMgr(){ return ser.surfmgr; }
	public ReactionList getReactions(){ return ser.reactions; }
	
	public String getUnprocessedRecords()
	{
		return ser.unprocessedRecords;
	}
	
	public void setUnprocessedRecords( String unprocessedRecords )
	{
		// Fires no event, unlike most setters here.
		ser.unprocessedRecords = unprocessedRecords;
	}
		
	/**
	 * reads the {@link Serialized} object from the specified object input stream. if deserialization fails
	 * to create a valid model, the underlying {@link Serialized} object is returned to the state before it was called.
	 */
	public void openModel( EltaBexObjectInputStream ois, boolean suppressWarnings ) throws IOException, ClassNotFoundException, Exception
	{
		pauseUpdates( false );

		try
		{
			Serialized serNew = ois.readModel();
			setSerialized( serNew );
		}
		catch( Exception e )
		{
			throw e;
		}
		finally
		{
			// Updates always resume, even on failure, so a bad file cannot leave this model's
			// notifications paused.
			resumeUpdates();
		}
		// Only reached on success; observers learn of the whole new model at once.
		getEvents().changed( this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED );
	}
	
	public boolean saveModel( ObjectOutputStream oos ) throws IOException
	{
		// use general read/write code still, as the serialized object 
		// itself may be different
		
		oos.writeObject( ser );
		
		return true;
	}
	
	public boolean readBIMFile( String filename )
	{
		boolean result = true;
		// Unlike the other loaders, this one waits for events while paused and fires no
		// model-changed event afterwards.
		pauseUpdates(); // don't let clients screw us when we invoke updates
		try
		{
			// Imports directly into the current ser, so a failure partway through can leave part
			// of the imported data in the model.
			BimImporter.open( ser, filename );
		}
		catch( Throwable e )
		{
			result = false;
			e.printStackTrace();
		}
		resumeUpdates();
		return result;
	}
	
	/**
	 * attempts to read filename as an FDS5 file
	 * @param filename name of the file
	 * @return true if the file was opened
	 */
	public boolean readFDS5File( String filename, boolean suppressWarnings ) throws Exception
	{
		pauseUpdates( false );
		
		try
		{
			// Parsing into a separate model keeps the current model intact if parsing throws. A
			// temporary model built with the no-argument constructor has events enabled.
			PyroMod tempMod = new PyroMod();
			tempMod.setAutoProxUpdate( false );
			FDSParser parser = new FDS5Parser();
			FDSParseResult result = parser.parseFile( filename, tempMod );
			
			// Warnings are shown before the parsed model is adopted, so they appear even if a
			// later step fails.
			result.warningReport.showWarnings( suppressWarnings );
			
			// fill in defaults, then adopt the parsed model
			tempMod.ser.initDefaults();
			setSerialized( tempMod.ser );
			// Floor defaults are added after adoption because they are added through this model,
			// not through the temporary one.
			getFloorManager().addDefaults();
			tempMod = null;
			
			resumeUpdates();
			getEvents().changed( this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED );
			return true;
		}
		catch( Exception e )
		{
			// Both exits resume updates exactly once; the success path resumes before firing the
			// model-changed event.
			resumeUpdates();
			throw e;
		}
	}
	
	public void setSerialized( Serialized serialized )
	{
		// Detaches the old data from this model so its objects no longer point at it as their
		// domain.
		if( ser != null )
			ser.setDomain( null );
		this.ser = serialized;
		ser.setDomain( this );
		
		d_texdbMgr.setTextureDB( ser.textures );
		
		// old selections certainly should no longer be selected, but it will also point to objects from other mods
		d_selModel.clearSelection();
		
		// Pending events refer to the old objects, so they are discarded instead of delivered.
		getEvents().resetEvents();
	}
	
	public GridList getGridManager(){ return ser.grids; }
	public ZoneMgr getZoneMgr(){ return ser.zones; }
	public LeakMgr getZoneLeakMgr(){ return ser.zoneLeaks; }
	public FloorManager getFloorManager(){ return ser.floors; }
	/**
	 * The event is raised on the record itself, not on this model.
	 */
	public void setPL3DRecord( Plot3d rec ){ ser.plot3d = rec; getEvents().changed( ser.plot3d ); }
	public void setSimParams( SimParams params ){ ser.simParams = params; getEvents().changed( ser.simParams ); }
	public SmokeLinkModelMgr getSmokeLinkModels(){ return ser.smokeLinkModels; }
	public HeatLinkModelMgr getHeatLinkModels(){ return ser.heatLinkModels; }
	public SprinklerLinkModelMgr getSprinklerLinkModels(){ return ser.sprkLinkModels; }
	public SprayModelMgr getSprayModels(){ return ser.sprayModels; }
	public DeviceManager getDevices(){ return ser.devices; }
	public ControlMgr getControls(){ return ser.controls; }
	public Boundaries getBoundaryOutput(){ return ser.boundaryOutput; }
	public IsosurfaceMgr getIsofList(){ return ser.isosurfaces; }
	public SliceList getSlcfList(){ return ser.slices; }
	public ParticleList getPartList(){ return ser.particles; }
	public ExSpecList getExSpecList(){ return ser.exSpecs; }
	public HvacList getHvacList(){ return ser.hvacSystem; }
	/** if true, FDS+Evac should be used to simulate the model; FDS otherwise */
	public boolean getFdsEvacEnabled(){ return ser.enableFdsEvac; }
	private Task taskSetFdsEvacEnabled( final boolean flag )
	{
		return new AUndoableTask() {
			// Undo sets the opposite of the flag that was requested, not the value saved before
			// run. If the flag already had the requested value, undo flips it.
			public void undo() {
				set( !flag );
			}
			public void run() {
				set( flag );
			}
			private void set( boolean flag )
			{
				ser.enableFdsEvac = flag;
				getEvents().changed( PyroMod.this, PyroMod.EVT_FDS_EVAC_CHANGED );
			}
		};
	}
	
	/** sets FDS+Evac enabled flag */
	public void setEvacEnabled( boolean flag )
	{
		Task t = taskSetFdsEvacEnabled( flag );
		String desc;
		if( flag )
			desc = Intl.intl( "Enable FDS+EVAC" );
		else
			desc = Intl.intl( "Disable FDS+Evac" );
		// Routed through the task manager so the change can be undone and carries the given
		// description.
		getTaskManager().exec( t, desc );
	}
	public EvacList getEvacList(){ return ser.evacs; }
	public EntrList getEntrList(){ return ser.entrs; }
	public EvhoList getEvhoList(){ return ser.evhos; }
	public CorrList getCorrList(){ return ser.corrs; }
	public EvssList getEvssList(){ return ser.evsss; }
	public ExitList getExitList(){ return ser.exits; }
	public PersList getPersList(){ return ser.perss; }
	public DoorList getDoorList(){ return ser.doors; }
	public Plot3d getPlot3d(){ return ser.plot3d; }
	public ProfList getProfList(){ return ser.profs; }
	public StatisticMgr getMsrStatMgr(){ return ser.msrStats; }
	
	public TextureDB getTextureDB(){ return ser.textures; }
	
	/** obtains the default surface for this model */
	public Surface getDefaultSurface(){ return getSurfaceMgr().get( PredefSurf.INERT.name() ); }
	
	public ResultsArchive getResultsArchive(){ return ser.resultsArchive; }
	
	/**
	 * default lock object used to synchronize actions on this object tree.
	 * all issues related to synchronization of operations on {@link Serialized} are funneled through this object.
	 * important - do not use this object in a synchronize block to acquire a lock on a member of this tree -- 
	 * this can lead to deadlock given a workflow that locks the member before locking the tree root (e.g., to ensure
	 * no modifications are made to it while it's doing work).
	 */
	public Object getLockObj(){ return ser; }

	/**
	 * stores the specified FDS run in the model
	 */
	public void setLastFDSRun( FDSRun run )
	{
		// Compares the new run with the stored one and skips the event when they are equal; null
		// is accepted.
		if( theUtil.equal( run, ser.lastFDSRun ) )
			return;
		ser.lastFDSRun = run;
		getEvents().changed( this, EVT_FDS_RUN_CHANGED );
	}
	
	/**
	 * obtains the last FDS run associated with this model
	 * @return null if no model has been run
	 */
	public FDSRun getLastFDSRun()
	{
		return ser.lastFDSRun;
	}
	
	public FDSClusterOptions getClusterOptions()
	{
		return ser.clusterOptions;
	}
	
	public void setClusterOptions( FDSClusterOptions options )
	{
		// Always fires, even if the options are unchanged.
		ser.clusterOptions = options;
		getEvents().changed( this, EVT_FDS_CLUSTER_OPTIONS_CHANGED );
	}
	
	/**
	 * sets the hash for a password that the user must enter to save this 
	 * file (along with the password protection flag).
	 */
	public void setWriteProtected( boolean flag, byte[] passHash )
	{
		// Only checked when assertions are enabled; otherwise a null hash is stored as given.
		assert passHash != null;
		ser.d_protect = flag;
		ser.d_protectPassHash = passHash;
	}

	/**
	 *  true if this document requires a password to write, false otherwise
	 */
	public boolean isWriteProtected()
	{
		return ser.d_protect;
	}

	/**
	 * obtains the hash for the password that must be entered to save this file, 
	 * {@link #isWriteProtected() write protection} must be set.
	 */
	public byte[] getWriteProtectedPassHash()
	{
		return ser.d_protectPassHash;
	}
	
	public DepSnapshot getDependencies( IPyroObject ... interestingDepOns )
	{
		// Varargs form; passing no arguments gives an empty collection of objects of interest.
		return getDependencies( Arrays.asList( interestingDepOns ) );
	}
	
	public DepSnapshot getDependencies( Collection<? extends IPyroObject> interestingDepOns )
	{
		DepSnapshot ds = new DepSnapshot( interestingDepOns );
		collectDeps( ds );
		return ds;
	}
	
	private void collectDeps( DepSnapshot ds )
	{
		// Walks dependencies starting from this model and its whole Serialized tree.
		ds.start( this, ser );
	}
	
	public PyroMod getDomain()
	{
		return this;
	}

	// @exclude
	public Collection<? extends IPyroObject> getMembers()
	{
		// Evacuation lists take part in hierarchies, dependencies and geometry only while FDS+Evac
		// is enabled.
		return PyroMod.getMembers( ser, getFdsEvacEnabled() );
	}

	/** @exclude */
	public static Collection<? extends IPyroObject> getMembers( Serialized ser, boolean fdsEvac )
	{
		// list all the members in the pyromod, which helps with constructing hierarchies
		// of objects

		List<IPyroObject> members = new ArrayList<IPyroObject>();

		// Fixed set of top-level containers. A new container in Serialized must be added here, or
		// hierarchy, geometry search and flattening will skip it.
		List<? extends IPyroObject> core = Arrays.asList( new APyroObject[] {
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
				ser.profs,
				ser.reactions,
				ser.simParams,
				ser.slices,
				ser.smokeLinkModels,
				ser.sprayModels,
				ser.sprkLinkModels,
				ser.surfmgr,
				ser.zoneLeaks,
				ser.zones
				} );

		members.addAll( core );
		
		// add all the fds+evac members conditionally
		if( fdsEvac )
		{
			// Added only when evacuation is enabled, so geometry in these lists is invisible to
			// proximity tracking otherwise.
			List<? extends IPyroObject> evac = Arrays.asList( new Composite[] {
					ser.corrs,
					ser.doors,
					ser.entrs,
					ser.evacs,
					ser.evhos,
					ser.evsss,
					ser.exits,
					ser.perss
					} );
			members.addAll( evac );
		}
		
		return members;
	}

	//@exclude
	public Collection<? extends IPyroGeomSrc> getAllGeom()
	{
		// This is the source used to refill proximity tracking, so it follows the same
		// evacuation-enabled filter.
		return Hierarchy.flatten( getMembers(), IPyroGeomSrc.class );
	}

	
	public Object clone()
	{
		// Cloning a model is not supported. With assertions on it fails; otherwise it returns
		// null.
		assert false;
		return null;
	}

	//@exclude
	public boolean changedEvt( Object... changes )
	{
		return getEvents().changed( this, changes );
	}

	//@exclude
	public boolean isEnabled(){ return true; }
	//@exclude
	public void setEnabled( boolean enabled ){}
	//@exclude
	public boolean invokesMixFrac(){ return false; }
	//@exclude
	public boolean isMixFracOnly(){ return false; }
	//@exclude
	public void setDomain( PyroMod domain ){}
	//@exclude
	public void setDomain( PyroMod domain, IPyroObject parent ){}
	//@exclude
	public IPyroObject getParent(){ return null; }

	/**
	 * used to support external op transactions with {@link PyroMod}s.
	 */
	public static class PasteOption
	{
		/**
		 * Values of command; param is interpreted by whoever handles the chosen command.
		 */
		public static final int PASTE_ADD_INCOMING = 0;
		public static final int PASTE_REPLACE_EXISTING = 1;
		public static final int PASTE_KEEP_EXISTING = 2;
		public static final int PASTE_MAKE_INCOMING_UNIQUE = 3;
		
		/** one of the flags listed above */
		public final int command;
		/** domain dependent parameter */
		public final Object param;
		
		public PasteOption( int command, Object param )
		{
			this.command = command;
			this.param = param;
		}
	}
	
	/** an implementation of the event mechanism that takes great care to obviate event notification */
	private static class NilEvents extends Events
	{
		@Override public void addObserver( IEventObserver o ){}
		@Override public void removeObserver( IEventObserver o ){}
		@Override public void clearObservers(){}
		@Override public void resetEvents(){}
		@Override
		public Set<EventChannel> getAffectedChannels( Class type, Class ... exclusions )
		{
			return Collections.emptySet();
		}
		@Override public void pause(){}
		@Override public void pause( boolean listenToEvents ){}
		@Override public boolean resume(){ return false; }
		@Override public boolean willFireOnResume(){ return false; }
		@Override public Collection<EventChannel> getChannels(){ return Collections.emptySet(); }
		@Override public boolean added( Object obj ){ return false; }
		@Override public boolean added( Object ... objs ){ return false; }
		@Override public boolean added( Collection<?> objs ){ return false; }
		@Override public boolean removed( Object obj ){ return false; }
		@Override public boolean removed( Object ... objs ){ return false; }
		@Override public boolean removed( Collection<?> objs ){ return false; }
		@Override public boolean changed( Object obj, Object ... changes ){ return false; }
		@Override public boolean changed( Collection<?> objs, Object ... changes ){ return false; }
	}
}
