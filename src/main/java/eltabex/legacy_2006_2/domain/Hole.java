package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.Serializable;
import java.util.Set;

import eltabex.legacy_2006_2.UnitPoint2D;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.domain.rasterization.HoleFragGenerator;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * Represents an FDS HOLE (or "hole") object.
 */
public class Hole extends AUnalignedFDSObject {

	static final long serialVersionUID = 1L;

	// transparency
	private static final double ALPHA = 0.40;

	/**
	 * The default color of a hole. Gray with alpha.
	 */
	public static final Color DEF_COLOR = new Color(Color.GRAY.getRed(), Color.GRAY.getGreen(),
		Color.GRAY.getBlue(), (int) (255 * ALPHA));

	/**
	 * Creates a hole with the given name.
	 * 
	 * @param name
	 *            its name
	 */
	public Hole(String name) {
		// The null second argument is passed on to the superclass constructor; holes carry no
		// material of their own.
		super(name, null);
	}

	/**
	 * Creates a hole spanning the given corners and heights.
	 * 
	 * @param a -
	 *            corner A position coordinate
	 * @param b -
	 *            corner B position coordinate
	 * @param bottom -
	 *            z position of the bottom of the hole
	 * @param top -
	 *            z position of the top of the hole
	 * @param thickness -
	 *            the thickness
	 */
	public Hole(UnitPoint2D a, UnitPoint2D b, UnitDouble bottom, UnitDouble top, UnitDouble thickness) {
		super(a, b, bottom, top, thickness, null);
	}

	/**
	 * Builds a new hole under the old hole's name, then lets the shared fromLegacy copy the
	 * remaining state onto it.
	 */
	public static Hole fromLegacy(eltabex.legacy_2006_2.legacy.v16.Hole oldHole) {
		Hole h = new Hole(oldHole.getName());
		fromLegacy(oldHole, h);
		return h;
	}

	/**
	 * Only another Hole can be equal; beyond the type check, equality is decided by the
	 * superclass.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Hole)) {
			return false;
		} 
		else 
			return super.equals(obj);
	}

	/**
	 * Non-Hole bases are ignored silently. Updates stay paused while the superclass fields and the
	 * color are copied, so listeners get one modified event at the end instead of one per change.
	 */
	public void imprint(Object baseObject) {
		if (!(baseObject instanceof Hole)) {
			return;
		}

		ADomainObject.pauseUpdates(this, false);
		super.imprint(baseObject);

		// do Hole - specific imprinting
		Hole obj = (Hole) baseObject;
		// The color passes through setColor, so the hole's own alpha is applied again whatever
		// alpha the base color had.
		this.setColor(obj.getColor());

		// fire a modified event
		ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	// these 2 have no extra or material records to fill
	protected void fillExtraRecords(FDSInputRecord rec) {
	}
	protected void fillMaterialRecords(FDSInputRecord rec) {
	}
	/**
	 * Always true, even though a hole has no material.
	 */
	public boolean isSolid() {
		return true;
	}

	/**
	 * Face fragments are never thickened or sawtoothed and always permit holes, whatever the
	 * face's own settings are.
	 */
	protected IFDSFragGenerator getFaceFragGenerator(IFace face) {
		return new HoleFragGenerator(new AFDSFaceProps(face) {
			public boolean isThickened() {
				return false;
			}
			public boolean permitsHoles() {
				return true;
			}
			public boolean isSawtoothed() {
				return false;
			}
		});
	}

	/**
	 * The interior uses the same fixed properties as the faces: not thickened, holes permitted,
	 * not sawtoothed.
	 */
	public IFDSFragGenerator getInteriorFragGenerator() {
		return new HoleFragGenerator(new AFDSObjectProps(this) {
			public boolean isThickened() {
				return false;
			}
			public boolean permitsHoles() {
				return true;
			}
			public boolean isSawtoothed() {
				return false;
			}
		});
	}

	/**
	 * Any color given is stored with the alpha replaced by 255 * 0.40 cast to int, which is 102,
	 * so a hole always draws translucent. Null is passed on unchanged.
	 */
	public void setColor(Color c) {
		if (c != null) {
			super.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) (255 * ALPHA)));
		} 
		else {
			super.setColor(null);
		}
	}

	public String getFDSType() {
		return "HOLE";
	}

	/**
	 * Does nothing: a hole keeps no material per face.
	 */
	public void setMaterial(int faceIndex, Material mat) {
	}

	/**
	 * Always null for every face index.
	 */
	public Material getMaterial(int faceIndex) {
		return null;
	}

	protected IFace createFace(byte internalFaceIndex, Material mat) {
		return new BlockFace(this, internalFaceIndex, mat);
	}

	// ------- INNER CLASS BlockFace-----------------------------
	/**
	 * Represents an individual face of a particular hole.
	 */
	public static class BlockFace extends AUnalignedFDSObject.BlockFace implements Serializable {

		static final long serialVersionUID = 1L;

		/**
		 * Creates a new instance of BlockFace
		 * 
		 * @param block -
		 *            the associated hole
		 * @param index -
		 *            its index in the hole
		 * @param material -
		 *            the material
		 */
		public BlockFace(Hole block, byte index, Material material) {
			super(block, index, material);
		}

		protected Color getGeometryColor() {
			// Uses the hole's color when one is set; otherwise it falls back to the translucent
			// gray DEF_COLOR.
			return getBlock().getColor() != null ? getBlock().getColor() : DEF_COLOR;
		}
	}

	public String getTypeDescription() {
		return "Hole";
	}

	// Holes have no material dependencies
	// Implement so that material dependency methods do nothing
	public boolean dependsOnObject(IDependedOn depOn) {
		// A Material is never a dependency of a hole. Other kinds of dependency are handled by the
		// superclass.
		if (depOn instanceof Material) {
			return false;
		}
		return super.dependsOnObject(depOn);
	}
	public void getObjectsDependedOn(Set<IDependedOn> dependencies, Class<IDependedOn> type) {
		// Asking for Material, or any supertype of Material, adds nothing to the set.
		if (Material.class.isAssignableFrom(type)) {
			return;
		}
		super.getObjectsDependedOn(dependencies, type);
	}
	public Task taskUpdateAfterDependedOnChanged(IDependedOn dep, Object info) {
		// A null task means a change to a material leaves the hole untouched.
		if (dep instanceof Material) {
			return null;
		}
		return super.taskUpdateAfterDependedOnChanged(dep, info);
	}
	public Task taskUpdateAfterDependedOnReplaced(IDependedOn old, IDependedOn replacement) {
		// Replacing a material does nothing to the hole.
		if (old instanceof Material) {
			return null;
		}
		return super.taskUpdateAfterDependedOnReplaced(old, replacement);
	}
	public Task taskUpdateBeforeDependedOnRenamed(IDependedOn dep, String newID) {
		// Renaming a material does nothing to the hole.
		if (dep instanceof Material) {
			return null;
		}
		return super.taskUpdateBeforeDependedOnRenamed(dep, newID);
	}
}
