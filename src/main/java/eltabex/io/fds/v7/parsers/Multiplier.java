/*
 * Replicates a geometry-bearing object into transformed clones, as described by a MULT record. The
 * constructor fixes the mode: a non-zero n range gives a sequence driven by one index, and
 * otherwise the i, j and k ranges form a grid. applyTo converts the offset and scales to
 * Geometry.LU and builds one transform per index through createXform. It passes each transform to
 * append, which clones, transforms and renames the object.
 */
package eltabex.io.fds.v7.parsers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import lombok.SneakyThrows;

import org.jscience.physics.units.Unit;

import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * An object that wraps MULT and applies to generic object.
 */
public class Multiplier {
    private final String d_id;
    
    private final UnitPoint3D d_offset;
    /**
     * Index 0 is the per-step shift of an axis' lower face and index 1 that of its upper face, as
     * traced in createXform.
     */
    private final UnitDouble d_sx[], d_sy[], d_sz[];
    private final int d_i[], d_j[], d_k[], d_n[];
    
    public Multiplier (final String id, final UnitPoint3D offset,
            final UnitDouble[] sx, final UnitDouble[] sy, 
            final UnitDouble[] sz, final UnitDouble sx1,
            final UnitDouble sy1, final UnitDouble sz1,
            final int i[], final int j[], final int k[], final int n[])
    {
        d_id = id;
        
        d_offset = offset;
        d_sx = sx;
        d_sy = sy;
        d_sz = sz;
        // A non-zero single scalar overwrites both ends in the array the caller passed in, so
        // copies move without resizing on that axis.
        applySingleScalar(sx1, d_sx);
        applySingleScalar(sy1, d_sy);
        applySingleScalar(sz1, d_sz);
        
        // n = {0, 0} selects the grid; any other n selects sequential mode and drops i, j and k
        // even when they were given.
        if ((n[0] == 0 && n[1] == 0)) {
            d_i = i;
            d_j = j;
            d_k = k;
            d_n = null;
        } else {
            d_n = n;
            d_k = d_j = d_i = null;
        }
    }

    private static void applySingleScalar (final UnitDouble scalar,
            final UnitDouble[] s)
    {
        if (scalar.getValueNoUnit() != 0) {
            s[1] = scalar;
            s[0] = scalar;
        }
    }
    
    public String getID () { return d_id; }
    
    public boolean isSequential () { return (d_n != null); }
    
    /**
     * Example: i={0,2}, j={0,0}, k={1,3} gives 3*1*3 = 9 copies; sequential n={2,5} gives 4.
     */
    public int getNumCopies () {
        if (isSequential()) return count(d_n);
        else return (count(d_i) * count(d_j) * count(d_k));
    }
    
    private static int count (final int[] v) {
        // Inclusive length, clamped so that a reversed range such as {3,1} yields 0 rather than a
        // negative count.
        return Math.max(0, v[1] - v[0] + 1);
    }
    
    private double[] getScale (final UnitDouble[] scale, final Unit unit) {
        return new double[] {scale[0].getValue(unit),
                scale[1].getValue(unit)};
    }
    
    public <T extends IPyroGeomSrc> Pair<String, List<T>> applyTo (final T obj)
    {
        final IGeomNode geom = obj.getGeom();
        final String name = ((obj instanceof INamed) ? ((INamed)obj).getName()
                : "");
        final int numCopies = this.getNumCopies();
        // With no copies the name is empty and the list is the immutable empty list.
        if (numCopies == 0)
            return new Pair<String, List<T>>("", Collections.<T>emptyList());
        
        final Unit unit = Geometry.LU;
        // Bounds are read once from the original geometry, so every copy is placed against the
        // same box.
        final AABox bounds = geom.getBoundingBox(new AABox());
        final Point3d offset = d_offset.getPoint3dValue(unit);
        final double[] sx = getScale(d_sx, unit),
                sy = getScale(d_sy, unit),
                sz = getScale(d_sz, unit);
        final ArrayList<T> objs = new ArrayList<T>(numCopies);
        
        if (isSequential()) {
            for (int n = d_n[0]; n <= d_n[1]; ++n) {
                // The same index drives all three axes, so copy n moves n steps along x, y and z
                // together.
                final double dn = n; // can conv to funcs on doubles more cleanly
                final ITransform xform = createXform(bounds, offset, sx, sy, sz,
                        dn, dn, dn);
                append(objs, numCopies, obj, xform, String.format("[%d]", n));
            }
        } else {
            // In the resulting list i varies fastest and k slowest.
            for (int k = d_k[0]; k <= d_k[1]; ++k) {
                for (int j = d_j[0]; j <= d_j[1]; ++j) {
                    for (int i = d_i[0]; i <= d_i[1]; ++i) {
                        final ITransform xform = createXform(bounds, offset, 
                                sx, sy, sz, i, j, k);
                        append(objs, numCopies, obj, xform, String.format(
                                "[%d,%d,%d]", i, j, k));
                    }
                }
            }
        }
        
        return new Pair<String, List<T>>(name, objs);
    }

    /**
     * Composes a move to offset + bmin + s[0]*index, a scale, and a move by -bmin; when
     * concatenate applies its argument first, the box scales about its lower corner. Example on x:
     * width 2, sx={1,1.5}, i=2 gives scale 1 + 2*0.5/2 = 1.5, so the lower face shifts by offset.x
     * + 2 and the upper face by offset.x + 3, which is 2*sx[1].
     */
    private static ITransform createXform (final AABox bounds, 
            final Point3d offset, final double[] sx, final double[] sy,
            final double[] sz, final double i, final double j, final double k)
    {
        final Point3d bmin = bounds.getMin();
        ITransform xform = TransformUtil.translate(
                offset.x + bmin.x + sx[0]*i,
                offset.y + bmin.y + sy[0]*j,
                offset.z + bmin.z + sz[0]*k);
        final double width = bounds.getWidth(), depth = bounds.getDepth(),
                height = bounds.getHeight();
        // A zero-size axis keeps scale 1, which avoids dividing by zero.
        xform = xform.concatenate(
                TransformUtil.scale(
                        (width == 0 ? 1 : 1 + i*(sx[1] - sx[0])/width),
                        (depth == 0 ? 1 : 1 + j*(sy[1] - sy[0])/depth),
                        (height == 0 ? 1 : 1 + k*(sz[1] - sz[0])/height)));
        xform = xform.concatenate(TransformUtil.translate(
                    -bmin.x, -bmin.y, -bmin.z));
        return xform;
    }

    
    /**
     * Lets a checked exception from clone propagate without a throws clause.
     */
    @SneakyThrows
    private static <T extends IPyroGeomSrc> void append (final List<T> objs, 
            final int totalNumCopies, final T baseObj, final ITransform xform,
            final String postFix)
    {                
        final TransformInfo ti = xform.getInfo();
        @SuppressWarnings("unchecked")
        T clone = (T)baseObj.clone();
        clone.setGeom(clone.getGeom().transform(ti));
        // Suffixes like [2] or [1,0,3] are added only when more than one copy exists, and only to
        // objects that allow renaming.
        if (totalNumCopies > 1 && (clone instanceof INamed)
                && ((INamed)clone).isSetNameSupported())
        {
            final INamed namedObj = (INamed)clone;
            namedObj.setName(namedObj.getName() + postFix);
        }

        objs.add(clone);
    }
    
}
