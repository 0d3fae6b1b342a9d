/*
 * Holds a boundary model of vertices, edges and planar faces. It keeps one bounds-keyed search
 * structure per kind of element so that box and ray queries avoid scanning everything. Most edits
 * build a small scratch Model and merge it in. merge and forceMerge pair each incoming element
 * with a mate in this model through a fixed order of passes: vertices against vertices, edges and
 * faces, then edges against edges and faces, then faces against faces. Each pass splits edges or
 * faces where they meet and copies across whatever is still unpaired. Every element also lives in
 * d_mainGroup, and serialization and cloning rebuild or remap the searchers from that group.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABoxTest;
import eltabex.legacy_2012_1.thunderheadeng.geometry.IParametric3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.LineSeg3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.LineSegRTreeTest;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.RTree;
import eltabex.legacy_2012_1.thunderheadeng.geometry.TrimmedCurve3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.CollResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashMap;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Each element is tracked in two places: d_mainGroup, which defines membership and iteration
 * order, and a GeomSearcher that stores the element's bounds as they were at its last add or
 * update. Code that moves a vertex, replaces an edge curve or reshapes a face must call the
 * matching updateXxxSearch afterwards, or later searches will use stale boxes.
 */
public class Model implements Serializable, Cloneable {
  static final long serialVersionUID = 1;
  /**
   * Action codes accepted by updateVertexSearch, updateEdgeSearch and updateFaceSearch;
   * updateSearch ignores any other value without error.
   */
  public static final int SEARCHACTION_ADD = 0;
  public static final int SEARCHACTION_UPDATE = 1;
  public static final int SEARCHACTION_REMOVE = 2;
  
  /**
   * Distance below which two points count as the same. It is used for vertex snapping,
   * point-on-plane tests, end point checks on intersections and as the padding tolerance of box
   * searches.
   */
  public static final double POINT_TOL = 1.0e-6;
  /**
   * Looser tolerance used for dropping duplicate polygon points, skipping degenerate segments on a
   * plane-plane intersection line and rejecting near-zero ray directions.
   */
  public static final double CURVE_TOL = 2.0e-6;
  static final boolean DEBUG = false;
  
  /**
   * Bundle of faces, edges and vertices sharing one id. The model's main group holds every
   * element, while getGroup returns a new ArrayList-backed Group filtered by id.
   */
  public static class Group implements Serializable, Cloneable {
    static final long serialVersionUID = 1;
    public final int id;
    public final Collection<Face> faces;
    public final Collection<Edge> edges;
    public final Collection<Vertex> verts;
    
    
    /**
     * collectionType is instantiated by reflection through its no-argument constructor; when that
     * fails for any reason newCollection falls back to ArrayList, so the three collections are
     * never null.
     */
    @SuppressWarnings("unchecked")
    public Group(int id, Class<? extends Collection> collectionType) {
      this.id = id;
      this.faces = newCollection(collectionType);
      this.edges = newCollection(collectionType);
      this.verts = newCollection(collectionType);
    }
    
    @SuppressWarnings("unchecked")
    private static <T> Collection<T> newCollection(Class<? extends Collection> type) {
      try {
        return (Collection<T>)type.getDeclaredConstructor().newInstance();
      }
      catch(Exception e) {     
        return new ArrayList<T>();
      }
    }
    
    /**
     * Dispatches on the runtime type; an AModelObj that is none of the three kinds is ignored
     * without error.
     */
    public void add(AModelObj obj) {
      if(obj instanceof Vertex) {
        verts.add((Vertex)obj);
      }
      else if(obj instanceof Edge) {
        edges.add((Edge)obj);
      }
      else if(obj instanceof Face) {
        faces.add((Face)obj);
      }
    }
    
    public void clear() {
      faces.clear();
      edges.clear();
      verts.clear();
    }
  }
  
  /**
   * Bounds-keyed index over one kind of element. Implementations read obj.getBounds() when an
   * object is added or updated and keep that box, so update must follow any change to the object's
   * geometry.
   */
  private interface GeomSearcher<T extends AModelObj> extends Cloneable {
    void add(T obj);
    void remove(T obj);
    void update(T obj);
    
    void clear();
    
    List<T> find(ITest<AABox> test);
    
    /**
     * Cloned to use the new set of objects
     */
    GeomSearcher<T> clone(Map<T,T> objectMap);
    AABox getBounds();
  }
  
  /**
   * newSearcher hands every searcher in this class an R-tree based TreeSearcher; ListSearcher and
   * CrossoverSearcher implement the same interface with other trade-offs.
   */
  @SuppressWarnings("unchecked")
  private static <T extends AModelObj> GeomSearcher<T> newSearcher() {
    return new TreeSearcher<T>();
  }
  
  /**
   * Transient because the searchers are not serialized: readObject recreates them and re-adds
   * every element from d_mainGroup.
   */
  private transient GeomSearcher<Face> d_faceSearch = newSearcher();
  private transient GeomSearcher<Edge> d_edgeSearch = newSearcher();
  private transient GeomSearcher<Vertex> d_vertSearch = newSearcher();
  /**
   * Id -1 marks the model-wide group that holds every element. Its collection class fixes the
   * iteration order that writeObject, readObject, clone and the merge passes follow.
   */
  private Group d_mainGroup = new Group(-1, LinkedIdentityHashSet.class);
  
  
  /**
   * defaultWriteObject writes d_mainGroup with its elements. Per-element topology is written after
   * it in the order faces, edges, vertices, and readObject must read it back in exactly that
   * order.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();

    for(Face face : d_mainGroup.faces) {
      face.writeTopology(out);
    }
    for(Edge edge: d_mainGroup.edges) {
      edge.writeTopology(out);
    }
    for(Vertex vert : d_mainGroup.verts) {
      vert.writeTopology(out);
    }
  }
  
  /**
   * Mirrors writeObject: topology is read in the same face, edge, vertex order, and only then are
   * the searchers refilled, so each element's bounds are taken after its links are restored.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    
    for(Face face : d_mainGroup.faces) {
      face.readTopology(in);
    }
    for(Edge edge: d_mainGroup.edges) {
      edge.readTopology(in);
    }
    for(Vertex vert : d_mainGroup.verts) {
      vert.readTopology(in);
    }
    
    // The searcher fields are transient, so they hold null after default deserialization and must
    // be recreated before anything is added to them.
    this.d_faceSearch = newSearcher();
    this.d_edgeSearch = newSearcher();
    this.d_vertSearch = newSearcher();
    for(Face face : d_mainGroup.faces) {
      updateFaceSearch(face, SEARCHACTION_ADD);
    }
    for(Edge edge : d_mainGroup.edges) {
      updateEdgeSearch(edge, SEARCHACTION_ADD);
    }
    for(Vertex vert : d_mainGroup.verts) {
      updateVertexSearch(vert, SEARCHACTION_ADD);
    }
  }
  
  /**
   * Tags every vertex, edge and face with groupid. Group membership is stored only in each
   * element's groups array; no per-group index is kept, so nothing else needs updating.
   */
  public void addGroupId(int groupid) {
    for(Vertex vert : d_mainGroup.verts) {
      vert.addGroup(groupid);
    }
    for(Edge edge : d_mainGroup.edges) {
      edge.addGroup(groupid);
    }
    for(Face face : d_mainGroup.faces) {
      face.addGroup(groupid);
    }
  }
  
  /**
   * Strips the given ids from every element; elements end up with whatever groups remain and are
   * not removed from the model even if none remain.
   */
  public void removeGroupIds(int...groupids) {
    for(Vertex vert : d_mainGroup.verts) {
      vert.removeGroups(groupids);
    }
    for(Edge edge : d_mainGroup.edges) {
      edge.removeGroups(groupids);
    }
    for(Face face : d_mainGroup.faces) {
      face.removeGroups(groupids);
    }
  }
  
  /**
   * super.clone copies fields shallowly, so the clone would share the group and searchers. Both
   * are replaced below with copies. Model implements Cloneable, so the catch branch returning null
   * is not reached in normal use.
   */
  @Override
  public Object clone() {
    //Shallow copies
    Model clone;
    try {
      clone = (Model)super.clone();
    }
    catch(CloneNotSupportedException e) {
      return null;
    }
    
    // A fresh group of the same id and collection class is filled with the copied elements below.
    clone.d_mainGroup = new Group(d_mainGroup.id, LinkedIdentityHashSet.class);
    
    //Clone verts, then edges, then faces so each level can map to
    //the already cloned objects below it
    CloneMap cloneMap = new CloneMap();
    // Vertices have no links to other elements needed for copying, so the plain clone is enough;
    // each copy is recorded in cloneMap for the edge pass.
    for(Vertex vert : d_mainGroup.verts) {
      Vertex vclone = (Vertex)vert.clone();
      cloneMap.put(vert, vclone);
      clone.d_mainGroup.verts.add(vclone);
    }
    for(Edge edge : d_mainGroup.edges) {
      // Edge.clone looks up its copied end vertices in cloneMap. buildConnections is then run on
      // the copy, the same step addEdgeToRegion performs on a new edge, so the copy is linked like
      // a freshly added one.
      Edge eclone = edge.clone(cloneMap);
      cloneMap.put(edge, eclone);
      eclone.buildConnections();
      clone.d_mainGroup.edges.add(eclone);
    }
    for(Face face : d_mainGroup.faces) {
      Face fclone = face.clone(cloneMap);
      cloneMap.put(face, fclone);
      fclone.buildConnections();
      clone.d_mainGroup.faces.add(fclone);
    }
    
    // The searchers are cloned rather than rebuilt, keeping their stored bounds and swapping each
    // indexed object for its copy through the per-type maps collected above.
    clone.d_vertSearch = d_vertSearch.clone(cloneMap.getVertMap());
    clone.d_edgeSearch = d_edgeSearch.clone(cloneMap.getEdgeMap());
    clone.d_faceSearch = d_faceSearch.clone(cloneMap.getFaceMap());
    
    return clone;
  }
  
  /**
   * Indexes objects in an RTree keyed by the box returned by getBounds at insertion time.
   */
  @SuppressWarnings("unchecked")
  private static class TreeSearcher<T extends AModelObj> implements GeomSearcher<T> {
    private RTree<T> d_searchTree = new RTree<T>();
    
    public void add(T obj) {
      d_searchTree.insert(obj.getBounds(), obj);
    }
    
    public void remove(T obj) {
      d_searchTree.remove(obj);
    }
    
    /**
     * Removes then reinserts so the tree picks up the object's current bounds. Removal takes only
     * the object, so the old box need not be supplied.
     */
    public void update(T obj) {
      d_searchTree.remove(obj);
      d_searchTree.insert(obj.getBounds(), obj);
    }
    
    public void clear() {
      d_searchTree.clear();
    }
    
    public List<T> find(ITest<AABox> test) {
      List<T> result = new ArrayList<T>();
      d_searchTree.find(test, new CollResult<T, T>(result));
      return result;
    }
    
    /**
     * The shallow clone would share the tree, so a tree clone remapped through objectMap replaces
     * it.
     */
    @Override
    public GeomSearcher<T> clone(Map<T, T> objectMap) {
      TreeSearcher<T> clone;
      try {
        clone = (TreeSearcher)super.clone();
      }
      catch(CloneNotSupportedException e) {
        return null;
      }
      
      clone.d_searchTree = d_searchTree.clone(objectMap);
      return clone;
    }
    
    public AABox getBounds() {
      return d_searchTree.getBoundingBox();
    }
  }
  
  /**
   * Linear index: an insertion-ordered map from object to its box. find tests every entry, so
   * queries cost time proportional to the number of objects while add, remove and update are
   * single map operations.
   */
  @SuppressWarnings("unchecked")
  private static class ListSearcher<T extends AModelObj> implements GeomSearcher<T> {
    //Object -> AABox
    private Map<T, AABox> d_boxCache = new LinkedIdentityHashMap<T, AABox>();
    /**
     * Union of all cached boxes, computed lazily by getBounds; every mutator resets it to null so
     * the next getBounds recomputes it.
     */
    private AABox d_cachedBounds;
    
    public void add(T obj) {
      d_boxCache.put(obj, obj.getBounds());
      d_cachedBounds = null;
    }
    
    public void remove(T obj) {
      d_boxCache.remove(obj);
      d_cachedBounds = null;
    }
    
    public void update(T obj) {
      d_boxCache.remove(obj);
      d_boxCache.put(obj, obj.getBounds());
      d_cachedBounds = null;
    }
    
    public void clear() {
      // A new map replaces the old one instead of clearing it, so any clone sharing the old map is
      // unaffected.
      d_boxCache = new LinkedIdentityHashMap<T, AABox>();
      d_cachedBounds = null;
    }
    
    /**
     * Only entries whose Containment has positive set are returned, in the map's iteration order.
     */
    public List<T> find(ITest<AABox> test) {
      List<T> result = new ArrayList<T>();
      for(Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
        Containment containment = test.test(entry.getValue());
        if(containment.positive) {
          result.add(entry.getKey());
        }
      }
      
      return result;
    }
    
    @Override
    public GeomSearcher<T> clone(Map<T, T> objectMap) {
      ListSearcher<T> clone;
      try {
        clone = (ListSearcher)super.clone();
      }
      catch(CloneNotSupportedException e) {
        return null;
      }
      
      // Keys are remapped to the copied objects; the AABox values are put into the new map as they
      // are, so both searchers hold the same box objects.
      clone.d_boxCache = new LinkedIdentityHashMap<T, AABox>(d_boxCache.size());
      for(Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
        clone.d_boxCache.put(objectMap.get(entry.getKey()), entry.getValue());
      }
      
      if(d_cachedBounds != null)
        clone.d_cachedBounds = (AABox)d_cachedBounds.clone();
      
      return clone;
    }
    
    /**
     * Recomputes the union only after a mutation. With no entries the result is a new, empty
     * AABox.
     */
    public AABox getBounds() {
      if(d_cachedBounds == null) {
        d_cachedBounds = new AABox();
        for(AABox box : d_boxCache.values()) {
          d_cachedBounds.add(box);
        }
      }
      return d_cachedBounds;
    }
  }
  
  /**
   * Switches representation by size. After any mutation exactly one of d_boxCache and d_searchTree
   * is non-null, and every method branches on which one is in use.
   */
  @SuppressWarnings("unchecked")
  private static class CrossoverSearcher<T extends AModelObj> implements GeomSearcher<T> {
    /**
     * Size at which add moves to the tree. remove falls back to the map when the tree drops to 29,
     * so adding and removing around 29 and 30 entries toggles the representation each time.
     */
    private static final int CROSSOVER = 30;
    
    /**
     * Null while the map is in use; set only when the map reaches CROSSOVER entries.
     */
    private RTree<T> d_searchTree;
    //Object -> AABox
    private Map<T, AABox> d_boxCache = new LinkedIdentityHashMap<T, AABox>();
    private AABox d_cachedBounds;
    
    /**
     * In map mode the object is cached first, so the size check below counts it.
     */
    public void add(T obj) {
      if(d_boxCache != null) {
        d_boxCache.put(obj, obj.getBounds());
        // When the 30th object arrives, every cached box is inserted into a new tree and the map
        // is dropped.
        if(d_boxCache.size() == CROSSOVER) {
          d_searchTree = new RTree<T>();
          for(Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
            d_searchTree.insert(entry.getValue(), entry.getKey());
          }
          d_boxCache = null;
        }
      }
      else {
        d_searchTree.insert(obj.getBounds(), obj);
      }
      
      d_cachedBounds = null;
    }
    
    public void remove(T obj) {
      if(d_searchTree != null) {
        d_searchTree.remove(obj);
        //Below the crossover size, go back to d_boxCache
        if(d_searchTree.count() == CROSSOVER - 1) {
          d_boxCache = d_searchTree.getCachedBounds();
          d_boxCache.remove(obj);
          d_searchTree = null;
        }
      }
      else {
        d_boxCache.remove(obj);
      }
      d_cachedBounds = null;
    }
    
    /**
     * Remove-then-insert in either mode, so the stored box is refreshed from obj.getBounds().
     */
    public void update(T obj) {
      if(d_searchTree != null) {
        d_searchTree.remove(obj);
        d_searchTree.insert(obj.getBounds(), obj);
      }
      else {
        d_boxCache.remove(obj);
        d_boxCache.put(obj, obj.getBounds());
      }
      d_cachedBounds = null;
    }
    
    /**
     * Clearing always returns to map mode with an empty map.
     */
    public void clear() {
      d_boxCache = new LinkedIdentityHashMap<T, AABox>();
      d_searchTree = null;
      d_cachedBounds = null;
    }
    
    /**
     * Same results in either mode: tree mode delegates to the RTree, map mode tests each cached
     * box for a positive Containment.
     */
    public List<T> find(ITest<AABox> test) {
      List<T> result = new ArrayList<T>();
      
      if(d_searchTree != null) {
        d_searchTree.find(test, new CollResult<T, T>(result));
      }
      else {
        for(Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
          if(test.test(entry.getValue()).positive)
            result.add(entry.getKey());
        }
      }
      
      return result;
    }
    
    /**
     * Copies whichever representation is active and remaps objects through objectMap; in map mode
     * the box values are shared with the original, as in ListSearcher.
     */
    @Override
    public GeomSearcher<T> clone(Map<T, T> objectMap) {
      CrossoverSearcher<T> clone;
      try {
        clone = (CrossoverSearcher)super.clone();
      }
      catch(CloneNotSupportedException e) {
        return null;
      }
      
      if(d_boxCache != null) {
        clone.d_boxCache = new LinkedIdentityHashMap<T, AABox>(d_boxCache.size());
        for(Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
          clone.d_boxCache.put(objectMap.get(entry.getKey()), entry.getValue());
        }
      }
      else {
        clone.d_searchTree = d_searchTree.clone(objectMap);
      }
      
      if(d_cachedBounds != null)
        clone.d_cachedBounds = (AABox)d_cachedBounds.clone();
      
      return clone;
    }
    
    /**
     * Tree mode asks the tree for its box each time; map mode caches the union until the next
     * mutation.
     */
    public AABox getBounds() {
      if(d_searchTree != null) {
        return d_searchTree.getBoundingBox();
      }
      else {
        if(d_cachedBounds == null) {
          d_cachedBounds = new AABox();
          for(AABox box : d_boxCache.values()) {
            d_cachedBounds.add(box);
          }
        }
        return d_cachedBounds;
      }
    }
  }
  
  /**
   * Empties the three searchers and the main group. The element objects themselves are left
   * untouched and keep their links to one another.
   */
  public void clear() {
    d_faceSearch.clear();
    d_edgeSearch.clear();
    d_vertSearch.clear();
    d_mainGroup.clear();
  }
  
  /**
   * Returns the live collection. Adding or removing through it bypasses the searchers, so model
   * edits should go through the model's add and delete methods.
   */
  public Collection<Face> getFaces() {
    return d_mainGroup.faces;
  }
  
  public Collection<Edge> getEdges() {
    return d_mainGroup.edges;
  }
  
  public Collection<Vertex> getVerts() {
    return d_mainGroup.verts;
  }
  
  /**
   * Union of the three searchers' bounds, so it reflects the boxes recorded at each element's last
   * add or update.
   */
  public AABox getBoundingBox() {
    AABox bb = new AABox();
    bb.add(d_vertSearch.getBounds());
    bb.add(d_edgeSearch.getBounds());
    bb.add(d_faceSearch.getBounds());
    return bb;
  }
  
  /**
   * Divides edges so that their lengths
   * are <= to maxEdgeLength
   */
  public void divideEdges(double maxEdgeLength) {
    // Zero, negative, infinite or MAX_VALUE limits mean there is no limit, so no edge is split.
    if(maxEdgeLength == Double.MAX_VALUE || Double.isInfinite(maxEdgeLength) || maxEdgeLength <= 0.0)
      return;
    
    //Snapshot of the current edges, since dividing adds new ones
    Edge[] edges = d_mainGroup.edges.toArray(new Edge[d_mainGroup.edges.size()]);
    for(Edge edge : edges) {
      divideEdge(edge, maxEdgeLength);
    }
  }
  
  /**
   * Splits one edge into numDiv equal steps of its curve parameter. The length ratio is rounded up
   * unless its fractional part is within POINT_TOL of zero. Example: length 10 with a limit of 3
   * gives 3.33, rounded to 4 pieces cut at t 0.25, 0.5 and 0.75; length 9 with a limit of 3 gives
   * exactly 3 pieces.
   */
  private void divideEdge(Edge edge, double maxLength) {
    double totalLength = edge.curve.length();
    if(totalLength > maxLength) {
      double numDiv = totalLength / maxLength;
      double floor = Math.floor(numDiv);
      double rem = numDiv - floor;
      if(theUtil.gt0(rem, POINT_TOL))
        numDiv = floor + 1.0;
      else
        numDiv = floor;
      // Split points are sampled on the full original curve before addVerticesToEdge trims
      // edge.curve. The edge's group ids are read here and given to every new vertex.
      IParametric3D originalCurve = edge.curve;
      int[] groups = edge.groups;
      
      // There is one cut point fewer than the number of pieces. Example: numDiv 4 gives three cut
      // parameters and three vertices.
      double[] ts = new double[(int)numDiv - 1];
      Vertex[] verts = new Vertex[ts.length];
      for(int m = 1; m < numDiv; ++m) {
        double t = m / numDiv;
        ts[m - 1] = t;
        verts[m - 1] = addVertexToRegion(originalCurve.get(t), groups);
      }
      
      addVerticesToEdge(edge, ts, verts);
    }
  }
  
  /**
   * Each face appends triangle vertex indices to resultTris and registers its points in
   * pointIxMap. The returned point array follows the LinkedHashMap's insertion order, which must
   * agree with the indices the faces wrote.
   */
  public Triangulation triangulate(double minEdgeAngleDeg) {
    Map<Point3d, Integer> pointIxMap = new LinkedHashMap<Point3d, Integer>();
    List<Integer> resultTris = new ArrayList<Integer>();
    for(Face face : d_mainGroup.faces) {
      face.triangulate(minEdgeAngleDeg, pointIxMap, resultTris);
    }
    
    return new Triangulation(pointIxMap.keySet().toArray(new Point3d[pointIxMap.size()]),
      theUtil.toIntArray(resultTris));
  }
  
  /**
   * Adds edges to the model, merging wherever
   * possible.
   */
  public void addEdges(int groupid, Collection<? extends IParametric3D> curves) {
    // One scratch model is shared by every curve; addEdge clears it before each use, so nothing
    // from an earlier curve carries over.
    Model tempModel = new Model();
    
    for(IParametric3D curve : curves) {
      addEdge(groupid, curve, tempModel);
    }
  }
  
  /**
   * Single-curve form of addEdges, with its own scratch model.
   */
  public void addEdge(int groupid, IParametric3D curve) {
    Model tempModel = new Model();
    addEdge(groupid, curve, tempModel);
  }
  
  /**
   * Builds a two-vertex, one-edge scratch model for the curve and merges it. The merge splits the
   * new edge and any existing geometry where they meet and joins them there. Curves shorter than
   * POINT_TOL are dropped and return false.
   */
  private boolean addEdge(int groupid, IParametric3D curve, Model tempModel) {
    if(curve.length() < POINT_TOL)
      return false;
    Point3d p1 = curve.get(0.0);
    Point3d p2 = curve.get(1.0);
    
    tempModel.clear();
    Vertex v1 = tempModel.addVertexToRegion(p1, groupid);
    Vertex v2 = tempModel.addVertexToRegion(p2, groupid);
    tempModel.addEdgeToRegion(curve, v1, v2, groupid);
    
    this.merge(tempModel);
    
    return true;
  }
  
  /**
   * Copies the face's vertices, edges and loops into a scratch model, then merges it in. With no
   * groupid arguments each copy keeps its source element's groups; otherwise every copy gets
   * exactly the given ids.
   */
  public void addFace(Face face, int...groupid) {
    //Duplicate face objects
    Model tempModel = new Model();
    // Identity maps ensure that a vertex or edge used by several loops or edge uses is copied only
    // once.
    Map<Vertex, Vertex> vertMap = new IdentityHashMap<Vertex, Vertex>();
    Map<Edge, Edge> edgeMap = new IdentityHashMap<Edge, Edge>();
    for(FaceLoop loop : face.edgeLoops) {
      for(Vertex vert : loop.getVerts()) {
        if(!vertMap.containsKey(vert)) {
          int[] groups = groupid.length == 0 ? vert.groups : groupid;
          Vertex vert2 = tempModel.addVertexToRegion(vert.loc, groups);
          vertMap.put(vert, vert2);
        }
      }
    }
    
    // Edges are copied after all vertices, so both end vertices of each edge already have copies
    // to look up.
    for(FaceLoop loop : face.edgeLoops) {
      for(EdgeUse eu : loop.edges) {
        if(!edgeMap.containsKey(eu.edge)) {
          int[] groups = groupid.length == 0 ? eu.edge.groups : groupid;
          Edge edge = tempModel.addEdgeToRegion(eu.edge.curve, vertMap.get(eu.edge.v1),
            vertMap.get(eu.edge.v2), groups);
          edgeMap.put(eu.edge, edge);
        }
      }
    }
    
    // Single-vertex loops become singleVerts. Edge uses keep their orientation and are flattened
    // into one list, which addFaceToRegion splits back into loops wherever consecutive uses stop
    // connecting.
    List<Vertex> singleVertLoops = new ArrayList<Vertex>();
    List<EdgeUse> edges = new ArrayList<EdgeUse>();
    for(FaceLoop loop : face.edgeLoops) {
      if(loop.vert != null)
        singleVertLoops.add(vertMap.get(loop.vert));
      for(EdgeUse eu : loop.edges) {
        Edge edge = edgeMap.get(eu.edge);
        edges.add(new EdgeUse(edge, eu.orient));
      }
    }
    
    // The face copies the source plane as it is and takes its groups under the same rule as the
    // vertices and edges.
    int[] groups = groupid.length == 0 ? face.groups : groupid;
    tempModel.addFaceToRegion(face.plane, edges, singleVertLoops, groups);
    
    this.merge(tempModel);
  }
  
  /**
   * Removes the face from its searcher and from the main group. Dangling checks run only after
   * clearConnections, so this face no longer counts as a connection of its loop vertices and
   * edges.
   */
  public void deleteFace(Face face, boolean deleteDanglingEdges, boolean deleteDanglingVerts) {
    updateFaceSearch(face, SEARCHACTION_REMOVE);
    
    face.clearConnections();
    d_mainGroup.faces.remove(face);
    
    if(deleteDanglingEdges || deleteDanglingVerts) {
      for(FaceLoop loop : face.edgeLoops) {
        // A single-vertex loop has no edges, so once its vertex is deleted the rest of the loop
        // body is skipped.
        if(loop.vert != null && deleteDanglingVerts) {
          if(!loop.vert.isConnected()) {
            deleteVertex(loop.vert);
            continue;
          }
        }
        
        for(EdgeUse eu : loop.edges) {
          if(deleteDanglingEdges && !eu.edge.isConnected()) {
            deleteEdge(eu.edge, deleteDanglingVerts);
          }
        }
      }
    }
  }
  
  /**
   * Precondition: no face still uses the edge. After unlinking it, each end vertex left with no
   * connection is deleted when deleteDanglingVerts is set.
   */
  public void deleteEdge(Edge edge, boolean deleteDanglingVerts) {
    assert(edge.faces.isEmpty());
    updateEdgeSearch(edge, SEARCHACTION_REMOVE);
    
    edge.clearConnections();
    d_mainGroup.edges.remove(edge);
    
    if(deleteDanglingVerts) {
      if(!edge.v1.isConnected()) {
        deleteVertex(edge.v1);
      }
      
      if(!edge.v2.isConnected()) {
        deleteVertex(edge.v2);
      }
    }
  }
  
  /**
   * Precondition: the vertex has no edges and sits in no face as an isolated vertex; only the
   * searcher and main group entries are removed.
   */
  public void deleteVertex(Vertex vert) {
    assert(vert.edges.isEmpty() && vert.face == null);
    
    updateVertexSearch(vert, SEARCHACTION_REMOVE);
    d_mainGroup.verts.remove(vert);
  }
  
  /**
   * If points form a triangle or a planar convex polygon, the face is
   * built directly from line edges.  Concave polygons are added
   * through addFace.
   */
  public boolean addPolygonFace(int groupid, Plane3d plane, Point3d...points) {
    //Delete duplicate points
    points = Util3D.deleteDupPoints(CURVE_TOL, true, points);
    
    //Need at least three points
    if(points.length < 3) {
      // Fewer than three distinct points cannot bound an area, so nothing is added.
      return false;
    }
    
    //Check for three collinear points
    if(points.length == 3) {
      // The triangle is rejected when the third point lies near the line through the first two.
      // The squared distance is compared directly with POINT_TOL, so the effective distance limit
      // is about 1e-3.
      Vector3d dir1 = Util3D.vector(points[0], points[1]);
      double distSq = Inter3D.distSqToNearestPtOnLine(points[0], dir1, points[2]);
      if(distSq < POINT_TOL)
        return false;
      
      // The triangle is built in a scratch model with edges in point order, all used forward. The
      // caller's point order therefore sets the loop orientation that addFaceToRegion requires:
      // counterclockwise for an outer loop.
      Model tempMod = new Model();
      Vertex v1 = tempMod.addVertexToRegion(points[0], groupid);
      Vertex v2 = tempMod.addVertexToRegion(points[1], groupid);
      Vertex v3 = tempMod.addVertexToRegion(points[2], groupid);
      
      Edge e1 = tempMod.addEdgeToRegion(new LineSeg3D(points[0], points[1]), v1, v2, groupid);
      Edge e2 = tempMod.addEdgeToRegion(new LineSeg3D(points[1], points[2]), v2, v3, groupid);
      Edge e3 = tempMod.addEdgeToRegion(new LineSeg3D(points[2], points[0]), v3, v1, groupid);
      
      EdgeUse eu1 = new EdgeUse(e1, true);
      EdgeUse eu2 = new EdgeUse(e2, true);
      EdgeUse eu3 = new EdgeUse(e3, true);
      // Passes false for recalcInternalEdges, since a loop of three distinct edges has no edge
      // used twice.
      tempMod.addFaceToRegion(plane, Arrays.asList(eu1, eu2, eu3),
        Collections.<Vertex>emptyList(), false, groupid);
      
      this.merge(tempMod);
      return true;
    }
    
    //Convex polygon: build the face directly
    if(Util3D.isConvex(POINT_TOL, points)) {
      Model tempMod = new Model();
      //Add all vertices
      Vertex[] verts = new Vertex[points.length];
      for(int m = 0; m < points.length; ++m) {
        verts[m] = tempMod.addVertexToRegion(points[m], groupid);
      }
      
      //Add all the segments lines
      List<EdgeUse> eus = new ArrayList<EdgeUse>(points.length);
      for(int m = 0; m < points.length; ++m) {
        // n wraps to 0 on the last point, which closes the polygon back to its first vertex.
        int n = (m + 1) % points.length;
        Point3d p1 = points[m];
        Point3d p2 = points[n];
        Vertex v1 = verts[m];
        Vertex v2 = verts[n];
        Edge edge = tempMod.addEdgeToRegion(new LineSeg3D(p1, p2), v1, v2, groupid);
        eus.add(new EdgeUse(edge, true));
      }
      
      // Uses of the edges are in point order, so the loop orientation again follows the caller's
      // point order.
      tempMod.addFaceToRegion(plane, eus, Collections.<Vertex>emptyList(), false, groupid);
      this.merge(tempMod);
      return true;
    }
    
    //It's a concave shape, thus need to
    //do fitting of the shape into an
    //AA Box
    return addFace(groupid, plane, NmtUtil.toCurves(points));
  }
  
  /**
   * Builds a scratch model holding a rectangular frame around the outline in the plane, merges the
   * boundary curves into it so the frame face is split along them, then ranks the resulting faces
   * by adjacency depth from the frame. Faces at odd depth lie inside the outline and are copied
   * into this model. Returns false when the outline has no width or no height in the plane, or
   * when no inside face turns up.
   */
  public boolean addFace(int groupid, Plane3d plane, Collection<? extends IParametric3D> boundary) {
    //Step One: Transform the points into plane space
    Matrix4d wpXform = Util.getWorldToLocalXform(plane);
    
    //Step Two: Compute and expand the AABounds
    AABox bb = new AABox();
    // Bounds use only each curve's end points, mapped into plane-local coordinates where x and y
    // span the plane.
    for(IParametric3D parm : boundary) {
      bb.add(Util3D.xform(wpXform, parm.get(0.0)));
      bb.add(Util3D.xform(wpXform, parm.get(1.0)));
    }
    // An outline that collapses to a line or a point in the plane cannot enclose an area.
    if(bb.getMinX() >= bb.getMaxX() || bb.getMinY() >= bb.getMaxY()) {
      return false;
    }
    // The frame extends half the outline's width and height beyond it on each side. Example: a
    // local extent of 4 by 2 grows by 2 and 1 on each side, giving an 8 by 4 frame.
    double width = bb.getMaxX() - bb.getMinX();
    double height = bb.getMaxY() - bb.getMinY();
    //Step Three: Expand the AABox to create new edges
    //using the plane
    bb.set(new Point3d(bb.getMinX() - (width * 0.5), bb.getMinY() - (height * 0.5), 0.0),
      new Point3d(bb.getMaxX() + (width * 0.5), bb.getMaxY() + (height * 0.5), 0.0));
    // Frame corners are built in local coordinates and mapped back to world space through the
    // plane's local-to-world transform.
    Matrix4d pwXform = Util.getLocalToWorldXform(plane);
    // Corners are listed counterclockwise in local x and y, so the four edges used forward form a
    // valid outer loop.
    Point3d[] aaLocalBoundaryPoints = new Point3d[] {
      Util3D.xformEq(pwXform, new Point3d(bb.getMinX(), bb.getMinY(), 0.0)),
      Util3D.xformEq(pwXform, new Point3d(bb.getMaxX(), bb.getMinY(), 0.0)),
      Util3D.xformEq(pwXform, new Point3d(bb.getMaxX(), bb.getMaxY(), 0.0)),
      Util3D.xformEq(pwXform, new Point3d(bb.getMinX(), bb.getMaxY(), 0.0)),
    };
    
    // The frame's group id always differs from groupid: MAX_VALUE when groupid is 0, otherwise 0.
    // Edges carrying only outerid can then be recognized as pure frame edges.
    int outerid = (groupid == 0) ? Integer.MAX_VALUE : 0;
    
    //Step Four: Create the AA model and add the edges
    Model tempModel = new Model();
    // Frame vertices are tagged only with outerid.
    Vertex[] aaLocalBoundaryVerts = new Vertex[4];
    for(int m = 0; m < 4; ++m) {
      aaLocalBoundaryVerts[m] = tempModel.addVertexToRegion(aaLocalBoundaryPoints[m], outerid);
    }
    
    List<EdgeUse> aaLocalBoundaryEdges = new ArrayList<EdgeUse>(4);
    // Edge m joins corner m to corner m+1, with the last edge wrapping back to corner 0.
    for(int m = 0; m < 4; ++m) {
      Vertex v1 = aaLocalBoundaryVerts[m];
      Vertex v2 = aaLocalBoundaryVerts[(m + 1) % 4];
      LineSeg3D curve = new LineSeg3D(v1.loc, v2.loc);
      Edge edge = tempModel.addEdgeToRegion(curve, v1, v2, outerid);
      aaLocalBoundaryEdges.add(new EdgeUse(edge, true));
    }
    // The frame face is the single region that the boundary curves will split.
    tempModel.addFaceToRegion(plane, aaLocalBoundaryEdges, Collections.<Vertex>emptyList(), outerid);
    
    //Step Five: Add the edges to the AA model
    tempModel.addEdges(groupid, boundary);
    
    //Step Six: Find the outer face through an edge that only belongs
    //to the outer boundary
    Face outerFace = null;
    // A frame edge that only ever carried outerid lies on the outermost region, so its single face
    // is taken as the starting face for classification.
    for(Edge edge : tempModel.getEdges()) {
      // The merge adds groupid to frame edges that coincide with a boundary curve, so those edges
      // fail this test and are passed over.
      if(edge.groups.length == 1 && edge.groups[0] == outerid) {
        if(!edge.faces.isEmpty()) {
          assert(edge.faces.size() == 1);
          outerFace = edge.faces.get(0);
          break;
        }
      }
    }

    //Step Seven: Classify the faces
    Map<Face, Integer> faceClasses = classifyFaces(tempModel, outerFace);
    
    //Step Eight: Take the occupied faces and add them to the image
    boolean faceFound = false;
    // Level parity decides inside or outside; the frame face has level 0 and is even.
    for(Map.Entry<Face, Integer> entry : faceClasses.entrySet()) {
      // The level counts face-to-face steps from the frame face. Faces meet only along boundary
      // curves, so an odd level means an odd number of boundary crossings, that is, inside the
      // outline.
      if(entry.getValue() % 2 != 0) {
        addFace(entry.getKey(), groupid);
        faceFound = true;
      }
    }
    
    return faceFound;
  }
  
  /**
   * Breadth-first walk over faces that share an edge, starting at outerFace with level 0. working
   * holds the current level and neighbors the next; when working empties the two stacks swap and
   * level rises. A face keeps the level of its first pop, which is its smallest. Example: frame 0,
   * a ring inside it 1, a hole inside the ring 2.
   */
  private static Map<Face, Integer> classifyFaces(Model model, Face outerFace) {
    Map<Face, Integer> faceClassMap = new IdentityHashMap<Face, Integer>();
    Stack<Face> neighbors = new Stack<Face>();
    Stack<Face> working = new Stack<Face>();
    working.push(outerFace);
    
    // The level advances only when a whole layer has been processed, so faces found from one layer
    // all get the next level.
    int level = 0;
    while(!working.isEmpty()) {
      Face face = working.pop();
      if(!faceClassMap.containsKey(face)) {
        faceClassMap.put(face, level);
        for(FaceLoop loop : face.edgeLoops) {
          for(EdgeUse eu : loop.edges) {
            for(Face adjFace : eu.edge.faces) {
              // A face can be pushed twice from different neighbours in one layer; the containsKey
              // check at pop time ignores the repeat.
              if(adjFace == face || faceClassMap.containsKey(adjFace))
                continue;
              
              neighbors.push(adjFace);
            }
          }
        }
      }
      
      // Swapping instead of copying reuses the emptied stack for the layer after next.
      if(working.isEmpty()) {
        level++;
        Stack<Face> temp = working;
        working = neighbors;
        neighbors = temp;
      }
    }
    
    return faceClassMap;
  }
  
  /**
   * Tries midpoints between each curve's start point and each curve's parameter midpoint,
   * returning the first that is off the loop and inside it, or null if none qualifies.
   */
  private static Point3d findPointInLoop(Plane3d plane, List<IParametric3D> loop) {
    for(IParametric3D curve1 : loop) {
      Point3d p1 = curve1.get(0.0);
      
      for(IParametric3D curve2 : loop) {
        Point3d p2 = curve2.get(0.5);
        
        Point3d mid = Util3D.getMidPoint(p1, p2);
        if(!pointOnLoop(mid, loop) && pointInLoop(loop, plane, mid))
          return mid;
      }
    }
    
    return null;
  }
  
  /**
   * Tries midpoints between one edge's start and another edge's parameter midpoint. A candidate is
   * rejected if it coincides with either sample point, lies on the face boundary, or falls outside
   * the face; returns null if every pair fails.
   */
  public Point3d findPointInFace(Face face) {
    List<EdgeUse> edges = face.getEdges();
    for(int m = 0; m < edges.size(); ++m) {
      Point3d p1 = edges.get(m).edge.curve.get(0.0);
      
      for(int n = 0; n < edges.size(); ++n) {
        if(m == n)
          continue;
        
        Point3d p2 = edges.get(n).edge.curve.get(0.5);
        
        Point3d mid = Util3D.getMidPoint(p1, p2);
        // The coincidence checks drop degenerate pairs, for example when the midpoint of a
        // neighbouring edge lies at this edge's start.
        if(!compare(mid, p1) && !compare(mid, p2) && !pointOnBoundary(mid, face)
            && pointInFace(face, mid) != null) {
          return mid;
        }
      }
    }
    
    return null;
  }
  
  /**
   * Returns the list of segments connected to the point
   */
  private static List<IParametric3D> getSegs(Map<Point3d, List<IParametric3D>> map, Point3d p) {
    // Get-or-create: an absent key gets a new empty list stored in the map, so the caller can
    // append directly.
    List<IParametric3D> segs = map.get(p);
    if(segs == null) {
      segs = new ArrayList<IParametric3D>();
      map.put(p, segs);
    }
    return segs;
  }
  
  /**
   * Sets the object's groups and registers it in the main group. Searchers are not touched here;
   * the add methods update them right after.
   */
  private void addToGroups(AModelObj obj, int...groupIds) {
    obj.addGroups(groupIds);
    d_mainGroup.add(obj);
  }
  
  /**
   * Shorthand for collecting faces, edges and vertices of the group.
   */
  public Group getGroup(int id) {
    return getGroup(id, true, true, true);
  }
  
  /**
   * Builds a new ArrayList-backed Group by scanning every element, so the cost is linear in model
   * size and the result is a snapshot, not a live view.
   */
  public Group getGroup(int id, boolean faces, boolean edges, boolean verts) {
    Group group = new Group(id, ArrayList.class);
    
    if(faces) {
      for(Face face : d_mainGroup.faces) {
        if(face.partOfGroup(id))
          group.faces.add(face);
      }
    }
    
    if(edges) {
      for(Edge edge : d_mainGroup.edges) {
        if(edge.partOfGroup(id))
          group.edges.add(edge);
      }
    }
    
    if(verts) {
      for(Vertex vert : d_mainGroup.verts) {
        if(vert.partOfGroup(id))
          group.verts.add(vert);
      }
    }
    
    return group;
  }
  
  //Returns the edges in order that they were added
  private Edge[] addVerticesToEdge(Edge edge, double[] t, Vertex[] verts) {
    // The t values must increase within (0,1) on the original curve. Each split keeps the original
    // edge as the head piece and returns the tail, which is split next.
    assert(t.length == verts.length);
    Edge[] newEdges = new Edge[verts.length];
    // prevt is where the remaining tail starts on the original curve.
    double prevt = 0.0;
    Edge prevEdge = edge;
    for(int m = 0; m < t.length; m++) {
      double currt = t[m];
      Vertex currVert = verts[m];
      
      // Rescales a parameter on the original curve into the tail that is left. Example: cuts at
      // 0.25 and 0.5; after the first split the tail spans 0.25 to 1, so 0.5 becomes (0.5 - 0.25)
      // / 0.75 = 1/3.
      double modt = (currt - prevt) / (1.0 - prevt);
      
      newEdges[m] = addVertexToEdge(prevEdge, modt, currVert);
      prevEdge = newEdges[m];
      
      prevt = currt;
    }
    
    return newEdges;
  }
  
  /**
   * Adds a vertex to an edge. The curve
   * remains the same.
   */
  private Edge addVertexToEdge(Edge edge, double t, Vertex vert) {
    //Split the curve at t
    Vertex oldVert = edge.v2;
    
    // Both halves trim the same parent curve, so the pieces follow the original curve exactly
    // between 0 and t and between t and 1.
    IParametric3D subCurve1 = new TrimmedCurve3D(edge.curve, 0.0, t);
    IParametric3D subCurve2 = new TrimmedCurve3D(edge.curve, t, 1.0);
    
    //Update the old edge with new infrastructure
    edge.curve = subCurve1;
    // The old edge now ends at vert, so oldVert drops it and vert gains it; its stored search box
    // is refreshed because the curve got shorter.
    edge.v2 = vert;
    oldVert.edges.remove(edge);
    vert.addEdge(edge);
    updateEdgeSearch(edge, SEARCHACTION_UPDATE);
    
    //Update the new edge
    Edge newEdge = addEdgeToRegion(subCurve2, vert, oldVert, edge.groups);
    newEdge.faces.addAll(edge.faces);
    vert.addEdge(newEdge);
    
    //Connect the new edge to all faces
    for(Face face : edge.faces) {
      // Internal status is read before the loops change and copied to the new edge afterwards.
      boolean internal = face.isInternalEdge(edge);
      for(FaceLoop loop : face.edgeLoops) {
        // Within each loop the new use sits next to the old one so the loop stays connected. A
        // forward use is followed by the tail piece. A reversed use travels from oldVert to vert
        // first, so the tail's use takes its slot and the old use moves after it. The iterator
        // then sits past both, so neither is visited again.
        ListIterator<EdgeUse> euit = loop.edges.listIterator();
        while(euit.hasNext()) {
          EdgeUse use = euit.next();
          if(use.edge == edge) {
            EdgeUse newUse = new EdgeUse(newEdge, use.orient);
            if(!use.orient) {
              euit.set(newUse);
              euit.add(use);
            }
            else {
              euit.add(newUse);
            }
          }
        }
      }
      
      if(internal)
        face.addInternalEdge(newEdge);
      
      // A failed isValid check is only reported on stderr; the split stays in place.
      if(!face.isValid())
        System.err.println("0a Invalid face orient");
    }
    
    return newEdge;
  }
  
  /**
   * Removes a vertex shared by exactly two edges,
   * replacing the two edges with one.
   * If they are connected to faces,
   * the two edges are replaced in the faces too.
   * @param sharedVert the vertex to remove
   * @return false if the vertex isn't shared by exactly two edges
   */
  public boolean removeVertexFromEdges(Vertex sharedVert) {
    // Anything other than exactly two edges at the vertex is left unchanged.
    if(sharedVert.edges.size() != 2)
      return false;
    
    Edge edge1 = sharedVert.edges.get(0);
    Edge edge2 = sharedVert.edges.get(1);
    
    // v1 and v2 are the far ends of the two edges, taken whichever way each edge runs.
    Vertex v1 = (sharedVert == edge1.v1) ? edge1.v2 : edge1.v1;
    Vertex v2 = (sharedVert == edge2.v1) ? edge2.v2 : edge2.v1;
    
    //Straight edge between the two outer vertices
    IParametric3D mergedCurve = new LineSeg3D(v1.loc, v2.loc);
    
    // The merged edge is a straight segment between the far ends, whatever shape the originals
    // had, and it carries the combined group ids of both edges.
    Edge newEdge = addEdgeToRegion(mergedCurve, v1, v2,
      NmtUtil.mergeGroupIds(edge1.groups, edge2.groups));
    
    // Both edges must be on the same faces; each such face gets the merged edge in place of the
    // pair.
    if(!edge1.faces.isEmpty()) {
      assert(!edge2.faces.isEmpty());
      for(Face face : edge1.faces) {
        boolean internal = face.isInternalEdge(edge1);
        assert(internal == face.isInternalEdge(edge2));
        
        if(internal) {
          face.removeInternalEdge(edge1);
          face.removeInternalEdge(edge2);
        }
        
        for(FaceLoop loop : face.edgeLoops) {
          // Looks for the two uses as neighbours, including the wrap-around pair formed by the
          // last and first use.
          for(int m = 0; m < loop.edges.size(); m++) {
            int ix1 = m;
            int ix2 = (m + 1) % loop.edges.size();

            EdgeUse eu1 = loop.edges.get(ix1);
            EdgeUse eu2 = loop.edges.get(ix2);
            if((eu1.edge == edge1 && eu2.edge == edge2) ||
                (eu1.edge == edge2 && eu2.edge == edge1)) {
              // orient is true when the pair starts at v1, so the new use runs from v1 to v2 in
              // the same direction the pair did.
              boolean orient = (eu1.v1() == v1);
              EdgeUse neweu = new EdgeUse(newEdge, orient);

              //Delete in an order which guarantees that the next
              //index is not disturbed.  This way we can change
              //the iteration order
              if(ix2 > ix1) {
                loop.edges.remove(ix2);
                loop.edges.remove(ix1);
                loop.edges.add(ix1, neweu);
              }
              else {
                // This branch handles only the wrap pair (last, first). Removing both shifts
                // everything left by one, so the merged use goes at index ix1 - 1, the new end of
                // the list.
                loop.edges.remove(ix1);
                loop.edges.remove(ix2);
                loop.edges.add(ix1 - 1, neweu);
              }
            }
          }
        }
        
        // The face is added to newEdge.faces directly rather than through buildConnections.
        newEdge.faces.add(face);
        if(internal)
          face.addInternalEdge(newEdge);
        if(!face.isValid())
          System.err.println("0x29384f Invalid face");
      }
    }
    //Ensure the edges are unconnected so that they can be deleted
    edge1.faces.clear();
    // With their face lists emptied, both old edges pass the precondition of deleteEdge; their
    // vertices are kept.
    edge2.faces.clear();
    deleteEdge(edge1, false);
    deleteEdge(edge2, false);
    
    // The shared vertex now has no edges and is deleted last.
    deleteVertex(sharedVert);
    
    return true;
  }
  
  /**
   * Adds vert to the face as an isolated single-vertex loop and records the face on the vertex.
   * The vertex must already be in the model's group and searcher.
   */
  private void addVertexToFace(Face face, Vertex vert) {
    FaceLoop loop = new FaceLoop();
    loop.vert = vert;
    vert.face = face;
    face.edgeLoops.add(loop);
  }
  
  /**
   * Verts must not be conntected to any edges
   */
  public void removeVertexFromFace(Vertex vert) {
    // Only the first loop holding vert is removed; the vertex is then unlinked from the face and
    // deleted from the model.
    assert(vert.edges.isEmpty() && vert.face != null);
    for(int m = 0; m < vert.face.edgeLoops.size(); m++) {
      if(vert.face.edgeLoops.get(m).vert == vert) {
        vert.face.edgeLoops.remove(m);
        break;
      }
    }
    
    vert.face = null;
    deleteVertex(vert);
  }
  
  /**
   * Performs the topological addition of the vertex and other relevant objects.
   */
  private Vertex addVertexToRegion(Point3d loc, int...groupid) {
    // The new vertex takes the given location object as it is and gets the given groups, a
    // main-group entry and a searcher entry.
    Vertex vert = new Vertex(loc);
    addToGroups(vert, groupid);
    updateVertexSearch(vert, SEARCHACTION_ADD);
    
    return vert;
  }
  
  /**
   * Inserts edge into face at the positions found by findInsertPos. There are four cases: both
   * ends are isolated vertices; one end is isolated; the ends lie on two different loops; or both
   * ends lie on the same loop. Only the last can divide the face, and it returns the new face;
   * every other case returns null.
   */
  private Face addEdgeToFace(Face face, Edge edge, FaceEdgeInsert v1Insert, FaceEdgeInsert v2Insert) {
    edge.addFace(face);
    
    FaceLoop v1Loop = v1Insert.loop;
    int v1ix = v1Insert.edgeIx;
    FaceLoop v2Loop = v2Insert.loop;
    int v2ix = v2Insert.edgeIx;
    
    Face newFace = null;
    
    // Two isolated vertices: their loops are replaced by one loop that runs along the edge and
    // back, and the edge is marked internal because the face lies on both sides of it.
    if(v1Loop.vert != null && v2Loop.vert != null) {
      v1Loop.removeFace(face);
      v2Loop.removeFace(face);
      face.edgeLoops.remove(v1Loop);
      face.edgeLoops.remove(v2Loop);
      
      FaceLoop newLoop = new FaceLoop();
      
      newLoop.edges.add(new EdgeUse(edge, true));
      newLoop.edges.add(new EdgeUse(edge, false));
      face.edgeLoops.add(newLoop);
      face.addInternalEdge(edge);
      if(!face.isValid())
        System.err.println("0 Invalid face orient");
    }
    else if(v1Loop.vert != null) {
      // v1 isolated: at v2's slot the loop walks the edge backward to v1 and forward again,
      // forming a spur that the face borders on both sides.
      v1Loop.removeFace(face);
      face.edgeLoops.remove(v1Loop);
      ListIterator<EdgeUse> it = v2Loop.edges.listIterator(v2ix);
      it.add(new EdgeUse(edge, false));
      it.add(new EdgeUse(edge, true));
      face.addInternalEdge(edge);
      if(!face.isValid())
        System.err.println("4 Invalid face orient");
    }
    else if(v2Loop.vert != null) {
      // v2 isolated: at v1's slot the loop walks forward to v2 and back, the mirror of the case
      // above.
      v2Loop.removeFace(face);
      face.edgeLoops.remove(v2Loop);
      ListIterator<EdgeUse> it = v1Loop.edges.listIterator(v1ix);
      it.add(new EdgeUse(edge, true));
      it.add(new EdgeUse(edge, false));
      face.addInternalEdge(edge);
      if(!face.isValid())
        System.err.println("5 Invalid face orient");
    }
    else if(v1Loop != v2Loop) {
      // Two loops: starting at v1's slot, the loop walks the edge to v2, goes once round v2's loop
      // from its slot, and returns along the reversed edge, merging both loops into v1's loop.
      ListIterator<EdgeUse> itv1 = v1Loop.edges.listIterator(v1ix);
      // A slot equal to the list size means after the last use, the same place as index 0 in a
      // cyclic loop, so the iterator starts from the front.
      ListIterator<EdgeUse> itv2 = (v2ix == v2Loop.edges.size()) ?
        v2Loop.edges.listIterator() : v2Loop.edges.listIterator(v2ix);

      itv1.add(new EdgeUse(edge, true));
      // Copies exactly size() uses, wrapping the v2 iterator back to the start when it runs off
      // the end.
      for(int m = 0; m < v2Loop.edges.size(); m++) {
        EdgeUse nextUse = itv2.next();
        itv1.add(nextUse);
        if(!itv2.hasNext())
          itv2 = v2Loop.edges.listIterator();
      }
      itv1.add(new EdgeUse(edge, false));

      // If v2's loop was the outer loop, the merged loop takes index 0 so the outer loop stays
      // first.
      if(v2Loop == face.outerLoop()) {
        face.edgeLoops.remove(v1Loop);
        face.edgeLoops.set(0, v1Loop);
      }
      else
        face.edgeLoops.remove(v2Loop);

      face.addInternalEdge(edge);
      if(!face.isValid())
        System.err.println("1 Invalid face orient");
    }
    else {
      // Links are cleared before loops are rearranged and rebuilt by buildConnections below.
      face.clearConnections();
      
      FaceLoop origloop = v1Loop;
      // Outer status is recorded before origloop is replaced.
      boolean outer = origloop == face.outerLoop();
      
      // Slots equal to the size wrap to 0, so the stopping checks on nextIndex below can be
      // reached.
      if(v2ix == origloop.edges.size())
        v2ix = 0;
      if(v1ix == origloop.edges.size())
        v1ix = 0;
      
      //Split the loop in two at the insertion points.
      //newLoop1 stays with the original face, newLoop2 becomes the new face.
      
      ListIterator<EdgeUse> itv2 = origloop.edges.listIterator(v2ix);
      // Runs along the edge and then from v2's slot round to v1's slot; this part stays with the
      // face unless the swap below applies.
      List<EdgeUse> newLoop1 = new ArrayList<EdgeUse>();
      newLoop1.add(new EdgeUse(edge, true));
      while(itv2.nextIndex() != v1ix) {
        newLoop1.add(itv2.next());
        if(!itv2.hasNext())
          itv2 = origloop.edges.listIterator();
      }

      //The other side of the loop, starting with the reversed edge
      ListIterator<EdgeUse> itv1 = origloop.edges.listIterator(v1ix);
      // Runs back along the reversed edge and then from v1's slot round to v2's slot; this part
      // becomes the new face unless swapped.
      List<EdgeUse> newLoop2 = new ArrayList<EdgeUse>();
      newLoop2.add(new EdgeUse(edge, false));
      while(itv1.nextIndex() != v2ix) {
        newLoop2.add(itv1.next());
        if(!itv1.hasNext())
          itv1 = origloop.edges.listIterator();
      }
      
      // When splitting an inner loop, the two parts are swapped unless getFaceOrient reports 2 for
      // newLoop1, so that the part the face keeps meets that test.
      if(!outer) {
        int orient = NmtUtil.getFaceOrient(newLoop1, face.plane);
        if(orient != 2) {
          //Swap the loops
          List<EdgeUse> temp = newLoop2;
          newLoop2 = newLoop1;
          newLoop1 = temp;
        }
      }

      // The kept part replaces origloop: at index 0 if it was outer, otherwise appended after the
      // existing loops.
      FaceLoop origReplLoop = new FaceLoop();
      origReplLoop.edges.addAll(newLoop1);
      face.edgeLoops.remove(origloop);
      if(outer)
        face.edgeLoops.add(0, origReplLoop);
      else
        face.edgeLoops.add(origReplLoop);
      
      //Add the face
      newFace = addFaceToRegion(face.plane, newLoop2, Collections.<Vertex>emptyList(), true,
        face.groups);
      
      //Iterate through all the inners and see which ones
      //are contained by the new face, and move them
      //over.
      FaceLoop[] loops = face.edgeLoops.toArray(new FaceLoop[face.edgeLoops.size()]);
      //Accumulate in separate list so we don't
      //get a CMOD exception
      List<FaceLoop> moveLoops = new ArrayList<FaceLoop>(loops.length);
      // Each other loop is checked through one representative vertex; loops whose vertex lies in
      // newFace move to it.
      for(FaceLoop loop : loops) {
        if(loop == origReplLoop)
          continue;
        
        Vertex loopVert = findVertex(loop);
        // pointInFace needs newFace's bounds and edges already in place, which addFaceToRegion has
        // just done.
        if(pointInFace(newFace, loopVert.loc) != null) {
          moveLoops.add(loop);
        }
      }
      
      if(!moveLoops.isEmpty()) {
        for(FaceLoop moveLoop : moveLoops) {
          face.edgeLoops.remove(moveLoop);
          newFace.edgeLoops.add(moveLoop);
          moveLoop.addFace(newFace);
        }
      }
      
      //Internal edges are going to be all wrong
      //so recalculate them
      face.buildConnections();
      // Edges now bordering both faces are no longer internal to face; edges found only on newFace
      // move to newFace's internal set.
      for(Edge iedge : new ArrayList<Edge>(face.getInternalEdges())) {
        boolean f1 = iedge.faces.contains(face);
        boolean f2 = iedge.faces.contains(newFace);
        if(f1 && f2) {
          face.removeInternalEdge(iedge);
        }
        else if(f2) {
          face.removeInternalEdge(iedge);
          newFace.addInternalEdge(iedge);
        }
      }
      
      // Only splitting the outer loop changes this face's extent, so only then are its bounds and
      // search entry refreshed; newFace was indexed when it was created.
      if(outer) {
        face.invalidateBounds();
        updateFaceSearch(face, SEARCHACTION_UPDATE);
      }
      
      if(!face.isValid())
        System.err.println("2 Invalid face orient");
      if(!newFace.isValid())
        System.err.println("3 Invalid face orient");
    }
    
    return newFace;
  }
  
  /**
   * A loop's representative vertex: the isolated vertex, or the start of its first use. Empty edge
   * loops are not allowed.
   */
  private static Vertex findVertex(FaceLoop loop) {
    if(loop.vert != null)
      return loop.vert;
    else {
      assert(!loop.edges.isEmpty());
      return loop.edges.get(0).v1();
    }
  }
  
  /**
   * If edge is only connected to two faces, it will create one new face
   * from the remaining edges
   * Only works if it connects two faces and if
   * merged face is planar
   */
  public boolean removeEdgeFromFaces(Edge sharedEdge) {
    // Works only when the edge borders exactly two faces; otherwise nothing changes.
    if(sharedEdge.faces.size() != 2)
      return false;
    
    //Find the position of the shared edge in each face
    Face face1 = sharedEdge.faces.get(0);
    Face face2 = sharedEdge.faces.get(1);
    
    // del1 and del2 give the loop and index of the shared edge's first use in each face.
    FaceEdgeInsert del1 = findFaceEdgeDeletion(face1, sharedEdge);
    if(del1 == null)
      return false;
    FaceEdgeInsert del2 = findFaceEdgeDeletion(face2, sharedEdge);
    if(del2 == null)
      return false;
    
    assert(!face1.isInternalEdge(sharedEdge) && !face2.isInternalEdge(sharedEdge));
    // Links are cleared up front and rebuilt after the merged loop is in place.
    face1.clearConnections();
    face2.clearConnections();
    
    //Swap the roles so that the edge is always on the outer
    //loop of face2
    if(face2.outerLoop() != del2.loop) {
      assert(face1.outerLoop() == del1.loop);
      
      FaceEdgeInsert temp = del2;
      del2 = del1;
      del1 = temp;
      
      Face tempf = face1;
      face1 = face2;
      face2 = tempf;
    }
    // After any swap, face2 holds the edge on its outer loop, and face1 may hold it on its outer
    // loop or on a hole.
    boolean outer1 = face1.outerLoop() == del1.loop;
    boolean outer2 = face2.outerLoop() == del2.loop;
    assert(outer2);
    
    //Order the edges of the face
    ListIterator<EdgeUse> euit1 = del1.loop.edges.listIterator(del1.edgeIx);
    // euit1 is left just past the shared use in face1's loop, wrapping to the start when that use
    // is last.
    EdgeUse eu1 = euit1.next();
    if(!euit1.hasNext())
      euit1 = del1.loop.edges.listIterator();
    
    ListIterator<EdgeUse> euit2 = del2.loop.edges.listIterator(del2.edgeIx);
    EdgeUse eu2 = euit2.next();
    List<EdgeUse> newLoop = new ArrayList<EdgeUse>(del1.loop.edges.size() + del2.loop.edges.size() - 2);
    
    // Different orientations mean the two faces run the same way across the edge, so face2's loop
    // is walked forward from just past the shared use; otherwise it is walked backward with every
    // use reversed.
    boolean sameDir = eu1.orient != eu2.orient;
    if(sameDir) {
      if(!euit2.hasNext())
        euit2 = del2.loop.edges.listIterator();
      while(euit2.nextIndex() != del2.edgeIx) {
        newLoop.add(euit2.next());
        if(!euit2.hasNext())
          euit2 = del2.loop.edges.listIterator();
      }
    }
    else {
      // Steps back over the shared use first, so the backward walk starts at the use just before
      // it.
      euit2.previous();
      if(!euit2.hasPrevious())
        euit2 = del2.loop.edges.listIterator(del2.loop.edges.size());
      while(euit2.previousIndex() != del2.edgeIx) {
        newLoop.add(euit2.previous().reverse());
        if(!euit2.hasPrevious())
          euit2 = del2.loop.edges.listIterator(del2.loop.edges.size());
      }
    }
    
    // Then face1's loop is walked from just past the shared use round to it, closing the merged
    // loop.
    while(euit1.nextIndex() != del1.edgeIx) {
      newLoop.add(euit1.next());
      if(!euit1.hasNext())
        euit1 = del1.loop.edges.listIterator();
    }
    
    // The merged loop replaces face1's loop in place if that loop was outer, otherwise it is
    // appended as a hole.
    FaceLoop newFaceLoop = new FaceLoop();
    newFaceLoop.edges.addAll(newLoop);
    if(outer1)
      face1.edgeLoops.set(0, newFaceLoop);
    else {
      face1.edgeLoops.remove(del1.loop);
      face1.edgeLoops.add(newFaceLoop);
    }
    
    // face2's holes, every loop after index 0, move to face1.
    for(int m = 1; m < face2.edgeLoops.size(); m++)
      face1.edgeLoops.add(face2.edgeLoops.get(m));
    
    // face1 also takes face2's groups.
    face1.addGroups(face2.groups);
    // face2 is deleted without deleting any edge or vertex, since those now belong to face1.
    deleteFace(face2, false, false);
    
    // The edge's face list is emptied by hand so that deleteEdge's precondition holds.
    sharedEdge.faces.clear();
    deleteEdge(sharedEdge, false);
    
    // Internal edges, links, bounds and the search entry are all recomputed because face1's
    // outline changed.
    face1.recalcInternalEdges();
    face1.buildConnections();
    face1.invalidateBounds();
    updateFaceSearch(face1, SEARCHACTION_UPDATE);
    
    return true;
  }
  
  /**
   * Removes an edge whose two uses lie in one loop of its only face. If the uses meet at both ends
   * the edge was the whole loop and leaves two isolated vertices; if they meet at neither end the
   * loop splits into two; if they meet at one end the edge was a spur and leaves one isolated
   * vertex plus the rest of the loop.
   */
  public boolean removeEdgeFromFace(Edge edge) {
    assert(edge.faces.size() == 1);
    Face face = edge.faces.get(0);
    
    //Find the loop holding both uses of the edge
    FaceLoop loop = null;
    int ix1 = -1;
    int ix2 = -1;
    // Finds the first loop holding two uses of the edge and their indices, ix1 before ix2.
    for(FaceLoop floop : face.edgeLoops) {
      for(int m = 0; m < floop.edges.size(); m++) {
        if(floop.edges.get(m).edge != edge)
          continue;
        
        loop = floop;
        if(ix1 == -1) {
          ix1 = m;
        }
        else {
          ix2 = m;
          break;
        }
      }
      if(loop != null)
        break;
    }
    
    // Returns false unless both uses were found in the same loop.
    if(loop == null || ix1 == -1 || ix2 == -1)
      return false;
    
    assert(face.isInternalEdge(edge));
    // Links are cleared now and rebuilt by buildConnections after the loops are rewritten.
    face.clearConnections();
    EdgeUse eu1 = loop.edges.get(ix1);
    
    // v1Shared: the use after ix2 is ix1 with wrap-around, so the two uses meet at eu1's start;
    // v2Shared is the same check at eu1's end. Example: a loop of size 2 with ix1 0 and ix2 1
    // makes both true.
    boolean v1Shared = ((ix2 + 1) % loop.edges.size()) == ix1;
    boolean v2Shared = ((ix1 + 1) % loop.edges.size()) == ix2;
    
    FaceLoop loop1 = new FaceLoop();
    FaceLoop loop2 = new FaceLoop();
    // The edge alone formed the loop, so each end becomes an isolated-vertex loop.
    if(v1Shared && v2Shared) {
      loop1.vert = eu1.v1();
      loop2.vert = eu1.v2();
      
      //Need to delete the original vertex, so it
      //can't be the outer loop
      assert(loop != face.outerLoop());
      face.edgeLoops.remove(loop);
      face.edgeLoops.add(loop1);
      face.edgeLoops.add(loop2);
    }
    else if(v1Shared == false && v2Shared == false) {
      // The uses strictly between ix1 and ix2 form one loop and the uses strictly between ix2 and
      // ix1 form the other, both walked with wrap-around.
      for(int m = (ix1 + 1) % loop.edges.size(); m != ix2; m = (m + 1) % loop.edges.size()) {
        loop1.edges.add(loop.edges.get(m));
      }
      
      for(int m = (ix2 + 1) % loop.edges.size(); m != ix1; m = (m + 1) % loop.edges.size()) {
        loop2.edges.add(loop.edges.get(m));
      }
      
      //Make sure the correct loop gets switched to an outer
      if(loop == face.outerLoop()) {
        //loop1 is the outer if it is open and has
        //orientation 1, otherwise loop2 is
        boolean loop1Outer = false;
        // An open loop1 is never made the outer loop.
        if(loop1.isOpen())
          loop1Outer = NmtUtil.getFaceOrient(loop1.edges, face.plane) == 1;
        
        if(loop1Outer) {
          face.edgeLoops.set(0, loop1);
          face.edgeLoops.add(loop2);
        }
        else {
          face.edgeLoops.set(0, loop2);
          face.edgeLoops.add(loop1);
        }
      }
      else {
        // Splitting a hole yields two holes, both appended.
        face.edgeLoops.remove(loop);
        face.edgeLoops.add(loop1);
        face.edgeLoops.add(loop2);
      }
    }
    else {
      // Spur case: i1 is the index of the use that starts at the shared vertex, so the walk from
      // i1+1 to i2 collects every other use of the loop.
      int i1, i2;
      if(v1Shared) {
        loop1.vert = eu1.v1();
        i1 = ix1;
        i2 = ix2;
      }
      else {
        loop1.vert = eu1.v2();
        i1 = ix2;
        i2 = ix1;
      }
      
      // The remaining loop keeps the position of the old one: index 0 if it was outer, else it is
      // appended; the isolated vertex loop is appended last.
      for(int m = (i1 + 1) % loop.edges.size(); m != i2; m = (m + 1) % loop.edges.size()) {
        loop2.edges.add(loop.edges.get(m));
      }
      
      if(loop == face.outerLoop())
        face.edgeLoops.set(0, loop2);
      else {
        face.edgeLoops.remove(loop);
        face.edgeLoops.add(loop2);
      }
      face.edgeLoops.add(loop1);
    }
    
    // faces is cleared and then rebuilt from the face's loops. If no loop still uses the edge it
    // gets no face back and is deleted.
    edge.faces.clear();
    face.buildConnections();
    
    if(edge.faces.isEmpty()) {
      deleteEdge(edge, false);
      face.removeInternalEdge(edge);
    }
    
    if(!face.isValid())
      System.err.println("0x923984 invalid face");
    
    return true;
  }
  
  /**
   * Returns the loop and index of the first use of edge in the face, or null if the face does not
   * use it.
   */
  private static FaceEdgeInsert findFaceEdgeDeletion(Face face, Edge edge) {
    for(FaceLoop loop : face.edgeLoops) {
      for(int m = 0; m < loop.edges.size(); ++m) {
        EdgeUse eu = loop.edges.get(m);
        if(eu.edge == edge)
          return new FaceEdgeInsert(loop, m);
      }
    }
    
    return null;
  }
  
  /**
   * A loop and an index in its edges list. For an insertion the index is where new uses go and may
   * equal the list size, meaning after the last use; for a deletion it is the use's own index.
   */
  private static class FaceEdgeInsert {
    public FaceLoop loop;
    public int edgeIx;
    
    
    public FaceEdgeInsert() {

    }
    
    public FaceEdgeInsert(FaceLoop loop, int edgeIx) {
      this.loop = loop;
      this.edgeIx = edgeIx;
    }
  }
  
  /**
   * Returns both end positions, or null if either end has no valid slot in the face.
   */
  private static FaceEdgeInsert[] findInsertPos(Face face, Vertex v1, Vertex v2, IParametric3D curve) {
    //Find the insert position at each end
    FaceEdgeInsert insert1 = findInsertPos(face, v1, curve, true);
    if(insert1 == null)
      return null;
    FaceEdgeInsert insert2 = findInsertPos(face, v2, curve, false);
    if(insert2 == null)
      return null;
    
    return new FaceEdgeInsert[] { insert1, insert2 };
  }
  
  /**
   * Finds where a new curve leaving vert fits into the face. An isolated-vertex loop at vert is
   * returned with index 0. Otherwise, among uses ending at vert, the one whose reversed end
   * tangent makes the smallest 0-to-2π angle to the new direction about the face normal is chosen,
   * and the slot just after it is used. Returns null if vert ends no use, or if the use after that
   * slot leaves at a smaller angle than the chosen one.
   */
  private static FaceEdgeInsert findInsertPos(Face face, Vertex vert, IParametric3D curve, boolean curveOrient) {
    FaceEdgeInsert insert = new FaceEdgeInsert();
    for(FaceLoop loop : face.edgeLoops) {
      // Isolated vertices are matched by identity, so index 0 is a placeholder; addEdgeToFace
      // removes such loops instead of inserting into them.
      if(loop.vert == vert) {
        insert.loop = loop;
        insert.edgeIx = 0;
        return insert;
      }
    }
    
    // Angles are measured about the face normal, so the result depends on the plane's orientation.
    Vector3d normal = face.plane.getNormal();
    double minAngle = Double.MAX_VALUE;
    
    Vector3d newDir;
    // At the far end the curve arrives at vert, so its end tangent is negated to point away from
    // vert like the near-end direction.
    if(curveOrient) {
      newDir = curve.getTangent(0.0);
    }
    else {
      newDir = curve.getTangent(1.0);
      newDir.negate();
    }
    
    // Single-vertex loops were handled above and have no uses, so they are skipped.
    for(FaceLoop loop : face.edgeLoops) {
      if(loop.vert != null)
        continue;
      
      ListIterator<EdgeUse> it = loop.edges.listIterator();
      while(it.hasNext()) {
        EdgeUse eu = it.next();
        // Only uses that arrive at vert are candidates; their reversed end tangents point back
        // along the arriving edge.
        if(eu.v2() == vert) {
          Vector3d edgeDir = eu.curve().getTangent(1.0);
          edgeDir.negate();
          
          double angle = Util3D.angle0To2PI(newDir, edgeDir, normal);
          
          if(angle < minAngle) {
            minAngle = angle;
            insert.loop = loop;
            insert.edgeIx = it.nextIndex();
          }
        }
      }
    }
    
    // No use arrived at vert, so the vertex is not on this face's boundary.
    if(insert.loop == null)
      return null;
    
    //Check curveDir vs. endpoint for final orientation
    EdgeUse eu = (insert.edgeIx == insert.loop.edges.size()) ?
      insert.loop.edges.get(0) : insert.loop.edges.get(insert.edgeIx);
    // Compares the new direction with the outgoing tangent of the use in the chosen slot; a
    // smaller angle than minAngle makes the position invalid.
    double angle = Util3D.angle0To2PI(newDir, eu.getTangent(0.0), normal);
    if(angle < minAngle) {
      return null;
    }
    
    return insert;
  }
  
  /**
   * Creates the edge, tags its groups, adds it to the main group, links it and indexes it. Both
   * end vertices must already be in this model.
   */
  private Edge addEdgeToRegion(IParametric3D curve, Vertex v1, Vertex v2, int...groupid) {
    Edge edge = new Edge(v1, v2, curve);
    addToGroups(edge, groupid);
    edge.buildConnections();
    updateEdgeSearch(edge, SEARCHACTION_ADD);
    return edge;
  }
  
  /**
   * Edgeuse list must be clockwise orientation for inners,
   * counterclockwise orientation for outers.
   */
  private Face addFaceToRegion(Plane3d plane, List<EdgeUse> edges, List<Vertex> singleVerts, int...groupid) {
    // Defaults recalcInternalEdges to true.
    return addFaceToRegion(plane, edges, singleVerts, true, groupid);
  }
  
  /**
   * Edgeuse list must be clockwise orientation for inners,
   * counterclockwise orientation for outers.
   */
  private Face addFaceToRegion(Plane3d plane, List<EdgeUse> edges, List<Vertex> singleVerts,
      boolean recalcInternalEdges, int...groupid) {
    // edges is one flat list: a new loop starts wherever a use's start vertex is not the previous
    // use's end vertex. Example: a→b, b→c, c→a, d→e, e→d gives loops [a→b, b→c, c→a] and [d→e,
    // e→d]. The first loop becomes index 0, the slot the rest of this class treats as the outer
    // loop, and single vertices are appended as their own loops.
    List<FaceLoop> loops = new ArrayList<FaceLoop>();
    
    assert(!edges.isEmpty());
    //Split the list into loops wherever consecutive
    //edge uses don't connect
    FaceLoop currLoop = new FaceLoop();
    // edges must not be empty; the first use seeds the first loop.
    EdgeUse prevEdge = edges.get(0);
    currLoop.edges.add(prevEdge);
    for(int m = 1; m < edges.size(); m++) {
      EdgeUse currEdge = edges.get(m);
      if(currEdge.v1() != prevEdge.v2()) {
        //This loop is done, and push it
        loops.add(currLoop);
        currLoop = new FaceLoop();
      }
      currLoop.edges.add(currEdge);
      prevEdge = currEdge;
    }
    
    loops.add(currLoop);
    
    // Isolated vertex loops come after all edge loops.
    for(Vertex vert : singleVerts) {
      FaceLoop loop = new FaceLoop();
      loop.vert = vert;
      loops.add(loop);
    }
    
    // The face is built, tagged, linked and indexed in that order, so its bounds exist before it
    // is added to the searcher.
    Face face = new Face(plane, loops, recalcInternalEdges);
    addToGroups(face, groupid);
    face.buildConnections();
    updateFaceSearch(face, SEARCHACTION_ADD);
    
    return face;
  }
  
  /**
   * Updates the vertex search structure
   * @param updateAction SEARCHACTION_ADD, etc.
   */
  public void updateVertexSearch(Vertex vert, int updateAction) {
    // Public so that code moving a vertex outside this class can keep the searcher in step.
    updateSearch(d_vertSearch, vert, updateAction);
  }
  
  public void updateEdgeSearch(Edge edge, int updateAction) {
    updateSearch(d_edgeSearch, edge, updateAction);
  }
  
  public void updateFaceSearch(Face face, int updateAction) {
    updateSearch(d_faceSearch, face, updateAction);
  }
  
  /**
   * Routes an action code to the searcher; unknown codes do nothing.
   */
  private <T extends AModelObj> void updateSearch(GeomSearcher<T> searcher,
      T obj, int updateAction) {
    switch(updateAction) {
    case SEARCHACTION_ADD: searcher.add(obj); break;

    case SEARCHACTION_UPDATE: searcher.update(obj); break;

    case SEARCHACTION_REMOVE: searcher.remove(obj); break;

    default: 
    }
  }
  
  /**
   * Box searches go through AABoxTest with POINT_TOL tolerance; the ITest forms pass the test
   * through as it is.
   */
  public List<Vertex> findVerts(AABox searchBox) {
    return find(d_vertSearch, searchBox);
  }
  
  public List<Vertex> findVerts(ITest<AABox> test) {
    return find(d_vertSearch, test);
  }
  
  public List<Edge> findEdges(AABox searchBox) {
    return find(d_edgeSearch, searchBox);
  }
  
  public List<Edge> findEdge(ITest<AABox> test) {
    return find(d_edgeSearch, test);
  }
  
  public List<Face> findFaces(AABox searchBox) {
    return find(d_faceSearch, searchBox);
  }
  
  public List<Face> findFaces(ITest<AABox> test) {
    return find(d_faceSearch, test);
  }
  
  /**
   * Wraps the box in an AABoxTest with POINT_TOL as its tolerance.
   */
  private static <T extends AModelObj> List<T> find(GeomSearcher<T> searcher, AABox searchBox) {
    return searcher.find(new AABoxTest(searchBox, POINT_TOL));
  }
  
  private static <T extends AModelObj> List<T> find(GeomSearcher<T> searcher, ITest<AABox> test) {
    return searcher.find(test);
  }
  
  /**
   * Of the faces whose boxes contain loc, returns the one whose projection of loc is nearest, or
   * null if loc projects into none of them.
   */
  public Face findFace(Point3d loc) {
    Face closestFace = null;
    double closestDist = Double.MAX_VALUE;
    // A degenerate box at loc is the search key.
    for(Face face : findFaces(new AABox(loc, loc))) {
      Point3d p = pointInFace(face, loc);
      if(p != null) {
        double dist = p.distanceSquared(loc);
        if(dist < closestDist) {
          closestFace = face;
          closestDist = dist;
        }
      }
    }
    
    return closestFace;
  }
  
  /**
   * Merges model into this one, always folding the side with fewer elements into the larger. When
   * model is larger, this model is merged into it and the two then swap searchers and main groups,
   * so this ends up holding the merged result. Example: this 10 elements, model 3 merges model in
   * directly. Either way both models can have elements split during the merge.
   */
  public void merge(Model model) {
    int elcount1 = d_mainGroup.verts.size() + d_mainGroup.edges.size() + d_mainGroup.faces.size();
    int elcount2 = model.d_mainGroup.verts.size() + model.d_mainGroup.edges.size() + model.d_mainGroup.faces.size();
    // Counts all vertices, edges and faces on each side; on a tie model is merged into this model.
    if(elcount2 > elcount1) {
      model.forceMerge(this);
      // Raw type, since one temporary is reused for all three element kinds.
      GeomSearcher temp;
      temp = d_edgeSearch; d_edgeSearch = model.d_edgeSearch; model.d_edgeSearch = temp;
      temp = d_faceSearch; d_faceSearch = model.d_faceSearch; model.d_faceSearch = temp;
      temp = d_vertSearch; d_vertSearch = model.d_vertSearch; model.d_vertSearch = temp;
      Group gtemp;
      // After the swap, model holds this model's former group, possibly with split elements.
      gtemp = d_mainGroup; d_mainGroup = model.d_mainGroup; model.d_mainGroup = gtemp;
    }
    else {
      forceMerge(model);
    }
  }
  
  /**
   * Pairs each element of model with a mate in this model and adds what has no mate. The m2 maps
   * start with every model element mapped to null, meaning unmatched; passes fill in mates, and
   * split pieces are added unmatched so later passes handle them. Order matters: every model
   * vertex has a mate after vv, ve, vf and vr, which ee and the edge copying rely on, and edges
   * are matched before faces.
   */
  public void forceMerge(Model model) {
    Map<Vertex, Vertex> m1Verts = new LinkedIdentityHashMap<Vertex, Vertex>();
    Map<Vertex, Vertex> m2Verts = new LinkedIdentityHashMap<Vertex, Vertex>();
    Map<Edge, Edge> m1Edges = new LinkedIdentityHashMap<Edge, Edge>();
    Map<Edge, Edge> m2Edges = new LinkedIdentityHashMap<Edge, Edge>();
    Map<Face, Face> m2Faces = new LinkedIdentityHashMap<Face, Face>();
    
    // Entries are created in the main group's iteration order, which the passes then follow.
    for(Vertex vert : model.d_mainGroup.verts)
      setMate(m2Verts, vert, (Vertex)null);
    for(Edge edge : model.d_mainGroup.edges)
      setMate(m2Edges, edge, (Edge)null);
    for(Face face : model.d_mainGroup.faces)
      setMate(m2Faces, face, (Face)null);
    
    // Shared work stacks; each pass empties them before the next begins.
    Stack<Edge> edgeStack = new Stack<Edge>();
    Stack<Face> faceStack = new Stack<Face>();
    
    // Vertex passes: coincident vertices, vertices on edges, vertices inside faces, then copies of
    // the rest.
    vv(this, model, m1Verts, m2Verts);
    ve(this, model, m1Verts, m2Verts, m1Edges, m2Edges);
    vf(this, model, m1Verts, m2Verts, m2Faces);
    vr(this, model, m1Verts, m2Verts);
    
    // Edge passes: coincident or crossing edges, edges in or through faces, then copies of the
    // rest.
    ee(this, model, edgeStack, m1Verts, m2Verts, m1Edges, m2Edges);
    ef(this, model, edgeStack, faceStack, m1Verts, m2Verts, m1Edges, m2Edges, m2Faces);
    er(this, model, m2Verts, m2Edges);
    
    // Face passes: equivalent or intersecting faces, then copies of the rest.
    ff(this, model, faceStack, m1Verts, m2Verts, m1Edges, m2Edges, m2Faces);
    fr(this, model, m2Verts, m2Edges, m2Faces);
  }
  
  /**
   * Records a mate in one direction only, used for unmatched entries and one-sided results.
   */
  private static <T> void setMate(Map<T, T> map, T v1, T v2) {
    map.put(v1, v2);
  }
  
  /**
   * Records the pairing in both maps so either side can find its mate.
   */
  private static <T> void setMates(Map<T, T> map1, Map<T, T> map2, T v1, T v2) {
    map1.put(v1, v2);
    map2.put(v2, v1);
  }
  
  /**
   * Null means either unmatched or not in the map at all.
   */
  private static <T> T getMate(Map<T, T> map, T v) {
    return map.get(v);
  }
  
  private void debugFindVert(Point3d p, int debugid) {
  }
  
  /**
   * Mates each model2 vertex with a model1 vertex within POINT_TOL, and each takes the other's
   * groups.
   */
  private static void vv(Model model1, Model model2,
      Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts) {
    for(Iterator<Vertex> it = m2Verts.keySet().iterator(); it.hasNext(); ) {
      Vertex vert2 = it.next();
      // findVertex returns the nearest vertex only if it is closer than POINT_TOL.
      Vertex vert1 = model1.findVertex(vert2.loc);
      if(vert1 != null) {
        setMates(m1Verts, m2Verts, vert1, vert2);
        
        vert1.addGroups(vert2.groups);
        vert2.addGroups(vert1.groups);
      }
    }
  }
  
  /**
   * First, unmatched model1 vertices near a model2 edge split the nearest model2 edge within
   * POINT_TOL, creating a mated vertex there. Then unmatched model2 vertices split the nearest
   * model1 edge the same way. New tail edges are recorded as unmatched so the edge passes examine
   * them.
   */
  private static void ve(Model model1, Model model2,
      Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts,
      Map<Edge, Edge> m1Edges, Map<Edge, Edge> m2Edges) {
    //Find all the closest vertices for edges
    Set<Vertex> nearV1s = new LinkedIdentityHashSet<Vertex>();
    // Only model1 vertices inside some model2 edge's box are candidates.
    for(Edge edge2 : m2Edges.keySet()) {
      for(Vertex vert1 : model1.findVerts(edge2.getBounds())) {
        // get returns null both for unmatched vertices and for vertices never put in the map, so
        // both kinds qualify.
        if(m1Verts.get(vert1) == null) {
          nearV1s.add(vert1);
        }
      }
    }
    
    // Each candidate is tested against model2 edges near its own box.
    for(Vertex vert1 : nearV1s) {
      double closestT = 0.0;
      Point3d closestPoint = null;
      Edge closestEdge = null;
      // Starts at POINT_TOL so only edges at most that far away qualify; because of the <= test, a
      // later edge at equal distance replaces an earlier one.
      double closestDist = POINT_TOL;
      for(Edge edge2 : model2.findEdges(vert1.getBounds())) {
        double nearestT = edge2.curve.getClosestT(vert1.loc);
        Point3d pOnCurve = edge2.curve.get(nearestT);
        double dist = pOnCurve.distance(vert1.loc);
        if(dist <= closestDist) {
          closestDist = dist;
          closestEdge = edge2;
          closestPoint = pOnCurve;
          closestT = nearestT;
        }
      }
      
      // The model1 vertex takes the combined groups too, so both sides of the pair carry the same
      // ids.
      if(closestEdge != null) {
        model2.debugFindVert(closestPoint, 600116);
        int[] mergedGroupIds = NmtUtil.mergeGroupIds(vert1.groups, closestEdge.groups);
        vert1.groups = mergedGroupIds;
        // The new vertex is placed at the nearest point on the curve, not at vert1's location.
        Vertex newVert = model2.addVertexToRegion(closestPoint, mergedGroupIds);
        Edge newEdge = model2.addVertexToEdge(closestEdge, closestT, newVert);
        setMates(m1Verts, m2Verts, vert1, newVert);
        setMate(m2Edges, newEdge, (Edge)null);
      }
    }
    
    //Find closest to vertices for edges
    //Vertex -> Edge
    for(Map.Entry<Vertex, Vertex> entry : m2Verts.entrySet()) {
      // Skips vertices already mated by vv or by the loop above.
      if(entry.getValue() != null)
        continue;
      Vertex vert2 = entry.getKey();
      
      double closestT = 0.0;
      Point3d closestPoint = null;
      Edge closestEdge = null;
      double closestDist = POINT_TOL;
      // The same search with the roles swapped: model1 edges near an unmatched model2 vertex.
      for(Edge edge1 : model1.findEdges(vert2.getBounds())) {
        double nearestT = edge1.curve.getClosestT(vert2.loc);
        Point3d pOnCurve = edge1.curve.get(nearestT);
        double dist = pOnCurve.distance(vert2.loc);
        if(dist <= closestDist) {
          closestDist = dist;
          closestEdge = edge1;
          closestPoint = pOnCurve;
          closestT = nearestT;
        }
      }
      
      // The tail piece of the split model1 edge is recorded in m1Edges as unmatched.
      if(closestEdge != null) {
        model1.debugFindVert(closestPoint, 593789949);
        int[] mergedGroupIds = NmtUtil.mergeGroupIds(vert2.groups, closestEdge.groups);
        vert2.groups = mergedGroupIds;
        Vertex newVert = model1.addVertexToRegion(closestPoint, mergedGroupIds);
        Edge newEdge = model1.addVertexToEdge(closestEdge, closestT, newVert);
        setMates(m1Verts, m2Verts, newVert, vert2);
        setMate(m1Edges, newEdge, (Edge)null);
      }
    }
  }
  
  /**
   * First, unmatched model1 vertices near model2 faces get a mated isolated vertex at their
   * projection into the nearest containing face. Then unmatched model2 vertices get the same
   * treatment in model1 faces.
   */
  private static void vf(Model model1, Model model2,
      Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts,
      Map<Face, Face> m2Faces) {
    //Find closest to faces for vertices
    //Vertex -> Face
    Map<Vertex, List<Face>> nearV1Faces = new LinkedIdentityHashMap<Vertex, List<Face>>();
    // Groups each candidate model1 vertex with every model2 face whose box contains it.
    for(Iterator<Face> it = m2Faces.keySet().iterator(); it.hasNext(); ) {
      Face face2 = it.next();
      for(Vertex vert1 : model1.findVerts(face2.getBounds())) {
        if(m1Verts.get(vert1) != null)
          continue;
        
        List<Face> faces = nearV1Faces.get(vert1);
        if(faces == null) {
          faces = new ArrayList<Face>(2);
          nearV1Faces.put(vert1, faces);
        }
        
        faces.add(face2);
      }
    }
    
    //Create a vertex in the closest model2 face for each model1 vertex
    for(Map.Entry<Vertex, List<Face>> entry : nearV1Faces.entrySet()) {
      // The nearest face is judged by the distance from the vertex to its projection into the
      // face.
      Vertex vert1 = entry.getKey();
      List<Face> nearFaces2 = entry.getValue();
      
      // Faces whose outline does not contain the projection are skipped.
      double closestDist = Double.MAX_VALUE;
      Point3d closestPointInFace = null;
      Face closestFace = null;
      for(Face face2 : nearFaces2) {
        Point3d pInFace = model2.pointInFace(face2, vert1.loc);
        if(pInFace != null) {
          double dist = pInFace.distance(vert1.loc);
          if(dist < closestDist) {
            closestDist = dist;
            closestPointInFace = pInFace;
            closestFace = face2;
          }
        }
      }
      
      // Only vertices that project into some face get a partner here; the rest are left for vr.
      if(closestFace != null) {
        model2.debugFindVert(closestPointInFace, 153352767);
        int[] mergedGroupIds = NmtUtil.mergeGroupIds(vert1.groups, closestFace.groups);
        vert1.groups = mergedGroupIds;
        Vertex newVert = model2.addVertexToRegion(closestPointInFace, mergedGroupIds);
        model2.addVertexToFace(closestFace, newVert);
        setMates(m1Verts, m2Verts, vert1, newVert);
      }
    }
    
    //Create a vertex for each face in model1
    //Vertex -> Face, but in model 1.
    for(Map.Entry<Vertex, Vertex> entry : m2Verts.entrySet()) {
      // Skips vertices mated by vv, ve or the loop above.
      if(entry.getValue() != null)
        continue;
      Vertex vert2 = entry.getKey();
      
      double closestDist = Double.MAX_VALUE;
      Point3d closestPointInFace = null;
      Face closestFace = null;
      // model1 faces near the vertex are found through the face searcher.
      for(Face face1 : model1.findFaces(vert2.getBounds())) {
        Point3d pInFace = model1.pointInFace(face1, vert2.loc);
        if(pInFace != null) {
          double dist = pInFace.distance(vert2.loc);
          if(dist < closestDist) {
            closestDist = dist;
            closestPointInFace = pInFace;
            closestFace = face1;
          }
        }
      }
      
      // The new model1 vertex is created before vert2 takes the combined groups, but both end up
      // with the same array.
      if(closestFace != null) {
        model1.debugFindVert(closestPointInFace, 35882234);
        int[] mergedGroupIds = NmtUtil.mergeGroupIds(vert2.groups, closestFace.groups);
        Vertex newVert = model1.addVertexToRegion(closestPointInFace, mergedGroupIds);
        vert2.groups = mergedGroupIds;
        model1.addVertexToFace(closestFace, newVert);
        setMates(m1Verts, m2Verts, newVert, vert2);
      }
    }
  }
  
  /**
   * Copies each model2 vertex still unmatched into model1, so after this pass every model2 vertex
   * has a mate.
   */
  private static void vr(Model model1, Model model2,
      Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts) {
    // Entries added during earlier passes are already mated, so only original unmatched vertices
    // reach the copy.
    for(Map.Entry<Vertex, Vertex> entry : m2Verts.entrySet()) {
      if(entry.getValue() != null)
        continue;
      
      Vertex vert2 = entry.getKey();
      model1.debugFindVert(vert2.loc, 215290);
      // The copy is placed at the same location with the same groups.
      Vertex newVert = model1.addVertexToRegion(vert2.loc, vert2.groups);
      setMates(m1Verts, m2Verts, newVert, vert2);
    }
  }
  
  /**
   * Each unmatched model2 edge is checked against nearby model1 edges. One whose end vertices are
   * mated to its ends is its mate. Otherwise the first crossing strictly inside both edges splits
   * both at the crossing with a mated pair of new vertices, and both halves of the model2 edge are
   * pushed to be checked again.
   */
  private static void ee(Model model1, Model model2,
      Stack<Edge> edgeStack,
      Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts,
      Map<Edge, Edge> m1Edges, Map<Edge, Edge> m2Edges) {
    // Unmatched edges include tails created by ve.
    for(Map.Entry<Edge, Edge> entry : m2Edges.entrySet()) {
      if(entry.getValue() != null)
        continue;
      
      edgeStack.push(entry.getKey());
    }
    // The stack grows as splits push halves back, and the loop ends only when no pushed edge
    // splits again.
    while(!edgeStack.isEmpty()) {
      Edge edge2 = edgeStack.pop();
      // Candidates come from model1's edge searcher around edge2's box.
      List<Edge> nearEdges = model1.findEdges(edge2.getBounds());
      boolean equivFound = false;
      for(Edge edge1 : nearEdges) {
        // compare matches by mated end vertices only, in either direction; curve shapes are not
        // compared.
        if(compare(edge1, edge2, m1Verts)) {
          edge1.addGroups(edge2.groups);
          edge2.addGroups(edge1.groups);
          
          setMates(m1Edges, m2Edges, edge1, edge2);
          equivFound = true;
          break;
        }
      }
      
      // With no equivalent edge, a crossing is looked for.
      if(!equivFound) {
        //Find close by edges that intersect
        for(Edge edge1 : nearEdges) {
          // Both curves are treated as straight segments between their end points; isect[0] is the
          // parameter on edge1 and isect[1] the parameter on edge2.
          double[] isect = isect(edge1.curve, edge2.curve);
          if(isect != null && isect.length > 0) {
            Point3d isect1 = edge1.curve.get(isect[0]);
            Point3d isect2 = edge2.curve.get(isect[1]);
            // Crossings within POINT_TOL of any end point are skipped, so only interior crossings
            // split edges.
            if(!compare(isect1, edge1.curve.get(0.0)) && !compare(isect1, edge1.curve.get(1.0))
                && !compare(isect2, edge2.curve.get(0.0)) && !compare(isect2, edge2.curve.get(1.0))) {
              //Create a new vertex, with an edge, and so on
              int[] mergedGroupIds = NmtUtil.mergeGroupIds(edge1.groups, edge2.groups);
              // The split points in each model use that model's own curve parameter, so the two
              // new vertices can differ by up to the tolerance.
              model1.debugFindVert(isect1, 65167);
              Vertex v1 = model1.addVertexToRegion(isect1, mergedGroupIds);
              Edge ne1 = model1.addVertexToEdge(edge1, isect[0], v1);
              model2.debugFindVert(isect2, 63485);
              Vertex v2 = model2.addVertexToRegion(isect2, mergedGroupIds);
              Edge ne2 = model2.addVertexToEdge(edge2, isect[1], v2);
              // The two new vertices are mated, and both tails start out unmatched.
              setMates(m1Verts, m2Verts, v1, v2);
              setMate(m1Edges, ne1, (Edge)null);
              setMate(m2Edges, ne2, (Edge)null);
              //Recheck both halves of the split edge
              edgeStack.push(edge2);
              // edge2 is now the head piece and ne2 the tail, and both are checked again on later
              // pops.
              edgeStack.push(ne2);
              
              // Only the first crossing is handled per pop; any further ones are found when the
              // pieces are popped again.
              break;
            }
          }
        }
      }
    }
  }
  
  /**
   * Two halves: model1 edges against model2 faces, then model2 edges against model1 faces. An edge
   * lying in a face's plane with both ends mated is copied into the face through addEdgeToFace,
   * which may split the face. An edge crossing the plane at an interior point inside the face gets
   * a vertex there, mirrored as an isolated vertex in the face.
   */
  private static void ef(Model model1, Model model2,
      Stack<Edge> edgeStack, Stack<Face> faceStack,
      Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts,
      Map<Edge, Edge> m1Edges, Map<Edge, Edge> m2Edges,
      Map<Face, Face> m2Faces) {
    // Every model2 face is processed, matched or not.
    for(Iterator<Face> it = m2Faces.keySet().iterator(); it.hasNext(); )
      faceStack.push(it.next());
    // Split faces are pushed back, so pieces created by addEdgeToFace are processed too.
    while(!faceStack.isEmpty()) {
      Face face2 = faceStack.pop();
      for(Edge edge1 : model1.findEdges(face2.getBounds())) {
        // model1 edges already mated are skipped.
        if(m1Edges.get(edge1) != null)
          continue;
        
        // The test only checks that the curve's start, middle and end lie on the face's plane;
        // whether the edge fits inside the outline is left to findInsertPos.
        if(curveOnSurface(edge1.curve, face2)) {
          Vertex vh = getMate(m1Verts, edge1.v1);
          Vertex vt = getMate(m1Verts, edge1.v2);
          // Both end vertices need mates in model2 to anchor the copied edge.
          if(vh == null || vt == null)
            continue;
          
          // A null result means the edge does not fit the face at one of its ends, so it is
          // skipped.
          FaceEdgeInsert[] inserts = findInsertPos(face2, vh, vt, edge1.curve);
          if(inserts == null)
            continue;
          
          // edge1 takes the combined groups too, so both copies of the edge carry the same ids.
          int[] mergedGroupIds = NmtUtil.mergeGroupIds(edge1.groups, face2.groups);
          edge1.groups = mergedGroupIds;
          // The model2 copy reuses edge1's curve object.
          Edge newEdge = model2.addEdgeToRegion(edge1.curve, vh, vt, mergedGroupIds);
          // A non-null result is the face split off by the new edge.
          Face newFace = model2.addEdgeToFace(face2, newEdge, inserts[0], inserts[1]);
          setMates(m1Edges, m2Edges, edge1, newEdge);
          
          // The split-off face is unmatched, so it is recorded as such and pushed for further
          // processing.
          if(newFace != null) {
            setMate(m2Faces, newFace, (Face)null);
            faceStack.push(newFace);
          }
        }
        else {
          // A plane crossing inside face2, at most one for an edge that does not lie in the plane.
          double[] isects = model2.isect(edge1.curve, face2);
          if(isects != null && isects.length > 0) {
            Point3d cp1 = edge1.curve.get(0.0);
            Point3d cp2 = edge1.curve.get(1.0);
            assert(isects.length == 1);
            for(double isect : isects) {
              Point3d isectLoc = edge1.curve.get(isect);
              // Crossings at an end of the curve are left to the vertex passes.
              if(compare(isectLoc, cp1) || compare(isectLoc, cp2)) {
                //Intersections at the curve end points don't count
                continue;
              }
              
              // The new vertices in both models carry the edge's and the face's combined groups.
              int[] mergedGroupIds = NmtUtil.mergeGroupIds(edge1.groups, face2.groups);

              //Add the same vertex at the same location to both places
              model1.debugFindVert(isectLoc, 2751);
              // The model1 edge is split at the crossing, and its tail is recorded as unmatched.
              Vertex nv1 = model1.addVertexToRegion(isectLoc, mergedGroupIds);
              Edge ne1 = model1.addVertexToEdge(edge1, isect, nv1);
              model2.debugFindVert(isectLoc, 403279);
              Vertex nv2 = model2.addVertexToRegion(isectLoc, mergedGroupIds);
              // The model2 side gets an isolated vertex in the face at the same location.
              model2.addVertexToFace(face2, nv2);
              setMates(m1Verts, m2Verts, nv1, nv2);
              setMate(m1Edges, ne1, (Edge)null);
            }
          }
        }
      }
    }
    
    // Second half: every still-unmatched model2 edge, including tails created in this pass.
    for(Map.Entry<Edge, Edge> entry : m2Edges.entrySet()) {
      if(entry.getValue() != null)
        continue;
      
      edgeStack.push(entry.getKey());
    }
    // Pushed tails are re-examined against model1 faces.
    while(!edgeStack.isEmpty()) {
      Edge edge2 = edgeStack.pop();
      for(Face face1 : model1.findFaces(edge2.getBounds())) {
        // Same planar test as the first half, with the roles of the models swapped.
        if(curveOnSurface(edge2.curve, face1)) {
          Vertex vh = getMate(m2Verts, edge2.v1);
          Vertex vt = getMate(m2Verts, edge2.v2);
          // A missing mate is reported on stderr and the face is skipped.
          if(vh == null || vt == null) {
            System.err.println("2 Missing a vertex mate for " + edge2);
            continue;
          }
          
          // The copied edge must fit the face at both ends, or this face is skipped.
          FaceEdgeInsert[] inserts = findInsertPos(face1, vh, vt, edge2.curve);
          if(inserts == null)
            continue;
          
          int[] mergedGroupIds = NmtUtil.mergeGroupIds(edge2.groups, face1.groups);
          edge2.groups = mergedGroupIds;
          // The model1 copy reuses edge2's curve and, once added, may split face1.
          Edge newEdge = model1.addEdgeToRegion(edge2.curve, vh, vt, mergedGroupIds);
          model1.addEdgeToFace(face1, newEdge, inserts[0], inserts[1]);
          
          //Only the edges are mated here, not the faces
          setMates(m1Edges, m2Edges, newEdge, edge2);
          // After one face accepts the edge the search stops, so a model2 edge is copied into at
          // most one model1 face here.
          break;
        }
        else {
          // A plane crossing inside face1 splits the model2 edge and adds an isolated vertex to
          // face1.
          double[] isects = model1.isect(edge2.curve, face1);
          if(isects != null && isects.length > 0) {
            Point3d cp1 = edge2.curve.get(0.0);
            Point3d cp2 = edge2.curve.get(1.0);
            assert(isects.length == 1);
            for(double isect : isects) {
              Point3d isectLoc = edge2.curve.get(isect);
              if(compare(isectLoc, cp1) || compare(isectLoc, cp2)) {
                //Intersections at the curve end points don't count
                continue;
              }
              
              // Group ids are combined from the face and the edge.
              int[] mergedGroupIds = NmtUtil.mergeGroupIds(face1.groups, edge2.groups);
              //An intersection point was found so add the vertex
              //and divide into two edges
              model2.debugFindVert(isectLoc, 74655);
              // The model2 edge is split at the crossing, giving tail ne2.
              Vertex nv2 = model2.addVertexToRegion(isectLoc, mergedGroupIds);
              Edge ne2 = model2.addVertexToEdge(edge2, isect, nv2);
              model1.debugFindVert(isectLoc, 156815);
              Vertex nv1 = model1.addVertexToRegion(isectLoc, mergedGroupIds);
              // The model1 side gets an isolated vertex in face1 at the crossing.
              model1.addVertexToFace(face1, nv1);
              setMates(m1Verts, m2Verts, nv1, nv2);
              //Need to recursively check that edge
              setMate(m2Edges, ne2, (Edge)null);
              edgeStack.push(ne2);
            }
          }
        }
      }
    }
  }
  
  /**
   * Copies each still-unmatched model2 edge into model1 between the mates of its end vertices,
   * then records the copy as its mate so fr can find it.
   */
  private static void er(Model model1, Model model2,
      Map<Vertex, Vertex> m2Verts,
      Map<Edge, Edge> m2Edges) {
    // After vr every model2 vertex has a mate, so both end mates are normally present.
    for(Map.Entry<Edge, Edge> entry : m2Edges.entrySet()) {
      if(entry.getValue() != null)
        continue;
      
      Edge edge2 = entry.getKey();
      Vertex vh = getMate(m2Verts, edge2.v1);
      Vertex vt = getMate(m2Verts, edge2.v2);
      // An edge with a missing end mate is reported on stderr and left uncopied.
      if(vh == null || vt == null) {
        System.err.println("3 Missing a vertex mate for " + edge2);
        continue;
      }
      
      // The copy keeps edge2's curve and groups.
      Edge newEdge = model1.addEdgeToRegion(edge2.curve, vh, vt, edge2.groups);
      setMate(m2Edges, edge2, newEdge);
    }
  }
  
  /**
   * Each unmatched model2 face is first matched against a model1 face with the same loops of mated
   * edges and vertices. Failing that, for each nearby model1 face the line where the two planes
   * meet is cut at mated vertex pairs lying on both faces. Consecutive pairs become new mated
   * edges added to both faces, and when either face splits, face2 is pushed to be processed again.
   */
  private static void ff(Model model1, Model model2,
      Stack<Face> faceStack,
      Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts,
      Map<Edge, Edge> m1Edges, Map<Edge, Edge> m2Edges,
      Map<Face, Face> m2Faces) {
    // Faces matched by an earlier ff step are not pushed again.
    for(Map.Entry<Face, Face> entry : m2Faces.entrySet()) {
      if(entry.getValue() != null)
        continue;
      
      faceStack.push(entry.getKey());
    }
    // Pieces split off face2 are pushed during the loop and processed like the original faces.
    while(!faceStack.isEmpty()) {
      Face face2 = faceStack.pop();
      boolean equivFound = false;
      List<Face> nearFaces = model1.findFaces(face2.getBounds());
      
      // Without nearby model1 faces the face stays unmatched for fr to copy.
      if(nearFaces.isEmpty())
        continue;
      
      for(Face face1 : nearFaces) {
        // compare needs loop counts and mated edges or vertices to agree, so a face split more
        // finely on one side does not match.
        if(compare(face1, face2, m1Verts, m1Edges)) {
          face1.addGroups(face2.groups);
          face2.addGroups(face1.groups);
          setMate(m2Faces, face2, face1);
          equivFound = true;
          break;
        }
      }
      
      // Only intersecting faces can be divided here.
      if(!equivFound) {
        // Every vertex on any loop of face2, used to keep only pairs present on both faces.
        IdentityHashSet<Vertex> f2Verts = new IdentityHashSet<Vertex>();
        for(FaceLoop loop2 : face2.edgeLoops) {
          for(Vertex v2 : Model.Vertices.get(loop2)) {
            f2Verts.add(v2);
          }
        }
        
        //Find faces in model1, which have vertices mated to model2,
        //and also have edges which are mated
        for(Face face1 : nearFaces) {
          //Create an intersectionCurve, then generate edges
          //from which ones intersect the segment on either side
          LineSeg3D isectCurve = isect(face1.plane, face2.plane);
          // Parallel planes give no line, so that face is skipped.
          if(isectCurve == null)
            continue;
          
          //Collect mated vertices along the intersection line
          NavigableMap<Double, Pair<Vertex, Vertex>> segmentList =
            new TreeMap<Double, Pair<Vertex, Vertex>>();
          // Mated pairs are collected from all loops of face1, whose vertices must have mates that
          // lie on face2.
          for(int m = 0; m < face1.edgeLoops.size(); m++) {
            FaceLoop loop1 = face1.edgeLoops.get(m);

            for(Vertex v1 : Model.Vertices.get(loop1)) {
              // m1Verts maps each model1 vertex to its model2 mate.
              Vertex v2 = m1Verts.get(v1);
              if(v2 != null && f2Verts.contains(v2)) {
                // t orders the vertices along the intersection line; a vertex at the same t as an
                // earlier one replaces it in the map.
                double t = Util3D.tOnLineSeg(isectCurve.p1, isectCurve.p2, v1.loc);
                segmentList.put(t, new Pair<Vertex, Vertex>(v1, v2));
              }
            }
          }
          
          //Need at least two points for a division
          if(segmentList.size() <= 1)
            continue;
          
          // Every edge created for this face pair carries the combined groups of both faces.
          int[] mergedGroupIds = NmtUtil.mergeGroupIds(face1.groups, face2.groups);
          
          Iterator<Map.Entry<Double, Pair<Vertex, Vertex>>> segit =
            segmentList.entrySet().iterator();
          // Walks consecutive pairs in t order, each pair bounding one candidate segment.
          Map.Entry<Double, Pair<Vertex, Vertex>> prevEntry = segit.next();
          boolean endTest = false;
          while(segit.hasNext()) {
            Map.Entry<Double, Pair<Vertex, Vertex>> currEntry = segit.next();
            
            // p1 and p2 are the points on the intersection line at the two t values, used only for
            // the length check.
            Point3d p1 = isectCurve.get(prevEntry.getKey());
            Point3d p2 = isectCurve.get(currEntry.getKey());
            // vh is the later vertex along the line and vt the earlier; the segment runs from vh
            // to vt.
            Vertex vh1 = currEntry.getValue().v1;
            Vertex vt1 = prevEntry.getValue().v1;
            Vertex vh2 = currEntry.getValue().v2;
            Vertex vt2 = prevEntry.getValue().v2;
            
            // prevEntry advances before any skip, so a skipped segment does not break the
            // sequence.
            prevEntry = currEntry;
            
            // Segments shorter than CURVE_TOL would create near-zero edges and are skipped.
            if(p1.distance(p2) < CURVE_TOL)
              continue;
            
            // The new curves run between the actual vertex locations, not between the line points.
            IParametric3D curve1 = new LineSeg3D(vh1.loc, vt1.loc);
            IParametric3D curve2 = new LineSeg3D(vh2.loc, vt2.loc);
            // A pair already joined by any edge in either model is skipped.
            if(model1.findEdge(curve1, vh1, vt1) || model2.findEdge(curve2, vh2, vt2))
              continue;
            
            // Both faces need valid slots at both ends; otherwise the segment is skipped.
            FaceEdgeInsert[] inserts1 = findInsertPos(face1, vh1, vt1, curve1);
            if(inserts1 == null)
              continue;
            FaceEdgeInsert[] inserts2 = findInsertPos(face2, vh2, vt2, curve2);
            if(inserts2 == null)
              continue;
            
            //Create one edge in each model and add
            //them to the faces
            Edge ne1 = model1.addEdgeToRegion(curve1, vh1, vt1, mergedGroupIds);
            // The two new edges are mated at once, so compare can use them on later passes.
            Edge ne2 = model2.addEdgeToRegion(curve2, vh2, vt2, mergedGroupIds);
            // Recorded in both directions.
            setMates(m1Edges, m2Edges, ne1, ne2);
            
            // Either call may split its face and return the new piece.
            Face nf1 = model1.addEdgeToFace(face1, ne1, inserts1[0], inserts1[1]);
            Face nf2 = model2.addEdgeToFace(face2, ne2, inserts2[0], inserts2[1]);
            // A new model2 piece is unmatched and pushed for processing.
            if(nf2 != null) {
              setMate(m2Faces, nf2, (Face)null);
              faceStack.push(nf2);
            }
            
            // Once either face has split, face2's outline has changed, so it is pushed again and
            // the remaining segments are abandoned.
            if(nf1 != null || nf2 != null) {
              endTest = true;
              faceStack.push(face2);
              break;
            }
          }
          
          if(endTest) {
            //face2 was split and pushed again, so start over with it
            break;
          }
        }
      }
    }
  }
  
  /**
   * Copies each still-unmatched model2 face into model1 from the mates of its edges and vertices.
   * Uses whose edge or start vertex has no mate are left out with a message on stderr.
   */
  private static void fr(Model model1, Model model2,
      Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m2Edges,
      Map<Face, Face> m2Faces) {
    // Mates set by ff are model1 faces and are skipped.
    for(Map.Entry<Face, Face> entry : m2Faces.entrySet()) {
      if(entry.getValue() != null)
        continue;
      
      Face face2 = entry.getKey();
      List<Vertex> singleVerts = new ArrayList<Vertex>();
      List<EdgeUse> edges = new ArrayList<EdgeUse>();
      
      // The flat edge use list is split into loops again by addFaceToRegion.
      for(FaceLoop loop : face2.edgeLoops) {
        // An isolated-vertex loop becomes a single vertex in the copy.
        if(loop.vert != null) {
          Vertex v2mate = getMate(m2Verts, loop.vert);
          if(v2mate == null) {
            System.err.println("5 Missing a vertex mate for " + loop.vert);
            continue;
          }
          singleVerts.add(v2mate);
        }
        
        // Each use is mapped to its mated edge and the mate of its start vertex.
        for(EdgeUse eu : loop.edges) {
          Edge e2mate = getMate(m2Edges, eu.edge);
          Vertex v1mate = getMate(m2Verts, eu.v1());
          if(e2mate == null || v1mate == null) {
            System.err.println("6 Missing a vertex or edge mate for " + eu.edge
                + " " + eu.v1());
            continue;
          }
          
          assert(e2mate != null && v1mate != null);
          // The use is forward when the mated edge starts at the mate of the use's start vertex,
          // keeping the loop's direction.
          boolean pos = (e2mate.v1 == v1mate);
          edges.add(new EdgeUse(e2mate, pos));
        }
      }
      
      // The copy keeps face2's plane and groups.
      Face newFace = model1.addFaceToRegion(face2.plane, edges, singleVerts,
        face2.groups);
      // Recording the copy as the mate marks the face as done.
      setMate(m2Faces, face2, newFace);
    }
  }
  
  /**
   * Nearest vertex found by a box search at p, accepted only if strictly closer than POINT_TOL.
   */
  private Vertex findVertex(Point3d p) {
    double closestDistSq = Double.MAX_VALUE;
    Vertex closestVert = null;
    // A degenerate box at p; the POINT_TOL padding in find lets nearby vertices match.
    AABox bb = new AABox(p);
    for(Vertex vert : findVerts(bb)) {
      double distSq = p.distanceSquared(vert.loc);
      if(distSq < closestDistSq) {
        closestDistSq = distSq;
        closestVert = vert;
      }
    }
    
    // Returns null when no vertex is close enough.
    return (closestVert != null && Math.sqrt(closestDistSq) < POINT_TOL) ?
        closestVert : null;
  }
  
  /**
   * Scans the vertex with fewer edges for an edge leading to the other; only the end vertices are
   * compared, so any edge joining them counts whatever its curve.
   */
  private boolean findEdge(IParametric3D curve, Vertex v1, Vertex v2) {
    // Swapping keeps the scan on the shorter edge list.
    if(v1.edges.size() > v2.edges.size()) {
      Vertex temp = v1;
      v1 = v2;
      v2 = temp;
    }
    
    for(int m = 0; m < v1.edges.size(); m++) {
      Edge e1 = v1.edges.get(m);
      Vertex other = (e1.v1 == v1) ? e1.v2 : e1.v1;
      if(other == v2)
        return true;
    }
    return false;
  }
  
  /**
   * Casts the ray p + s·dir and counts crossings with each curve taken as the straight segment
   * between its end points. Returns true with result set when the answer is clear: a point on a
   * segment counts as inside, otherwise an odd crossing count means inside. Returns false when the
   * ray passes through a segment end point, where a crossing could be counted twice or not at all.
   */
  private static boolean testPointInLoop(List<IParametric3D> loop, Point3d p,
      Vector3d dir, boolean[] result) {
    // Only segments hit at or ahead of p count.
    int numIsects = 0;
    //Tolerance along the ray, scaled by the length
    //of the direction vector
    double dirTol = POINT_TOL / dir.length();
    // Set when any hit lands at a segment end, which makes the whole test ambiguous.
    boolean isectAtVert = false;
    double[] st = new double[2];
    for(IParametric3D curve : loop) {
      Point3d p1 = curve.get(0.0);
      Point3d p2 = curve.get(1.0);

      // Converts POINT_TOL into parameter units along the segment. Example: a segment of length 2
      // gives lineTol 5e-7.
      double lineTol = POINT_TOL / p1.distance(p2);
      // st[0] is the parameter along the ray and st[1] the parameter along the segment.
      if(Inter3D.copLineLineSeg(p, dir, p1, p2, st, POINT_TOL, lineTol)) {
        // Hits behind p, beyond the tolerance, are ignored.
        if(theUtil.ge0(st[0], dirTol)) {
          // A hit at the ray's start means p itself is on the segment.
          if(theUtil.eq0(st[0], dirTol)) {
            //The point lies on the curve, so it counts as in
            result[0] = true;
            return true;
          }
          else {
            //If it hits the end point, then something shifty
            if(theUtil.eq0(st[1], lineTol)
                || theUtil.eq(st[1], 1.0, lineTol)) {
              // Hits at either end of a segment mark the result as ambiguous instead of being
              // counted.
              isectAtVert = true;
            }
            else {
              numIsects++;
            }
          }
        }
      }
    }
    
    //A hit on a vertex is ambiguous, so no result
    if(isectAtVert)
      return false;
    
    // Parity rule: an odd number of crossings means inside.
    result[0] = numIsects % 2 != 0;
    return true;
  }
  
  /**
   * Uniform in [-1, 1), since nextDouble is in [0, 1).
   */
  private static double randomVecComp(Random rand) {
    return rand.nextDouble() * 2.0 - 1.0;
  }
  
  /**
   * Random direction with z 0, meant to be mapped into a plane.
   */
  private static Vector3d newRandomVec2D(Random rand) {
    return new Vector3d(randomVecComp(rand), randomVecComp(rand), 0.0);
  }
  
  /**
   * Random 3D direction, used by contains for its ray.
   */
  private static Vector3d newRandomVec3D(Random rand) {
    return new Vector3d(randomVecComp(rand), randomVecComp(rand), randomVecComp(rand));
  }
  
  /**
   * Assumes p is already on the plane.
   */
  private static boolean pointInLoop(List<IParametric3D> loop, Plane3d plane, Point3d projp) {
    //Cast rays in the plane and count crossings with the loop
    Random random = new Random(1);
    // Seeded with 1 so the same input always gives the same rays. Up to three random in-plane
    // directions are tried, then directions toward each curve's midpoint; the first unambiguous
    // test decides. If all are ambiguous a message is printed and false is returned.
    Matrix4d lwXform = Util.getLocalToWorldXform(plane);
    //A ray can graze a vertex, so try up to
    //3 random directions
    final int maxTries = 3;
    // Random directions rarely pass exactly through a vertex, so three tries usually settle the
    // test.
    for(int m = 0; m < maxTries; m++) {
      Vector3d testVec = newRandomVec2D(random);
      // Matrix4d.transform on a Vector3d applies rotation and scale but no translation, so the
      // vector stays a direction in the plane.
      lwXform.transform(testVec);
      boolean[] pointInLoop = new boolean[1];
      if(testPointInLoop(loop, projp, testVec, pointInLoop))
        return pointInLoop[0];
    }
    
    //Try using vectors formed with some midpoints
    for(IParametric3D curve : loop) {
      // Fallback rays aim at curve midpoints, which are unlikely to be vertices.
      Point3d p2 = curve.get(0.5);
      Vector3d testVec = Util3D.vector(projp, p2);
      // A midpoint at projp gives a near-zero direction and is skipped.
      if(testVec.length() < CURVE_TOL)
        continue;
      
      boolean[] pointInLoop = new boolean[1];
      if(testPointInLoop(loop, projp, testVec, pointInLoop)) {
        return pointInLoop[0];
      }
    }
    
    //No direction gave a clear result
    System.err.printf("No result found for pointInLoop %s%n", projp.toString());
    // Reached only when every ray was ambiguous.
    return false;
  }
  
  /**
   * Clips the ray to the face's bounds, collects this face's edges along that stretch from the
   * edge searcher, and counts crossings. Internal edges are left out because the face lies on both
   * sides of them. A ray that misses the box entirely means outside.
   */
  private boolean testPointInEdgeLoop(Face face, Point3d p, Vector3d testVec,
      AABox loopBounds, boolean[] pointInLoop) {
    // rayIsects[1] is the ray parameter where it leaves the box.
    double[] rayIsects = Inter3D.rayAABoxIsect(p, testVec, loopBounds.getMin(),
      loopBounds.getMax(), POINT_TOL);
    
    // A null result means the ray never meets the box.
    if(rayIsects != null) {
      Point3d p2 = Util3D.linePoint(p, testVec, rayIsects[1]);
      // Only edges whose boxes the ray segment passes through are candidates.
      List<Edge> potEdges = find(d_edgeSearch, new LineSegRTreeTest(p, p2));
      List<IParametric3D> testCurves =
        new ArrayList<IParametric3D>(potEdges.size());
      for(int m = 0; m < potEdges.size(); m++) {
        Edge potEdge = potEdges.get(m);
        // Edges of other faces and internal edges of this face do not bound it, so they are
        // dropped.
        if(potEdge.faces.contains(face) && !face.isInternalEdge(potEdge)) {
          testCurves.add(potEdge.curve);
        }
      }
      
      // Ambiguity from testPointInLoop is passed back, so the caller tries another direction.
      return testPointInLoop(testCurves, p, testVec, pointInLoop);
    }
    else {
      // Outside, and the answer is clear.
      pointInLoop[0] = false;
      return true;
    }
  }
  
  /**
   * Assumes p is already on the plane.
   * Uses the edge search structure to find the edges crossed by the ray.
   */
  private boolean pointInEdgeLoop(Face face, Plane3d plane, Point3d projp, AABox loopBounds) {
    // Same strategy as pointInLoop, but each ray uses the edge searcher instead of a full curve
    // list.
    boolean[] pointInLoop = new boolean[1];
    
    //Cast rays in the plane and count crossings with the face edges
    Random random = new Random(1);
    // The same seed as pointInLoop, so both methods try the same directions.
    Matrix4d lwXform = Util.getLocalToWorldXform(plane);
    //A ray can graze a vertex, so try up to
    //3 random directions
    int maxTries = 3;
    // The same three random in-plane tries come first.
    for(int m = 0; m < maxTries; m++) {
      Vector3d testVec = newRandomVec2D(random);
      lwXform.transform(testVec);
      if(testPointInEdgeLoop(face, projp, testVec, loopBounds, pointInLoop))
        return pointInLoop[0];
    }
    
    //Try using vectors formed with some midpoints
    for(int m = 0; m < face.edgeLoops.size(); m++) {
      // Fallback rays aim at every edge midpoint of every loop.
      FaceLoop loop = face.edgeLoops.get(m);
      for(int n = 0; n < loop.edges.size(); n++) {
        EdgeUse eu = loop.edges.get(n);

        Point3d p2 = eu.edge.curve.get(0.5);
        Vector3d testVec = Util3D.vector(projp, p2);
        if(testVec.length() < CURVE_TOL)
          continue;
        
        if(testPointInEdgeLoop(face, projp, testVec, loopBounds, pointInLoop)) {
          return pointInLoop[0];
        }
      }
    }
    
    //No direction gave a clear result
    System.err.printf("No result found for pointInLoop %s%n", projp.toString());
    return false;
  }
  
  //Timing statistics for pointInFace
  public static double t_pointInFace = 0.0;
  /**
   * Both statistics are static, so they add up over every model, and only calls that reach the ray
   * test update them.
   */
  public static int t_nPointInFace = 0;
  
  /**
   * Simple point and plane test
   * @return the point projected onto the face, or null if it isn't in the face
   */
  public Point3d pointInFace(Face face, Point3d p) {
    //Project onto plane and see if point is in bounds
    Point3d projp = face.plane.projectOntoPlane(p);
    
    // p must lie on the face plane within POINT_TOL and inside the face's bounds; otherwise null
    // is returned without a ray test.
    if(compare(projp, p) && face.getBounds().contains(p, POINT_TOL)) {
      long tbegin = System.nanoTime();
      
      // The total number of edge uses over all loops picks the strategy.
      int ecount = 0;
      for(FaceLoop loop : face.edgeLoops)
        ecount += loop.edges.size();
      
      //Faces with many edges use the edge search structure
      boolean result;
      // Above 30 uses the ray test goes through the edge searcher instead of scanning every curve.
      if(ecount > 30) {
        result = pointInEdgeLoop(face, face.plane, projp, face.getBounds());
      }
      else {
        // Every use's curve is listed, including internal edges; an internal edge appears twice,
        // so its two crossings cancel in the parity count.
        List<IParametric3D> curves = new ArrayList<IParametric3D>(ecount);
        
        for(int m = 0; m < face.edgeLoops.size(); ++m) {
          FaceLoop loop = face.edgeLoops.get(m);
          for(int n = 0; n < loop.edges.size(); n++) {
            curves.add(loop.edges.get(n).edge.curve);
          }
        }

        // projp is used even though p already passed the on-plane check, so the point tested lies
        // exactly in the plane.
        result = pointInLoop(curves, face.plane, projp);
      }
      long tend = System.nanoTime();
      
      // Nanoseconds are converted to seconds.
      t_pointInFace += (tend - tbegin) * 1.0e-9;
      t_nPointInFace++;
      
      // Returns the projection, not p, so callers get a point exactly on the plane.
      return (result) ? projp : null;
    }
    
    return null;
  }
  
  /**
   * Counts crossings with the faces along the segment. A crossing at the segment's start means the
   * point is on a face and counts as inside.
   */
  private boolean pointInSolid(Collection<Face> faces, LineSeg3D testCurve) {
    int numIsects = 0;
    for(Face face : faces) {
      double[] isect = isect(testCurve, face);
      if(isect != null && isect.length > 0) {
        // Only the first crossing of each face is checked for a touch at the start.
        if(compare(testCurve.get(isect[0]), testCurve.get(0.0))) {
          //If it just touches it, then we're "in"
          return true;
        }
        
        numIsects += isect.length;
      }
    }
    
    // Parity rule: an odd number of face crossings means inside.
    return (numIsects % 2 != 0);
  }
  
  /**
   * Points outside the model's box are outside. Otherwise faces near the ray are collected and
   * crossings counted along a segment reaching p2t, at least twice the box exit parameter, so it
   * ends beyond the model. Example: an exit at s 3 gives a segment to s 6; an exit at 0.2 gives
   * one to s 1.
   */
  private boolean contains(Point3d rayp, Vector3d raydir) {
    AABox bounds = getBoundingBox();
    // Quick rejection before any ray work.
    if(!bounds.contains(rayp, POINT_TOL))
      return false;
    
    // rayIsects[1] is where the ray leaves the model's box.
    double[] rayIsects = Inter3D.rayAABoxIsect(rayp, raydir, bounds.getMin(),
      bounds.getMax(), POINT_TOL);
    
    if(rayIsects != null) {
      Point3d p2 = Util3D.linePoint(rayp, raydir, rayIsects[1]);
      
      List<Face> potFaces;
      // If the ray leaves the box at its start point, a box query at that point replaces the
      // segment query.
      if(compare(rayp, p2)) {
        //Single point solution
        potFaces = find(d_faceSearch, new AABox(rayp));
      }
      else {
        potFaces = find(d_faceSearch, new LineSegRTreeTest(rayp, p2));
      }
      // max with 1.0 keeps the segment from being shorter than one direction length.
      double p2t = Math.max(1.0, rayIsects[1] * 2.0);
      return pointInSolid(potFaces,
        new LineSeg3D(rayp, Util3D.linePoint(rayp, raydir, p2t)));
    }
    else {
      return false;
    }
  }
  
  /**
   * Seeded with 1 so the same point always gets the same ray direction.
   */
  public boolean contains(Point3d p) {
    //Fixed seed, so the ray direction is repeatable
    Random random = new Random(1);
    // One random 3D direction; unlike pointInLoop, no other direction is tried.
    Vector3d testVec = newRandomVec3D(random);
    
    return contains(p, testVec);
  }
  
  /**
   * True when any curve's closest point lies within POINT_TOL of testPoint.
   */
  private static boolean pointOnLoop(Point3d testPoint, List<IParametric3D> loop) {
    for(IParametric3D curve : loop) {
      double neart = curve.getClosestT(testPoint);
      Point3d nearpt = curve.get(neart);
      if(compare(nearpt, testPoint)) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Under 10 uses every loop is scanned directly; otherwise the edge searcher is queried with a
   * box at the point and only this face's edges are checked.
   */
  private boolean pointOnBoundary(Point3d testPt, Face face) {
    int edgeCount = 0;
    for(FaceLoop loop : face.edgeLoops) {
      edgeCount += loop.edges.size();
    }
    // The loop path builds curve lists per loop, which is cheap for small faces.
    if(edgeCount < 10) {
      for(FaceLoop loop : face.edgeLoops) {
        if(pointOnLoop(testPt, loop.getCurves())) {
          return true;
        }
      }
    }
    else {
      // A degenerate box at the point finds edges whose boxes contain it within POINT_TOL.
      for(Edge edge : findEdges(new AABox(testPt))) {
        if(!edge.faces.contains(face))
          continue;
        
        double neart = edge.curve.getClosestT(testPt);
        if(compare(edge.curve.get(neart), testPt)) {
          return true;
        }
      }
    }
    
    return false;
  }
  
  /**
   * Treats both curves as straight segments between their end points and returns Inter3D's
   * intersection parameters within POINT_TOL, the first on c1 and the second on c2.
   */
  public static double[] isect(IParametric3D c1, IParametric3D c2) {
    Point3d pa1 = c1.get(0.0);
    Point3d pb1 = c1.get(1.0);
    Point3d pa2 = c2.get(0.0);
    Point3d pb2 = c2.get(1.0);
    return Inter3D.lineSegLineSegIntersection(pa1, pb1, pa2, pb2, POINT_TOL);
  }
  
  /**
   * Edges are equivalent when edge1's end vertex mates are edge2's ends in either order; the
   * curves themselves are not compared.
   */
  private static boolean compare(Edge edge1, Edge edge2, Map<Vertex, Vertex> m1Verts) {
    Vertex e1v1mate = m1Verts.get(edge1.v1);
    Vertex e1v2mate = m1Verts.get(edge1.v2);
    return (e1v1mate == edge2.v1 && e1v2mate == edge2.v2) ||
        (e1v1mate == edge2.v2 && e1v2mate == edge2.v1);
  }
  
  /**
   * Keeps only the plane crossings of the curve whose points lie inside the face; returns an empty
   * array when there are none.
   */
  public double[] isect(IParametric3D curve, Face face) {
    //Keep only the plane intersections that lie inside the face
    double[] isects = curve.getIsects(face.plane, POINT_TOL);
    // A null or empty result from getIsects falls through to the empty array.
    if(isects != null && isects.length > 0) {
      List<Double> validIsects = new ArrayList<Double>(isects.length);
      for(double isect : isects) {
        Point3d isectLoc = curve.get(isect);
        // pointInFace also requires the crossing to lie within the face's bounds.
        if(pointInFace(face, isectLoc) != null)
          validIsects.add(isect);
      }
      
      return theUtil.toDoubleArray(validIsects);
    }
    
    return new double[0];
  }
  
  /**
   * Faces are equivalent when they have the same number of loops and each face1 loop matches some
   * face2 loop; one face2 loop may match several face1 loops.
   */
  private static boolean compare(Face face1, Face face2, Map<Vertex, Vertex> v1Mates,
      Map<Edge, Edge> e1Mates) {
    // Different loop counts can never match.
    if(face1.edgeLoops.size() != face2.edgeLoops.size()) {
      return false;
    }
    for(FaceLoop loop1 : face1.edgeLoops) {
      boolean loopFound = false;
      
      for(FaceLoop loop2 : face2.edgeLoops) {
        if(compare(loop1, loop2, v1Mates, e1Mates)) {
          loopFound = true;
          break;
        }
      }
      
      if(!loopFound) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Single-vertex loops match by vertex mate. Edge loops match when their sizes agree and every
   * face1 edge's mate appears in loop2, regardless of order or orientation.
   */
  private static boolean compare(FaceLoop loop1, FaceLoop loop2, Map<Vertex, Vertex> v1Mates,
      Map<Edge, Edge> e1Mates) {
    // A face1 single-vertex loop never matches an edge loop, since loop2.vert is then null.
    if(loop1.vert != null) {
      Vertex v1Mate = v1Mates.get(loop1.vert);
      return (v1Mate != null && v1Mate == loop2.vert);
    }
    
    // Equal size plus one-way containment is the test used; repeated uses are not counted.
    if(loop1.edges.size() != loop2.edges.size()) {
      return false;
    }
    
    // Each face1 use needs a mated edge present somewhere in loop2.
    for(EdgeUse eu1 : loop1.edges) {
      Edge e1Mate = e1Mates.get(eu1.edge);
      //Edges which are just being added will not have a
      //mate
      if(e1Mate == null) {
        return false;
      }
      
      boolean euFound = false;
      for(EdgeUse eu2 : loop2.edges) {
        if(eu2.edge == e1Mate) {
          euFound = true;
          break;
        }
      }
      
      if(!euFound) {
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * Strict distance test against POINT_TOL.
   */
  private static boolean compare(Point3d p1, Point3d p2) {
    double dist = p1.distance(p2);
    return dist < POINT_TOL;
  }
  
  /**
   * Checks only that the curve's start, middle and end lie on the face's plane within POINT_TOL;
   * the face outline is not consulted.
   */
  private static boolean curveOnSurface(IParametric3D curve, Face face) {
    double distTol = POINT_TOL;
    return face.plane.distance(curve.get(0.5)) <= distTol &&
        face.plane.distance(curve.get(0.0)) <= distTol &&
        face.plane.distance(curve.get(1.0)) <= distTol;
  }
  
  /**
   * Returns a segment from Inter3D's point on the line to that point plus its direction vector, so
   * parameters along the segment are in units of that vector's length; null for parallel planes.
   */
  private static LineSeg3D isect(Plane3d plane1, Plane3d plane2) {
    Tuple3d[] isect = Inter3D.planePlaneIsect(plane1, plane2, POINT_TOL);
    if(isect == null) {
      return null;
    }
    
    return new LineSeg3D((Point3d)isect[0], Util3D.add((Point3d)isect[0], isect[1]));
  }
  
  /**
   * Vertices move first, then edge curves are replaced by transformed copies, then faces recompute
   * their planes and bounds; each element is reindexed after it changes. Faces go last so their
   * plane and bounds are computed after the vertices and edges have moved.
   */
  public void transform(Matrix4d xform) {
    //Vertices, Edges, Faces
    for(Vertex vert : d_mainGroup.verts) {
      // A new Point3d replaces the old location.
      vert.loc = Util3D.xform(xform, vert.loc);
      updateVertexSearch(vert, Model.SEARCHACTION_UPDATE);
    }
    
    // Each curve is replaced by the transformed curve that transform returns.
    for(Edge edge : d_mainGroup.edges) {
      edge.curve = edge.curve.transform(xform);
      updateEdgeSearch(edge, Model.SEARCHACTION_UPDATE);
    }
    
    // Bounds are invalidated before the search update so the searcher reads fresh bounds.
    for(Face face : d_mainGroup.faces) {
      face.calcPlane();
      face.invalidateBounds();
      updateFaceSearch(face, Model.SEARCHACTION_UPDATE);
    }
  }
  
  /**
   * Assigns common groups to all identical
   * elements.  This should be used after the
   * model has been generated, and very few 
   * changes are desired
   */
  public void optimize() {
    // One map is shared across vertices, edges and faces, so equal group arrays are shared across
    // all three kinds. After this, modifying a groups array in place would change every element
    // sharing it.
    Map<IntArrHash, int[]> ids = new HashMap<IntArrHash, int[]>();
    optimize(d_mainGroup.verts, ids);
    optimize(d_mainGroup.edges, ids);
    optimize(d_mainGroup.faces, ids);
  }
  
  /**
   * The first element with a given set of values keeps its array; later elements with equal values
   * are pointed at that same array.
   */
  private static void optimize(Collection<? extends AModelObj> objs,
      Map<IntArrHash, int[]> map) {
    for(AModelObj obj : objs) {
      IntArrHash hash = new IntArrHash(obj.groups);
      int[] existing = map.get(hash);
      if(existing == null) {
        map.put(hash, obj.groups);
      }
      else {
        obj.groups = existing;
      }
    }
  }
  
  /**
   * Map key wrapping an int array. The hash is the sum of the values, so arrays holding the same
   * values in any order hash alike, and equality is decided by NmtUtil.equal. Example: {1, 4} and
   * {2, 3} both hash to 5 and are told apart by equals.
   */
  private static class IntArrHash {
    public final int[] vals;
    
    public IntArrHash(int[] vals) {
      this.vals = vals;
    }
    
    /**
     * Sum of values; an empty array hashes to 0.
     */
    @Override
    public int hashCode() {
      int hash = 0;
      for(int val : vals) {
        hash += val;
      }
      return hash;
    }
    
    /**
     * The identity check short-cuts comparing a key with itself.
     */
    @Override
    public boolean equals(Object obj) {
      return (obj == this) || ((obj instanceof IntArrHash) && NmtUtil.equal(((IntArrHash)obj).vals, vals));
    }
  }
  
  /**
   * Yields each use's start vertex in loop order, or the loop's single vertex once for an
   * isolated-vertex loop.
   */
  public static class LoopVertexIterator implements Iterator<Vertex> {
    private final FaceLoop d_loop;
    private int d_index;
    
    public LoopVertexIterator(FaceLoop loop) {
      d_loop = loop;
      d_index = 0;
    }
    
    /**
     * An isolated-vertex loop yields one element; an edge loop yields one per use.
     */
    @Override
    public boolean hasNext() {
      return (d_loop.vert != null) ? d_index == 0 : d_index < d_loop.edges.size();
    }

    /**
     * An edge loop's vertices are read from the uses at each call, so changes to the loop during
     * iteration are seen.
     */
    @Override
    public Vertex next() {
      Vertex vert = (d_loop.vert != null) ? d_loop.vert : d_loop.edges.get(d_index).v1();
      d_index++;
      return vert;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
  
  /**
   * Adapts a loop for for-each statements, as in the face passes of the merge.
   */
  public static class Vertices {
    /**
     * Each call to iterator starts a new walk from the loop's first vertex.
     */
    public static Iterable<Vertex> get(final FaceLoop loop) {
      return new Iterable<Vertex>() {
        @Override
        public Iterator<Vertex> iterator() {
          return new Model.LoopVertexIterator(loop);
        }
      };
    }
  }
}
