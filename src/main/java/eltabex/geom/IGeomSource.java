/*
 * Combines the displayable-geometry and pickable contracts, and adds defaults so implementors only
 * override picking collection or proximity registration when they need to.
 */
package eltabex.geom;

import java.util.function.Consumer;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;

public interface IGeomSource extends IDisplayableGeomSrc, IPickable {
    
    default void getAll(Consumer<Object> result, IIsectFilter filt) {
        // Passes this object to the static IPickable helper along with the caller's consumer and
        // filter.
        IPickable.getAll(this, result, filt);
    }
    
    default boolean registerProximity() { return false; }

}
