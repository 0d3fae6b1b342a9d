// Stand-in for the maker's thunderheadeng geometry library (not available): bounding-box index of the vertices, edges or faces of a Model, for finding the objects near a box.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.RTree;

/**
 * Objects with their bounds. Small sets are scanned in insertion order; from CROSSOVER objects on
 * an r-tree answers the searches.
 */
class BoxIndex<T>
{
	private static final int CROSSOVER = 64;

	private final Map<T, AABox> d_boxes = new LinkedHashMap<>();
	private RTree<T> d_tree = null;

	AABox get( T obj )
	{
		return d_boxes.get(obj);
	}

	/** Adds the object, or updates its bounds. */
	void put( T obj, AABox box )
	{
		d_boxes.put(obj, box);
		if (d_tree != null)
		{
			d_tree.remove(obj);
			if (!d_tree.insert(box, obj))
				d_tree = null;
		}
		else if (d_boxes.size() >= CROSSOVER)
			buildTree();
	}

	private void buildTree()
	{
		d_tree = new RTree<>();
		for (Map.Entry<T, AABox> entry : d_boxes.entrySet())
		{
			if (!d_tree.insert(entry.getValue(), entry.getKey()))
			{
				d_tree = null;
				return;
			}
		}
	}

	void remove( T obj )
	{
		if (d_boxes.remove(obj) != null && d_tree != null)
			d_tree.remove(obj);
	}

	void clear()
	{
		d_boxes.clear();
		d_tree = null;
	}

	/** @return the objects whose bounds touch the box, within tol */
	List<T> find( AABox box, double tol )
	{
		List<T> result = new ArrayList<>();
		if (d_tree != null)
			d_tree.find(new AABoxTest(box, tol), ( obj, containment ) -> result.add(obj));
		else
		{
			for (Map.Entry<T, AABox> entry : d_boxes.entrySet())
				if (entry.getValue().intersects(box, tol))
					result.add(entry.getKey());
		}
		return result;
	}
}
