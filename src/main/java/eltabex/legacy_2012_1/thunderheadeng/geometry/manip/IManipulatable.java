/*
 * Supplies the handles through which an object can be manipulated by dragging.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.manip;

import java.util.Collection;

public interface IManipulatable
{
    public Collection<? extends IHandle> generateManipHandles();
}
