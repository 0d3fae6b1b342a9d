// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): a transform preview that shows nothing.
package thunderheadeng.scene3d.transformpreview;

import javax.vecmath.Matrix4d;

/**
 * Preview for objects that are not shown while transformed.
 */
public class EmptyTransformPreview implements ITransformPreview
{
	public static final EmptyTransformPreview INSTANCE = new EmptyTransformPreview();

	private EmptyTransformPreview() {}

	@Override
	public void setTransform(Matrix4d xform) {}

	@Override
	public void setCopyMode(boolean copyMode) {}

	@Override
	public void end() {}
}
