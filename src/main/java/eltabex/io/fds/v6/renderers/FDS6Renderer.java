package eltabex.io.fds.v6.renderers;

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
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.FDS6QuantityMap;

import thunderheadeng.image.IImage;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/**
 * Writes the FDS v6 file using renderers.
 */
public class FDS6Renderer extends FDSRenderer {

    /**
     * Constructor.
     *  
     * @param model the model.
     * @param props the properties for this export.
     * @param origin where the render originated from.
     */
    public FDS6Renderer( final PyroMod model, final FDSRenderProps props, 
            final RENDER_ORIGIN origin ) {
        super( model, props, origin );
    }
    
    /**
     * Creates the list of renderers for a particular list of objects.
     * 
     * @param model the model being processed.
     * @param props the properties for this render.
     * @param renderProps the properties for this render.
     * @param objs the objects to be rendered.
     * @param imgFilenames the map of textures copied to image files, and the
     * filenames they are saved to.
     * @param renderOrigin where the render originated from.
     * @return the list of renderers.
     */
    public static List<? extends IFDS6Renderer> createRenderers( 
            final PyroMod model, final IFDSRecordRenderer props, 
            final FDSRenderProps renderProps, 
            final Collection<? extends IPyroObject> objs,
            final Map<IImage, String> imgFilenames,
            final RENDER_ORIGIN renderOrigin ) {
        FDS6QuantityMap mmap = new FDS6QuantityMap();
        FDSNameMap nameMap = new FDSNameMap();
        PinConnectionRenderer pinConnRenderer = 
                new PinConnectionRenderer( nameMap );
        ExSpecRenderer specRenderer = new ExSpecRenderer( nameMap, pinConnRenderer );
        MaterialRenderer mr = new MaterialRenderer( nameMap, pinConnRenderer );
        ControlRenderer ctrlRenderer = 
                new ControlRenderer( nameMap, pinConnRenderer ); 
        ZoneRenderer zoneRenderer = new ZoneRenderer();
        
        // The order of this list is the order of the record groups in the output file. The shared
        // helpers above are built first because several renderers hold references to the same
        // nameMap and pinConnRenderer.
        List<IFDS6Renderer> renderers = new ArrayList<>();
        renderers.add( new SimParamsRenderer( mmap, nameMap ) );
        renderers.add( new Plot3dRenderer( mmap ) );
        // Only Grid instances among the objects being written take part in the mesh/process
        // assignment.
        GridProcessUtil gridUtil = 
                new GridProcessUtil( objs.stream()
                        .filter( o -> o instanceof Grid )
                        .map( o -> (Grid)o )
                        .collect( Collectors.toList() ),
                        renderProps.getGridProcessSetting(),
                        renderProps.getMPIProcessRule(),
                        renderOrigin );
        renderers.add( new GridRenderer( gridUtil ) );
        renderers.add( zoneRenderer );
        renderers.add( specRenderer );
        renderers.add( new ParticleRenderer( nameMap, pinConnRenderer ) );
        renderers.add( new ReactionRenderer() );
        renderers.add( ctrlRenderer );
        renderers.add( new DeviceRenderer( nameMap, pinConnRenderer,
                mmap, ctrlRenderer ) );
        renderers.add( pinConnRenderer );
        renderers.add( mr );
        renderers.add( 
                new SurfaceRenderer( nameMap, specRenderer, zoneRenderer, 
                        pinConnRenderer, imgFilenames ) );
        renderers.add( new PartCloudRenderer( nameMap, pinConnRenderer ) );
        renderers.add( new InitRenderer( specRenderer, pinConnRenderer ) );  
        FDSRasterization raster = createRasterization( model, props, objs );
        // Exactly one of the OBST or GEOM renderers is added, chosen by the model's rasterization
        // option. Both use the same rasterization.
        if ( !model.getRastOptions().isFdsGeomEnabled() ) { 
            // Geometry represented in FDS as OBST records.
            renderers.add( new ObstructionRenderer( raster, pinConnRenderer ) );
        }
        else {
            // Geometry represented in FDS as GEOM records.
            renderers.add( new GeomRenderer( raster, pinConnRenderer ) );
        }
        renderers.add( new HoleRenderer( raster, pinConnRenderer ) );
        // VentRenderer and HvacRenderer share this identity-keyed map, so vent names recorded
        // while rendering vents are visible to the HVAC renderer that follows.
        Map<Vent, String> ventNames = new IdentityHashMap<>();
        renderers.add( new VentRenderer( pinConnRenderer, nameMap, 
                specRenderer, ventNames ) );
        renderers.add( new HvacRenderer( nameMap, pinConnRenderer,
                ventNames, mmap ) );
         
        // Output renderers.
        renderers.add( new BoundariesRenderer( mmap, nameMap ) );
        renderers.add( new IsofRenderer( mmap ) );
        renderers.add( new ProfRenderer( mmap, mr ) );
        renderers.add( new SliceRenderer( mmap ) );
        renderers.add( new StatisticsRenderer( mmap, nameMap ) );
        
        return renderers;
    }

    /**
     * Result from rendering the objects.
     */
    public static class RenderResult {
        
        /** All of the objects that were written to the file including deps. */
        public final Collection<? extends IPyroObject> allObjs;
        /** The renderers used in the run. */
        public final List<? extends IFDS6Renderer> renderers;
        
        /**
         * Instantiates a new object.
         * 
         * @param allObjs objects that were written to the file including deps.
         * @param renderers the renderers used in the run.
         */
        public RenderResult(final Collection<? extends IPyroObject> allObjs,
                final List<? extends IFDS6Renderer> renderers) {
            this.allObjs = allObjs;
            this.renderers = renderers;
        }
    }

    /**
     * Saves the model for the specified filenames and writer.
     * 
     * @param filenames the filenames to use.
     * @param objs the objects to write.
     * @param deps the dependencies of the model being saved.
     * @param render the render object that wraps the writer that the data
     * will be written to.
     * @param imgFilenames the map of textures copied to image files, and the
     * filenames they are saved to.
     * @return the result of rendering.
     * @throws IOException if anything goes wrong.
     */     
    public RenderResult renderFileForVersion( 
            final Filenames filenames,
            final Collection<? extends IPyroObject> objs,
            final DepSnapshot deps,
            final FDSPrintRenderer render,
            final Map<IImage, String> imgFilenames )
                    throws IOException {
        PyroMod model = getModel();
        
        final SingletonRecords sr = new SingletonRecords();
        
        sr.headRec.setValue( "CHID", filenames.chid );

        // The RENDER_FILE entry is set under the same preference that decides whether the GE1 file
        // is written, so the name only appears when the file exists.
        if ( PyroPrefs.getBoolean( PyroPrefs.RESULTS_WRITEGE1 ) ) {
            sr.dumpRec.setValue( "RENDER_FILE", filenames.ge1 );
        }
        
        render.getWriter().println( filenames.fds );
        // Setting the minfds system property omits the generator line and the timestamp, so
        // repeated exports of the same model produce identical headers.
        if ( System.getProperty( "minfds" ) == null ) {
            render.getWriter().println( "Generated by EltaBex 2023.3.1206" );
            render.getWriter().println( DateFormat.getDateTimeInstance()
                    .format( new Date() ) );
        }
        render.getWriter().println();

        String userText = model.getUnprocessedRecords();
        // With null or empty user text, no section markers are written, and the file goes straight
        // to the generated records.
        if ( userText != null && userText.length() > 0 ) {
            render.getWriter().println( 
                    "-------------User Section (not generated by EltaBex)-------------");
            render.getWriter().println();
            
            // The text is printed as stored, without an added newline, so the following println
            // ends its last line before the blank line.
            render.getWriter().print( userText );
            render.getWriter().println();
            render.getWriter().println();

            render.getWriter().println( 
                    "--------------------EltaBex-generated Section--------------------");
            render.getWriter().println();
        }
        
        RenderResult result = 
                renderObjects( render, objs, deps, sr, imgFilenames );

        render.getWriter().println();
        printFileTail( render );
        // The writer is closed here, so the FDSPrintRenderer passed in cannot be written to after
        // this call.
        render.getWriter().close();
        
        return result;
    }

    /**
     * Writes the model to the specified FDS file, together with the
     * additional files enabled in the preferences.
     * 
     * @param fdsFile the file to write.
     * @param objs the objects to write to the file.
     * @param deps the dependencies of the model.
     * @throws IOException if anything goes wrong.
     */
    @Override
    protected void renderFileForVersion( final File fdsFile, 
            final Collection<? extends IPyroObject> objs, final DepSnapshot deps )
                    throws IOException {
        String fdsFilenameNoEx = FilenameUtils.removeExtension( 
                fdsFile.getName() );
        // This check only runs when assertions are enabled. Otherwise an invalid CHID is passed
        // through unchecked.
        assert FDSRenderer.isValidChid( fdsFilenameNoEx );
        Filenames filenames = new Filenames( fdsFile.getParentFile(), 
                fdsFilenameNoEx );
        PyroMod model = getModel();

        // Copy texture/image files.
        Set<IPyroObject> objUnion = new LinkedHashSet<>( objs );
        objUnion.addAll( deps.getAllDependedOn() );
        Map<IImage, String> imgFilenames = 
                copyImages( model.getAppearances(), filenames.dir, objUnion );
        
        boolean writeGE1 = PyroPrefs.getBoolean( PyroPrefs.RESULTS_WRITEGE1 );
        if ( writeGE1 ) {
            writeGE1( filenames.dir, filenames.ge1, model, imgFilenames );
        }
        
        boolean writeViews = 
                PyroPrefs.getBoolean( PyroPrefs.RESULTS_WRITEVIEWS );
        if ( writeViews ) {
            writeViews( filenames.dir, filenames.views, model.getViews() );
        }

        boolean writeFloors = 
                PyroPrefs.getBoolean( PyroPrefs.RESULTS_WRITEFLOORS );
        if ( writeFloors ) {
            writeFloors( filenames.dir, filenames.floors, 
                    model.getFloorManager() );
        }

        boolean writeIni = PyroPrefs.getBoolean( 
                PyroPrefs.RESULTS_WRITESMVINI );
        if ( writeIni ){
            // The ini output depends on whether the GE1 file was written in this same export.
            write( filenames.dir, filenames.ini, writeGE1, objs  );
        }

        // Open the FDS file for writing.
        PrintWriter writer = new PrintWriter( 
                new BufferedWriter( new OutputStreamWriter( 
                        new FileOutputStream( fdsFile ),
                        "UTF-8" ) ) );
        final FDSRenderProps props = getProps();
        final FDSPrintRenderer renderer = new FDSPrintRenderer( writer, props );
        
        // The obstruction and vent indices exist only after rendering, so the geometry file must
        // be written after the FDS file.
        final RenderResult result = 
                renderFileForVersion( filenames, objs, deps, renderer, imgFilenames );
        
        // Collect the obstruction and vent indices from the renderers used.
        Map<IObstruction, List<Integer>> obstIxes = Collections.emptyMap();
        Map<Vent, Integer> ventIxes = Collections.emptyMap();
        for ( IFDS6Renderer r : result.renderers ) {
            if ( r instanceof IObstructionRenderer ) {
                obstIxes = ((IObstructionRenderer)r).getObstIxes();
            }
            else if ( r instanceof VentRenderer ){
                ventIxes = ((VentRenderer)r).getVentIxes();
            }
        }
        
        if ( PyroPrefs.getBoolean( PyroPrefs.RESULTS_WRITEPYROGEOM ) ) {
            boolean linked = props.getLinkPyroGeom();
            writeGeom( filenames.dir, filenames.geom, model, result.allObjs, 
                    linked, obstIxes, ventIxes, false );
        }

        boolean validate = true;
    }
    
    /**
     * Writes the tail portion of the FDS file.
     * 
     * @param props the properties for this render.
     */
    private static void printFileTail( final IFDSRecordRenderer props ) {
        // The TAIL record is rendered last, after all object records and the trailing blank line.
        FDSRenderRecord tailRec = FDS6Const.newRenderRecord( "TAIL" );
        props.render( tailRec, null );
    }

    /**
     * Writes all of the objects specified to this renderer's writer, using
     * a new set of singleton records.
     * 
     * @param props the properties for this render.
     * @param objs the list of objects to be written.
     * @param deps the dependencies of the objects.
     * @param imgFilenames the map of textures copied to image files, and the
     * filenames they are saved to.
     */
    @Override
    public void renderObjects( final IFDSRecordRenderer props, 
            final Collection<? extends IPyroObject> objs, final DepSnapshot deps,
            final Map<IImage, String> imgFilenames ) {
        // Each call starts from a fresh set of singleton records, so values never carry over
        // between calls.
        renderObjects( props, objs, deps, new SingletonRecords(), imgFilenames );
    }
    
    /**
     * Writes all of the objects specified to this renderer's writer. 
     * 
     * @param props the object used to render the records.
     * @param objectsToWrite the objects to write.
     * @param deps the dependencies of the objects.
     * @param sr the singleton records in the file. 
     * @param imgFilenames the map of textures copied to image files, and the
     * filenames they are saved to.
     * @return the objects written and the renderers used.
     */
    protected RenderResult renderObjects( final IFDSRecordRenderer props, 
            final Collection<? extends IPyroObject> objectsToWrite, 
            final DepSnapshot deps, final SingletonRecords sr,
            final Map<IImage, String> imgFilenames ) {
        FDSRenderer renderer = this;
        PyroMod mod = getModel();
        final List<IPyroObject> objs = new ArrayList<>( objectsToWrite );

        final List<? extends IFDS6Renderer> renderers = 
                createRenderers( mod, props, getProps(), objs, imgFilenames, 
                        getRenderOrigin() );
        
        // Let each renderer mark the dependencies it handles. Implicit
        // dependencies that a renderer keeps are added to the objects
        // being written.
        final Set<IPyroObject> depsToWrite = new LinkedIdentityHashSet();
        // Implicit objects are the dependencies that were not asked for explicitly. The set
        // compares by identity, so two distinct objects that are equal to each other are both
        // tracked.
        Set<IPyroObject> implicitObjs = new IdentityHashSet();
        implicitObjs.addAll( deps.getAllDependedOn() );
        implicitObjs.removeAll( objs );
        
        // Every renderer is offered every depended-on object of the types it accepts, explicit or
        // not, so markDependency sees each dependency once per interested renderer. Only implicit
        // objects that some renderer chooses to keep are queued for writing.
        for ( IFDS6Renderer ren : renderers ) { 
            Collection<IPyroObject> objsToAdd = 
                    filterColl( deps.getAllDependedOn(), ren, false );
            for ( IPyroObject obj : objsToAdd ) {
                boolean explicit = !implicitObjs.contains( obj );
                boolean keep = ren.markDependency( deps, obj, explicit );
                if ( keep && !explicit ) {
                    depsToWrite.add( obj );
                }
            }
        }
        // Kept implicit dependencies go after the explicit objects. Because the set is
        // identity-based, an object kept by several renderers is added only once. These are
        // rendered and are also reported in RenderResult.allObjs.
        objs.addAll( depsToWrite );
        
        // Property changes made while rendering are scoped between this push and the pop after the
        // last renderer.
        props.props().pushProps();
        
        // Render the singleton records.
        for ( IFDS6Renderer ren : renderers ) {
            // All renderers fill the singleton records before any per-object record is written.
            // This lets any renderer contribute values to records that appear near the top of the
            // file.
            fillSingletons( sr, ren, objs );
        }
        // Singleton records come out in the order held by sr.allRecs. Empty ones are skipped, so a
        // record no renderer touched never appears.
        for ( FDSRenderRecord rec : sr.allRecs ) {
            if ( !rec.empty() ) {
                props.render( rec, null );
            }
        }
        props.renderEmptyLine();
        
        // Render all records.
        for ( IFDS6Renderer ren : renderers ) {
            renderRecords( props, ren, objs );
        }                
        props.props().popProps();

        return new RenderResult( objs, renderers );
    }
    
    /**
     * Gets the singleton records from a renderer.
     * 
     * @param sr the place to append the records.
     * @param ren the renderer.
     * @param objs the objects being rendered.
     */
    private static void fillSingletons( final SingletonRecords sr, 
            final IFDS6Renderer ren, final Collection<? extends IPyroObject> objs ) {
        // A renderer with no objects of its types contributes no singleton values.
        Collection<IPyroObject> filteredObjs = filterColl( objs, ren, false );
        if ( !filteredObjs.isEmpty() ) {
            ren.fillSingletonRecords( sr, filteredObjs );
        }
    }

    
    /**
     * Renders the records from an FDS renderer component.
     *
     * @param props the object used to render records.
     * @param ren the FDS renderer that will render records.
     * @param objectsToWrite the objects to write out. Renderers may receive only
     * a subset of these objects.
     */
    private static void renderRecords( final IFDSRecordRenderer props, 
            final IFDS6Renderer ren, final Collection<? extends IPyroObject> objectsToWrite  ) {
        Collection<IPyroObject> objs = filterColl( objectsToWrite, ren, true );
        if ( !objs.isEmpty() ) {
            // A blank separator line is written only when the renderer reports that it wrote
            // something.
            if ( ren.render( props, objs ) ) {
                props.renderEmptyLine();
            }
        }
    }
    
    /**
     * Filters a collection so that only the types that can actually be
     * passed to the renderer are included.
     * 
     * @param coll the collection to filter.
     * @param rend the renderer.
     * @param sortColl true to sort the collection as preferred by the renderer.
     * @return the filtered collection.
     */
    @SuppressWarnings("unchecked")
    private static Collection<IPyroObject> filterColl( 
            final Collection<? extends IPyroObject> coll, 
            final IFDS6Renderer rend, boolean sortColl ) {
        // The renderer reports the types it accepts. Objects of any other type are dropped before
        // the renderer sees them.
        Set<Class<? extends IPyroObject>> types = new HashSet<>();
        rend.getPyroTypes( types );
        Collection<IPyroObject> filteredColl =
                (Collection<IPyroObject>)(Collection<?>)
                theUtil.filter( coll, new TypeFilter( types ) );
        // Sorting is applied only when records are written. Dependency marking and singleton
        // filling see the objects in list order.
        if ( sortColl ) {
            return rend.sortPyroObjects( filteredColl );
        }
        else {
            return filteredColl;
        }
    }
    
    /**
     * Creates the rasterization from the grids supplied for the objects
     * being rendered.
     * 
     * @param model the model.
     * @param recRenderer the record renderer.
     * @param objectsToWrite the objects being rendered.
     * @return the rasterization.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static FDSRasterization createRasterization( PyroMod model, 
            IFDSRecordRenderer recRenderer, 
            final Collection<? extends IPyroObject> objectsToWrite ) {
        // The grid supplier from the render properties picks which grids the rasterization uses,
        // based on the objects being written.
        return new FDSRasterization( model, 
                (Collection)recRenderer.props().getRasterGridSupplier().apply( objectsToWrite ) );
    }
}
