/*
 * Turns a legacy slab, given by three corner points and a thickness, into a current obstruction
 * whose geometry is the triangle through those points extruded along its normal. The points are
 * converted to length units and a normal is taken from them. The triangle is then pushed by the
 * thickness against that normal, and the surfaces and the hole, thicken and sawtooth options carry
 * over. SlabFace ties a face index to its owning slab.
 */
package eltabex.legacy_2012_1.legacy.v31.domain.geom;

import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.geom.Util;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.ExtrudedPoly;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.PolyUtil;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;

public class Slab extends AbstractFDSObject
{
    static final long serialVersionUID = 1L;

    public static final int NUM_FACES = 5;

    private static final String[] FDS_FACE_NAMES = {
        Intl.intl("Min X"), Intl.intl("Max X"),
        Intl.intl("Min Y"), Intl.intl("Max Y"),
        Intl.intl("Min Z"), Intl.intl("Max Z")
        };

    /**
     * Face indices 0 to 4, one for each face counted by NUM_FACES: the triangle, its extruded
     * copy, and one side for each pair of corners.
     */
    private static final int FACE_POINTS = 0;
    private static final int FACE_POINTS_EXTRUDED = 1;
    private static final int FACE_P1_P2 = 2;
    private static final int FACE_P2_P3 = 3;
    private static final int FACE_P3_P1 = 4;

    private boolean d_thicken = false;
    private boolean d_permitHole = true;
    private boolean d_sawtooth = false;

    private UnitDouble d_thickness;
    private UnitPoint3D d_pt1;
    private UnitPoint3D d_pt2;
    private UnitPoint3D d_pt3;

    public static class SlabFace extends AbstractFace
    {
        static final long serialVersionUID = 1L;

        public Slab d_slab;
        public int d_faceIndex;
    }

    public IPyroObject convert()
    {
        // Corners and thickness are both read in Geometry.LU, so the extrusion distance is in the
        // same unit as the coordinates.
        Point3d[] verts = Util.convertArray(Geometry.LU, d_pt1, d_pt2, d_pt3);
        Vector3d normal = Util3D.simplePolygonNormal(Arrays.asList(verts));
        if (normal == null)
        {
            // Fail gracefully (return any normal)
            normal = new Vector3d(0, 0, 1);
        }
        // The negated thickness makes the extrusion run against the normal; for example, normal
        // (0,0,1) and thickness 0.2 give an extrusion vector of (0,0,-0.2), which is also what the
        // fallback normal yields.
        normal.scale(-d_thickness.getValue(Geometry.LU));
        IPolygon poly = PolyUtil.newPoly(verts);
        IGeom geom = new ExtrudedPoly(poly, normal);

        Surface[] surfs = convertSurfs();
        Obstruction obst = new Obstruction(d_name, geom, surfs);
        convertProps(
            obst,
            convertOptions(d_permitHole, d_thicken, d_sawtooth));
        return obst;
    }
}

// kate: indent-width 4; replace-tabs on;
