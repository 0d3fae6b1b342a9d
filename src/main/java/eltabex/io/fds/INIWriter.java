/*
 * Writes a plain-text settings stream in which each entry is a keyword line followed by one line
 * of space-separated values, all produced through the nested IniWriter over a single PrintWriter.
 * write() emits a fixed sequence of display and lighting entries and an optional BLOCKLOCATION
 * entry. It adds unit-class entries when the application's unit system is EnglishUS, and
 * optionally viewpoint records built from View objects. Viewpoint positions are rescaled against
 * the mesh bounds given to the constructor, which are the only state the instance holds. Camera
 * orientation is reduced to angles through getAxes and tr2rpy. Output is flushed once at the end
 * and the stream is left open.
 */
package eltabex.io.fds;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.DoubleStream;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.EltaBex;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.unitsystem.EnglishUS;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;

public class INIWriter {

    /**
     * Field of view applied to every perspective camera; aperatureToZoom turns it into the ZOOM
     * value, so changing it changes both the ZOOM entry and each viewpoint's zoom.
     */
    public static final UnitDouble FOV = new UnitDouble(65.0, NonSI.DEGREE_ANGLE);

    public INIWriter(AABox meshBounds) {
        d_meshBounds = meshBounds;
    }

    public void write(
            OutputStream out, boolean writeGE1, boolean showGE1, boolean writeViews, Collection<? extends IPyroObject> objs)
            throws IOException {
        IniWriter writer = new IniWriter(out);
        if (writeGE1) {
            if (showGE1)
                writer.write("BLOCKLOCATION", 7);
            else writer.write("BLOCKLOCATION", 5);
        }
        writer.write("SHOWNORMALWHENSMOOTH", 1);
        writer.write("SHOWALLTEXTURES", 1);
        writer.write("APERTURE", 1);
        // With FOV at 65 degrees this writes -1 and about 0.6502, which is tan(22.5°)/tan(32.5°) =
        // 0.4142/0.6371.
        writer.write("ZOOM", -1, aperatureToZoom(FOV));
        writer.write("LIGHT1", 0);
        writer.write("LIGHTPOS0", 0, 0, 0, 1);
        writer.write("LIGHTMODELLOCALVIEWER", 1);
        writer.write("LIGHTMODELSEPARATESPECULARCOLOR", 1);
        writer.write("ENABLETEXTURELIGHTING", 1);
        writer.write("AMBIENTLIGHT", 0.2, 0.2, 0.2, 1);
        writer.write("DIFFUSELIGHT", 1, 1, 1, 1);
        writer.write("BLOCKSPECULAR", 0, 0, 0);
        writer.write("BLOCKSHININESS", 0);
        writeUnitPrefs(writer);
        if (writeViews) {
            writeViewpoints(writer, objs);
        }
        // Nothing is guaranteed to reach the stream before this flush, and the stream itself is
        // not closed here.
        writer.flush();
    }

    private static double aperatureToZoom(UnitDouble fov) {
        return aperatureToZoom(fov.get(SI.RADIAN));
    }

    /**
     * Ratio of the tangent of half of a 45 degree reference angle to the tangent of half the given
     * angle, so a 45 degree field of view gives 1 and wider angles give less than 1.
     */
    private static double aperatureToZoom(double fovRad) {
        return Math.tan(Math.toRadians(45.0) / 2) / Math.tan(fovRad / 2);
    }

    public void writeViewpoints(IniWriter writer, Collection<? extends IPyroObject> objs) throws IOException {
        PrintWriter pw = writer.iniWriter;
        // Only views whose camera exists and has a perspective frustum are collected; the copy
        // into an ArrayList gives the indexed access used by the reverse loop below.
        ArrayList<View> views = new ArrayList<>(Hierarchy.flatten(objs, View.class,
                v -> v.get(View.PROP_CAMERA) != null && v.get(View.PROP_CAMERA).get().frustum
                        instanceof PerspectiveCamera.FrustumRecord));

        // The largest extent sets a single scale for all three axes, which keeps proportions. For
        // bounds (0,0,0)-(10,4,2) the scale is 1/10, so point (5,2,1) becomes (0.5,0.2,0.1).
        final double maxAxisLen = DoubleStream
                .of(d_meshBounds.getWidth(), d_meshBounds.getHeight(), d_meshBounds.getDepth()).max().getAsDouble();
        final double iaxislen = 1 / maxAxisLen;
        UnaryOperator<Point3d> toSMVPoint = (p) -> new Point3d( //
                (p.x - d_meshBounds.getMinX()) * iaxislen, //
                (p.y - d_meshBounds.getMinY()) * iaxislen, //
                (p.z - d_meshBounds.getMinZ()) * iaxislen);
        BiConsumer<CameraRecord, Integer> writeCamRec = (cr, eyeView) -> {
            boolean persp = cr.frustum instanceof PerspectiveCamera.FrustumRecord;
            double zoom = persp ? aperatureToZoom(FOV) : 1;
            zoom *= cr.zoom;
            boolean forceZeroRoll = eyeView == 0;
            // Result holds roll, pitch and yaw at indices 0, 1 and 2; the non-roam mode forces
            // roll to zero.
            double[] rpy = getAxes(cr, Order.XYZ, forceZeroRoll);
            // Yaw is shifted by a quarter turn and wrapped into (-π, π]. A camera looking along +X
            // with up +Z has yaw 0 and so gets azimuth 90°, while a yaw of 3π/4 becomes 5π/4 and
            // wraps to -135°.
            double az = rpy[2] + Math.PI / 2;
            if (az > Math.PI)
                az = az - 2 * Math.PI;
            double azDeg = Math.toDegrees(az);
            double elev = rpy[1];
            double elevDeg = Math.toDegrees(elev);

            Point3d loc = toSMVPoint.apply(cr.loc);
            Point3d ref = toSMVPoint.apply(cr.ref);
            double directionAngle = 0;
            double elevationAngle = 0;
            double angleZX0 = 0;
            double angleZX1 = 0;
            switch (eyeView) {
            case 0: {
                elevDeg = -elevDeg;
                // The transform rotates about ref, so ref maps back onto itself and only loc is
                // moved. The elevation has already been negated for this mode.
                Matrix4d xform = getSMVXform(ref, Math.toRadians(azDeg), Math.toRadians(elevDeg));
                xform.transform(loc);
                xform.transform(ref);
                angleZX0 = azDeg;
                angleZX1 = elevDeg;
                break;
            }
            case 1: {
                // Elevation is kept just inside ±90 degrees, so an input of -90 is written as
                // -89.999.
                if (elevDeg < -89.999)
                    elevDeg = -89.999;
                else if (elevDeg > 89.999)
                    elevDeg = 89.999;
                directionAngle = azDeg;
                elevationAngle = elevDeg;
                break;
            }
            }
            // Each camera record takes eight lines: loc with zoom and -1, a line with the two
            // angles and a perspective flag (0 for perspective), ref, the two angles for the
            // non-roam mode, then four rows of an identity matrix. Locale.ROOT keeps a dot as the
            // decimal separator.
            pw.printf(Locale.ROOT, "%f %f %f %f -1%n", loc.x, loc.y, loc.z, zoom);
            pw.printf(Locale.ROOT, "0.0 %f %f %d%n", directionAngle, elevationAngle, persp ? 0 : 1);
            pw.printf(Locale.ROOT, "%f %f %f%n", ref.x, ref.y, ref.z);
            pw.printf(Locale.ROOT, "%f %f%n", angleZX0, angleZX1);
            pw.printf("1.0 0.0 0.0 0.0%n");
            pw.printf("0.0 1.0 0.0 0.0%n");
            pw.printf("0.0 0.0 1.0 0.0%n");
            pw.printf("0.0 0.0 0.0 1.0%n");
        };

        Function<SectionBox, AABoxGeom> getSectionGeom = sbox -> {
            if (sbox == null)
                return null;
            IGeom geom = sbox.get();
            if (geom instanceof AABoxGeom)
                return (AABoxGeom) geom;
            // An arbitrary geometry is accepted as an axis-aligned box only when getNumPrims(1) is
            // 6 and its face normals cover all six axis directions within 1e-6. Each direction
            // sets one bit, and 0x3f means every bit is set. A box rotated 45° about Z misses the
            // ±X and ±Y bits and yields null.
            if (geom.getNumPrims(1) == 6) {
                int planes = 0;
                for (IPlanarFace face : GeomUtil.explode(Arrays.asList(geom), IPlanarFace.class)) {
                    Vector3d n = face.getPlane(true).getNormal();
                    if (n.epsilonEquals(GeomConstants.VEC3D_XNEG, 1e-6))
                        planes |= 0x1;
                    else if (n.epsilonEquals(GeomConstants.VEC3D_XPOS, 1e-6))
                        planes |= 0x2;
                    else if (n.epsilonEquals(GeomConstants.VEC3D_YNEG, 1e-6))
                        planes |= 0x4;
                    else if (n.epsilonEquals(GeomConstants.VEC3D_YPOS, 1e-6))
                        planes |= 0x8;
                    else if (n.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-6))
                        planes |= 0x10;
                    else if (n.epsilonEquals(GeomConstants.VEC3D_ZPOS, 1e-6))
                        planes |= 0x20;
                }
                if (planes == 0x3f)
                    return new AABoxGeom(geom.getBoundingBox(new AABox()));
            }
            return null;
        };
        Consumer<SectionBox> writeSectionBox = sbox -> {
            AABoxGeom box = getSectionGeom.apply(sbox);
            // A null result, whether from no section box or a non-box shape, writes the all-zero
            // pair of lines.
            if (box == null) {
                // "no section box"
                pw.printf("0 0 0 0 0 0 0%n");
                pw.printf("0 0 0 0 0 0%n");
            } else {
            pw.printf("1 1 1 1 1 1 1%n");
            // Box coordinates are written as stored, without the mesh-relative scaling that
            // toSMVPoint applies to camera points.
            pw.printf(Locale.ROOT, "%f %f %f %f %f %f%n", //
                    box.min.x, box.min.y, box.min.z, //
                    box.max.x, box.max.y, box.max.z);
            }
        };
        int id = 2;
        // Ids stay tied to list position despite the reverse order: with three views the records
        // carry ids 4, 3 and 2.
        for (int i = views.size() - 1; i >= 0; i--) { // iterate backwards to write views in reverse order
            View view = views.get(i);
            CameraState cs = view.get(View.PROP_CAMERA);
            int eyeView = 0;
            // ROAM selects mode 1, with clamped direction and elevation angles. Every other
            // navigation tool selects mode 0, with zero roll and camera points rotated about ref.
            switch (view.get(View.PROP_NAV_TOOL)) {
            case ROAM:
                eyeView = 1;
                break;
            default:
                eyeView = 0;
            }
            int rotIndex = 4;
            // Each view record is the VIEWPOINT5 keyword, a line with mode, the fixed value 4 and
            // the id, the camera lines, the two section-box lines, and finally the view name.
            pw.println("VIEWPOINT5");
            pw.printf("%d %d %d%n", eyeView, rotIndex, id + i);
            CameraRecord cf = cs.get();
            writeCamRec.accept(cf, eyeView);
            writeSectionBox.accept(view.get(View.PROP_SECTION_BOX));
            String name = view.getName();
            pw.println(name);
        }
    }

    private void writeUnitPrefs(IniWriter writer) {
        if (EltaBex.getApp().getUnitSystem() instanceof EnglishUS) {
            // Writes the count (6, one per Units constant) and then one engUnit index per line in
            // declaration order: 1, 2, 1, 1, 0, 0. Any other unit system writes no UNITCLASSES
            // entry.
            writer.write("UNITCLASSES", Units.values().length);
            PrintWriter pw = writer.iniWriter;
            for (Units unit : Units.values()) {
                pw.println(unit.engUnit);
            }
        }
    }

    private static void writeTours(IniWriter writer, Collection<? extends IPyroObject> objs) throws IOException {
    }

    private static class IniWriter {
        final PrintWriter iniWriter;

        public IniWriter(OutputStream out) throws IOException {
            // The writer uses the platform default charset.
            iniWriter = new PrintWriter(new OutputStreamWriter(out));
        }

        /**
         * The name goes on its own line and the arguments are joined by single spaces on the next
         * line using toString. write("APERTURE", 1) gives "APERTURE" then "1", and a call with no
         * arguments leaves an empty value line.
         */
        public void write(String name, Object... args) {
            iniWriter.println(name);
            for (int i = 0; i < args.length; i++) {
                if (i != 0)
                    iniWriter.print(' ');
                iniWriter.print(args[i].toString());
            }
            iniWriter.println();
        }

        public void flush() {
            iniWriter.flush();
        }
    }

    /**
     * Pairs a unit index for each system, taken from the constant groups below; writeUnitPrefs
     * writes only engUnit.
     */
    public static enum Units {
        TEMPERATURE(TEMPUNIT_CELCIUS, TEMPUNIT_FARENHEIT), //
        VELOCITY(VELOUNIT_METER_SECOND, VELOUNIT_FOOT_SECOND), //
        DISTANCE(DISTUNIT_METER, DISTUNIT_FOOT), //
        VOLUME_FLOW(VOLFLOWUNIT_METER3_SECOND, VOLFLOWUNIT_CFM), //
        MASS_FRACTION(MASSFRACUNIT_KG_KG, MASSFRACUNIT_KG_KG), //
        CONCENTRATION(CONCUNIT_MOL_MOL, CONCUNIT_MOL_MOL); //

        // unit indices written for the SI and English unit systems
        public final int siUnit;
        public final int engUnit;

        Units(int siUnit, int engUnit) {
            this.siUnit = siUnit;
            this.engUnit = engUnit;
        }
    }

    /**
     * Each group numbers the choices within one unit class starting at 0; the same index means
     * different units in different groups.
     */
    public static final int TEMPUNIT_CELCIUS = 0;
    public static final int TEMPUNIT_FARENHEIT = 1;
    public static final int TEMP_KELVIN = 2;

    public static final int VELOUNIT_METER_SECOND = 0;
    public static final int VELOUNIT_MPH = 1;
    public static final int VELOUNIT_FOOT_SECOND = 2;

    public static final int DISTUNIT_METER = 0;
    public static final int DISTUNIT_FOOT = 1;

    public static final int VOLFLOWUNIT_METER3_SECOND = 0;
    public static final int VOLFLOWUNIT_CFM = 1;

    public static final int MASSFRACUNIT_KG_KG = 0;
    public static final int MASSFRACUNIT_G_KG = 1;

    public static final int CONCUNIT_MOL_MOL = 0;
    public static final int CONCUNIT_PPM = 1;

    /**
     * Chooses which decomposition branch tr2rpy uses.
     */
    private static enum Order {
        XYZ, ZYX
    }

    /**
     * Matrix4d.mul post-multiplies, so a point is transformed in reverse order of these calls:
     * moved so ref is at the origin, rotated about (0,0,1) by az, then about (1,0,0) by elev, and
     * moved back.
     */
    private static Matrix4d getSMVXform(Point3d ref, double az, double elev) {
        Matrix4d xform = new Matrix4d();
        xform.setIdentity();
        xform.mul(Util.translateMat(ref.x, ref.y, ref.z));
        xform.mul(Util.rotMat(1.0, 0.0, 0.0, elev));
        xform.mul(Util.rotMat(0.0, 0.0, 1.0, az));
        xform.mul(Util.translateMat(-ref.x, -ref.y, -ref.z));
        return xform;
    }

    private static double[] getAxes(CameraRecord cr, Order system, boolean forceZeroRoll) {
        Vector3d forward = Util3D.vectorN(cr.loc, cr.ref);
        Vector3d up = cr.up;
        Vector3d right = Util3D.cross(forward, up);

        // Rows are forward, the negated right vector and up. For forward (1,0,0) and up (0,0,1),
        // right is (0,-1,0), so the matrix is the identity and every angle comes out 0.
        Matrix3d xform = new Matrix3d( //
                forward.x, forward.y, forward.z, //
                -right.x, -right.y, -right.z, //
                up.x, up.y, up.z);

        return tr2rpy(xform, system, 1e-9, forceZeroRoll);
    }

    // rotation matrix to roll/pitch/yaw angles
    private static double[] tr2rpy(Matrix3d m, Order system, double eps, boolean forceZeroRoll) {
        double[] result = new double[] { 0, 0, 0 };

        if (system == Order.XYZ) {
            // XYZ order
            if (forceZeroRoll || (Math.abs(m.m22) < eps) && Math.abs(m.m12) < eps) {
                // singularity
                result[0] = 0;
                result[1] = Math.atan2(m.m02, m.m22);
                result[2] = Math.atan2(m.m10, m.m11);
            } else {
                // The general XYZ case finds roll first, then uses its sine and cosine to resolve
                // pitch against the combined m22/m12 term.
                result[0] = Math.atan2(-m.m12, m.m22);
                double sr = Math.sin(result[0]);
                double cr = Math.cos(result[0]);
                result[1] = Math.atan2(m.m02, cr * m.m22 - sr * m.m12);
                result[2] = Math.atan2(-m.m01, m.m00);
            }
        } else {
            // ZYX order
            if (forceZeroRoll || (Math.abs(m.m00) < eps) && Math.abs(m.m10) < eps) {
                // singularity
                result[0] = 0;
                result[1] = Math.atan2(-m.m20, m.m00);
                result[2] = Math.atan2(-m.m12, m.m11);
            } else {
                result[0] = Math.atan2(m.m10, m.m00);
                double sp = Math.sin(result[0]);
                double cp = Math.cos(result[0]);
                result[1] = Math.atan2(-m.m20, cp * m.m00 + sp * m.m10);
                result[2] = Math.atan2(sp * m.m02 - cp * m.m12, cp * m.m11 - sp * m.m01);
            }
        }
        return result;
    }

    private final AABox d_meshBounds;
}
