package eltabex.legacy_2012_1.domain.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

/**
 * The objects that one {@link IDirectDependent} depends on, each with the kind of its link. Null
 * references are left out.
 */
public class DepList {

	/**
	 * The dependent whose references these are; it is set once and never changed.
	 */
	private final IDirectDependent d_source;
	private final List<Pair<DLink, IPyroObject>> d_links = new ArrayList<Pair<DLink, IPyroObject>>();

	public DepList(IDirectDependent source) {
		d_source = source;
	}

	/** Returns the dependent object whose dependencies this list holds. */
	public IDirectDependent getSource() {
		return d_source;
	}

	/**
	 * Null entries are skipped, so callers may pass unset references directly.
	 */
	public void add(DLink link, IPyroObject... objs) {
		for (IPyroObject obj : objs)
			addLink(link, obj);
	}

	/**
	 * The elements must be model objects; the collection may be typed loosely for callers that hold
	 * such objects in generic property maps.
	 */
	public void add(DLink link, Collection<?> objs) {
		// Each element is cast to IPyroObject; an element of another type throws
		// ClassCastException partway through, leaving the earlier links added.
		for (Object obj : objs)
			addLink(link, (IPyroObject) obj);
	}

	/**
	 * Dropping nulls here means every stored link has a real target, and isEmpty means no
	 * references at all.
	 */
	private void addLink(DLink link, IPyroObject obj) {
		if (obj != null)
			d_links.add(new Pair<DLink, IPyroObject>(link, obj));
	}

	/** Returns the links in the order they were added. */
	public List<Pair<DLink, IPyroObject>> getLinks() {
		// Returns the live list, not a copy, so changes made through it change this DepList.
		return d_links;
	}

	public boolean isEmpty() {
		return d_links.isEmpty();
	}
}
