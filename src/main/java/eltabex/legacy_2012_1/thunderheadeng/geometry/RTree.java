/*
 * Specializes the generic ARTree hierarchy to double-precision AABox bounds. getBoundingBox has
 * the superclass fill a fresh box. clone builds an empty tree with the same fill limits and lets
 * the superclass copy the contents into it, using cloneMap.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.io.Serializable;
import java.util.Map;

/**
 * 3D bounding volume hierarchy based on the R-Tree datastructure.
 */
public class RTree<T> extends ARTree<T,AABox> implements Serializable {
    
    private static final long serialVersionUID = -1731202112810510243L;

    /** Volume epsilon threshold */
    private final static double VOL_EPS = 2.220446049250313e-16;
        
    public RTree() {
    }
    
    public RTree( int minFill, int maxFill ) {
        super( minFill, maxFill );
    }
    
    
    public AABox getBoundingBox() {
    	AABox bb = new AABox();
    	super.getBoundingBox(bb);
        return bb;
    }
              
    
    public RTree<T> clone(Map<T,T> cloneMap) {
    	// Copies the minimum and maximum fill so the clone splits and merges nodes like the
    	// source.
    	RTree<T> result = new RTree<T>(this.getMinFill(),this.getMaxFill());
    	super.clone(result,  cloneMap);
    	return result;
    }             
    
    
    @Deprecated
    public interface IRTreeTest extends ARTree.ITest<AABox> {
        
    }


}
