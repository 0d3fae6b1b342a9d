/*
 * Models a box-shaped obstruction that need not follow the FDS grid. Its footprint is a
 * parallelogram: start point a, end point b, and a thickness vector perpendicular to a→b, extruded
 * from bottom to top. Six BlockFace objects are stored in internal order (AB, ABP, A, B, BOTTOM,
 * TOP). internalFaceIndexToFDSIndex maps them to FDS faces (Min X … Max Z) from the axis nearest
 * to a→b and the sign of the thickness. Setters, translate, scale, rotate, imprint and undo fire
 * OBJECT_CHANGED events; multi-field edits pause updates and resume with a single event. Each face
 * recomputes its quad from the owning block on every query.
 */
package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint2D;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.PrimProps;
import eltabex.legacy_2006_2.geom.Quad;
import eltabex.legacy_2006_2.geom.Util;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.ATask;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * Abstract class inherited by objects in the PyroMod which are <i>not</i> constrained to be aligned with the FDS
 * grid.
 */
public abstract class AUnalignedFDSObject extends AbstractFDSObject implements Serializable, Cloneable {
  static final long serialVersionUID = 1L;
  
  /**
   * Sizes d_faces and the per-face material array, and is the value getNumFaces reports.
   */
  public static final int NUM_FACES = 6;
  
  /**
   * Names in FDS face order. BlockFace.getName indexes this array with the face's internal index,
   * not with its mapped FDS index.
   */
  private static final String[] FDS_FACE_NAMES = new String[] {
    "Min X",
    "Max X",
    "Min Y",
    "Max Y",
    "Min Z", 
    "Max Z"
  };
  
  //FDS face indices
  public static final byte FACE_XMIN = 0;
  public static final byte FACE_XMAX = 1;  
  public static final byte FACE_YMIN = 2;  
  public static final byte FACE_YMAX = 3;
  public static final byte FACE_ZMIN = 4;
  public static final byte FACE_ZMAX = 5;
  
  /**
   * Internal face indices: the position of each BlockFace in d_faces and the switch key in
   * getGeomVerts. They share numeric values with the FDS indices above, so
   * internalFaceIndexToFDSIndex is needed to convert between the two.
   */
  public static final byte FACE_AB = 0; //face on a-b 'face' aka 'top0'
  public static final byte FACE_ABP = 1; //face ab+thicknessVec aka 'top1'
  public static final byte FACE_A = 2; //face containing 'a' edge and shooting out thickness vector 
  public static final byte FACE_B = 3; //face containing 'b' edge and shooting out thickness vector
  public static final byte FACE_BOTTOM = 4; //face created by a and b with thickness vector
  public static final byte FACE_TOP = 5; //face created by a and b with thickness vector

  //object start and end point
  private UnitPoint2D  d_a;   
  private UnitPoint2D  d_b;   
  
  //object properties
  private UnitDouble  d_top;
  private UnitDouble  d_bottom;
  /**
   * Signed: a negative value puts the thickness vector on the other side of a→b, reverses vertex
   * order in getGeomVerts and selects the negative-thickness face mapping.
   */
  private UnitDouble  d_thickness;

  //should NOT be copied shallow at imprint
  private transient Vector2d  d_lastThicknessVector = null;
  
  
  public AUnalignedFDSObject(final Material mat) {
    this(null, mat);
  }
  
  /**
   * Starts with zero-sized geometry in meters: a and b at the origin, zero bottom, top and
   * thickness.
   */
  public AUnalignedFDSObject(final String description, final Material mat) {
    this(new UnitPoint2D(0, 0, SI.METER), 
         new UnitPoint2D(0, 0, SI.METER),
         new UnitDouble(0, SI.METER),
         new UnitDouble(0, SI.METER),
         new UnitDouble(0, SI.METER),
         description,
         mat);
  }
  
  public AUnalignedFDSObject(final UnitPoint2D a, 
                             final UnitPoint2D b, 
                             final UnitDouble bottom,
                             final UnitDouble top, 
                             final UnitDouble th,
                             final Material mat)
  {
    // Supplies "Obstruction" as the default description.
    this(a, b, bottom, top, th, "Obstruction", mat);
  }
  
  public AUnalignedFDSObject(final UnitPoint2D a, 
                             final UnitPoint2D b, 
                             final UnitDouble bottom,
                             final UnitDouble top, 
                             final UnitDouble thickness,
                             final String description,
                             final Material mat)
  {
    super(description);
    // Only checks ordering when both heights are non-null and assertions are enabled.
    assert(bottom == null || top == null || bottom.compareTo(top) <= 0);
    d_a = a;
    d_b = b;
    d_bottom = bottom;
    d_top = top;
    d_thickness = thickness;
    
    // Indexed by FDS face; every slot holds the same material, so the orientation chosen by
    // initFaces does not affect which material each face gets here.
    final Material[] faceMats = new Material[6];
    for(int z = 0; z < faceMats.length; z++) faceMats[z] = mat;
    // Must run after the geometry fields are set, because initFaces calls
    // internalFaceIndexToFDSIndex, which reads a, b and the thickness.
    initFaces(faceMats);
  }
  
  /**
   * Runs the base copy first, then assigns the Wall's start, end, thickness and heights directly
   * to the new object's fields; the faces are not rebuilt.
   */
  public static void fromLegacy(final eltabex.legacy_2006_2.legacy.v16.Wall oldObj, 
                                final AUnalignedFDSObject newObj) 
  {
    AbstractFDSObject.fromLegacy(oldObj, newObj);

    newObj.d_a = oldObj.getStartPoint();
    newObj.d_b = oldObj.getEndPoint();
    newObj.d_thickness = oldObj.getThickness();
    newObj.d_bottom = oldObj.getBottom();
    newObj.d_top = oldObj.getTop();
  }
  
  private void initFaces(final Material[] materials) {
    // Faces are added in internal order 0..5, and each one takes the material held for the FDS
    // face that its index currently maps to.
    d_faces = new Vector<IFace>(NUM_FACES);
    for(byte i = 0; i < NUM_FACES; i++) { 
      int fdsFaceIndex = internalFaceIndexToFDSIndex(i);
      d_faces.add(createFace(i, materials[fdsFaceIndex]));
    }
  }
  
  /**
   * Allows derived classes to override what type of face class is created for each boundary.
   * 
   * @param internalFaceIndex internal index of the face
   * @param mat material of the face
   * @return the new face
   */
  protected IFace createFace(final byte internalFaceIndex, final Material mat) {
    return new AUnalignedFDSObject.BlockFace(this, internalFaceIndex, mat);
  }
  
  /**
   * Inputs that are not AUnalignedFDSObject are ignored. Updates are paused before the base
   * imprint, so the base copy and the geometry copy reach listeners as one OBJECT_CHANGED event.
   */
  protected void imprint(final Object baseObject) {
    if(!(baseObject instanceof AUnalignedFDSObject)) { return; }
    
    ADomainObject.pauseUpdates(this, false);
    super.imprint(baseObject);
    AUnalignedFDSObject obj = (AUnalignedFDSObject)baseObject;

    
    // Re-points every face's back reference to this object, so vertex queries read this object's
    // fields; the cast requires every face to be a BlockFace.
    Iterator faceIter = getFaceIterator();
    while (faceIter.hasNext()) {
      BlockFace f = (BlockFace) faceIter.next();
      f.d_block = this;
    }
    
    // Each geometry field is taken through clone() rather than shared by reference with the source
    // object.
    d_a = (UnitPoint2D) obj.d_a.clone();
    d_b = (UnitPoint2D) obj.d_b.clone();
    d_top = (UnitDouble) obj.d_top.clone();
    d_bottom = (UnitDouble) obj.d_bottom.clone();
    d_thickness = (UnitDouble) obj.d_thickness.clone();
    
    resumeUpdates(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
  }
  
  public boolean equals(final Object obj) {
    // Faces and materials are compared only through super.equals; this level adds the five
    // geometry fields.
    if (super.equals(obj) && obj instanceof AUnalignedFDSObject) {
      final AUnalignedFDSObject b = (AUnalignedFDSObject) obj;
      
      return (
        d_a.equals(b.d_a) && 
        d_b.equals(b.d_b) && 
        d_top.equals(b.d_top) && 
        d_bottom.equals(b.d_bottom) &&
        d_thickness.equals(b.d_thickness)
      );
    } else { 
      return false;
    }
  }
  
  public UnitPoint2D getStartPoint() { return d_a; }
  /**
   * Each setter stores the given reference as-is and fires its own OBJECT_CHANGED event; batch
   * edits should pause updates first, as undo and scale do.
   */
  public void setStartPoint(UnitPoint2D a) { d_a = a; fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED)); }
  
  public UnitPoint2D getEndPoint() { return d_b; }
  public void setEndPoint(UnitPoint2D b) { d_b = b; fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED)); }
  
  public UnitDouble getBottom() { return d_bottom; }
  public void setBottom(UnitDouble z) { d_bottom = z; fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));  }
  
  public UnitDouble getTop() { return d_top; }
  public void setTop(UnitDouble z) {  d_top = z; fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));  }
  
  public UnitDouble getThickness() { return d_thickness; }
  public void setThickness(UnitDouble thickness) { d_thickness = thickness; fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED)); }
  
  
  /**
   * Undo snapshot of the geometry: run() records the current state and undo() writes it back. Only
   * the top and bottom face materials are captured.
   */
  private class SaveGeomTask extends ATask {
    private UnitPoint2D d_pa;
    private UnitPoint2D d_pb;
    private UnitDouble  d_top;
    private UnitDouble d_bottom;
    private UnitDouble d_thickness;
    private Material  d_topMat;
    private Material  d_bottomMat;
    
    public SaveGeomTask(final int est) {
      super(est, true);
    }
    
    /**
     * Pausing collapses the seven events fired by the setters into the single event sent by
     * resumeUpdates.
     */
    public void undo() {
      ADomainObject.pauseUpdates(AUnalignedFDSObject.this, false);
      
      AUnalignedFDSObject.this.setTop(d_top);
      AUnalignedFDSObject.this.setBottom(d_bottom);
      AUnalignedFDSObject.this.setStartPoint(d_pa);
      AUnalignedFDSObject.this.setEndPoint(d_pb);
      AUnalignedFDSObject.this.setThickness(d_thickness);
      // FACE_TOP and FACE_BOTTOM are passed as FDS indices; their values 5 and 4 equal FACE_ZMAX
      // and FACE_ZMIN, which map to the same internal index, so the right faces are restored.
      AUnalignedFDSObject.this.setMaterial(FACE_TOP, d_topMat);
      AUnalignedFDSObject.this.setMaterial(FACE_BOTTOM, d_bottomMat);
      
      AUnalignedFDSObject.this.resumeUpdates(new FDSObjectDomainEvent(AUnalignedFDSObject.this, PyroDomainEvent.OBJECT_CHANGED));
    }
    
    public void run()
    {
      // Geometry values are cloned; the materials are held by reference.
      d_pa = (UnitPoint2D)AUnalignedFDSObject.this.getStartPoint().clone();
      d_pb = (UnitPoint2D)AUnalignedFDSObject.this.getEndPoint().clone();
      d_top = (UnitDouble)AUnalignedFDSObject.this.getTop().clone();
      d_bottom = (UnitDouble)AUnalignedFDSObject.this.getBottom().clone();
      d_thickness = (UnitDouble)AUnalignedFDSObject.this.getThickness().clone();
      d_topMat = AUnalignedFDSObject.this.getMaterial(FACE_TOP);
      d_bottomMat = AUnalignedFDSObject.this.getMaterial(FACE_BOTTOM);
    }
  }
  
  /**
   * Returns a fresh snapshot task. It must be run before the edit, so that undo has values to
   * restore.
   */
  protected Task taskSaveGeometry() {
    return new SaveGeomTask(0);  
  }
  
  /**
   * Moves a and b in x,y by mutating their fields in place, and moves the heights by z. The
   * thickness is relative to a→b, so it is left unchanged.
   */
  protected void translate(UnitPoint3D delta) {
    d_a.x = d_a.x.add(delta.xu());
    d_a.y = d_a.y.add(delta.yu());
    d_b.x = d_b.x.add(delta.xu());
    d_b.y = d_b.y.add(delta.yu());
    d_top = d_top.add(delta.zu());
    d_bottom = d_bottom.add(delta.zu());
    fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
  }
  
  /**
   * Works in GEOM_LENGTH_UNIT doubles. The heights are carried as the z of origin-based points, so
   * they pass through the same scalePoint call as a and b. Thickness is not changed here. Results
   * are written back as new objects under one paused update.
   */
  protected void scale(UnitPoint3D base, Tuple3d scale) {
    assert(scale.x >=0 && scale.y >= 0 && scale.z >=0);
    
    final Unit lu = Geometry.GEOM_LENGTH_UNIT;
            
    Point3d base3d = base.getPoint3dValue(lu);
    
    Point2D pta = getStartPoint().getValue(lu);
    Point2D ptb = getEndPoint().getValue(lu);
    Point3d ptTop = new Point3d(0, 0, getTop().getValue(lu));
    Point3d ptBottom = new Point3d(0, 0, getBottom().getValue(lu));
    
    scalePoint(pta, base3d, scale);
    scalePoint(ptb, base3d, scale);
    scalePoint(ptTop, base3d, scale);
    scalePoint(ptBottom, base3d, scale);
    
    ADomainObject.pauseUpdates(this, false);
      setStartPoint(new UnitPoint2D(pta, lu));
      setEndPoint(new UnitPoint2D(ptb, lu));
      setTop(new UnitDouble(ptTop.z, lu));
      setBottom(new UnitDouble(ptBottom.z, lu));
    resumeUpdates(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
  }
  
  private double scaleThickness(double thickness, UnitPoint3D base, Tuple3d scale) {
    final double scaleFactor = Math.sqrt((scale.x*scale.x) + (scale.y*scale.y) + (scale.z*scale.z));
    return thickness * scaleFactor;
  }
    
  
  /**
   * Only a and b are rotated; the heights and thickness keep their values. The thickness vector
   * turns with a→b because it is recomputed from those points.
   */
  protected void rotate(UnitPoint3D base, Vector3d rotAxis, UnitDouble amount) {
    final Unit lu = Geometry.GEOM_LENGTH_UNIT;

    Point3d base3d = base.getPoint3dValue(lu);
    Matrix3d rot = getRotateMat(rotAxis, amount);

    Point2D pta2d = getStartPoint().getValue(lu);
    Point2D ptb2d = getEndPoint().getValue(lu);

    rotatePoint(pta2d, base3d, rot);
    rotatePoint(ptb2d, base3d, rot);

    ADomainObject.pauseUpdates(this, false);
      setStartPoint(new UnitPoint2D(pta2d, lu));
      setEndPoint(new UnitPoint2D(ptb2d, lu));
    resumeUpdates(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
  }
    
  protected void mirror(int plane, UnitDouble value) { }
    
  /**
   * Computed in GEOM_LENGTH_UNIT; as a side effect it refreshes the cached last thickness vector.
   */
  public UnitPoint2D getThicknessVector() { //expensive
    final Unit u = Geometry.GEOM_LENGTH_UNIT;
    Vector2d vec = getThicknessVector(d_thickness.getValue(u), u);
    return new UnitPoint2D(vec.x, vec.y, u);
  }
  
  /**
   * Rotates a→b a quarter turn to the left, normalizes it and scales it by the signed thickness.
   * Example: a=(0,0), b=(2,0) gives dx=2, dy=0, so (0,2) becomes (0,1); a thickness of 0.2 yields
   * (0,0.2), and a thickness of -0.2 yields (0,-0.2).
   */
  private Vector2d getThicknessVector(final double thickness, final Unit u) {
    double d_errTol = 0.000000000000001d;
    
    final double dx = d_b.x.getValue(u) - d_a.x.getValue(u);
    final double dy = d_b.y.getValue(u) - d_a.y.getValue(u);
    
    Vector2d thick;
    
    // If a and b coincide within the tolerance, the cached vector is returned as stored, so it
    // carries the thickness of the call that cached it. With no cache, the +x direction is scaled
    // instead.
    if (Math.abs(dx) < d_errTol && Math.abs(dy) < d_errTol) {
      //start and end point coincide; reuse the last known direction
      if (d_lastThicknessVector != null) {
        return d_lastThicknessVector;
      } else {
        thick = new Vector2d(1.0, 0.0);
      }
    } else {
      thick = new Vector2d(-dy, dx);
      thick.normalize();
    }
    thick.scale(thickness);
    // A copy is cached, so the caller's vector and the cache are separate objects.
    d_lastThicknessVector = new Vector2d(thick);
    return thick;
  }
  
  public boolean isAligned() {
    //if both the x and y lengths are G.T. alignment tolerance, this is not an aligned object
    PyroMod pyMod = null;
    // Only the first domain is consulted, and it is cast to PyroMod.
    Iterator iterator = getDomains().iterator();
    if (iterator.hasNext()) {
      final PyroMod pm = (PyroMod) iterator.next();
      pyMod = pm;
    }

    if (pyMod != null) {
      UnitDouble tol = pyMod.getAlignTol();
      UnitDouble xdiff = d_a.x.diff(d_b.x);
      UnitDouble ydiff = d_a.y.diff(d_b.y);
      
      // The object counts as not aligned only when both the x and the y differences exceed the
      // model's tolerance; one difference within tolerance makes it aligned.
      if (xdiff.compareTo(tol) > 0 && ydiff.compareTo(tol) > 0) {
        //neither face is aligned, this object is not aligned as the
        //tolerance value is in the pyromod
        return false;
      } else {
        //one or more alignments were successful.  this object 
        //is therefore aligned.
        return true;  
      }
    } else {
      //no model to take the tolerance from; fall back to the default comparison
      return (d_a.x.tolEquals(d_b.x) || d_a.y.tolEquals(d_b.y));
    }
  }  
  
  /**
   * True exactly when isAligned is false.
   */
  public boolean isRasterizable() {
    return !isAligned();
  }
  
  public UnitPoint3D getMinPoint() {
    // Builds a fresh Geometry through the superclass on every call and reads its extreme point in
    // GEOM_LENGTH_UNIT; nothing is cached. getMaxPoint works the same way.
    Geometry superGeom = new Geometry();
    super.getGeometry(superGeom);
    Point3D thisMin = superGeom.getMinPoint();
    return new UnitPoint3D(thisMin.x, thisMin.y, thisMin.z, Geometry.GEOM_LENGTH_UNIT);
  }

  public UnitPoint3D getMaxPoint() {
    Geometry superGeom = new Geometry();
    super.getGeometry(superGeom);
    Point3D thisMax = superGeom.getMaxPoint();
    return new UnitPoint3D(thisMax.x, thisMax.y, thisMax.z, Geometry.GEOM_LENGTH_UNIT);
  }
  
  /**
   * Subclasses supply the fragment generator for each face; BlockFace.getFDSFragGenerator
   * delegates here.
   */
  protected abstract IFDSFragGenerator getFaceFragGenerator(IFace face);
  
  public void getGeometry(Geometry g) {
      super.getGeometry(g);
  }
 
  public void getInputRecords(Collection<FDSInputRecord> recs) {
  }
  
  protected abstract void fillExtraRecords(FDSInputRecord rec);
  
  protected void fillMaterialRecords(final FDSInputRecord rec) {
    // Storage positions of the faces, listed in FDS order XMIN..ZMAX, so the arrays below can be
    // indexed by FDS face constants.
    final int internalIndicies[] = { 
      fdsFaceIndexToInternalIndex(FACE_XMIN), fdsFaceIndexToInternalIndex(FACE_XMAX),
      fdsFaceIndexToInternalIndex(FACE_YMIN), fdsFaceIndexToInternalIndex(FACE_YMAX),
      fdsFaceIndexToInternalIndex(FACE_ZMIN), fdsFaceIndexToInternalIndex(FACE_ZMAX)
    };
    
    if (isUniformMaterial()) {
      // Uniform material: face 0's material name stands for all six faces.
      rec.setValue("SURF_ID", d_faces.get(0).getMaterial().getName());
    } else {
      // Materials are compared by reference: the four side faces count as matching only if they
      // hold the same Material instance.
      if (d_faces.get(internalIndicies[FACE_XMIN]).getMaterial() ==
        d_faces.get(internalIndicies[FACE_XMAX]).getMaterial() &&
          d_faces.get(internalIndicies[FACE_XMIN]).getMaterial() ==
            d_faces.get(internalIndicies[FACE_YMIN]).getMaterial() &&
              d_faces.get(internalIndicies[FACE_XMIN]).getMaterial() ==
                d_faces.get(internalIndicies[FACE_YMAX]).getMaterial()) {
        //the 1st, 2nd, 3rd and 4th faces have all the same material.
        final Vector mats = new VectorFromArray(new String[] { 
          d_faces.get(internalIndicies[FACE_ZMAX]).getMaterial().getName(), //top
          d_faces.get(internalIndicies[FACE_XMIN]).getMaterial().getName(), //side
          d_faces.get(internalIndicies[FACE_ZMIN]).getMaterial().getName() //bottom
        });
        // Three names, in the order top, side, bottom.
        rec.setValue("SURF_IDS", mats);
      } else {
        final Vector mats = new Vector(6);
        for(int i = 0; i < internalIndicies.length; i++) {
          final BlockFace face = (BlockFace)d_faces.elementAt(internalIndicies[i]);
          mats.add(face.getMaterial().getName());
        }
        // Six names in FDS order: Min X, Max X, Min Y, Max Y, Min Z, Max Z.
        rec.setValue("SURF_ID6", mats);
      }
    }
  }
  
  ///////////
  // Faces //
  ///////////
  
  public int getNumFaces() {
    return NUM_FACES;
  }
  
  /**
   * Linear inverse of internalFaceIndexToFDSIndex. Each probe recomputes the orientation from the
   * current a, b and thickness. Returns -1 if nothing matches, which callers pass straight to
   * d_faces.get.
   */
  protected int fdsFaceIndexToInternalIndex(int fdsIndex) {
    for (int m = 0; m < d_faces.size(); m++) {
      final int faceFDSIndex = internalFaceIndexToFDSIndex(m);
      if (fdsIndex == faceFDSIndex) {
        return m;
      }
    }
    return -1;
  }
  
  /**
   * Picks the axis whose dot product with the unit vector from a to b is closest to 1. Ties go to
   * the axis listed first, because the comparison is strict. Example: a=(0,0), b=(1,1) gives dot
   * 0.707 with both XPOS and YPOS, and XPOS wins because it comes first. The Z axes give a
   * difference of 1 and never beat the best x or y axis.
   */
  private Vector3d getClosestAlignedAxisAB() {
    Unit u = Geometry.GEOM_LENGTH_UNIT;
    Point2D a2d = d_a.getValue(u);
    Point2D b2d = d_b.getValue(u);
    Point3d a = new Point3d(a2d.getX(), a2d.getY(), 0);
    Point3d b = new Point3d(b2d.getX(), b2d.getY(), 0);
    Vector3d abVec = new Vector3d();
    abVec.sub(b, a);
    abVec.normalize();
    
    // Kept when no comparison succeeds, for example when a equals b and the normalized vector has
    // no finite components.
    Vector3d closestAxis = Geometry.VEC3D_XPOS;
    double smallestDotDiff = Double.MAX_VALUE;
    final Vector3d[] axes = {
      Geometry.VEC3D_XNEG,
      Geometry.VEC3D_XPOS,
      Geometry.VEC3D_YNEG,
      Geometry.VEC3D_YPOS,
      Geometry.VEC3D_ZNEG,
      Geometry.VEC3D_ZPOS 
    };
    
    for(Vector3d axis : axes) {
      double dot = abVec.dot(axis);
      double dotDiff = Math.abs(dot - 1.0);
      if ( dotDiff < smallestDotDiff) {
        smallestDotDiff = dotDiff;
        closestAxis = axis;
      }
    }
    
    return closestAxis;
  }
  
  /**
   * Chooses one of eight mappings from the nearest axis (XPOS, XNEG, YPOS, or any other) and the
   * sign of the thickness, with zero counted as non-negative. Example: a=(0,0), b=(2,0), thickness
   * 0.2 gives XPOS and ANGLED_XPOS. AB lies on y=0 and maps to YMIN; ABP at y=0.2 maps to YMAX; A
   * at x=0 maps to XMIN; B at x=2 maps to XMAX.
   */
  protected int internalFaceIndexToFDSIndex(final int internalIndex) {
    final Unit u = Geometry.GEOM_LENGTH_UNIT;
    double thickness = getThickness().getValue(u);
    final int ANGLED_XPOS = 0;
    final int ANGLED_XNEG = 1;
    final int ANGLED_YPOS = 2;
    final int ANGLED_YNEG = 3;
    final int VERT_XPOS = 4;
    final int VERT_XNEG = 5;
    final int VERT_YPOS = 6;
    final int VERT_YNEG = 7;
    
    int orientation;
    Vector3d closestAxis = getClosestAlignedAxisAB();
    if(closestAxis == Geometry.VEC3D_XPOS) {
      orientation = thickness >= 0 ? ANGLED_XPOS : ANGLED_XNEG; 
    } else if (closestAxis == Geometry.VEC3D_XNEG) {
      orientation = thickness >= 0 ? ANGLED_YPOS : ANGLED_YNEG;
    } else if (closestAxis == Geometry.VEC3D_YPOS) {
      orientation = thickness >= 0 ? VERT_XPOS : VERT_XNEG;
    } else {
      orientation = thickness >= 0 ? VERT_YPOS : VERT_YNEG;
    }
    switch (orientation) {
      case ANGLED_XPOS:
        switch (internalIndex) {
          case 0:
            return FACE_YMIN;
          case 1:
            return FACE_YMAX;
          case 2:
            return FACE_XMIN;
          case 3:
            return FACE_XMAX;
        }
        break;
      case ANGLED_XNEG:
        switch (internalIndex) {
          case 0:
            return FACE_YMAX;
          case 1:
            return FACE_YMIN;
          case 2:
            return FACE_XMIN;
          case 3:
            return FACE_XMAX;
        }
        break;
      case ANGLED_YPOS:
        switch (internalIndex) {
          case 0:
            return FACE_YMAX;
          case 1:
            return FACE_YMIN;
          case 2:
            return FACE_XMAX;
          case 3:
            return FACE_XMIN;
        }
        break;
      case ANGLED_YNEG:
        switch (internalIndex) {
          case 0:
            return FACE_YMIN;
          case 1:
            return FACE_YMAX;
          case 2:
            return FACE_XMAX;
          case 3:
            return FACE_XMIN;
        }
        break;
      case VERT_XPOS:
        switch (internalIndex) {
          case 0:
            return FACE_XMAX;
          case 1:
            return FACE_XMIN;
          case 2:
            return FACE_YMIN;
          case 3:
            return FACE_YMAX;
        }
        break;
      case VERT_XNEG:
        switch (internalIndex) {
          case 0:
            return FACE_XMIN;
          case 1:
            return FACE_XMAX;
          case 2:
            return FACE_YMIN;
          case 3:
            return FACE_YMAX;
        }
        break;
      case VERT_YPOS:
        switch (internalIndex) {
          case 0:
            return FACE_XMIN;
          case 1:
            return FACE_XMAX;
          case 2:
            return FACE_YMAX;
          case 3:
            return FACE_YMIN;
        }
        break;
      case VERT_YNEG:
        switch (internalIndex) {
          case 0:
            return FACE_XMAX;
          case 1:
            return FACE_XMIN;
          case 2:
            return FACE_YMAX;
          case 3:
            return FACE_YMIN;
        }
        break;      
    }
    
    // Internal indices 4 and 5 are not handled by any case and come back unchanged, so BOTTOM
    // always maps to ZMIN and TOP to ZMAX.
    return internalIndex;
  }
  
  /**
   * Takes an FDS index and stores the material on the face it currently maps to. The material
   * stays with that stored face, so after an orientation change it may be reported under a
   * different FDS index.
   */
  public void setMaterial(final int fdsFaceIndex, final Material mat) {
    final int internalIndex = fdsFaceIndexToInternalIndex(fdsFaceIndex);
    d_faces.get(internalIndex).setMaterial(mat);
    fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
  }
  
  public void fireDomainEvent(final IDomainEvent evt) {
    // Routes through the ADomainObject static helpers with this object as the source, which is
    // what pauseUpdates and resumeUpdates track.
    ADomainObject.fireDomainEvent(this, evt);
  }
  
  public void resumeUpdates(final IDomainEvent evt) {
    ADomainObject.resumeUpdates(this, evt);
  }
  
  public Material getMaterial(final int fdsFaceIndex) {
    // Resolved through the current orientation, like setMaterial.
    final int internalIndex = fdsFaceIndexToInternalIndex(fdsFaceIndex);
    return d_faces.get(internalIndex).getMaterial();
  }


  //////////////////////////////////
  ////////The faces//////////////// 
  //////////////////////////////////
  
  public static class BlockFace extends AbstractFace implements Serializable {
    static final long serialVersionUID = 1L;
    
    /**
     * Back reference read on every geometry query; imprint rewrites it when an object is copied.
     */
    private AUnalignedFDSObject  d_block;
    /**
     * Internal face index; it selects the vertex layout in getGeomVerts and the name from
     * FDS_FACE_NAMES.
     */
    private byte        d_index;
    
    public BlockFace(final AUnalignedFDSObject block, final byte index, final Material material) {
      super(material);
      d_block = block;
      d_index = index;
    }
      
    public String getName() {
      return FDS_FACE_NAMES[d_index];
    }      
    
    /**
     * Returns the face's four corners, computed from the block's current fields on every call;
     * this also refreshes the block's cached thickness vector. Side faces run between bottom and
     * top along a, b, or their offsets by the thickness vector; BOTTOM and TOP are the footprint
     * at fixed heights.
     */
    private Point3d[] getGeomVerts() {
      final Unit u = Geometry.GEOM_LENGTH_UNIT;
      Point2D a = d_block.d_a.getValue(u);
      Point2D b = d_block.d_b.getValue(u);
      double thickness = d_block.d_thickness.getValue(u);
      final Vector2d thick = d_block.getThicknessVector(thickness, u);

      Point3d v0;
      Point3d v1;
      Point3d v2;
      Point3d v3;

      switch(d_index) {
        case AUnalignedFDSObject.FACE_AB:
          v0 = new Point3d(a.getX(),
                           a.getY(),
                           d_block.d_top.getValue(u));
          v1 = new Point3d(a.getX(),
                           a.getY(),
                           d_block.d_bottom.getValue(u));
          v2 = new Point3d(b.getX(),
                           b.getY(),
                           d_block.d_bottom.getValue(u));
          v3 = new Point3d(b.getX(),
                           b.getY(),
                           d_block.d_top.getValue(u));
        break;
        
        case AUnalignedFDSObject.FACE_ABP:
          v0 = new Point3d(a.getX() + thick.x, 
                           a.getY() + thick.y, 
                           d_block.d_bottom.getValue(u));
          v1 = new Point3d(a.getX() + thick.x, 
                           a.getY() + thick.y, 
                           d_block.d_top.getValue(u));
          v2 = new Point3d(b.getX() + thick.x, 
                           b.getY() + thick.y, 
                           d_block.d_top.getValue(u));
          v3 = new Point3d(b.getX() + thick.x, 
                           b.getY() + thick.y, 
                           d_block.d_bottom.getValue(u));
          break;

        case AUnalignedFDSObject.FACE_A:
          v0 = new Point3d(a.getX(),
                           a.getY(),
                           d_block.d_bottom.getValue(u));
          v1 = new Point3d(a.getX(),
                           a.getY(),
                           d_block.d_top.getValue(u));
          v2 = new Point3d(a.getX() + thick.x, 
                           a.getY() + thick.y, 
                           d_block.d_top.getValue(u));
          v3 = new Point3d(a.getX() + thick.x, 
                           a.getY() + thick.y, 
                           d_block.d_bottom.getValue(u));
        break;
        
        case AUnalignedFDSObject.FACE_B:
          v0 = new Point3d(b.getX(),
                           b.getY(),
                           d_block.d_top.getValue(u));
          v1 = new Point3d(b.getX(),
                           b.getY(),
                           d_block.d_bottom.getValue(u));
          v2 = new Point3d(b.getX() + thick.x, 
                           b.getY() + thick.y, 
                           d_block.d_bottom.getValue(u));
          v3 = new Point3d(b.getX() + thick.x, 
                           b.getY() + thick.y, 
                           d_block.d_top.getValue(u));
         break;
         
         case AUnalignedFDSObject.FACE_BOTTOM:
            v0 = new Point3d(a.getX(), a.getY(), d_block.d_bottom.getValue(u));
            v1 = new Point3d(a.getX()+thick.x, a.getY()+thick.y, d_block.d_bottom.getValue(u));
            v2 = new Point3d(b.getX()+thick.x, b.getY()+thick.y, d_block.d_bottom.getValue(u));
            v3 = new Point3d(b.getX(), b.getY(), d_block.d_bottom.getValue(u));
            break;
          
          case AUnalignedFDSObject.FACE_TOP:
            v0 = new Point3d(a.getX(), a.getY(), d_block.d_top.getValue(u));
            v1 = new Point3d(b.getX(), b.getY(), d_block.d_top.getValue(u));
            v2 = new Point3d(b.getX() + thick.x, b.getY() + thick.y, d_block.d_top.getValue(u));
            v3 = new Point3d(a.getX() + thick.x, a.getY() + thick.y, d_block.d_top.getValue(u));
            break;
            
          // An index outside 0..5 trips the assertion; with assertions disabled, all four vertices
          // are null.
          default: assert(false); v0 = v1 = v2 = v3 = null;
      }
                                                      
      // A negative thickness puts the offset on the other side of a→b, so the vertex order is
      // reversed to keep the winding direction consistent.
      if (thickness >= 0) {
        return new Point3d[] { v0, v1, v2, v3 };
      } else {
        return new Point3d[] { v3, v2, v1, v0 };
      }
    }
    
    public void getGeometry(Geometry g) {
      Point3d[] verts = getGeomVerts();
      Vector3d normal = null;
      switch(d_index) {
        // Explicit normals are given only for the bottom and top faces; the four side faces pass
        // null.
        case AUnalignedFDSObject.FACE_BOTTOM: normal = Geometry.VEC3D_ZNEG; break;
        case AUnalignedFDSObject.FACE_TOP: normal = Geometry.VEC3D_ZPOS; break;
      }
      
      // The colour comes from the owning block, so every face of a block shares its colour.
      PrimProps props = new PrimProps(getMaterial(), getGeometryColor());
      final Quad q = new Quad(verts, 
                              normal, 
                              props);
      g.addQuad(q);
    }
    
    protected Color getGeometryColor() {
      return d_block.getColor();
    }
    
    protected AUnalignedFDSObject getBlock() {
      return d_block;
    }
    
    public boolean equals(final Object obj) {
      // Faces are equal when the base state matches and they have the same internal index; the
      // owning block is not compared.
      if (super.equals(obj) && obj instanceof BlockFace) {
        final BlockFace bf = (BlockFace) obj;
        if (!(d_index == bf.d_index)) {
          return false;
        } else {
          return true;
        }
      } else { 
        return false;
      }
    }

    public UnitPoint3D[] getVerts() {
      // The same corners as getGeometry uses, converted to unit points in GEOM_LENGTH_UNIT.
      return Util.convertArray(Geometry.GEOM_LENGTH_UNIT, getGeomVerts());
    }
    
    public FDSObject getAttachedObj() {
      return d_block; 
    }
    
    public IFDSFragGenerator getFDSFragGenerator() {
      // Lets the concrete block subclass choose the generator for this face.
      return d_block.getFaceFragGenerator(this);  
    }
  }
  
}
