package eltabex.legacy_2006_2.domain.dependencies;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.AlignedHole;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.FDSConvexPoly;
import eltabex.legacy_2006_2.domain.HeatDetector;
import eltabex.legacy_2006_2.domain.Hole;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.PartRecord;
import eltabex.legacy_2006_2.domain.Reaction;
import eltabex.legacy_2006_2.domain.Slab;
import eltabex.legacy_2006_2.domain.SmodRecord;
import eltabex.legacy_2006_2.domain.SprkRecord;
import eltabex.legacy_2006_2.domain.Vent;
import eltabex.legacy_2006_2.domain.Wall;

public final class FDSDependencyMap {

	/**
	 * These static maps are mutable and shared by everyone who calls the getters.
	 */
	private static Map<Class, Set<Class>> d_fdsDependedOnDependencies = new HashMap<Class, Set<Class>>();
	private static Map<Class, Set<Class>> d_fdsDependentDependencies;

	static {
		d_fdsDependedOnDependencies.put(Material.class, getMaterialDependents());
		d_fdsDependedOnDependencies.put(HeatDetector.class, getHeatDetectorDependents());
		d_fdsDependedOnDependencies.put(SmodRecord.class, getSmokeDetectorDependents());
		d_fdsDependedOnDependencies.put(PartRecord.class, getPartRecordDependents());
		d_fdsDependedOnDependencies.put(Reaction.class, getReactionDependents());

		d_fdsDependentDependencies = new HashMap<Class, Set<Class>>();
		// FDSConvexPoly uses the AlignedBlock set.
		d_fdsDependentDependencies.put(FDSConvexPoly.class, getDependedOnByAlignedBlock());
		d_fdsDependentDependencies.put(AlignedBlock.class, getDependedOnByAlignedBlock());
		d_fdsDependentDependencies.put(Wall.class, getDependedOnByWall());
		d_fdsDependentDependencies.put(Vent.class, getDependedOnByVent());
		d_fdsDependentDependencies.put(AlignedHole.class, getDependedOnByHole());
		d_fdsDependentDependencies.put(Hole.class, getDependedOnByHole());
		d_fdsDependentDependencies.put(Slab.class, getDependedOnBySlab());
		d_fdsDependentDependencies.put(FDSComposite.class, getDependedOnByFDSComposite());
		d_fdsDependentDependencies.put(Material.class, getDependedOnByMaterial());
		d_fdsDependentDependencies.put(SprkRecord.class, getDependedOnBySprkRecord());
		d_fdsDependentDependencies.put(PyroMod.MiscRecord.class, getDependedOnByMiscRecord());
	}
	
	/**
	 * @return A map which maps the object depended upon to any objects that depend upon it.
	 */
	public static Map<Class, Set<Class>> getPossibleDependenciesForObjectsDependedOn() {
		return d_fdsDependedOnDependencies;
	}
	
	/**
	 * @return A map which maps the dependent object, to the objects it possibly depends on.
	 */
	public static Map<Class, Set<Class>> getPossibleDependenciesForDependentObjects() {
		return d_fdsDependentDependencies;
	}
	
	/**
	 * @return Objects that possibly depend on a material.
	 */
	private static Set<Class> getMaterialDependents() {
		Set<Class> deps = new HashSet<Class>();
		deps.add(FDSConvexPoly.class);
		deps.add(Vent.class);
		deps.add(Wall.class);
		deps.add(AlignedBlock.class);
		deps.add(Slab.class);
		deps.add(PyroMod.MiscRecord.class); // Misc Record depends upon a material.
		deps.add(FDSComposite.class);
		return deps;
	}	
	
	/**
	 * @return Objects that possibly depend on a heat detector.
	 */
	private static Set<Class> getHeatDetectorDependents() {
		Set<Class> deps = new HashSet<Class>();
		deps.add(FDSConvexPoly.class);
		deps.add(Vent.class);
		deps.add(AlignedBlock.class);
		deps.add(Wall.class);
		deps.add(Slab.class);
		deps.add(AlignedHole.class);
		deps.add(Hole.class);
		deps.add(FDSComposite.class);
		return deps;
	}
	
	/**
	 * @return Objects that possibly depend on a smoke detector.
	 */
	private static Set<Class> getSmokeDetectorDependents() {
		Set<Class> deps = new HashSet<Class>();
		deps.add(Vent.class);
		deps.add(AlignedBlock.class);
		deps.add(Wall.class);
		deps.add(Slab.class);
		deps.add(AlignedHole.class);
		deps.add(Hole.class);
		deps.add(FDSComposite.class);
		return deps;
	}

	/**
	 * @return Objects that possibly depend on a part record.
	 */
	private static Set<Class> getPartRecordDependents() {
		Set<Class> deps = new HashSet<Class>();
		deps.add(Material.class);
		deps.add(SprkRecord.class);
		return deps;
	}

	/**
	 * @return Objects that possibly depend on a reaction.
	 */
	private static Set<Class> getReactionDependents() {
		Set<Class> deps = new HashSet<Class>();
		deps.add(PyroMod.MiscRecord.class);
		return deps;
	}
	
	/**
	 * @return Objects that AAbstractFDSObject objects can depend on.
	 */
	private static Set<Class> getDependedOnByAbstractFDSObject() {
		Set<Class> deps = new HashSet<Class>();
		deps.add(Material.class);
		deps.add(HeatDetector.class);
		deps.add(SmodRecord.class);
		return deps;
	}

	/**
	 * @return Objects that AlignedBlock objects can depend on.
	 */
	private static Set<Class> getDependedOnByAlignedBlock() {
		return getDependedOnByAbstractFDSObject();
	}

	/**
	 * @return Objects that Wall objects can depend on.
	 */
	private static Set<Class> getDependedOnByWall() {
		return getDependedOnByAbstractFDSObject();
	}

	/**
	 * @return Objects that Slab objects can depend on.
	 */
	private static Set<Class> getDependedOnBySlab() {
		return getDependedOnByAbstractFDSObject();
	}

	/**
	 * @return Objects that Vent objects can depend on.
	 */
	private static Set<Class> getDependedOnByVent() {
		return getDependedOnByAbstractFDSObject();
	}

	/**
	 * @return Objects that Hole objects can depend on.
	 */
	private static Set<Class> getDependedOnByHole() {
		// Each call returns a new set, so removing Material here does not change the sets of the
		// other types.
		Set<Class> deps = getDependedOnByAbstractFDSObject();
		deps.remove(Material.class); // Holes do not depend on a material.
		return deps;
	}

	/**
	 * @return Objects that FDSComposite objects can depend on.
	 */
	private static Set<Class> getDependedOnByFDSComposite() {
		// The union is Material, HeatDetector and SmodRecord, because the Hole set is a subset of the others.
		Set<Class> deps = new HashSet<Class>();
		deps.addAll(getDependedOnByWall());
		deps.addAll(getDependedOnByVent());
		deps.addAll(getDependedOnByAlignedBlock());
		deps.addAll(getDependedOnByHole());
		return deps;
	}

	/**
	 * @return Objects that Material objects can depend on.
	 */
	private static Set<Class> getDependedOnByMaterial() {
		Set<Class> deps = new HashSet<Class>();
		deps.add(PartRecord.class);
		return deps;
	}

	/**
	 * @return Objects that SprkRecord objects can depend on.
	 */
	private static Set<Class> getDependedOnBySprkRecord() {
		Set<Class> deps = new HashSet<Class>();
		deps.add(PartRecord.class);
		return deps;
	}

	/**
	 * @return Objects that MiscRecord objects can depend on.
	 */
	private static Set<Class> getDependedOnByMiscRecord() {
		Set<Class> deps = new HashSet<Class>();
		deps.add(Material.class);
		deps.add(Reaction.class);
		return deps;
	}
}
