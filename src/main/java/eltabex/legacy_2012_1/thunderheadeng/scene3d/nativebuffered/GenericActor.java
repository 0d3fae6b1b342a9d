/*
 * Builds a geometry actor that is drawn on the native side, forwarding each primitive and draw
 * setting as an indexed method call through Native.manager. Points, lines, triangles and quads
 * each send a color. When no color is given, they use per-kind colors kept on the Java side.
 * Triangles and quads also send a unit normal computed from their first three vertices. Visibility
 * is cached, so repeating the current value sends nothing. Data calls are only queued here;
 * nothing in this class forces an order between resetData, the add calls and finalizeData.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.geom.Point2D;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;

public class GenericActor extends Object3D implements IRenderable {
  private static final long serialVersionUID = -3273507549051213667L;

  /* indices of the native-side methods */
  private final static int resetData                            = 0;
  /**
   * Each constant picks the native method that execMethod invokes, so its value must match the
   * native method's index.
   */
  private final static int finalizeData                         = 1;

  private final static int setSelectionKey                      = 2;
  private final static int setVisible                           = 3;
  private final static int setTexture                           = 4;
  private final static int setLineStipplePattern                = 5;
  private final static int setPolygonStipplePattern             = 6;
  private final static int addPoint                             = 7;
  private final static int addLine                              = 8;
  private final static int addQuad                              = 9;
  private final static int addTriangle                          = 10;
  private final static int addTexturedQuad                      = 11;
  private final static int setTransform                         = 12;
  private final static int setCullFrontFace                     = 13;
  private final static int setWireframe                         = 14;
  private final static int setLineWidth                         = 15;
  private final static int setOpacity                           = 16;
  private final static int setColor                             = 17;
  private final static int setPointSize                         = 18;

  /**
   * The defaults are opaque: green lines, grey polygons and red points.
   */
  private final static Color DEF_LINE_COLOR                     = new Color(0f,   1f,   0f, 1f);
  private final static Color DEF_POLY_COLOR                     = new Color(.5f,  .5f,  .5f, 1f);
  private final static Color DEF_POINT_COLOR                    = new Color(1f,   0f,   0f, 1f);

  /**
   * The constructor sets these to the defaults. The setFaceColor, setEdgeColor and setVertexColor
   * setters change them, which affects only later add calls made without a color.
   */
  private Color d_lineColor     = null;
  private Color d_polyColor     = null;
  private Color d_pointColor    = null;
  
  /**
   * Mirrors the native visibility and starts out true, so calling setVisible(true) on a new actor
   * sends nothing.
   */
  private boolean d_visible = true;

  /**
   * The key is stored and read on the Java side; these methods do not forward it.
   */
  private int d_selectionKey;

  public GenericActor() {
    d_lineColor = DEF_LINE_COLOR;
    d_polyColor = DEF_POLY_COLOR;
    d_pointColor = DEF_POINT_COLOR;
  }

  public Class resolveNativeClass() {
    return GenericActor.class;
  }

  public void resetData() {
    Native.manager.execMethod(GenericActor.class, this, resetData);
  }

	public void finalizeData() {
		Native.manager.execMethod(GenericActor.class, this, finalizeData);
	}

  public Object getData() {
    return null;
  }

  public void setSelectionKey(int key) {
    d_selectionKey = key;
  }

  public int getSelectionKey() {
    return d_selectionKey;
  }
  
  public void setVisible(boolean visible) {
    if(visible == d_visible) return;
    d_visible = visible;
    
    Native.manager.execMethod(GenericActor.class, this, setVisible, visible);
  }
  
  public boolean isVisible() {
    return d_visible;
  }
  
  public void setLineStipplePattern(int factor, short pattern) {
    Native.manager.execMethod(GenericActor.class, this, setLineStipplePattern, factor, pattern);
  }

  public void setPolygonStipplePattern(byte[] pattern) {
    // The byte count goes ahead of the array in the argument list.
    Native.manager.execMethod(GenericActor.class, this, setPolygonStipplePattern, pattern.length, pattern);
  }

  /**
   * A new array is built on each call, so every queued call gets its own array of components.
   */
  private final float[] getComps(Color c) {
    float[] comps = new float[4];
    c.getComponents(comps);

    return comps;
  } 

  public void setFaceColor(Color c) {
    d_polyColor = c;
  }

  public void setEdgeColor(Color c) {
    d_lineColor = c;
  }

  public void setVertexColor(Color c) {
    d_pointColor = c;
  }

  public void setColor(Color c) {
    // The color is forwarded once and does not change the per-kind colors used by add calls
    // without a color.
    Native.manager.execMethod(GenericActor.class, this, setColor, new Object[] { getComps(c) } );
  }

  public void addPoint(Point3d p) {
    addPoint(p, d_pointColor);
  }

  public void addPoint(Point3d p, Color c) {
    
    // The arguments go as the color components first, then the coordinates.
    Native.manager.execMethod(GenericActor.class, this, addPoint, getComps(c), p.x, p.y, p.z);
  }

  public void addLine(Point3d p1, Point3d p2) {
    addLine(p1, p2, d_lineColor);
  }

  public void addLine(Point3d p1, Point3d p2, Color c) {
    Native.manager.execMethod(GenericActor.class, this, addLine, getComps(c), p1.x, p1.y, p1.z, 
        p2.x, p2.y, p2.z);
  }

  public void addTriangle(Point3d p1, Point3d p2, Point3d p3) {
    addTriangle(p1, p2, p3, d_polyColor);
  }

  public void addTriangle(Point3d p1, Point3d p2, Point3d p3, Color c) {
    // For p1=(0,0,0), p2=(1,0,0), p3=(0,1,0), the normal is (0,0,1); reversing the winding gives
    // (0,0,-1).
    Vector3d n = calcNormal(p1, p2, p3);
    Native.manager.execMethod(GenericActor.class, this, addTriangle, getComps(c), n.x, n.y, n.z, 
                              p1.x, p1.y, p1.z, 
                              p2.x, p2.y, p2.z,
                              p3.x, p3.y, p3.z);
  }

  public void addQuad(Point3d p1, Point3d p2, Point3d p3, Point3d p4) {
    addQuad(p1, p2, p3, p4, d_polyColor);
  }
  
  public void addQuad(Point3d p1, Point3d p2, Point3d p3, Point3d p4, Color c) {
    // Only p1, p2 and p3 set the normal, so p4 is taken to lie in their plane.
    Vector3d n = calcNormal(p1, p2, p3);
    Native.manager.execMethod(GenericActor.class, this, addQuad, getComps(c), n.x, n.y, n.z, 
                              p1.x, p1.y, p1.z, 
                              p2.x, p2.y, p2.z,
                              p3.x, p3.y, p3.z,
                              p4.x, p4.y, p4.z);
  }

  public void addTexturedQuad(Point3d p1,
                              Point3d p2,
                              Point3d p3,
                              Point3d p4,

                              Point2D t1,
                              Point2D t2,
                              Point2D t3,
                              Point2D t4
                              ) {

  }

  /* unit normal of the plane through the three points */
  private static Vector3d calcNormal(Point3d p1,
                                     Point3d p2,
                                     Point3d p3
                                     ) {
    // v1 = p2 - p1 and v2 = p3 - p1, and the normal is v1 × v2 scaled to unit length. Collinear or
    // repeated points give a zero cross product, which normalize turns into NaN components.
    Vector3d v1 = new Vector3d();
    v1.sub(p2, p1);
    Vector3d v2 = new Vector3d();
    v2.sub(p3, p1);
    
    Vector3d n = new Vector3d();
    n.cross(v1, v2);
    n.normalize();

    return n;
  }

  public void addTriangleStrip(Point3d[] vertices, Color c) {

  }

  public void setTransform(Matrix4d xform) {
    
  }

  public void setCullFrontFace(boolean cull) {
    // Each of these setters forwards its value on every call, with no cached Java-side copy and no
    // check on its range.
    Native.manager.execMethod(GenericActor.class, this, setCullFrontFace, cull);
  }

  public void setWireframe(boolean wireframe) {
    Native.manager.execMethod(GenericActor.class, this, setWireframe, wireframe);
  }

  public void setPointSize(double pointSize) {
    Native.manager.execMethod(GenericActor.class, this, setPointSize, pointSize);
  }

  public void setLineWidth(double lineWidth) {
    Native.manager.execMethod(GenericActor.class, this, setLineWidth, lineWidth);
  }

  public void setOpacity(double opacity) {
    Native.manager.execMethod(GenericActor.class, this, setOpacity, opacity);
  }
}
