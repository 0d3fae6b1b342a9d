/*
 * Turns the geometry of FDS objects into axis-aligned boxes aligned to the cell lines of each
 * grid, keeping one IRaster3D per Grid in d_gridRasterMap. rasterize groups objects by fragment
 * generator and collects each group's distinct face properties. It then writes each object's
 * flattened leaf geometries into every enabled grid's raster, packing the object index and
 * face-property index into one int per face. After that it reads the raster listings back into
 * boxes, each with per-face properties, and attaches them to the objects. Objects whose cells end
 * up in one shared list are returned together in one FDSObjectRasterization. update, addRasters,
 * removeRasters and updateRasters keep the map in step with model and grid events; it must hold
 * the grids before rasterize gives any boxes.
 */
package eltabex.domain.rasterization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.geom.Geometry;
import eltabex.geom.Util;
import eltabex.geom.rasterization.IRaster3D;
import eltabex.geom.rasterization.Raster3D_V2;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.AdjacencyMerger;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.MergedCell;
import thunderheadeng.util.Pair;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.theUtil;

/**
 * Holds the per-grid rasters and the PyroMod used for options, the default surface and the grid
 * manager.
 */
public class FDSRasterization {
    
    /**
     * Starts with no rasters; grids arrive through addRasters or through a model-change reset in
     * update.
     */
    public FDSRasterization(PyroMod mediator) {
        this.d_domain = mediator;
    }
    public FDSRasterization(PyroMod mediator, Collection<? extends Grid> grids) {
        this(mediator);
        addRasters(grids);
    }
    /**
     * Every raster built here is a Raster3D_V2 over the given division lines.
     */
    private static IRaster3D createRaster(double[] xDiv, double[] yDiv, double[] zDiv) {
        return new Raster3D_V2(xDiv, yDiv, zDiv);
    }
    public RasterizationOptions getRastOptions() {
        return d_domain.getRastOptions();
    }
    /**
     * Collects the distinct face properties of all faces (primitives of dimension 1) of every
     * rasterizable object, in first-seen order. Equal properties collapse into one entry, so faces
     * that share properties share one index. That index, from SortCache.indexOf, is the
     * face-property id packed into raster values. Objects that retrieveRasterProps rejects are
     * skipped, the same filter separateByFragGen applies.
     */
    private SortCache<FaceProps> getFaceProps(Collection<? extends FDSObject> objs) {
        Set<FaceProps> faceProps = new LinkedHashSet<FaceProps>();
        for( FDSObject obj : objs ) {
            IFDSObjProps fragGen = retrieveRasterProps(obj, d_gridRasterMap.values());
            if( fragGen == null )
                continue;
            int numFaces = obj.getGeom().getNumPrims(1);
            for( int i = 0; i < numFaces; i++ )
                faceProps.add(fragGen.getFace(i));
        }
        return new SortCache<FaceProps>(faceProps, false);
    }
    
    /**
     * Returns the first rasterization, or null when the object was filtered out or its group had
     * no faces.
     */
    public FDSObjectRasterization rasterize(FDSObject obj) {
        FDSObjectRasterization[] rast = rasterize(Arrays.asList(obj));
        return rast.length > 0 ? rast[0] : null;
    }
    public FDSObjectRasterization[] rasterize(FDSObject... objs) {
        return rasterize(Arrays.asList(objs));
    }
    /**
     * Each generator group may add several FDSObjectRasterization entries (one per shared result
     * list plus one for objects that produced nothing), so the array length need not match the
     * group count.
     */
    public FDSObjectRasterization[] rasterize(Collection<? extends FDSObject> objs) {
        Map<IFragGenerator, List<FDSObject>> separated = separateByFragGen(objs);
        List<FDSObjectRasterization> rast = new ArrayList<FDSObjectRasterization>(separated.size());
        for( Map.Entry<IFragGenerator, List<FDSObject>> entry : separated.entrySet() ) {
            rasterize(rast, entry.getKey(), entry.getValue());
        }
        return rast.toArray(new FDSObjectRasterization[rast.size()]);
    }
    /**
     * Keys keep first-appearance order; objects whose generator keys compare equal as map keys
     * share one list and are later rasterized together.
     */
    private Map<IFragGenerator, List<FDSObject>> separateByFragGen(Collection<? extends FDSObject> objs) {
        Map<IFragGenerator, List<FDSObject>> map = new LinkedHashMap<IFragGenerator, List<FDSObject>>();
        for( FDSObject obj : objs ) {
            IFDSObjProps rastProps = retrieveRasterProps(obj, d_gridRasterMap.values());
            if( rastProps == null )
                continue; // do not bother with objects that will not be processed
            IFragGenerator fragGen = rastProps.getFragGenerator(getRastOptions());
            List<FDSObject> simObjs = map.get(fragGen);
            if( simObjs == null ) {
                simObjs = new ArrayList<FDSObject>(2);
                map.put(fragGen, simObjs);
            }
            
            simObjs.add(obj);
        }
        return map;
    }
    
    @SuppressWarnings("unchecked")
    protected void rasterize(List<FDSObjectRasterization> rasts, IFragGenerator fragGen, List<? extends FDSObject> objs) {
        SortCache<FaceProps> faceProps = getFaceProps(objs);
        // No faces means no ids to encode, so the group adds no rasterization at all, not even an
        // empty one.
        if( faceProps.size() == 0 )
            return; // nothing to do
        
        RasterizationOptions rastProps = d_domain.getRastOptions();
        AABox tempBounds = new AABox();
        // The low encodeShift bits of each raster value hold the object index. For example, 5
        // objects need ceil(log2 5) = 3 bits, so indices 0..4 fit in 0..7.
        int encodeShift = calculateShift(objs.size());
        // Slots start null and fill lazily; getGeomList may later point several slots at the same
        // list.
        List<Pair<IGeom, FaceProps[]>>[] result = new List[objs.size()]; // 1 per object being rasterized
        
        // rasterize it
        for( Map.Entry<Grid, IRaster3D> entry : d_gridRasterMap.entrySet() ) {
            Grid grid = entry.getKey();
            IRaster3D finalRaster = entry.getValue();
            // Per grid, stays null until the first leaf overlaps this grid, then refers to the
            // final raster or to a scratch raster.
            IRaster3D currRaster = null;
            if( !grid.isEnabled() )
                continue; // the grid is disabled, so skip it
            final AABox gridBounds = grid.getGeom().getBoundingBox(new AABox());
            int rastCount = 0;
            for( int j = 0; j < objs.size(); j++ ) {
                FDSObject obj = objs.get(j);
                int evac = obj.getEvac().evacuation;
                // Evacuation-only objects go only to evacuation grids, fire-only objects only to
                // non-evacuation grids, and all others to every grid.
                if( (evac != EvacProps.EVACUATION_EVACONLY || grid.getEvacuation()) && (evac != EvacProps.EVACUATION_FIREONLY || !grid.getEvacuation()) ) {
                    IFDSObjProps objProps = retrieveRasterProps(obj, d_gridRasterMap.values());
                    if( objProps != null ) {
                        List<GeomNodeUtil.QuickFlatten> rastObjs = obj.getGeom().quickFlatten(5);
                        // Index of the current leaf's first face within the whole object's face
                        // list, so getFace(i + faceOffset) reads the right properties.
                        int faceOffset = 0;
                        for( GeomNodeUtil.QuickFlatten rastObj : rastObjs ) {
                            IGeom geom = rastObj.geom; // make sure to get ti at the same time - would not be safe to query the leaf node later
                            tempBounds.reset();
                            AABox objBounds = rastObj.ti.getBounds(geom, tempBounds);
                            if( !outsideMesh(gridBounds, objBounds) ) {
                                // trying to be smart about raster allocation, this also keeps from allocating unnecessary raster data between objects
                                // nothing would be rasterized on empty meshes.
                                rastCount++;
                                // The first overlapping leaf writes straight into finalRaster. The
                                // second creates one scratch raster, which later leaves reuse
                                // after clearing; each result is merged in. With three overlapping
                                // leaves, only one scratch raster is ever built for this grid.
                                if( currRaster == null )
                                    currRaster = finalRaster;
                                else if( currRaster == finalRaster ) 
                                    // put off creating rasters until we know we'll need one. We can be reasonably sure we will rasterize SOME object.
                                    currRaster = createRaster(grid); 
                                
                                // On the scratch raster this drops the previous leaf, which is
                                // already merged. On finalRaster it starts from the empty state
                                // left by the clear at the end of the previous call.
                                currRaster.clear(); // clean up any pending rasterization
                                rasterize(rastProps, currRaster, objProps, rastObj.ti, geom, faceProps, faceOffset, encodeShift, j, result);
                                if( currRaster != finalRaster ) 
                                    // allow multiple objects to be merged to the main raster - note objs may have rasterized differently, so they must be merged 
                                    finalRaster.merge(currRaster); 
                            }

                            // Advances even for leaves outside the grid, so face indices stay
                            // aligned for later leaves.
                            faceOffset += geom.getNumPrims(1);
                        }
                    }
                }
            }
            

            // Must come before getListings in retrieveRasterizations.
            finalRaster.finalizeData();
            // retrieve all rasterizations from the final raster generated from all objects - note, encodeShift should be large enough for all.
            // decode IDs from the final raster
            boolean separateDisconnected = getRastOptions().separateDisconnected && rastCount > 1; // no point to it if we only rasterized 1 or fewer objects
            retrieveRasterizations(finalRaster, faceProps, rastProps.largeBlocks, separateDisconnected, encodeShift, result);
            // Empties the grid's raster so the next call starts clean; the boxes were already
            // copied into result.
            finalRaster.clear();
            
        }
        List<FDSObject> nonRastObjs = new ArrayList<FDSObject>();
        // Groups objects by the identity of their result list; objects whose cells were joined by
        // getGeomList end up in one rasterization.
        Map<List<Pair<IGeom, FaceProps[]>>, List<FDSObject>> map = new LinkedIdentityHashMap<List<Pair<IGeom, FaceProps[]>>, List<FDSObject>>();
        for( int i = 0; i < objs.size(); i++ ) {
            FDSObject obj = objs.get(i);
            List<Pair<IGeom, FaceProps[]>> geomList = result[i];
            if( geomList != null ) {
                List<FDSObject> objList = map.get(geomList);
                if( objList == null ) {
                    objList = new ArrayList<FDSObject>();
                    map.put(geomList, objList);
                }
                objList.add(obj);
            } else {
                nonRastObjs.add(obj);
            }
        }
        
        // Objects that overlapped no grid still get one rasterization, holding an empty box array.
        if( !nonRastObjs.isEmpty() ) {
            FDSObjectRasterization rast = new FDSObjectRasterization(fragGen, nonRastObjs, new Pair[0]);
            rasts.add(rast);
        }
        
        for( Map.Entry<List<Pair<IGeom, FaceProps[]>>, List<FDSObject>> entry : map.entrySet() ) {
            List<Pair<IGeom, FaceProps[]>> list = entry.getKey();
            Pair<IGeom, FaceProps[]>[] arr = list.toArray(new Pair[list.size()]);
            FDSObjectRasterization rast = new FDSObjectRasterization(fragGen, entry.getValue(), arr);
            rasts.add(rast);
        }
    }
    
    /**
     * Outside when the boxes are separated on any one axis.
     */
    private static boolean outsideMesh(AABox gridBounds, AABox objBounds) {
        return outsideMesh(gridBounds.getMinX(), gridBounds.getMaxX(), objBounds.getMinX(), objBounds.getMaxX()) ||
               outsideMesh(gridBounds.getMinY(), gridBounds.getMaxY(), objBounds.getMinY(), objBounds.getMaxY()) ||
               outsideMesh(gridBounds.getMinZ(), gridBounds.getMaxZ(), objBounds.getMinZ(), objBounds.getMaxZ());
    }
    /**
     * True when the object lies beyond the grid on this axis, or has non-zero extent on it and
     * touches the grid at one end, within 1e-9. An object flat on this axis on the boundary is inside.
     */
    private static boolean outsideMesh(double gridMin, double gridMax, double objMin, double objMax) {
        if( theUtil.eq(objMin, objMax, 1e-9) ) return objMin > gridMax + 1e-9 || objMax < gridMin - 1e-9;
        // Example for a grid spanning 0..10: an object from 10 to 12 gives 10 > 10 - 1e-9, so it
        // is outside, while an object flat at 10 gives 10 > 10 + 1e-9, false, so it is inside.
        return objMin > gridMax - 1e-9 || objMax < gridMin + 1e-9;
    }
    
    /**
     * Marks faces or cells with no specific face property. Packing and unpacking keep it: with
     * shift 3 and object 5, -1 << 3 | 5 = -3, and -3 & 7 = 5, -3 >> 3 = -1.
     */
    private static final int INTERIOR_GROUP = -1;
    /**
     * Returns the shared result list for the given object indices. A single index gets its own
     * list, created on first use. For several indices, the largest existing list becomes the
     * target and every other distinct list is appended once; the identity map stops a list already
     * shared by several slots from being copied twice. Every source slot is then pointed at the
     * target, so objects whose cells met in one listing share one list from then on.
     */
    private static List<Pair<IGeom, FaceProps[]>> getGeomList(List<Pair<IGeom, FaceProps[]>>[] allGeoms, int... sources) {
        if( sources.length == 1 ) {
            List<Pair<IGeom, FaceProps[]>> objGeoms = allGeoms[sources[0]];
            if( objGeoms == null ) {
                objGeoms = new ArrayList<Pair<IGeom, FaceProps[]>>(2);
                allGeoms[sources[0]] = objGeoms;
            }
            return objGeoms;
        }
        
        List<Pair<IGeom, FaceProps[]>> objGeoms = null;
        for( int source : sources ) {
            List<Pair<IGeom, FaceProps[]>> list= allGeoms[source];
            if( objGeoms == null || (list != null && list.size() > objGeoms.size()) ) objGeoms = list;
        }
        if( objGeoms == null ) objGeoms = new ArrayList<Pair<IGeom, FaceProps[]>>();
        Map<List<Pair<IGeom, FaceProps[]>>, Boolean> added = new LinkedIdentityHashMap<List<Pair<IGeom, FaceProps[]>>, Boolean>();
        for( int source : sources ) {
            List<Pair<IGeom, FaceProps[]>> list= allGeoms[source];
            if( list != null && list != objGeoms && added.put(list, Boolean.TRUE) == null ) objGeoms.addAll(list);
            allGeoms[source] = objGeoms;
        }
        return objGeoms;
        
    }
    /**
     * Rasterizes one flattened leaf, or copies it as a box when no rasterizing is needed, tagging
     * each face with the packed object and face-property id.
     */
    private void rasterize(RasterizationOptions rastProps, IRaster3D raster, IFDSObjProps fragGen, TransformInfo ti, IGeom geom, SortCache<FaceProps> faceProps, 
                            int faceOffset, int encodeShift, int objid, List<Pair<IGeom, FaceProps[]>>[] rastGeom) {
        assert !(geom instanceof GeomGroup);
        // Checked against this grid's raster only, so a block on this grid's lines is copied even
        // if it is off another grid's lines.
        if( !shouldRasterize(ti, geom, Arrays.asList(raster)) ) {
            // does not need rasterizing, the block is added as is
            AABoxGeom aaGeom = (geom instanceof AABoxGeom) ? (AABoxGeom)geom : new AABoxGeom(ti.getBounds(geom, new AABox()));
            // One property per box face, read from faceOffset onward.
            FaceProps[] props = new FaceProps[6];
            for( int i = 0; i < 6; i++ ) {
                props[i] = fragGen.getFace(i + faceOffset);
            }
            
            // A single-entry array means every face shares the same properties, the same
            // convention getProps uses.
            if( areAllEqual(props) ) props = new FaceProps[] { props[0] };
            // Copied boxes go straight into the object's list and never enter the raster, so they
            // are not merged with other objects' cells.
            getGeomList(rastGeom, objid).add(new Pair<IGeom, FaceProps[]>(aaGeom, props));

        } else {
            boolean thicken = rastProps.forceThicken || fragGen.thickenEnabled(); 
            // Faces come from the geometry after applying ti, so polygons are in world
            // coordinates; face order i matches the face index used for properties.
            List<IFace> faces = GeomUtil.explode(geom.transform(ti, 0), new Class[] { IFace.class });
            
            if( !geom.isShell() ) {
                List<Integer> faceGroups = new ArrayList<Integer>(faces.size());
                List<Point3d[]> polys = new ArrayList<Point3d[]>(faces.size());
                for( int i = 0; i < faces.size(); i++ ) {
                    // Every face's properties were collected by getFaceProps, so indexOf finds
                    // them in the cache.
                    int faceGroup = faceProps.indexOf(fragGen.getFace(i + faceOffset));
                    IFace face = faces.get(i);
                    // Each face may split into several polygons; every polygon inherits the face's
                    // group id.
                    List<IPolygon> facePolys = eltabex.domain.GeomUtil.toPolys(face, 0.1, true);
                    for( IPolygon poly : facePolys ) {
                        polys.add(PolyUtil.getAllVerts(poly, false));
                        faceGroups.add(faceGroup);
                    }
                }
                int[] fGroups = theUtil.toIntArray(faceGroups);
                // When all faces share one group, the interior gets that group too; otherwise it
                // is INTERIOR_GROUP.
                int intGroup = getInteriorGroup(fGroups);
                intGroup = encodeId(encodeShift, objid, intGroup);
                for( int i = 0; i < fGroups.length; i++ )
                    fGroups[i] = encodeId(encodeShift, objid, fGroups[i]);
                
                raster.rasterizeSolid(thicken, intGroup, fGroups, polys.toArray(new Point3d[polys.size()][]));
            } else {
                List<Point3d[]> polys = new ArrayList<Point3d[]>(faces.size());
                List<Integer> faceIds = new ArrayList<Integer>(faces.size());
                for( int i = 0; i < faces.size(); i++ ) {
                    int fg = faceProps.indexOf(fragGen.getFace(i + faceOffset));
                    
                    int id = encodeId(encodeShift, objid, fg);
                  
                    IFace face = faces.get(i);

                    for( IPolygon poly : eltabex.domain.GeomUtil.toPolys(face, 0.1, true) ) {
                        Point3d[] verts = PolyUtil.getAllVerts(poly, false);
                        polys.add(verts);
                        faceIds.add(id);
                    }
                    
                }

                // Shells always mark their interior as INTERIOR_GROUP, since they have no single
                // enclosing surface.
                raster.rasterizeShell(thicken, encodeId(encodeShift, objid, INTERIOR_GROUP), theUtil.toIntArray(faceIds), theUtil.toArray(polys, Point3d[].class));
            }
        }
    }
    /**
     * Bits needed to hold object indices 0..numObjs-1: 1 object gives 0, 2 give 1, 4 give 2 and 5
     * give 3.
     */
    private static int calculateShift(int numObjs) {
        if( numObjs == 0 ) return 0;
        return (int)Math.ceil(Math.log(numObjs) / Math.log(2));
    }
    /**
     * Face-property id in the high bits, object index in the low shift bits; objid must be below
     * 2^shift. Example: shift 3, object 5 and face 2 give (2 << 3) | 5 = 21.
     */
    private static int encodeId(int shift, int objid, int facePropId) {
       
        int result = (facePropId) << shift;
        result |= objid;
        return result;
    }
    /**
     * Reverses encodeId: 21 with shift 3 gives object 21 & 7 = 5 and face 21 >> 3 = 2. The
     * arithmetic shift brings INTERIOR_GROUP back as -1.
     */
    private static int[] decodeId(int shift, int groupId) {
        int objMask = (1<<shift) -1;
        int objid = groupId & objMask;
        int facePropId = groupId>>shift;
        return new int[] { objid, facePropId };
    }
    
    /**
     * Examples: [3, 3, 3] gives 3, [3, 4] gives INTERIOR_GROUP, and an empty array gives
     * INTERIOR_GROUP.
     */
    private static int getInteriorGroup(int[] faceGroups) {
        if( faceGroups.length > 0 ) {
            int group = faceGroups[0];
            for( int i = 1; i < faceGroups.length; i++ ) {
                if( faceGroups[i] != group ) return INTERIOR_GROUP;
            }
            return group;
        } else 
            return INTERIOR_GROUP;
    }
    @SuppressWarnings("unchecked")
    private void retrieveRasterizations(IRaster3D raster, SortCache<FaceProps> faceProps, boolean merge, boolean separateDisconnected, int encodeShift, List<Pair<IGeom, FaceProps[]>>[] result) {
        double[] divx = raster.getXDiv();
        double[] divy = raster.getYDiv();
        double[] divz = raster.getZDiv();
        IRaster3D.CellListing[] listings = raster.getListings(separateDisconnected);
        for( IRaster3D.CellListing listing : listings ) {
            
            // Must run first, since it rewrites the listing values in place from packed ids to
            // plain face-property ids.
            int[] sources = extractSources(listing, encodeShift);
            List<Pair<IGeom, FaceProps[]>> geoms = getGeomList(result, sources);
            
            if( merge ) {
                Collection<MergedCell<MultiProps>> mergedCells;
                mergedCells = mergeCells(listing.cell, new MultiPropMerger());
                // A zero entry in the adds vector keeps the box flat on that axis; a 1 extends it
                // to the next division line.
                getFragGeom(mergedCells, new int[] { 1, 1, 1},      new int[] { 0, 1, 2, 3, 4, 5 }, divx, divy, divz, faceProps, geoms);
                mergedCells = mergeCells(listing.xy, new PlaneMultiPropMerger(AdjacencyMerger.Dir.Z));
                getFragGeom(mergedCells, new int[] { 1, 1, 0},      new int[] { 4, 5 },             divx, divy, divz, faceProps, geoms);
                mergedCells = mergeCells(listing.xz, new PlaneMultiPropMerger(AdjacencyMerger.Dir.Y));
                getFragGeom(mergedCells, new int[] { 1, 0, 1},      new int[] { 2, 3 },             divx, divy, divz, faceProps, geoms);
                mergedCells = mergeCells(listing.yz, new PlaneMultiPropMerger(AdjacencyMerger.Dir.X));
                getFragGeom(mergedCells, new int[] { 0, 1, 1},      new int[] { 0, 1 },             divx, divy, divz, faceProps, geoms);
                
            } else {
                getFragGeom(listing.cell, new int[] { 1, 1, 1},     new int[] { 0, 1, 2, 3, 4, 5 }, divx, divy, divz, faceProps, geoms);
                getFragGeom(listing.xy,   new int[] { 1, 1, 0 },    new int[] { 4, 5 },             divx, divy, divz, faceProps, geoms);
                getFragGeom(listing.xz,   new int[] { 1, 0, 1 },    new int[] { 2, 3 },             divx, divy, divz, faceProps, geoms);
                getFragGeom(listing.yz,   new int[] { 0, 1, 1 },    new int[] { 0, 1 },             divx, divy, divz, faceProps, geoms);
                
            }
            
        }
    }
    /**
     * Object indices found anywhere in the listing, each counted once.
     */
    private static int[] extractSources(IRaster3D.CellListing listing, int shift) {
        Set<Integer> sources = new HashSet<Integer>();
        extractSources(listing.cell, sources, shift);
        extractSources(listing.xy, sources, shift);
        extractSources(listing.xz, sources, shift);
        extractSources(listing.yz, sources, shift);
        return theUtil.toIntArray(sources);  
    }
    /**
     * Decodes in place: the set gains object indices and each value becomes its face-property id.
     * Cells whose faces all match shrink to one value, which the mergers and getProps treat as
     * applying to every face.
     */
    private static void extractSources(Pair<Point3i, int[]>[] cellListings, Set<Integer> sources, int shift) {
        for( int i = 0; i < cellListings.length; i++ ) {
            Pair<Point3i, int[]> pair = cellListings[i];
            for( int j = 0; j < pair.v2.length; j++ ) {
                int[] decoded = decodeId(shift, pair.v2[j]);
                sources.add(decoded[0]);
                pair.v2[j] = decoded[1];
            }
            if( areAllSame(pair.v2) ) // all faces share one id, so keep just that one
                cellListings[i] = new Pair<Point3i, int[]>(pair.v1, new int[] { pair.v2[0] });
        }
        
    }
    /**
     * Each unmerged cell becomes a box from its division line to the next one on each axis with a
     * 1 in adds.
     */
    private void getFragGeom(Pair<Point3i, int[]>[] rast, int[] adds, int[] facePositions, 
            double[] divx, double[] divy, double[] divz, SortCache<FaceProps> props, List<Pair<IGeom, FaceProps[]>> rastGeom) {
        for( Pair<Point3i, int[]> cell : rast ) {
            Point3i loc = cell.v1;
            int[] groups = cell.v2;
            AABoxGeom geom = new AABoxGeom(new Point3d(divx[loc.x], divy[loc.y], divz[loc.z]),
                                           new Point3d(divx[loc.x + adds[0]], divy[loc.y+adds[1]], divz[loc.z+adds[2]]));
            FaceProps[] fProps = getProps(props, groups, facePositions);
            rastGeom.add(new Pair<IGeom, FaceProps[]>(geom, fProps));
        }
    }   
    /**
     * A merged cell spans from its lower index on each axis to the line after its upper index,
     * unless that axis is flat.
     */
    private void getFragGeom(Collection<MergedCell<MultiProps>> rast, int[] adds, int[] facePositions, 
            double[] divx, double[] divy, double[] divz, SortCache<FaceProps> props, List<Pair<IGeom, FaceProps[]>> rastGeom) {
        for( MergedCell<MultiProps> cell : rast ) {           
            IGeom geom = new AABoxGeom(new Point3d(divx[cell.x1], divy[cell.y1], divz[cell.z1]),
                                       new Point3d(divx[cell.x2+adds[0]], divy[cell.y2+adds[1]], divz[cell.z2+adds[2]]));
            FaceProps[] fProps = getProps(props, cell.val.props, facePositions);
            rastGeom.add(new Pair<IGeom, FaceProps[]>(geom, fProps));
        }
    }    
    /**
     * One shared property when all groups match. Otherwise six slots are filled with the first
     * group's property and then overwritten by position: an xy plane with groups [2, 5] gives
     * faces 4 and 5 the properties of groups 2 and 5, and the rest stay group 2.
     */
    private FaceProps[] getProps(SortCache<FaceProps> props, int[] groups, int[] facePositions) {
        FaceProps[] fProps;
        if( areAllSame(groups) )
            fProps = new FaceProps[] { getProp(props, groups, groups[0]) };
        else {
            fProps = new FaceProps[6];
            Arrays.fill(fProps, getProp(props, groups, groups[0]));
            for( int i = 0; i < Math.min(facePositions.length, 6); i++ )
                fProps[facePositions[i]] = getProp(props, groups, groups[i]);
        }
        return fProps;
    }
    
    /**
     * An interior group borrows the first real group in the same cell, and falls back to a
     * FaceProps with the domain's default surface when the cell has none.
     */
    private FaceProps getProp(SortCache<FaceProps> props, int[] allGroups, int groupid) {
        if( groupid == INTERIOR_GROUP ) {
            for( int group : allGroups )
                if( group != INTERIOR_GROUP ) return props.get(group);
            
            return new FaceProps(d_domain.getDefaultSurface(), null); // default properties
        } else
            return props.get(groupid);
        
    }
    
    private static boolean areAllSame(int[] vals) {
        if( vals.length == 1 ) return true;
        int val = vals[0];
        for( int i = 1; i < vals.length; i++ )
            if( vals[i] != val ) return false;
        return true;
    }
    private static <T> boolean areAllEqual(T[] vals) {
        if( vals.length == 1 ) return true;
        T val = vals[0];
        for( int i = 1; i < vals.length; i++ )
            if( !vals[i].equals(val) ) return false;
        return true;
    }
    
    //----------------------------------------------------------------------------
    // Cell merging utilities
    //----------------------------------------------------------------------------
    private static int[] expand(int[] vals, int count, int[] result) {
        if( vals.length == 1 ) {
            for( int i = 0; i < count; i++ ) result[i] = vals[0];
            return result;
        } else
            return vals;
    }
    /**
     * Group ids for one cell: either one value for every face, or one per face.
     */
    private static class MultiProps {
        public MultiProps(int[] props) {
            this.props = props;
        }
        public final int[] props;
    }
    /**
     * Joins flat faces only within their plane: joining along the plane's own normal is refused,
     * and both side ids must match exactly with no interior wildcard. The kept value is v1.
     */
    private static class PlaneMultiPropMerger implements AdjacencyMerger.IMergeQuery<MultiProps> {
        public PlaneMultiPropMerger(AdjacencyMerger.Dir dir) {
            this.dir = dir;
        }
        /**
         * Scratch buffers for expand, reused on every call, so one merger must not be used by two
         * callers at once.
         */
        private final int[] props1 = new int[2];
        private final int[] props2 = new int[2];
        private final AdjacencyMerger.Dir dir;
        public MultiProps merge(MultiProps v1, MultiProps v2, AdjacencyMerger.Dir dir) {
            if( dir.equals(this.dir) ) return null;
            int[] props1 = expand(v1.props, 2, this.props1);
            int[] props2 = expand(v2.props, 2, this.props2);
            if( props1[0] == props2[0] && props1[1] == props2[1])
                return v1;
            else
                return null;
        }
    }
    /**
     * Joins full cells along an axis only when the four faces across the other two axes are
     * compatible; x faces are 0-1, y faces 2-3 and z faces 4-5.
     */
    private static class MultiPropMerger implements AdjacencyMerger.IMergeQuery<MultiProps> {
        private final int[] props1 = new int[6];
        private final int[] props2 = new int[6];
        public MultiProps merge(MultiProps v1, MultiProps v2, AdjacencyMerger.Dir dir) {
            switch( dir ) {
                case X: return mergeX(v1, v2);
                case Y: return mergeY(v1, v2);
                case Z: return mergeZ(v1, v2);
                default: return null;
            }
        }
        private MultiProps mergeX(MultiProps v1, MultiProps v2) {
            return merge(v1, v2, 2, 4);
        }
        private MultiProps mergeY(MultiProps v1, MultiProps v2) {
            return merge(v1, v2, 0, 4);
        }
        private MultiProps mergeZ(MultiProps v1, MultiProps v2) {
            return merge(v1, v2, 0, 2);
        }
        private MultiProps merge(MultiProps v1, MultiProps v2, int f0, int f1) {
            int[] props1 = expand(v1.props, 6, this.props1);
            int[] props2 = expand(v2.props, 6, this.props2);
            
            // INTERIOR_GROUP counts as matching anything, so a cell with an unassigned face can
            // join a neighbour that has one.
            if( compareProps(props1[f0], props2[f0]) && compareProps(props1[f0+1], props2[f0+1]) &&
                compareProps(props1[f1], props2[f1]) && compareProps(props1[f1+1], props2[f1+1]) ) {
                
                int[] newProps = new int[6];
                for( int i = 0; i < 6; i+=2 ) {
                    // For each axis pair, the even face comes from v1 and the odd face from v2,
                    // each falling back to the other when unassigned. For example, v1 [1, -1] and
                    // v2 [-1, 3] give [1, 3].
                    newProps[i] = props1[i] != INTERIOR_GROUP ? props1[i] : props2[i];
                    newProps[i+1] = props2[i+1] != INTERIOR_GROUP ? props2[i+1] : props1[i+1];
                }
                return new MultiProps(newProps);
            } else 
                return null;
        }
    }
    private static boolean compareProps(int props1, int props2) {
        return props1 == INTERIOR_GROUP || props2 == INTERIOR_GROUP || props1 == props2;
    }
    /**
     * Every cell starts as a one-cell MergedCell whose min and max indices are equal;
     * AdjacencyMerger grows them using the given query.
     */
    private static Collection<MergedCell<MultiProps>> mergeCells(Pair<Point3i, int[]>[] rasts, AdjacencyMerger.IMergeQuery<MultiProps> merger) {
        Collection<MergedCell<MultiProps>> mergeCells = new ArrayList<MergedCell<MultiProps>>();
        for( Pair<Point3i, int[]> rast : rasts ) {
            MergedCell<MultiProps> mcell = new MergedCell<MultiProps>(new MultiProps(rast.v2), rast.v1.x, rast.v1.x, rast.v1.y, rast.v1.y, rast.v1.z, rast.v1.z);
            mergeCells.add(mcell);
        }
        return AdjacencyMerger.mergeCells(mergeCells, merger);
    }
    
    /**
     * A model change rebuilds every raster; otherwise each grid channel's added, removed and
     * changed grids are applied in that order.
     */
    public void update(Events events) {
        boolean reset = false;
        // check if the model has been updated 
        for( EventChannel<? extends PyroMod> evt : events.getAffectedChannels(PyroMod.class) ) {
            if( evt.containsChange(PyroMod.EVT_MODEL_CHANGED) ) {
                reset = true;
                break;
            }
        }
        if( reset )
            reset();
        else {
            // look for changes in grids
            for( EventChannel<? extends Grid> evt : events.getAffectedChannels(Grid.class) ) {
                addRasters(evt.getAddedObjs());
                removeRasters(evt.getRemovedObjs());
                updateRasters(evt.getChangedObjs(EventChannel.EVT_GENERAL));
            }
        }
    }
    /**
     * Rebuilds from every grid the grid manager flattens; with no domain, the map stays empty.
     */
    private void reset() {
        d_gridRasterMap.clear();
        if( d_domain != null )
            addRasters(d_domain.getGridManager().flatten());
    }
    /**
     * Division lines are grid line positions converted to Geometry.LU, so they match the units
     * used for object bounds.
     */
    private static IRaster3D createRaster(Grid g) {
        Unit unit = Geometry.LU;
        double[] xDiv = Util.convertArray(g.getXLinePositions(), unit);
        double[] yDiv = Util.convertArray(g.getYLinePositions(), unit);
        double[] zDiv = Util.convertArray(g.getZLinePositions(), unit);
        return createRaster(xDiv, yDiv, zDiv);
    }
    
    /**
     * A grid already present gets a new, empty raster in place of its old one.
     */
    public void addRasters(Collection<? extends Grid> grids) {
        for( Grid g : grids ) {
            IRaster3D raster = createRaster(g);
            d_gridRasterMap.put(g, raster);
        }
    }
    public void removeRasters(Collection<? extends Grid> grids) {
        for( Grid g : grids )
            d_gridRasterMap.remove(g);
    }
    
    /**
     * Keeps each raster object and only replaces its division lines; the grid must already be in
     * the map.
     */
    public void updateRasters(Collection<? extends Grid> grids) {
        Unit unit = Geometry.LU;
        for( Grid g : grids ) {
            IRaster3D raster = d_gridRasterMap.get(g);
            assert raster != null;
            double[] xDiv = Util.convertArray(g.getXLinePositions(), unit);
            double[] yDiv = Util.convertArray(g.getYLinePositions(), unit);
            double[] zDiv = Util.convertArray(g.getZLinePositions(), unit);
            raster.setDivisions(xDiv, yDiv, zDiv);
        }
    }
    /**
     * The live map, so any change a caller makes affects later rasterization.
     */
    public Map<Grid, IRaster3D> getGridRasters() {
        return d_gridRasterMap;
    }
    public Collection<IRaster3D> getRasters() {
        return d_gridRasterMap.values();
    }
    public Collection<Grid> getRasterGrids() {
        return d_gridRasterMap.keySet();
    }
    public boolean shouldRasterize(FDSObject obj) {
        return shouldRasterize(obj, getRasters());
    }
    /**
     * Nodes with children always count as rasterizable here, because their leaves are checked one
     * by one after quickFlatten.
     */
    private boolean shouldRasterize(FDSObject obj, Collection<? extends IRaster3D> rasters) {
        if( obj.getFragGenerator() == null )
            return false; // simply not possible to rasterize to an object that does not generate fragments
        
        IGeomNode node = obj.getGeom();
        if( !node.getChildren().isEmpty() ) {
            // it will be rasterized anyway in the quick flatten
            return true;
        } else
            return shouldRasterize(node.getLocalTransform().getInfo(), node.getLocalGeom(), rasters);
    }
    /**
     * Compares with a tolerance of 1e-6, so a coordinate that close to a division line is found by
     * binarySearch.
     */
    private static final theUtil.DoubleComparator s_gridAlignComp = new theUtil.DoubleComparator() {
        public int compare(double v1, double v2) {
            return theUtil.compare(v2, v1, 1e-6);
        }
    };
    private boolean shouldRasterize(TransformInfo ti, IGeom geom, Collection<? extends IRaster3D> rasters) {
        if( !geom.isAxisAlignedBlock(ti) )
            return true;
        if( !d_domain.getRastOptions().rasterizeAligned )
            return false; // axis-aligned rasters may be "in-place" copied
        
        AABox bounds = ti.getBounds(geom, new AABox());

        Point3d[] verts = bounds.getVerts();
        for( IRaster3D raster : rasters ) {
            double[] xdiv = raster.getXDiv();
            double[] ydiv = raster.getYDiv();
            double[] zdiv = raster.getZDiv();
            for( Point3d p : verts ) {
                int loc = theUtil.binarySearch(xdiv, p.x, s_gridAlignComp);
                if( loc < 0 ) return true;
                loc = theUtil.binarySearch(ydiv, p.y, s_gridAlignComp);
                if( loc < 0 ) return true;
                loc = theUtil.binarySearch(zdiv, p.z, s_gridAlignComp);
                if( loc < 0 ) return true;
            }
        }
        return false;
    }
    /**
     * Returns the object's fragment generator only when the object needs rasterizing.
     */
    private IFDSObjProps retrieveRasterProps(FDSObject obj, Collection<? extends IRaster3D> rasters) {
        return shouldRasterize(obj, rasters) ? obj.getFragGenerator() : null; 
    }
    
    private final PyroMod d_domain;
    /**
     * Iteration order of this map sets the order in which grids are rasterized.
     */
    private final Map<Grid, IRaster3D> d_gridRasterMap = new LinkedIdentityHashMap<Grid, IRaster3D>();
   
} // class FDSRasterization
