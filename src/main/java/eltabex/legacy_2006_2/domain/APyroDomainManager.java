package eltabex.legacy_2006_2.domain;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * This is the standard base class for PyroMod ADomainObject instances
 * that act as managers for above PyroMod.
 */
public abstract class APyroDomainManager<K,V extends IPyroObject>
	extends ADomainObject<PyroMod> implements IPyroManager<K,V> {

	//
	// Parents
	//

	/**
	 * Add given owner to list of owners and then adds
	 * the given owner to all elements.
	 *
	 * @param owner
	 */
	public void addDomain(PyroMod owner) {
		// The manager joins the owner first, then each element held now; elements added later get
		// it through add().
		super.addDomain(owner);
		for (final V obj: this) {
			obj.addDomain(owner);
		}
	}

	/**
	 * Removes given owner from our owner list and then
	 * removes it from the owner of all elements.
	 *
	 * @param owner the owner to remove
	 */
	public void removeDomain(final PyroMod owner) {
		// Mirrors addDomain: the manager leaves the owner first, then every current element.
		super.removeDomain(owner);
		for (final V obj: this) {
			obj.removeDomain(owner);
		}
	}

	//
	// IPyroManager methods
	//

  /* (non-Javadoc)
   * @see java.util.Collection#containsAll(java.util.Collection)
   */
  public boolean containsAll(Collection<? extends K> keys) {
    // An empty key collection yields true.
    for (K key: keys) {
      if (!contains(key)) {
      	return false;
      }
    }
    return true;
  }
  /**
   * Allows utility method to reflect truth.
   * @param manager manager to check
   * @param keys
   * @return true if all keys are valid
   */
  public static <K,V extends IPyroObject> boolean containsAll(
		  			IPyroManager<K,V> manager,
		  			Collection<? extends K> keys) {
    // Same check as the instance method but for any manager; an empty key collection yields true.
    for (K key: keys) {
      if (!manager.contains(key)) {
      	return false;
      }
    }
    return true;
  }

  /**
   * Adds the domains of this manager to an object.
   *
   * @return true.
   */
  protected boolean add(V obj) {
  	// A newly added object takes on every owner of this manager, keeping elements and manager in
  	// the same domains.
  	addDomains(obj, getDomains());
    return true;
  }

  /**
   * Removes the domains of this manager from an object.
   *
   * @return true.
   */
  protected boolean remove(V obj) {
  	// Strips this manager's owners from an object leaving it.
  	removeDomains(obj, getDomains());
    return true;
  }


	/**
	 * Add object to manager.
	 *
	 * @see IPyroManager#taskAdd
	 *
	 */
	public Task taskAdd(final V pyroObject) {
		return taskAddAll(new VectorFromArray<V>(pyroObject));
	}

	public Task taskRemove(
			final V pyroObject,
			final V replacement) {
		assert pyroObject != null;
		// Both lists are built so a single remove goes through taskRemoveAll; a null replacement
		// passes null, meaning none.
		final List<V> rem = new VectorFromArray<V>(pyroObject);
		final List<V> rep =
			replacement == null ? null :
				new VectorFromArray<V>(replacement);
		return taskRemoveAll(rem, rep);
	}

	/**
	 * Pads to at least two digits, so suffixes run 02, 03, ... 99, 100.
	 */
	private static final NumberFormat FMT = new DecimalFormat("###00");

	public static <K,V extends IPyroObject> String getUniqueName(
			final IPyroManager<? super String,V> manager,
			final String baseName) {
		// A null manager or an unused base name returns the base name unchanged.
		if (manager != null && manager.contains(baseName)) {
			int number = 2;
			// Numbering starts at 2; with "Obst" taken and "Obst02" free the result is "Obst02".
			String name = baseName + FMT.format(number++);
			while (manager.contains(name)) {
				name = baseName + FMT.format(number++);
			}
			return  name;
		}
		else {
			return baseName;
		}
	}

}
