package eltabex.domain.quantity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.util.Util;

import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Subclasses decide how one quantity is swapped for another by supplying taskReplaceQuant, and may
 * narrow canReplaceQuant.
 */
public abstract class QuantityReplacer
{
    private final PyroMod d_domain;
    public QuantityReplacer(PyroMod domain)
    {
        d_domain = domain;
    }

    /**
     * The default accepts every replacement, so removeInvalidReplacements filters by argument type
     * only unless a subclass overrides this.
     */
    protected boolean canReplaceQuant(IQuantity old, IQuantity repl)
    {
        return true;
    }

    /**
     * newQuant is null when taskReplaceDep was given no replacement object, so implementations
     * must handle a null newQuant.
     */
    protected abstract Task taskReplaceQuant(IQuantity oldQuant, IQuantity newQuant);

    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs, IQuantity refedQuantity)
    {
        removeInvalidReplacements(old, objs, Arrays.asList(refedQuantity));
    }

    /**
     * Narrows objs in place to the candidates that could stand in for old in every listed
     * quantity. Null entries survive both filter passes.
     */
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs, Collection<? extends IQuantity> refedQuantities)
    {
        /*
         * remove based on type
         * then create replacement quantities
         * and check if they are valid.
         */

        List<Pair<ObjectQuantity,int[]>> quantRefs = getObjectRefs(old, refedQuantities);

        for (Pair<ObjectQuantity,int[]> ref : quantRefs)
        {
            for (int ix : ref.v2)
            {
                /* filter by type */
                Util.keepIfNullOr(objs, ref.v1.get().requiredTypes[ix]);

                /* filter by type using other predicates */
                Predicate filter = ref.v1.get().typeFilters[ix];
                // Compared by identity, so only the exact shared alwaysTrue instance skips the
                // scan; any other always-true predicate is still run on every element.
                if (filter != Predicates.alwaysTrue())
                {
                    Iterator<T> it = objs.iterator();
                    while (it.hasNext())
                    {
                        T next = it.next();
                        if (next != null && !filter.test(next))
                            it.remove();
                    }
                }
            }
        }

        /* filter out objects that are not allowed by the quantities */
        Iterator<?> objit = objs.iterator();
        while (objit.hasNext())
        {
            Object prod = objit.next();
            if (prod == null || !(prod instanceof IPyroObject))
                continue;

            /* Create replacements. */
            for (Pair<ObjectQuantity,int[]> ref : quantRefs)
            {
                ObjectQuantity newQuant = replaceObjRef(ref.v1, ref.v2, (IPyroObject) prod);
                // One failing quantity is enough to drop the candidate, and the break stops
                // further checks on an object already removed.
                if (!canReplaceQuant(ref.v1, newQuant))
                {
                    objit.remove();
                    break;
                }
            }
        }
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement, IQuantity refedQuantity)
    {
        return taskReplaceDep(old, replacement, Arrays.asList(refedQuantity));
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement, Collection<? extends IQuantity> refedQuantities)
    {
        // The references are gathered when the composite task begins rather than when it is built,
        // so they reflect the quantities as they are at run time.
        return new CompositeTask(d_domain)
        {
            @Override
            protected void queueBeginRuntimeTasks()
            {
                List<Pair<ObjectQuantity,int[]>> quantRefs = getObjectRefs(old, refedQuantities);
                for (Pair<ObjectQuantity, int[]> ref : quantRefs) {
                    ObjectQuantity newQuant = replacement == null ? null : replaceObjRef(ref.v1, ref.v2, replacement);

                    addTask(taskReplaceQuant(ref.v1, newQuant));
                }
            }
        };
    }

    /**
     \brief Create a new ObjectQuantity that is a replacement for the given quantity.

     \param quant ObjectQuantity to duplicate and replace a reference.
     \param ixes Array of indices specifying which objects to replace, as collected
     by getObjectRefs().
     \param newObj The new object to replace references to another object.
     \return The duplicate ObjectQuantity with modified references.
     */
    private static ObjectQuantity replaceObjRef(ObjectQuantity quant, int[] ixes, IPyroObject newObj)
    {
        // Clone the objects array
        IPyroObject[] newArgs = Arrays.copyOf(quant.objects, quant.objects.length);

        // Replace the objects at the specified indices with the new object
        for (int ix : ixes)
            newArgs[ix] = newObj;

        // Create a new ObjectQuantity
        return quant.get().create(newArgs);
    }

    /**
     \brief Collect the quantities that reference a specified IPyroObject.

     Each result pair holds an ObjectQuantity that references the object and the
     indices into its objects[] array at which the object is stored.

     \param obj
     PyroObject to find quantity references to.
     \param refedQuants
     Quantities to search through.
     \return
     A list of pairs of ObjectQuantity reference and the indices to
     modify objects in the ObjectQuantity.
     */
    private static List<Pair<ObjectQuantity, int[]>> getObjectRefs(IPyroObject obj, Collection<? extends IQuantity> refedQuants)
    {
        // Output list
        List<Pair<ObjectQuantity, int[]>> result = new ArrayList<>();

        // Temporary
        List<Integer> ixes = new ArrayList<>();

        for (IQuantity refedQuant : refedQuants)
        {
            if (!(refedQuant instanceof  ObjectQuantity) )
                continue;

            ObjectQuantity oq = (ObjectQuantity) refedQuant;
            for (int m = 0; m < oq.objects.length; m++)
            {
                // Matched by identity, not equals, and every slot holding the object is recorded.
                // With objects [A, B, A] and obj A the indices are [0, 2].
                if (oq.objects[m] == obj)
                    ixes.add(m);
            }

            // Quantities that do not reference the object are left out of the result, so an empty
            // result means there is nothing to replace.
            if (ixes.isEmpty())
                continue;

            result.add(new  Pair<ObjectQuantity, int[]>(oq,  theUtil.toIntArray(ixes)));
            // The list is reused for the next quantity, so it has to be cleared only after its
            // contents are copied into the int array.
            ixes.clear();
        }

        return result;
    }
}
