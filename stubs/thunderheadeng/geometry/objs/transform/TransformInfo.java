// Stand-in for the maker's thunderheadeng geometry library (not available): a transform together with its matrix, as geometry and tools apply it.
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;

/** A transform with its matrix worked out once, for applying it to geometry. */
public class TransformInfo
{
	/** The transform described. */
	public final ITransform xform;

	private final Matrix4d d_matrix;

	private final boolean d_identity;

	public TransformInfo(ITransform xform)
	{
		this.xform = xform;
		d_matrix = xform.toMatrix(false);
		d_identity = xform.isIdentity();
	}

	/** @param matrix the transform matrix (copied) */
	public TransformInfo(Matrix4d matrix)
	{
		this(new MatrixXform(new Matrix4d(matrix)));
	}

	public boolean isIdentity()
	{
		return d_identity;
	}

	/** @return a new copy of the transform matrix. */
	public Matrix4d getMatrix()
	{
		return new Matrix4d(d_matrix);
	}

	/** @return true if the transform turns space inside out (mirrors), so faces change orientation. */
	public boolean isMirror()
	{
		Matrix3d rot = new Matrix3d();
		d_matrix.getRotationScale(rot);
		return rot.determinant() < 0;
	}

	/** @return an applier of this transform to points and vectors. */
	public ITransform.ITransformer getTransformer()
	{
		final Matrix4d mat = d_matrix;
		return new ITransform.ITransformer() {
			@Override
			public void transform(Point3d p)
			{
				mat.transform(p);
			}

			@Override
			public void transform(Vector3d v)
			{
				mat.transform(v);
			}
		};
	}

	/** @return this transform times the given one (the given one applied first). */
	public TransformInfo concatenate(ITransform other)
	{
		return xform.concatenate(other).getInfo();
	}

	public TransformInfo concatenate(TransformInfo other)
	{
		return concatenate(other.xform);
	}

	/** Grows box by the bounds of the transformed geometry and returns it. */
	public AABox getBounds(IGeom geom, AABox box)
	{
		if (d_identity)
			return geom.getBoundingBox(box);
		return geom.transform(this, 0).getBoundingBox(box);
	}

	/** @return true if the degrees of freedom allow this transform. */
	public boolean isAccepted(IDOF dof)
	{
		return dof.accept(getMatrix());
	}

	@Override
	public String toString()
	{
		return String.valueOf(xform);
	}
}
