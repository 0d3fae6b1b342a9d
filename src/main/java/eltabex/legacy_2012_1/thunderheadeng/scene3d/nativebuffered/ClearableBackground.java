/*
 * Holds the clear settings of a layer (whether the color, depth and stencil buffers are cleared,
 * and the values they are cleared to) and writes them to a native stream. Every setter stores its
 * value and then calls markNativeDirty, so the mirrored native copy is marked for refreshing.
 * writeNativeData sends the settings in a fixed layout. The constructor replaces the field
 * defaults with a white clear color and a depth of 1.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.ANativelyMirrored;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;

public class ClearableBackground extends ANativelyMirrored  implements ILayer {
  private static final long serialVersionUID = -3149735012750956397L;

  private boolean d_clearColorEnabled     = false;
  private boolean d_clearDepthEnabled     = false;
  private boolean d_clearStencilEnabled   = false;

  /**
   * The constructor always replaces this black default with white.
   */
  private Color   d_clearColor   = Color.BLACK;
  /**
   * The constructor sets the depth to 1. The stencil value stays 0, and stencil clearing stays
   * off, until their setters are called.
   */
  private double  d_clearDepth;
  private int     d_clearStencil;

  public ClearableBackground(boolean clearColor, boolean clearDepth) {
    setColorClearEnabled(clearColor);
    setClearColor(Color.WHITE);

    setDepthClearEnabled(clearDepth);
    setClearDepth(1);
  }

  /**
   * The layout is three booleans, then four floats, then a double, then an int. Changing the order
   * or types changes what the stream carries.
   */
  public void writeNativeData(INativeStream writer) {
    writer.writeBooleans(
                              d_clearColorEnabled,
                              d_clearDepthEnabled,
                              d_clearStencilEnabled
                            );

    float comps[] = new float[4];
    // For an sRGB color this fills red, green, blue and alpha, each from 0 to 1; Color.WHITE gives
    // {1, 1, 1, 1}.
    d_clearColor.getComponents(comps);
    writer.writeFloats(comps);

    writer.writeDouble(d_clearDepth);
    writer.writeInt(d_clearStencil);
  }

  public Class resolveNativeClass() {
    return ClearableBackground.class;
  }

  /* manage flags */
  public void setColorClearEnabled(boolean enabled) {
    d_clearColorEnabled = enabled;
    markNativeDirty();
  }

  public void setDepthClearEnabled(boolean enabled) {
    d_clearDepthEnabled = enabled;
    markNativeDirty();
  }

  public void setStencilClearEnabled(boolean enabled) {
    d_clearStencilEnabled = enabled;
    markNativeDirty();
  }

  /* manage specifics */
  public void setClearColor(Color color) {
    // A null color is stored as given, and writeNativeData then throws when it calls
    // getComponents.
    d_clearColor = color;
    markNativeDirty();
  }

  public void setClearDepth(double depth) {
    d_clearDepth = depth;
    markNativeDirty();
  }

  public void setClearStencil(int stencil) { 
    d_clearStencil = stencil;
    markNativeDirty();
  }

  /**
   * The layer's color is the clear color, so this call also marks the native copy dirty.
   */
  public void setColor(Color c) {
    setClearColor(c);
  }
}
