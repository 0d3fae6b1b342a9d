package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;

//
//   Class that grabs the rendered image of an IConcreteRenderSurface
//   and places it into a java.nio.ByteBuffer in the native machine's memory.
//
//
public class RenderBuffer extends VirtualRenderSurface
{
    private static final long serialVersionUID = 4176805929783025886L;
    
    /**
     * Method index used for execMethod on the native RenderBuffer; RenderFile numbers its methods
     * separately.
     */
    private static final int method_render = 0;

    public RenderBuffer(IConcreteRenderSurface backingSurface)
    {
        super(backingSurface);
        markNativeDirty();
    }
    

    public Class resolveNativeClass() {
        return RenderBuffer.class;
    }


    /** Get ByteBuffer associated with this object in the native system. */
    private native ByteBuffer getBuffer(int key);
    
    public ByteBuffer getBuffer() {
        // Queued native calls are flushed first, so the buffer reflects every earlier render.
        Native.manager.flush();
        return Native.invokeAndWait(new Callable<ByteBuffer>() {
            public ByteBuffer call() throws Exception {
                return getBuffer(getKey());
            }
        });
    }
    
    private native void setBuffer(int key, ByteBuffer buffer, int pitch);
    
    public void setBuffer(final ByteBuffer buffer, final int pitch) 
    {
    		// Queued commands are flushed before the buffer is replaced, so they are not run
    		// against the new buffer.
    		Native.manager.flush();
        Native.invokeAndWait(new Runnable() {
            public void run() {
                setBuffer(getKey(), buffer, pitch);
            }
        });
    }
    

    /**
     * Render a view-port of the backing render surface in this buffer.
     */
    @Override
    public void render(Viewport clippingVP)
    {		 
       // Flushing here makes the render run before this method returns.
       Native.manager.execMethod(RenderBuffer.class, this, method_render, clippingVP);
       Native.manager.flush();
    }
    
}
