/*
 * Holds the Java-side state of a natively mirrored raster image object: an image, visibility and
 * selection flags, a 4x4 transform and a color. Each setter stores its value and calls
 * markNativeDirty(), so the next writeNativeData sends the new state.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Matrix4d;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;

//
//   Representation of a raster image object.
//
//
public class RasterObj extends Object3D 
    implements IRenderable
{
    
    private static final long serialVersionUID = -3253868801161521675L;

    private NativeImage d_image = null;
    
    private boolean d_visible = true;
    private boolean d_selected = false;
    /**
     * The constructor sets this to identity, so an object that never gets setTransform writes an
     * identity matrix.
     */
    private Matrix4d d_xform = new Matrix4d();
    private Color d_color;
    
    /** Construct empty object */
    public RasterObj()
    {
        d_xform.setIdentity();
        d_color = Color.WHITE;
        nativeConstructed(RasterObj.class);
    }
    
    
    public void setSelected(boolean selected)
    {
        d_selected = selected;
        markNativeDirty();
    }
    
    @Override
    public void setVisible(boolean visible) {
        d_visible = visible;
        markNativeDirty();
    }
    
    
    /** Set the image displayed by this object. */
    public void setImage(NativeImage image)
    {
        d_image = image;
        markNativeDirty();
    }

    
    public void setTransform(Matrix4d xform) {
        // The matrix is stored by reference, not copied, so later edits to the caller's matrix
        // change what is written next without marking the object dirty.
        d_xform = xform;
        markNativeDirty();
    }

    public void setColor(Color color) {
        d_color = color;
        markNativeDirty();
    }
    

    /** Return the image displayed by this object */
    public NativeImage getImage() {
        return d_image;
    }

    @Override
    public void writeNativeData(INativeStream writer)
    {
        // Image
        writer.write(d_image);
        
        // Without an image only the image reference is written, and the flags, transform and color
        // are left out, so an empty object writes a shorter record.
        if (d_image != null) {
            writer.writeBoolean(d_visible);
            writer.writeBoolean(d_selected);
            nb3dUtil.write(writer, d_xform);
            nb3dUtil.writeFloats(writer, d_color);
        }
    }
    
    @Override
    public Class resolveNativeClass() {
        return RasterObj.class;
    }


}
