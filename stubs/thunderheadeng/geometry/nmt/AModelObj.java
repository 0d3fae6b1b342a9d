// Stand-in for the maker's thunderheadeng geometry library (not available): base of the vertices, edges and faces of a non-manifold Model, holding their group ids.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import thunderheadeng.geometry.AABox;

/**
 * Abstract base class for all objects in a Model.
 */
public abstract class AModelObj implements Serializable, Cloneable
{
	static final long serialVersionUID = 1;

	/**
	 * Group ids this object belongs to; an empty array means no groups. Replaced as a whole by the
	 * group methods, never edited in place.
	 */
	public int[] groups = new int[0];

	public abstract AABox getBounds();

	public void addGroup( int groupid )
	{
		this.groups = NmtUtil.mergeGroupIds(this.groups, groupid);
	}

	public void addGroups( int[] groupids )
	{
		this.groups = NmtUtil.mergeGroupIds(this.groups, groupids);
	}

	public boolean partOfGroup( int id )
	{
		return NmtUtil.findGroup(this.groups, id);
	}

	/**
	 * Keeps the remaining ids in their order; ids not present are ignored.
	 */
	public void removeGroups( int[] groupids )
	{
		int nkeep = 0;
		final int[] keep = new int[this.groups.length];
		for (int group : this.groups)
		{
			if (!NmtUtil.findGroup(groupids, group))
				keep[nkeep++] = group;
		}
		this.groups = java.util.Arrays.copyOf(keep, nkeep);
	}

	/**
	 * Shallow copy: the clone shares the groups array and all referenced objects until a subclass
	 * replaces them.
	 */
	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}
}
