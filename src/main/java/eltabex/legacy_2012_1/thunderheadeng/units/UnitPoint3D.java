package eltabex.legacy_2012_1.thunderheadeng.units;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;

/**
 * Immutable 3D point with units.
 */
public class UnitPoint3D implements Serializable, ILegacy_2012_1 {
	static final long serialVersionUID = 1;
	
	private final double x;
	private final double y;
	private final double z;
	private final Unit d_unit;
	
	public UnitPoint3D(List<UnitDouble> coords) {
		this(coords.get(0), coords.get(1), coords.get(2));
	}
	
	public UnitPoint3D(UnitDouble ... coords) {
		this(coords[0], coords[1], coords[2]);
	}
	
	public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z) {
		// y and z are converted into x's unit, and the point takes x's unit. For example, x = 1 m
		// and y = 50 cm gives a stored y of 0.5 in metres.
		this(x.getValueNoUnit(), y.getValue(x.getUnit()), z.getValue(x.getUnit()),
			x.getUnit());
	}
	
	/**
	 * Pass in raw values here; they will not be converted.  If you want to 
	 * convert them, use {@link #convert(Unit)}.
	 */
	public UnitPoint3D(double x, double y, double z, Unit unit) {
		this.x = x;
		this.y = y;
		this.z = z;
		d_unit = unit;
	}
	
	public UnitPoint3D(double[] data, Unit unit) {
		this(data[0], data[1], data[2], unit);
	}
	
	/**
	 * Defined for compatibility with Point3d and Tuple3d.
	 */
	public UnitPoint3D(Point3d point, Unit u) { this(point.x, point.y, point.z, u); } 
	
	/**
	 * Defined for compatibility with Point3d and Tuple3d.
	 */
	public UnitPoint3D(Tuple3d vec, Unit unit) {
		this(vec.x, vec.y, vec.z, unit);
	}
	
	//
	// ILegacy
	//
	
	@Override
	public thunderheadeng.units.UnitPoint3D fromLegacy(LegacyDictionary_2012_1 dict) {
		// Raw values and unit are copied across unchanged, with no conversion.
		return new thunderheadeng.units.UnitPoint3D(x, y, z, d_unit);
	}
	
	//
	// INTERFACE
	//
	
	public void add(AABox box, Unit u) {
		// The box receives plain numbers in unit u, so every point added to the same box must use
		// the same u.
		box.addPoint(x(u), y(u), z(u));
	}
	
	/**
	 * Get the value of this tuple, converted to the target unit.
	 */
	public UnitPoint3D convert(Unit u) {
		// The converter runs from the stored unit to u. The new point carries u, so its raw values
		// are already in that unit.
		Converter cvt = d_unit.getConverterTo(u);
		return new UnitPoint3D(cvt.convert(x), cvt.convert(y), cvt.convert(z), u);
	}
	
	public static UnitPoint3D convert(Point3d p, Unit from, Unit to) {
		Converter cvt = from.getConverterTo(to);
		return new UnitPoint3D(cvt.convert(p.x), cvt.convert(p.y), cvt.convert(p.z), to);
	}
	
	/**
	 * Get the value of this point, converted to the target unit, as an old 
	 * Point3d object.
	 */
	public Point3d getValue(Unit desiredUnit) {
		assert d_unit != null;
		// Equal units skip conversion and copy the raw values directly.
		if (desiredUnit.equals(d_unit))
			return new Point3d(x, y, z);
		else
			return new Point3d(
					UnitDouble.convert(x, d_unit, desiredUnit),
					UnitDouble.convert(y, d_unit, desiredUnit), 
					UnitDouble.convert(z, d_unit, desiredUnit));	
	}	

	public Point3d getPoint3dValue(Unit desiredUnit) {
		return getValue(desiredUnit);
	}	
	
	public Vector3d getVector3dValue(Unit desiredUnit) {
		assert d_unit != null;
		if (desiredUnit.equals(d_unit))
			return new Vector3d(x, y, z);
		else
			return new Vector3d(
					UnitDouble.convert(x, d_unit, desiredUnit),
					UnitDouble.convert(y, d_unit, desiredUnit), 
					UnitDouble.convert(z, d_unit, desiredUnit));
	}
	
	public void getData(double[] data, Unit desiredUnit) {
		// Only indices 0 to 2 are written. Any extra elements are left untouched.
		assert data.length >= 3;
		data[0] = x(desiredUnit);
		data[1] = y(desiredUnit);
		data[2] = z(desiredUnit);
	}		
	
	public UnitDouble xu() {
		return new UnitDouble(x, d_unit);
	}
	
	public UnitDouble yu() {
		return new UnitDouble(y, d_unit);
	}
	
	public UnitDouble zu() {
		return new UnitDouble(z, d_unit);
	}
	
	public double x(Unit desiredUnit) {
		return UnitDouble.convert(x, d_unit, desiredUnit); 
	}
	
	public double y(Unit desiredUnit) {
		return UnitDouble.convert(y, d_unit, desiredUnit); 
	}
	
	public double z(Unit desiredUnit) {
		return UnitDouble.convert(z, d_unit, desiredUnit); 
	}
	
	/**
	 * Gets the number of units for the x coordinate. Use this to get values in
	 * bulk; for specific units, use {@link #x(Unit)} instead.
	 */
	public double x() {
		return x;
	}
	
	/**
	 * Gets the number of units for the y coordinate. Use this to get values in
	 * bulk; for specific units, use {@link #y(Unit)} instead.
	 */	
	public double y() {
		return y;
	}
	
	/**
	 * Gets the number of units for the z coordinate. Use this to get values in
	 * bulk; for specific units, use {@link #z(Unit)} instead.
	 */	
	public double z() {
		return z;
	}
	
	public Unit getUnit() {
		return d_unit;
	}
	
	public UnitPoint3D add(UnitPoint3D p) {
		// An all-zero raw p returns this same instance with no conversion. Otherwise p is
		// converted into this point's unit, and the result keeps this unit.
		if (p.x == 0 && p.y == 0 && p.z == 0) return this;
		else return new UnitPoint3D(x + p.x(d_unit), y + p.y(d_unit), z + p.z(d_unit), d_unit);
	}
	
	public UnitPoint3D sub(UnitPoint3D p) {
		// Same shortcut and unit rule as add.
		if (p.x == 0 && p.y == 0 && p.z == 0) return this;
		else return new UnitPoint3D(x - p.x(d_unit), y - p.y(d_unit), z - p.z(d_unit), d_unit);
	}
	
	//
	// Object
	//

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof UnitPoint3D)) return false;
		UnitPoint3D p = (UnitPoint3D) obj;
		// With the same unit, raw values are compared. Otherwise p is converted into this point's
		// unit and compared with exact ==, so rounding in the conversion can make two points
		// unequal.
		if (d_unit.equals(p.d_unit))
			return  x == p.x && y == p.y && z == p.z; 
		else 
			// Do NOT compare magnitude of vectors
			return UnitDouble.areCompatible(d_unit, p.d_unit) 
				&& x == p.x(d_unit) && y == p.y(d_unit) && z == p.z(d_unit); 
	}
	 
	@Override
	public int hashCode() {
		// The hash uses the sum of the raw coordinates, so (1,2,3) and (3,2,1) in the same unit
		// hash alike.
		return UnitDouble.hashCode(x + y + z, d_unit);
	}
	
	@Override
	public String toString() {
		return "(" + x + "," + y + "," + z + ") " + d_unit;
	}
}
