/*
 * Models an FDS obstruction as an eight-corner prism with six faces, and each face carries its own
 * material. Constructors convert the corners to the geometry length unit, build the prism, then
 * create one BlockFace for each face index from 0 to 5. Each face keeps a back-reference to its
 * block and gets its quad from that block's prism when asked, so clone has to re-point the faces
 * at the copy. getInputRecords turns corners 0 and 6 into an XB box and picks the shortest surface
 * keyword the face materials allow.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.Prism;
import eltabex.legacy_2006_2.geom.Quad;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

public class Block extends AbstractFDSObject {

	static final long serialVersionUID = 1;

	public static final int NUM_FACES = 6;

	/**
	 * Faces read their quads from this by index, and getInputRecords reads corner 0 as the minimum
	 * and corner 6 as the maximum.
	 */
	private Prism d_prism;

	/**
	 * Uses "Obstruction" as the description and puts the same material on all six faces.
	 */
	public Block(final UnitPoint3D min, final UnitPoint3D max, final Material mat) {
		this(min, max, "Obstruction", mat);
	}

	public Block(final UnitPoint3D min, final UnitPoint3D max, final String description, final Material mat) {
		super(description);
		// The min and max corners give an axis-aligned box, and each coordinate is converted to
		// Geometry.GEOM_LENGTH_UNIT first.
		d_prism = new Prism(min.x(Geometry.GEOM_LENGTH_UNIT), max.x(Geometry.GEOM_LENGTH_UNIT), min.y(Geometry.GEOM_LENGTH_UNIT), max.y(Geometry.GEOM_LENGTH_UNIT), min.z(Geometry.GEOM_LENGTH_UNIT), max.z(Geometry.GEOM_LENGTH_UNIT));
		initFaces(new Material[] { mat, mat, mat, mat, mat, mat });
	}

	public Block(final UnitPoint3D[] eightPoints, final String name, final Material mat) {
		super(name);
		// The array needs at least eight entries, in the prism's own corner order, and each one is
		// converted to the geometry length unit.
		d_prism = new Prism(new Point3d[] { eightPoints[0].getPoint3dValue(Geometry.GEOM_LENGTH_UNIT), eightPoints[1].getPoint3dValue(Geometry.GEOM_LENGTH_UNIT), eightPoints[2].getPoint3dValue(Geometry.GEOM_LENGTH_UNIT), eightPoints[3].getPoint3dValue(Geometry.GEOM_LENGTH_UNIT), eightPoints[4].getPoint3dValue(Geometry.GEOM_LENGTH_UNIT), eightPoints[5].getPoint3dValue(Geometry.GEOM_LENGTH_UNIT), eightPoints[6].getPoint3dValue(Geometry.GEOM_LENGTH_UNIT), eightPoints[7].getPoint3dValue(Geometry.GEOM_LENGTH_UNIT) });
		initFaces(new Material[] { mat, mat, mat, mat, mat, mat });
	}

	/**
	 * Replaces the inherited face list with six new faces, where face i gets mats[i], so mats
	 * needs at least six entries.
	 */
	private void initFaces(final Material[] mats) {
		d_faces = new Vector<>(NUM_FACES);
		byte i;
		for (i = 0; i < NUM_FACES; ++i) {
			d_faces.add(new BlockFace(this, i, mats[i]));
		}
	}

	@Override
	public Task taskScaleObject(final UnitPoint3D p, final Tuple3d t) {
		return null;
	}

	@Override
	public Task taskRotateObject(final UnitPoint3D p, final Vector3d v, final UnitDouble u) {
		return null;
	}

	@Override
	public Task taskTranslateObject(final UnitPoint3D displacement) {
		return null;
	}

	@Override
	public Task taskMirrorObject(final int plane, final UnitDouble location) {
		return null;
	}

	@Override
	public Object clone() {
		// Faces reached through the clone still point at this block until the loop re-points each
		// one, and face geometry is read through d_block.
		Block clone = (Block) super.clone();
		Iterator faceIter = clone.getFaceIterator();
		while (faceIter.hasNext()) {
			BlockFace f = (BlockFace) faceIter.next();
			f.d_block = clone;
		}
		clone.d_prism = (Prism) d_prism.clone();
		return clone;
	}

	@Override
	public boolean equals(final Object obj) {
		// The inherited comparison runs first, and only then is obj cast and the prisms compared.
		if (!super.equals(obj)) {
			return false;
		}
		Block b = (Block) obj;
		if (!d_prism.equals(b.d_prism)) {
			return false;
		}
		return true;
	}

	public void setPoint(final int index, final UnitPoint3D point) {
		// The converted coordinates are written into the Point3d that getPoint returns, and
		// OBJECT_CHANGED is fired only after all three are set.
		Point3d p = d_prism.getPoint(index);
		p.x = point.x(Geometry.GEOM_LENGTH_UNIT);
		p.y = point.y(Geometry.GEOM_LENGTH_UNIT);
		p.z = point.z(Geometry.GEOM_LENGTH_UNIT);
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	@Override
	public String getFDSType() {
		return "OBST";
	}

	@Override
	public void getInputRecords(final Collection<FDSInputRecord> recs) {
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType("OBST");
		// XB order is xmin, xmax, ymin, ymax, zmin, zmax, taken from corners 0 and 6.
		Vector coords = new Vector(6);
		Point3d minPoint = d_prism.getPoint(0);
		Point3d maxPoint = d_prism.getPoint(6);
		coords.add(Double.valueOf(minPoint.x));
		coords.add(Double.valueOf(maxPoint.x));
		coords.add(Double.valueOf(minPoint.y));
		coords.add(Double.valueOf(maxPoint.y));
		coords.add(Double.valueOf(minPoint.z));
		coords.add(Double.valueOf(maxPoint.z));
		rec.setValue("XB", coords);
		// Materials are compared by identity. For example, if faces 0 to 3 share WALL, face 4 is
		// FLOOR and face 5 is ROOF, then SURF_IDS becomes ROOF, WALL, FLOOR. Any other mix falls
		// through to SURF_ID6 with all six names in face order.
		if (isUniformMaterial()) {
			rec.setValue("SURF_ID", d_faces.get(0).getMaterial().getName());
		}
		else if (d_faces.get(0).getMaterial() == d_faces.get(1).getMaterial()
				&& d_faces.get(0).getMaterial() == d_faces.get(2).getMaterial()
				&& d_faces.get(0).getMaterial() == d_faces.get(3).getMaterial()) {
			Vector mats = new VectorFromArray(new String[] { d_faces.get(5).getMaterial().getName(), d_faces.get(0).getMaterial().getName(), d_faces.get(4).getMaterial().getName() });
			rec.setValue("SURF_IDS", mats);
		}
		else {
			Vector mats = new Vector(6);
			int i;
			for (i = 0; i < 6; ++i) {
				mats.add(d_faces.get(i).getMaterial().getName());
			}
			rec.setValue("SURF_ID6", mats);
		}
		rec.setComment(getName());
		recs.add(rec);
	}

	@Override
	public int getNumFaces() {
		return 6;
	}

	@Override
	public void setMaterial(final int index, final Material mat) {
		// index must be 0 to 5, and the material is stored on that face object.
		d_faces.get(index).setMaterial(mat);
	}

	@Override
	public Material getMaterial(final int index) {
		return d_faces.get(index).getMaterial();
	}

	/**
	 * A face knows only its owning block and its index, and it gets its geometry from that block
	 * each time it is asked.
	 */
	static class BlockFace extends AbstractFace implements Serializable {

		static final long serialVersionUID = 1;

		/**
		 * Not final, so Block.clone can point the clone's faces at the clone.
		 */
		private Block d_block;
		private byte d_index;

		public BlockFace(final Block block, final byte index, final Material material) {
			super(material);
			d_block = block;
			d_index = index;
		}

		@Override
		public Object clone() {
			return (BlockFace) super.clone();
		}

		@Override
		public String getName() {
			return "Face " + d_index;
		}

		@Override
		public void getGeometry(final Geometry g) {
			// The quad is looked up from the owning block's current prism by this face's index.
			Quad q = d_block.d_prism.getFace(d_index);
			g.addQuad(q);
		}

		@Override
		public void setMaterial(final Material m) {
			super.setMaterial(m);
		}

		@Override
		public boolean equals(final Object obj) {
			// Once the inherited checks pass, the two faces also need the same index.
			if (!super.equals(obj)) {
				return false;
			}
			if (!(obj instanceof BlockFace)) {
				return false;
			}
			BlockFace bf = (BlockFace) obj;
			if (d_index != bf.d_index) {
				return false;
			}
			return true;
		}

		@Override
		public UnitPoint3D[] getVerts() {
			return null;
		}

		@Override
		public FDSObject getAttachedObj() {
			return d_block;
		}

		@Override
		public IFDSFragGenerator getFDSFragGenerator() {
			return null;
		}

	}

	@Override
	public String getTypeDescription() {
		return "Block";
	}

	@Override
	public boolean isRasterizable() {
		return false;
	}

	@Override
	public IFDSFragGenerator getInteriorFragGenerator() {
		return null;
	}

	@Override
	public boolean isSolid() {
		return true;
	}

}
