package eltabex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.INamed;

import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.NamesDB;

/**
 * The model's name generators, one per object type, with the naming of whole groups of objects
 * (added, pasted or renamed together) so that they get valid, distinct names.
 */
public class PyroNamesDB extends NamesDB {
	static final long serialVersionUID = 1L;

	/**
	 * Used for named objects of a type that has no generator of its own; their names may repeat.
	 */
	private NameGenerator d_otherNames = new NameGenerator(Intl.intl("Object"), 2, true);

	/** The generator of the type, or the shared one for types without their own. */
	@Override
	public NameGenerator getNames(Class<?> type) {
		// Null for a type that has no generator of its own.
		NameGenerator names = super.getNames(type);
		// Never returns null, so callers can use the result directly.
		return names != null ? names : d_otherNames;
	}

	@Override
	public PyroNamesDB clone(boolean deep) {
		PyroNamesDB copy = (PyroNamesDB) super.clone(deep);
		// A shallow clone shares d_otherNames with the original. Only a deep clone gets its own
		// copy.
		if (deep)
			copy.d_otherNames = d_otherNames.clone();
		return copy;
	}

	/**
	 * Valid names for the objects, based on their current names. See
	 * {@link #generateValidNames(Collection, String, boolean)}.
	 */
	public List<String> generateValidNames(Collection<? extends INamed> objs, boolean allowOwnNames) {
		return generateValidNames(objs, null, allowOwnNames);
	}

	/**
	 * Valid names for the objects, one for each in iteration order: a name based on baseName (or
	 * on the object's own name if baseName is null) that is not registered for the object's type
	 * and not given to another of the objects. Types whose names may repeat just get the base
	 * name. Nothing is registered by this call.
	 *
	 * @param allowOwnNames whether the objects may keep or swap the names they have now (true when
	 *           renaming objects of the model, false when adding objects to it)
	 */
	public List<String> generateValidNames(Collection<? extends INamed> objs, String baseName, boolean allowOwnNames) {
		// The current names of the objects, by generator, which they may reuse when allowed.
		Map<NameGenerator, Set<String>> ownNames = new IdentityHashMap<>();
		// Own names are pooled per generator. Types that share one generator may therefore take
		// each other's current names, e.g. two objects swapping names.
		if (allowOwnNames) {
			for (INamed obj : objs)
				ownNames.computeIfAbsent(getNames(obj), g -> new HashSet<>()).add(obj.getName());
		}
		// Names already given in this call, by generator.
		Map<NameGenerator, Set<String>> given = new IdentityHashMap<>();

		List<String> result = new ArrayList<>(objs.size());
		for (INamed obj : objs) {
			NameGenerator names = getNames(obj);
			String base = baseName != null ? baseName : obj.getName();
			String name;
			// A duplicates-allowed generator keeps a non-empty base as is, even when several
			// objects in this call get the same name.
			if (names.getAllowsDuplicates() && base != null && !base.isEmpty()) {
				name = base;
			} else {
				// Set.of() is immutable but only read here. Without allowOwnNames no current name
				// is exempt.
				Set<String> own = ownNames.getOrDefault(names, Set.of());
				Set<String> taken = given.computeIfAbsent(names, g -> new HashSet<>());
				if (base == null || base.isEmpty()) {
					// A null or empty base gets a generated name, retried until it differs from
					// names already given in this call.
					do
						name = names.generateName();
					while (taken.contains(name));
				} else {
					// A name that one of the objects holds now counts as free. Names given earlier
					// in this call do not.
					name = names.generateValidNames(1, base, own::contains, n -> !taken.contains(n)).get(0);
				}
				// Recorded so later objects of the same generator get different names.
				taken.add(name);
			}
			result.add(name);
		}
		return result;
	}
}
