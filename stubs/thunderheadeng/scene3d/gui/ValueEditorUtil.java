// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): ValueEditorUtil, which sets up the value editor of the drawing tools with the kinds of values they take (a location, a distance, an offset from the last point, an absolute position) and reads or writes the typed location.
package thunderheadeng.scene3d.gui;

import java.text.ParseException;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ValueEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.format.AFormat;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Global;

/**
 * Registers the value kinds of the drawing tools in a ValueEditor. A location or absolute position
 * is typed as "x, y, z" and read as a UnitPoint3D, a distance as a UnitDouble, an offset from the
 * last point as an Offset; numbers without a unit are in the unit source's current unit.
 */
public class ValueEditorUtil
{
	private static final String LOCATION = "LOCATION";
	private static final String DISTANCE = "DISTANCE";
	private static final String OFFSET = "OFFSET";
	private static final String POSITION = "POSITION";

	/** An offset (dx, dy, dz) from the last point, as typed in the value editor. */
	public static class Offset
	{
		public final UnitPoint3D delta;

		public Offset(UnitPoint3D delta)
		{
			this.delta = delta;
		}
	}

	public static void configureLocation(ValueEditor editor, IUnitSrc unitSrc, String desc)
	{
		editor.addChoice(LOCATION, new ValueEditor.Choice(desc, new ValueField<UnitPoint3D>(new PointFormat(unitSrc), null)));
	}

	/** Adds the choices whose description is given (a null description leaves its choice out). */
	public static void configureOffset(ValueEditor editor, IUnitSrc unitSrc, String distDesc, String relOffsetDesc,
			String absPosDesc)
	{
		if (distDesc != null)
			editor.addChoice(DISTANCE, new ValueEditor.Choice(distDesc, ValueFields.udFld(unitSrc)));
		if (relOffsetDesc != null)
			editor.addChoice(OFFSET, new ValueEditor.Choice(relOffsetDesc, new ValueField<Offset>(new OffsetFormat(unitSrc), null)));
		if (absPosDesc != null)
			editor.addChoice(POSITION, new ValueEditor.Choice(absPosDesc, new ValueField<UnitPoint3D>(new PointFormat(unitSrc), null)));
	}

	/** Adds the named value kinds (LOCATION, DISTANCE, OFFSET, POSITION) with plain descriptions. */
	public static void configure(ValueEditor editor, IUnitSrc unitSrc, String... valueTypes)
	{
		for (String type : valueTypes) {
			if (LOCATION.equals(type))
				configureLocation(editor, unitSrc, "Location (x,y,z)");
			else if (DISTANCE.equals(type))
				configureOffset(editor, unitSrc, "Distance", null, null);
			else if (OFFSET.equals(type))
				configureOffset(editor, unitSrc, null, "Offset (dx,dy,dz)", null);
			else if (POSITION.equals(type))
				configureOffset(editor, unitSrc, null, null, "Position (x,y,z)");
		}
	}

	/** @return the point typed in the editor in unit u, or null if the current value is not a point */
	public static Point3d getLocation(ValueEditor editor, Unit u)
	{
		Object value = editor.getValue();
		return value instanceof UnitPoint3D ? ((UnitPoint3D) value).getValue(u) : null;
	}

	/** Shows the location field with loc, given in unit u. */
	public static void setLocation(ValueEditor editor, Point3d loc, Unit u)
	{
		editor.setValueType(LOCATION);
		editor.setValue(loc == null ? null : new UnitPoint3D(loc, u));
	}

	private static UnitPoint3D parsePoint(String s, IUnitSrc unitSrc) throws ParseException
	{
		String[] parts = s.split(",");
		if (parts.length != 3)
			throw new ParseException("Expected three values: x, y, z", 0);
		UnitDouble[] coords = new UnitDouble[3];
		for (int i = 0; i < 3; i++) {
			coords[i] = Global.parseUnitDouble(parts[i].trim(), unitSrc.getUnit());
			if (coords[i] == null)
				throw new ParseException("Expected three values: x, y, z", 0);
		}
		return new UnitPoint3D(coords);
	}

	private static String formatPoint(UnitPoint3D p, IUnitSrc unitSrc)
	{
		Unit u = unitSrc.getUnit() != null ? unitSrc.getUnit() : p.getUnit();
		return Global.format(p.x(u), u) + ", " + Global.format(p.y(u), u) + ", " + Global.format(p.z(u), u);
	}

	private static class PointFormat extends AFormat<UnitPoint3D>
	{
		private static final long serialVersionUID = 1L;

		private final IUnitSrc d_unitSrc;

		PointFormat(IUnitSrc unitSrc)
		{
			d_unitSrc = unitSrc;
		}

		@Override
		protected UnitPoint3D parse(String s) throws ParseException
		{
			return parsePoint(s, d_unitSrc);
		}

		@Override
		protected String toString(UnitPoint3D val)
		{
			return formatPoint(val, d_unitSrc);
		}

		@Override
		public UnitPoint3D fromNumber(double number)
		{
			return new UnitPoint3D(number, number, number, d_unitSrc.getUnit());
		}
	}

	private static class OffsetFormat extends AFormat<Offset>
	{
		private static final long serialVersionUID = 1L;

		private final IUnitSrc d_unitSrc;

		OffsetFormat(IUnitSrc unitSrc)
		{
			d_unitSrc = unitSrc;
		}

		@Override
		protected Offset parse(String s) throws ParseException
		{
			return new Offset(parsePoint(s, d_unitSrc));
		}

		@Override
		protected String toString(Offset val)
		{
			return formatPoint(val.delta, d_unitSrc);
		}

		@Override
		public Offset fromNumber(double number)
		{
			return new Offset(new UnitPoint3D(number, number, number, d_unitSrc.getUnit()));
		}
	}
}
