// Stand-in for the maker's thunderheadeng geometry library (not available): a boundary loop of a face, either a chain of edge uses or a single vertex.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A FaceLoop is a number of EdgeUses that form a loop, or a single vertex (vert non-null, edges
 * empty).
 */
public class FaceLoop implements Serializable
{
	static final long serialVersionUID = 1;

	public final ArrayList<EdgeUse> edges = new ArrayList<>();
	/** If non-null, this loop is a single vertex. */
	public Vertex vert = null;

	/**
	 * Reverses the order and each orientation, keeping the loop connected head to tail.
	 */
	public void flipOrient()
	{
		ArrayList<EdgeUse> newEdges = new ArrayList<>(edges.size());
		for (int i = edges.size() - 1; i >= 0; i--)
			newEdges.add(edges.get(i).reverse());
		edges.clear();
		edges.addAll(newEdges);
	}

	FaceLoop clone( CloneMap cloneMap )
	{
		FaceLoop loop = new FaceLoop();
		if (vert != null)
			loop.vert = cloneMap.get(vert);
		for (EdgeUse eu : edges)
			loop.edges.add(eu.clone(cloneMap));
		return loop;
	}

	void addFace( Face face )
	{
		if (vert != null)
			vert.face = face;
		else
			for (EdgeUse eu : edges)
				eu.edge.addFace(face);
	}

	void removeFace( Face face )
	{
		if (vert != null)
			vert.face = null;
		else
			for (EdgeUse eu : edges)
				eu.edge.faces.remove(face);
	}

	/**
	 * @return true if some edge is used only once in this loop; single-vertex loops are never open
	 */
	public boolean isOpen()
	{
		if (vert != null)
			return false;
		Map<Edge, Integer> useCounts = new IdentityHashMap<>();
		for (EdgeUse eu : edges)
			useCounts.merge(eu.edge, 1, Integer::sum);
		for (Integer count : useCounts.values())
			if (count < 2)
				return true;
		return false;
	}
}
