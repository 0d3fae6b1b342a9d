/*
 * Fixed surface descriptions for predefined surface kinds, where each nested subclass returns its
 * own PredefSurf constant from getPredefType. All subclasses except Adiabatic hold no fields, so
 * their equals and isEquiv reduce to an instanceof test. Where they override hashCode, they return
 * the class's hash, so equal instances hash alike. Adiabatic holds a deprecated slip value and
 * compares it in isEquiv. Its equals is delegated to SurfaceUtil.surfDescEquals, and it can supply
 * a non-static ConstantTempSurfDesc equivalent.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.domain.APyroObject;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.util.Util;

/**
 * Surface description implementations for all predefined types that can be statically represented directly from
 * their types.
 */
public abstract class SurfDescStatic extends APyroObject implements ISurfDesc {

	static final long serialVersionUID = 1L;

	public abstract PredefSurf getPredefType();


	public static class Inert extends SurfDescStatic {

		static final long serialVersionUID = 1L;

		@Override public boolean equals(Object obj) {
			return obj instanceof Inert;
		}

		@Override public int hashCode() {
			// Every Inert equals every other, so hashing by class keeps hashCode consistent with
			// equals.
			return Inert.class.hashCode();
		}

		@Override public PredefSurf getPredefType() {
			return PredefSurf.INERT;
		}

		@Override public boolean isEquiv(Object obj) {
			return obj instanceof Inert;
		}

	}

	public static class Default extends SurfDescStatic {

		static final long serialVersionUID = 1L;

		@Override public boolean equals(Object obj) {
			return obj instanceof Default;
		}

		@Override public PredefSurf getPredefType() {
			return PredefSurf.DEFAULT;
		}

		@Override public boolean isEquiv(Object obj) {
			return obj instanceof Default;
		}

	}

	public static class Adiabatic extends SurfDescStatic {

		static final long serialVersionUID = 1L;

		@Deprecated public final ISlip slip;

		public Adiabatic() {
			// Uses ISlip.DEFAULT as the slip.
			this(ISlip.DEFAULT);
		}

		public Adiabatic(ISlip slip) {
			this.slip = slip;
		}

		@Override public boolean isEquiv(Object obj) {
			// Unlike the stateless subclasses, equivalence also needs equal slip values.
			return obj instanceof Adiabatic && slip.equals(((Adiabatic)obj).slip);
		}

		@Override public boolean equals(Object obj) {
			if (obj instanceof ISurfDesc == false)
				return false;

			// Accepts any ISurfDesc, so whether an Adiabatic matches another description type is
			// left to SurfaceUtil.surfDescEquals.
			return SurfaceUtil.surfDescEquals(this, (ISurfDesc) obj);
		}

		public static ISurfDesc getNonStaticRep() {
			// A fresh constant-temperature description built from an adiabatic temperature
			// regulation and the default geometry.
			return new ConstantTempSurfDesc(TempRegulation.newAdiabaticTR(null, false), null, IGeometry.DEFAULT);
		}

		@SuppressWarnings("unused")
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();

			// Streams with a format version below 38 get slip set to ISlip.DEFAULT. A failure is
			// rethrown as IOException carrying only the message.
			if (EltaBexObjectInputStream.getVersion(in) < 38) {
				try { Util.assignFinalField(this, "slip", ISlip.DEFAULT); }
				catch (Exception e) { throw new IOException(e.getLocalizedMessage()); }
			}
		}

		@Override public PredefSurf getPredefType() {
			return PredefSurf.ADIABATIC;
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

		@Override public PredefSurf getPredefType() {
			return PredefSurf.OPEN;
		}

		@Override public boolean isEquiv(Object obj) {
			return obj instanceof Open;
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

		@Override public PredefSurf getPredefType() {
			return PredefSurf.MIRROR;
		}

		@Override public boolean isEquiv(Object obj) {
			return obj instanceof Mirror;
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

		@Override public PredefSurf getPredefType() {
			return PredefSurf.HVAC;
		}

		@Override public boolean isEquiv(Object obj) {
			return obj instanceof Hvac;
		}

	}

	public static class Periodic extends SurfDescStatic {

		static final long serialVersionUID = 1L;

		@Override public boolean equals(Object obj) {
			// Every Periodic equals every other.
			return obj instanceof Periodic;
		}

		@Override public PredefSurf getPredefType() {
			return PredefSurf.PERIODIC;
		}

		@Override public boolean isEquiv(Object obj) {
			return obj instanceof Periodic;
		}

	}

	public static class PeriodicFlowOnly extends SurfDescStatic {

		static final long serialVersionUID = 1L;

		@Override public boolean equals(Object obj) {
			// Every PeriodicFlowOnly equals every other, but a Periodic is not equal to it.
			return obj instanceof PeriodicFlowOnly;
		}

		@Override public PredefSurf getPredefType() {
			return PredefSurf.PERIODIC_FLOW_ONLY;
		}

		@Override public boolean isEquiv(Object obj) {
			return obj instanceof PeriodicFlowOnly;
		}

	}

}
