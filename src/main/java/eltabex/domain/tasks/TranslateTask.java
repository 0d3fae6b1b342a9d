/*
 * A translation whose transform for iteration i moves objects by i times a fixed offset. The
 * offset is converted to Geometry.LU units once, in the constructor.
 */
package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitPoint3D;

public class TranslateTask extends TransformTask {
    private final Point3d d_offset;

    public TranslateTask(PyroMod mediator, Collection<? extends IPyroObject> objects, int n, UnitPoint3D offset) {
        super(mediator, objects, n);
        d_offset = offset.getPoint3dValue(Geometry.LU);
    }

    @Override
    public ITransform getXFormForIteration(int i) {
        // Scaling a copy leaves the stored offset untouched. For example, an offset of (2,0,1) at
        // iteration 3 becomes a translation of (6,0,3).
        Point3d offset = new Point3d(d_offset);
        offset.scale(i);
        return TransformUtil.translate(offset.x, offset.y, offset.z);
    }
}
