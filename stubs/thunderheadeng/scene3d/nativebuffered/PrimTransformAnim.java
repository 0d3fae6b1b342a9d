// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): one transform for all or some primitives of a display during a transform preview.
package thunderheadeng.scene3d.nativebuffered;

import java.util.BitSet;

import javax.vecmath.Matrix4d;

/** One transform for the chosen primitives (all of them if none are chosen). */
public class PrimTransformAnim implements IPrimTransformAnim
{
	private Matrix4d d_xform;
	private final BitSet d_prims;

	/** Moves every primitive. */
	public PrimTransformAnim(Matrix4d xform)
	{
		this(xform, null);
	}

	/** @param prims the primitives moved (null for all) */
	public PrimTransformAnim(Matrix4d xform, BitSet prims)
	{
		d_xform = xform == null ? null : new Matrix4d(xform);
		d_prims = prims;
	}

	public void setTransform(Matrix4d xform)
	{
		d_xform = xform == null ? null : new Matrix4d(xform);
	}

	public Matrix4d getTransform()
	{
		return d_xform == null ? null : new Matrix4d(d_xform);
	}

	@Override
	public Matrix4d getTransform(int primIx)
	{
		return (d_prims == null || d_prims.get(primIx)) ? getTransform() : null;
	}
}
