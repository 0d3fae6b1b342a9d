// Stand-in for the maker's thunderheadeng geometry library (not available): factories and helpers for transforms (translate, scale, rotate, mirror, concatenation).
package thunderheadeng.geometry.objs.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.Plane3d;

/** Builds and combines transforms. */
public class TransformUtil
{
	public static final ITransform IDENTITY = IdentityXform.INSTANCE;

	public static final TransformInfo IDENTITY_INFO = new TransformInfo(IDENTITY);

	public static ITransform translate(double x, double y, double z)
	{
		return new TranslateXform(x, y, z);
	}

	public static ITransform scale(double x, double y, double z)
	{
		return new ScaleXform(x, y, z);
	}

	/** @param angle radians, right-handed about the axis (x, y, z) */
	public static ITransform rotate(double x, double y, double z, double angle)
	{
		return new RotateXform(x, y, z, angle);
	}

	public static ITransform rotate(AxisAngle4d aa)
	{
		return new RotateXform(aa);
	}

	/** @return the reflection through the plane x*px + y*py + z*pz + w = 0. */
	public static ITransform mirror(Plane3d plane)
	{
		double len = Math.sqrt(plane.x * plane.x + plane.y * plane.y + plane.z * plane.z);
		double nx = plane.x / len, ny = plane.y / len, nz = plane.z / len, d = plane.w / len;
		// p' = p - 2 (n.p + d) n
		Matrix4d mat = new Matrix4d(
			1 - 2 * nx * nx, -2 * nx * ny, -2 * nx * nz, -2 * d * nx,
			-2 * ny * nx, 1 - 2 * ny * ny, -2 * ny * nz, -2 * d * ny,
			-2 * nz * nx, -2 * nz * ny, 1 - 2 * nz * nz, -2 * d * nz,
			0, 0, 0, 1);
		return new MatrixXform(mat);
	}

	/** @return a * b (b applied first); identities are dropped and chains kept flat. */
	public static ITransform concatenate(ITransform a, ITransform b)
	{
		if (a.isIdentity())
			return b;
		if (b.isIdentity())
			return a;
		List<ITransform> parts = new ArrayList<>();
		addParts(a, parts);
		addParts(b, parts);
		return new CompositeXform(parts.toArray(new ITransform[parts.size()]));
	}

	private static void addParts(ITransform xform, List<ITransform> parts)
	{
		if (xform instanceof CompositeXform)
			parts.addAll(((CompositeXform) xform).getParts());
		else
			parts.add(xform);
	}

	/**
	 * Hands the parts of a concatenated transform to the consumer in the order they act on a point
	 * (the last concatenated first); any other transform is handed over as it is.
	 */
	public static void iterateFirstToLast(ITransform xform, Consumer<? super ITransform> consumer)
	{
		if (xform instanceof CompositeXform) {
			List<ITransform> parts = ((CompositeXform) xform).getParts();
			for (int m = parts.size() - 1; m >= 0; m--)
				consumer.accept(parts.get(m));
		} else {
			consumer.accept(xform);
		}
	}
}
