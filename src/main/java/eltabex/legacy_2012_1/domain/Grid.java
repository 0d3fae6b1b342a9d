/*
 * Models an axis-aligned box divided into cells along x, y and z, and stores the division as
 * arrays of cell widths between a min and a max corner. Line positions are derived on demand by
 * adding up the widths from the min corner. GridGeom is the geometric snapshot of a grid: the
 * scene transforms it, and its manipulation handles snap dragged box faces onto existing or
 * extended grid lines. Setters change shared state and then call changedEvt. Undoable edits go
 * through ImprintGridTask and RefineGridTask, which copy the target into a holder grid when they
 * are built, so undo restores the state from task creation.
 */
package eltabex.legacy_2012_1.domain;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.TexOrigin;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.geom.TexCoordGenerator;
import eltabex.legacy_2012_1.geom.Util;
import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IManipulatable;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IDOF;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPointOptimizer;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPrimitive;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.ITexCoordGenerator;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IBoxCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.AOneTimeTask;
import eltabex.legacy_2012_1.thunderheadeng.util.EmptyTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class Grid extends NamedPyroObject implements IPyroGeomSrc
{

    static final long serialVersionUID = 0x1L;
    /**
     * Indices for the six box faces, ordered as the min face then the max face of each axis.
     */
    public static final int FACE_MIN_X = 0;
    public static final int FACE_MAX_X = 1;
    public static final int FACE_MIN_Y = 2;
    public static final int FACE_MAX_Y = 3;
    public static final int FACE_MIN_Z = 4;
    public static final int FACE_MAX_Z = 5;
    private UnitPoint3D d_minPoint;
    private UnitPoint3D d_maxPoint;
    /**
     * Cell widths, not line positions: n entries describe n cells and n + 1 lines along the axis.
     */
    private UnitDouble d_x[];
    private UnitDouble d_y[];
    private UnitDouble d_z[];
    /**
     * Cleared after deserialization.
     */
    private List<Vent> d_attachedVents;
    private String d_fyi;
    /**
     * May be null; equals treats two null colors as equal.
     */
    private Color d_color;
    private boolean d_syncTimeStep;
    private boolean d_visible;
    private boolean d_evacuation;
    private boolean d_evacHumans;
    private UnitDouble d_evacZOffset;

    public Grid(String camName)
    {
        // Default box is 10 x 10 x 3 m from Geometry.UP3D_ZERO with 20 x 20 x 6 cells, which gives
        // 0.5 m cubes when that corner is the origin.
        this(camName, Geometry.UP3D_ZERO, new UnitPoint3D(10D, 10D, 3D, SI.METER), 20, 20, 6);
    }

    public Grid(String name, UnitPoint3D minPoint, UnitPoint3D maxPoint, int xCellCnt, int yCellCnt, 
            int zCellCnt)
    {
        // Splits each axis extent into equal widths, converted to meters by makeUniformDivisions.
        this(name, minPoint, maxPoint, makeUniformDivisions(xCellCnt, minPoint.xu(), maxPoint.xu()), makeUniformDivisions(yCellCnt, minPoint.yu(), maxPoint.yu()), makeUniformDivisions(zCellCnt, minPoint.zu(), maxPoint.zu()));
    }

    public Grid(String name, GridGeom geom)
    {
        this(name, geom.min, geom.max, geom.dx, geom.dy, geom.dz);
    }

    public Grid(String camName, UnitPoint3D minPoint, UnitPoint3D maxPoint, UnitDouble xCellWidths[], 
            UnitDouble yCellWidths[], UnitDouble zCellWidths[])
    {
        // Defaults are set before setGeom, so the changedEvt it fires sees a fully initialized
        // object.
        d_syncTimeStep = true;
        d_visible = true;
        d_evacuation = false;
        d_evacHumans = false;
        d_evacZOffset = new UnitDouble(1.0D, SI.METER);
        setName(camName);
        // The width arrays are stored as given, not copied, so later changes by the caller show
        // through.
        setGeom(minPoint, maxPoint, xCellWidths, yCellWidths, zCellWidths);
    }

    private void setGeom(UnitPoint3D minPoint, UnitPoint3D maxPoint, UnitDouble xCellWidths[], 
            UnitDouble yCellWidths[], UnitDouble zCellWidths[])
    {
        d_minPoint = minPoint;
        d_maxPoint = maxPoint;
        d_x = xCellWidths;
        d_y = yCellWidths;
        d_z = zCellWidths;
        changedEvt();
    }

    /**
     * Fills in fields that older saved files lack; version checks only happen when the stream is
     * an EltaBexObjectInputStream.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        // Files older than version 29 carry no visibility flag, so grids read from them start
        // visible.
        if(stream instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream)stream).getVersion() < 29)
            d_visible = true;
        // Files older than version 30 carry no evacuation settings, so the constructor defaults
        // are restored, including the 1 m offset.
        if(stream instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream)stream).getVersion() < 30)
        {
            d_evacuation = false;
            d_evacHumans = false;
            d_evacZOffset = new UnitDouble(1.0D, SI.METER);
        }
        d_attachedVents = null;
    }

    /**
     * Immutable value form of a grid geometry that the scene can transform, bound and manipulate.
     * It produces no primitives, refuses explosion and box intersection, and reports no pick
     * points.
     */
    public static class GridGeom
        implements IGeom, IManipulatable
    {

        private static final long serialVersionUID = -5591498286009750252L;
        private final UnitPoint3D min;
        private final UnitPoint3D max;
        private final UnitDouble dx[];
        private final UnitDouble dy[];
        private final UnitDouble dz[];

        public Object fromLegacy(LegacyDictionary_2012_1 state)
        {
            assert false;
            return null;
        }

        public IGeom optimize(IPointOptimizer optimizer)
        {
            return this;
        }

        public int getNumPrims(int optimizeMode)
        {
            return 0;
        }

        public boolean isAxisAlignedBlock(Matrix4d parentXform)
        {
            return true;
        }

        /**
         * Moves both corners and rectifies them into the new corners, then remaps each axis's
         * widths onto the axis it lands on. For example, a 90 degree turn about z sends the x
         * widths to the y slot.
         */
        public IGeom transform(Matrix4d xform, XformOp op)
        {
            UnitPoint3D p1 = Geometry.xform(xform, min);
            UnitPoint3D p2 = Geometry.xform(xform, max);
            UnitPoint3D rect[] = eltabex.legacy_2012_1.thunderheadeng.units.GeomUtil.rectify(p1, p2);
            p1 = rect[0];
            p2 = rect[1];
            int swizzle[] = getSwizzle(xform);
            UnitDouble result[][] = new UnitDouble[3][];
            result[swizzle[0]] = new UnitDouble[dx.length];
            result[swizzle[1]] = new UnitDouble[dy.length];
            result[swizzle[2]] = new UnitDouble[dz.length];
            xform(xform, dx, 0, swizzle, result);
            xform(xform, dy, 1, swizzle, result);
            xform(xform, dz, 2, swizzle, result);
            return new GridGeom(p1, p2, result[0], result[1], result[2]);
        }

        /**
         * Puts each width into component pos of a vector and transforms it as a direction, so
         * vecmath ignores the matrix translation. It then reads the component on the target axis
         * and converts it back to the width's own unit. A negative result means the axis was
         * mirrored: the widths are written in reverse order and made positive. For example,
         * mirroring x turns [1, 2, 3] into -1, -2, -3, which land at indices 2, 1, 0 and give [3,
         * 2, 1].
         */
        private void xform(Matrix4d xform, UnitDouble arr[], int pos, int swizzle[], UnitDouble result[][])
        {
            Unit u = Geometry.LU;
            double data[] = {
                0.0D, 0.0D, 0.0D
            };
            double data2[] = new double[3];
            Vector3d tempvec = new Vector3d();
            UnitDouble resultArr[] = result[swizzle[pos]];
            for(int m = 0; m < arr.length; m++)
            {
                data[pos] = arr[m].getValue(u);
                tempvec.set(data);
                xform.transform(tempvec);
                tempvec.get(data2);
                Unit unit = arr[m].getUnit();
                double newval = u.getConverterTo(unit).convert(data2[swizzle[pos]]);
                int rm = m;
                if(newval < 0.0D)
                {
                    rm = (resultArr.length - m) - 1;
                    newval = -newval;
                }
                resultArr[rm] = new UnitDouble(newval, unit);
            }

        }

        /**
         * Finds which output axis each unit axis maps to by testing which component of the
         * normalized image has an absolute value within 1e-6 of 1. Anything that fails the x and y
         * tests is taken as z. The assert requires a true permutation, which only 90 degree style
         * rotations and mirrors produce.
         */
        private int[] getSwizzle(Matrix4d xform)
        {
            Vector3d x = new Vector3d(1.0D, 0.0D, 0.0D);
            Vector3d y = new Vector3d(0.0D, 1.0D, 0.0D);
            Vector3d z = new Vector3d(0.0D, 0.0D, 1.0D);
            xform.transform(x);
            xform.transform(y);
            xform.transform(z);
            x.normalize();
            y.normalize();
            z.normalize();
            int sx;
            if(theUtil.eq(Math.abs(x.x), 1.0D, 1E-006D))
                sx = 0;
            else
            if(theUtil.eq(Math.abs(x.y), 1.0D, 1E-006D))
                sx = 1;
            else
                sx = 2;
            int sy;
            if(theUtil.eq(Math.abs(y.x), 1.0D, 1E-006D))
                sy = 0;
            else
            if(theUtil.eq(Math.abs(y.y), 1.0D, 1E-006D))
                sy = 1;
            else
                sy = 2;
            int sz;
            if(theUtil.eq(Math.abs(z.x), 1.0D, 1E-006D))
                sz = 0;
            else
            if(theUtil.eq(Math.abs(z.y), 1.0D, 1E-006D))
                sz = 1;
            else
                sz = 2;
            assert sx != sy && sx != sz && sy != sz;
            return (new int[] {
                sx, sy, sz
            });
        }

        public boolean canExplode()
        {
            return false;
        }

        public Collection<IGeom> explode(Collection<IGeom> gathered)
        {
            return gathered;
        }

        public boolean isShell()
        {
            return Boolean.FALSE;
        }

        public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object projData, Point3d camPos, Point3d rayOrigin, Vector3d rayDirN, ITest<AABox> test)
        {
        }

        public boolean intersectsBox(Object projData, IIsectFilter filter, ConvexHull box)
        {
            return false;
        }

        public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
        {
        }

        public void getAll(IResult<? super IPrimitive> result)
        {
        }

        public IDOF getDOF()
        {
            return IDOF.ALIGNED;
        }

        /**
         * Adds both corners, in Geometry.LU, to the box passed in and returns that same box.
         */
        public AABox getBoundingBox(AABox bni)
        {
            min.add(bni, Geometry.LU);
            max.add(bni, Geometry.LU);
            return bni;
        }

        public GridGeom(UnitPoint3D p1, UnitPoint3D p2, UnitDouble x[], UnitDouble y[], UnitDouble z[])
        {
            min = p1;
            max = p2;
            dx = x;
            dy = y;
            dz = z;
        }

        /**
         * Reuses the plain box handles for the grid's extent and wraps each one, so a drag edits a
         * box that is then converted back into a grid.
         */
        public Collection<? extends IHandle> generateManipHandles()
        {
            AABoxGeom bg = new AABoxGeom(min.getPoint3dValue(Geometry.LU), max.getPoint3dValue(Geometry.LU), 0);
            Collection bgHandles = bg.generateManipHandles();
            List handles = new ArrayList(bgHandles.size());
            for(Iterator iterator = bgHandles.iterator(); iterator.hasNext();)
            {
                IHandle handle = (IHandle)iterator.next();
                handles.add(new Handle(this, handle));
            }

            return handles;
        }

        /**
         * Wraps a box handle. begin must run before modify or end, because converting box edits
         * back into a grid snaps them against the absolute line positions that begin computes into
         * d_x, d_y and d_z.
         */
        private static class Handle
            implements IHandle
        {

            private final GridGeom geom;
            private final IHandle handle;
            private double d_x[];
            private double d_y[];
            private double d_z[];

            public boolean equals(Object obj)
            {
                // Two wrappers are equal when they wrap equal box handles, whatever grid they came
                // from.
                return obj == this || (obj instanceof Handle) && ((Handle)obj).handle.equals(handle);
            }

            /**
             * Any failure in finishing or converting, such as a box collapsed to zero cells,
             * yields null instead of an exception. The position arrays are dropped afterwards, so
             * a new begin is needed.
             */
            public Object end()
            {
                Object result = null;
                try
                {
                    result = convert(handle.end());
                }
                catch(Exception exception) { }
                d_z = null;
                d_y = null;
                d_x = null;
                return result;
            }

            public Object modify(Point3d newLoc)
                throws Exception
            {
                Object mod = handle.modify(newLoc);
                return convert(mod);
            }

            /**
             * Returns null for anything other than an AABoxGeom. Otherwise it snaps each of the
             * six box faces to a line and rebuilds the corners in Geometry.LU. Each axis's widths
             * are cut or padded between the two snapped line indices.
             */
            private GridGeom convert(Object mod)
                throws Exception
            {
                if(!(mod instanceof AABoxGeom))
                    return null;
                AABoxGeom bg = (AABoxGeom)mod;
                Pair minx = snapCoordinate(d_x, bg.min.x);
                Pair maxx = snapCoordinate(d_x, bg.max.x);
                Pair miny = snapCoordinate(d_y, bg.min.y);
                Pair maxy = snapCoordinate(d_y, bg.max.y);
                Pair minz = snapCoordinate(d_z, bg.min.z);
                Pair maxz = snapCoordinate(d_z, bg.max.z);
                return new GridGeom(new UnitPoint3D(((Double)minx.v1).doubleValue(), ((Double)miny.v1).doubleValue(), ((Double)minz.v1).doubleValue(), Geometry.LU), new UnitPoint3D(((Double)maxx.v1).doubleValue(), ((Double)maxy.v1).doubleValue(), ((Double)maxz.v1).doubleValue(), Geometry.LU), trimDivs(geom.dx, ((Integer)minx.v2).intValue(), ((Integer)maxx.v2).intValue()), trimDivs(geom.dy, ((Integer)miny.v2).intValue(), ((Integer)maxy.v2).intValue()), trimDivs(geom.dz, ((Integer)minz.v2).intValue(), ((Integer)maxz.v2).intValue()));
            }

            /**
             * divs are ascending line positions. The result pairs the snapped coordinate with its
             * line index, which can fall below 0 or past the last line when the face leaves the
             * grid. With lines [0, 1, 2]: -2.4 snaps to (-2.0, -2), 3.6 snaps to (4.0, 4), and 1.5
             * snaps to (2.0, 2), because ties go to the upper line.
             */
            private Pair<Double, Integer> snapCoordinate(double divs[], double val)
            {
                // With fewer than two lines there is no spacing to extend, so the value is kept
                // unsnapped at index 0.
                if(divs.length < 2)
                    return new Pair(Double.valueOf(val), Integer.valueOf(0));
                int pos = Arrays.binarySearch(divs, val);
                if(pos >= 0)
                    return new Pair(Double.valueOf(val), Integer.valueOf(pos));
                int insertPos = -pos - 1;
                if(insertPos == 0)
                {
                    // Below the first line, the first cell's spacing is repeated outward; count is
                    // negative or zero.
                    double dv = divs[1] - divs[0];
                    int count = (int)Math.round((val - divs[0]) / dv);
                    return new Pair(Double.valueOf(divs[0] + dv * (double)count), Integer.valueOf(count));
                }
                if(insertPos == divs.length)
                {
                    // Above the last line, the last cell's spacing is repeated, and the index
                    // keeps counting past the final line.
                    double dv = divs[divs.length - 1] - divs[divs.length - 2];
                    int count = (int)Math.round((val - divs[divs.length - 1]) / dv);
                    return new Pair(Double.valueOf(divs[divs.length - 1] + dv * (double)count), Integer.valueOf((count + divs.length) - 1));
                }
                double v1 = divs[insertPos - 1];
                double v2 = divs[insertPos];
                return val - v1 >= v2 - val ? new Pair(Double.valueOf(v2), Integer.valueOf(insertPos)) : new Pair(Double.valueOf(v1), Integer.valueOf(insertPos - 1));
            }

            /**
             * Turns the line indices min and max into the widths of the cells between them.
             * Out-of-range cells repeat the first or last width. For example, widths [a, b] with
             * min -2 and max 4 give [a, a, a, b, b, b], which is six cells for lines -2 through 4.
             */
            private static UnitDouble[] trimDivs(UnitDouble divs[], int min, int max)
                throws Exception
            {
                if(divs.length == 0)
                    return divs;
                // max becomes the last cell index; an empty range, where both faces snapped to the
                // same line, throws.
                if(--max < min)
                    throw new Exception();
                List newDivs = new ArrayList();
                if(min < 0)
                {
                    int num = Math.abs(min);
                    for(int m = 0; m < num; m++)
                        newDivs.add(divs[0]);

                    min = 0;
                }
                for(int m = min; m <= Math.min(divs.length - 1, max); m++)
                    newDivs.add(divs[m]);

                if(max >= divs.length)
                {
                    int num = Math.abs((max + 1) - divs.length);
                    for(int m = 0; m < num; m++)
                        newDivs.add(divs[divs.length - 1]);

                }
                return (UnitDouble[])newDivs.toArray(new UnitDouble[newDivs.size()]);
            }

            public IGeom getGeom()
            {
                return handle.getGeom();
            }

            public IIsectFilter getPickFilter()
            {
                return handle.getPickFilter();
            }

            public ISnapConstraint getConstraint(Point3d handleLoc)
            {
                return handle.getConstraint(handleLoc);
            }

            public void begin(Point3d handleLoc, ISnapConstraint constraint)
            {
                handle.begin(handleLoc, constraint);
                // Positions are taken in Geometry.LU, which matches the box handle coordinates
                // that snapCoordinate compares them against.
                d_x = Grid.convertDivisionsToDoublePositions(geom.min.xu(), geom.max.xu(), geom.dx);
                d_y = Grid.convertDivisionsToDoublePositions(geom.min.yu(), geom.max.yu(), geom.dy);
                d_z = Grid.convertDivisionsToDoublePositions(geom.min.zu(), geom.max.zu(), geom.dz);
            }

            public Handle(GridGeom originalGeom, IHandle handle)
            {
                geom = originalGeom;
                this.handle = handle;
            }
        }

    }


    public IGeom getGeom()
    {
        // Shares the live width arrays with the snapshot rather than copying them.
        return new GridGeom(d_minPoint, d_maxPoint, d_x, d_y, d_z);
    }

    /**
     * Only a GridGeom result is applied; any other geometry returned by Geometry.finalize is
     * ignored.
     */
    public void setGeom(IGeom nugeom, boolean clone)
    {
        nugeom = Geometry.finalize(nugeom, clone);
        if(nugeom instanceof GridGeom)
        {
            GridGeom gg = (GridGeom)nugeom;
            setGeom(gg.min, gg.max, gg.dx, gg.dy, gg.dz);
        }
    }

    public DisplayGeom getDisplayGeom(IDisplayProps props)
    {
        Surface surf = null;
        // Outside a domain there is no default surface, so the face is drawn with a null surface.
        if(getDomain() != null)
            surf = getDomain().getSimParams().getMisc().getSurfDefault();
        IGeom geom = getGeom();
        ITexCoordGenerator texGen = new TexCoordGenerator(geom, TexOrigin.DEF_WORLD);
        return new DisplayGeom(geom, texGen, new IPrimProps.Face(getColor(), surf, true));
    }

    public boolean isVisible()
    {
        return d_visible;
    }

    public void setVisible(boolean visible)
    {
        if(d_visible != visible)
        {
            d_visible = visible;
            // Sends the visibility event, not the plain change event, and only when the flag
            // actually flips.
            changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
        }
    }

    public TexOrigin getTextureOrigin()
    {
        return TexOrigin.DEF_WORLD;
    }

    /**
     * Given a non-Grid this returns the shared empty task. Given a Grid it imprints directly, with
     * none of the undo snapshot that taskImprint(Grid) takes; callers whose static type is Grid
     * get that other overload.
     */
    public Task taskImprint(Object baseObject)
    {
        if(!(baseObject instanceof Grid))
            return EmptyTask.INSTANCE;
        final Grid grid = (Grid)baseObject;
        return new AOneTimeTask() {

            public void run()
            {
                imprint(grid);
            }
        };
    }

    public String getFYI()
    {
        // Never returns null; an unset note reads as an empty string.
        return d_fyi != null ? d_fyi : "";
    }

    public void setFYI(String id)
    {
        d_fyi = id;
        changedEvt();
    }

    public UnitDouble getVolume()
    {
        return Util.calcVolume(d_minPoint, d_maxPoint);
    }

    public boolean syncTimeStep()
    {
        return d_syncTimeStep;
    }

    public void setSyncTimeStep(boolean sync)
    {
        d_syncTimeStep = sync;
        changedEvt();
    }

    public void setColor(Color c)
    {
        d_color = c;
        changedEvt();
    }

    public Color getColor()
    {
        return d_color;
    }

    public void setEvacuation(boolean flag)
    {
        if(d_evacuation != flag)
        {
            d_evacuation = flag;
            changedEvt();
        }
    }

    public boolean getEvacuation()
    {
        return d_evacuation;
    }

    public void setEvacHumans(boolean flag)
    {
        if(d_evacHumans != flag)
        {
            d_evacHumans = flag;
            changedEvt();
        }
    }

    public boolean getEvacHumans()
    {
        return d_evacHumans;
    }

    public void setEvacZOffset(UnitDouble ud)
    {
        // Compares by reference, so passing a different object with an equal value still fires a
        // change.
        if(d_evacZOffset != ud)
        {
            d_evacZOffset = ud;
            changedEvt();
        }
    }

    public UnitDouble getEvacZOffset()
    {
        return d_evacZOffset;
    }

    /**
     * Returns the smallest width, each read in its own unit; an empty array gives
     * Double.MAX_VALUE.
     */
    private double getMinSpace(UnitDouble vals[])
    {
        double min = 1.7976931348623157E+308D;
        for(int i = 0; i < vals.length; i++)
            min = Math.min(min, vals[i].getValue(vals[i].getUnit()));

        return min;
    }

    public Object clone()
    {
        // imprint gives the clone fresh width arrays, so refining one grid leaves the other alone.
        Grid clone = (Grid)super.clone();
        clone.imprint(this);
        return clone;
    }

    public Task taskRefine(double factor)
    {
        return new RefineGridTask(this, factor);
    }

    /**
     * Rebuilds every axis with uniform widths across its extent, so any uneven spacing is lost.
     */
    private void coarsen(double factor)
    {
        int minDivsOnAxis = 3;
        // With 20 cells and factor 0.5 this gives 10 cells. The floor of 3 keeps 4 cells at factor
        // 0.1 from dropping below 3, and an axis already under 3 cells keeps its count.
        d_x = makeUniformDivisions(getRefinedDivisionsN(getXDivisions().length, 3, factor), getMinPoint().xu(), getMaxPoint().xu());
        d_y = makeUniformDivisions(getRefinedDivisionsN(getYDivisions().length, 3, factor), getMinPoint().yu(), getMaxPoint().yu());
        d_z = makeUniformDivisions(getRefinedDivisionsN(getZDivisions().length, 3, factor), getMinPoint().zu(), getMaxPoint().zu());
        changedEvt();
    }

    /**
     * Splits every cell into cellsPerDiv equal parts, which keeps uneven spacing: [2 m, 4 m] with
     * 2 becomes [1, 1, 2, 2] m.
     */
    private void refine(int cellsPerDiv)
    {
        d_x = getRefinedDivisions(getXDivisions(), cellsPerDiv);
        d_y = getRefinedDivisions(getYDivisions(), cellsPerDiv);
        d_z = getRefinedDivisions(getZDivisions(), cellsPerDiv);
        changedEvt();
    }

    private static UnitDouble[] getRefinedDivisions(UnitDouble divs[], int cellsPerDiv)
    {
        assert 0 < cellsPerDiv;
        UnitDouble refined[] = new UnitDouble[divs.length * cellsPerDiv];
        for(int i = 0; i < divs.length; i++)
        {
            UnitDouble div = divs[i];
            UnitDouble refDiv = new UnitDouble(div.getValueNoUnit() / (double)cellsPerDiv, div.getUnit());
            int insertAt = i * cellsPerDiv;
            // The same UnitDouble object fills all cellsPerDiv slots of the original cell.
            Arrays.fill(refined, insertAt, insertAt + cellsPerDiv, refDiv);
        }

        return refined;
    }

    private int getRefinedDivisionsN(int origDivs, int minDivs, double factor)
    {
        // The floor is the smaller of minDivs and the current count, so coarsening never adds
        // cells to a small axis.
        minDivs = Math.min(origDivs, minDivs);
        return (int)Math.round(Math.max(minDivs, (double)origDivs * factor));
    }

    public Task taskImprint(final Grid g)
    {
        return new ImprintGridTask(this, g);
    }

    /**
     * Copies geometry, name, note, color and simulation flags from g, but not visibility. Updates
     * are paused so the field changes end in the single changedEvt at the end. g must be a
     * different grid.
     */
    public void imprint(Grid g)
    {
        assert this != g;
        pauseUpdates(false);
        d_fyi = g.d_fyi;
        setName(g.getName());
        d_minPoint = g.d_minPoint;
        d_maxPoint = g.d_maxPoint;
        // Width arrays are copied element by element, so the two grids never share an array,
        // though the UnitDouble objects themselves are shared.
        d_x = new UnitDouble[g.d_x.length];
        for(int m = 0; m < g.d_x.length; m++)
            d_x[m] = g.d_x[m];

        d_y = new UnitDouble[g.d_y.length];
        for(int m = 0; m < g.d_y.length; m++)
            d_y[m] = g.d_y[m];

        d_z = new UnitDouble[g.d_z.length];
        for(int m = 0; m < g.d_z.length; m++)
            d_z[m] = g.d_z[m];

        d_color = g.d_color;
        d_syncTimeStep = g.d_syncTimeStep;
        d_evacuation = g.d_evacuation;
        d_evacHumans = g.d_evacHumans;
        d_evacZOffset = g.d_evacZOffset;
        resumeUpdates();
        changedEvt();
    }

    /**
     * Compares the widths of each axis in order, then name, color, the time-step flag and the
     * corners. The note, visibility and evacuation settings are ignored.
     */
    public boolean equals(Object o)
    {
        if(!(o instanceof Grid))
            return false;
        Grid g = (Grid)o;
        if(d_x.length != g.d_x.length || d_y.length != g.d_y.length || d_z.length != g.d_z.length)
            return false;
        for(int m = 0; m < d_x.length; m++)
            if(!d_x[m].equals(g.d_x[m]))
                return false;

        for(int m = 0; m < d_y.length; m++)
            if(!d_y[m].equals(g.d_y[m]))
                return false;

        for(int m = 0; m < d_z.length; m++)
            if(!d_z[m].equals(g.d_z[m]))
                return false;

        return getName().equals(g.getName()) && (d_color != null ? d_color.equals(g.d_color) : g.d_color == null) && d_syncTimeStep == g.d_syncTimeStep && (d_minPoint != null ? d_minPoint.equals(g.d_minPoint) : g.d_minPoint == null) && (d_maxPoint != null ? d_maxPoint.equals(g.d_maxPoint) : g.d_maxPoint == null);
    }

    /**
     * Width is (max - min) / numDivs in meters, so 10 m with 20 divisions gives 0.5 m each. A
     * count of zero yields an empty array and a negative count throws. One UnitDouble object fills
     * every slot.
     */
    public static UnitDouble[] makeUniformDivisions(int numDivs, UnitDouble min, UnitDouble max)
    {
        UnitDouble divs[] = new UnitDouble[numDivs];
        Unit u = SI.METER;
        double width = (max.getValue(u) - min.getValue(u)) / (double)numDivs;
        Arrays.fill(divs, new UnitDouble(width, u));
        return divs;
    }

    public UnitPoint3D getMinPoint()
    {
        return d_minPoint;
    }

    public UnitPoint3D getMaxPoint()
    {
        return d_maxPoint;
    }

    public UnitDouble[] getXDivisions()
    {
        return d_x;
    }

    public UnitDouble[] getYDivisions()
    {
        return d_y;
    }

    public UnitDouble[] getZDivisions()
    {
        return d_z;
    }

    /**
     * Adds the widths up from minPos, so min 0 with widths [1, 2] gives lines [0, 1, 3]. The last
     * line comes from the sum, not from maxPos.
     */
    private static UnitDouble[] convertDivisionsToPositions(UnitDouble minPos, UnitDouble maxPos, UnitDouble divisions[])
    {
        UnitDouble positions[] = new UnitDouble[divisions.length + 1];
        positions[0] = minPos;
        for(int i = 1; i < positions.length; i++)
        {
            positions[i] = positions[i - 1];
            positions[i] = positions[i].add(divisions[i - 1]);
        }

        return positions;
    }

    /**
     * Same running sum as convertDivisionsToPositions but as plain doubles in Geometry.LU, which
     * the handle snapping searches with binarySearch.
     */
    private static double[] convertDivisionsToDoublePositions(UnitDouble minPos, UnitDouble maxPos, UnitDouble divisions[])
    {
        double positions[] = new double[divisions.length + 1];
        positions[0] = minPos.getValue(Geometry.LU);
        for(int i = 1; i < positions.length; i++)
        {
            positions[i] = positions[i - 1];
            positions[i] += divisions[i - 1].getValue(Geometry.LU);
        }

        return positions;
    }

    public UnitDouble[] getLinePositions(int axis)
    {
        // 0 selects x, 1 selects y, and any other value falls through to z.
        switch(axis)
        {
        case 0:
            return getXLinePositions();

        case 1:
            return getYLinePositions();
        }
        return getZLinePositions();
    }

    public UnitDouble[] getXLinePositions()
    {
        return convertDivisionsToPositions(d_minPoint.xu(), d_maxPoint.xu(), d_x);
    }

    public UnitDouble[] getYLinePositions()
    {
        return convertDivisionsToPositions(d_minPoint.yu(), d_maxPoint.yu(), d_y);
    }

    public UnitDouble[] getZLinePositions()
    {
        return convertDivisionsToPositions(d_minPoint.zu(), d_maxPoint.zu(), d_z);
    }

    public String getUniqueID()
    {
        // The name is also the identity, so two grids with the same name share an ID.
        return getName();
    }

    /**
     * Undoable replacement of a grid's settings. The holder captures the target at construction,
     * so undo returns to that state even if run comes much later.
     */
    private static class ImprintGridTask
        implements Task
    {

        private final Grid d_target;
        private final Grid d_holder;
        private final Grid d_newData;

        public ImprintGridTask(Grid target, Grid newData)
        {
            d_target = target;
            d_newData = newData;
            d_holder = new Grid(target.getName());
            d_holder.imprint(target);
        }

        public boolean canUndo()
        {
            return true;
        }

        public void undo()
        {
            d_target.imprint(d_holder);
        }

        public int getEst()
        {
            return 0;
        }

        public void run()
        {
            d_target.imprint(d_newData);
        }
    }

    /**
     * Undoable change of resolution. The constructor snapshots the target into a holder grid that
     * undo imprints back.
     */
    private static class RefineGridTask
        implements Task
    {

        private final Grid d_target;
        private final Grid d_holder;
        private final double d_factor;

        public RefineGridTask(Grid target, double factor)
        {
            d_target = target;
            d_factor = factor;
            d_holder = new Grid(target.getName());
            d_holder.imprint(target);
        }

        public boolean canUndo()
        {
            return true;
        }

        public void undo()
        {
            d_target.imprint(d_holder);
        }

        public int getEst()
        {
            return 0;
        }

        public void run()
        {
            // Factors of 1 or more are rounded to a whole cells-per-cell split, so 2.4 refines by
            // 2. Smaller factors coarsen to a uniform count instead.
            if(1.0D <= d_factor)
                d_target.refine((int)Math.round(d_factor));
            else
                d_target.coarsen(d_factor);
        }
    }

    public AABox getBounds()
    {
        // Bounds come from the two corners alone; the cell widths play no part.
        return getGeom().getBoundingBox(new AABox());
    }

    public void getAll(IBoxCollector result, IIsectFilter filter)
    {
    }

    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box)
    {
        // GridGeom never reports a box intersection, so a grid that passes the filter is still
        // never added here.
        if(!filter.acceptPickObject(this))
            return;
        if(getGeom().intersectsBox(this, filter, box))
            result.add(this);
    }

    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
    {
        if(!filter.acceptPickObject(this))
            return;
        // The grid itself is passed as projection data; GridGeom.pickPoints adds no intersections.
        getGeom().pickPoints(isects, filter, this, rayBegin, rayEnd, rayDirN, tester);
    }

    public String toString()
    {
        return String.format("Grid[name=%s]", getName());
    }

}
