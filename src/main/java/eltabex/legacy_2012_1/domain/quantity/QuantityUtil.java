package eltabex.legacy_2012_1.domain.quantity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;
import eltabex.legacy_2012_1.util.ANameSorter;
import eltabex.legacy_2012_1.util.Filters;
import eltabex.legacy_2012_1.util.ITransformer;
import eltabex.legacy_2012_1.util.TransformedCollection;
import eltabex.legacy_2012_1.util.Util;

/**
 * Various stuff for quantities, that didn't quite fit in other places.
 */
public class QuantityUtil {
  /**
   * Find whether the specified {@code Quantity} is one of the specified Quanttypes
   * @param quantity to be checked
   * @param quantityTypes possible quanttypes
   * @return {@code true} if {@code quantity.quantType in set(quanttypes)}
   */
  public static boolean isOneOf(Quantity quantity, QuantityType... quantityTypes) {
    for (QuantityType quantityType : quantityTypes) {
      if (quantity.quantityType == quantityType)  
        return true;
    }
    return false;
  }

  /**
   * Find whether the <tt>Quantity</tt> can output all of the specified types.
   * @param quantity to be checked
   * @param types comprised of <tt>OutputTypeFlags</tt>
   * @return {@code true} if {@code quantity} can output all of {@code types}
   */
  public static boolean canOutputAll(Quantity quantity, int types) {
    // All requested bits must be present: with outputTypes 0b0110 and types 0b0010 the result is
    // true, with types 0b1010 it is false. Types of 0 always yields true.
    return (quantity.outputTypes & types) == types;
  }

  /**
   * Find whether the <tt>Quantity</tt> can output any of the specified types.
   * @param quantity to be checked
   * @param types comprised of <tt>OutputTypeFlags</tt>
   * @return {@code true} if {@code quantity} can output any of {@code types}
   */
  public static boolean canOutputAny(Quantity quantity, int types) {
    // Any shared bit is enough; types of 0 always yields false.
    return (quantity.outputTypes & types) != 0;
  }
  
  /**
   * Determine whether the quantity can be restricted by Species Mass Fraction.
   * @param quantity quantity to consider
   * @return {@code true} iff quantity's unit type is the species mass fraction unit type
   */
  public static boolean isSpecMassFraction(Quantity quantity) {
    return quantity.unitType == UnitSystem.MASS_FRACTION;
  }
  
	/**
	 * Return list of quantities that meet the filter criterion.
	 * 
   * @param outputTypes type of outputs required
   * @return <tt>quantities</tt> that output <tt>outputTypes</tt>; will be empty if no dice
	 */
	public static Collection<Quantity> getQuantities(final int outputTypes) {
	  // The filter returns true to remove, so it is negated: quantities that cannot output every
	  // requested type are dropped.
	  return getQuantities(new IObjectFilter<Quantity>() {
	    @Override
	    public boolean shouldFilter(Quantity o) {
	      return !canOutputAll(o, outputTypes);
	    }
	  });
	}
	
	/**
   * Return list of quantities that meet the filter criterion.
   * 
   * @param outputTypes type of outputs required
   * @param quantityTypes quantity types that the quantity must have (or is ignored if empty)
   * @return <tt>quantities</tt> that output <tt>outputTypes</tt>; will be empty if no dice
   */
  public static Collection<Quantity> getQuantities(final int outputTypes, QuantityType... quantityTypes) {
    IObjectFilter<Quantity> typeFilter = new TypeFilter(outputTypes, quantityTypes);
    return getQuantities(typeFilter);
  }

  /**
   * Return list of non-deprecated quantities that are not removed by the filter.
   * @return <tt>quantities</tt> matching filter; will be empty <tt>Collection</tt> if no dice
   */
  public static Collection<Quantity> getQuantities(final IObjectFilter<Quantity> filter) {
    Collection<Quantity> quantities = Arrays.asList(Quantity.values());
    quantities = Util.filter(quantities, Quantity.class, new IObjectFilter<Quantity>() {
      @Override
      public boolean shouldFilter(Quantity o) {
        // Deprecated quantities are removed before the caller's filter is consulted, so no filter
        // can bring them back.
        return o.isDeprecated() || filter.shouldFilter(o);
      }
    });
    return quantities;
  }

  /**
   * Sort a set of quantities based on name.
   * @param quantities quantities set to be sorted
   * @return sorted quantities
   */
  public static Collection<Quantity> sort(Collection<Quantity> quantities) {
    List<Quantity> sorted = new ArrayList<Quantity>(quantities);
    Collections.sort(sorted, new ANameSorter<Quantity>() {
      @Override
      protected String getName(Quantity o) {
        return o.name;
      }
    });
    return sorted;
  }

  /** Sort a set of quantities based on description */
  public static Collection<IQuantity> sortQuantities(Collection<? extends IQuantity> quantities) {
    List<IQuantity> sorted = new ArrayList<IQuantity>(quantities);
    Collections.sort(sorted, new ANameSorter<IQuantity>() {
      @Override
      protected String getName(IQuantity o) {
        return o.getDescription();
      }
    });
    return sorted;
  }

  public static class TypeFilter implements IObjectFilter<Quantity> {
    private final int outputTypes;
    private final QuantityType[] quantityTypes;
    
    public TypeFilter(int outputTypes, QuantityType... quantityTypes){
      this.outputTypes = outputTypes;
      this.quantityTypes = quantityTypes;
    }
    
    @Override
    public boolean shouldFilter(Quantity o) {
      // An empty quantityTypes array means no type restriction; the output-type check always
      // applies.
      return (quantityTypes.length > 0 && !isOneOf(o, quantityTypes)) || !canOutputAll(o, outputTypes);
    }
  }
  
  /**
   * Return map of object quantities that have a category string.
   * @return map of quantities, keyed by category
   */
  public static Map<String, List<Quantity>> groupObjQuantities() {
    Map<String, List<Quantity>> categoryMap = new HashMap<String, List<Quantity>>();
    
    for (Quantity quant: Quantity.values()) {
      // Only object quantities, those with at least one argument, that have a category are
      // grouped; the rest are left out of the map.
      if (quant.category == null || quant.getNumArgs() <= 0) 
        continue;
      List<Quantity> quantities = categoryMap.get(quant.category);
      // Each category's list is created on first use, so every list in the map holds at least one
      // quantity.
      if (quantities == null) {
        quantities = new ArrayList<Quantity>();
        categoryMap.put(quant.category, quantities);
      }
      quantities.add(quant);
    }
    return categoryMap;
  }
  
  /** Remove all Quantities that have no arguments (i.e., global quantities) */
  public static final IObjectFilter<Quantity> STATIC_QUANT_FILTER = new IObjectFilter<Quantity>() {
    @Override
    public boolean shouldFilter(Quantity o) {
      return o.getNumArgs() == 0;
    }
  };
  
  /** Remove all Quantities that have one or more arguments (i.e., object quantities) */
  public static final IObjectFilter<Quantity> OBJ_QUANT_FILTER = new IObjectFilter<Quantity>() {
    @Override
    public boolean shouldFilter(Quantity o) {
      return o.getNumArgs() > 0;
    }
  };
  
  /**
   * Generate a list of static quantities that pass filter.
   * @param filter static quantity filter function
   * @param sorted <tt>true</tt> for sorted list
   * @return list of static quantities, or <tt>empty</tt> if none
   */
  public static Collection<StaticQuantity> generateStaticQuantities(IObjectFilter<Quantity> filter, boolean sorted) {
    // Object quantities are always removed first, so only argument-free quantities reach
    // obj.create(), whatever filter the caller passes.
    filter = Filters.merge(OBJ_QUANT_FILTER, filter);
    Collection<Quantity> quants = getQuantities(filter);
    
    ITransformer<Quantity, StaticQuantity> transformer = new ITransformer<Quantity, StaticQuantity>() {
      @Override
      public StaticQuantity transform(Quantity obj) {
        return obj.create();
      }
    };
    // Static quantities are produced through a transformed view of the filtered quantities rather
    // than built all at once here.
    Collection<StaticQuantity> quantities = new TransformedCollection<Quantity, StaticQuantity>(quants, transformer);
    
    if (sorted) {
      quantities = Util.sort(quantities, new ANameSorter<StaticQuantity>() {
        @Override
        protected String getName(StaticQuantity o) {
          return o.getDescription();
        }
      });
    }
    return quantities;
  }
  
  /**
   * Find valid arguments (type and filter) for specified {@code ObjectQuantity}.
   * @param domain domain in which to search
   * @param quantity quantity for which to return arguments
   * @param arg argument index in quantity
   * @return collection of valid arguments, possibly empty
   */
  public static Collection<? extends IPyroObject> getValidArguments(PyroMod domain, 
      Quantity quantity, int arg) {
    // arg must be a valid argument index for this quantity type, or the array access throws.
    Class type = quantity.requiredTypes[arg];
    IObjectFilter filter = quantity.typeFilters[arg];
    
    return Util.getAllObjects(domain, type, filter, true);
  }
  
  /**
   * Add objects in quantities to the specified DepList, to ensure current information.
   * @param deps the DepList object to update depInfo in
   * @param link strong or weak dep
   * @param quantities quantities to initialize the list with.
   */
  public static void takeDepSnapshot(DepList deps, DLink link, IQuantity... quantities) {
    for (IQuantity quant : quantities) {
      takeDepSnapshot(deps, link, quant);
    }
  }
  
  /**
   * Non-varargs version of takeDepSnapshot(), for {@code Collection}s.
   * @param deps the DepList object to update depInfo in
   * @param link strong or weak dep
   * @param quantities quantities to initialize the list with.
   */
  public static void takeDepSnapshot(DepList deps, DLink link, Collection<IQuantity> quantities) {
    for (IQuantity quant : quantities) {
      takeDepSnapshot(deps, link, quant);
    }
  }
  
  /**
   * Non-varargs version of takeDepSnapshot().
   * @param deps the DepList object to update depInfo in
   * @param link strong or weak dep
   * @param quantity quantity to initialize the list with.
   * @see #takeDepSnapshot(DepList, DLink, Collection)
   */
  public static void takeDepSnapshot(DepList deps, DLink link, IQuantity quantity) {
    if(quantity instanceof ObjectQuantity){
      ObjectQuantity oq = (ObjectQuantity) quantity;
      // Every argument object is added under the same link, with no check for duplicates or null.
      for(IPyroObject o : oq.objects){
        deps.add(link, o);
      }
    }
  }
  
  /**
   * Determine whether an object is referenced by one or more quantities.
   * @param obj object to be checked
   * @param quantities quantities to be checked
   * @return <tt>true</tt> iff at least one param in one quantity refers to {@code obj}
   */
  public static boolean isQuantityRef(IPyroObject obj, IQuantity... quantities) {
    for (IQuantity quant : quantities) {
      if (isQuantityRef(obj, quant))  
        return true;
    }
    return false;
  }
  
  /** Version of isQuantityRef for {@code Collection}s */
  public static boolean isQuantityRef(IPyroObject obj, Collection<? extends IQuantity> quantities) {
    for (IQuantity quant : quantities) {
      if (isQuantityRef(obj, quant)) 
        return true;
    }
    return false;
  }

  public static boolean isQuantityRef(IPyroObject obj, IQuantity quant) {
    if (quant instanceof ObjectQuantity) {
      ObjectQuantity oq = (ObjectQuantity) quant;
      for (IPyroObject pobj : oq.objects) {
        // Identity comparison, matching how QuantityReplacer finds references.
        if (pobj == obj)  
          return true;
      }
    }
    return false;
  }
}
