package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;

//
//   Representation of a scene.
//
//
public class Scene extends Object3D 
    implements IRenderable
{
    
    private static final long serialVersionUID = -8082489934403927178L;
    private Camera d_camera = null;

    /** Construct an empty scene. */
    public Scene()
    {
        nativeConstructed(Scene.class);
    }
    
    
    @Override
    public void writeNativeData(INativeStream writer)
    {
        // Only the camera reference is written, and it may be null.
        writer.write(d_camera);
    }

    
    @Override
    public Class resolveNativeClass() {
        return Scene.class;
    }    

    
    public Camera getCamera() {
        return d_camera;
    }
    
    
    /** Set the camera that the scene will be rendered with */
    public void setCamera(Camera camera)
    {
        d_camera = camera;
        // The native scene is rewritten with the new camera.
        markNativeDirty();
    }

}
