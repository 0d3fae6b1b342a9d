// Stand-in for the maker's thunderheadeng geometry library (not available): the transform that leaves everything in place.
package thunderheadeng.geometry.objs.transform;

import java.io.ObjectStreamException;

import javax.vecmath.Matrix4d;

/** The identity transform; a single shared instance. */
public final class IdentityXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public static final IdentityXform INSTANCE = new IdentityXform();

	private IdentityXform()
	{
	}

	/** Keeps the instance unique after deserialization. */
	private Object readResolve() throws ObjectStreamException
	{
		return INSTANCE;
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		return mat;
	}

	@Override
	public boolean isIdentity()
	{
		return true;
	}

	@Override
	public ITransform concatenate(ITransform xform)
	{
		return xform;
	}

	@Override
	public ITransform invert()
	{
		return this;
	}

	@Override
	public ITransform optimize()
	{
		return this;
	}

	@Override
	public String toString()
	{
		return "Identity";
	}
}
