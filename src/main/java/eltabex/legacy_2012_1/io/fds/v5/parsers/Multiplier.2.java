package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import lombok.SneakyThrows;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

/**
 * Applies in a transform to a prototype object to form an array of many parametrically-related objects.
 * <p>
 * Targets Eltabex 2012 format.
 */
public class Multiplier {
    /**
     * Each scale pair holds the start and end value of one dimension; index 0 steps the
     * translation, and the gap between 1 and 0 grows the size per step.
     */
    private final String d_id;
    private final UnitPoint3D d_offset;
    private final UnitDouble[] d_sx;
    private final UnitDouble[] d_sy;
    private final UnitDouble[] d_sz;
    private final int[] d_i;
    private final int[] d_j;
    private final int[] d_k;
    private final int[] d_n;

    public Multiplier(String id, UnitPoint3D offset, UnitDouble[] sx, UnitDouble[] sy, UnitDouble[] sz, UnitDouble sx1,
                      UnitDouble sy1, UnitDouble sz1, int[] i, int[] j, int[] k, int[] n) {
        d_id = id;
        d_offset = offset;
        d_sx = sx;
        d_sy = sy;
        d_sz = sz;
        // A non-zero single scalar overwrites both ends of the pair, so it wins over the array and
        // gives pure translation with no resize.
        applySingleScalar(sx1, d_sx);
        applySingleScalar(sy1, d_sy);
        applySingleScalar(sz1, d_sz);
        // Sequential mode is chosen whenever either bound of n is non-zero; i, j and k are then
        // dropped, so exactly one mode's arrays are non-null.
        if (n[0] == 0 && n[1] == 0) {
            d_i = i;
            d_j = j;
            d_k = k;
            d_n = null;
        } else {
            d_n = n;
            d_i = d_j = d_k = null;
        }
    }

    private static void applySingleScalar(UnitDouble scalar, UnitDouble[] s) {
        if (scalar.getValueNoUnit() != 0.0) {
            s[1] = scalar;
            s[0] = scalar;
        }
    }

    public String getID() {
        return d_id;
    }

    public boolean isSequential() {
        return d_n != null;
    }

    public int getNumCopies() {
        if (isSequential())
            return count(d_n);
        else
            return count(d_i) * count(d_j) * count(d_k);
    }

    private static int count(int[] v) {
        // Inclusive range size, clamped so a reversed range such as {3,1} counts as 0 copies and
        // not a negative number.
        return Math.max(0, v[1] - v[0] + 1);
    }

    private double[] getScale(UnitDouble[] scale, Unit unit) {
        return new double[] { scale[0].getValue(unit), scale[1].getValue(unit) };
    }

    public <T extends IPyroGeomSrc> Pair<String, List<T>> applyTo(T obj) {
        IGeom geom = obj.getGeom();
        String name = obj instanceof INamed ? ((INamed)obj).getName() : "";

        int numCopies = getNumCopies();
        // A range with zero copies yields an empty name and list, so the prototype produces no
        // objects at all.
        if (numCopies == 0) {
            return new Pair<String, List<T>>("", Collections.EMPTY_LIST);
        }

        Unit unit = Geometry.LU;

        AABox bounds = geom.getBoundingBox(new AABox());
        Point3d offset = d_offset.getPoint3dValue(unit);
        double[] sx = getScale(d_sx, unit);
        double[] sy = getScale(d_sy, unit);
        double[] sz = getScale(d_sz, unit);

        List<T> objs = new ArrayList<T>(numCopies);

        if (isSequential()) {
            // the same index is applied along all three axes.
            for (int n = d_n[0]; n <= d_n[1]; ++n) {
                double dn = n;
                // One index drives all three axes, so copy n moves by n times each start scale,
                // along a diagonal.
                Matrix4d xform = createXform(bounds, offset, sx, sy, sz, dn, dn, dn);
                append(objs, numCopies, obj, xform, String.format("[%d]", n));
            }
        } else {
            // each object is scaled along its three local axes.
            for (int k = d_k[0]; k <= d_k[1]; ++k)
                for (int j = d_j[0]; j <= d_j[1]; ++j)
                    for (int i = d_i[0]; i <= d_i[1]; ++i) {
                        Matrix4d xform = createXform(bounds, offset, sx, sy, sz, i, j, k);
                        append(objs, numCopies, obj, xform, String.format("[%d,%d,%d]", i, j, k));
                    }
        }

        return new Pair<String, List<T>>(name, objs);
    }

    /**
     * Built as translate(target) * scale * translate(-min), so points scale about the box minimum
     * and then land at offset + min + start*index. With sx = {2,3}, width 1 and i = 2, x shifts by
     * 4 and stretches by 1 + 2*(3-2)/1 = 3.
     */
    private static Matrix4d createXform(AABox bounds, Point3d offset, double[] sx, double[] sy, double sz[], double i,
                                        double j, double k) {
        Point3d bmin = bounds.getMin();
        Matrix4d xform = Util.translateMat(offset.x + bmin.x + sx[0] * i,
                                           offset.y + bmin.y + sy[0] * j,
                                           offset.z + bmin.z + sz[0] * k);
        // Divides by the box size; a flat box with a resize on that axis gives an infinite or NaN
        // factor.
        xform.mul(Util.scaleMat(1 + i * (sx[1] - sx[0]) / bounds.getWidth(),
                                1 + j * (sy[1] - sy[0]) / bounds.getDepth(),
                                1 + k * (sz[1] - sz[0]) / bounds.getHeight()));
        xform.mul(Util.translateMat(-bmin.x, -bmin.y, -bmin.z));
        return xform;
    }

    @SneakyThrows
    private static <T extends IPyroGeomSrc> void append(List<T> objs, int totalNumCopies, T baseObj, Matrix4d xform,
                                                        String postFix) {
        T clone = (T)baseObj.clone();
        clone.setGeom(clone.getGeom().transform(xform, IGeom.XformOp.RETAINED), true);
        // Suffixes are added only when more than one copy exists, so a single copy keeps the
        // prototype's name.
        if (totalNumCopies > 1 && clone instanceof INamed) {
            INamed namedObj = (INamed)clone;
            namedObj.setName(namedObj.getName() + postFix);
        }
        objs.add(clone);
    }
}
