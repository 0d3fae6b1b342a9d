package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * An axis-aligned hole (FDS HOLE) between two orthogonal points.
 */
public class AlignedHole extends AAlignedFDSObject {

	/**
	 * Must stay 1L so holes saved with this class still deserialize.
	 */
	static final long serialVersionUID = 1L;

	// transparency
	private static final double ALPHA = 0.40;

	/**
	 * The default color of a hole. Gray with alpha.
	 */
	public static final Color DEF_COLOR = new Color(Color.GRAY.getRed(), Color.GRAY.getGreen(),
		Color.GRAY.getBlue(), (int) (255 * ALPHA));

	/**
	 * Creates a hole between the given points with the given name.
	 */
	public AlignedHole(UnitPoint3D minPoint, UnitPoint3D maxPoint, String description) {
		// Holes carry no material.
		super(minPoint, maxPoint, description, null);
		// A new hole starts with a null color rather than DEF_COLOR.
		setColor(null);
	}

	/**
	 * Builds a new hole and copies the state of a hole saved before version 16 onto it.
	 */
	public static AlignedHole fromLegacy(eltabex.legacy_2006_2.legacy.v16.AlignedHole oldHole) {
		// Built at the origin; AAlignedFDSObject.fromLegacy then copies the old hole's state onto
		// it.
		AlignedHole ah = new AlignedHole(new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(0, 0, 0, SI.METER),
			oldHole.getName());
		AAlignedFDSObject.fromLegacy(oldHole, ah);
		// The color passes through setColor so it gets the hole alpha.
		ah.setColor(oldHole.getColor());
		return ah;
	}

	/**
	 * Non-AlignedHole bases are ignored. Updates stay paused while the fields are copied, so one
	 * modified event is fired at the end.
	 */
	protected void imprint(Object baseObject) {
		// Any other base, null included, leaves this hole unchanged and fires no event.
		if (!(baseObject instanceof AlignedHole)) {
			return;
		}

		ADomainObject.pauseUpdates(this, false);
		super.imprint(baseObject);
		// The color goes through setColor, so a copied color also gets the hole alpha.
		setColor(((AlignedHole) baseObject).getColor());
		ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	/**
	 * Only another AlignedHole can be equal; beyond the type check, equality is decided by the
	 * superclass.
	 */
	public boolean equals(Object obj) {
		// The instanceof test also rejects null.
		if (!(obj instanceof AlignedHole)) {
			return false;
		}
		return super.equals(obj);
	}

	/**
	 * Any color given is stored with the hole alpha; null is passed on unchanged.
	 */
	public void setColor(Color c) {
		if (c != null) {
			// The alpha becomes (int) (255 * 0.40) = 102, whatever alpha c had. RGB is kept as
			// given.
			super.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) (255 * ALPHA)));
		}
		else {
			super.setColor(null);
		}
	}

	/**
	 * The record name written to the FDS input.
	 */
	public String getFDSType() {
		return "HOLE";
	}

	// a hole has no extra or material records to fill
	protected void fillExtraRecords(FDSInputRecord rec) {
	}
	protected void fillMaterialRecords(FDSInputRecord rec) {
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

	/**
	 * A hole is never rasterized and gives no interior fragment generator.
	 */
	public boolean isRasterizable() {
		return false;
	}

	public boolean isSolid() {
		return true;
	}

	public IFDSFragGenerator getInteriorFragGenerator() {
		return null;
	}

	public String getTypeDescription() {
		return "Hole";
	}

	// Holes have no material dependencies
	public boolean dependsOnObject(IDependedOn depOn) {
		// Checked before delegating, so a Material is never reported as depended on, even if the
		// superclass would report it.
		if (depOn instanceof Material) {
			return false;
		}
		return super.dependsOnObject(depOn);
	}
	public void getObjectsDependedOn(Set<IDependedOn> dependencies, Class<IDependedOn> type) {
		// isAssignableFrom is also true for subclasses of Material, so those requests add nothing
		// either.
		if (Material.class.isAssignableFrom(type)) {
			return;
		}
		super.getObjectsDependedOn(dependencies, type);
	}
	public Task taskUpdateAfterDependedOnChanged(IDependedOn dep, Object info) {
		if (dep instanceof Material) {
			// No update task is made when a Material changes, is replaced or is renamed.
			return null;
		}
		return super.taskUpdateAfterDependedOnChanged(dep, info);
	}
	public Task taskUpdateAfterDependedOnReplaced(IDependedOn old, IDependedOn replacement) {
		if (old instanceof Material) {
			return null;
		}
		return super.taskUpdateAfterDependedOnReplaced(old, replacement);
	}
	public Task taskUpdateBeforeDependedOnRenamed(IDependedOn dep, String newID) {
		if (dep instanceof Material) {
			return null;
		}
		return super.taskUpdateBeforeDependedOnRenamed(dep, newID);
	}
}
