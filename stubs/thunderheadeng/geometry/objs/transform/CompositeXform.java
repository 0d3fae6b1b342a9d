// Stand-in for the maker's thunderheadeng geometry library (not available): a chain of concatenated transforms, kept as its parts.
package thunderheadeng.geometry.objs.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix4d;

/**
 * The product parts[0] * parts[1] * ... : the last part is applied first. The parts are kept so
 * that TransformUtil.iterateFirstToLast can hand them out one by one.
 */
public final class CompositeXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	private final ITransform[] d_parts;

	/** @param parts the transforms in concatenation order (none of them composite) */
	CompositeXform(ITransform[] parts)
	{
		d_parts = parts;
	}

	/** @return the parts, in concatenation order (the last is applied first). */
	public List<ITransform> getParts()
	{
		return Arrays.asList(d_parts.clone());
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		for (ITransform part : d_parts)
			mat.mul(part.toMatrix(false));
		if (inverse)
			mat.invert();
		return mat;
	}

	@Override
	public boolean isIdentity()
	{
		for (ITransform part : d_parts)
			if (!part.isIdentity())
				return false;
		return true;
	}

	@Override
	public ITransform invert()
	{
		ITransform[] inv = new ITransform[d_parts.length];
		for (int m = 0; m < d_parts.length; m++)
			inv[d_parts.length - 1 - m] = d_parts[m].invert();
		return new CompositeXform(inv);
	}

	/**
	 * Drops identity parts and merges neighbouring translations, scalings, rotations about the same
	 * axis and matrices.
	 */
	@Override
	public ITransform optimize()
	{
		List<ITransform> parts = new ArrayList<>(d_parts.length);
		for (ITransform part : d_parts) {
			part = part.optimize();
			if (part.isIdentity())
				continue;
			ITransform merged = parts.isEmpty() ? null : merge(parts.get(parts.size() - 1), part);
			if (merged == null) {
				parts.add(part);
			} else {
				parts.remove(parts.size() - 1);
				if (!merged.isIdentity())
					parts.add(merged);
			}
		}
		if (parts.isEmpty())
			return IdentityXform.INSTANCE;
		if (parts.size() == 1)
			return parts.get(0);
		return new CompositeXform(parts.toArray(new ITransform[parts.size()]));
	}

	/** @return a * b as one transform of the same kind, or null if they do not merge. */
	private static ITransform merge(ITransform a, ITransform b)
	{
		if (a instanceof TranslateXform && b instanceof TranslateXform) {
			TranslateXform ta = (TranslateXform) a, tb = (TranslateXform) b;
			return new TranslateXform(ta.x + tb.x, ta.y + tb.y, ta.z + tb.z);
		}
		if (a instanceof ScaleXform && b instanceof ScaleXform) {
			ScaleXform sa = (ScaleXform) a, sb = (ScaleXform) b;
			return new ScaleXform(sa.x * sb.x, sa.y * sb.y, sa.z * sb.z);
		}
		if (a instanceof RotateXform && b instanceof RotateXform) {
			javax.vecmath.AxisAngle4d ra = ((RotateXform) a).getAxisAngle(), rb = ((RotateXform) b).getAxisAngle();
			if (ra.x == rb.x && ra.y == rb.y && ra.z == rb.z)
				return new RotateXform(ra.x, ra.y, ra.z, ra.angle + rb.angle);
			return null;
		}
		if (a instanceof MatrixXform && b instanceof MatrixXform) {
			Matrix4d mat = a.toMatrix(false);
			mat.mul(((MatrixXform) b).xform);
			return new MatrixXform(mat);
		}
		return null;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof CompositeXform && Arrays.equals(d_parts, ((CompositeXform) obj).d_parts);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(d_parts);
	}

	@Override
	public String toString()
	{
		return Arrays.toString(d_parts);
	}
}
