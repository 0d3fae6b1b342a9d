/*
 * Extends the render buffer with a file name, which is written after the parent's native data. Its
 * render and writeFile calls queue a native method and flush at once.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;

//
//   Class that writes out the image of a concrete render surface to a file.
//
//
public class RenderFile extends RenderBuffer
{
    private static final long serialVersionUID = 6873219191420356325L;

    /**
     * These ids are looked up under RenderFile.class, so render is 1 here while the parent's
     * render uses 0 under RenderBuffer.class.
     */
    private static final int method_writeFile = 0;
    private static final int method_render    = 1;
    
    private String d_filename = null;

    public RenderFile(IConcreteRenderSurface backingSurface)
    {
        super(backingSurface);
        markNativeDirty();
    }
    
    public void setFilename(String filename) {
        d_filename = filename;
        markNativeDirty();
    }

    public String getFilename() {
        return d_filename;
    }
    
    @Override
    public void writeNativeData(INativeStream writer) {
        super.writeNativeData(writer);
        writer.writeString(d_filename);
    }
    
    @Override
    public Class resolveNativeClass() {
        return RenderFile.class;
    }
    
    
    @Override
    public void render(Viewport clippingVP)
    {
       // Flushing right after queuing sends the render call now, as the parent's render does.
       Native.manager.execMethod(RenderFile.class, this, method_render, clippingVP);
       Native.manager.flush();   
    }
    

    public void writeFile(String filename, Viewport clippingVP)
    {
       Native.manager.execMethod(RenderFile.class, this, method_writeFile, 
          filename, clippingVP);
       Native.manager.flush();
    }

    public void writeFile(String filename)
    {
       // The default viewport covers the whole surface; for example, a 640 by 480 surface gives
       // Viewport(0, 0, 640, 480).
       writeFile(filename, new Viewport(0, 0, getWidth(), getHeight()));
    }

}
