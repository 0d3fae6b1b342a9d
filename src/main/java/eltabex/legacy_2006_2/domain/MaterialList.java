package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import eltabex.legacy_2006_2.domain.dependencies.AChangePyroDepOnIDTask;
import eltabex.legacy_2006_2.domain.dependencies.APyroManReplaceDepOnTask;
import eltabex.legacy_2006_2.events.MaterialDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * A list of all materials that can be used in a EltaBex model.
 */
public class MaterialList
    extends APyroDomainManager<String, Material>
    implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * List of contained materials, sorted by name.
     */
    private SortedSet<Material> d_mats = new TreeSet<>(new LinOrd());

    /**
     * Class constructor.
     */
    public MaterialList()
    {
        // Predefined materials are seeded first so that add() later refuses any user material that
        // reuses one of their names.
        initPreDefs();
    }

    /**
     * In order to handle old serialized instances where the materials were
     * stored in a list, we have to do this ugly code.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // Reading the raw field lets one method accept both the old List form and the current
        // SortedSet form of d_mats.
        ObjectInputStream.GetField fields = in.readFields();
        Object obj = fields.get("d_mats", null);
        if (obj instanceof List)
        {
            // Oops.  We didn't get a TreeSet.
            d_mats = new TreeSet<>(new LinOrd());

            // Note that
            // 1.  Predefined materials are excluded.
            // 2.  Duplicate names are excluded.
            initPreDefs();
            // Each old entry goes through add(), so predefined names and case-sensitive duplicate
            // names are dropped, and a domain event fires for each one that is kept.
            for (Material mat : (List<Material>) obj)
            {
                add(mat);
            }
        }
        else
        {
            // The deserialized set already carries its own LinOrd comparator, so it is used as it
            // stands.
            d_mats = (SortedSet<Material>) obj;
        }
    }

    /**
     * Override the superclass, return a smarter collection object.
     */
    @Override
    public Collection<Material> toCollection()
    {
        return new
            PyroCollection<>(this);
    }

    private void initPreDefs()
    {
        for (Material m : Material.getPredefinedMaterials())
        {
            d_mats.add(m);
        }
    }


    /**
     * Copy constructor.
     */
    public MaterialList(MaterialList matList)
    {
        this();

        // absorb() goes through add(), so the other list's predefined materials, which this() has
        // already seeded, are skipped rather than duplicated.
        absorb(matList);
    }

    /**
     * Creates a new instance of MaterialList from an old legacy
     * MaterialList.
     */
    public static MaterialList fromLegacy(
        eltabex.legacy_2006_2.legacy.MaterialList oldMats)
    {
        MaterialList matList = new MaterialList();

        // Materials from the new parent are taken first, so a leaf material with the same name as
        // one of them is rejected by add().
        MaterialList parent = oldMats.getNewParent();
        if (parent != null)
            matList.absorb(parent);

        Material[] mats = oldMats.getLeafMaterials();
        for (int i = 0; i < mats.length; ++i)
        {
            matList.add(mats[i]);
        }

        return matList;
    }

    /**
     * Pulls all the elements of the [other list of] materials into this one.
     */
    private void absorb(MaterialList mats)
    {
        // A null list would fail on toArray() below, so callers must always pass a list.
        assert mats != null;

        // Taking an array snapshot keeps the loop safe even if mats is this list, because add()
        // changes d_mats.
        Material[] matArr = mats.toArray();
        for (int i = 0; i < matArr.length; ++i)
        {
            add(matArr[i]);
        }
    }

    public int size()
    {
        return d_mats.size();
    }

    /**
     * Returns an array of all materials contained in this list.
     */
    public Material[] toArray()
    {
        // The array is sized exactly, so toArray fills it in sorted name order and needs no second
        // allocation.
        Material[] mats = new Material[size()];
        d_mats.toArray(mats);
        return mats;
    }

    public Material[] toArray(Material[] a)
    {
        return d_mats.toArray(a);
    }

    /**
     * The index is ignored; materials are kept sorted by name.
     */
    private boolean add(Material mat, int index)
    {
        return add(mat);
    }

    /**
     * Add a material to the list
     * @param mat The material to add
     * @return true if mat was successfully added
     */
    protected boolean add(Material mat)
    {
        // Predefined names are reserved, so adding a material with one of them always returns
        // false and fires no event.
        if (Material.isPredefinedMaterial(mat.getName()))
        {
            return false;
        }

        // get() matches names exactly, while the set's comparator ignores case; a name that
        // differs only in case is caught by the set's contains check, so it is refused here.
        Material existing = get(mat.getName());
        if (existing != null || d_mats.contains(mat))
        {
            return false;
        }

        // The superclass is updated before d_mats, and the event is fired last, so listeners see
        // the fully updated state.
        super.add(mat);

        d_mats.add(mat);

        fireDomainEvent(
            new MaterialDomainEvent(this, mat,
                                    PyroDomainEvent.OBJECT_ADDED));

        return true;
    }

    /**
     * Returns the index of the given material within the given set of
     * Materials.
     */
    public int indexOf(Material mat)
    {
        // The match uses identity rather than name, so an equal but distinct Material gives -1.
        Iterator it = d_mats.iterator();
        for (int i = 0; it.hasNext(); ++i)
        {
            if (it.next() == mat)
                return i;
        }
        return -1;
    }

    public boolean contains(String name)
    {
        return
            (get(name) != null);
    }

    public boolean isEmpty()
    {
        return d_mats.isEmpty();
    }

    public Material get(String name)
    {
        // This is a linear, case-sensitive scan; the set's comparator ignores case, so a name
        // lookup cannot use the set's ordering.
        for (Material mat : d_mats)
        {
            if (mat.getName().equals(name))
                return mat;
        }

        return null;
    }

    public Material get(int index)
    {
        // This copies the whole set on every call, so a loop over indices is quadratic; an index
        // outside the range throws ArrayIndexOutOfBoundsException.
        return (Material) d_mats.toArray()[index];
    }


    /**
     * Remove a material from the list
     * @param mat The material to remove
     * @return true if mat was successfully removed
     */
    protected boolean remove(Material mat)
    {
        super.remove(mat);
        // The remove event fires even when the material was not present, and result then reports
        // false.
        boolean result = d_mats.remove(mat);

        fireDomainEvent(
            new MaterialDomainEvent(this, mat,
                                    PyroDomainEvent.OBJECT_REMOVED));

        return result;
    }


    /**
     * Remove a list of materials from the list
     * @param objs The objects to remove
     * @return true if all objects where successfully removed, false otherwise
     */
    private boolean removeAll(Collection<? extends Material> objs)
    {
        // Updates are paused so that removing many materials notifies listeners once, not once per
        // material.
        pauseUpdates();

        boolean result = true;
        for (Material obj : objs)
        {
            boolean result2 = remove(obj);
            if (!result2)
            {
                result = false;
            }
        }

        resumeUpdates();

        return result;
    }

    /**
     * Return the list of names (Java Strings) of all materials.
     */
    public List getNames()
    {
        List<String> nameList = new ArrayList<>(size());
        Iterator<Material> it = d_mats.iterator();
        while (it.hasNext())
        {
            nameList.add(it.next().getName());
        }

        return nameList;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("[");
        sb.append(getClass().getName());
        sb.append(": {");
        Iterator it = d_mats.iterator();
        while (it.hasNext())
        {
            sb.append(((Material) it.next()).getName());
            sb.append(", ");
        }

        // remove trailing comma if list is non-empty
        if (size() > 0)
        {
            // These two deletes strip the final ", " that the loop left behind.
            sb.deleteCharAt(sb.length()-1);
            sb.deleteCharAt(sb.length()-1);
        }

        sb.append("}]");
        return sb.toString();
    }

    public Iterator<Material> iterator()
    {
        return d_mats.iterator();
    }

    /**
     * Returns the runtime class for the type of object stored in this domain.
     */
    public Class<Material> getVClass()
    {
        return Material.class;
    }

    /**
     * Returns the runtime class for keys in this domain manager (String).
     */
    public Class<String> getKClass()
    {
        return String.class;
    }


    public boolean canMakeUnique(Material obj)
    {
        return true;
    }


    //=========================================================================
    // BEGIN functions for use by the UI: TASK OVERRIDES //

    public Task taskMakeUnique(Material pyroObject)
    {
        return
            new AMakeUniqueNameTask<Material>(getDomains(), pyroObject)
            {
                // This overrides the inner task's hook; it renames the outer pyroObject to a name
                // derived from obj, which is a possible mismatch if the two differ.
                protected Task taskMakeUnique(Material obj)
                {
                    return pyroObject.taskSetName(
                        APyroDomainManager.getUniqueName(MaterialList.this, obj.getName()));
                }
            };
    }

    public Task taskSetMatName(final Material mat, String name)
    {
        return
            new AChangePyroDepOnIDTask(mat, name, getDomains())
            {
                public void setID(String newID)
                {
                    pauseUpdates();

                    // The material must leave the sorted set before its name changes, because the
                    // set's position depends on the name; renaming it in place would corrupt the
                    // TreeSet's order.
                    MaterialList.this.d_mats.remove(mat);
                    mat.setName(newID);
                    MaterialList.this.d_mats.add(mat);

                    MaterialList.this.fireDomainEvent(
                        new MaterialDomainEvent(
                            MaterialList.this.toCollection(),
                            PyroDomainEvent.OBJECT_ORDER_CHANGED));

                    resumeUpdates();
                }
            };
    }

    public Material get(Material obj)
    {
        return get(obj.getName());
    }


    /**
     * Give the name of the material.
     */
    public String  describeObject(Material obj)
    {
        return obj.getName();
    }

    public Task taskAdd(Material conn, int index)
    {
        // A single material is wrapped in a collection so that the bulk-add path handles it.
        return taskAddAll(new VectorFromArray(conn), index);
    }


    public Task taskAddAll(Collection<? extends Material> objs, int index)
    {
        return
            new APyroManAddAtIndexTask<String,Material>(this, objs, index)
            {
                public void removeAll(Collection<? extends Material> objs)
                {
                    MaterialList.this.removeAll(objs);
                }

                public boolean add(Material obj, int index)
                {
                    return
                        MaterialList.this.add(obj, index);
                }
            };
    }

    public Task taskAddAll(Collection<? extends Material> objs)
    {
        return
            new APyroManAddTask<String,Material>(this, objs)
            {
                public boolean  add(Material obj)
                {
                    return
                        MaterialList.this.add(obj);
                }

                public boolean  remove(Material obj)
                {
                    return
                        MaterialList.this.remove(obj);
                }
            };
    }

    public Task taskRemoveAll(List<Material> objs,
                              List<Material> replacements)
    {
        return
            new APyroManReplaceDepOnTask<String,Material>(
                this, objs, replacements, getDomains())
            {
                public boolean  add(Material obj)
                {
                    return
                        MaterialList.this.add(obj);
                }

                public boolean  remove(Material obj)
                {
                    return
                        MaterialList.this.remove(obj);
                }
            };
    }

    //
    // END functions for use by the UI: TASK OVERRIDES //
    //=========================================================================


    /**
     * Nested class that provides a {@link Comparator} interface for sorting
     * Materials by name, ignoring case.
     */
    private static class LinOrd
        implements Comparator,Serializable
    {
        private static final long serialVersionUID =
            -9116325213664216512L;

        /**
         * The comparator ignores case, so "Wood" and "wood" count as the same element in d_mats.
         */
        public int compare(Object o1,
                           Object o2)
        {
            Material mat1 = (Material)o1;
            Material mat2 = (Material)o2;

            return mat1.getName().compareToIgnoreCase(mat2.getName());
        }
    }
}
