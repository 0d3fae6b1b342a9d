/*
 * Keeps exactly one MiscRecord for the model and presents it through the domain-manager interface
 * as a collection of size one. The record is built from the model in the constructor, before the
 * model is registered as a domain. Adding a record hands it to the held record's imprint instead
 * of storing it. Removing does nothing, and lookups return the held record. Both UI tasks route
 * through these methods and report that they cannot be undone.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.PyroMod.MiscRecord;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * Misc. record manager.
 */
public class MiscManager
    extends APyroDomainManager<MiscRecord, MiscRecord>
{
    /**
     * The only managed record; it is final, so every caller of getMiscRecord sees the same
     * instance.
     */
    private final MiscRecord d_miscRec;

    public MiscManager(final PyroMod mod)
    {
        d_miscRec =
            new MiscRecord(mod);

        addDomain(mod);
    }

    /**
     * Returns the one and only misc. record being managed.
     */
    public MiscRecord getMiscRecord()
    {
        return
            d_miscRec;
    }

    /**
     * @return a collection view of all managed objects.
     */
    public Collection<? extends MiscRecord> toCollection()
    {
        return
            new PyroCollection<MiscRecord>(this);
    }

    protected boolean add(MiscRecord pyroObject)
    {
        // The argument itself is never kept; it is passed to imprint on the held record, and add
        // always reports success.
        getMiscRecord().imprint(pyroObject);
        return true;
    }
    
    protected boolean remove(MiscRecord key)
    {
        // Nothing is removed and success is always reported, so the one record can never leave the
        // manager.
        return true;
    }

    public boolean contains(MiscRecord key)
    {
        // Membership is tested with equals against the held record, not by identity.
        return
            getMiscRecord().equals(key);
    }

    public MiscRecord get(MiscRecord key)
    {
        // The key is ignored, so any key, including null, yields the held record.
        return getMiscRecord();
    }

    /**
     * @return 1; there is only one record.
     */
    public int size()
    {
        return 1;
    }

    /**
     * @return <code>false</code>.
     */
    public boolean isEmpty()
    {
        return false;
    }

    public MiscRecord[] toArray()
    {
        return
            new MiscRecord[] {getMiscRecord()};
    }

    public MiscRecord[] toArray(MiscRecord[] array)
    {
        // The caller's array must have at least one slot, because slot 0 is written without
        // checking its length.
        array[0] = getMiscRecord();
        return array;
    }

    public Iterator<MiscRecord> iterator()
    {
        Collection<MiscRecord> temp =
            new VectorFromArray<>(
                getMiscRecord());
        return temp.iterator();
    }

    /**
     * @return <code>MiscRecord.class</code>.
     */
    public Class<MiscRecord> getVClass()
    {
        return
            MiscRecord.class;
    }

    /**
     * @return <code>MiscRecord.class</code>.
     */
    public Class<MiscRecord> getKClass()
    {
        return
            MiscRecord.class;
    }

    public boolean canMakeUnique(MiscRecord pyroObject)
    {
        // A misc. record can never be made unique.
        return
            false;
    }
    
    public String  describeObject(MiscRecord pyroObject)
    {
        // Misc. records have no description.
        return
            null;
    }

    public Task taskMakeUnique(MiscRecord pyroObject)
    {
        // Misc. records cannot be made unique.
        return
            null;
    }

    public Task taskAddAll(Collection<? extends MiscRecord> pyroObjects)
    {
        return
            new APyroManAddTask<MiscRecord,MiscRecord>(this, pyroObjects)
            {
                // Since remove is a no-op, reversing an add through it would leave the record
                // unchanged, so undo is reported as unavailable.
                public boolean canUndo()
                {
                    return false;
                }

                public boolean  add(MiscRecord obj)
                {
                    return
                        MiscManager.this.add(obj);
                }

                public boolean  remove(MiscRecord obj)
                {
                    return
                        MiscManager.this.remove(obj);
                }
            };
    }

    public Task taskRemoveAll(List<MiscRecord> pyroObjects,
                              List<MiscRecord> replacements)
    {
        return
            new APyroManReplaceTask<MiscRecord,MiscRecord>(
                this, pyroObjects, replacements)
            {
                // Undo is reported as unavailable here for the same reason: the remove step this
                // task relies on changes nothing.
                public boolean canUndo()
                {
                    return false;
                }

                public boolean  add(MiscRecord obj)
                {
                    return
                        MiscManager.this.add(obj);
                }

                public boolean  remove(MiscRecord obj)
                {
                    return
                        MiscManager.this.remove(obj);
                }
            };
    }

}
