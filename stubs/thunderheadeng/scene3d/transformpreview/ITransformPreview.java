// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): the live preview of objects while an interactive transform is in progress.
package thunderheadeng.scene3d.transformpreview;

import javax.vecmath.Matrix4d;

/**
 * Shows objects being transformed: started by a display manager, updated with each new transform
 * and ended once the transform is committed or cancelled.
 */
public interface ITransformPreview
{
	/** The current transform (model coordinates) of the previewed objects. */
	void setTransform(Matrix4d xform);

	/** In copy mode the originals stay in place and transformed copies are shown. */
	void setCopyMode(boolean copyMode);

	/** Puts every display back as it was before the preview. */
	void end();
}
