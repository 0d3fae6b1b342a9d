/*
 * Runs rendering and depth lookups on the native side by calling indexed native methods through
 * Native.manager. forceRender queues the render call and flushes it. getZValue holds the
 * write-buffer lock from queuing its request through reading its float reply, so that the reply
 * read belongs to this request.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;

public class ConcreteRenderSurface extends ARenderSurface {
  private static final long serialVersionUID = 3589829272069401647L;
  private final static int method_render = 0;
  private final static int method_getZValue = 1;


  public Class resolveNativeClass() {
    return ConcreteRenderSurface.class;
  }

  protected void forceRender(Viewport clippingVP) {
    Native.manager.execMethod(ConcreteRenderSurface.class, this, method_render, clippingVP);
    Native.manager.flush();
  }

  /**
   * render comes from ARenderSurface.
   */
  public void repaint() {
    render();
  }

  public float getZValue(int sx, int sy) {
    // The lock must be held until the result has been read back.
    Native.manager.lockWriteBuffer();
    Native.manager.execMethod(ConcreteRenderSurface.class, this, method_getZValue, sx, sy);
    Native.manager.flush();

    float result = Native.manager.readFloat();
    Native.manager.unlockWriteBuffer();

    return result;
  }
}
