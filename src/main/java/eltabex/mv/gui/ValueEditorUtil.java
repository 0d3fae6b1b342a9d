/*
 * Adapts the general scene editor helpers to this application's units. Each configure method
 * passes the length unit source taken from UnitSystem, and getLocation and setLocation convert
 * with Geometry.LU. Every method delegates straight to the superclass's static method of the same
 * role, so callers of this class never choose a unit themselves.
 */
package eltabex.mv.gui;

import javax.vecmath.Point3d;

import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ValueEditor;
import thunderheadeng.units.IUnitSrc;

/**
 * These static methods hide the superclass methods of the same name, so calls made through this
 * class pick up the application's length unit and the superclass versions stay reachable by their
 * full name.
 */
public class ValueEditorUtil extends thunderheadeng.scene3d.gui.ValueEditorUtil
	{
	public static void configureLocation(ValueEditor editor, String desc)
		{
		thunderheadeng.scene3d.gui.ValueEditorUtil.configureLocation(editor,
				UnitSystem.getSource(UnitSystem.LENGTH), desc);
		}
	
	public static void configureOffset(ValueEditor editor, String distDesc, String relOffsetDesc,
			String absPosDesc)
		{
		// The distance, relative offset and absolute position fields all use the same length unit
		// source.
		IUnitSrc unitType = UnitSystem.getSource(UnitSystem.LENGTH);
		thunderheadeng.scene3d.gui.ValueEditorUtil.configureOffset(editor, unitType, distDesc,
				relOffsetDesc, absPosDesc);
		}
	
	public static void configure(ValueEditor editor, String... valueTypes)
		{
		// Each entry in valueTypes is passed through unchanged; only the length unit is added.
		thunderheadeng.scene3d.gui.ValueEditorUtil.configure(editor, UnitSystem.getSource(UnitSystem.LENGTH),
				valueTypes);
		}
	
	/** Gets the location inside the given {@link ValueEditor}, in {@link Geometry#LU} units. */
	public static Point3d getLocation(ValueEditor editor)
		{
		return thunderheadeng.scene3d.gui.ValueEditorUtil.getLocation(editor,
				Geometry.LU);
		}
	
	/** Sets the location inside the given {@link ValueEditor}, given in {@link Geometry#LU} units. */
	public static void setLocation(ValueEditor editor, Point3d loc)
		{
		thunderheadeng.scene3d.gui.ValueEditorUtil.setLocation(editor, loc,
				Geometry.LU);
		}
	}
