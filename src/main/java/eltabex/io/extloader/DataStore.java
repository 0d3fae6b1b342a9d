/*
 * Loads a model into one PyroMod, either from a current-format stream, by reading an older format
 * and converting it, or from an FDS file, and then serves that model's surfaces, geometry, nodes,
 * primitive properties, textures and points as pyroloader objects. Most getters create their
 * wrapper on first request and cache it, so repeated requests for the same native object return
 * the same wrapper. The read methods store the load options and construct the application object,
 * and later calls that consult the options (include, the hole filter, getGeomObjs) depend on a
 * read having happened first. The merged grid result is computed once, on first request, and then
 * reused.
 */
package eltabex.io.extloader;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import pyroloader.IPyroDataStore;
import pyroloader.IPyroGeom;
import pyroloader.IPyroGeomNode;
import pyroloader.IPyroGeomSrc;
import pyroloader.IPyroPrimProps;
import pyroloader.IPyroSurface;
import pyroloader.PyroLoadOptions;
import pyroloader.PyroPoint3d;
import pyroloader.PyroTexture;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.IPyroDisplayProps;
import eltabex.io.ImportFDSFile;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.mv.displays.ClippingManager;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.image.IImage;
import thunderheadeng.io.IOUtil;
import thunderheadeng.io.streamsrc.IStreamSrc;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/** Loads a EltaBex or FDS model and exposes its data to clients through
    the types of the pyroloader API, caching one wrapper per native object. */
public class DataStore implements IPyroDataStore
{
    /**
     * Sixteen values forming a 4x4 identity matrix; it reads the same by rows or by columns.
     */
    public static final double[] IDENTITY_XFORM = { 
        1.0, 0.0, 0.0, 0.0, 
        0.0, 1.0, 0.0, 0.0, 
        0.0, 0.0, 1.0, 0.0, 
        0.0, 0.0, 0.0, 1.0 };
    
    /**
     * The single model that every read method fills and every getter reads from.
     */
    private final PyroMod d_model = new PyroMod( true );
    
    /**
     * Wrappers for nodes requested as geometry; kept apart from d_nodeMap so the same node can
     * have both a geometry wrapper and a node wrapper. Identity maps key by reference, so distinct
     * but equal native objects get separate wrappers.
     */
    private final Map<IGeomNode, IPyroGeom> d_nodeToGeomMap = new IdentityHashMap<>();
    /**
     * Keyed by native geometry; each entry's wrapper holds a node created for that geometry by
     * GeomNodeUtil.
     */
    private final Map<IGeom, IPyroGeom> d_geomMap;
    private final Map<IGeomNode, IPyroGeomNode> d_nodeMap = new IdentityHashMap<>();
    private final Map<Surface, IPyroSurface> d_surfMap;
    /**
     * A HashMap rather than an identity map, so points with equal coordinates share one wrapper.
     */
    private final Map<Point3d, PyroPoint3d> d_pMap;
    
    private final Map<IPrimProps, IPyroPrimProps> d_propsMap;
    /**
     * Inverse of d_propsMap; getProps fills both maps together so getNativeProps can map a wrapper
     * back to its native properties.
     */
    private final Map<IPyroPrimProps, IPrimProps> d_revPropsMap;
    
    /**
     * Raw bytes per image, filled by getImageData.
     */
    private final Map<IImage, byte[]> d_imgDataMap;
    
    /**
     * Material properties by their string key, built from IMatAttrs.ALL; if two properties share a
     * key, the later one wins.
     */
    private final Map<String, IMatAttrs.MatProp<?>> d_propMap;
    
    private PyroLoadOptions d_loadOptions;
    /**
     * Set by the first getMergedMeshes call and returned unchanged after that.
     */
    private GridMergeUtil.MergeResult d_mergedGridsCache;
    
    /**
     * Returns null for a key that no property in IMatAttrs.ALL uses.
     */
    protected IMatAttrs.MatProp<?> getMatProp( String key ){ return d_propMap.get( key ); }
    
    public DataStore(){
        d_geomMap = new IdentityHashMap<>();
        d_surfMap = new IdentityHashMap<>();
        
        d_propsMap = new IdentityHashMap<>();
        d_revPropsMap = new IdentityHashMap<>();
        d_imgDataMap = new IdentityHashMap<>();
        
        d_propMap = new HashMap<>();
        for (IMatAttrs.MatProp<?> prop : IMatAttrs.ALL){
            d_propMap.put( prop.strKey, prop );
        }
        
        d_pMap = new HashMap<>();
    }
    
    /**
     * A fixed string that does not depend on the file that was loaded.
     */
    public @Override String getEltaBexRevision(){ return "2023.3.1206"; }
    
    /**
     * Only the constructor's effect matters, because the new object is discarded; d_loadOptions
     * must already be set.
     */
    private void initApp(){
        new EltaBex( 
            d_loadOptions.getAppName(),
            d_loadOptions.getInstallDir(),
            d_loadOptions.getActiveFrame() );
    }
    
    /**
     * Delegates with a null parent component; the three-argument version does not use the parent.
     */
    public @Override void readEltaBex( 
        String fileName, PyroLoadOptions options ) throws Exception
    {
        readEltaBex( null, fileName, options );
    }
    
    /**
     * Prints to standard output only when there are warnings. A report of 262144 characters (1 <<
     * 18) or more is replaced by a short notice.
     */
    private static void printWarnings( WarningReport<Warning> warnings ){
        if ( !warnings.isEmpty() ){
            System.out.println( "Import warnings:" );
            String report = warnings.prepareReport();
            if ( report.length() < ( 1 << 18 ) )
                System.out.println( report );
            else
                System.out.println( "Warning report too long to print." );
        }
    }
    
    public @Override void readEltaBex( 
        Component parent, String fileName, PyroLoadOptions options ) throws Exception 
    {
        // Applied before anything is read, so the option is in effect while the model opens.
        d_model.updateGeomSearchesEnabled( options.cutHoles() );
        d_loadOptions = options;
        
        initApp();
        
        // Only kept when the try block ends without returning, and in that case the else branch
        // has overwritten it.
        int version = Integer.MAX_VALUE;
        
        final File pyroFile = new File( fileName );
        // This first stream checks the file's header; it is closed before a legacy reader reopens
        // the file from the start.
        try(final EltaBexObjectInputStream ois = new EltaBexObjectInputStream(
            new BufferedInputStream( new FileInputStream( pyroFile ) ),
            false, Optional.of( pyroFile ) ))
        {
            // Files from a newer revision are rejected with an IOException that names that
            // revision.
            if ( ois.isNewer() ){
                final String msg = String.format( 
                    Intl.intl( "This file was created with %s, which is newer\nthan this importer supports." ), 
                    "EltaBex " + ois.getRevision() );
                throw new IOException( msg );
            }
            
            // Formats the current reader handles are opened directly into d_model; warnings are
            // printed and no conversion follows.
            if ( ois.canOpenVersion() ){
                d_model.openModel( ois, true );
                printWarnings( ois.getWarnings() );
                return;
            } else {
                version = ois.getVersion();
            }
        }
        
        // Column headings for the two extra info fields of each warning.
        final String[] infoDescriptions = { Intl.intl( "Record" ), Intl.intl( "Action" ) };
        final WarningReport<Warning> warnings = new WarningReport<>(
            Warning.class,
            Warning.getWarningInfoTypes(),
            infoDescriptions,
            WarningReport.SORT_NONE );
        
        // Older versions are split by their number: for example, version 20 goes to the 2012
        // reader and version 19 to the 2006 reader. Either legacy model is then converted into
        // d_model.
        if ( version >= 20 ){
            try(final eltabex.legacy_2012_1.io.EltaBexObjectInputStream leg_2012_OIS = 
                new eltabex.legacy_2012_1.io.EltaBexObjectInputStream(
                    new BufferedInputStream( new FileInputStream( fileName ) ),
                    Collections.emptySet() ))
            {
                final eltabex.legacy_2012_1.PyroMod data = 
                    new eltabex.legacy_2012_1.PyroMod();
                data.openModel( leg_2012_OIS, true );
                // Conversion adds its problems to the shared warning report, which is printed once
                // the model is built.
                d_model.fromLegacy( pyroFile, null, data, warnings );
                printWarnings( warnings );
            }
        } else {
            try(final eltabex.legacy_2006_2.EltaBexObjectInputStream leg_2006_OIS = 
                new eltabex.legacy_2006_2.EltaBexObjectInputStream( 
                    new BufferedInputStream( new FileInputStream( fileName ) ) ))
            {
                final eltabex.legacy_2006_2.PyroMod data = 
                    new eltabex.legacy_2006_2.PyroMod();
                data.openModel( leg_2006_OIS, true );
                d_model.fromLegacy( pyroFile, null, data, warnings );
                printWarnings( warnings );
            }
        }
    }
    
    /**
     * Delegates with a null parent component.
     */
    public @Override void readFDS( String fileName, PyroLoadOptions options ) throws Exception {
        readFDS( null, fileName, options );
    }
    
    public @Override void readFDS(
        Component parent, String fileName, PyroLoadOptions options ) throws Exception 
    {
        d_model.updateGeomSearchesEnabled( options.cutHoles() );
        d_loadOptions = options;
        
        initApp();
        
        // A false return is treated as a user cancel and reported as CancellationException; unlike
        // readEltaBex, this passes the parent component through.
        if ( !ImportFDSFile.readFDSFile( parent, null, fileName, d_model, false ) )
            throw new CancellationException();
    }
    
    public PyroMod getModel(){ return d_model; }
    
    /**
     * Each call returns a new object, but every such object reads the store's options and merge
     * cache live.
     */
    public @Override IPyroDisplayProps getDisplayProps(){
        return new IPyroDisplayProps(){
            public @Override Predicate<IHole> getHoleFilter( IObstruction obst ){
                // The same filter serves every obstruction: it accepts all holes or none,
                // depending on cutHoles at the time of the call.
                return Filters.always( d_loadOptions.cutHoles() );
            }
            
            // Fixed tessellation tolerances.
            public @Override double getCurveError(){ return 0.1; }
            public @Override double getFaceError(){ return 0.1; }
            
            public @Override FDSRasterization getRasterizer(){ return null; }
            public @Override ClippingManager getClippingManager(){ return null; }
            
            public @Override GridMergeUtil.MergeResult getMergedMeshes(){
                // Only grids that pass include are merged.
                if ( d_mergedGridsCache == null ){
                    d_mergedGridsCache = GridMergeUtil.mergeGrids(
                        d_model.getGridManager().flatten(DataStore.this::include),
                        Collections.emptyList() );
                }
                return d_mergedGridsCache;
            }
            
            public @Override boolean getVentOrientVisible(){ return false; }
            public @Override boolean isWireframe( Object id ){ return false; }
        };
    }
    
    /**
     * Returns a new list on each call, while the surface wrappers in it come from the cache.
     */
    public @Override Collection<IPyroSurface> getSurfaces(){
        final Collection<IPyroSurface> surfaces = new ArrayList<>();
        for (final Surface surf : d_model.getSurfaceMgr().flatten()){
            surfaces.add( getSurface( surf ) );
        }
        return surfaces;
    }
    
    /**
     * Creates the wrapper on first request, then returns the same one for that surface instance.
     */
    public @Override IPyroSurface getSurface( Surface surf ){
        IPyroSurface psurf = d_surfMap.get( surf );
        if ( psurf == null ){
            d_surfMap.put( surf, psurf = new SurfWrapper( this, surf ) );
        }
        return psurf;
    }
    
    public @Override IPyroGeom getNodeAsGeom( IGeomNode node ){
        IPyroGeom pgeom = d_nodeToGeomMap.get( node );
        if ( pgeom == null ){
            d_nodeToGeomMap.put( node, pgeom = new GeomWrapper( this, node ) );
        }
        return pgeom;
    }
    
    /**
     * Same caching as getNodeAsGeom, but this yields a node wrapper, not a geometry wrapper.
     */
    public @Override IPyroGeomNode getNode( IGeomNode node ){
        return d_nodeMap.computeIfAbsent( node, n -> new GeomNodeWrapper( this, n ) );
    }
    
    /**
     * Registers the pair in both directions so getNativeProps can reverse the lookup.
     */
    public @Override IPyroPrimProps getProps( IPrimProps props ){
        IPyroPrimProps result = d_propsMap.get( props );
        if ( result == null ){
            d_propsMap.put( props, result = new PrimPropWrapper( this, props ) );
            d_revPropsMap.put( result, props );
        }
        return result;
    }
    
    /**
     * Returns null for any wrapper that getProps did not create.
     */
    public @Override IPrimProps getNativeProps( IPyroPrimProps p ){
        return d_revPropsMap.get( p );
    }
    
    /**
     * Each IGeom gets one new node the first time it is seen; that node is not in d_nodeToGeomMap.
     */
    public @Override IPyroGeom getGeom( IGeom geom ){
        return d_geomMap.computeIfAbsent( geom,
            g -> new GeomWrapper( this, GeomNodeUtil.newNode( g ) ) );
    }
    
    /**
     * There is no default case. An unmatched mode reaches the assert and, when assertions are
     * disabled, falls back to MODULATE.
     */
    static private PyroTexture.Mode convert( final Texture.Mode mode ){
        switch ( mode ){
        case BLEND:
            return PyroTexture.Mode.BLEND;
        case DECAL:
            return PyroTexture.Mode.DECAL;
        case MODULATE:
            return PyroTexture.Mode.MODULATE;
        case REPLACE:
            return PyroTexture.Mode.REPLACE;
        }
        assert false;
        return PyroTexture.Mode.MODULATE;
    }
    
    /**
     * Unmatched values reach the default branch: the assert fires when assertions are enabled,
     * otherwise REPEAT is returned.
     */
    static private PyroTexture.Wrap convert( final Texture.Wrap wrap ){
        switch ( wrap ){
        case CLAMP:
            return PyroTexture.Wrap.CLAMP;
        case CLAMP_TO_EDGE:
            return PyroTexture.Wrap.CLAMP_TO_EDGE;
        case REPEAT:
            return PyroTexture.Wrap.REPEAT;
        case MIRRORED_REPEAT:
            return PyroTexture.Wrap.MIRRORED_REPEAT;
        default:
            assert false;
            return PyroTexture.Wrap.REPEAT;
        }
    }
    
    /**
     * The image bytes may be null, because getImageData returns null for images that are not
     * cached or that fail to load.
     */
    public @Override PyroTexture getTexture( Texture t ){
        final byte[] data = getImageData( t.image );
        return new PyroTexture(
            t.image.getFilename(),
            t.uvSet,
            convert( t.mode ),
            convert( t.wrapS ),
            convert( t.wrapT ),
            t.borderColor,
            data );
    }
    
    /**
     * Reads the bytes only for cached images. A null result is not stored by computeIfAbsent, so
     * the read is tried again on the next request.
     */
    private byte[] getImageData( final IImage i ){
        return d_imgDataMap.computeIfAbsent( i, img -> {
            byte[] data = null;
            if ( img.isCached() ){
                final IStreamSrc src = img.getSource();
                try {
                    final ByteBuffer buffer = (ByteBuffer) IOUtil.loadData( 
                        src, 1, false, ByteOrder.nativeOrder() ).v1;
                    // Array-backed buffers give up their array without copying; other buffers are
                    // copied into a new array sized to their capacity.
                    if ( buffer.hasArray() ){
                        // Unwrap array
                        data = buffer.array();
                    } else {
                        data = new byte[buffer.capacity()];
                        buffer.get( data );
                    }
                } catch ( IOException e ) {
                    // Failure is only logged; data stays null and the caller gets null.
                    e.printStackTrace();
                }
            }
            return data;
        } );
    }
    
    /**
     * Equal coordinates map to one shared wrapper, which is built from the point's values when the
     * point is first seen.
     */
    public @Override PyroPoint3d getPoint( Point3d p ){
        PyroPoint3d pp = d_pMap.get( p );
        if ( pp == null ){
            d_pMap.put( p, pp = new PyroPoint3d( p.x, p.y, p.z ) );
        }
        return pp;
    }
    
    /**
     * The result keeps the input order and length, so an empty argument list gives an empty array.
     */
    public @Override PyroPoint3d[] getPoints( Point3d... points ){
        PyroPoint3d[] ppoints = new PyroPoint3d[points.length];
        for (int i = 0; i < points.length; i++){
            ppoints[i] = getPoint( points[i] );
        }
        return ppoints;
    }
    
    public PyroLoadOptions getLoadOptions(){ return d_loadOptions; }
    
    /**
     * Counts the obstruction-tree objects that flatten returns for the given type.
     */
    private int count( Class<? extends IModelObj> type ){
        return d_model.getObstructions().flatten( type ).size();
    }
    
    public void printSummary( PrintStream out ){
        out.println( "Num Grids: " + d_model.getGridManager().flatten().size() );
        
        out.println( "Num Generic: " +
            count( GenericGeomSrc.class ) );
        
        out.println( "Num Vents: " +
            count( Vent.class ) );
        
        out.println( "Num Obstructions: " +
            count( IObstruction.class ) );
        
        out.println( "Num Holes: " +
            count( IHole.class ) );
    }
    
    /**
     * Enabled objects are always included; disabled ones only when the load options ask for them.
     * This requires the options to be set.
     */
    public boolean include( IPyroObject obj ){ return obj.isEnabled() || d_loadOptions.includeDisabled(); }
    
    public Collection<IPyroGeomSrc> getGeomObjs(){
        // Capacity is sized for every grid and member, so excluded objects just leave spare room.
        final List<IPyroGeomSrc> objs = new ArrayList<>(
            d_model.getGridManager().flatten().size() + 
                d_model.getObstructions().getMembers().size() );
        // Grids come first, then obstruction members; each call makes new wrappers, which are not
        // cached.
        for (final Grid grid : d_model.getGridManager().flatten()){
            if ( !include( grid ) ) continue;
            objs.add( new GeomSrcWrapper( this, grid ) );
        }
        for (final IPyroObject obj : d_model.getObstructions().getMembers()){
            if ( !include( obj ) ) continue;
            objs.add( new GeomSrcWrapper( this, obj ) );
        }
        return objs;
    }
}
