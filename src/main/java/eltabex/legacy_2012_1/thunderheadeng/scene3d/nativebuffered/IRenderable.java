/*
 * Marks objects that are both disposable displayables and natively mirrored.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativelyMirrored;

public interface IRenderable extends IDisplayable, INativelyMirrored {

}
