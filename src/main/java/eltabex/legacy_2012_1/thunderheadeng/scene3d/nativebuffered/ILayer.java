package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

/**
 * An interface used to tag the different types of
 * background layers (solid color, gradient, image, etc).
 */
public interface ILayer {

}
