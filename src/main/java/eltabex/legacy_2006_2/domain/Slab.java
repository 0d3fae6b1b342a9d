/*
 * Models a solid triangular plate of constant thickness for an FDS obstruction ("OBST") record.
 * The plate is defined by three points and a signed thickness, and carries three flags that
 * fillExtraRecords writes into the record. Five SlabFace objects each read the slab's current
 * points and thickness on demand to build their own triangle or quad, so any edit is visible to
 * all faces at once. Every setter fires an OBJECT_CHANGED event through changed(). Bulk edits
 * (imprint, scale, undo) wrap their setters between pauseUpdates and resumeUpdates.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.BlockFragGenerator;
import eltabex.legacy_2006_2.domain.rasterization.FDSRasterization;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.PrimProps;
import eltabex.legacy_2006_2.geom.Quad;
import eltabex.legacy_2006_2.geom.Triangle;
import eltabex.legacy_2006_2.geom.Util;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.ATask;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * Slab is a special kind of FDSObstruction. It is a triangle of constant
 * thickness, thought of as two triangles connected by side faces.
 */
public class Slab extends AbstractFDSObject {
	/**
	 * Serialization version
	 */
	static final long serialVersionUID = 1L;
	
	/**
	 * The constant number of material faces of a Slab
	 */
	public static final int NUM_FACES = 5;
	
	/**
	 * Indexed by SlabFace.d_faceIndex; since NUM_FACES is 5, only the first five names are ever
	 * returned and "Max Z" is not reached.
	 */
	private static final String[] FDS_FACE_NAMES =
			new String[] { "Min X", "Max X", "Min Y", "Max Y", "Min Z", "Max Z" };
	
	/**
	 * Slot indices into d_faces and the cases of getGeomVerts: slot 0 is the input triangle, slot
	 * 1 its offset copy, and slots 2 to 4 are the side quads along edges p1-p2, p2-p3 and p3-p1.
	 */
	private static final int FACE_POINTS            = 0;
	private static final int FACE_POINTS_EXTRUDED   = 1;
	private static final int FACE_P1_P2             = 2;
	private static final int FACE_P2_P3             = 3;
	private static final int FACE_P3_P1             = 4;
	
	// SLAB PROPERTIES
	private transient boolean d_selected;
	/**
	 * These three flags are written to the record as THICKEN, PERMIT_HOLE and SAWTOOTH, and are
	 * forwarded to the rasterizer's face properties.
	 */
	private boolean d_thicken = false;
	private boolean d_permitHole = true;
	private boolean d_sawtooth = false;
	/**
	 * Signed: a negative value makes getGeomVerts reverse the point order and extrude to the other
	 * side of the triangle.
	 */
	private UnitDouble d_thickness;
	private UnitPoint3D d_pt1;
	private UnitPoint3D d_pt2;
	private UnitPoint3D d_pt3;
	
	/**
	 * Creates a Slab with default inputs
	 */
	public Slab(Material mat) {
		// Default triangle lies in the z=0 plane with unit legs along X and Y, so its normal is
		// (0,0,1).
		this(new UnitPoint3D(0.0, 0.0, 0.0, SI.METER),
				new UnitPoint3D(1.0, 0.0, 0.0, SI.METER),
				new UnitPoint3D(0.0, 1.0, 0.0, SI.METER),
				mat);
	}
	
	/**
	 * Creates a Slab given three Cartesian points
	 */
	public Slab(UnitPoint3D p1, UnitPoint3D p2, UnitPoint3D p3, Material mat) {
		// Default thickness is 0.2 m.
		this(p1, p2, p3, new UnitDouble(0.2, SI.METER), mat);
	}
	
	/**
	 * Creates a Slab given three cartesian points and thickness.
	 */
	public Slab(UnitPoint3D p1, UnitPoint3D p2, UnitPoint3D p3, UnitDouble thick, Material mat) {
		// The five face objects are created once here and keep a back-reference to this slab; they
		// store no geometry of their own.
		d_faces = new Vector(NUM_FACES);
		for(int m = 0; m < NUM_FACES; ++m) {
			d_faces.add(new SlabFace(this, m));
		}
		setPoints(p1, p2, p3);
		setThickness(thick);
		setMaterial(mat);
	}
	
	/**
	 * Sets if Slab is to be sawtoothed
	 */
	public void setIsSawtoothed(boolean isSawtoothed) {
		d_sawtooth = isSawtoothed;
		changed();
	}
	
	/**
	 * Sets if Slab is to be thickened
	 */
	public void setIsThickened(boolean isThickened) {
		d_thicken = isThickened;
		changed();
	}
	
	/**
	 * Sets whether Slab permits holes
	 */
	public void setPermitsHole(boolean hole) {
		d_permitHole = hole;
		changed();
	}
	
	/**
	 * Sets the three points of Slab
	 */
	public void setPoints(UnitPoint3D p1, UnitPoint3D p2, UnitPoint3D p3) {
		d_pt1 = p1;
		d_pt2 = p2;
		d_pt3 = p3;
		changed();
	}
	
	/**
	 * Sets an individual point based on an index
	 */
	public void setPoint(int index, UnitPoint3D point) {
		switch(index) {
			case 0: d_pt1 = point; break;
			case 1: d_pt2 = point; break;
			case 2: d_pt3 = point; break;
			default:
				// Only fails when assertions are enabled; otherwise no point changes, but
				// changed() below still fires an event.
				assert false;
		}
		changed();
	}
	
	/**
	 * Sets the thickness of Slab
	 */
	public void setThickness(UnitDouble thick) {
		d_thickness = thick;
		changed();
	}
	
	/**
	 * Makes this Slab an imprint of base object.
	 */
	protected void imprint(Object baseObj) {
		if(!(baseObj instanceof Slab)) { return; }
		// Updates are paused so that the direct field writes below produce a single OBJECT_CHANGED
		// event at resumeUpdates.
		ADomainObject.pauseUpdates(this, false);
		super.imprint(baseObj);
		Slab slab = (Slab)baseObj;
		// setting the parent since it will be carried over from another Slab
		for(Iterator fIter = getFaceIterator(); fIter.hasNext();) {
			SlabFace sf = (SlabFace)fIter.next();
			// Faces carried over from the base slab still point at it, so each is re-parented;
			// otherwise face geometry and selection would read the base slab.
			sf.d_slab = this;
		}
		// Clones are taken so the two slabs hold separate point objects; translate changes points
		// in place, which would otherwise move both slabs.
		d_thickness = (UnitDouble)slab.d_thickness.clone();
		d_pt1 = (UnitPoint3D)slab.d_pt1.clone();
		d_pt2 = (UnitPoint3D)slab.d_pt2.clone();
		d_pt3 = (UnitPoint3D)slab.d_pt3.clone();
		ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}
	
	protected void fillExtraRecords(FDSInputRecord rec) {
		rec.setValue("PERMIT_HOLE", d_permitHole);
		rec.setValue("SAWTOOTH", d_sawtooth);
		rec.setValue("THICKEN", d_thicken);
	}

	/**
	 * Returns "OBST" the FDS group name.
	 */
	public String getFDSType() { return "OBST"; }

	public void getInputRecords(Collection<FDSInputRecord> recs) {
	}

	public int getNumFaces() { return NUM_FACES; }

	public String getTypeDescription() { return "Slab"; }
	
	/**
	 * Gets the three UnitPoint3D objects in an array which represent
	 * the points of Slab.
	 */
	public UnitPoint3D[] getPoints() {
		return new UnitPoint3D[] { d_pt1, d_pt2, d_pt3 };
	}
	
	/**
	 * Gets the thickness of Slab
	 */
	public UnitDouble getThickness() { return d_thickness; }
	
	/**
	 * Returns true if Slab is to be sawtoothed
	 */
	public boolean isSawtoothed() { return d_sawtooth; }
	
	/**
	 * Returns true if Slab is to be thickened
	 */
	public boolean isThickened() { return d_thicken; }

	/**
	 * Returns true if Slab permits holes
	 */
	public boolean permitsHole() { return d_permitHole; }

	/**
	 * Returns true since Slab can be rasterized
	 */
	public boolean isRasterizable() { return true; }

	/**
	 * Returns true
	 */
	public boolean isSolid() { return true; }

	/**
	 * Returns null; Slab has no interior fragment generator
	 */
	public IFDSFragGenerator getInteriorFragGenerator() { return null; }

	public void setMaterial(int faceIndex, Material mat) {
		// Any index below NUM_FACES gives mat to all five faces. A larger index changes nothing
		// and fires no event.
		if(faceIndex < getNumFaces()) {
			for(Iterator fIter = d_faces.iterator(); fIter.hasNext();) {
				IFace f = (IFace)fIter.next();
				f.setMaterial(mat);
			}
			changed();
		}
	}

	public Material getMaterial(int faceIndex) {
		// A negative index passes this check and reaches Vector.get, which throws.
		if(faceIndex < getNumFaces()) {
			return d_faces.get(faceIndex).getMaterial();
		}
		return null;
	}
	
	/**
	 * Saves geometry attributes so they can be restored on undo
	 */
	private class SaveGeomTask extends ATask {
		/**
		 * Snapshot taken by run() and written back by undo(); these fields shadow the slab's own
		 * fields of the same names.
		 */
		private UnitDouble d_thickness;
		private UnitPoint3D d_pt1;
		private UnitPoint3D d_pt2;
		private UnitPoint3D d_pt3;
		public SaveGeomTask(int est) {
			super(est, true);
		}
		public void undo() {
			// setThickness and setPoints each fire changed(); pausing collapses them into the one
			// event passed to resumeUpdates.
			ADomainObject.pauseUpdates(Slab.this, false);
			setThickness(d_thickness);
			setPoints(d_pt1, d_pt2, d_pt3);
			ADomainObject.resumeUpdates(Slab.this, new FDSObjectDomainEvent(Slab.this, PyroDomainEvent.OBJECT_CHANGED));
		}
		public void run() {
			// Clones are required because translate later changes the live point objects in place,
			// which would alter an uncloned snapshot.
			d_thickness = (UnitDouble)Slab.this.d_thickness.clone();
			d_pt1 = (UnitPoint3D)Slab.this.d_pt1.clone();
			d_pt2 = (UnitPoint3D)Slab.this.d_pt2.clone();
			d_pt3 = (UnitPoint3D)Slab.this.d_pt3.clone();
		}
	}

	protected Task taskSaveGeometry() {
		return new SaveGeomTask(0);
	}
	
	/**
	 * All three points are rotated about base in GEOM_LENGTH_UNIT. Thickness is left unchanged,
	 * since a rotation keeps the triangle's shape and distances.
	 */
	protected void rotate(UnitPoint3D base, Vector3d rotAxis, UnitDouble amount) {
		Unit lu = Geometry.GEOM_LENGTH_UNIT;
		Point3d base3d = base.getPoint3dValue(lu);
		Matrix3d rot = getRotateMat(rotAxis, amount);
		Point3d p1 = d_pt1.getPoint3dValue(lu);
		Point3d p2 = d_pt2.getPoint3dValue(lu);
		Point3d p3 = d_pt3.getPoint3dValue(lu);
		rotatePoint(p1, base3d, rot);
		rotatePoint(p2, base3d, rot);
		rotatePoint(p3, base3d, rot);
		setPoints(
				new UnitPoint3D(p1, lu),
				new UnitPoint3D(p2, lu),
				new UnitPoint3D(p3, lu)
		);
	}

	protected void mirror(int internalPlane, UnitDouble mirrorValue) {
	}

	protected void scale(UnitPoint3D base, Tuple3d scale) {
		// Non-negative factors are asserted, so scaling cannot reflect the triangle and flip its
		// normal, which would change the side the thickness extrudes to.
		assert scale.x >= 0.0 && scale.y >= 0.0 && scale.z >= 0.0;
		Unit lu = Geometry.GEOM_LENGTH_UNIT;
		Point3d base3d = base.getPoint3dValue(lu);
		Point3d p1 = d_pt1.getPoint3dValue(lu);
		Point3d p2 = d_pt2.getPoint3dValue(lu);
		Point3d p3 = d_pt3.getPoint3dValue(lu);
		double thickness = d_thickness.getValue(lu);
		scalePoint(p1, base3d, scale);
		scalePoint(p2, base3d, scale);
		scalePoint(p3, base3d, scale);
		// Thickness is recomputed from the already-scaled points, so the normal is taken from the
		// new triangle shape.
		thickness = scaleThickness(thickness, base3d, scale, p1, p2, p3);
		// Paused so the point and thickness setters yield one combined OBJECT_CHANGED event.
		ADomainObject.pauseUpdates(this, false);
		setPoints(
                new UnitPoint3D(p1, lu),
                new UnitPoint3D(p2, lu),
                new UnitPoint3D(p3, lu)
        );
		setThickness(new UnitDouble(thickness, lu));
		ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}
	
	/**
	 * The thickness becomes the length of the extrusion vector after the same scaling as the
	 * points, with the original sign put back. Example: a flat z=0 slab with thickness 0.2 has
	 * extrusion (0,0,-0.2); the new thickness is that vector's length after scaling.
	 */
	private double scaleThickness(double thickness, Point3d base, Tuple3d scale, Point3d ... points) {
		Vector3d extrusionVec = getExtrusionVec(thickness, points);
		scaleVector(extrusionVec, base, scale);
		if(thickness < 0.0) {
			return -extrusionVec.length();
		}
		else {
			return extrusionVec.length();
		}
	}

	protected void translate(UnitPoint3D delta) {
		// Points are shifted in place, and the normal and thickness are unaffected.
		d_pt1.add(delta);
		d_pt2.add(delta);
		d_pt3.add(delta);
		changed();
	}
	
	/**
	 * Fires a modification event.
	 */
	private void changed() {
		// Called by every setter, so each fires its own event unless the caller has paused
		// updates.
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}
	
	/**
	 * Gets extrusion vector by multiplying the negated thickness by the normalized normal
	 */
	private static Vector3d getExtrusionVec(double thickness, Point3d ... points) {
		Vector3d extrusionVec = getNormal(points);
		// Pointing opposite the normal: for the default triangle, normal (0,0,1) and thickness 0.2
		// give (0,0,-0.2), so the slab extends downward.
		extrusionVec.scale(-thickness);
		return extrusionVec;
	}
	
	/**
	 * Gets the unit normal of the triangle defined by the first three points.
	 */
	private static Vector3d getNormal(Point3d ... points) {
		assert points.length >= 3;
		Vector3d normal = new Vector3d();
		Vector3d v1 = new Vector3d();
		v1.sub(points[1], points[0]);
		Vector3d v2 = new Vector3d();
		v2.sub(points[2], points[0]);
		// Worked case: p1=(0,0,0), p2=(1,0,0), p3=(0,1,0) give v1=(1,0,0), v2=(0,1,0) and a normal
		// of (0,0,1). Collinear points give a zero cross product, which has no direction to
		// normalize.
		normal.cross(v1, v2);
		normal.normalize();
		return normal;
	}
	
	/**
	 * Defines slab surface
	 */
	private static class SlabFace implements IFace, Serializable {
		static final long serialVersionUID = 1L;
		/**
		 * Public and non-final so Slab.imprint can re-point faces copied from another slab.
		 */
		public Slab d_slab;
		public final int d_faceIndex;
		private Material d_material;
		public SlabFace(Slab slab, int faceIndex) {
			d_slab = slab;
			d_faceIndex = faceIndex;
		}
		public Object clone() {
			try { return super.clone(); } catch(CloneNotSupportedException cne) { return null; }
		}
		public String getName() {
			return FDS_FACE_NAMES[d_faceIndex];
		}
		public Material getMaterial() {
			return d_material;
		}
		public void setMaterial(Material m) {
			d_material = m;
		}
		public void getGeometry(Geometry g) {
			Point3d[] verts = getGeomVerts();
			PrimProps props = new PrimProps(getMaterial(), d_slab.getColor());
			// Only slots 0 and 1 yield three vertices; the side faces yield four and become quads.
			if(verts.length == 3) {
				g.addTriangle(new Triangle(verts, props));
			}
			else {
				g.addQuad(new Quad(verts, props));
			}
		}
		
		/**
		 * Gets the geometric vertices to each face according to their
		 * material face index.
		 */
		private Point3d[] getGeomVerts() {
			Unit u = Geometry.GEOM_LENGTH_UNIT;
			double thickness = d_slab.d_thickness.getValue(u);
			Point3d[] points = Util.convertArray(u, d_slab.d_pt1, d_slab.d_pt2, d_slab.d_pt3);
			// Reversing the order flips the normal. For the default triangle with thickness -0.2,
			// points become (0,1,0),(1,0,0),(0,0,0), the normal is (0,0,-1), and the extrusion is
			// (0,0,0.2), upward.
			if(thickness < 0.0) {
				thickness = -thickness;
				points = new Point3d[] { points[2], points[1], points[0] };
			}
			Point3d[] verts;
            switch (d_faceIndex) {
                case FACE_POINTS:
                    verts = new Point3d[3];
                    verts[0] = points[0];
                    verts[1] = points[1];
                    verts[2] = points[2];
                    break;
                case FACE_POINTS_EXTRUDED: {
                    // The offset triangle lists points in reverse order (p3, p2, p1), giving it
                    // winding opposite to slot 0.
                    Vector3d extrusionVec = getExtrusionVec(thickness, points);
                    verts = new Point3d[3];
                    verts[0] = points[2];
                    verts[0].add(extrusionVec);
                    verts[1] = points[1];
                    verts[1].add(extrusionVec);
                    verts[2] = points[0];
                    verts[2].add(extrusionVec);
                    break;
                }
                case FACE_P1_P2: {
                    Vector3d extrusionVec = getExtrusionVec(thickness, points);
                    verts = new Point3d[4];
                    // Each side quad runs pi, pi offset, pj offset, pj. The offset corners are new
                    // Point3d copies so the unshifted entries stay at their original positions.
                    verts[0] = points[0];
                    verts[1] = new Point3d(points[0]);
                    verts[1].add(extrusionVec);
                    verts[2] = new Point3d(points[1]);
                    verts[2].add(extrusionVec);
                    verts[3] = points[1];
                    break;
                }
                case FACE_P2_P3: {
                    Vector3d extrusionVec = getExtrusionVec(thickness, points);
                    verts = new Point3d[4];
                    verts[0] = points[1];
                    verts[1] = new Point3d(points[1]);
                    verts[1].add(extrusionVec);
                    verts[2] = new Point3d(points[2]);
                    verts[2].add(extrusionVec);
                    verts[3] = points[2];
                    break;
                }
                case FACE_P3_P1: {
                    Vector3d extrusionVec = getExtrusionVec(thickness, points);
                    verts = new Point3d[4];
                    verts[0] = points[2];
                    verts[1] = new Point3d(points[2]);
                    verts[1].add(extrusionVec);
                    verts[2] = new Point3d(points[0]);
                    verts[2].add(extrusionVec);
                    verts[3] = points[0];
                    break;
                }
                default:
                    verts = null;
                    assert false;
                    break;
            }
			return verts;
		}
		public Iterator getVentIterator() { return null; }
		
		public boolean isSelected() {
			return d_slab.isSelected();
		}
		
		public void setSelected(boolean selected) {
			d_slab.setSelected(selected);
		}
		public FDSObject getAttachedObj() {
			return d_slab;
		}
		public UnitPoint3D[] getVerts() {
			return Util.convertArray(Geometry.GEOM_LENGTH_UNIT, getGeomVerts());
		}
		public IFDSFragGenerator getFDSFragGenerator() {
        	// The face properties forward the slab's flags at call time, and the cell priority
        	// depends on whether holes are permitted.
        	return new BlockFragGenerator(new AFDSFaceProps(this) {
				public boolean isThickened() {
					return d_slab.isThickened();
				}
				public boolean permitsHoles() {
					return d_slab.permitsHole();
				}
				public boolean isSawtoothed() {
					return d_slab.isSawtoothed();
				}
        	}, FDSRasterization.getCellPriority(false, true, d_slab.permitsHole()));
		}
	}
}
