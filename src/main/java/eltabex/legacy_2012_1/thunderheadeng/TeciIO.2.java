package eltabex.legacy_2012_1.thunderheadeng;

import java.io.IOException;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeneralPoly;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.NGon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.PolyUtil;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Quad;
import eltabex.legacy_2012_1.thunderheadeng.image.Image;
import eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util.LinkedIdentityHashMap;
import eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util.LinkedIdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util.ListSet;
import eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util.theHashMap;
import eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util.theHashSet;
import eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util.theLinkedHashMap;
import eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util.theLinkedHashSet;
import eltabex.legacy_2012_1.thunderheadeng.legacy.v4.geometry.objs.Mesh;
import eltabex.legacy_2012_1.thunderheadeng.legacy.v5.geometry.objs.WallGeom;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Utilities for reading objects from TECI files.
 */
public class TeciIO {

  /**
   * Format version stamps; each later version removes the need for one or more of the remaps or
   * upgrades applied below.
   */
  public static final int VERSION_001 = 1;
  public static final int VERSION_002 = 2;
  public static final int VERSION_003 = 3;
  public static final int VERSION_004 = 4;
  public static final int VERSION_005 = 5;
  public static final int VERSION_006 = 6;
  public static final int VERSION_007 = 7;
  public static final int CURR_VERSION = VERSION_007;

  /**
   * File version this instance reads; every remap and upgrade below is gated on it being older
   * than the version that made it unnecessary.
   */
  private final int d_version;

  /**
   * @param version  Version of TECI file.
   */
  public TeciIO(int version) {
    d_version = version;
  }
  
  // -----------------------------------------------------------------------------------------------------------------
  //  api
  // -----------------------------------------------------------------------------------------------------------------
  
  /**
   * Handles remapping of moved or refactored classes, for backwards compatibillity.
   */
  public Class resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException {
    // Array classes arrive with names like "[Lthunderheadeng.X;", so both plain and array forms
    // have to be handled further down.
    String name = osc.getName();

    // Checks must stay ahead of the generic package redirect, because these names also start with
    // "thunderheadeng." and would otherwise be sent to the wrong package.
    if (d_version < VERSION_002) {
      if (name.equals("thunderheadeng.util.LinkedIdentityHashMap")) { return LinkedIdentityHashMap.class; }
      if (name.equals("thunderheadeng.util.LinkedIdentityHashSet")) { return LinkedIdentityHashSet.class; }
      if (name.equals("thunderheadeng.util.ListSet"))               { return ListSet.class;               }
      if (name.equals("thunderheadeng.util.theHashMap"))            { return theHashMap.class;            }
      if (name.equals("thunderheadeng.util.theHashSet"))            { return theHashSet.class;            }
      if (name.equals("thunderheadeng.util.theLinkedHashMap"))      { return theLinkedHashMap.class;      }
      if (name.equals("thunderheadeng.util.theLinkedHashSet"))      { return theLinkedHashSet.class;      }
    }

    //  package rename
    if (d_version < VERSION_003  &&  name.equals("thunderheadeng.scene3d.nativebuffered.Image")) {
      return Image.class;
    }

    // Only files older than version 5 hold the old Mesh layout; newer files name the class under
    // its current package.
    if (d_version < VERSION_005  &&  name.equals("thunderheadeng.geometry.objs.Mesh")) {
      return Mesh.class;
    }

    if (d_version < VERSION_006  &&  name.equals("thunderheadeng.geometry.objs.WallGeom")) {
      return WallGeom.class;
    }

    //  redirect thunderhead classes to eltabex.thunderhead classes
    if (name.startsWith("thunderheadeng.")  ||  name.startsWith("[Lthunderheadeng.")) {
      String legName = name;
      legName = legName.replaceFirst("thunderheadeng.", "eltabex.legacy_2012_1.thunderheadeng.");
      return Class.forName(legName);
    }

    // Null tells the caller that no remap applies to this name.
    return null;
  }
  
  /**
   * Handles resolution/upgrade of objects which need to be fixed.
   */
  public Object resolveObject(Object obj) {
    // Collections from version-1 files are converted to their replacements before any further
    // upgrade rules run.
    if (d_version < VERSION_002) {
      if (obj instanceof LinkedIdentityHashMap)  return ((LinkedIdentityHashMap)obj).convert();
      if (obj instanceof theLinkedHashMap     )  return ((theLinkedHashMap)obj).convert();
      if (obj instanceof theHashMap           )  return ((theHashMap)obj).convert();
      if (obj instanceof LinkedIdentityHashSet)  return ((LinkedIdentityHashSet)obj).convert();
      if (obj instanceof theLinkedHashSet     )  return ((theLinkedHashSet)obj).convert();
      if (obj instanceof theHashSet           )  return ((theHashSet)obj).convert();
      if (obj instanceof ListSet              )  return ((ListSet)obj).convert();
    }

    // Older polygons may hold several loops in a single point array; see resolvePre4NGon.
    if (d_version < VERSION_004  &&  obj instanceof NGon) {
      return resolvePre4NGon((NGon)obj);
    }

    if (d_version < VERSION_005  &&  obj instanceof Mesh) {
      return ((Mesh)obj).fromLegacy();
    }

    if (d_version < VERSION_006  &&  obj instanceof WallGeom) {
      return ((WallGeom)obj).fromLegacy();
    }

    // A Quad becomes a general polygon built from its four corners, kept in p1..p4 order.
    if (d_version < VERSION_007  &&  obj instanceof Quad) {
      Quad q = (Quad)obj;
      return PolyUtil.newPoly(new Point3d[] { q.p1, q.p2, q.p3, q.p4 });
    }

    // Objects that match no rule pass through unchanged.
    return obj;
  }

  // -----------------------------------------------------------------------------------------------------------------
  //  support 
  // -----------------------------------------------------------------------------------------------------------------

  private static IPolygon resolvePre4NGon(NGon poly) {
    // A loop closes when its first point repeats, e.g. A B C A D E F D gives loop starts [0, 4].
    Point3d[] points = poly.points;

    //  locate loops of points, generally only one loop
    List<Integer> loops = new ArrayList<Integer>();
    for (int ix = 0; ix < points.length; ) {
      Point3d first = points[ix];
      loops.add(ix++);
      while (ix < points.length) {
        Point3d next = points[ix++];
        if (first.equals(next)) {
          break;
        }
      }
    }

    // A single loop needs no conversion, so the original NGon is returned.
    if (!(loops.size() >= 2)) {
      return poly;
    }

    return new GeneralPoly(points, theUtil.toIntArray(loops));
  }
}
