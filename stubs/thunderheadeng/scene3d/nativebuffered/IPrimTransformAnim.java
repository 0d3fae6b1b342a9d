// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): moves primitives of a display while a transform is previewed.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;

/** Gives the transform that moves each primitive of a display while a transform is previewed. */
public interface IPrimTransformAnim
{
	/** @return the transform of primitive primIx, or null if it stays in place. */
	Matrix4d getTransform(int primIx);
}
