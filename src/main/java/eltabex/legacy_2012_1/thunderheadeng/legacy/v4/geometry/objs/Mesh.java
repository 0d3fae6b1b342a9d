/*
 * Legacy serialized mesh with public fields for a primitive type code, vertex points and an index
 * list; fromLegacy converts it by passing vertices, indices and primtype to the current Mesh
 * constructor.
 */
package eltabex.legacy_2012_1.thunderheadeng.legacy.v4.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class Mesh implements Serializable {
  static final long serialVersionUID = 1;
  /**
   * These are the codes stored in primtype.
   */
  public static final byte PT_POINTS    = 0;
  public static final byte PT_LINESEGS  = 1;
  public static final byte PT_TRIANGLES = 2;
  public static final byte PT_QUADS     = 3;

  public byte primtype;
  public boolean continuous; 
  public Point3d[] vertices;
  public int[] indices;
  
  public eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Mesh fromLegacy() {                    
    return new eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Mesh(vertices, indices, primtype);
  }  
}
