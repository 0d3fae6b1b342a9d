/*
 * Mirrors a native layout that stacks layers into a render surface. Width and height are kept here
 * and reach the native side through writeNativeData after setSize marks the object dirty. Layout
 * and layer-list changes are sent as native method calls chosen by id, and only removeLayer waits
 * for and reads a reply.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.ANativelyMirrored;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;

//
//   Class used to layout multiple scenes into render surface.
//
//
public class SceneLayout extends ANativelyMirrored
    implements IRenderable, ILayer
{
    private static final long serialVersionUID = 111435863242603309L;

    private int d_width, d_height;
    
    /**
     * Each id selects the native method for one execMethod call, so the numbering must match the
     * native side.
     */
    private static final int method_layoutScenes = 0;
    private static final int method_addLayer = 1;
    private static final int method_insertLayer = 2;
    private static final int method_removeLayer = 3;
    private static final int method_getBounds = 4;
    

    /** Create layout with the given layers */
    public SceneLayout(ILayer... layers)
    {
        // This comes before the loop because each addLayer queues a native call on this object,
        // which must already be constructed.
        nativeConstructed(SceneLayout.class);

        for (ILayer layer : layers) {
            addLayer(layer);
        }
    }


    @Override
    public void writeNativeData(INativeStream writer)
    {
        // Both values are 0 until setSize is called.
        writer.writeInts(d_width, d_height);
    }


    public Class resolveNativeClass() {
        return SceneLayout.class;
    }

    public void setSize(int width, int height)
    {      
        d_width = width;
        d_height = height;

        markNativeDirty();
    }


    public int getWidth() {
        return d_width;
    }



    public int getHeight() {
        return d_height;
    }


    /**
     * Layout the renderable scenes and sub-layouts in this
     * scene layout.
     */
    public void layoutScenes()
    {
        // No flush follows, so this call goes out with whatever the manager flushes next.
        Native.manager.execMethod(SceneLayout.class, this, 
           method_layoutScenes);
    }


    public void addLayer(ILayer layer)
    {
        Native.manager.execMethod(SceneLayout.class, this, 
           method_addLayer, layer);
    }
    
    
    public void insertLayer(ILayer layer, int index)
    {
        Native.manager.execMethod(SceneLayout.class, this, 
           method_insertLayer, layer, index);
    }


    public boolean removeLayer(ILayer layer)
    {
      // Holding the write-buffer lock across the call, the flush and readBoolean keeps other
      // threads' calls from coming between them, so the boolean read is the reply to this removal.
      Native.manager.lockWriteBuffer(); // allow return value to be read in an atomic fashion

      Native.manager.execMethod(SceneLayout.class, this, 
         method_removeLayer, layer);
      Native.manager.flush();          
      
      boolean result = Native.manager.readBoolean();
      
      Native.manager.unlockWriteBuffer();
      
      return result;
    }
    
    

}
