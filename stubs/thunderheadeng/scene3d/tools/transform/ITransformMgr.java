// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): moves, rotates and copies the selected objects for the transform tools.
package thunderheadeng.scene3d.tools.transform;

import java.util.function.IntFunction;

import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;

/**
 * Applies a transform to the objects being transformed: begin, modify as the mouse moves, then
 * commit or cancel.
 */
public interface ITransformMgr {

	/** Whether something can be transformed now. */
	public boolean canTransform();

	public boolean isTransforming();

	public boolean isTransforming(Object o);

	/** The object a transform preview stands for, or the object itself. */
	public Object getProxySource(Object obj);

	public boolean isTransformValid();

	/** The degrees of freedom of the transformed objects. */
	public IDOF getDOF();

	/** Whether committing makes copies (one per iteration) instead of moving the objects. */
	public void setCopyMode(boolean copyMode);

	public boolean getCopyMode();

	public void begin();

	/** Sets the transform of each iteration (copy). */
	public void modify(IntFunction<ITransform> generator);

	public void cancel();

	/** Applies the transform, then runs postOp. */
	public void commit(Runnable postOp);
}
