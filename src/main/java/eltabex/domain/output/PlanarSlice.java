/*
 * PlanarSlice records a quantity on an axis-aligned plane. The plane is stored as an axis index
 * (X, Y or Z) and a location in geometry length units. Arbitrary PlanarSurface planes are snapped
 * to the nearest axis by convert. getSliceGeom builds a SliceGeom with one rectangle per grid box
 * that the plane crosses, and setGeom takes edited geometry back into the two fields.
 * SliceGeom.transform and its drag Handle never move rectangles directly; each builds a new
 * SliceGeom from a new axis or location. PlanarSliceHash is a value key over plane, location,
 * measurement and name.
 */
package eltabex.domain.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.INamed;
import eltabex.domain.quantity.IQuantity;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.APlaneHandle;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.PlanarSurface;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;

public class PlanarSlice extends Slice implements INamed {

    static final long serialVersionUID = 1L;

    /**
     * Axis indices stored in d_plane; they match the byte orientation passed to AARectangle in
     * getQuads and the axis numbers from getClosestAxis, so 0, 1 and 2 mean X, Y and Z everywhere
     * in this class.
     */
    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;

    private int d_plane;
    private UnitDouble d_location;

    /**
     * A null name keeps the default name built from the plane, location and measurement; a
     * non-null name replaces it after construction.
     */
    public PlanarSlice(int plane, UnitDouble location, IQuantity measurement,
            boolean includeFlowVector, boolean cellCentered, String name) {
        // getDefaultName is static and reads only the arguments, because d_plane and d_location
        // are not yet assigned when super runs; it calls measurement.getDescription(), so
        // measurement must not be null.
        super(measurement, includeFlowVector, cellCentered, getDefaultName(plane, location, measurement));
        if (name != null) {
            setName(name);
        }
        d_plane = plane;
        d_location = location;
    }

    /**
     * Constructs a new <code>PlanarSlice</code>.
     *
     * @param plane
     *      plane the slice follows (X, Y, or Z)
     * @param location
     *      location of the slice
     * @param measurement
     *      measurement to record slice values for
     * @param includeFlowVector
     *      whether flow vector is to be recorded
     * @param cellCentered
     *      whether data is to be recorded at grid cell centre
     */
    public PlanarSlice(int plane, UnitDouble location, IQuantity measurement,
            boolean includeFlowVector, boolean cellCentered) {
        super(measurement, includeFlowVector, cellCentered, getDefaultName(plane, location, measurement));
        d_plane = plane;
        d_location = location;
    }

    /**
     * Construct a new {@code PlanarSlice} based on a base geom {@link PlanarSurface}.
     * It will discard any DOF information.
     *
     * @param surface
     * @param quantity
     * @param includeFlowVector
     * @param cellCentered
     * @param name
     */
    public PlanarSlice(PlanarSurface surface, IQuantity quantity, boolean includeFlowVector,
            boolean cellCentered, String name) {
        // Unlike the other constructors, the name is passed through unchanged and no default name
        // is computed.
        super(quantity, includeFlowVector, cellCentered, name);

        // Any tilt of the surface plane is lost: only the nearest axis and the plane offset are
        // kept.
        Pair<Integer, UnitDouble> plane = convert(surface.plane);
        d_plane = plane.v1;
        d_location = plane.v2;
    }

    /**
     * Returns the plane the slice follows.
     * 
     * @return plane the slice follows
     */
    public int getPlane() {
        return d_plane;
    }

    /**
     * Returns the location of the slice.
     * 
     * @return location of the slice
     */
    public UnitDouble getLocation() {
        return d_location;
    }

    /**
     * Returns true if the provided object is equal to this.
     * 
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        } else {
            PlanarSlice rec = (PlanarSlice)obj;
            // The exact class comparison means an instance of a subclass never equals a
            // PlanarSlice; super.equals compares the Slice fields.
            return super.equals(rec) && d_plane == rec.d_plane && d_location.equals(rec.d_location);
        }
    }

    @Override
    public AABox getBounds() {
        // The box is unbounded on every side, so bounds checks never exclude a planar slice.
        return new AABox(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    /**
     * Converts a plane n·p + w = 0 into an axis index and location; the location is ±w, not
     * rescaled by the normal's component along the chosen axis.
     */
    private static Pair<Integer, UnitDouble> convert(Plane3d plane) {
        Vector3d normal = plane.getNormal();
        int saxis;
        Vector3d adir;
        // Any result other than 0 or 1 falls through to Z.
        int axis = Util3D.getClosestAxis(normal);
        switch (axis) {
            case 0:
                adir = GeomConstants.VEC3D_XPOS;
                saxis = X;
                break;
            case 1:
                adir = GeomConstants.VEC3D_YPOS;
                saxis = Y;
                break;
            default:
                adir = GeomConstants.VEC3D_ZPOS;
                saxis = Z;
        }

        // Flips the sign so the location is the coordinate whatever the normal's direction. For
        // example, normal (1,0,0) with w = -3 gives 3, and normal (-1,0,0) with w = 3 also gives
        // 3, both meaning x = 3.
        double val = adir.dot(normal) < 0 ? plane.w : -plane.w;
        return new Pair<>(saxis, new UnitDouble(val, Geometry.LU));
    }

    //
    // SliceGeom
    //

    public static class SliceGeom extends GeomGroup {

        private static final long serialVersionUID = -4738852155242983374L;

        /**
         * The grids, plane and location are kept so optimize, transform and the handle can rebuild
         * the group from scratch.
         */
        public final Collection<? extends Grid> grids;
        public final int plane;
        public final double loc;

        public SliceGeom(int plane, double loc, Collection<? extends Grid> grids) {
            this(getQuads(plane, loc, grids), plane, loc, grids);
        }

        private SliceGeom(List<? extends IGeom> quads, int plane, double loc, Collection<? extends Grid> grids) {
            super(quads);
            this.plane = plane;
            this.loc = loc;
            this.grids = grids;
        }

        /**
         * Adds one rectangle for each grid whose bounding box contains loc, with both ends
         * inclusive, spanning the other two axes of that box. For example, Z at 1.0 with a grid z
         * range of [0,2] gives an x-y rectangle at z = 1, while a grid with z in [2,4] adds
         * nothing. An empty grid collection or a location outside every grid gives an empty list.
         */
        private static List<AARectangle> getQuads(int plane, double loc, Collection<? extends Grid> grids) {
            List<AARectangle> quads = new ArrayList<>();
            AABox bounds;
            for (Grid g : grids) {
                bounds = g.getGeom().getBoundingBox(new AABox());
                switch (plane) {
                    case X:
                        if (bounds.getMinX() <= loc && loc <= bounds.getMaxX()) {
                            quads.add(new AARectangle((byte) 0, loc,
                                      bounds.getMinY(), bounds.getMinZ(),
                                      bounds.getMaxY(), bounds.getMaxZ(), false));
                        }
                        break;
                    case Y:
                        if (bounds.getMinY() <= loc && loc <= bounds.getMaxY()) {
                            quads.add(new AARectangle((byte) 1, loc,
                                      bounds.getMinX(), bounds.getMinZ(),
                                      bounds.getMaxX(), bounds.getMaxZ(), false));
                        }
                        break;
                    case Z:
                        if (bounds.getMinZ() <= loc && loc <= bounds.getMaxZ()) {
                            quads.add(new AARectangle((byte) 2, loc,
                                      bounds.getMinX(), bounds.getMinY(),
                                      bounds.getMaxX(), bounds.getMaxY(), false));
                        }
                        break;
                }
            }
            return quads;
        }

        @Override
        public GeomGroup optimize(IPointOptimizer pool) {
            // When optimization produces a new group, the children are rewrapped so the result is
            // still a SliceGeom with its plane, location and grids; otherwise setGeom would no
            // longer recognise it and getDOF and generateManipHandles would be lost.
            GeomGroup optimized = super.optimize(pool);
            return optimized == this ? this : new SliceGeom(optimized.children, plane, loc, grids);
        }

        public IDOF getDOF() {
            return IDOF.ALIGNED;
        }

        @Override
        public IGeom transform(TransformInfo ti, int options) {
            if (ti.isIdentity()) {
                return this;
            }

            Matrix4d xform = ti.getMatrix();
            Plane3d plane;
            // Builds the plane equation with w = -loc, so for X the plane is x - loc = 0.
            switch (this.plane) {
                case X:
                    plane = new Plane3d(1, 0, 0, -loc);
                    break;
                case Y:
                    plane = new Plane3d(0, 1, 0, -loc);
                    break;
                case Z:
                    plane = new Plane3d(0, 0, 1, -loc);
                    break;
                default:
                    assert false;
                    plane = null;
            }

            plane = plane.transformBy(xform);
            // Takes -w times the normal, which is a point on the plane when the transformed normal
            // has unit length.
            Point3d pOnPlane = new Point3d(-plane.x * plane.w, -plane.y * plane.w, -plane.z * plane.w);
            Vector3d newNorm = plane.getNormal();
            // The transformed plane is snapped back to its nearest axis, and the rectangles are
            // rebuilt from the same grids rather than transformed, so the result still spans whole
            // grid boxes.
            int newAxis = Util.getClosestAxis(newNorm);

            switch (newAxis) {
                case 0:
                    return new SliceGeom(X, pOnPlane.x, grids);
                case 1:
                    return new SliceGeom(Y, pOnPlane.y, grids);
                case 2:
                    return new SliceGeom(Z, pOnPlane.z, grids);
                default:
                    return this;
            }
        }

        public void generateManipHandles(Consumer<? super IHandle> handles) {
            // Each slice geometry offers a single plane handle.
            handles.accept(new Handle(this));
        }

        //
        // Handle
        //

        private static class Handle extends APlaneHandle<SliceGeom> {

            //
            // Constructors
            //

            public Handle(SliceGeom geom) {
                super(geom);
            }

            //
            // Object implementation
            //

            @Override
            public boolean equals(Object obj) {
                // Beyond the base comparison, the other object must also be a Handle of this type.
                return super.equals(obj) && obj instanceof Handle;
            }

            //
            // APlaneHandle implementation
            //

            public IGeomNode getGeom() {
                return GeomNodeUtil.newNode((IGeom)getManipGeom());
            }

            @Override
            protected Vector3d getPlaneNormal(SliceGeom geom) {
                // The axis normal sets the drag direction; modify then receives the drag distance
                // along it.
                switch (geom.plane) {
                    case X:
                        return GeomConstants.VEC3D_XPOS;
                    case Y:
                        return GeomConstants.VEC3D_YPOS;
                    case Z:
                        return GeomConstants.VEC3D_ZPOS;
                    default:
                        return null;
                }
            }

            @Override
            protected SliceGeom modify(SliceGeom origGeom, double offset) {
                // The offset is added to the location and the quads are recomputed from the same
                // grids, so dragging past every grid leaves an empty group.
                return new SliceGeom(origGeom.plane, origGeom.loc + offset, origGeom.grids);
            }
        }
    }

    @Override
    public IGeom getSliceGeom() {
        // A slice that is not yet in a model falls back to the application's mediator for its
        // grids.
        PyroMod domain = getDomain();
        if (domain == null) {
            domain = EltaBex.getApp().getMediator();
        }

        // With no domain at all, an empty grid list is used, so the geometry holds no rectangles.
        Collection<? extends Grid> grids = domain != null ? domain.getGridManager().flatten() : Collections.EMPTY_LIST;
        // The location is converted into geometry length units, the same units that convert and
        // setGeom use.
        return new SliceGeom(d_plane, d_location.getValue(Geometry.LU), grids);
    }

    @Override
    public void setGeom(IGeom geom) {
        // A SliceGeom is copied field by field, a PlanarSurface goes through convert, and any
        // other geometry is ignored without a change event.
        if (geom instanceof SliceGeom sliceGeom) {
            d_plane = sliceGeom.plane;
            d_location = new UnitDouble(sliceGeom.loc, Geometry.LU);
            changedEvt();
        } else if (geom instanceof PlanarSurface surface) {
            Pair<Integer, UnitDouble> plane = convert(surface.plane);
            d_plane = plane.v1;
            d_location = plane.v2;
            changedEvt();
        }
    }

    //
    // PlanarSliceHash
    //
    // a hash table entry of planar slice
    public static class PlanarSliceHash {
        /**
         * The plane is boxed so equals and hashCode can call methods on it; none of the four
         * fields may be null, because both methods dereference all of them.
         */
        private final Integer d_plane;
        private final UnitDouble d_loc;
        private final IQuantity d_measurement;
        private final String d_name;

        /**
         * constructor of a hash table entry of planar slice
         * @param plane plane
         * @param loc location
         * @param measurement measurement
         * @param name name
         */
        public PlanarSliceHash(int plane, UnitDouble loc, IQuantity measurement,
                String name) {
            d_plane = plane;
            d_loc = loc;
            d_measurement = measurement;
            d_name = name;
        }

        @Override
        public int hashCode() {
            // The hash sums the four field hashes, which is consistent with equals because both
            // use the same four fields.
            return d_plane.hashCode() + d_loc.hashCode() + d_measurement.hashCode() + d_name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PlanarSliceHash other)) {
                return false;
            }
            return other.d_plane.equals(d_plane) && other.d_loc.equals(d_loc)
                    && other.d_measurement.equals(d_measurement) && other.d_name.equals(d_name);
        }
    }

    //
    // INamed implementation
    //

    @Override
    public String toString() {
        // Returning the name lets the slice show by its name wherever it is converted to text.
        return getName();
    }


    @Override
    public boolean isSetNameSupported() {
        return true;
    }

    public String getDefaultName() {
        return getDefaultName(getPlane(), getLocation(), getQuantity());
    }


    /**
     * Builds the localized axis letter, then " = ", the formatted location, ": " and the quantity
     * description. For example, plane Y gives the localized "Y" followed by " = ", the formatted
     * location, ": " and the description. An unknown plane index leaves the prefix empty, so the
     * name starts with " = ".
     */
    public static String getDefaultName(int plane, UnitDouble location, IQuantity quantity) {
        String defaultName = "";
        switch (plane) {
            case PlanarSlice.X:
                defaultName = Intl.intl("X");
                break;
            case PlanarSlice.Y:
                defaultName = Intl.intl("Y");
                break;
            case PlanarSlice.Z:
                defaultName = Intl.intl("Z");
                break;
            default:
                break;
        }
        defaultName += " = " + Global.format(location);
        defaultName += ": " + quantity.getDescription();
        return defaultName;
    }
}
