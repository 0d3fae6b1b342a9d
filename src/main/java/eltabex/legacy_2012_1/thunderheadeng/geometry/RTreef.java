/*
 * Specializes ARTree to AABoxf bounds, mirroring RTree. getBoundingBox returns a new box that the
 * superclass fills. clone creates an empty RTreef with matching fill limits and delegates the
 * copying, with cloneMap, to the superclass.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.util.Map;

/**
 * 3D bounding volume hierarchy based on the R-Tree datastructure.
 */
public class RTreef<T> extends ARTree<T,AABoxf> {
        
    private static final long serialVersionUID = -3303163840570523229L;

    /** Volume epsilon threshold */
    private final static double VOL_EPS = 2.220446049250313e-16;
            
    public RTreef() {
        super();        
    }
    
    
    public RTreef( int minFill, int maxFill ) {
        super( minFill, maxFill );
    }
    
        
    public AABoxf getBoundingBox() {
    	AABoxf bb = new AABoxf();
    	super.getBoundingBox(bb);
        return bb;
    }
    
    
    
    public RTreef<T> clone(Map<T,T> cloneMap) {
    	// Uses the source's fill limits so the copied node layout keeps the same capacity rules.
    	RTreef<T> result = new RTreef<T>( this.getMinFill(), this.getMaxFill() );
    	super.clone( result, cloneMap );	    	
    	return result;
    }            
    
    @Deprecated
    public interface ITest extends ARTree.ITest<AABoxf> {
       
    }


}
