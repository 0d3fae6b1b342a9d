package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IContainer;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Implementation of an R-tree spatial partitioning method.
 * Quadratic splits are used to separate the entries of a full node.
 * 
 * @param <T> the data type for each object in the tree.
 * @param <VolT> the bounding volume type stored in the nodes.
 */
public class ARTree<T, VolT extends ISearchVol> implements IContainer<T, VolT>, Serializable {
	private static final long serialVersionUID = -2674551795712987515L;
	
	/**
	 * The split keeps both groups at d_minFill or more from d_maxFill + 1 entries. That requires
	 * minFill to be at most half of maxFill + 1. With 2 and 4, five entries split into at least 2
	 * and 2.
	 */
	public static final int DEF_MIN_FILL = 2;
	public static final int DEF_MAX_FILL = 4;
	
	private Map<T, RTreeNode<VolT>> d_nodeLookupMap;
	private RTreeNode<VolT> d_root;
	
	private int d_maxFill;
	private int d_minFill;
	
	/** 
	 * Constructs an R-tree using the default minimum and maximum fill for nodes. See {@link #DEF_MIN_FILL}
	 * and {@link #DEF_MAX_FILL}.
	 */
	public ARTree() {
		this(DEF_MIN_FILL, DEF_MAX_FILL);
	}
	
	/**
	 * Constructs an R-tree with specified fill levels for the interior and leaf nodes.
	 * 
	 * @param minFill Minimum number of entries in a node.
	 * @param maxFill Maximum number of entries in a node.
	 */
	public ARTree(int minFill, int maxFill) {
		d_maxFill = maxFill;
		d_minFill = minFill;
		
		// Make a root node for an empty r tree.
		d_root = new RTreeLeaf<>(d_maxFill);
		
		d_nodeLookupMap = newLookupMap();
	}
	
	/**
	 * Returns a map from elements in the tree, to the corresponding cached leaf bounds.
	 * 
	 * @return The map from elements in the tree to their cached leaf bounds.
	 */
	public Map<T, VolT> getCachedBounds() {
		// The map is sized to the element count and filled in tree traversal order, so entries are
		// reached leaf by leaf.
		Map<T, VolT> bounds = new LinkedIdentityHashMap<>(d_nodeLookupMap.size());
		
		getCachedBounds(bounds, d_root);
		
		return bounds;
	}
	
	/**
	 * Internal recursive method to collect the list of all cached leaf bounds.
	 * 
	 * @param map The map to be filled with the cached bounds information.
	 * @param node The node being traversed currently for this method.
	 */
	private void getCachedBounds(Map<T, VolT> map, RTreeNode<VolT> node) {
		if (node.isLeaf()) {
			RTreeLeaf<VolT> leaf = node.asLeaf();
			
			// For every entry in this leaf, add the cached bounds to the map.
			for (int m = 0; m < leaf.d_numEntries; m++) {
				map.put(leaf.d_entry[m].<T>asLeaf().d_data, leaf.d_entry[m].d_box);
			}
		} else {
			RTreeBranch<VolT> branch = node.asBranch();
			
			// Recurse for all child nodes.
			for (int m = 0; m < branch.d_numEntries; m++) {
				getCachedBounds(map, branch.d_entry[m].asBranch().d_child);
			}
		}
	}
	
	/**
	 * Helper method to create new lookup maps for this tree.
	 * 
	 * @return The new lookup map.
	 */
	private Map<T, RTreeNode<VolT>> newLookupMap() {
		return new IdentityHashMap<>();
	}
	
	/**
	 * Returns whether or not the R-tree is empty. There is no support for removal of a root node
	 * from the R-tree, so this method is safe to use.
	 * 
	 * @return True if empty, false otherwise.
	 */
	public boolean isEmpty() {
		// If this is set to null, then this method needs to be updated.
		return d_root.d_numEntries == 0;
	}
	
	/**
	 * Returns the minimum number of entries in a node.
	 * 
	 * @return The minimum fill.
	 */
	public int getMinFill() {
		return d_minFill;
	}
	
	/**
	 * Returns the maximum number of entries in a node.
	 * 
	 * @return The maximum fill.
	 */
	public int getMaxFill() {
		return d_maxFill;
	}
	
	/**
	 * Internal use only.
	 * 
	 * Clones this tree's nodes into the specified tree, mapping objects in the current tree to the newly
	 * cloned objects.
	 * 
	 * Note that this method and all other tree internals will fail in truly horrific ways if the map provided is not
	 * a proper identity map onto new objects.
	 * 
	 * @param clone The clone tree that is being operated on to become a clone of the current tree.
	 * @param cloneMap The map to use during the cloning operation.
	 */
	protected void clone(ARTree<T, VolT> clone, Map<T, T> cloneMap) {
		clone.d_root = d_root.clone(cloneMap);
		// The clone's lookup map is rebuilt from its own leaves, so its keys are the cloned
		// objects, not the originals.
		clone.d_root.buildLookupMap(clone.d_nodeLookupMap);
	}
	
	/**
	 * No-op.
	 */
	public void pauseCondensing() { }
	
	/**
	 * No-op.
	 */
	public void resumeCondensing() { }
	
	/**
	 * Inserts an object and its bounding box into the R-tree.
	 * 
	 * @param box Bounds of the item to insert.
	 * @param obj Item to insert.
	 * @return True if inserted, false if the bounds are not valid.
	 */
	public boolean insert(VolT box, T obj) { // All inserts enter the tree from the root.
		// Invalid boxes are rejected before any node is touched, so the tree is unchanged when
		// this returns false.
		if (!box.isValid())
			return false;
		// This method assumes that incoming objects are only leaves, but may need to break this into a
		// branch insert (likely through a cast that is guaranteed or recursion) if this functionality
		// is needed.
		LeafEntry<T, VolT> entry = new LeafEntry<>(box, obj);
		
		// Find the appropriate leaf for this entry.
		RTreeNode<VolT> leaf = chooseLeaf(entry);
		
		// If there is room in the leaf.
		if (leaf.d_numEntries < d_maxFill) {
			// Add the entry to the leaf node (by construction there is room).
			leaf.setEntry(leaf.d_numEntries++, entry, d_nodeLookupMap);
		
			// Adjust the heirachy to accommodate the new entry.
			adjustTree(leaf, null);
		} else { // Otherwise the tree needs to be split.
			RTreeNode<VolT> newLeaf = splitNode(leaf, entry);
			RTreeNode<VolT> newNode = adjustTree(leaf, newLeaf);
			
			// A non-null result means the split reached the root. A new root is made above the old
			// root and its sibling, so all leaves stay at one depth.
			if (newNode != null) {
				VolT b1 = calcBox(d_root);
				VolT b2 = calcBox(newNode);
				
				// Construct a new root node.
				RTreeNode<VolT> newRoot = new RTreeBranch<>(d_maxFill);
				// setEntry on a branch also sets the child's d_parent to the new root.
				newRoot.setEntry(0, new BranchEntry<>(b1, d_root), d_nodeLookupMap);
				newRoot.setEntry(1, new BranchEntry<>(b2, newNode), d_nodeLookupMap);
				newRoot.d_numEntries = 2;
				d_root = newRoot;
			}
		}
		return true;
	}
	
	/**
	 * Removes an object from the tree.
	 * 
	 * @param obj Object that the node contains.
	 * @return Whether or not the node was found, and removed.
	 */
	public boolean remove(T obj) {
		// The lookup map is the only way to find an object's leaf. An object that was never
		// inserted, or was already removed, returns false without touching the tree.
		RTreeNode<VolT> leaf = d_nodeLookupMap.remove(obj);
		
		// Object not found in tree, short-circuit these expensive operations.
		if (leaf == null) {
			return false;
		} else if (d_nodeLookupMap.isEmpty()) {
			// IdentityHashMap never shrinks its table, so an emptied map is replaced to release
			// the space.
			d_nodeLookupMap = newLookupMap();
		}
		
		// Identify the leaf entry that has the corresponding object to remove. In general there is only
		// one entry in the leaf node that matters, but this is OK.
		int i;
		for (i = 0; i < leaf.d_numEntries; i++) {
			LeafEntry<T, VolT> leafentry = leaf.d_entry[i].asLeaf();
			
			// This entry has the same pointer that the object to remove does.
			if (leafentry.d_data == obj)
				break; // Get out before proper tree conditioning begins.
		}
		
		// Remove the entry, shifting the later entries down.
		leaf.removeEntry(i);
		
		// Recalculate the bounds of the node (since it is quite possible that it has changed) and then adjust
		// the tree.
		condenseTree(leaf);
		
		// If a single child is left at the root, make it the new root.
		if (leaf != d_root && d_root.d_numEntries == 1) {
			RTreeNode<VolT> tmp = d_root;
			
			d_root = d_root.asBranch().getChild(0);
			// The new root's parent must be null. getlevel, adjustTree and forceCondense all stop
			// climbing there.
			d_root.d_parent = null;
			
			// Null out the old root node.
			tmp.d_entry[0] = null;
			tmp.d_numEntries = 0;
			tmp = null; // Make sure that it gets GCed.
		}
		
		// Removal was successful.
		return true;
	}
	
	/**
	 * Removes all objects from the tree.
	 */
	public void clear() {
		d_root = new RTreeLeaf<>(d_maxFill);
		
		d_nodeLookupMap = newLookupMap();
	}
	
	/**
	 * Performs a search on the tree.
	 * 
	 * @param test ITest to determine the bounds to search against.
	 * @param result Receiver of the objects found in the search.
	 * @deprecated Use {@link #find(eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest, IResult)} instead.
	 */
	@Deprecated
	public void find(final ITest<VolT> test, final IRTreeTestResult<? super T> result) {
		find(new TestWrapper<>(test), new ResultWrapper<>(result));
	}
	
	/**
	 * Performs a search on the tree.
	 * 
	 * @param test ITest to determine the bounds to search against.
	 * @param result Receiver of the objects found in the search.
	 */
	@Override
	public void find(eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest<VolT> test, IResult<? super T> result) {
		search(d_root, test, result);
	}
	
	/**
	 * Internal use only.
	 * 
	 * Handles recursion for the find call.
	 * 
	 * @param tree
	 * @param test
	 * @param result
	 */
	private static <T, VolT extends ISearchVol> void search(final RTreeNode<VolT> tree, final eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest<VolT> test, final IResult<? super T> result) {
		for (int i = 0; i < tree.d_numEntries; i++) {
			Containment contain = test.test(tree.d_entry[i].d_box);
			
			// Matching node found, mark as inside the volume.
			switch (contain) {
			// A branch box fully inside means the whole subtree is reported INSIDE with no further
			// tests.
			case INSIDE:
				if (tree.isLeaf()) {
					LeafEntry<T, VolT> leaf = tree.d_entry[i].asLeaf();
					
					result.mark(leaf.d_data, Containment.INSIDE);
				} else {
					BranchEntry<VolT> branch = tree.d_entry[i].asBranch();
					
					getAllObjects(branch.d_child, result);
				}
				
				break;
			// A branch box that only intersects must be searched again one level down. A leaf
			// entry is reported as intersecting.
			case INTERSECTS:
				if (tree.isLeaf()) {
					LeafEntry<T, VolT> leaf = tree.d_entry[i].asLeaf();
					
					result.mark(leaf.d_data, Containment.INTERSECTS);
				} else {
					BranchEntry<VolT> branch = tree.d_entry[i].asBranch();
					
					search(branch.d_child, test, result);
				}
				
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Adds all elements currently in the R-tree to the results.
	 * 
	 * @param result The object results will be added to.
	 */
	@Override
	public void getAll(IResult<? super T> result) {
		getAllObjects(d_root, result);
	}
	
	/**
	 * Internal use only.
	 * 
	 * Handles the recursion through the tree to mark all objects inside the result in this volume.
	 * 
	 * @param tree
	 * @param result
	 */
	private static <T, VolT extends ISearchVol> void getAllObjects(final RTreeNode<VolT> tree, final IResult<? super T> result) {
		// We could be super lazy here, and just throw all the
		// nodes into the results, leaf or not. But doing the leaf check
		// on each node can be faster than this in practice, since
		// there are generally more leaves than branches.
		if (tree.isLeaf()) {
			for (int i = 0; i < tree.d_numEntries; i++) {
				LeafEntry<T, VolT> entry = tree.d_entry[i].asLeaf();
				
				result.mark(entry.d_data, Containment.INSIDE);
			}
		} else {
			for (int i = 0; i < tree.d_numEntries; i++) {
				BranchEntry<VolT> branch = tree.d_entry[i].asBranch();
				
				getAllObjects(branch.d_child, result);
			}
		}
	}

	/**
	 * Gets the total extents bounds of all child boxes in this R-tree.
	 * 
	 * @param bb The bounding box to reuse.
	 * @return The given bounding box.
	 */
	public VolT getBounds(final VolT bb) {
		if (d_root == null) {
			// There are no bounds to give back to the caller.
			return bb;
		}
		
		for (int m = 0; m < d_root.d_numEntries; m++) {
			// The root entry boxes are added into whatever bb already holds. To get only the
			// tree's extents, the caller passes an empty box.
			bb.add(d_root.d_entry[m].d_box);
		}
		
		return bb;
	}
	
	/**
	 * Gets the total extents bounds of all child boxes in this R-tree.
	 * 
	 * @param bb The bounding box to reuse.
	 * @return The given bounding box.
	 */
	public VolT getBoundingBox(final VolT bb) {
		return getBounds(bb);
	}
	
	/**
	 * Gets bounds of the particular element specified.
	 * 
	 * @param obj Element must be in the tree, otherwise result is undefined.
	 * @return Cached bounds of object.
	 */
	public VolT getBounds(T obj) {
		RTreeNode<VolT> node = d_nodeLookupMap.get(obj);
		
		// Element not found.
		if (node == null) {
			return null;
		}
		
		for (int i = 0; i < node.d_numEntries; i++) {
			LeafEntry<T, VolT> leafentry = node.d_entry[i].asLeaf();
			
			if (leafentry.d_data == obj) {
				return leafentry.d_box;
			}
		}
		
		// Object not found in tree.
		return null;
	}

	/**
	 * This field is static, so it is shared by every tree, and it is reset at the start of each
	 * validate call.
	 */
	private static int leaf_level;

	/**
	 * Retrieves the level of some node in the tree. This function does not rely on level
	 * information stored in the node structure since it may have been tampered with.
	 * 
	 * @param node
	 * @return The number of ancestors of the node.
	 */
	private static <VolT extends ISearchVol> int getlevel(RTreeNode<VolT> node) {
		int level = 0;
		RTreeNode<VolT> p = node.d_parent;
		while (p != null) {
			level++;
			p = p.d_parent;
		}
		return level;
	}

	public int validate() {
		leaf_level = -1;
		return validate(d_root, 0);
	}

	private static <VolT extends ISearchVol> int validate(RTreeNode<VolT> node, int level) {
		
		int lev = getlevel(node);
		// The stored parent links must agree with the depth reached by recursion. The check runs
		// only when assertions are enabled.
		assert(lev == level);

		if (node.isLeaf()) {
			if (leaf_level == -1)
				leaf_level = lev;

			// Every leaf must sit at the same depth as the first leaf reached.
			assert(lev == leaf_level);
		
			return 1;
		} 

		for (int i = 0; i < node.d_numEntries; i++) {
			if (node.asBranch().getChild(i).d_parent != node) {
				assert(false);
				return 0;
			} else if (validate(node.asBranch().getChild(i), level + 1) == 0)
				return 0;
		}

		return 1;
	}

	/**
	 * Returns the number of data elements currently stored in the R-tree.
	 * 
	 * @return The number of data elements.
	 */
	public int count() {
		return count(d_root);
	}

	private static int count(RTreeNode node) {
		if (node.isLeaf()) {
			return node.d_numEntries;
		} else {
			int num = 0;

			RTreeBranch branch = node.asBranch();
			for (int i = 0; i < node.d_numEntries; i++) {
				num += count(branch.getChild(i));
			}

			return num;
		}
	}

	public int countNodes() {
		return countNodes(d_root);
	}

	private static int countNodes(RTreeNode node) {
		if (node.isLeaf()) {
			return 1;
		} else {
			int num = 1;

			RTreeBranch branch = node.asBranch();
			for (int i = 0; i < node.d_numEntries; i++) {
				num += countNodes(branch.getChild(i));
			}

			return num;
		}
	}

	/**
	 * Guttman's ChooseLeaf algorithm: descends from the root, at each level following the
	 * entry whose bounds grow the least when the new entry is added.
	 * 
	 * @param entry
	 * @return The leaf the entry should be placed in.
	 */
	private RTreeNode chooseLeaf(RTreeEntry entry) {
		RTreeNode node = d_root;

		// Traverse to the leaf level.
		while (!node.isLeaf()) {
			// Starting at MAX_VALUE makes sure the first entry is taken. A tie in growth is broken
			// by the smaller resulting volume.
			double minAreaChange = Double.MAX_VALUE;
			RTreeEntry bestEntry = null;

			for (int i = 0; i < node.d_numEntries; i++) {
				// Find the smallest volume increase for this tree level.
				VolT newBox = (VolT) node.d_entry[i].d_box.clone();
				newBox.add(entry.d_box);

				double newBoxArea = newBox.volumeEps();
				double entryBoxArea = node.d_entry[i].d_box.volumeEps();
				double areaChange = (newBoxArea - entryBoxArea);

				// Keep track of the best entry in the current subtree.
				if (areaChange < minAreaChange) {
					minAreaChange = areaChange;
					bestEntry = node.d_entry[i];
				} else if (areaChange == minAreaChange
						&& newBoxArea < bestEntry.d_box.volumeEps()) {
					bestEntry = node.d_entry[i];
				}
			}

			// Move one level towards the leaves.
			node = bestEntry.asBranch().d_child;
		}

		return node;
	}

	/**
	 * Uses the quadratic cost algorithm to split the specified node into two children using QuadraticSplit
	 * algorithm from Guttman.
	 * 
	 * @param node
	 * @param entry The parameter is logically the M+1th entry, where the tree
	 *        can only take M number of entries.
	 * @return The new node holding the second group of entries.
	 */
	private RTreeNode splitNode(RTreeNode node, RTreeEntry entry) {
		// This holds the full node plus the overflowing entry, M + 1 in all. An assigned value of
		// 0 means the entry is still unplaced.
		RTreeEntry<VolT>[] entryList = new RTreeEntry[d_maxFill + 1];
		int[] assigned = new int[d_maxFill + 1];
		
		// This method should only be called on full nodes.
		assert(node.d_numEntries == d_maxFill);

		// Make the entry list into an array.
		int i;
		for (i = 0; i < d_maxFill; i++) {
			entryList[i] = node.d_entry[i];
			assigned[i] = 0;
		}
		
		// Add the object to insert into the end of the unassigned list.
		entryList[d_maxFill] = entry;
		assigned[d_maxFill] = 0;
		
		// Each group starts with one seed, and at least one entry goes to the other group, so
		// neither group can exceed d_maxFill.
		RTreeEntry[] group1 = new RTreeEntry[d_maxFill];
		RTreeEntry[] group2 = new RTreeEntry[d_maxFill];
		
		int numGroup1 = 0;
		int numGroup2 = 0;
		
		// Pick the seeds that will be the start seeds of the two rectangles.
		int[] entries = QpickSeeds(entryList);
		
		group1[numGroup1++] = entryList[entries[0]];
		assigned[entries[0]] = 1;
		VolT box1 = entryList[entries[0]].d_box;
		
		group2[numGroup2++] = entryList[entries[1]];
		assigned[entries[1]] = 1;
		VolT box2 = entryList[entries[1]].d_box;
		
		// Select a box to add to the structure from the list.
		while ((numGroup1 + numGroup2) < d_maxFill + 1) {
			// Once the unassigned entries are only just enough to bring group 1 up to the minimum
			// fill, they all go to group 1. With min 2 and max 4 there are 5 entries. If group 2
			// already holds 3 and group 1 holds 1, one entry is left, and 2 - 1 >= 1 sends it to
			// group 1.
			if (d_minFill - numGroup1 >= d_maxFill + 1 - numGroup1 - numGroup2) {
				// Assign all remaining boxes to group 1
				for (i = 0; i < d_maxFill + 1; i++)
					if (assigned[i] == 0)
						group1[numGroup1++] = entryList[i];
			} else if (d_minFill - numGroup2 >= d_maxFill + 1 - numGroup1
					- numGroup2) {
				// Assign all remaining boxes to group 2
				for (i = 0; i < d_maxFill + 1; i++)
					if (assigned[i] == 0)
						group2[numGroup2++] = entryList[i];
			} else {
				// Pick the next entry.
				int next = QpickNext(entryList, assigned, box1, box2);
				
				VolT new1 = (VolT) box1.clone();
				new1.add(entryList[next].d_box);

				VolT new2 = (VolT) box2.clone();
				new2.add(entryList[next].d_box);
				
				// Each entry goes to the group whose volume grows less. A tie sends it to group 2.
				if ((new1.volumeEps() - box1.volumeEps()) < (new2.volumeEps() - box2.volumeEps())) {
					group1[numGroup1++] = entryList[next];
					assigned[next] = 1;
				} else {
					group2[numGroup2++] = entryList[next];
					assigned[next] = 1;
				}
			}
		}
		
		// Assign the corresponding boxes as the entries in either node.
		for (i = 0; i < numGroup1; i++) {
			// group1 goes back into the original node, and for leaves the lookup map is updated to
			// point at it.
			node.setEntry(i, group1[i], d_nodeLookupMap);
		}
		
		// Clear out any remaining entries. This guarantees that we don't leak
		// data
		// beyond any valid entry.
		for (; i < node.d_entry.length; i++) {
			node.d_entry[i] = null;
		}

		node.d_numEntries = numGroup1;

		RTreeNode newNode = null;
		if (node.isLeaf()) {
			newNode = new RTreeLeaf<VolT>(d_maxFill);
		} else {
			newNode = new RTreeBranch<VolT>(d_maxFill);
		}

		// The new node shares the old node's parent. The caller (adjustTree) is responsible for
		// adding it to that parent.
		newNode.d_parent = node.d_parent;
		for (i = 0; i < numGroup2; i++) {
			newNode.setEntry(i, group2[i], d_nodeLookupMap);
		}

		newNode.d_numEntries = numGroup2;

		// Return the other new node that must be inserted back in the tree.
		return newNode;
	}

	/**
	 * Adjust the tree upwards from the leaf level, so that it is inline with
	 * Guttmann's AdjustTree algorithm from his research.
	 * 
	 * @param node1 The node that has had a modification.
	 * @param node2 A node that needs to be added in case of split.
	 * @return Extra node that might need to be added root if this method split
	 *         the input nodes.
	 */
	private RTreeNode<VolT> adjustTree(RTreeNode<VolT> node1, RTreeNode<VolT> node2) {
		RTreeNode<VolT> N = node1;
		RTreeNode<VolT> NN = node2;

		// Continue up the tree until we have reached the root.
		while (N != d_root) {
			// Each level's entry box in the parent is recomputed from N's current children. That
			// keeps the boxes tight after inserts and splits.
			VolT box = calcBox(N);

			// Set the bounding box of the entry in the parent that points to N.
			RTreeBranch<VolT> parent = N.d_parent.asBranch();

			for (int i = 0; i < parent.d_numEntries; i++) {
				// The child is found by identity, because the parent keeps no index for it.
				if (parent.getChild(i) == N) {
					parent.d_entry[i].d_box = box;
				}
			}

			RTreeNode<VolT> newNode = null;
			if (NN != null) {
				// Calculate the bounding box for node NN.
				box = calcBox(NN);

				// If there is room in the parent node, then update it to
				// include it.
				BranchEntry<VolT> entry = new BranchEntry<>(box, NN);

				// The split sibling goes into the parent while there is room. A full parent is
				// split in turn, and the new node is carried up to the next level.
				if (parent.d_numEntries < d_maxFill) {
					parent.d_entry[parent.d_numEntries++] = entry;
				} else {
					// Split if there is newly no room for a branch in the
					// parent.
					// and set NN to the entry that is the newly split node.
					newNode = splitNode(parent, entry);
				}
			}

			N = parent;
			NN = newNode;
		}

		// A non-null return means the root itself was split, and the caller must build a new root.
		return NN;
	}

	/**
	 * Internal class used to batch up nodes that have been eliminated
	 * to re-insert objects later.
	 */
	private static class EliminatedNode<VolT extends ISearchVol> implements Serializable {
		private static final long serialVersionUID = -6295586569639947296L;

		private final RTreeNode<VolT> Node;
		/**
		 * Level counts the steps above the leaves. It lets a removed node's entries be reinserted
		 * at the same height they came from.
		 */
		private final int Level;

		public EliminatedNode(RTreeNode<VolT> node, int level) {
			Node = node;
			Level = level;
		}
	}

	/**
	 * Condense the tree upwards from a leaf node, to group stuff together more
	 * optimally.
	 * 
	 * Based on Guttmann's algorithm for CondenseTree.
	 * 
	 * @param node
	 */
	private void condenseTree(RTreeNode<VolT> node) {
		forceCondense(node);
	}

	/**
	 * Condense the tree upwards from a leaf node, to group stuff together more
	 * optimally.
	 * 
	 * Based on Guttmann's algorithm for CondenseTree.
	 * 
	 * @param node
	 */
	private void forceCondense(RTreeNode<VolT> node) {
		List<EliminatedNode<VolT>> eliminatedNodes = new ArrayList<>();

		RTreeNode<VolT> N = node;
		int level = 0;
		assert(node.isLeaf());
		while (N != d_root) {
			RTreeNode<VolT> parentNode = N.d_parent;
			RTreeBranch<VolT> P = parentNode.asBranch();

			int i;
			for (i = 0; i < P.d_numEntries; i++) {
				if (P.getChild(i) == N) {
					break;
				}
			}

			// An underfilled node is taken out of its parent, and its entries are queued for
			// reinsertion. Otherwise the parent's cached box is tightened.
			if (N.d_numEntries < d_minFill) {
				// Eliminate the node.
				// This should never happen on a branch, because we never
				// collapse branches
				// in the condense process.
				P.removeEntry(i);

				EliminatedNode<VolT> elimNode = new EliminatedNode<>(N, level);
				
				eliminatedNodes.add(elimNode);
			} else {
				// Adjust the cached bounds.
				P.d_entry[i].d_box = calcBox(N);
			}

			// The walk goes up to the root, raising level by one at each step.
			N = P;
			level++;
		}

		// Reinsert the eliminated nodes.
		for (EliminatedNode<VolT> elimNode : eliminatedNodes) {
			// Reinsertion happens only after the upward pass. By then every parent box and entry
			// count reflects the removals.
			for (int j = 0; j < elimNode.Node.d_numEntries; j++) {
				insert(elimNode.Node.d_entry[j], elimNode.Level);
			}
		}
	}

	private void insert(RTreeEntry<VolT> entry, int level) {
		// Find the appropriate leaf for this entry.
		RTreeNode<VolT> leaf = chooseLeaf(entry);

		// Use the level argument to traverse to the correct level.
		RTreeNode<VolT> node = leaf;
		// chooseLeaf always reaches a leaf, so this climbs level parents to reach the height where
		// an entry of this kind belongs. Level 0 keeps the leaf itself.
		for (int i = 0; i < level; i++) {
			node = node.d_parent;
		}

		assert(node != null);

		// If there is room in the leaf.
		if (node.d_numEntries < d_maxFill) {
			// Add the entry to the leaf node (by construction there is room).
			node.setEntry(node.d_numEntries++, entry, d_nodeLookupMap);

			// Adjust the heirachy to accommodate the new entry.
			adjustTree(node, null);
		} else { // Otherwise the tree needs to be split.
			RTreeNode<VolT> newNode = splitNode(node, entry);
			RTreeNode<VolT> node2 = adjustTree(node, newNode);

			RTreeNode<VolT> newRoot = node2;
			
			if (newRoot != null) {
				// This is the same root growth as in the public insert, for when reinsertion
				// splits the root.
				VolT b1 = calcBox(d_root);
				VolT b2 = calcBox(newRoot);
				
				// Construct a new root node.
				RTreeNode newNode2 = new RTreeBranch<VolT>(d_maxFill);
				newNode2.d_parent = null;
				newNode2.setEntry(0, (RTreeEntry) new BranchEntry<VolT>(b1, d_root), d_nodeLookupMap);
				newNode2.setEntry(1, (RTreeEntry) new BranchEntry<VolT>(b2, newRoot), d_nodeLookupMap);
				newNode2.d_numEntries = 2;
				d_root = newNode2;
			}
		}
	}

	/**
	 * Use the information about each box, combine them to make a single box to
	 * big enough hug the entries in child list.
	 * 
	 * @param node The node whose bounding box you are trying to re-calculate.
	 * 
	 * @return VolT that would be the total bounding volume of this node.
	 */
	private static <VolT extends ISearchVol> VolT calcBox(final RTreeNode<VolT> node) {
		// A node with no entries has no bounds, so callers must pass only non-empty nodes.
		assert (node.d_numEntries > 0);
		
		// The first box is cloned so that the adds below do not change the cached entry box.
		VolT box = (VolT) node.d_entry[0].d_box.clone();
		
		for (int i = 1; i < node.d_numEntries; i++) {
			box.add(node.d_entry[i].d_box);
		}
		
		return box;
	}

	/**
	 * Select two children to use as seeds for the split routine, so that the
	 * two children selected are in such a way that it maximizes the wasted
	 * space.
	 * 
	 * @param entryList
	 * 
	 * @return The indexes of the two seeds.
	 */
	private int[] QpickSeeds(final RTreeEntry[] entryList) {
		// -1 only marks that no pair has been scored yet. Waste can be negative for overlapping
		// boxes, so the first pair is always taken explicitly. The pair (i, j) and the pair (j, i)
		// give the same waste, and the strict > keeps the first one found.
		double maxWaste = -1;
		int e1 = 0;
		int e2 = 0;
		
		// Find the two boxes that would like to be split up the most.
		for (int i = 0; i < d_maxFill + 1; i++) {
			for (int j = 0; j < d_maxFill + 1; j++) {
				if (i == j)
					continue; // A seed cannot be paired with itself.

				// Calculate the waste for this combination of pairs.
				VolT box = (VolT) entryList[i].d_box.clone();
				box.add(entryList[j].d_box);

				// Waste is the volume of the combined box minus both parts. Boxes of volume 1 and
				// 1 whose union has volume 10 waste 8. The pair with the most waste becomes the
				// two seeds, so they start in different groups.
				double waste = box.volumeEps() - entryList[i].d_box.volumeEps() - entryList[j].d_box.volumeEps();

				if (maxWaste == -1) {
					maxWaste = waste;
					e1 = i;
					e2 = j;
				} else if (waste > maxWaste) {
					maxWaste = waste;
					e1 = i;
					e2 = j;
				}
			}
		}
		
		return new int[] { e1, e2 };
	}

	/**
	 * Select the box to add to the next box so that the most difference is made
	 * between the two boxes according to the cost function; increase in area
	 * for each new box.
	 * 
	 * @param entryList
	 * @param assigned
	 * @param box2
	 * @param box1
	 * 
	 * @return Index of the entry to add.
	 */
	private int QpickNext(final RTreeEntry[] entryList, final int[] assigned, VolT box2, VolT box1) {
		// Choose the entry to assign last.
		double maxDiff = -1;
		int entry = 0;
		
		// The loop covers all d_maxFill + 1 slots. entryList must hold the full node plus the
		// overflow entry.
		for (int i = 0; i < d_maxFill + 1; i++) {
			if (assigned[i] == 0) {
				// Calculate d1 = area of box1 after adding an entry.
				// Calculate d2 = area of box2 after adding an entry.
				VolT b1 = (VolT) entryList[i].d_box.clone();
				b1.add(box1);

				VolT b2 = (VolT) entryList[i].d_box.clone();
				b2.add(box2);

				double d1 = b1.volumeEps() - box1.volumeEps();
				double d2 = b2.volumeEps() - box2.volumeEps();

				// Keep track of the entry that exhibits the largest difference.
				if (maxDiff == -1) {
					// The first unassigned entry sets the baseline. Later ones replace it only
					// with a strictly larger preference gap |d2 - d1|.
					maxDiff = Math.abs(d2 - d1);
					entry = i;
				} else {
					double diff = Math.abs(d2 - d1);
					if (diff > maxDiff) {
						maxDiff = diff;
						entry = i;
					}
				}
			}
		}

		return entry;
	}

	// :::::::::::::::::::::::::::::::::::::::::::::::::: //

	//
	// ::::::::::::::::::::::: CLASSES :::::::::::::::::::: //
	//

	// ---------------- R-Tree structure -----------------------
	/**
	 * Proxy for a class serving as an entry in a given node.
	 */
	private static abstract class RTreeEntry<VolT extends ISearchVol> implements Serializable {
		private static final long serialVersionUID = -8218641300778690290L;
		
		public VolT d_box;
		
		public RTreeEntry(VolT box) {
			d_box = box;
		}
		
		/**
		 * Casts the entry to know it's entry type.
		 * 
		 * @return leaf entry
		 */
		public <T> LeafEntry<T, VolT> asLeaf() {
			return (LeafEntry<T, VolT>) this;
		}
		
		public BranchEntry<VolT> asBranch() {
			return (BranchEntry<VolT>) this;
		}
		
		public boolean isValid() {
			return true;
		}
	}

	private static class BranchEntry<VolT extends ISearchVol> extends RTreeEntry<VolT> implements Serializable {
		private static final long serialVersionUID = -3018167839772030290L;

		// The child that this entry is hanging over.
		public final RTreeNode<VolT> d_child;

		public BranchEntry(VolT box, RTreeNode<VolT> child) {
			super(box);

			d_child = child;
		}

		public boolean isValid() {
			return d_child.isValid();
		}
	}

	/**
	 * Holds the mapping to the T data object along with the bounding box
	 * itself.
	 */
	private static class LeafEntry<T, VolT extends ISearchVol> extends RTreeEntry<VolT> implements Serializable {
		private static final long serialVersionUID = -1604564689350726465L;
		
		public final T d_data;
		
		public LeafEntry(VolT box, T data) {
			super(box);
			
			d_data = data;
		}
	}

	// ---------------- R-Tree Node ----------------------------

	/**
	 * Contains a generic tree node. This implementation just models the ideal
	 * nature of a tree.
	 */
	private static abstract class RTreeNode<VolT extends ISearchVol> implements Serializable {
		private static final long serialVersionUID = -1528907801002008435L;
		
		public RTreeNode<VolT> d_parent;
		public int d_numEntries;
		public RTreeEntry<VolT>[] d_entry;
		
		public RTreeNode(int numEntries) {
			d_entry = new RTreeEntry[numEntries];
			d_parent = null;
			d_numEntries = 0;
		}
		
		/**
		 * Checks if this RTreeNode is a leaf RTree node.
		 * 
		 * @return True for leaf nodes.
		 */
		public abstract boolean isLeaf();
		
		/**
		 * Casts this RTreeNode as a leaf (using RTreeLeaf<VolT>).
		 * 
		 * @return This node as a leaf.
		 */
		public RTreeLeaf<VolT> asLeaf() {
			return (RTreeLeaf<VolT>) this;
		}
		
		/**
		 * Casts this RTreeNode as a branch (using RTreeBranch<VolT>).
		 * 
		 * @return This node as a branch.
		 */
		public RTreeBranch<VolT> asBranch() {
			return (RTreeBranch<VolT>) this;
		}
		
		/**
		 * Sets the node at index ix in the entry list to the given entry 
		 * and updates any maps. Derived implementation classes should 
		 * override this method to implement their own behavior.
		 * 
		 * @param ix
		 * @param entry
		 * @param nodeMap
		 */
		public <T> void setEntry(int ix, RTreeEntry<VolT> entry, Map<T, RTreeNode<VolT>> nodeMap) {
			d_entry[ix] = entry;
		}
		
		/**
		 * Removes an entry from the node and shuffles subsequent ones down
		 * accordingly.
		 * 
		 * @param i
		 */
		public void removeEntry(int i) {
			d_entry[i] = null;
			// Later entries shift down one slot so the used entries stay packed from index 0.
			for (; i < d_numEntries - 1; i++) {
				d_entry[i] = d_entry[i + 1];
			}
			
			// Clear the top entry.
			d_entry[i] = null;
			d_numEntries--;
		}
		
		public boolean isValid() {
			int nonNullCount = 0;
			
			// Every slot is counted, not only those below d_numEntries, so stray entries past the
			// count are caught.
			for (int m = 0; m < d_entry.length; m++) {
				if (d_entry[m] != null) {
					nonNullCount++;
				}
			}
			
			if (nonNullCount != d_numEntries) {
				return false;
			}
			
			int m;

			// All of the used nodes must be valid at this point.
			for (m = 0; m < d_entry.length && d_entry[m] != null; m++) {
				if (!d_entry[m].isValid()) {
					return false;
				}
			}

			// m++ skips the null that ended the previous loop. Every slot after it must also be
			// null.
			for (m++; m < d_entry.length; m++) {
				if (d_entry[m] != null) {
					return false;
				}
			}

			return true;
		}
		
		/**
		 * Builds a lookup map starting from this node that contains all
		 * entries stored in the subtree from this tree node.
		 * 
		 * <b>This method must be overridden to be useful at all.</b>
		 * 
		 * @param nodeMap
		 */
		protected abstract <T> void buildLookupMap(Map<T, RTreeNode<VolT>> nodeMap);

		protected abstract <T> RTreeNode<VolT> clone(Map<T, T> cloneMap);
	}

	/**
	 * Stores children nodes and cached bounds for entries.
	 */
	private static class RTreeBranch<VolT extends ISearchVol> extends RTreeNode<VolT> implements Serializable {
		private static final long serialVersionUID = -1528907801002008436L;
		
		public RTreeBranch(int numEntries) {
			super(numEntries);
		}
		
		public boolean isLeaf() {
			return false;
		}
		
		/**
		 * Gets the child in a branch entry.
		 * 
		 * @param i Index of the node.
		 * @return The child node of for a branch entry.
		 */
		public RTreeNode<VolT> getChild(int i) {
			return d_entry[i].asBranch().d_child;
		}
		
		/**
		 * Sets the node at index ix in the entry list to the given entry and
		 * updates any maps or other associated information.
		 * 
		 * @param ix
		 * @param entry
		 * @param nodeMap
		 */
		@Override
		public <T> void setEntry(int ix, RTreeEntry<VolT> entry, Map<T, RTreeNode<VolT>> nodeMap) {
			// Set the generic entry.
			super.setEntry(ix, entry, nodeMap);
			
			// Tell the child entry who the parent in the new arrangement is.
			d_entry[ix].asBranch().d_child.d_parent = this;
		}
		
		@Override
		public <T> RTreeNode<VolT> clone(Map<T, T> cloneMap) {
			RTreeBranch<VolT> clone = new RTreeBranch<>(d_entry.length);
			clone.d_numEntries = d_numEntries;
			
			// Copy and remap all child entries.
			for (int m = 0; m < d_numEntries; m++) {
				BranchEntry<VolT> entry = d_entry[m].asBranch();
				// Children are cloned depth first and re-parented to the clone. The box objects
				// are reused, not copied.
				RTreeNode<VolT> nodeClone = entry.d_child.clone(cloneMap);
				nodeClone.d_parent = clone;
				
				clone.d_entry[m] = new BranchEntry<>(entry.d_box, nodeClone);
			}
			
			return clone;
		}
		
		@Override
		protected <T> void buildLookupMap(Map<T, RTreeNode<VolT>> nodeMap) {
			// Branches hold no data, so only the leaves below add keys.
			for (int m = 0; m < d_numEntries; m++) {
				d_entry[m].asBranch().d_child.buildLookupMap(nodeMap);
			}
		}
	}

	/**
	 * Stores user data in leaf nodes.
	 */
	private static class RTreeLeaf<VolT extends ISearchVol> extends RTreeNode<VolT> implements Serializable {
		private static final long serialVersionUID = -1528907801002008437L;
		
		public RTreeLeaf(int numEntries) {
			super(numEntries);
		}

		public boolean isLeaf() {
			return true;
		}

		
		/**
		 * Sets the node at index ix in the entry list to the given entry and
		 * updates any maps or other associated information.
		 * 
		 * @param ix
		 * @param entry
		 * @param nodeMap
		 */
		public <T> void setEntry(int ix, RTreeEntry<VolT> entry, Map<T, RTreeNode<VolT>> nodeMap) {
			// Set the generic entry.
			super.setEntry(ix, entry, nodeMap);

			// Record this leaf as the holder of the entry's data object.
			LeafEntry<T, VolT> lentry = entry.asLeaf();
			// Every leaf placement goes through here. This keeps the lookup map that remove and
			// getBounds depend on up to date.
			nodeMap.put(lentry.d_data, this);
		}
		
		@Override
		protected <T> RTreeNode<VolT> clone(Map<T, T> cloneMap) {
			RTreeLeaf<VolT> clone = new RTreeLeaf<>(d_entry.length);
			clone.d_numEntries = d_numEntries;
			
			// Copy and remap all child entries.
			for (int m = 0; m < d_numEntries; m++) {
				LeafEntry<T, VolT> entry = d_entry[m].asLeaf();
				
				// The data pointer is to be mapped onto the new object, which has its
				// own node in the new tree.
				T dataClone = cloneMap.get(entry.d_data);
				
				clone.d_entry[m] = new LeafEntry<>(entry.d_box, dataClone);
			}
			
			return clone;
		}
		
		@Override
		protected <T> void buildLookupMap(Map<T, RTreeNode<VolT>> nodeMap) {
			for (int m = 0; m < d_numEntries; m++) {
				// Each data object is keyed to the leaf that holds it. Identity keys keep objects
				// that are equal but distinct apart.
				nodeMap.put(d_entry[m].<T>asLeaf().d_data, this);
			}
		}
	}
	
	@Deprecated
	public static interface ITest<VolT> {
		int testContainment(VolT bounds);
	}
	
	@Deprecated
	public static interface IRTreeTestResult<T2> {
		boolean markInside(T2 obj);
		boolean markIntersecting(T2 obj);
	}
	
	/**
	 * Does the RTree-Test to bounds test adaptation. 
	 */
	private static class TestWrapper<VolT> implements eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest<VolT>, Serializable {
		private static final long serialVersionUID = -1528907801002008438L;
		private final ITest<VolT> d_base;

		public TestWrapper(final ITest<VolT> base) {
			d_base = base;
		}

		@Override
		public Containment test(VolT bounds) {
			int result = d_base.testContainment(bounds);

			switch (result) {
			// The legacy codes are 0 for inside and 1 for intersecting. Any other value counts as
			// outside and prunes that entry.
			case 0:
				return Containment.INSIDE;
			case 1:
				return Containment.INTERSECTS;
			default:
				return Containment.OUTSIDE;
			}
		}
	}
	
	/**
	 * For the RTree-Result to IResult adaptation.
	 * {@link IResult} is not allowed to cancel a search,
	 * so when a cancellation occurs, a {@link CancellationException}
	 * is instead thrown to signify this. 
	 */
	private static class ResultWrapper<T2> implements IResult<T2>, Serializable {
		private static final long serialVersionUID = -1528907801002008439L;
		private final IRTreeTestResult<T2> d_base;

		public ResultWrapper(final IRTreeTestResult<T2> base) {
			d_base = base;
		}

		@Override
		public void mark(T2 obj, Containment ctmt) {
			// INSIDE has no break, so an inside object is passed to markInside and then also to
			// markIntersecting.
			switch (ctmt) {
			case INSIDE:
				if (!d_base.markInside(obj)) {
					// A false return from the legacy receiver means stop. Throwing is the only way
					// to leave the recursive search, because IResult.mark returns nothing.
					throw new CancellationException();
				}
			case INTERSECTS:
				if (!d_base.markIntersecting(obj)) {
					throw new CancellationException();
				}
				break;
			default:
				break;
			}
		}
	}
}
