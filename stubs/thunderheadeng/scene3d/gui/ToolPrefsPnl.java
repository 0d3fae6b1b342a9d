// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): the preferences panel of the 3D editing tools.
package thunderheadeng.scene3d.gui;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;

/**
 * Edits the preferences of the drawing and editing tools.
 */
public class ToolPrefsPnl extends guiPanel
{
	private static final long serialVersionUID = 1L;

	/** Step, in degrees, of the directions that drawing tools snap to. */
	public static final TypedProp<Double> PREF_SNAP_ANGLE = new TypedProp<>("Tools.snapAngle", 15.0);

	private final ValueField<Double> d_snapAngle = ValueFields.doubleFld(DoubleVR.between(0.0, 90.0, false, true));

	public ToolPrefsPnl()
	{
		GridBagHelper gb = new GridBagHelper(this);
		gb.addTitle("Tools");
		gb.addRow("Snap angle (degrees):", d_snapAngle);
	}

	public void load(IPropertySet props)
	{
		d_snapAngle.setValue(props.get(PREF_SNAP_ANGLE));
	}

	public void save(IPropertySet props)
	{
		props.set(PREF_SNAP_ANGLE, d_snapAngle.getValue());
	}
}
