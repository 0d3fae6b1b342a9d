package eltabex.legacy_2006_2.legacy.v16;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.AbstractFDSObject;
import eltabex.legacy_2006_2.domain.AbstractFace;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.util.ATask;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

public class AlignedBlock
	extends AbstractFDSObject
	implements Serializable, Cloneable {

	static final long serialVersionUID = 1L;
	
	private UnitPoint3D d_minPoint;
	private UnitPoint3D d_maxPoint;
	private boolean d_thicken = false;
	private boolean d_permitHole = true;
	private boolean d_sawtooth = true;

	// Define the faces
	public static final byte MIN_X = 0;
	public static final byte MAX_X = 1;
	public static final byte MIN_Y = 2;
	public static final byte MAX_Y = 3;
	public static final byte MIN_Z = 4;
	public static final byte MAX_Z = 5;

	// Define the number of faces
	public static final int NUM_FACES = 6;
	
	// Define the names of the faces
	private static final String[] FACE_NAMES = new String[] { "Min X", "Max X", "Min Y", "Max Y", "Min Z", "Max Z" };
	
	// Define the axes
	private static final byte X = 0;
	private static final byte Y = 1;
	private static final byte Z = 2;
	private static final int NUM_ROT_AXES = 3;
	
	// Define an array for lookups
	private static final byte[][] FACE_INDEX_ROT_LU = new byte[NUM_ROT_AXES][NUM_FACES];
	static {
		// Maps a face index to the face it lands on after a quarter turn about the X, Y or Z axis;
		// the face on that axis keeps its index, for example rotating about X sends MIN_Y to
		// MIN_Z.
		FACE_INDEX_ROT_LU[X][MIN_X] = MIN_X;
		FACE_INDEX_ROT_LU[X][MAX_X] = MAX_X;
		FACE_INDEX_ROT_LU[X][MIN_Y] = MIN_Z;
		FACE_INDEX_ROT_LU[X][MAX_Y] = MAX_Z;
		FACE_INDEX_ROT_LU[X][MIN_Z] = MAX_Y;
		FACE_INDEX_ROT_LU[X][MAX_Z] = MIN_Y;
		FACE_INDEX_ROT_LU[Y][MIN_X] = MAX_Z;
		FACE_INDEX_ROT_LU[Y][MAX_X] = MIN_Z;
		FACE_INDEX_ROT_LU[Y][MIN_Y] = MIN_Y;
		FACE_INDEX_ROT_LU[Y][MAX_Y] = MAX_Y;
		FACE_INDEX_ROT_LU[Y][MIN_Z] = MIN_X;
		FACE_INDEX_ROT_LU[Y][MAX_Z] = MAX_X;
		FACE_INDEX_ROT_LU[Z][MIN_X] = MIN_Y;
		FACE_INDEX_ROT_LU[Z][MAX_X] = MAX_Y;
		FACE_INDEX_ROT_LU[Z][MIN_Y] = MAX_X;
		FACE_INDEX_ROT_LU[Z][MAX_Y] = MIN_X;
		FACE_INDEX_ROT_LU[Z][MIN_Z] = MIN_Z;
		FACE_INDEX_ROT_LU[Z][MAX_Z] = MAX_Z;
	}
	
	public AlignedBlock(Material mat) {
		
		// Call the next constructor
		this(null, null, mat);
	
	}
	
    public AlignedBlock(UnitPoint3D minPoint, UnitPoint3D maxPoint, Material mat) {
    	
		// Call the next constructor
		this(minPoint, maxPoint, "Obstruction", mat);
	
    }

    public AlignedBlock(UnitPoint3D minPoint, UnitPoint3D maxPoint, String description, Material mat) {
    	
		// Call the next constructor
		this(minPoint, maxPoint, description, null, mat);
	
    }

	public AlignedBlock(UnitPoint3D minPoint, UnitPoint3D maxPoint, String description, Color c, Material mat) {
		
		// Call the superclass constructor
		super (description);
		
		// Set the min and max
		this.d_minPoint = minPoint;
		this.d_maxPoint = maxPoint;
		
		// Exactly six faces, one per index MIN_X..MAX_Z, each using the same material; later code
		// indexes d_faces 0..5 directly.
		d_faces = new Vector (6);
		for (byte i = MIN_X; i <= MAX_Z; i++) {
			d_faces.add (new AlignedBlockFace (this, i, mat));   // set the faces to the specified material
		}
		setColor (c);
		
	}

	/**
	 * Make an exact copy of this item.
	 */
	public Object clone() {
		
		// Copy the class
		return (AlignedBlock)super.clone();
		
	}

	protected void imprint (Object baseObject) {
		if (!(baseObject instanceof AlignedBlock)) return;
		// Updates are paused so the field copies below raise one change event at resume time, not
		// one per field.
		ADomainObject.pauseUpdates(this, false);
		
		// copy over the superclass info
		super.imprint(baseObject);
		AlignedBlock obj = (AlignedBlock)baseObject;
		
		// Make sure the faces are associated with this block, not the other
		Iterator fIter = getFaceIterator();
		while (fIter.hasNext()) {
			AlignedBlockFace abf = (AlignedBlockFace) fIter.next();
			// After a copy the faces may still point at the source block; this repoints them so
			// getAttachedObj returns this block.
			abf.d_block = this;
		}
		// copy the remaining fields
		d_minPoint = obj.d_minPoint == null ? null : (UnitPoint3D)obj.d_minPoint.clone();
		d_maxPoint = obj.d_maxPoint == null ? null : (UnitPoint3D)obj.d_maxPoint.clone();
		d_thicken = obj.d_thicken;
		d_permitHole = obj.d_permitHole;
		d_sawtooth = obj.d_sawtooth;
		ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent (this, PyroDomainEvent.OBJECT_CHANGED));
	}
	
	private abstract class ModifyGeomTask extends ATask {
		private UnitPoint3D d_min;
		private UnitPoint3D d_max;
		private final Material[] d_mats = new Material[6];
		/**
		 * The snapshot taken in run() is what undo() restores: both corners and the six face
		 * materials.
		 */
		public ModifyGeomTask(int est, boolean undoable) {
			super(est, undoable);
		}
		public abstract void modify();
		public void undo() {
			ADomainObject.pauseUpdates(AlignedBlock.this);
			AlignedBlock.this.setMinPoint(d_min);
			AlignedBlock.this.setMaxPoint(d_max);
			for (int face = 0; face < 6; face++) {
				AlignedBlock.this.d_faces.get(face).setMaterial (d_mats[face]);
			}
			ADomainObject.resumeUpdates(AlignedBlock.this);
		}
		public void run() {
			// Corners are cloned before modify() runs, so later edits to the live points cannot
			// change the snapshot; both corners must be set.
			d_min = (UnitPoint3D)AlignedBlock.this.getMinPoint().clone();
			d_max = (UnitPoint3D)AlignedBlock.this.getMaxPoint().clone();
			for (int face = 0; face < 6; face++) {
				d_mats[face] = AlignedBlock.this.d_faces.get(face).getMaterial();
			}
			modify();
		}
	}

		
	/**
	 * Compares two AlignedBlock objects
	 */
	public boolean equals(Object obj) {
		
		// super.equals is expected to reject other types, since the cast below assumes obj is an
		// AlignedBlock.
		if (!(super.equals(obj))) { return false; }
		
		// Make sure we have an AlignedBlock object
		AlignedBlock b = (AlignedBlock)obj;
		
		// Make sure the min points match
		if (((d_minPoint == null && b.d_minPoint == null) ||
			(d_minPoint != null && d_minPoint.equals(b.d_minPoint))) && 
			
			// Make sure the max points match
			((d_maxPoint == null && b.d_maxPoint == null) ||
			(d_maxPoint != null && d_maxPoint.equals(b.d_maxPoint))) && 
			
			d_thicken == b.d_thicken && 
			d_permitHole == b.d_permitHole &&
			d_sawtooth == b.d_sawtooth
			) { return true; }
		
		return false;
		
	}
	
	public String getPropertyHashString() {
		Unit meters = SI.METER;
		String s = super.getPropertyHashString();
		if (d_minPoint != null) {
			s += d_minPoint.x(meters) + "," + d_minPoint.y(meters) + 
				"," + d_minPoint.z(meters) + ";";
		}
		if (d_maxPoint != null) {
			s += d_maxPoint.x(meters) + "," + d_maxPoint.y(meters) + 
				"," + d_maxPoint.z(meters) + ";";
		}
		// Flags are always appended, so two blocks that differ only in a flag give different
		// strings even with null corners.
		s += d_permitHole + "," + d_thicken + "," + d_sawtooth + ";";
		return s;
	}
	
	// Custom read method to read in old Block data
	private void readObject (java.io.ObjectInputStream stream) throws IOException, 
	ClassNotFoundException {
		if (stream instanceof EltaBexObjectInputStream) {
			EltaBexObjectInputStream pyroStream = (EltaBexObjectInputStream) stream;
			// Streams older than version 15 hold the earlier Block layout; its fields are read by
			// name and rebuilt into an AlignedBlock.
			if (pyroStream.getVersion() < 15) {
				// convert old Block to AlignedBlock
				ensureKeyed();
				// A null name means the object has not been converted yet; a named one falls
				// through to default reading.
				if (getName() == null) {
					initDomainHelper();
					System.out.print("Reading old Block object into AlignedBlock: ");
					ObjectInputStream.GetField gf = stream.readFields();
					String name = (String)gf.get("d_name", null);
					taskSetName(name).run();
					setVisible(true);
					d_minPoint = (UnitPoint3D)gf.get("d_minPoint", null);
					d_maxPoint = (UnitPoint3D)gf.get("d_maxPoint", null);
					Material[] materials = (Material[])gf.get("d_materials", null);
					d_faces = new Vector(6);
					for (byte i = MIN_X; i <= MAX_Z; i++){
						// The old layout stored one material per face in the same MIN_X..MAX_Z
						// order, so materials[i] belongs to face i.
						d_faces.add(new AlignedBlockFace(this, i, materials[i]));
					}
					initEvents();
					// Use the old compatibility defaults
					d_permitHole = true;
					d_sawtooth = true;
				} else {
					// already converted
					stream.defaultReadObject();
				}
			} else {
				stream.defaultReadObject();
			}
		} else {
			stream.defaultReadObject();
		}
	}
	
	
	public void setMinPoint(UnitPoint3D minPoint) {
		// Set the min point
		d_minPoint = minPoint;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent (this, PyroDomainEvent.OBJECT_CHANGED));
	}
	
	public void setMaxPoint(UnitPoint3D maxPoint) {
		d_maxPoint = maxPoint;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent (this, PyroDomainEvent.OBJECT_CHANGED));
	}

	public UnitPoint3D getMinPoint() {
		return d_minPoint;
	}

	public UnitPoint3D getMaxPoint() {
		return d_maxPoint;
	}

	public String toString() {
		// Set the description
		String str = "";
		
		// Add the name if given
		String name = getName();
		if (name!=null && !name.equals("")) { str += " [" + name + "]"; }
		
		return str;
	}

	/**
	  * Gets the number of faces
	  */
	public int getNumFaces() {
		
		return AlignedBlock.NUM_FACES;
	
	}
		
	public Material getMaterial(int faceIndex) {
		
		// Get the material
		return d_faces.get(faceIndex).getMaterial();

	}

	public void setMaterial(int faceIndex, Material mat) {
		
		// Set the material
		d_faces.get(faceIndex).setMaterial(mat);
		
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent (this, PyroDomainEvent.OBJECT_CHANGED));
	
	}
		
	public Material getMaterial() {

		// Get the material on the first face
		Material m0 = getMaterial(0);
		
		// Make sure each material matches
		for (int i=0; i<AlignedBlock.NUM_FACES; i++) {
			
			// Make sure the same material is used on the current face
			if (m0 != getMaterial(i)) { return null; }
		
		}
		
		// Return the first material since they are all the same
		return m0;
	
	}

	public boolean isUniformMaterial() {
		
		return getMaterial() != null;
		
	}

	public String getFDSType() {
		return "OBST";
	}
	
	/**
	 * FDSInputRecord-based method for generating FDS
	 */
	public void getInputRecords(Collection<FDSInputRecord> recs) {
		
		FDSInputRecord rec = new FDSInputRecord();

		// Set the type
		rec.setType("OBST");

		// Output the position
		Vector coords = new Vector(6);
		Unit u = FdsSISystem.getInstance().getLengthUnit();
		// XB is written in FDS order xmin,xmax,ymin,ymax,zmin,zmax; both corners must be non-null
		// here.
		coords.add (Double.valueOf(d_minPoint.x(u)));
		coords.add (Double.valueOf(d_maxPoint.x(u)));
		coords.add (Double.valueOf(d_minPoint.y(u)));
		coords.add (Double.valueOf(d_maxPoint.y(u)));
		coords.add (Double.valueOf(d_minPoint.z(u)));
		coords.add (Double.valueOf(d_maxPoint.z(u)));
		rec.setValue("XB", coords);

		// Output the material
		if (isUniformMaterial()) {
			// One material on all faces is written as a single SURF_ID.
			rec.setValue("SURF_ID", d_faces.get(0).getMaterial().getName());
		} else if (d_faces.get(0).getMaterial() == d_faces.get(1).getMaterial() && 
			d_faces.get(0).getMaterial() == d_faces.get(2).getMaterial() && 
			d_faces.get(0).getMaterial() == d_faces.get(3).getMaterial()) {
			// When the four side faces match, SURF_IDS takes three names in top, sides, bottom
			// order: face 5 (Max Z), face 0, then face 4 (Min Z).
			Vector mats = new VectorFromArray(new String[] {
				d_faces.get(5).getMaterial().getName(), 
				d_faces.get(0).getMaterial().getName(), 
				d_faces.get(4).getMaterial().getName() });
			rec.setValue("SURF_IDS", mats);
		} else {
			Vector mats = new Vector(6);
			for (int i=0; i<6; i++) { 
				mats.add(d_faces.get(i).getMaterial().getName()); 
			}
			// Otherwise all six names follow the face index order Min X..Max Z.
			rec.setValue("SURF_ID6", mats);
		}
		// Output the color, if there is one
		Color c = getColor();
		if (c != null) {
			// Components are floats in 0..1, not 0..255.
			float[] rgb = c.getRGBComponents (null);
			Vector color = new Vector(3);
			color.add (Double.valueOf(rgb[0]));
			color.add (Double.valueOf(rgb[1]));
			color.add (Double.valueOf(rgb[2]));
			rec.setValue("RGB", color);
		}
		// Advanced properties
		rec.setValue("PERMIT_HOLE", d_permitHole);
		rec.setValue("SAWTOOTH", d_sawtooth);
		rec.setValue("THICKEN", d_thicken);
		// Output the comment
		rec.setComment(getName());
		// Get an input record corresponding to each event
		Collection eventRecords = getEventInputRecords(rec);
		// If events produce records, they replace this base record rather than being added beside
		// it.
		if (eventRecords.size() == 0) {  // no events,
			recs.add (rec);   // add this record to output
		}	else {   // add all of the event records to the output			
			recs.addAll( eventRecords );
		}

	}
	
	// Face of an aligned block with a particular material.
	public static class AlignedBlockFace
		extends AbstractFace 
		implements Serializable {

		static final long serialVersionUID = 1L;
		
		private AlignedBlock d_block;					// Associated block
		private byte d_index;							// Index of the face
		
		// Constructor
		public AlignedBlockFace() {
			// Empty default constructor
		}

		// Constructor
		public AlignedBlockFace(AlignedBlock block, byte index, Material material) {
			
			super (material);
			
			d_block = block;
			d_index = index;
			
		}
		
		/**
		 * Makes an exact copy of this object (shallow clone)
		 */
		public Object clone() {
			
			return super.clone();

		}

		public boolean equals(Object obj) {
			
			if (!super.equals(obj)) { return false; }
			if (!(obj instanceof AlignedBlockFace)) { return false; }
			AlignedBlockFace abf = (AlignedBlockFace)obj;
				
			// Make sure they are on the same place
			if (d_index != abf.d_index) { return false; }
			
			// Everything matches
			return true;
			
		}

	    public void setMaterial(Material m) {

	    	super.setMaterial(m);
	    }


		/**
		 * Gets the name of the face
		 */
		public String getName() {

			// d_index is used directly as an index into FACE_NAMES, so it must be in 0..5.
			return FACE_NAMES[d_index];
		
		}

		/**
		 * Obtains the geometry for a particular face
		 */
		public void getGeometry(Geometry g) {
		}
		
		private void readObject (java.io.ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
			// Both d_index and the owning block are read back from the stream.
			ObjectInputStream.GetField gf = stream.readFields();
			byte index = gf.get("d_index", (byte) 0);
			d_index = index;
			d_block = (AlignedBlock) gf.get("d_block", null);
		}

		public UnitPoint3D[] getVerts() {
			return null;
		}

		public FDSObject getAttachedObj() {
			return d_block;
		}

		public IFDSFragGenerator getFDSFragGenerator() {
			return null;
		}
	}

	public boolean permitsHole() {
		return d_permitHole;
	}

	public boolean isSawtoothed() {
		return d_sawtooth;
	}

	public boolean isThickened() {
		return d_thicken;
	}


	public void setPermitsHole(boolean hole) {
		d_permitHole = hole;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent (this, PyroDomainEvent.OBJECT_CHANGED));
	}

	public void setIsSawtoothed(boolean d_sawtooth) {
		this.d_sawtooth = d_sawtooth;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent (this, PyroDomainEvent.OBJECT_CHANGED));
	}

	public void setIsThickened(boolean d_thicken) {
		this.d_thicken = d_thicken;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent (this, PyroDomainEvent.OBJECT_CHANGED));
	}

	public boolean isRasterizable() {
		return false;
	}

	public IFDSFragGenerator getInteriorFragGenerator() {
		return null;
	}

	public String getTypeDescription() {
		return "Aligned Block";
	}

	public boolean isSolid() {
		return false;
	}
	
}
