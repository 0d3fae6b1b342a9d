/*
 * Maps classes and objects read from older serialized streams onto the classes under
 * eltabex.legacy_2012_1, according to the stream version given at construction. resolveClass picks
 * a class for each serialized class descriptor, and resolveObject then converts each object that
 * was read; both use the same version and share the signatures of the ObjectInputStream hooks of
 * the same names. Every version test is a strict less-than, so an older stream passes through
 * every later rule as well: a version 1 stream gets the collection, Image, Mesh and WallGeom
 * remaps. A stream at CURR_VERSION only gets the package prefix rename.
 */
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

public class TeciIO
{
    public static final int VERSION_001 = 1; // initial	
    public static final int VERSION_002 = 2; // removed all util collections

    public static final int VERSION_003 = 3;
    public static final int VERSION_004 = 4; // ngon points can hold hole points on the outside ring

    public static final int VERSION_005 = 5;
    public static final int VERSION_006 = 6;
    public static final int VERSION_007 = 7;
    /**
     * A stream at this version skips every version-gated branch below.
     */
    public static final int CURR_VERSION = VERSION_007;

    
    /**
     * Version of the stream being read; it is fixed for this object's life, so class and object
     * resolution follow the same rules.
     */
    private final int d_version;
    
    public TeciIO(int version)
    {
        d_version = version;
    }
    
    /**
     * The specific renamed classes are checked first because their old names also start with the
     * generic prefix and would otherwise fall into the prefix rename below.
     */
    public Class resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException
    {
        String name = osc.getName();
        // Before version 2 the util collections were written under their old names; they map to
        // the legacy v1 copies, which resolveObject later converts.
        if (d_version < VERSION_002) 
        {
            if (name.equals("thunderheadeng.util.LinkedIdentityHashMap"))  
                return LinkedIdentityHashMap.class;
            else
            if (name.equals("thunderheadeng.util.LinkedIdentityHashSet")) 
                return LinkedIdentityHashSet.class;
            else
            if (name.equals("thunderheadeng.util.ListSet")) 
                return ListSet.class;
            else
            if (name.equals("thunderheadeng.util.theHashMap"))  
                return theHashMap.class;
            else
            if (name.equals("thunderheadeng.util.theHashSet"))      
                return theHashSet.class;
            else
            if (name.equals("thunderheadeng.util.theLinkedHashMap")) 
                return theLinkedHashMap.class;
            else
            if (name.equals("thunderheadeng.util.theLinkedHashSet")) 
                return theLinkedHashSet.class;                        
        }
        if (d_version < VERSION_003)
            if (name.equals("thunderheadeng.scene3d.nativebuffered.Image")) return Image.class;
        if (d_version < VERSION_005)
            if (name.equals("thunderheadeng.geometry.objs.Mesh")) return Mesh.class;
        if (d_version < VERSION_006)
            if (name.equals("thunderheadeng.geometry.objs.WallGeom")) return WallGeom.class;
        
        // Array descriptors start with "[L", so the second test lets arrays of old classes through
        // too; replaceFirst edits the first match, e.g. "[Lthunderheadeng.geometry.objs.NGon;"
        // becomes "[Leltabex.legacy_2012_1.thunderheadeng.geometry.objs.NGon;", a name
        // Class.forName accepts for arrays.
        if (name.startsWith("thunderheadeng.") || name.startsWith("[Lthunderheadeng."))
        {
            String legName = name;
            legName = legName.replaceFirst("thunderheadeng.", "eltabex.legacy_2012_1.thunderheadeng.");
            
            // Throws ClassNotFoundException when no class exists under the renamed name.
            return Class.forName(legName);
        }
        // Names outside the old package yield null here.
        return null;
    }
    
    /**
     * Returns the first matching conversion, so an object is converted at most once per call;
     * objects that match no rule come back unchanged.
     */
    public Object resolveObject(Object obj) 
    {                    
        if (d_version < VERSION_002) 
        {
            if (obj instanceof LinkedIdentityHashMap)       return ((LinkedIdentityHashMap)obj).convert();
            if (obj instanceof theLinkedHashMap)            return ((theLinkedHashMap)obj).convert();
            if (obj instanceof theHashMap)                  return ((theHashMap)obj).convert();
            if (obj instanceof LinkedIdentityHashSet)       return ((LinkedIdentityHashSet)obj).convert();
            if (obj instanceof theLinkedHashSet)            return ((theLinkedHashSet)obj).convert();
            if (obj instanceof theHashSet)                  return ((theHashSet)obj).convert();
            if (obj instanceof ListSet)                     return ((ListSet)obj).convert();
        }
            
            
        // Before version 4 one NGon point array could hold several closed rings; resolvePre4NGon
        // splits them into a GeneralPoly.
        if (d_version < VERSION_004) 
        {
            if (obj instanceof NGon)                        return resolvePre4NGon((NGon)obj);
        }
        
        if (d_version < VERSION_005) 
        {
            if (obj instanceof Mesh)                        return ((Mesh)obj).fromLegacy();
        }
        
        if (d_version < VERSION_006) 
        {
            if (obj instanceof WallGeom)                    return ((WallGeom)obj).fromLegacy();
        }
        
        if (d_version < VERSION_007) 
        {
            // Quads from streams before version 7 are rebuilt from their four corners through
            // PolyUtil.newPoly.
            if (obj instanceof Quad)
            {
                Quad q = (Quad)obj;
                return PolyUtil.newPoly(new Point3d[] {q.p1, q.p2, q.p3, q.p4});
            }
        }
        
        return obj;
    }
    
    /**
     * Splits the points into rings, each starting at a point and ending at the next point with
     * exactly equal coordinates. Example: A B C A D E F D gives loop starts [0, 4] and a
     * GeneralPoly; A B C A gives [0] and the NGon is returned as is. An empty array gives no loops
     * and is also returned unchanged.
     */
    private static IPolygon resolvePre4NGon(NGon poly)
    {
        Point3d[] points = poly.points;
        List<Integer> loops = new ArrayList<Integer>();
        int ix = 0;
        
        while (ix < points.length)
        {
            Point3d first = points[ix];
            loops.add(ix++);
            // The closing point is consumed with its ring, so the next ring starts right after it;
            // a ring that never closes runs to the end of the array.
            while (ix < points.length)
            {
                Point3d next = points[ix++];
                if (first.equals(next))
                    break;
            }
        }        
        
        if (loops.size() <= 1)
            return poly;
        else
            return new GeneralPoly(points, theUtil.toIntArray(loops));
    }    
}
