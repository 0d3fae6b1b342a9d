// Stand-in for the maker's thunderheadeng geometry library (not available): a 3D affine transform (node transforms in model files, tool and FDS MOVE transforms).
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * An immutable affine transform of 3D space. a.concatenate(b) is the matrix product a*b: b is
 * applied first, then a.
 */
public interface ITransform extends Serializable
{
	/** Applies a transform to points (with translation) and vectors (without). */
	public interface ITransformer
	{
		public void transform(Point3d p);

		public void transform(Vector3d v);

		public default Point3d transformNew(Point3d p)
		{
			Point3d result = new Point3d(p);
			transform(result);
			return result;
		}

		public default Vector3d transformNew(Vector3d v)
		{
			Vector3d result = new Vector3d(v);
			transform(result);
			return result;
		}
	}

	/**
	 * @param inverse true for the matrix of the inverse transform
	 * @return a new matrix of this transform (or of its inverse)
	 * @throws javax.vecmath.SingularMatrixException if the inverse is asked for and does not exist
	 */
	public Matrix4d toMatrix(boolean inverse);

	public default boolean isIdentity()
	{
		return false;
	}

	/** @return the transform with its matrix and derived data. */
	public default TransformInfo getInfo()
	{
		return new TransformInfo(this);
	}

	/** @return this * xform: xform is applied first, then this. */
	public default ITransform concatenate(ITransform xform)
	{
		return TransformUtil.concatenate(this, xform);
	}

	/**
	 * @return the inverse transform
	 * @throws javax.vecmath.SingularMatrixException if there is none
	 */
	public default ITransform invert()
	{
		return new MatrixXform(toMatrix(true));
	}

	/** @return an equal transform with identities dropped and like neighbours merged. */
	public default ITransform optimize()
	{
		return isIdentity() ? IdentityXform.INSTANCE : this;
	}
}
