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
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.events.ReactionDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * List of the reactions of a EltaBex 1.x simulation.
 */
public class ReactionList
  extends APyroDomainManager<String, Reaction>
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * The reactions in the list, sorted by name.
   */
  private SortedSet<Reaction> d_reacs = new TreeSet<Reaction>(new LinOrd());

  public ReactionList() {
    super();
    d_reacs = new TreeSet<Reaction>(new LinOrd());
  }

  /**
   * Overridden to handle older data which stored a list instead
   * of a sorted set.  In that case a new sorted set is created and
   * all objects in the list are added to it.
   */
  private void readObject(
    ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // Reads the fields by name so that older streams, whose d_reacs is a List rather than a
    // SortedSet, can still be loaded.
    ObjectInputStream.GetField fields = in.readFields();
    Object obj = fields.get("d_reacs", null);
    if (obj instanceof List) {
      // A list may hold names that differ only in case; the comparator treats those as equal, so
      // only the first of each such group is kept.
      d_reacs = new TreeSet<Reaction>(new LinOrd());
      d_reacs.addAll((List)obj);
    }
    else {
      // A missing field yields null here, which leaves d_reacs null, so later calls on the list
      // would fail.
      d_reacs = (SortedSet<Reaction>)obj;
    }
  }

  @Override
  public Collection<? extends Reaction> toCollection()
  {
    return new PyroCollection<Reaction>(this);
  }

  public static ReactionList fromLegacy(eltabex.legacy_2006_2.legacy.ReactionList old)
  {
    ReactionList newReacs = new ReactionList();
    Reaction[] allReacs = old.getAllReactions();
    for (int i = 0; i < allReacs.length; i++) {
      newReacs.add(allReacs[i]);
    }
    return newReacs;
  }

  /**
   * Returns the number of reactions in the list.
   */
  public int size()
  {
    return d_reacs.size();
  }

  /**
   * Whether the list contains a reaction with the specified name.
   */
  public boolean contains(
    String reacName)
  {
    // Matching here is exact and case-sensitive, but the set's comparator ignores case, so "Fire"
    // and "fire" count as different names here yet collide in the set.
    return get(reacName) != null;
  }

  public Reaction[] toArray()
  {
    return d_reacs.toArray(new Reaction[d_reacs.size()]);
  }

  /**
   * Returns the zero-based index of the specified reaction or -1 if
   * it is not contained in the list.
   */
  public int indexOf(
    Reaction r)
  {
    Iterator it = d_reacs.iterator();
    int index = 0;
    while (it.hasNext()) {
      // Compares by identity, so an equal but distinct Reaction instance gives -1.
      if (it.next() == r) {
        return index;
      }
      ++index;
    }
    return -1;
  }

  /**
   * The index is ignored because the set keeps its own order by name.
   */
  private boolean add(
    Reaction r,
    int index)
  {
    return add(r);
  }

  /**
   * Adds a reaction to the list.  Has no effect if a reaction with the
   * same name already exists in the list.
   */
  protected boolean add(
    Reaction r)
  {
    // A reaction previously stored in the list with this name
    Reaction oldReac = get(r.getName());

    // oldReac should be null.  If not, then we might wipe out a
    // prior reaction, or have two reactions with the same name.
    if (oldReac != null || d_reacs.contains(r)) {
      // Returns false, does not touch the base manager and fires no event, so callers can tell
      // that nothing was added.
      return false;
    }

    // The base manager is updated before the set, and the add event is fired only after both hold
    // the reaction.
    super.add(r);
    d_reacs.add(r);

    fireDomainEvent(new ReactionDomainEvent(this,r,PyroDomainEvent.OBJECT_ADDED));
    return true;
  }

  /**
   * Finds a reaction by name.
   */
  public Reaction get(
    String name)
  {
    Iterator it = d_reacs.iterator();
    while (it.hasNext()) {
      // Linear scan of the set, so each name lookup costs O(n).
      Reaction reac = (Reaction)it.next();
      if (reac.getName().equals(name)) {
        return reac;
      }
    }
    return null;
  }

  /**
   * Finds a reaction by index.
   */
  public Reaction get(
    int index)
  {
    // Copies the whole set to an array on every call; an index outside 0..size()-1 throws
    // ArrayIndexOutOfBoundsException.
    return (Reaction)d_reacs.toArray()[index];
  }

  /**
   * Removes a reaction from the list.
   */
  protected boolean remove(
    Reaction r)
  {
    // The remove event is fired even when the reaction was not in the set, and the method then
    // returns false.
    boolean result = d_reacs.remove(r);
    super.remove(r);
    fireDomainEvent(new ReactionDomainEvent(this,r,PyroDomainEvent.OBJECT_REMOVED));
    return result;
  }

  /**
   * Removes several objects in the list.
   */
  private boolean removeAll(
    Collection<? extends Reaction> objs)
  {
    // Updates are paused so that a bulk removal shows up as one change rather than one per
    // reaction.
    pauseUpdates();
    boolean result = true;
    for (Reaction obj: objs)
      if (!remove(obj))
        result = false;
    resumeUpdates();
    return result;
  }

  public Object clone()
  {
    ReactionList res = new ReactionList();

    Iterator it = d_reacs.iterator();
    while (it.hasNext()) {
      Reaction original = (Reaction)it.next();
      Reaction newReac = (Reaction)original.clone();

      // Goes through add(), so the clone fires its own add events and drops any duplicate names.
      res.add(newReac);
    }
    return res;
  }

  public boolean isEmpty()
  {
    return d_reacs.isEmpty();
  }

  public Reaction[] toArray(Reaction[] array)
  {
    return d_reacs.toArray(array);
  }

  public Iterator<Reaction> iterator()
  {
    return d_reacs.iterator();
  }

  public Class<Reaction> getVClass()
  {
    return Reaction.class;
  }

  public Class<String> getKClass()
  {
    return String.class;
  }

  public boolean canMakeUnique(Reaction pyroObject)
  {
    return true;
  }

  public Task taskMakeUnique(Reaction pyroObject)
  {
    return new AMakeUniqueNameTask<Reaction>(getDomains(), pyroObject) {
      protected Task taskMakeUnique(Reaction obj) {
        // The new name is picked so that it is unique within this list.
        return obj.taskSetName(
          APyroDomainManager.getUniqueName(ReactionList.this, obj.getName()));
      }
    };
  }

  public Task taskSetMatName(Reaction reac, String name)
  {
    return new AChangePyroDepOnIDTask(reac, name,  getDomains()) {
      public void setID(String newID) {
        pauseUpdates();
        // Re-insert so the sorted set reflects the new name
        ReactionList.this.d_reacs.remove(reac);
        reac.setName(newID);
        ReactionList.this.d_reacs.add(reac);
        ReactionList.this.fireDomainEvent(
          new ReactionDomainEvent(ReactionList.this.toCollection(),
                                  PyroDomainEvent.OBJECT_ORDER_CHANGED));

        resumeUpdates();
      }
    };
  }

  public Reaction get(Reaction pyroObject)
  {
    return get(pyroObject.getName());
  }

  public String describeObject(Reaction pyroObject)
  {
    return pyroObject.getName();
  }

  private static class AddTask
    extends CompositeTask<PyroMod>
  {
    private final ReactionList d_parent;
    private final APyroManOpTask d_mainAddTask;

    public AddTask(ReactionList parent, APyroManOpTask mainAddTask) {
      super(parent.getDomains());
      d_parent = parent;
      d_mainAddTask = mainAddTask;
    }

    protected void queueBeginRuntimeTasks() {
      Collection<? extends Reaction> addReacs = d_mainAddTask.getObjects();
      // An empty add queues nothing, not even the main task.
      if (addReacs.isEmpty()) return;

      addTask(d_mainAddTask);

      // The first reaction added to an empty list becomes the MISC reaction
      if (d_parent.isEmpty()) {
        // Only the first object the collection iterates over becomes the MISC reaction, and the
        // MISC record is taken from the first domain.
        Reaction firstReac = addReacs.iterator().next();
        PyroMod.MiscRecord misc =
          getDomains().iterator().next().getMiscManager().getMiscRecord();
        addTask(misc.taskSetReaction(firstReac.getName()));
      }
    }
  };

  public Task taskAdd(Reaction pyroObject, int index)
  {
    return taskAddAll(Arrays.asList(new Reaction[] { pyroObject }), index);
  }

  public Task taskAddAll(Collection<Reaction> pyroObjects,int index)
  {
    APyroManOpTask t = new APyroManAddAtIndexTask<String, Reaction>(this, pyroObjects, index) {
      public void removeAll(Collection<? extends Reaction> objs) { ReactionList.this.removeAll(objs); }
      public boolean add(Reaction obj, int index) { return ReactionList.this.add(obj, index); }
    };
    return new AddTask(this, t);
  }

  public Task taskAddAll(Collection<? extends Reaction> pyroObjects)
  {
    APyroManOpTask t = new APyroManAddTask<String, Reaction>(this, pyroObjects) {
      public boolean add(Reaction obj) { return ReactionList.this.add(obj); }
      public boolean remove(Reaction obj) { return ReactionList.this.remove(obj); }
    };
    return new AddTask(this, t);
  }

  public Task taskRemoveAll(List<Reaction> pyroObjects, List<Reaction> replacements)
  {
    return new APyroManReplaceDepOnTask<String, Reaction>(this, pyroObjects, replacements, getDomains()) {
      public boolean add(Reaction obj) { return ReactionList.this.add(obj); }
      public boolean remove(Reaction obj) { return ReactionList.this.remove(obj); }
    };
  }

  /**
   * Orders reactions by name, ignoring case.
   */
  private static class LinOrd implements Comparator, Serializable
  {
    /**
     * The set's comparator is serialized together with it, so changing this id breaks loading of
     * saved lists.
     */
    private static final long serialVersionUID = 8666170485159989321L;

    public int compare(
      Object o1,
      Object o2)
    {
      Reaction r1 = (Reaction)o1;
      Reaction r2 = (Reaction)o2;
      // Names that differ only in case compare equal, so the set keeps just one of them.
      return r1.getName().compareToIgnoreCase(r2.getName());
    }
  }
}
