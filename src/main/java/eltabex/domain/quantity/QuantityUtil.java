package eltabex.domain.quantity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.util.ANameSorter;
import eltabex.util.Util;

import thunderheadeng.util.theUtil;

public class QuantityUtil
{
    public static boolean isOneOf(Quantity quantity, QuantityType ... quantityTypes)
    {
        for (QuantityType quantityType : quantityTypes)
        {
            if (quantity.quantityType == quantityType)
                return true;
        }

        return false;
    }

    /**
     * All bits in types must be set. With types equal to 0 this returns true for any quantity.
     */
    public static boolean canOutputAll(Quantity quantity, long types)
    {
        return (quantity.outputTypes & types) == types;
    }

    /**
     \brief Check if the passed Quantity can output any of the types contained in \em types.
     \param quantity Quantity object
     \param types QuantityOutput::DEVICE_1D, QuantityOutput::DEVICE_2D, QuantityOutput::DEVICE_3D,
     QuantityOutput::BOUNDARY, QuantityOutput::ISOSURFACE, QuantityOutput::PLOT3D, QuantityOutput::SLICE, QuantityOutput::PROFILE
     \return True if Quantity can output into any one of the types in \em types.
     */
    public static boolean canOutputAny(Quantity quantity, long types)
    {
        // Any one shared bit is enough. With types equal to 0 this always returns false.
        return (quantity.outputTypes & types) != 0;
    }

    /**
     \brief Check if the Quantity is a species quantity.
     \param msr Quantity object
     \return true if Quantity is a species quantity.
     */
    public static boolean isSpeciesQuantity(Quantity msr)
    {
        return isOfRequiredObjectType(msr, ExSpec.class);
    }

    /**
     \brief Check if Quantity has an argument that accepts objects of the given class.
     */
    public static boolean isOfRequiredObjectType(Quantity quant, Class<?> reqClazz)
    {
        for (Class clazz : quant.requiredTypes)
        {
            // The test is whether the argument type can accept reqClazz, so an argument declared
            // as a supertype of ExSpec also counts as a species argument.
            if (clazz.isAssignableFrom(reqClazz))
                return true;
        }
        return false;
    }

    /**
     \brief Get the non-deprecated quantities that can output all of the given output types.
     \param outputTypes Bit array of QuantityOutput types.
     \return Filtered collection of quantities.
     */
    public static Collection<Quantity> getQuantities(int outputTypes)
    {
        // The int outputTypes is widened to long, so flags at bit 31 and above cannot be passed
        // through this overload.
        return getQuantities(o -> canOutputAll(o, outputTypes));
    }

    public static Collection<Quantity> getQuantities(int outputTypes, QuantityType ... quantityTypes)
    {
        Predicate<Quantity> typeFilter = new TypeFilter(outputTypes, quantityTypes);
        return getQuantities(typeFilter);
    }

    public static Collection<Quantity> getQuantities(Predicate<Quantity> filter)
    {
        // Filter out deprecated quantities
        Collection<Quantity> quantities = Arrays.asList(Quantity.values());
        quantities = theUtil.filter(quantities, new Predicate<Quantity>()
        {
            @Override
            public boolean test(Quantity o)
            {
                return !o.isDeprecated() && filter.test(o);
            }
        });

        return quantities;
    }

    public static Collection<Quantity> sort(Collection<Quantity> quantities)
    {
        List<Quantity> sorted = new ArrayList<>(quantities);
        Collections.sort(sorted, new ANameSorter<Quantity>()
        {
            @Override
            protected String getName(Quantity o)
            {
                return o.name;
            }
        });
        return sorted;
    }

    public static Collection<IQuantity> sortQuantities(Collection<? extends IQuantity> quantities)
    {
        List<IQuantity> sorted = new ArrayList<>(quantities);
        Collections.sort(sorted, new ANameSorter<IQuantity>()
        {
            @Override
            protected String getName(IQuantity o)
            {
                return o.getDescription();
            }
        });
        return sorted;
    }

    public static class TypeFilter implements Predicate<Quantity>
    {
        private final long outputTypes;
        private final QuantityType[] quantityTypes;
        public TypeFilter(long outputTypes, QuantityType ... quantityTypes)
        {
            this.outputTypes = outputTypes;
            this.quantityTypes = quantityTypes;
        }

        @Override
        public boolean test(Quantity o)
        {
            // An empty quantityTypes list places no restriction on quantity type, and the output
            // check then applies on its own.
            return (quantityTypes.length <= 0 || isOneOf(o, quantityTypes)) && canOutputAll(o, outputTypes);
        }
    }

    public static Map<String,List<Quantity>> groupObjQuantities()
    {
        Map<String, List<Quantity>> categoryMap = new HashMap<>();

        for (Quantity quant : Quantity.values())
        {
            // Quantities with no category or no object arguments are left out of the grouping.
            if (quant.category == null || quant.getNumArgs() <= 0)
                continue;

            List<Quantity> quantities = categoryMap.get(quant.category);
            if (quantities == null)
            {
                quantities = new ArrayList<>();
                categoryMap.put(quant.category, quantities);
            }

            quantities.add(quant);
        }

        return categoryMap;
    }

    /**
     * \brief Get a general default quantity ID for a specified category.
     * \param qc The quantity category.
     * \return Quantity object.
     */
    public static Quantity getDefaultQuantForCategory(QuantityCategory qc)
    {
        return getDefaultQuantForCategory(qc.category);
    }

    /**
     * \brief Get a general default quantity ID for a specified category.
     * \param category Quantity category
     * \return Quantity object.
     */
    public static Quantity getDefaultQuantForCategory(String category)
    {
        // This throws if category is null. Only the species category has a default; every other
        // category returns null.
        if (category.equals(QuantityCategory.SPECIES.category))
        {
            return Quantity.SPEC_VOLUME_FRACTION;
        }
        return null;
    }

    /**
     * The names are the reverse of what they test. STATIC_QUANT_FILTER keeps quantities that take
     * object arguments, and OBJ_QUANT_FILTER keeps those that take none.
     */
    public static final Predicate<Quantity> STATIC_QUANT_FILTER = new Predicate<Quantity>()
    {
        @Override
        public boolean test(Quantity o) {
            return o.getNumArgs() != 0;
        }
    };

    public static final Predicate<Quantity> OBJ_QUANT_FILTER = new Predicate<Quantity>()
    {
        @Override
        public boolean test(Quantity o)
        {
            return o.getNumArgs() <= 0;
        }
    };

    public static Collection<StaticQuantity> generateStaticQuantities(Predicate<Quantity> filter, boolean sorted)
    {
        filter = OBJ_QUANT_FILTER.and(filter);
        Collection<Quantity> quants = getQuantities(filter);
        Function<Quantity,StaticQuantity> transformer = new Function<Quantity, StaticQuantity>()
        {
            @Override
            public StaticQuantity apply(Quantity obj)
            {
                return obj.create();
            }
        };

        Collection<StaticQuantity> quantities = theUtil.map(quants, transformer);
        if (sorted)
        {
            quantities = Util.sort(quantities, new ANameSorter<StaticQuantity>()
            {
                @Override
                protected String getName(StaticQuantity o)
                {
                    return o.getDescription();
                }
            });
        }

        return quantities;
    }

    public static List<ObjectQuantity> generateAllObjectQuanties(PyroMod domain,
                                                                 Predicate<Quantity> filter, boolean sorted)
    {
        List<ObjectQuantity> quants = new ArrayList<>();
        filter = STATIC_QUANT_FILTER.and(filter);
        for (Quantity quant : getQuantities(filter))
        {
            List<Collection<? extends IPyroObject>> objArgs = new ArrayList<>(quant.getNumArgs());

            for (int m = 0; m < quant.getNumArgs(); m++)
            {
                // Arguments are read from the passed domain.
                Collection<? extends IPyroObject> objs = getValidArguments(domain, quant, m);
                if (objs.isEmpty())
                    break;

                objArgs.add(objs);
            }

            // If any argument position has no valid candidates, this quantity yields no
            // combinations at all.
            if (objArgs.size() != quant.getNumArgs())
                continue;

            IPyroObject[] objs = new IPyroObject[quant.getNumArgs()];
            // Enumerates the Cartesian product of the argument candidates without recursion. Stack
            // depth d fills objs[d-1]. Two arguments with candidate sets {a,b} and {x} give (a,x)
            // and (b,x).
            Deque<Iterator<? extends IPyroObject>> itStack = new ArrayDeque<Iterator<? extends IPyroObject>>();
            itStack.push(objArgs.get(0).iterator());
            while (!itStack.isEmpty())
            {
                Iterator<? extends IPyroObject> it = itStack.peek();
                if (it.hasNext())
                {
                    objs[itStack.size() - 1] = it.next();
                    if (itStack.size() != quant.getNumArgs())
                    {
                        itStack.push(objArgs.get(itStack.size()).iterator());
                    }
                    else
                    {
                        // objs is reused across combinations, so each created quantity must get
                        // its own copy of the array.
                        quants.add(quant.create(Arrays.copyOf(objs, objs.length)));
                    }
                }
                else
                {
                    itStack.pop();
                }
            }
        }

        if (sorted)
        {
            Collections.sort(quants, new ANameSorter<ObjectQuantity>()
            {
                @Override
                protected String getName(ObjectQuantity o)
                {
                    return o.getDescription();
                }
            });
        }

        return quants;
    }

    public static List<IQuantity> generateAllQuantities(PyroMod domain, Predicate<Quantity> filter, boolean sort)
    {
        List<IQuantity> quantities = new ArrayList<>();
        quantities.addAll(generateAllObjectQuanties(domain, filter, sort));
        quantities.addAll(generateStaticQuantities(filter, sort));
        return quantities;
    }

    /**
     * \brief Get all valid arguments based on the requirements and predicates specified in the Quantity.
     * \param domain PyroMod object, which provides a way to get all objects that meet the filter requirements.
     * \param quantity Quantity object.
     * \param arg Index of an argument that the quantity requires.
     * \return Collection of valid arguments for the specified argument.
     */
    public static Collection<? extends IPyroObject> getValidArguments(PyroMod domain, Quantity quantity, int arg)
    {
        Class type = quantity.requiredTypes[arg];
        Predicate filter = quantity.typeFilters[arg];
        // Which requiredTypes or typeFilters entry is used depends on arg, and arg must be a valid
        // index into both.
        return Util.getAllObjects(domain, type, filter, true);
    }

    /**
     * \brief Take a snapshot of all the dependencies for this quantity and store to DepList.
     * \param deps The dependency list to update.
     * \param link The link to set up a dependency.
     * \param quantities Any number of quantities we want to simultaneously store to DepList using the same DLink.
     */
    public static void takeDepSnapshot(DepList deps, DLink link, IQuantity ... quantities)
    {
        for (IQuantity quant : quantities)
        {
            takeDepSnapshot(deps, link, quant);
        }
    }

    /**
     * \brief Take a snapshot of all the dependencies for this quantity and store to DepList.
     * \param deps The dependency list to update.
     * \param link The link to set up a dependency.
     * \param quantities Any number of quantities we want to simultaneously store to DepList using the same DLink.
     */
    public static void takeDepSnapshot(DepList deps, DLink link, Collection<IQuantity> quantities)
    {
        for (IQuantity quant : quantities)
        {
            takeDepSnapshot(deps, link, quant);
        }
    }

    /**
     * \brief Take a snapshot of all the dependencies for this quantity and store to DepList.
     * This will add a dependency to the DepList for every object referenced by the quantity.
     * \param quantity The quantity to update.
     * \param deps The dependency list to update.
     * \param link The link to set up a dependency.
     */
    public static void takeDepSnapshot(DepList deps, DLink link, IQuantity quantity)
    {
        // Quantities that do not reference objects add nothing to the dependency list.
        if (quantity instanceof ObjectQuantity)
        {
            ObjectQuantity oq = (ObjectQuantity) quantity;
            for (IPyroObject o : oq.objects)
                deps.add(link, o);
        }
    }

    /**
     * \brief Check if the object reference is in a quantity.
     * \param obj The referenced object.
     * \param quantities Any number of quantities to search through
     * \return true if there is a reference.
     */
    public static boolean isQuantityRef(IPyroObject obj, IQuantity ... quantities)
    {
        for (IQuantity quant : quantities) {
            if (isQuantityRef(obj, quant))
                return true;
        }

        return false;
    }

    /**
     * \brief Check if the object reference is in a quantity.
     * \param obj The referenced object.
     * \param quantities Any number of quantities to search through
     * \return true if there is a reference.
     */
    public static boolean isQuantityRef(IPyroObject obj, Collection<? extends IQuantity> quantities)
    {
        for (IQuantity quant : quantities) {
            if (isQuantityRef(obj, quant))
                return true;
        }

        return false;
    }

    public static boolean isQuantityRef(IPyroObject obj, IQuantity quant)
    {
        if (quant instanceof ObjectQuantity)
        {
            // Matched by identity, the same way getObjectRefs matches.
            for (IPyroObject pobj : ((ObjectQuantity)quant).objects)
                if (pobj == obj)
                    return true;
        }

        return false;
    }
}
