package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;
import eltabex.legacy_2012_1.util.Util;

/**
 * Surface descriptions for the predefined types that are fully given by their type.
 */
public abstract class SurfDescStatic implements ISurfDesc {
	static final long serialVersionUID = 1L;

	/**
	 * None of the static descriptions calls for the mixture fraction model.
	 */
	@Override public boolean invokesMixFrac() {
		return false;
	}

	public static class Inert extends SurfDescStatic {
		static final long serialVersionUID = 1L;

		/**
		 * All instances of a marker class are equal, since they carry no state.
		 */
		@Override public boolean equals(Object obj) {
			return obj instanceof Inert;
		}

		@Override public int hashCode() {
			// A class hash keeps all equal Inert instances at one hash.
			return Inert.class.hashCode();
		}
	}

	public static class Adiabatic extends SurfDescStatic {
		static final long serialVersionUID = 1L;

		/**
		 * The velocity condition of the adiabatic wall; readObject fills it in for old streams.
		 */
		public final ISlip slip;

		public Adiabatic() {
			this(ISlip.DEFAULT);
		}

		public Adiabatic(ISlip slip) {
			this.slip = slip;
		}

		@Override public boolean equals(Object obj) {
			// slip is dereferenced, so it must be non-null; the no-argument constructor uses
			// ISlip.DEFAULT.
			return obj instanceof Adiabatic && slip.equals(((Adiabatic) obj).slip);
		}

		@Override public int hashCode() {
			// The hash comes from slip alone, matching equals.
			return slip.hashCode();
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			// Stored fields are read first; slip is absent from old streams, so it is still null
			// until replaced below.
			in.defaultReadObject();
			// Files written before stream version 38 have no slip, so it is set to the default.
			if (EltaBexObjectInputStream.getVersion(in) < 38) {
				// slip is final, so it cannot be set by plain assignment; any failure is rethrown
				// as an IOException.
				try { Util.assignFinalField(this, "slip", ISlip.DEFAULT); }
				catch (Exception e) { throw new IOException(e); }
			}
		}
	}

	public static class Open extends SurfDescStatic {
		static final long serialVersionUID = 1L;

		@Override public boolean equals(Object obj) {
			return obj instanceof Open;
		}

		@Override public int hashCode() {
			return Open.class.hashCode();
		}
	}

	public static class Mirror extends SurfDescStatic {
		static final long serialVersionUID = 1L;

		@Override public boolean equals(Object obj) {
			return obj instanceof Mirror;
		}

		@Override public int hashCode() {
			return Mirror.class.hashCode();
		}
	}

	public static class Hvac extends SurfDescStatic {
		static final long serialVersionUID = 1L;

		@Override public boolean equals(Object obj) {
			return obj instanceof Hvac;
		}

		@Override public int hashCode() {
			return Hvac.class.hashCode();
		}
	}
}
