package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

/**
 * Tag class indicating that an object is intended to occupy space in a scene or world;
 * that is, objects which are appropriate as children for instances of Scene and its subclasses.
 */
public class ISceneObject extends Object3D implements IDisplayable {
    /**
     * Adds no members; it only marks objects that are valid scene children.
     */
    private static final long serialVersionUID = 3756427821641448895L;

}
