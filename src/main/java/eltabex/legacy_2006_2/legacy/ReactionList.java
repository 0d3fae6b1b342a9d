package eltabex.legacy_2006_2.legacy;

import java.util.Hashtable;
import java.util.Vector;

import eltabex.legacy_2006_2.domain.Reaction;

/**
 * Holds different reactions
 */
public class ReactionList
	extends Hashtable {
		
	static final long serialVersionUID = 1L;
	
	public ReactionList() {
		
		// Call the superclass constructor
		super();
	
	}
		
	/**
	 * Compares two reaction list objects
	 */
	public boolean equals(Object obj) {
		
		// Make sure this is a ReactionList object
		if (!(obj instanceof ReactionList)) { return false; }
		return super.equals(obj);
		
	}
	
	/**
	 * Add a particular reaction to the list
	 */
	public boolean addReaction(Reaction r) {

		// Check to see if we've previously added this reaction
		if (this.getReaction(r.getName()) == null) {
			// Keyed by the reaction's name, so a second reaction with the same name is refused and
			// false is returned; the first one stays in place.
			this.put(r.getName(), r);
			return true;
		}
		return false;
	
	}

	/**
	 * Retrieves a reaction from the list
	 */
	public Reaction getReaction(String name) {

		// Returns null for a name that is absent, which addReaction relies on to detect
		// duplicates.
		if (this.containsKey(name)) { return (Reaction)this.get(name); }
		return null;
	
	}
	
	/**
	 * Removes a reaction from the list
	 */
	public boolean remove(String name) {

		// True only if a mapping was removed; Hashtable stores no null values, so null means the
		// name was absent.
		return super.remove(name)!=null;
	
	}

	/**
	 * Retrieves an array of all the reactions
	 */
	public Reaction[] getAllReactions() {
	
		// The array is sized to the current count so toArray fills it; order follows the
		// Hashtable's iteration and is not stable.
		return (Reaction[])this.values().toArray(new Reaction[super.size()]);
	
	}

	public Vector getKeyListUnion() {
		Vector v = new Vector();
		// Returns a fresh Vector of the names, so changes to it do not alter this list.
		v.addAll(this.keySet());
		return v;
	}
	
	/**
	 * Make an exact copy of this item.
	 */
	public Object clone() {
		
		// Create a new reaction list
		ReactionList res = new ReactionList();
		
		// Get the entire array of reactions
		Reaction[] objs = this.getAllReactions();
		
		// Copy each element
		for (int m=0; m<objs.length; m++) {
			
			// Copy the reaction
			Reaction newReac = (Reaction)objs[m].clone();
		
			// Add the new reaction
			res.addReaction(newReac);
			
		}
		
		// Each reaction is cloned and re-added under its name, so the copy shares no Reaction
		// instances with this list.
		return res;
		
	}

	public Vector getAllNames () {
		Vector names = new Vector(size());
		Reaction[] allReacs = getAllReactions ();
		for (int m = 0; m < allReacs.length; m++) {
			names.add(allReacs[m].getName());
		}
		return names;
	}
}
