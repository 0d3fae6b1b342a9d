/*
 * Models a flat polygon as an ordered array of unit-carrying points, exposed to the rest of the
 * domain as one face. Every edit to the points or material goes through changed(), which fires an
 * OBJECT_CHANGED domain event. imprint and the undo step wrap their several edits in
 * pauseUpdates/resumeUpdates. The inner face reads the same point array directly to emit a
 * triangle or quad and to supply a block fragment generator for rasterization.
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
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.ATask;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class FDSConvexPoly extends AbstractFDSObject implements Serializable {
	static final long serialVersionUID = 1L;
	
	/**
	 * Vertex array shared with the face, which reads it through d_obj; getPoints returns this same
	 * array, so writes made through it skip changed().
	 */
	private UnitPoint3D [] d_points;
	
	/**
	 * Keeps the given array as is and builds the lone face with the material, stored as the only
	 * entry of the inherited d_faces.
	 */
	public FDSConvexPoly(Material mat, UnitPoint3D... points) {
		super("Convex Polygon");
		d_points = points;
		
		ConvexPolyFace face = new ConvexPolyFace(this);
		face.setMaterial(mat);

		d_faces = new Vector<IFace>(1);
		d_faces.add(face);
	}
	
	private void changed() {
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}
	
	public void setPoints(UnitPoint3D... points) {
		d_points = points;
		changed();
	}
	
	public UnitPoint3D[] getPoints() {
		return d_points;
	}
	
	public int getNumPoints() {
		return d_points.length;
	}
	
	public UnitPoint3D getPoint(int index) {
		assert index >= 0 && index < d_points.length;
		return d_points[index];
	}
	
	public void setPoint(int index, UnitPoint3D p) {
		assert index >= 0 && index < d_points.length;
		d_points[index] = p;
		changed();
	}
	
	/**
	 * Casts face 0, the constructor's ConvexPolyFace, which every material call goes through.
	 */
	private ConvexPolyFace getFace() { 
		return (ConvexPolyFace)getFace(0);
	}

	@Override
	protected void imprint(Object baseObject) {
		if (!(baseObject instanceof FDSConvexPoly)) return;
		
		//what we actually want here is the following:
		//super.imprint(o), rewritten to pause updates to the object
		//so we can wait to notify everyone just once about all of the changes
		ADomainObject.pauseUpdates(this);
		super.imprint(baseObject);
		// Re-points the face at this polygon so its material changes and geometry use this
		// object's points rather than those of any other object it was attached to.
		this.getFace().d_obj = this;
		FDSConvexPoly t = (FDSConvexPoly)baseObject;
		// Copies each point so later in-place edits on either polygon do not show up in the other.
		this.d_points = clonePoints(t.d_points);
		changed();
		ADomainObject.resumeUpdates(this);
	}
	
	private static UnitPoint3D [] clonePoints(UnitPoint3D [] points) {
		UnitPoint3D [] newPoints = new UnitPoint3D[points.length];
		for (int i=0; i<points.length; i++)
			newPoints[i] = (UnitPoint3D)points[i].clone();
		
		return newPoints;
	}
	
	/**
	 * Undo step: run() snapshots copies of the points plus the material, and undo() puts both
	 * back, with updates paused so listeners hear once.
	 */
	private class SaveGeomTask extends ATask {
		private UnitPoint3D [] d_points;
		private Material d_mat;
		
		public SaveGeomTask(int est) {
			super(est, true);
		}

		@Override
		public void undo() {
			ADomainObject.pauseUpdates(FDSConvexPoly.this);
			FDSConvexPoly.this.setPoints(d_points);
			FDSConvexPoly.this.setMaterial(d_mat);
			ADomainObject.resumeUpdates(FDSConvexPoly.this);
		}

		@Override
		public void run() {
			d_points = clonePoints(FDSConvexPoly.this.d_points);
			d_mat = FDSConvexPoly.this.getMaterial();
		}
	}
	
	@Override
	protected Task taskSaveGeometry() {
		return new SaveGeomTask(0);
	}

	@Override
	protected void translate(UnitPoint3D delta) {
		Unit lu = Geometry.GEOM_LENGTH_UNIT;
		Point3d delta3d = delta.getPoint3dValue(lu);
		// Each vertex is shifted in the geometry unit and replaced in the same array; e.g. a point
		// (1,2,3) with delta (0.5,0,0) becomes (1.5,2,3).
		for(int i=0; i<d_points.length; i++) {
			Point3d p3d = d_points[i].getPoint3dValue(lu);
			p3d.add(delta3d);
			d_points[i] = new UnitPoint3D(p3d, lu);
		}
		changed();
	}

	@Override
	protected void rotate(UnitPoint3D base, Vector3d rotAxis, UnitDouble amount) {
		Unit lu = Geometry.GEOM_LENGTH_UNIT;
		Point3d base3d = base.getPoint3dValue(lu);
		Matrix3d rot = getRotateMat(rotAxis, amount);

		// Every vertex is turned about base3d by the one matrix built from the axis and angle.
		for(int i=0; i<d_points.length; i++) {
			Point3d p3d = d_points[i].getPoint3dValue(lu);
			rotatePoint(p3d, base3d, rot);
			d_points[i] = new UnitPoint3D(p3d, lu);
		}
		
		changed();
	}

	@Override
	protected void mirror(int internalPlane, UnitDouble value) {
		//mirroring is not implemented for polygons
	}

	@Override
	protected void scale(UnitPoint3D base, Tuple3d scale) {
		assert scale.x >= 0 && scale.y >= 0 && scale.z >= 0; //not yet supported
		Unit lu = Geometry.GEOM_LENGTH_UNIT;
		Point3d base3d = base.getPoint3dValue(lu);
		
		// Each vertex is scaled about base3d through scalePoint, with the assert above limiting
		// factors to non-negative values.
		for(int i=0; i<d_points.length; i++) {
			Point3d p3d = d_points[i].getPoint3dValue(lu);
			scalePoint(p3d, base3d, scale);
			d_points[i] = new UnitPoint3D(p3d, lu);
		}
		
		changed();
	}

	@Override
	public int getNumFaces() {
		//the whole polygon is treated as a single face
		return 1;
	}

	@Override
	public void setMaterial(int faceIndex, Material mat) {
		// faceIndex is ignored: any index reaches the single face.
		getFace().setMaterial(mat);
	}

	@Override
	public Material getMaterial(int faceIndex) {
		return getFace().getMaterial();
	}

	@Override
	public void getInputRecords(Collection<FDSInputRecord> recs) {
		//TODO: implement
	}

	@Override
	public String getFDSType() {
		return "POLY";
	}

	@Override
	public String getTypeDescription() {
		return "Convex Polygon";
	}

	@Override
	public boolean isRasterizable() {
		return true;
	}
	
	@Override
	public boolean isSolid() {
		return false;
	}
	
	@Override
	public IFDSFragGenerator getInteriorFragGenerator() {
		return null;
	}
	

	/**
	 * The polygon's single face; it keeps the material and a back reference to the owning polygon,
	 * whose d_points it reads for geometry and vertices.
	 */
	private static class ConvexPolyFace implements IFace, Serializable {
		static final long serialVersionUID = 1L;
		
		private Material d_mat;
		private FDSConvexPoly d_obj;
		
		public ConvexPolyFace(FDSConvexPoly obj) {
			d_obj = obj;
		}
		
		public Object clone() {
			try {
				// Object.clone gives a shallow copy, so the copy shares d_obj and d_mat with this
				// face.
				return super.clone();
			} catch (CloneNotSupportedException e) {
				assert false;
				return null;
			}
		}
		
		public String getName() {
			return "Triangle Face";
		}

		public void getGeometry(Geometry g) {
			PrimProps props = new PrimProps(d_mat, d_obj.getColor());
			Unit lu = Geometry.GEOM_LENGTH_UNIT;
			// Three points give one triangle and four give one quad, both in GEOM_LENGTH_UNIT with
			// the face material and object color; any other count adds nothing to g.
			if (d_obj.d_points.length == 3) {
				Point3d p1 = d_obj.d_points[0].getPoint3dValue(lu);
				Point3d p2 = d_obj.d_points[1].getPoint3dValue(lu);
				Point3d p3 = d_obj.d_points[2].getPoint3dValue(lu);
				g.addTriangle(new Triangle(p1, p2, p3, props));
			} else if (d_obj.d_points.length == 4) {
				Point3d p1 = d_obj.d_points[0].getPoint3dValue(lu);
				Point3d p2 = d_obj.d_points[1].getPoint3dValue(lu);
				Point3d p3 = d_obj.d_points[2].getPoint3dValue(lu);
				Point3d p4 = d_obj.d_points[3].getPoint3dValue(lu);
				g.addQuad(new Quad(p1, p2, p3, p4, props));
			}
		}

		public Material getMaterial() {
			return d_mat;
		}

		public void setMaterial(Material m) {
			d_mat = m;
			// Notifies through the owner so a material change reaches listeners like a point edit.
			d_obj.changed();
		}

		public Iterator getVentIterator() {
			return null;
		}

		public boolean isSelected() {
			return false;
		}

		public void setSelected(boolean selected) {
			//noop
		}
		
		public UnitPoint3D [] getVerts() {
			// Returns the owner's live array, not a copy.
			return d_obj.d_points;
		}
		
		public IFDSFragGenerator getFDSFragGenerator() {
			// Rasterizes through a BlockFragGenerator whose face props say not thickened, holes
			// allowed and not sawtoothed.
			return new BlockFragGenerator(
					new AFDSFaceProps(this) {
						public boolean isThickened() {
							return false;
						}
						public boolean permitsHoles() {
							return true;
						}
						public boolean isSawtoothed() { 
							return false; 
						}
					},
					FDSRasterization.getCellPriority(false, true, true)	
			);			
		}
		
		public FDSObject getAttachedObj() {
			return d_obj;
		}
	}
}
