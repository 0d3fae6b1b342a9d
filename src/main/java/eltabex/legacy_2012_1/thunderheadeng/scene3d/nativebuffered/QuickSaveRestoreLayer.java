package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;

/**
 * This layout marks that the contents of screen buffer of all layers to be drawn should
 * be first saved offscreen and drawn back during repainting.  The main purpose is to make
 * scene interaction responsive, so repainting only needs to "refresh" the screen.
 *
 */
public class QuickSaveRestoreLayer extends SceneLayout implements ILayer
{
    private static final long serialVersionUID = -2387863600941785724L;
    
    private boolean d_colorEnabled;
    private boolean d_depthEnabled;
    
    public QuickSaveRestoreLayer (ILayer... layers) {
        super();
        // Neither the depth nor the color buffer is saved or restored by default. The layers
        // arguments are added after native construction.
        d_colorEnabled = false;
        d_depthEnabled = false;
        nativeConstructed(QuickSaveRestoreLayer.class);
        for (ILayer layer : layers) {
            addLayer(layer);
        }
    }

    
    @Override
    public Class resolveNativeClass() {
        return QuickSaveRestoreLayer.class;
    }
    
    @Override
    public void addLayer(ILayer layer)
    {
        // The layer is added on the native side through SceneLayout.
        super.addLayer(layer);
    }

    @Override
    public void writeNativeData(INativeStream writer)
    {
        // Depth is written first and color second, which reverses the order of the fields. The
        // SceneLayout width and height are not written by this class.
        writer.writeBooleans(d_depthEnabled, d_colorEnabled);
    }
    
    
    /**
     * Indicate that color should be saved/restored along with the depth buffer.
     */
    public void setColorEnabled(boolean enabled) {
        d_colorEnabled = enabled;
        // The native mirror is marked for rewriting with the new flags.
        markNativeDirty();
    }

    public boolean isColorEnabled() {
        return d_colorEnabled;
    }
    
    /**
     * Indicate that depth buffer should be saved/restored. Usually because
     * newly rendered layers are to be merged with existing layers.
     */
    public void setDepthEnabled(boolean enabled) {
        d_depthEnabled = enabled;
        markNativeDirty();
    }
    
    public boolean isDepthEnabled() {
        return d_depthEnabled;
    }
    
}
