/*
 * Base type for model elements. Each element carries an array of integer group ids. The add
 * methods put back whatever NmtUtil.mergeGroupIds returns, and removeGroups always builds a fresh
 * array. Subclasses supply a bounding box. They may override the no-op topology hooks to write and
 * read links their default serialization leaves out.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;

/**
 * Abstract base class for all objects in a Model.
 */

public abstract class AModelObj implements Serializable, Cloneable
  {
    static final long serialVersionUID = 1;

    /**
     * Starts as an empty array, not null, so a fresh object can be searched or filtered at once.
     */
    public int groups[] = new int[0];

    public abstract AABox getBounds();

    ////////////////////////////////////////////////////////
    // Groups
    ////////////////////////////////////////////////////////

    public void addGroup(
            int groupid)
      {
        this.groups = NmtUtil.mergeGroupIds(this.groups, groupid);
      } // addGroup

    public void addGroups(
            int groupids[])
      {
        this.groups = NmtUtil.mergeGroupIds(this.groups, groupids);
      } // addGroups

    public boolean partOfGroup(
            int id)
      { return NmtUtil.findGroup(this.groups, id); }

    /**
     * Keeps only the ids not found in groupids, in their original order. For example, groups
     * {3,5,7} minus {5} gives {3,7}. A scratch array of full length is filled first and then
     * copied into an exact-size array.
     */
    public void removeGroups(
            int groupids[])
      {
        int nkeep = 0;
        final int keep[] = new int[this.groups.length];

        for (int i = 0; i < this.groups.length; i++)
          {
            final int group = this.groups[i];
            if (!NmtUtil.findGroup(groupids, group))
              keep[nkeep++] = this.groups[i];
          }

        this.groups = new int[nkeep];
        for (int i = 0; i < nkeep; i++)
          this.groups[i] = keep[i];
      } // removeGroups

    ////////////////////////////////////////////////////////
    // Cloning and serialization
    ////////////////////////////////////////////////////////

    public Object clone()
      {
        // Object.clone makes a shallow copy, so the copy shares the groups array. The catch cannot
        // run because the class implements Cloneable.
        try
          { return super.clone(); }
        catch (CloneNotSupportedException e)
          { assert false; return null; }
      } // clone

    /**
     * Does nothing here; subclasses write the links they keep outside default serialization.
     */
    public void writeTopology(
            ObjectOutputStream os)
            throws IOException
      { }

    public void readTopology(
            ObjectInputStream is)
            throws IOException, ClassNotFoundException
      { }


  } // class AModelObj
