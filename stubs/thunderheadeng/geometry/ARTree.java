// Stand-in for the maker's thunderheadeng geometry library (not available): r-tree (Guttman,
// quadratic split) of objects keyed by bounding volumes, the base of RTree and RTreef.
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * R-tree of objects with bounding volumes of type VolT. Objects are looked up by identity.
 *
 * @param <T> the objects stored
 * @param <VolT> the bounding volume type
 */
public class ARTree<T, VolT extends ISearchVol> implements Serializable
{
	private static final long serialVersionUID = -2674551795712987515L;

	private static final int DEF_MIN_FILL = 2;
	private static final int DEF_MAX_FILL = 4;

	private Map<T, RTreeNode<VolT>> d_nodeLookupMap = new IdentityHashMap<>();
	private RTreeNode<VolT> d_root;

	private final int d_maxFill;
	private final int d_minFill;

	public ARTree()
	{
		this(DEF_MIN_FILL, DEF_MAX_FILL);
	}

	/**
	 * @param minFill minimum number of entries in a node, at most (maxFill + 1) / 2
	 * @param maxFill maximum number of entries in a node
	 */
	public ARTree(int minFill, int maxFill)
	{
		d_maxFill = maxFill;
		d_minFill = minFill;
		d_root = new RTreeLeaf<>(d_maxFill);
	}

	/**
	 * Inserts an object with its bounds.
	 * @return false (and nothing inserted) if the bounds are not valid
	 */
	public boolean insert(VolT box, T obj)
	{
		if (!box.isValid())
			return false;
		insert(new LeafEntry<>(box, obj), 0);
		return true;
	}

	/**
	 * Removes an object.
	 * @return whether it was in the tree
	 */
	public boolean remove(T obj)
	{
		RTreeNode<VolT> leaf = d_nodeLookupMap.remove(obj);
		if (leaf == null)
			return false;
		if (d_nodeLookupMap.isEmpty())
			d_nodeLookupMap = new IdentityHashMap<>(); // IdentityHashMap never shrinks

		int i = 0;
		while (i < leaf.d_numEntries && leaf.d_entry[i].<T>asLeaf().d_data != obj)
			i++;
		leaf.removeEntry(i);

		condenseTree(leaf);

		// A root with a single child is replaced by that child.
		while (!d_root.isLeaf() && d_root.d_numEntries == 1) {
			d_root = d_root.asBranch().getChild(0);
			d_root.d_parent = null;
		}
		return true;
	}

	/** Removes all objects. */
	public void clear()
	{
		d_root = new RTreeLeaf<>(d_maxFill);
		d_nodeLookupMap = new IdentityHashMap<>();
	}

	/**
	 * Marks every object whose bounds pass the test. A branch whose bounds are INSIDE marks its
	 * whole subtree INSIDE without further tests.
	 */
	public void find(ITest<VolT> test, IResult<? super T> result)
	{
		search(d_root, test, result);
	}

	private static <T, VolT extends ISearchVol> void search(RTreeNode<VolT> tree, ITest<VolT> test, IResult<? super T> result)
	{
		for (int i = 0; i < tree.d_numEntries; i++) {
			Containment contain = test.test(tree.d_entry[i].d_box);
			if (contain == Containment.OUTSIDE)
				continue;
			if (tree.isLeaf())
				result.mark(tree.d_entry[i].<T>asLeaf().d_data, contain);
			else if (contain == Containment.INSIDE)
				getAllObjects(tree.d_entry[i].asBranch().d_child, result);
			else
				search(tree.d_entry[i].asBranch().d_child, test, result);
		}
	}

	private static <T, VolT extends ISearchVol> void getAllObjects(RTreeNode<VolT> tree, IResult<? super T> result)
	{
		for (int i = 0; i < tree.d_numEntries; i++) {
			if (tree.isLeaf())
				result.mark(tree.d_entry[i].<T>asLeaf().d_data, Containment.INSIDE);
			else
				getAllObjects(tree.d_entry[i].asBranch().d_child, result);
		}
	}

	/**
	 * Guttman's ChooseLeaf: descends from the root following the entry whose bounds grow the
	 * least (ties: the smaller volume).
	 */
	private RTreeNode<VolT> chooseLeaf(RTreeEntry<VolT> entry)
	{
		RTreeNode<VolT> node = d_root;
		while (!node.isLeaf()) {
			double minAreaChange = Double.MAX_VALUE;
			RTreeEntry<VolT> bestEntry = null;
			for (int i = 0; i < node.d_numEntries; i++) {
				VolT newBox = clone(node.d_entry[i].d_box);
				newBox.add(entry.d_box);
				double newBoxArea = newBox.volumeEps();
				double areaChange = newBoxArea - node.d_entry[i].d_box.volumeEps();
				if (areaChange < minAreaChange) {
					minAreaChange = areaChange;
					bestEntry = node.d_entry[i];
				} else if (areaChange == minAreaChange && newBoxArea < bestEntry.d_box.volumeEps()) {
					bestEntry = node.d_entry[i];
				}
			}
			node = bestEntry.asBranch().d_child;
		}
		return node;
	}

	/**
	 * Guttman's quadratic split of a full node plus one more entry: the node keeps the first
	 * group, the returned new node (same parent, not yet added to it) holds the second.
	 */
	@SuppressWarnings("unchecked")
	private RTreeNode<VolT> splitNode(RTreeNode<VolT> node, RTreeEntry<VolT> entry)
	{
		RTreeEntry<VolT>[] entryList = new RTreeEntry[d_maxFill + 1];
		boolean[] assigned = new boolean[d_maxFill + 1];
		System.arraycopy(node.d_entry, 0, entryList, 0, d_maxFill);
		entryList[d_maxFill] = entry;

		RTreeEntry<VolT>[] group1 = new RTreeEntry[d_maxFill];
		RTreeEntry<VolT>[] group2 = new RTreeEntry[d_maxFill];
		int numGroup1 = 0;
		int numGroup2 = 0;

		int[] seeds = pickSeeds(entryList);
		group1[numGroup1++] = entryList[seeds[0]];
		assigned[seeds[0]] = true;
		VolT box1 = clone(entryList[seeds[0]].d_box);
		group2[numGroup2++] = entryList[seeds[1]];
		assigned[seeds[1]] = true;
		VolT box2 = clone(entryList[seeds[1]].d_box);

		while (numGroup1 + numGroup2 < d_maxFill + 1) {
			int left = d_maxFill + 1 - numGroup1 - numGroup2;
			if (d_minFill - numGroup1 >= left) {
				// the rest is needed to fill group 1 up to the minimum
				for (int i = 0; i < d_maxFill + 1; i++)
					if (!assigned[i]) {
						group1[numGroup1++] = entryList[i];
						assigned[i] = true;
					}
			} else if (d_minFill - numGroup2 >= left) {
				for (int i = 0; i < d_maxFill + 1; i++)
					if (!assigned[i]) {
						group2[numGroup2++] = entryList[i];
						assigned[i] = true;
					}
			} else {
				int next = pickNext(entryList, assigned, box1, box2);
				VolT new1 = clone(box1);
				new1.add(entryList[next].d_box);
				VolT new2 = clone(box2);
				new2.add(entryList[next].d_box);
				// to the group whose volume grows less
				if (new1.volumeEps() - box1.volumeEps() < new2.volumeEps() - box2.volumeEps()) {
					group1[numGroup1++] = entryList[next];
					box1 = new1;
				} else {
					group2[numGroup2++] = entryList[next];
					box2 = new2;
				}
				assigned[next] = true;
			}
		}

		for (int i = 0; i < node.d_entry.length; i++)
			node.d_entry[i] = null;
		for (int i = 0; i < numGroup1; i++)
			node.setEntry(i, group1[i], d_nodeLookupMap);
		node.d_numEntries = numGroup1;

		RTreeNode<VolT> newNode = node.isLeaf() ? new RTreeLeaf<>(d_maxFill) : new RTreeBranch<>(d_maxFill);
		newNode.d_parent = node.d_parent;
		for (int i = 0; i < numGroup2; i++)
			newNode.setEntry(i, group2[i], d_nodeLookupMap);
		newNode.d_numEntries = numGroup2;
		return newNode;
	}

	/** The two entries that waste the most volume when put together. */
	private int[] pickSeeds(RTreeEntry<VolT>[] entryList)
	{
		double maxWaste = Double.NEGATIVE_INFINITY;
		int e1 = 0;
		int e2 = 1;
		for (int i = 0; i < entryList.length; i++) {
			for (int j = i + 1; j < entryList.length; j++) {
				VolT box = clone(entryList[i].d_box);
				box.add(entryList[j].d_box);
				double waste = box.volumeEps() - entryList[i].d_box.volumeEps() - entryList[j].d_box.volumeEps();
				if (waste > maxWaste) {
					maxWaste = waste;
					e1 = i;
					e2 = j;
				}
			}
		}
		return new int[] { e1, e2 };
	}

	/** The unassigned entry with the greatest preference for one group. */
	private int pickNext(RTreeEntry<VolT>[] entryList, boolean[] assigned, VolT box1, VolT box2)
	{
		double maxDiff = -1;
		int entry = 0;
		for (int i = 0; i < entryList.length; i++) {
			if (assigned[i])
				continue;
			VolT b1 = clone(entryList[i].d_box);
			b1.add(box1);
			VolT b2 = clone(entryList[i].d_box);
			b2.add(box2);
			double diff = Math.abs((b2.volumeEps() - box2.volumeEps()) - (b1.volumeEps() - box1.volumeEps()));
			if (diff > maxDiff) {
				maxDiff = diff;
				entry = i;
			}
		}
		return entry;
	}

	/**
	 * Guttman's AdjustTree: refreshes the cached bounds from node1 up to the root, adding the
	 * split sibling node2 (if any) to the parent and splitting upwards as needed.
	 * @return the sibling of the root if the root was split, else null
	 */
	private RTreeNode<VolT> adjustTree(RTreeNode<VolT> node1, RTreeNode<VolT> node2)
	{
		RTreeNode<VolT> n = node1;
		RTreeNode<VolT> nn = node2;
		while (n != d_root) {
			RTreeBranch<VolT> parent = n.d_parent.asBranch();
			for (int i = 0; i < parent.d_numEntries; i++)
				if (parent.getChild(i) == n)
					parent.d_entry[i].d_box = calcBox(n);

			RTreeNode<VolT> newNode = null;
			if (nn != null) {
				BranchEntry<VolT> entry = new BranchEntry<>(calcBox(nn), nn);
				if (parent.d_numEntries < d_maxFill)
					parent.setEntry(parent.d_numEntries++, entry, d_nodeLookupMap);
				else
					newNode = splitNode(parent, entry);
			}
			n = parent;
			nn = newNode;
		}
		return nn;
	}

	/**
	 * Guttman's CondenseTree: from a leaf that lost an entry up to the root, removes underfilled
	 * nodes and reinserts their entries at their level, and refreshes the cached bounds.
	 */
	private void condenseTree(RTreeNode<VolT> node)
	{
		List<RTreeNode<VolT>> eliminated = new ArrayList<>();
		List<Integer> levels = new ArrayList<>();
		RTreeNode<VolT> n = node;
		int level = 0;
		while (n != d_root) {
			RTreeBranch<VolT> p = n.d_parent.asBranch();
			int i = 0;
			while (p.getChild(i) != n)
				i++;
			if (n.d_numEntries < d_minFill) {
				p.removeEntry(i);
				eliminated.add(n);
				levels.add(level);
			} else {
				p.d_entry[i].d_box = calcBox(n);
			}
			n = p;
			level++;
		}
		for (int k = 0; k < eliminated.size(); k++) {
			RTreeNode<VolT> elim = eliminated.get(k);
			for (int j = 0; j < elim.d_numEntries; j++)
				insert(elim.d_entry[j], levels.get(k));
		}
	}

	/** Inserts an entry at the given height above the leaves (0 for objects). */
	private void insert(RTreeEntry<VolT> entry, int level)
	{
		RTreeNode<VolT> node = chooseLeaf(entry);
		for (int i = 0; i < level && node.d_parent != null; i++)
			node = node.d_parent;

		if (node.d_numEntries < d_maxFill) {
			node.setEntry(node.d_numEntries++, entry, d_nodeLookupMap);
			adjustTree(node, null);
		} else {
			RTreeNode<VolT> newNode = adjustTree(node, splitNode(node, entry));
			if (newNode != null) {
				// the root was split: grow a new root
				RTreeNode<VolT> newRoot = new RTreeBranch<>(d_maxFill);
				newRoot.setEntry(0, new BranchEntry<>(calcBox(d_root), d_root), d_nodeLookupMap);
				newRoot.setEntry(1, new BranchEntry<>(calcBox(newNode), newNode), d_nodeLookupMap);
				newRoot.d_numEntries = 2;
				d_root = newRoot;
			}
		}
	}

	/** Bounds of all entries of a (non-empty) node. */
	private static <VolT extends ISearchVol> VolT calcBox(RTreeNode<VolT> node)
	{
		VolT box = clone(node.d_entry[0].d_box);
		for (int i = 1; i < node.d_numEntries; i++)
			box.add(node.d_entry[i].d_box);
		return box;
	}

	@SuppressWarnings("unchecked")
	private static <VolT extends ISearchVol> VolT clone(VolT box)
	{
		return (VolT) box.clone();
	}

	private static abstract class RTreeEntry<VolT extends ISearchVol> implements Serializable
	{
		private static final long serialVersionUID = -8218641300778690290L;
		VolT d_box;

		RTreeEntry(VolT box) { d_box = box; }

		@SuppressWarnings("unchecked")
		<T> LeafEntry<T, VolT> asLeaf() { return (LeafEntry<T, VolT>) this; }

		BranchEntry<VolT> asBranch() { return (BranchEntry<VolT>) this; }
	}

	private static class BranchEntry<VolT extends ISearchVol> extends RTreeEntry<VolT>
	{
		private static final long serialVersionUID = -3018167839772030290L;
		final RTreeNode<VolT> d_child;

		BranchEntry(VolT box, RTreeNode<VolT> child)
		{
			super(box);
			d_child = child;
		}
	}

	private static class LeafEntry<T, VolT extends ISearchVol> extends RTreeEntry<VolT>
	{
		private static final long serialVersionUID = -1604564689350726465L;
		final T d_data;

		LeafEntry(VolT box, T data)
		{
			super(box);
			d_data = data;
		}
	}

	private static abstract class RTreeNode<VolT extends ISearchVol> implements Serializable
	{
		private static final long serialVersionUID = -1528907801002008435L;
		RTreeNode<VolT> d_parent;
		int d_numEntries;
		final RTreeEntry<VolT>[] d_entry;

		@SuppressWarnings("unchecked")
		RTreeNode(int numEntries) { d_entry = new RTreeEntry[numEntries]; }

		abstract boolean isLeaf();

		RTreeBranch<VolT> asBranch() { return (RTreeBranch<VolT>) this; }

		/** Puts the entry at ix and links it to this node. */
		abstract <T> void setEntry(int ix, RTreeEntry<VolT> entry, Map<T, RTreeNode<VolT>> nodeMap);

		/** Removes entry i, shifting the later ones down. */
		void removeEntry(int i)
		{
			for (; i < d_numEntries - 1; i++)
				d_entry[i] = d_entry[i + 1];
			d_entry[i] = null;
			d_numEntries--;
		}
	}

	private static class RTreeBranch<VolT extends ISearchVol> extends RTreeNode<VolT>
	{
		private static final long serialVersionUID = -1528907801002008436L;

		RTreeBranch(int numEntries) { super(numEntries); }

		@Override
		boolean isLeaf() { return false; }

		RTreeNode<VolT> getChild(int i) { return d_entry[i].asBranch().d_child; }

		@Override
		<T> void setEntry(int ix, RTreeEntry<VolT> entry, Map<T, RTreeNode<VolT>> nodeMap)
		{
			d_entry[ix] = entry;
			entry.asBranch().d_child.d_parent = this;
		}
	}

	private static class RTreeLeaf<VolT extends ISearchVol> extends RTreeNode<VolT>
	{
		private static final long serialVersionUID = -1528907801002008437L;

		RTreeLeaf(int numEntries) { super(numEntries); }

		@Override
		boolean isLeaf() { return true; }

		@Override
		<T> void setEntry(int ix, RTreeEntry<VolT> entry, Map<T, RTreeNode<VolT>> nodeMap)
		{
			d_entry[ix] = entry;
			nodeMap.put(entry.<T>asLeaf().d_data, this);
		}
	}
}
