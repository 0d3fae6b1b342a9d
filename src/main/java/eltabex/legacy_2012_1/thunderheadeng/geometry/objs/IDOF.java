package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Set;

import javax.vecmath.Matrix4d;

/**
 * The transforms a geometry can take and keep its kind (a box stays a box only under
 * axis-aligned transforms, for example).
 */
public interface IDOF extends Serializable
{
	/** @return true if the transform is allowed. */
	public boolean accept(Matrix4d xform);

	/** Any transform. */
	public static final IDOF FREE = new Rule(0, "Any transformation is allowed.");
	/** Only transforms that map the axes onto the axes (moves, mirrors, scales and quarter turns). */
	public static final IDOF ALIGNED = new Rule(1, "Rotations must be multiples of 90 degrees about the X, Y or Z axis.");
	/** No transform but the identity. */
	public static final IDOF NONE = new Rule(2, "The object can not be transformed.");
	/** Moves, uniform scaling and rotations about the Z axis. */
	public static final IDOF ROT_Z = new Rule(3, "Rotations must be about the Z axis.");

	/** Accepts a transform only if every part accepts it. */
	public static class CompositeDOF implements IDOF
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Not copied. equals and hashCode follow this set, so two composites over equal sets are
		 * equal.
		 */
		public final Set<IDOF> dofs;

		public CompositeDOF(Set<IDOF> dofs)
		{
			this.dofs = dofs;
		}

		@Override
		public boolean accept(Matrix4d xform)
		{
			// An empty set accepts every transform.
			for (IDOF dof : dofs)
				if (!dof.accept(xform))
					return false;
			return true;
		}


		@Override
		public boolean equals(Object obj)
		{
			return obj == this || (obj instanceof CompositeDOF && ((CompositeDOF) obj).dofs.equals(dofs));
		}

		@Override
		public int hashCode()
		{
			return dofs.hashCode();
		}
	}

	/** One of the simple DOFs; resolves to the shared constant when read back. */
	public static final class Rule implements IDOF
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Entries within 1e-9 of zero count as zero, so small rounding errors in a composed matrix
		 * still pass.
		 */
		private static final double EPS = 1e-9;

		private final int d_kind;
		private final String d_rule;

		private Rule(int kind, String rule)
		{
			d_kind = kind;
			d_rule = rule;
		}

		@Override
		public boolean accept(Matrix4d m)
		{
			switch (d_kind) {
			// The kinds match the first constructor arguments of FREE, ALIGNED, NONE and ROT_Z.
			case 0:
				return true;
			// Only the upper-left 3x3 part is read. Any translation passes, and so does any
			// non-zero size of the single entry in each column, such as a scale or a mirror.
			case 1:
				// each column of the linear part has exactly one non-zero entry
				for (int c = 0; c < 3; c++) {
					int nz = 0;
					for (int r = 0; r < 3; r++)
						if (Math.abs(m.getElement(r, c)) > EPS)
							nz++;
					if (nz != 1)
						return false;
				}
				return true;
			// All sixteen entries, translation included, must match the identity within EPS.
			case 2:
				Matrix4d id = new Matrix4d();
				id.setIdentity();
				return m.epsilonEquals(id, EPS);
			// m22 must be positive, so a transform that flips z is refused. Translation and the x,
			// y block are not checked.
			default:
				// z maps to z and x, y stay in the xy plane
				return Math.abs(m.m20) < EPS && Math.abs(m.m21) < EPS
					&& Math.abs(m.m02) < EPS && Math.abs(m.m12) < EPS
					&& m.m22 > EPS;
			}
		}


		/**
		 * A deserialized Rule is replaced by the shared constant of its kind, so identity
		 * comparisons such as == IDOF.FREE still hold after reading. An unknown kind reads back as
		 * ROT_Z.
		 */
		private Object readResolve()
		{
			switch (d_kind) {
			case 0: return FREE;
			case 1: return ALIGNED;
			case 2: return NONE;
			default: return ROT_Z;
			}
		}
	}
}
