/*
 * Holds the chemical species injections for one surface, with a single injection type for the
 * whole list. The constructor indexes each injection by its species object, so a later injection
 * for the same species replaces an earlier one. The list takes part in dependency tracking:
 * takeDepSnapshot reports the species as weak links, and taskReplaceDep builds an undoable task
 * that swaps one species for another inside the map. Equality compares the type and the two maps
 * through Util.identityMapsEqual.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Immutable class for chemical species injections.
 */
public class SpecInjList implements IDirectDependent, Serializable {

	static final long serialVersionUID = 1L;

	public static final int MASS_FLUX = 0;
	public static final int MASS_FRACTION = 1;

	public final int injType; // one of MASS_FLUX or MASS_FRACTION

	/**
	 * Keyed by each injection's own species. readObject rebuilds it as a LinkedIdentityHashMap if
	 * deserialization produced some other Map type.
	 */
	private final Map<ExSpec, SpeciesInjection> d_injections;

	public SpecInjList() {
		// The default is mass-flux type with no injections.
		this(MASS_FLUX, new ArrayList<SpeciesInjection>(0));
	}

	public SpecInjList(int injType, List<SpeciesInjection> injections) {
		this.injType = injType;

		// Sized to the input, which may be empty; an empty list gives an empty map.
		d_injections = new LinkedIdentityHashMap<ExSpec,SpeciesInjection>(injections.size());
		for (SpeciesInjection inj: injections)
			d_injections.put(inj.species, inj);
	}

	/**
	 * After the default read, a map that is not a LinkedIdentityHashMap is copied into one and
	 * written into the final field. A failure here is only printed, so the map stays as it was
	 * read.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		if (d_injections instanceof LinkedIdentityHashMap == false) {
			try {
				theUtil.assignFinalField(this, SpecInjList.class, "d_injections", new LinkedIdentityHashMap<ExSpec,SpeciesInjection>(d_injections));
			}
			catch (Throwable t) { t.printStackTrace(); }
		}
	}

	@Override public int hashCode() {
		int hash = 7;
		hash = 31 * hash + theUtil.hashCode(injType);
		hash = 31 * hash + theUtil.hashCode(d_injections);
		return hash;
	}

	@Override public boolean equals(Object obj) {
		if (obj instanceof SpecInjList == false)
			return false;
		SpecInjList list = (SpecInjList) obj;

		return injType == list.injType
			&& Util.identityMapsEqual(d_injections, list.d_injections);
	}

	public Collection<SpeciesInjection> getInjections() {
		return d_injections.values();
	}

	@Override public void takeDepSnapshot(DepList deps) {
		// Only the species keys are reported, and only as weak links.
		deps.add(DLink.WEAK, d_injections.keySet());
	}

	@Override public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// Candidate replacements are filtered through Util.keepIfNullOr with ExSpec, which fits
		// the ExSpec casts in taskReplaceDep.
		Util.keepIfNullOr(objs, ExSpec.class);
	}

	@Override public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
		// Null means this list does not depend on old, so there is nothing to replace.
		if (d_injections.containsKey(old) == false)
			return null;

		return new AUndoableTask() {
			private SpeciesInjection d_inj;
			private boolean d_replAdded;

			// Removes the replacement only if run added it, then puts the saved injection back
			// under its own species.
			@Override public void undo() {
				if (d_replAdded)
					d_injections.remove(replacement);

				d_injections.put(d_inj.species, d_inj);
			}

			@Override public void run() {
				// Kept for undo.
				d_inj = d_injections.remove(old);

				// If the replacement is null or already has an injection, old's injection is
				// simply dropped and any existing one is left unchanged. Otherwise old's value and
				// time function are carried over to the replacement.
				if (replacement != null && d_injections.containsKey(replacement) == false) {
					SpeciesInjection newInj = new SpeciesInjection((ExSpec)replacement, d_inj.val, d_inj.func);
					d_injections.put((ExSpec)replacement, newInj);
					d_replAdded = true;
				}
				else
					d_replAdded = false;
			}
		};
	}

	@Override public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		// Changes to a species need no change here.
		return EmptyTask.INSTANCE;
	}

}
