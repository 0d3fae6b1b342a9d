/*
 * Stores the byproducts of a reaction: a map from each residue object (a Material or an ExSpec) to
 * a Residue holding its fraction, plus a heat value. The constructors fill the map from parallel
 * lists of fractions and objects. The getters split the map back into material and species lists,
 * all in the map's iteration order. As a dependent, it lists its residue objects as weak links and
 * filters replacement candidates to avoid material cycles. It also builds an undoable task that
 * swaps one residue for another. Deserialization rewrites a null key to the default fuel species.
 */
package eltabex.domain.boundcond.mat;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class ReacByproducts implements IDirectDependent, Serializable {
	static final long serialVersionUID = 1;
	
	/*** ENCAPSULATED STATE ***/
	
	private final Map<NamedPyroObject, Residue> d_residues;
	public UnitDouble d_heat;
	
	/*** CONSTRUCTORS ***/
	
	public ReacByproducts() {
		// All-null arguments skip both fill loops, which leaves no residues and a null heat.
		this(null, null, null, null, null);
	}
	
	public ReacByproducts(ReacByproducts bp) {
		// The copy gets its own map but reuses the source's Residue instances and heat object;
		// Residue fields are final, so entries cannot change underneath either copy.
		d_residues = new LinkedIdentityHashMap<>();
		for (Residue r : bp.getResidues()) {
			d_residues.put(r.d_type, r);
		}
		
		d_heat = bp.d_heat;
	}
	
	public ReacByproducts(List<Double> nuMatl, List<Material> matlId, List<Double> nuSpec, List<ExSpec> specId, UnitDouble heat) {
		d_residues = new LinkedIdentityHashMap<>();
		// A list pair is used only when both lists are non-null and the same length; otherwise
		// that pair is skipped without error. A repeated object keeps only its last fraction, and
		// species entries are added after materials.
		if (nuMatl != null && matlId != null && nuMatl.size() == matlId.size()) {
			for (int i = 0; i < nuMatl.size(); ++i)
				d_residues.put(matlId.get(i), new Residue(nuMatl.get(i), matlId.get(i)));
		}
		
		if (nuSpec != null && specId != null && nuSpec.size() == specId.size()) {
			for (int j = 0; j < nuSpec.size(); ++j)
				d_residues.put(specId.get(j), new Residue(nuSpec.get(j), specId.get(j)));
		}
		
		d_heat = heat;
	}
	
	/*** UTILITY METHODS ***/
	
	@Override
	public int hashCode() {
		int hash = 11;
		hash = 31*hash+theUtil.hashCode(d_heat);
		hash = 31*hash+theUtil.hashCode(d_residues);
		return hash;
	}
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ReacByproducts))
			return(false);
		
		ReacByproducts byp = (ReacByproducts) obj;
		// Residues are compared as an unordered collection through equal(), so two byproducts
		// built in different orders still match.
		return(Objects.equals(d_heat, byp.d_heat) && equal(d_residues, byp.d_residues));
	}
	/**
	 * Greedy matching: each residue of the first map must pair with a distinct, still-unmatched
	 * residue of the second. With equal sizes, this is a one-to-one match. For example, {A 0.5, B
	 * 0.5} against {B 0.5, A 0.5}: A matches position 1, then B matches position 0, so the result
	 * is true.
	 */
	private static boolean equal(Map<NamedPyroObject, Residue> residues1, Map<NamedPyroObject, Residue> residues2) {
		if (residues1.size() != residues2.size())
			return(false);
		
		BitSet found2 = new BitSet(residues2.size());
		for (Residue r1 : residues1.values()) {
			boolean found = false;
			int ix2 = 0;
			for (Residue r2 : residues2.values()) {
				// Matched positions are skipped, but the index still advances, so bit ix2 always
				// refers to the ix2-th value of residues2's iteration.
				if (found2.get(ix2)) {
					++ix2;
					continue;
				}
				
				if (r1.equals(r2)) {
					found = true;
					found2.set(ix2);
					++ix2;
					break;
				}
				
				++ix2;
			}
			
			if (!found)
				return(false);
		}
		
		return(true);
	}
	
	public Collection<Residue> getResidues() {return(d_residues.values());}
	/**
	 * getMaterials and getNuMaterials walk the same map in the same order, so index i of each
	 * refers to the same residue, mirroring the constructor's parallel lists; getSpecies and
	 * getNuSpecies pair up the same way.
	 */
	public List<Material> getMaterials() {
		List<Material> mats = new ArrayList<>();
		for (Residue r : d_residues.values()) {
			if (r.d_type instanceof Material)
				mats.add((Material) r.d_type);
		}
		
		return(mats);
	}
	public List<ExSpec> getSpecies() {
		List<ExSpec> specs = new ArrayList<>();
		for (Residue r : d_residues.values()) {
			if (r.d_type instanceof ExSpec)
				specs.add((ExSpec) r.d_type);
		}
		
		return(specs);
	}
	
	public List<Double> getNuMaterials() {
		List<Double> nuMats = new ArrayList<>();
		for (Residue r : d_residues.values()) {
			if (r.d_type instanceof Material)
				nuMats.add(r.d_fraction);
		}
		
		return(nuMats);
	}
	public List<Double> getNuSpecies() {
		List<Double> nuSpecs = new ArrayList<>();
		for (Residue r : d_residues.values()) {
			if (r.d_type instanceof ExSpec)
				nuSpecs.add(r.d_fraction);
		}
		
		return(nuSpecs);
	}
	
	/**
	 * Putting an object that is already present replaces its fraction rather than adding to it.
	 */
	public void addResidue(NamedPyroObject residue, double nuResidue) {
		d_residues.put(residue, new Residue(nuResidue, residue));
	}
	
	/**
	 * Recursive, with no visited set. The result is true when any reaction of the candidate's
	 * pyrolysis, or of the residue materials beneath it, holds this very byproducts object
	 * (identity comparison).
	 */
	public boolean residueCreatesCycle(Material residue) {
		for (Reaction reac : residue.getPyrolysis().getReactions()) {
			ReacByproducts byprod = reac.d_byproducts;
			if (byprod == this)
				return(true);
			
			for (Material mat : byprod.getMaterials())
				if (residueCreatesCycle(mat))
					return(true);
		}
		
		return(false);
	}
	
	@Override
	public void takeDepSnapshot(DepList deps) {
		for (Residue r : d_residues.values())
			deps.add(DLink.WEAK, r.d_type);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// remove residues that create a circular dependency loop
		if (old instanceof Material) {
			// The cast in the loop below depends on this call leaving only Material entries or
			// null in the set.
			Util.keepIfNullOr(objs, Material.class);
			
			List<Material> toRemove = new ArrayList<>();
			for (Iterator<T> replit = objs.iterator(); replit.hasNext();) {
				Material residue = (Material) replit.next();
				if (residue == null)
					continue;
				
				// A candidate whose residue materials include the old material would make the
				// material its own descendant. A null descendant set ends the search, leaving any
				// later candidates unchecked; those already found are still removed.
				Set<Material> descendants = residue.getResidueMaterials();
				if (descendants == null)
					break;
				
				if (descendants.contains(old))
					toRemove.add(residue);
			}
			
			// Candidates are removed after the loop rather than during iteration over objs.
			objs.removeAll(toRemove);
		}
		
		// Species candidates get only type filtering; no cycle check is made for them.
		if (old instanceof ExSpec)
			Util.keepIfNullOr(objs, ExSpec.class);
	}
	
	@Override
	public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
		// A null return means this object holds no residue for old, so there is nothing to
		// replace.
		if (!d_residues.containsKey(old))
			return(null);
		
		return(new AUndoableTask() {
			// Filled by run and consumed by undo, so undo must follow run.
			private Map<NamedPyroObject, Residue> d_oldRes;
			
			@Override
			public void undo() {
				d_residues.clear();
				d_residues.putAll(d_oldRes);
				d_oldRes = null;
			}
			@Override
			public void run() {
				// A full copy is taken before any change, so undo restores every entry, not just
				// the replaced one.
				d_oldRes = new LinkedIdentityHashMap<>(d_residues);
				Residue oldRes = d_residues.remove(old);
				Residue existingRes = d_residues.get(replacement);
				// A null replacement simply drops the old residue. If the replacement is already
				// present, the fractions are summed: old 0.3 plus existing 0.2 gives one entry of
				// 0.5.
				if (existingRes == null && replacement != null) {
					Residue newRes = new Residue(oldRes.d_fraction, (NamedPyroObject) replacement);
					d_residues.put((NamedPyroObject) replacement, newRes);
				} else if (replacement != null) {
					// if replacement material already exists in the collection, combine them
					Residue combinedComp = new Residue(oldRes.d_fraction+existingRes.d_fraction, (NamedPyroObject) replacement);
					d_residues.put((NamedPyroObject) replacement, combinedComp);
				}
			}
		});
	}
	
	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		// Changes inside a dependency need no update here, so a shared no-op task is returned.
		return(EmptyTask.INSTANCE);
	}
	
	/*** DATA TYPES ***/
	
	public static final class Residue implements Serializable {
		static final long serialVersionUID = -7132955491265279813L;
		
		public final double d_fraction;
		public final NamedPyroObject d_type;
		
		public Residue(double fraction, NamedPyroObject type) {
			d_fraction = fraction;
			d_type = type;
		}
		
		@Override
		public int hashCode() {
			int hash = 7;
			hash = 31*hash+theUtil.hashCode(d_fraction);
			hash = 31*hash+theUtil.hashCode(d_type);
			return(hash);
		}
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Residue))
				return(false);
			
			Residue res = (Residue) obj;
			// Fractions are compared exactly as doubles, so 0.1+0.2 and 0.3 differ.
			return(d_fraction == res.d_fraction && Objects.equals(d_type, res.d_type));
		}
	}
	
	/*** SERIALIZATION ***/
	
	private Object readResolve() throws ObjectStreamException {
		// The loop runs over a copy because it removes and inserts entries. A null key becomes the
		// default fuel species with the same fraction, and any existing entry for that species is
		// overwritten, not summed.
		for (Map.Entry<NamedPyroObject, Residue> entr : new LinkedIdentityHashMap<>(d_residues).entrySet()) {
			if (entr.getKey() == null) {
				Residue newRes = new Residue(entr.getValue().d_fraction, ExSpecList.getDefaultFuel(true));
				d_residues.remove(entr.getKey());
				d_residues.put(newRes.d_type, newRes);
			}
		}
		
		return(this);
	}
}
