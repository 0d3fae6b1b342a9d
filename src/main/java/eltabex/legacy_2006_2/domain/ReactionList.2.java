package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.dependencies.AChangePyroDepOnIDTask;
import eltabex.legacy_2006_2.domain.dependencies.APyroManReplaceDepOnTask;
import eltabex.legacy_2006_2.events.ReactionDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * Reactions kept in a set sorted case-insensitively by name; lookups by name scan that set, and
 * positions follow the sort order rather than insertion order.
 */
public class ReactionList extends APyroDomainManager<String, Reaction> implements Serializable {

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		ObjectInputStream.GetField fields = in.readFields();
		Object obj = fields.get("d_reacs", null);
		
		// Streams that stored the field as a List are rebuilt into a sorted set, so duplicates
		// differing only in case collapse to the first one added.
		if (obj instanceof List) {
			// Backwards compatibility
			d_reacs = new TreeSet<Reaction>(new LinOrd());
			d_reacs.addAll((List) obj);
		} else {
			// Newer streams already hold a SortedSet whose comparator was serialized along with
			// it.
			d_reacs = (SortedSet<Reaction>) obj;
		}
	}

	public Collection<? extends Reaction> toCollection() {
		return new PyroCollection<Reaction>(this);
	}

	public static ReactionList fromLegacy(
			eltabex.legacy_2006_2.legacy.ReactionList old) {
		ReactionList newReacs = new ReactionList();
		Reaction[] allReacs = old.getAllReactions();
		for (int i = 0; i < allReacs.length; i++) {
			newReacs.add(allReacs[i]);
		}
		return newReacs;
	}

	private static final long serialVersionUID = 1L;

	private SortedSet<Reaction> d_reacs;

	public ReactionList() {
		super();
		d_reacs = new TreeSet<Reaction>(new LinOrd());
	}

	public int size() {
		return d_reacs.size();
	}

	public boolean contains(String reacName) {
		return get(reacName) != null;
	}

	public Reaction[] toArray() {
		return d_reacs.toArray(new Reaction[d_reacs.size()]);
	}

	/**
	 * Compares by identity, so an equal-named but distinct Reaction gives -1.
	 */
	public int indexOf(Reaction r) {
		Iterator it = d_reacs.iterator();
		int index = 0;

		while (it.hasNext()) {
			if (it.next() == r) {
				return index;
			}
			index++;
		}

		return -1;
	}

	/**
	 * The index is ignored; the position is always set by the name order.
	 */
	private boolean add(Reaction r, int index) {
		return add(r); // ordering of a TreeSet, whatdyagonnado?
	}

	/**
	 * Rejects a reaction whose exact name is already present, returning false without firing an
	 * event.
	 */
	protected boolean add(Reaction r) {
		Reaction oldReac = get(r.getName());
		if (oldReac != null) {
			return false;
		} else {
			super.add(r);
			d_reacs.add(r);
			fireDomainEvent(new ReactionDomainEvent(this, r, 3));
		}

		return true;
	}

	/**
	 * Exact, case-sensitive match, while the set orders case-insensitively; "Fire" and "fire" are
	 * therefore not found as each other.
	 */
	public Reaction get(String name) {
		Iterator it = d_reacs.iterator();
		while (it.hasNext()) {
			Reaction reac = (Reaction) it.next();
			if (reac.getName().equals(name)) {
				return reac;
			}
		}
		return null;
	}

	/**
	 * Copies the whole set on each call; an index outside 0..size-1 throws.
	 */
	public Reaction get(int index) {
		return (Reaction) d_reacs.toArray()[index];
	}

	/**
	 * The event fires even when the reaction was not present, and the result then is false.
	 */
	protected boolean remove(Reaction r) {
		boolean result = d_reacs.remove(r);
		super.remove(r);
		fireDomainEvent(new ReactionDomainEvent(this, r, 4));
		return result;
	}

	/**
	 * Updates are paused so the events from each removal are released together; the result is
	 * false if any single removal failed.
	 */
	private boolean removeAll(Collection<? extends Reaction> objs) {
		pauseUpdates();
		boolean result = true;

		for (Reaction obj : objs) {
			if (!remove(obj)) {
				result = false;
			}
		}

		resumeUpdates();
		return result;
	}

	/**
	 * Each reaction is cloned, so the copy shares no Reaction objects with this list.
	 */
	public Object clone() {
		ReactionList res = new ReactionList();
		Iterator it = d_reacs.iterator();
		while (it.hasNext()) {
			Reaction original = (Reaction) it.next();
			Reaction newReac = (Reaction) original.clone();
			res.add(newReac);
		}
		return res;
	}

	public boolean isEmpty() {
		return d_reacs.isEmpty();
	}

	public Reaction[] toArray(Reaction[] array) {
		return d_reacs.toArray(array);
	}

	public Iterator<Reaction> iterator() {
		return d_reacs.iterator();
	}

	public Class<Reaction> getVClass() {
		return Reaction.class;
	}

	public Class<String> getKClass() {
		return String.class;
	}

	public boolean canMakeUnique(Reaction pyroObject) {
		return true;
	}

	public Task taskMakeUnique(Reaction pyroObject) {
		return new AMakeUniqueNameTask<Reaction>(getDomains(), pyroObject) {
			protected Task taskMakeUnique(Reaction obj) {
				return obj.taskSetName(APyroDomainManager
						.getUniqueName(ReactionList.this, obj.getName()));
			}
		};
	}

	public Task taskSetMatName(final Reaction reac, String name) {
		return new AChangePyroDepOnIDTask(reac, name, getDomains()) {
			// The reaction is removed and added back around the rename because the set is sorted
			// by name; renaming it in place would leave it at a stale position where remove and
			// contains miss it.
			public void setID(final String newID) {
				pauseUpdates();
				d_reacs.remove(reac);
				reac.setName(newID);
				d_reacs.add(reac);
				ReactionList.this.fireDomainEvent(new ReactionDomainEvent(ReactionList.this
						.toCollection(), 2));
				resumeUpdates();
			}
		};
	}

	public Reaction get(Reaction pyroObject) {
		return get(pyroObject.getName());
	}

	public String describeObject(Reaction pyroObject) {
		return pyroObject.getName();
	}
	
	private static class AddTask extends CompositeTask<PyroMod> {
		
		private final ReactionList d_parent;
		private final APyroManOpTask d_mainAddTask;
		
		public AddTask(ReactionList parent, APyroManOpTask mainAddTask) {
			super(parent.getDomains());
			d_parent = parent;
			d_mainAddTask = mainAddTask;
		}
		
		/**
		 * With nothing to add no task is queued at all.
		 */
		protected void queueBeginRuntimeTasks() {
			Collection<? extends Reaction> addReacs = d_mainAddTask.getObjects();
			if (addReacs.isEmpty())
				return;
			
			addTask(d_mainAddTask);

			// This is checked before the add runs, so when the list starts empty the first added
			// reaction becomes the one set in the misc record.
			if (d_parent.isEmpty()) {
				Reaction firstReac = addReacs.iterator().next();
				PyroMod.MiscRecord misc = getDomains().iterator().next().getMiscManager().getMiscRecord();
				addTask(misc.taskSetReaction(firstReac.getName()));
			}
		}
	}

	public Task taskAdd(Reaction pyroObject, int index) {
		return taskAddAll(Arrays.asList(new Reaction[] { pyroObject }), index);
	}

	public Task taskAddAll(Collection<Reaction> pyroObjects, int index) {
		APyroManOpTask t = new APyroManAddAtIndexTask<String, Reaction>(this, pyroObjects, index) {

			public void removeAll(Collection<? extends Reaction> objs) {
				ReactionList.this.removeAll(objs);
			}

			public boolean add(Reaction obj, int index) {
				return ReactionList.this.add(obj, index);
			}
		};
		
		return new AddTask(this, t);
	}

	public Task taskAddAll(Collection<? extends Reaction> pyroObjects) {
		APyroManOpTask t = new APyroManAddTask<String, Reaction>(this, pyroObjects) {
			public boolean add(Reaction obj) {
				return ReactionList.this.add(obj);
			}

			public boolean remove(Reaction obj) {
				return ReactionList.this.remove(obj);
			}};
			
		return new AddTask(this, t);
	}

	public Task taskRemoveAll(List<Reaction> pyroObjects, List<Reaction> replacements) {
		return new APyroManReplaceDepOnTask<String, Reaction>(this, pyroObjects, replacements, getDomains()) {

			public boolean add(Reaction obj) {
				return ReactionList.this.add(obj);
			}

			public boolean remove(Reaction obj) {
				return ReactionList.this.remove(obj);
			}			
		};
	}

	/**
	 * Orders reactions by name ignoring case; two names equal except for case compare as 0 and
	 * count as the same element.
	 */
	private static class LinOrd implements Comparator, Serializable {
		private static final long serialVersionUID = 8666170485159989321L;

		public int compare(Object o1, Object o2) {
			Reaction r1 = (Reaction) o1;
			Reaction r2 = (Reaction) o2;
			return r1.getName().compareToIgnoreCase(r2.getName());
		}
	}
}
