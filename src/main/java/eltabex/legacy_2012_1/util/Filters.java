/*
 * Builds and combines object filters, where shouldFilter returning true means the object is
 * rejected. Static factories wrap single objects or sets as exclude or include lists, invert
 * filters, and merge pairs into a compound filter. The factories skip the wrapper where one
 * operand alone gives the result: a double inversion, identical or null operands, or an
 * AcceptAllFilter operand.
 */
package eltabex.legacy_2012_1.util;

import java.util.Set;

import eltabex.legacy_2012_1.thunderheadeng.util.AcceptAllFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.Sets;

public class Filters {

  public enum Logic  {ACCEPT_ANY, ACCEPT_ALL};

  public static <T> IObjectFilter<T> acceptNone(T obj) {
    return new AcceptNone<>(Sets.fromArrayHS(obj));
  }

  public static <T> IObjectFilter<T> acceptNone(Set<T> objs) {
    return new AcceptNone<>(objs);
  }

  public static <T> IObjectFilter<T> acceptOnly(T obj) {
    return new AcceptOnly<>(Sets.fromArrayHS(obj));
  }

  public static <T> IObjectFilter<T> acceptOnly(Set<T> objs) {
    return new AcceptOnly<>(objs);
  }

  @SuppressWarnings("unchecked")
  public static <T> IObjectFilter<T> invert(IObjectFilter<T> filter) {
    // Inverting an InvertFilter unwraps it instead of nesting, so invert(invert(f)) returns f
    // itself.
    if (filter instanceof InvertFilter) {
      return ((InvertFilter<T>)filter).filter;
    }
    return new InvertFilter<T>(filter);
  }

  public static <T> IObjectFilter<T> acceptAll() {
    return AcceptAllFilter.INSTANCE;
  }

  public static <T> IObjectFilter<T> merge(IObjectFilter<T> f1, IObjectFilter<T> f2) {
    return merge(f1, f2, Logic.ACCEPT_ALL);
  }

  public static <T> IObjectFilter<T> merge(IObjectFilter<T> f1, IObjectFilter<T> f2,
    Logic logic) {
    // If both are null, the f1 == f2 test returns null; otherwise a null operand yields the other
    // filter.
    if (f1 == f2) {
      return f1;
    }
    if (f1 == null) {
      return f2;
    } else if (f2 == null) {
      return f1;
    }

    // With ACCEPT_ALL an AcceptAllFilter operand is dropped and the other filter returned; with
    // ACCEPT_ANY the AcceptAllFilter itself is returned.
    if (f1 instanceof AcceptAllFilter) {
      if (logic == Logic.ACCEPT_ALL) {
        return f2;
      }
      return f1;
    }
    if (f2 instanceof AcceptAllFilter) {
      if (logic == Logic.ACCEPT_ALL) {
        return f1;
      }
      return f2;
    }

    return new CompoundFilter<T>(f1, f2, logic);
  }

  public static class AcceptNone<T> implements IObjectFilter<T> {

    public final Set<?> toExclude;

    public AcceptNone(Set<?> toExclude) {
      this.toExclude = toExclude;
    }

    @Override
    public boolean shouldFilter(T o) {
      // Rejects exactly the objects for which the set's contains is true.
      return toExclude.contains(o);
    }
  }

  public static class AcceptOnly<T> implements IObjectFilter<T> {

    public final Set<?> toInclude;

    public AcceptOnly(Set<?> toInclude) {
      this.toInclude = toInclude;
    }

    @Override
    public boolean shouldFilter(T o) {
      // Rejects everything not in the set, so an empty set rejects every object.
      return !toInclude.contains(o);
    }
  }

  public static class CompoundFilter<T> implements IObjectFilter<T> {

    public final IObjectFilter<? super T> f1, f2;
    public final Logic logic;

    public CompoundFilter(IObjectFilter<? super T> f1, IObjectFilter<? super T> f2) {
      this(f1, f2, Logic.ACCEPT_ALL);
    }

    public CompoundFilter(IObjectFilter<? super T> f1, IObjectFilter<? super T> f2,
      Logic logic) {
      this.f1 = f1;
      this.f2 = f2;
      this.logic = logic;
    }

    @Override
    public boolean shouldFilter(T o) {
      switch (logic) {
        case ACCEPT_ALL:
          // ACCEPT_ALL: an object must pass both filters, so either rejecting is enough; otherwise
          // (ACCEPT_ANY) it is rejected only when both reject it.
          return f1.shouldFilter(o) || f2.shouldFilter(o);
        default:
          return f1.shouldFilter(o) && f2.shouldFilter(o);
      }
    }

  }

  public static class InvertFilter<T> implements IObjectFilter<T> {

    public final IObjectFilter<T> filter;

    public InvertFilter(IObjectFilter<T> filter) {
      this.filter = filter;
    }

    @Override
    public boolean shouldFilter(T o) {
      return !filter.shouldFilter(o);
    }
  }
}
