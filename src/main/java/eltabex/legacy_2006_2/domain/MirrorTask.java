package eltabex.legacy_2006_2.domain;

import java.util.Collection;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * This task mirrors objects across the x-, y- and z-planes at the given
 * reflecting distances.  A <code>null</code> distance means that
 * dimension is not mirrored.
 */
public class MirrorTask
    extends TransformTask
{
    /**
     * The reflecting distance, and whether or not to mirror along the x-plane.
     */
    private final UnitDouble d_x;

    /**
     * The reflecting distance, and whether or not to mirror along the y-plane.
     */
    private final UnitDouble d_y;

    /**
     * The reflecting distance, and whether or not to mirror along the z-plane.
     */
    private final UnitDouble d_z;

    /**
     * Constructor.
     *
     * @param mediator The mediator into which this object will be placed.
     * @param objects The objects that will be transformed.
     * @param mode The style of copy operation to be performed.
     * @param n The total number of copies of objects to be rendered, including
     *   the source objects.
     * @param xPlane The x-plane reflecting distance, or <code>null</code> if
     *   this dimension is not to be mirrored.
     * @param yPlane The y-plane reflecting distance, or <code>null</code> if
     *   this dimension is not to be mirrored.
     * @param zPlane The z-plane reflecting distance, or <code>null</code> if
     *   this dimension is not to be mirrored.
     */
    public MirrorTask(PyroMod mediator,
                      Collection<? extends FDSObject> objects,
                      int mode,
                      int n,
                      UnitDouble xPlane,
                      UnitDouble yPlane,
                      UnitDouble zPlane)
    {
        // The superclass receives the copy mode and n, the total number of renders including the
        // source objects.
        super(mediator,
              objects,
              mode,
              n);

        // A null plane is not mirrored.
        d_x = (xPlane != null
               ? (UnitDouble)xPlane.clone()
               : null);
        // Each plane is cloned so that later changes to the caller's UnitDouble cannot change the
        // mirror distance.
        d_y = (yPlane != null
               ? (UnitDouble)yPlane.clone()
               : null);
        d_z = (zPlane != null
               ? (UnitDouble)zPlane.clone()
               : null);
    }

    /**
     * This returns null for every iteration, so taskTransformObject always receives a null xform.
     */
    protected Object getXFormForIteration(final int i)
    {
        // No per-iteration transform is needed; the planes are fixed.
        return
            null;
    }

    /**
     * Each non-null plane adds one mirror step, applied in x, then y, then z order; if all three
     * planes are null, the composite is empty and does nothing.
     */
    protected Task taskTransformObject(FDSObject o,
                                       Object xform)
    {
        assert xform == null;

        CompositeTask<PyroMod> task =
            new CompositeTask<>(getDomains());

        // Axes: 0 = x, 1 = y, 2 = z.
        if (d_x != null)
        {
            task.addTask(o.taskMirrorObject(
                             FDSObject.X_PLANE,
                             d_x));
        }

        if (d_y != null)
        {
            task.addTask(o.taskMirrorObject(
                             FDSObject.Y_PLANE,
                             d_y));
        }

        if (d_z != null)
        {
            task.addTask(o.taskMirrorObject(
                             FDSObject.Z_PLANE,
                             d_z));
        }

        return task;
    }
}
