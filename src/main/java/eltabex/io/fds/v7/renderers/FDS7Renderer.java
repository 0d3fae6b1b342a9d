/*
 * Writes an FDS 7 input file, and optional companion files chosen by preferences, from a model's
 * objects. A fixed, ordered list of record renderers does the work, and several of them share one
 * name map, quantity map, pin-connection renderer and rasterization. The file-level entry point
 * first writes the side files (.ge1, .views, .floors, .ini). It then writes a header, any user
 * text, the filled singleton records, each renderer's records in list order, and a closing TAIL
 * record. Objects that the chosen objects depend on are offered to every renderer whose types
 * match, and they are written only if some renderer keeps them. After the .fds is written, the
 * OBST and VENT indexes held by the renderers feed the optional geometry file.
 */
package eltabex.io.fds.v7.renderers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.Grid;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.io.fds.FDSPrintRenderer;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;
import eltabex.io.fds.v7.FDS7QuantityMap;

import thunderheadeng.image.IImage;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/**
 * FDSRenderer implementation that renders records for FDS 7.
 */
public class FDS7Renderer extends FDSRenderer {

	public FDS7Renderer( PyroMod model, FDSRenderProps props,
		RENDER_ORIGIN origin )
	{
		super( model, props, origin );
	}

	/**
	 * The order of this list is the order in which records reach the file, because renderObjects
	 * walks it both for singletons and for records. Some instances are passed to several
	 * renderers, so one render shares a single name map, quantity map and pin-connection renderer.
	 * Reordering the list therefore changes both the file layout and which renderer touches shared
	 * state first.
	 */
	public static List<? extends IFDS7Renderer> createRenderers( PyroMod model,
		IFDSRecordRenderer props,
		FDSRenderProps renderProps,
		Collection<? extends IPyroObject> objs,
		Map<IImage, String> imgFilenames,
		RENDER_ORIGIN renderOrigin )
	{
		FDS7QuantityMap mmap = new FDS7QuantityMap();
		FDSNameMap nameMap = new FDSNameMap();
		PinConnectionRenderer pinConnRenderer = new PinConnectionRenderer(
			nameMap );
		ExSpecRenderer specRenderer = new ExSpecRenderer( nameMap,
			pinConnRenderer );
		MaterialRenderer mr = new MaterialRenderer( nameMap, pinConnRenderer );
		ControlRenderer ctrlRenderer = new ControlRenderer( nameMap,
			pinConnRenderer );
		ZoneRenderer zoneRenderer = new ZoneRenderer();

		List<IFDS7Renderer> renderers = new ArrayList<>();
		renderers.add( new SimParamsRenderer( mmap, nameMap ) );
		renderers.add( new Plot3dRenderer( mmap ) );

		// Only Grid instances are passed on for mesh processing; every other object is dropped
		// here.
		GridProcessUtil gridUtil = new GridProcessUtil( objs.stream().filter(
			o -> o instanceof Grid ).map( o -> (Grid)o ).collect(
				Collectors.toList() ), renderProps.getGridProcessSetting(),
				renderProps.getMPIProcessRule(), renderOrigin );
		renderers.add( new GridRenderer( gridUtil ) );
		renderers.add( zoneRenderer );

		renderers.add( specRenderer );
		renderers.add( new ParticleRenderer( nameMap, pinConnRenderer ) );
		renderers.add( new ReactionRenderer() );
		renderers.add( ctrlRenderer );
		renderers.add( new DeviceRenderer( nameMap, pinConnRenderer, mmap,
			ctrlRenderer ) );
		renderers.add( pinConnRenderer );

		renderers.add( mr );
		renderers.add( new SurfaceRenderer( nameMap, specRenderer,
			zoneRenderer, pinConnRenderer, imgFilenames ) );
		renderers.add( new PartCloudRenderer( nameMap, pinConnRenderer ) );
		renderers.add( new InitRenderer( specRenderer, pinConnRenderer ) );

		// Obstructions and holes
		FDSRasterization raster = createRasterization( model, props, objs );
		// Exactly one of the OBST or GEOM renderers is added, depending on the model's raster
		// options. The hole renderer is always added and uses the same rasterization.
		if( !model.getRastOptions().isFdsGeomEnabled() ) {
			renderers.add( new ObstructionRenderer( raster, pinConnRenderer ) );
		}
		else {
			renderers.add( new GeomRenderer( raster, pinConnRenderer ) );
		}
		renderers.add( new HoleRenderer( raster, pinConnRenderer ) );

		// One identity-keyed map instance is given to both the vent and HVAC renderers, and
		// VentRenderer comes earlier in the list.
		Map<Vent, String> ventNames = new IdentityHashMap<>();
		renderers.add( new VentRenderer( pinConnRenderer, nameMap,
			specRenderer, ventNames ) );

		renderers
			.add( new HvacRenderer( nameMap, pinConnRenderer, ventNames ) );
		renderers.add( new BoundariesRenderer( mmap, nameMap ) );
		renderers.add( new IsofRenderer( mmap ) );
		renderers.add( new ProfRenderer( mmap, mr ) );
		renderers.add( new SliceRenderer( mmap ) );
		renderers.add( new StatisticsRenderer( mmap, nameMap ) );
		return renderers;
	}

	//---------------------------------------------------------------------

	public static class RenderResult {

		/**
		 * Every object that was rendered, including dependencies that a renderer chose to keep. It
		 * is passed on to the geometry file.
		 */
		public final Collection<? extends IPyroObject> allObjs;
		public final List<? extends IFDS7Renderer> renderers;

		public RenderResult( Collection<? extends IPyroObject> allObjs,
			List<? extends IFDS7Renderer> renderers ) {
			this.allObjs = allObjs;
			this.renderers = renderers;
		}
	}

	/**
	 * CHID and RENDER_FILE are set on the singleton records before renderObjects runs, so they are
	 * printed together with the other singletons. The writer is closed at the end, so the renderer
	 * cannot be used again afterwards.
	 */
	public RenderResult renderFileForVersion( Filenames filenames,
		Collection<? extends IPyroObject> objs, DepSnapshot deps,
		FDSPrintRenderer render, Map<IImage, String> imgFilenames )
		throws IOException
	{
		PyroMod model = getModel();

		SingletonRecords sr = new SingletonRecords();

		// Write &HEAD and &DUMP with CHID, RENDER_FILE
		sr.headRec.setValue( "CHID", filenames.chid );
		// RENDER_FILE is set only under the same preference that decides whether the .ge1 file is
		// written.
		if( PyroPrefs.getBoolean( PyroPrefs.RESULTS_WRITEGE1 ) ) {
			sr.dumpRec.setValue( "RENDER_FILE", filenames.ge1 );
		}

		render.getWriter().println( filenames.fds );
		// Any value of the minfds property, even an empty one, suppresses the generator line and
		// the timestamp, since only null is tested.
		if( System.getProperty( "minfds" ) == null ) {
			render.getWriter().println( "Generated by EltaBex 2023.3.1206" );
			render.getWriter().println(
				DateFormat.getDateTimeInstance().format( new Date() ) );
		}
		render.getWriter().println();

		String userText = model.getUnprocessedRecords();
		// The user section is printed only when there is non-empty user text, and it always comes
		// before the generated records.
		if( userText != null && userText.length() > 0 ) {
			render.getWriter().println(
				"-------------User Section (not generated by EltaBex)-------------" );
			render.getWriter().println();

			render.getWriter().print( userText );

			render.getWriter().println();
			render.getWriter().println();

			render.getWriter().println(
				"--------------------EltaBex-generated Section--------------------" );
			render.getWriter().println();
		}

		RenderResult result = renderObjects( render, objs, deps, sr,
			imgFilenames );
		render.getWriter().println();

		printFileTail( render );

		render.getWriter().close();

		return result;
	}

	@Override
	protected void renderFileForVersion( File fdsFile,
		Collection<? extends IPyroObject> objs, DepSnapshot deps )
		throws IOException
	{
		String fdsFilenameNoEx = FilenameUtils.removeExtension( fdsFile
			.getName() );
		// This check runs only when assertions are enabled; without them an invalid CHID passes
		// through unchecked.
		assert isValidChid( fdsFilenameNoEx );
		Filenames filenames = new Filenames( fdsFile.getParentFile(),
			fdsFilenameNoEx );

		PyroMod model = getModel();

		// Dependencies are included so that images used only by depended-on objects are also
		// copied. The LinkedHashSet keeps the order and drops duplicates by equals.
		Set<IPyroObject> objUnion = new LinkedHashSet<>( objs );
		objUnion.addAll( deps.getAllDependedOn() );
		Map<IImage, String> imgFilenames = copyImages( model.getAppearances(),
			filenames.dir, objUnion );

		// Write .ge1
		boolean writeGE1 = PyroPrefs.getBoolean( PyroPrefs.RESULTS_WRITEGE1 );
		if( writeGE1 ) {
			writeGE1( filenames.dir, filenames.ge1, model, imgFilenames );
		}
		// Write .views
		boolean writeViews = PyroPrefs.getBoolean(
			PyroPrefs.RESULTS_WRITEVIEWS );
		if( writeViews ) {
			writeViews( filenames.dir, filenames.views, model.getViews() );
		}
		// Write .floors
		boolean writeFloors = PyroPrefs.getBoolean(
			PyroPrefs.RESULTS_WRITEFLOORS );
		if( writeFloors ) {
			writeFloors( filenames.dir, filenames.floors,
				model.getFloorManager() );
		}
		// Write .ini
		boolean writeIni = PyroPrefs.getBoolean(
			PyroPrefs.RESULTS_WRITESMVINI );
		if( writeIni ) {
			write( filenames.dir, filenames.ini, writeGE1, objs );
		}

		// Write .fds
		PrintWriter writer = new PrintWriter( new BufferedWriter(
			new OutputStreamWriter( new FileOutputStream( fdsFile ), "UTF-8" ) ) );
		FDSRenderProps props = getProps();
		FDSPrintRenderer renderer = new FDSPrintRenderer( writer, props );

		RenderResult result = renderFileForVersion( filenames, objs, deps,
			renderer, imgFilenames );

		// Empty maps are the fallback when no obstruction or vent renderer is present. If several
		// match, the last one in the list wins.
		Map<IObstruction, List<Integer>> obstIxes = Collections.emptyMap();
		Map<Vent, Integer> ventIxes = Collections.emptyMap();
		// Look for obstruction and vent renderers so geometry records can look
		// up actual OBST and VENT indexes.
		for( IFDS7Renderer r : result.renderers ) {
			if( r instanceof IObstructionRenderer ) {
				obstIxes = ((IObstructionRenderer)r).getObstIxes();
			}
			else if( r instanceof VentRenderer ) {
				ventIxes = ((VentRenderer)r).getVentIxes();
			}
		}

		// Write PyroGeom
		if( PyroPrefs.getBoolean( PyroPrefs.RESULTS_WRITEPYROGEOM ) ) {
			boolean linked = props.getLinkPyroGeom();
			writeGeom( filenames.dir, filenames.geom, model, result.allObjs,
				linked, obstIxes, ventIxes, false );
		}
	}

	/**
	 * The TAIL record carries no values and is rendered with a null second argument.
	 */
	private static void printFileTail( IFDSRecordRenderer props ) {

		// Print TAIL always.
		FDSRenderRecord tailRec = FDS7Const.newRenderRecord( "TAIL" );
		props.render( tailRec, null );
	}
	//---------------------------------------------------------------------

	@Override
	public void renderObjects( IFDSRecordRenderer props,
		Collection<? extends IPyroObject> objs,
		DepSnapshot deps,
		Map<IImage, String> imgFilenames )
	{
		// Uses fresh singleton records, so no CHID or RENDER_FILE is set, and the RenderResult is
		// discarded.
		renderObjects( props, objs, deps, new SingletonRecords(),
			imgFilenames );
	}

	/**
	 * Works in four steps: build the renderers, decide which dependencies to add, print the
	 * non-empty singleton records, and then print each renderer's records. The pushProps and
	 * popProps calls bracket all output and must stay paired.
	 */
	protected RenderResult renderObjects( IFDSRecordRenderer props,
		Collection<? extends IPyroObject> objectsToWrite,
		DepSnapshot deps,
		SingletonRecords sr, Map<IImage, String> imgFilenames )
	{
		PyroMod mod = getModel();

		// Copied so that adding dependencies never changes the caller's collection.
		List<IPyroObject> objs = new ArrayList<>( objectsToWrite );

		// Get all fds renderers for this file
		List<? extends IFDS7Renderer> renderers = createRenderers( mod, props,
			getProps(), objs, imgFilenames, getRenderOrigin() );

		/*
		 * Find any dependencies that should also be written out. This set must
		 * be a LinkedIdentityHashSet since dependency objects are not
		 * guaranteed to have unique equals() implementations.
		 */
		Set<IPyroObject> depsToWrite = new LinkedIdentityHashSet();
		// allDeps minus objectsToWrite, compared by identity.
		Set<IPyroObject> implicitObjs = new IdentityHashSet();
		// The implicit objects are the dependencies that were not requested, compared by identity.
		implicitObjs.addAll( deps.getAllDependedOn() );
		implicitObjs.removeAll( objs );
		for( IFDS7Renderer ren : renderers ) {
			for( IPyroObject obj : filterColl( deps.getAllDependedOn(), ren,
				false ) ) {
				// For example, if object A was requested and is also depended on, it is explicit
				// and is not added again. An unrequested dependency B is added only if some
				// renderer's markDependency returns true. A dependency whose type matches several
				// renderers is offered to each of them, and the identity set keeps it from being
				// added twice.
				boolean explicit = !implicitObjs.contains( obj );
				boolean keep = ren.markDependency( deps, obj, explicit );
				if( keep && !explicit ) {
					depsToWrite.add( obj );
				}
			}
		}
		objs.addAll( depsToWrite );

		props.props().pushProps();

		// Fill in singletons
		for( IFDS7Renderer ren : renderers ) {
			fillSingletons( sr, ren, objs );
		}
		for( FDSRenderRecord rec : sr.allRecs ) {
			// Singleton records that no renderer filled are skipped.
			if( !rec.empty() ) {
				props.render( rec, null );
			}
		}
		// This blank line is printed even when no singleton record was rendered.
		props.renderEmptyLine();

		// Render records (except TAIL)
		for( IFDS7Renderer ren : renderers ) {
			renderRecords( props, ren, objs );
		}

		props.props().popProps();
		return new RenderResult( objs, renderers );
	}

	private static void fillSingletons( SingletonRecords sr,
		IFDS7Renderer ren, Collection<? extends IPyroObject> objs )
	{
		// Objects are passed unsorted here, and renderers with no matching objects are not asked
		// to fill anything.
		Collection<IPyroObject> filteredObjs = filterColl( objs, ren, false );
		if( !filteredObjs.isEmpty() ) {
			ren.fillSingletonRecords( sr, filteredObjs );
		}
	}

	private static void renderRecords( IFDSRecordRenderer props,
		IFDS7Renderer ren, Collection<? extends IPyroObject> objectsToWrite )
	{
		// Objects are put in the renderer's own order. A blank line follows only when render
		// returns true.
		Collection<IPyroObject> objs = filterColl( objectsToWrite, ren, true );
		if( !objs.isEmpty() ) {
			if( ren.render( props, objs ) ) {
				props.renderEmptyLine();
			}
		}
	}

	private static FDSRasterization createRasterization( PyroMod model,
		IFDSRecordRenderer recRenderer,
		Collection<? extends IPyroObject> objectsToWrite )
	{
		// The render properties' grid supplier chooses the grids used for rasterization from the
		// objects being written.
		return new FDSRasterization(
			model,
			(Collection)recRenderer.props().getRasterGridSupplier().apply(
				objectsToWrite ) );
	}

	private static Collection<IPyroObject> filterColl(
		Collection<? extends IPyroObject> coll, IFDS7Renderer rend,
		boolean sortColl )
	{
		// The renderer adds the object types it handles to this set, and only objects of those
		// types are kept.
		Set<Class<? extends IPyroObject>> types = new HashSet<>();
		rend.getPyroTypes( types );

		Collection<IPyroObject> filteredColl = theUtil.filter( coll,
			new TypeFilter( types ) );
		if( sortColl ) {
			return rend.sortPyroObjects( filteredColl );
		}
		return filteredColl;
	}
}
