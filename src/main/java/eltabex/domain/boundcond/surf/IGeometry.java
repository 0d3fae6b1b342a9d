package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.variant.Variant;
import eltabex.io.EltaBexObjectInputStream;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/** Describes the 'geometry' of a surface with a given thickness.*/
public interface IGeometry extends Serializable {	
    /** Singleton instance of {@link Default}*/
    @SuppressWarnings("hiding")
    public static final Default DEFAULT = new Default();
    /** Instance of {@link Cartesian}; all fields set to null.*/
    @SuppressWarnings("hiding")
    public static final Cartesian CARTESIAN = new Cartesian(null, null, null);
    /** Instance of {@link Spherical}; both {@link Spherical#innerRadius} and {@link Spherical#radius} set to null.*/
    @SuppressWarnings("hiding")
    public static final Spherical SPHERICAL = new Spherical(null, null);
    /** Instance of {@link Cylindrical}; all fields set to null.*/
    @SuppressWarnings("hiding")
    public static final Cylindrical CYLINDRICAL = new Cylindrical(null, null, null);

    /** Returns the name of this geometry.*/
    public String getName();


    /** Singleton class representing the default geometry. */
    public static class Default implements IGeometry {
        static final long serialVersionUID = 1L;

        /** Returns the localized "Default".*/
        public String getName() {
            return Intl.intl("Default");
        }

        /**
         * Deserialization gives back the shared DEFAULT, so identity comparisons against DEFAULT
         * keep holding for loaded files.
         */
        private Object readResolve() throws ObjectStreamException {
            return DEFAULT;
        }
    }
    /** Flat surface geometry.*/
	public static class Cartesian implements IGeometry {
		static final long serialVersionUID = 1L;
        /** Length of this geometry, may be null.*/
    	public final UnitDouble length;
        /** Width of this geometry, may be null.*/
    	public final UnitDouble width;
        /** Thickness of this geometry, may be null.*/
    	public final UnitDouble thickness;

        /** Constructs a new cartesian geometry with the given length and width.*/
        @SuppressWarnings("hiding")
        public Cartesian(UnitDouble length, UnitDouble width) { this(length, width, null); }
        
        /** Constructs a new cartesian geometry with the given length, width and thickness.*/
        @SuppressWarnings("hiding")
        public Cartesian(UnitDouble length, UnitDouble width, UnitDouble thickness) { 
        	this.length = length; 
        	this.width = width;
        	this.thickness = thickness;
        }

        /**
         * Thickness is left out of both hashCode and equals, so geometries that differ only in
         * thickness count as equal.
         */
        @Override public int hashCode() {
            int hash = 7;
            hash = 31 * hash + theUtil.hashCode(length);
            hash = 31 * hash + theUtil.hashCode(width);
            return hash;
        }

        @Override public boolean equals(Object obj) {
            if (!(obj instanceof Cartesian)) return false;
            Cartesian geo = (Cartesian) obj;
            return theUtil.equal(length, geo.length) 
                && theUtil.equal(width, geo.width);
        }

        /** Returns "Cartesian".*/
        public String getName() { return Intl.intl("Cartesian"); }
	}

	/** Hollow spherical geometry.*/
	public static class Spherical implements IGeometry {
		static final long serialVersionUID = 1L;
        /** Inner radius of this geometry.*/
    	public final UnitDouble innerRadius;
        /** Radius of this geometry.*/
    	public final UnitDouble radius;
    	
        /** Constructs a new spherical geometry with the given inner radius and radius.*/
        public Spherical(UnitDouble innerRadius, UnitDouble radius) { 
        	this.innerRadius = innerRadius; 
        	this.radius = radius;
        }

        @Override public int hashCode() {
            int hash = 7;
            hash = 31 * hash + theUtil.hashCode(innerRadius);
            hash = 31 * hash + theUtil.hashCode(radius);
            return hash;
        }

        @Override public boolean equals(Object obj) {
            if (obj == null || obj.getClass() != getClass()) return false;
            Spherical geo = (Spherical) obj;
            return theUtil.equal(innerRadius, geo.innerRadius) 
                && theUtil.equal(radius, geo.radius);
        }

        /** Returns "Spherical".*/
        public String getName() { return Intl.intl("Spherical"); }
	}

	/**
	 * Cylindrical extends Spherical; Spherical.equals compares runtime classes, so a
	 * Spherical never equals a Cylindrical in either direction.
	 */
	public static class Cylindrical extends Spherical {
		static final long serialVersionUID = 1L;
		/** Length of this geometry.*/
		public final Variant lengthVar;
		@Deprecated
		public final UnitDouble length;
		
		/** Constructs a new cylindrical geometry with the given inner radius, radius, and length.*/
		@SuppressWarnings("hiding")
		public Cylindrical(UnitDouble innerRadius, UnitDouble radius, Variant length) { 
			super(innerRadius, radius); 
			this.lengthVar = length;
			// The deprecated field is always null for new objects and is read only when migrating
			// old files.
			this.length = null;
		}

		@Override public int hashCode() {
			int hash = 7;
			hash = 31 * hash + super.hashCode();
			hash = 31 * hash + theUtil.hashCode(lengthVar);
			return hash;
		}

		@Override public boolean equals(Object obj) {
			if (!(obj instanceof Cylindrical)) return false;
			// The length is compared through lengthVar only; the deprecated length field is
			// ignored.
			return super.equals(obj) && theUtil.equal(lengthVar, ((Cylindrical) obj).lengthVar);
		}

        /** Returns "Cylindrical".*/
        public String getName() { return Intl.intl("Cylindrical"); }
		
		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
			stream.defaultReadObject();
			// Files before version 108 stored the length as a UnitDouble
			if (stream instanceof EltaBexObjectInputStream) {
				// Only a EltaBexObjectInputStream carries a file version; with other streams the
				// migration is skipped and lengthVar stays as it was read.
				if (((EltaBexObjectInputStream) stream).getVersion() < 108) {
					// The stored UnitDouble length is wrapped as a constant Variant. A failure
					// here is only printed, which leaves lengthVar as it was read.
					try { theUtil.assignFinalField(this, Cylindrical.class, "lengthVar", Variant.constant(length)); } catch (Throwable t) { t.printStackTrace(); }
				}
			}
		}
	}
}
