package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;

import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * Class: FDSObjectIterator.java
 * 
 * Summary: Allows composite-style traversal through FDSComposite objects.
 * 
 */
public class FDSObjectIterator implements Iterator<FDSObject> {
	/**
	 * Sentinel that a filter returns to skip an object; null cannot be used for this because it
	 * marks the end of traversal.
	 */
	public static final FilteredStub OBJECT_FILTERED = new FilteredStub();
	
	/**
	 * The composite being iterated through.
	 */
	private FDSComposite d_comp;
	
	/**
	 * For traversing collection objects.
	 */
	private Iterator<? extends FDSObject> d_arrIterator;
	
	/**
	 * For traversing collection objects.
	 */
	private Object d_current;
	
	/**
	 * The current index of the iterator.
	 */
	private int d_currIndex;
	
	/**
	 * The total number of items to while it will iterate.
	 */
	private int d_length;
	
	/**
	 * Pointer to the next object to be returned.
	 */
	private FDSObject d_next;
	
	/**
	 * Reports whether to traverse down branches.
	 */
	private boolean d_deep;
	
	/**
	 * Iterator encapsulation for recursive traversal.
	 */
	private FDSObjectIterator d_recursiveNext;
	
	/**
	 * The filter for next()
	 */
	private ObjectFilter d_filter = new DefaultObjectFilter(this);
	
	/**
	 * Whether the walk recurses into composites is fixed at construction and cannot be changed
	 * later.
	 */
	public FDSObjectIterator(FDSComposite src, boolean deep) {
		this(src, deep, null);
	}
	
	public FDSObjectIterator(FDSComposite src, boolean deep, ObjectFilter filter) {
		d_comp = src;
		d_currIndex = 0;
		d_length = d_comp.size();
		d_deep = deep;
		if (filter != null) d_filter = filter;
		// The first element is prefetched while constructing, so hasNext() is valid right away; at
		// this point the filter is always the default one or the one passed in.
		d_next = d_filter.prefetchNext();
	}
	
	public FDSObjectIterator(FDSObject[] src, boolean deep) {
		this(src, deep, null);
	}
	
	public FDSObjectIterator(FDSObject[] src, boolean deep, ObjectFilter filter) {
		this(new VectorFromArray<FDSObject>(src), deep, filter);
	}
	
	public FDSObjectIterator(Collection<? extends FDSObject> src, boolean deep) {
		this(src, deep, null);
	}
	
	public FDSObjectIterator(Collection<? extends FDSObject> src, boolean deep, ObjectFilter filter) {
		d_arrIterator = src.iterator();
		d_currIndex = 0;
		d_length = src.size();
		d_deep = deep;
		if (filter != null) d_filter = filter;
		d_next = d_filter.prefetchNext();
	}
	
	public void setFilter(ObjectFilter filter) {
		d_filter = filter;
		// If the element that was already prefetched does not pass the new filter, the iterator
		// advances again under that filter.
		if (d_next != null)
			if (filter.filterObject(d_next) != d_next)
				d_next = filter.prefetchNext();
	}
	
	public ObjectFilter getFilter() {
		return d_filter;
	}
	
	/**
	 * Function: hasNext
	 * 
	 * Summary: Returns whether there are any more elements in the iteration.
	 * 
	 * Returns: boolean
	 */
	public boolean hasNext() {
		return d_next != null;
	}
	
	/**
	 * Uses the given filter to fetch the following element, instead of the installed one, for this
	 * call only.
	 */
	public Object next(ObjectFilter filter) {
		FDSObject curr = d_next;
		d_next = filter.prefetchNext();
		return curr;
	}
	
	/**
	 * Function: next
	 * 
	 * Summary: Returns the next element in the iteration. The next element
	 * 			is fetched at the end of this call.
	 * 
	 * Returns: FDSObject
	 */
	public FDSObject next() {
		FDSObject curr = d_next;
		d_next = d_filter.prefetchNext();
		return curr;
	}
	
	/**
	 * Function: prefetchNext
	 * 
	 * Summary: Prefetches the element that follows the current element.
	 * 
	 * Returns: FDSObject
	 */
	private FDSObject prefetchNext() {
		updateRecursion();
		// While inside a child composite, elements come from the child iterator; the parent index
		// is advanced only once that child is used up.
		if (d_recursiveNext != null)
			return d_recursiveNext.next();
		FDSObject next = getCurr();
		d_currIndex++;
		return next;
	}
	
	private void updateRecursion() {
		if (d_recursiveNext != null && !d_recursiveNext.hasNext()) {
			d_recursiveNext = null;
			// Moves past the composite whose subtree has just been fully walked.
			d_currIndex++;
		}
		
		if (d_recursiveNext == null) {
			//fetch the next element in d_currIndex
			if (d_arrIterator != null && d_arrIterator.hasNext())
				d_current = d_arrIterator.next();
			
			FDSObject curr = getCurr();
			if (curr instanceof FDSComposite && d_deep) {
				// A nested composite is walked with the default filter; filtering is applied only
				// by the outer iterator, to each object it receives.
				d_recursiveNext = new FDSObjectIterator((FDSComposite)curr, true);
				// Called again so that a child which is empty, or which starts with another
				// composite, is resolved now.
				updateRecursion();
			}
		}
	}
	
	/**
	 * Function: getCurr
	 * 
	 * Summary: Gets the object at the current location.
	 * 
	 * Returns: FDSObject
	 */
	private FDSObject getCurr() {
		// The bound is the size captured at construction, so elements added or removed later are
		// not taken into account.
		if (d_currIndex >= d_length)
			return null;
		else if (d_comp != null)
			return d_comp.get(Integer.valueOf(d_currIndex));
		else
			return (FDSObject)d_current;
	}
	
	/**
	 * Function: remove
	 * 
	 * Summary: UnsupportedOperationException
	 * 
	 * Returns: void
	 */
	public void remove() {
		throw new UnsupportedOperationException("FDSObjectIterator does not currently support the remove operation.");
	}
	
	public interface ObjectFilter {
	    FDSObject prefetchNext();
	    Object filterObject(FDSObject obj);
	}
    
    public static abstract class AbstractObjectFilter implements ObjectFilter {
        private final FDSObjectIterator d_it;
        
        public AbstractObjectFilter(FDSObjectIterator it) {
            d_it = it;
        }
        
        protected FDSObjectIterator getBaseIterator() {
            return d_it;
        }
        
        public FDSObject prefetchNext() {
            // Keeps pulling objects until one passes the filter or the traversal ends; a null
            // return means iteration is finished.
            while (true) {
                d_it.d_next = d_it.prefetchNext();
                if (d_it.d_next == null)
                    return null;
                Object nextFiltered = filterObject(d_it.d_next);
                if (nextFiltered == OBJECT_FILTERED) continue;
                return (FDSObject)nextFiltered;
            }
        }
    }
    
    public static class DefaultObjectFilter extends AbstractObjectFilter {
        public DefaultObjectFilter(FDSObjectIterator it) {
            super(it);
        }
        
        /**
         * Overrides the filtering loop and fetches directly from the base iterator, so nothing is
         * ever skipped.
         */
        public FDSObject prefetchNext() {
            return getBaseIterator().prefetchNext();
        }
        
        public Object filterObject(FDSObject obj) { return obj; }
    }
    
    private static class FilteredStub {} // can't be null, since null means the traversal has completed
}
