/*
 * Builds a rotation dialog in which the user picks one axis from three radio buttons, an angle and
 * a base point, and taskTransform packs these, with the mediator, objects and copy count from
 * TransformDialog, into a RotateTask. The degree of freedom from getDOF sets, per axis, whether
 * rotation is free, limited to multiples of 90 degrees, or disabled. updateSelection records this
 * per-axis freedom, and updateControls uses it each time an axis button fires. updateControls
 * swaps between a free angle field and a combo box of 90-degree steps, and disables the base field
 * of the selected axis. The constructor builds every control before calling updateSelection, and
 * calls super.init last.
 */
package eltabex.gui.geom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.vecmath.Vector3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.RotateTask;
import eltabex.domain.tasks.TransformTask;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

/**
 * Dialog for rotation tasks
 * 
 */
public class RotateDialog extends TransformDialog
{
	private static final long serialVersionUID = -5714521430471622522L;
	
	private final ValueField<UnitDouble> d_bx;
	private final ValueField<UnitDouble> d_by;
	private final ValueField<UnitDouble> d_bz;
	private final guiRadioButton d_ax, d_ay, d_az;
	private final guiComboBox<UnitDouble> d_angleCB;
	private final ValueField<UnitDouble> d_angle;

	/**
	 * FREE allows any typed angle, ALIGNED limits the angle to the combo box choices, and NONE
	 * disables that axis button.
	 */
	private enum RotType
	{
		FREE, ALIGNED, NONE
	}

	private static final String ROTATE = Intl.intl("Rotate");

	/**
	 * Set only by updateSelection, from the objects' DOF, and read by updateControls.
	 */
	private RotType d_allowedRotX;
	private RotType d_allowedRotY;
	private RotType d_allowedRotZ;

	public RotateDialog(PyroMod mediator, Collection<? extends IPyroObject> objs)
	{
		super(Intl.intl(ROTATE), mediator, objs, true, true);

		//-------------------------------------------------------------------
		ActionListener ctrlUpdateListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Runs on every axis button action so the angle control and the base fields follow
				// the newly selected axis.
				updateControls();
			}
		};

		d_ax = new guiRadioButton("X");
		d_ay = new guiRadioButton("Y");
		// Z starts selected, which matches the Z fallback in getRotateAxis.
		d_az = new guiRadioButton("Z",true);

		d_ax.addActionListener(ctrlUpdateListener);
		d_ay.addActionListener(ctrlUpdateListener);
		d_az.addActionListener(ctrlUpdateListener);

		// Grouping keeps a single axis selected, so the if-chain in getRotateAxis sees at most one
		// true button.
		ButtonGroup axisGroup = new ButtonGroup();
		axisGroup.add(d_ax);
		axisGroup.add(d_ay);
		axisGroup.add(d_az);

		Unit deg = NonSI.DEGREE_ANGLE;
		// Angles offered when rotation is ALIGNED: -270 to 270 degrees in 90-degree steps.
		UnitDouble[] d_90Angles = { new UnitDouble(-270., deg), new UnitDouble(-180., deg), new UnitDouble(-90., deg),
		                            new UnitDouble(0., deg), new UnitDouble(90., deg), new UnitDouble(180., deg), new UnitDouble(270., deg) };

		d_angleCB = new guiComboBox<UnitDouble>(d_90Angles);
		// Hidden at start so the free angle field shows; getRotateAngle reads whichever of the two
		// is visible.
		d_angleCB.setVisible(false);

		d_angle = ValueFields.udFld(new UnitDouble(0., UnitSystem.getSource(UnitSystem.ANGLE).getUnit()), UnitSystem.getSource(UnitSystem.ANGLE));
		// Matching sizes keep the angle row from changing width when updateControls swaps the two
		// controls.
		d_angle.setPreferredSize(d_angleCB.getPreferredSize());

		d_bx = ValueFields.udFld(0., SI.METER, UnitSystem.getSource(UnitSystem.LENGTH));
		d_by = ValueFields.udFld(0., SI.METER, UnitSystem.getSource(UnitSystem.LENGTH));
		d_bz = ValueFields.udFld(0., SI.METER, UnitSystem.getSource(UnitSystem.LENGTH));
		//-------------------------------------------------------------------
		final int numCols = 10;
		d_bx.setColumns(numCols);
		d_by.setColumns(numCols);
		d_bz.setColumns(numCols);
		d_angle.setColumns(numCols);
		//-------------------------------------------------------------------
		guiPanel rotPanel = new guiPanel(new MigLayout("insets 0, gap 6"));

		guiPanel axisPanel = new guiPanel(new MigLayout("insets 0, gap 6"));
		axisPanel.add(new guiLabel(Intl.intl("Axis:")), "width 40::");
		axisPanel.add(d_ax, "width 30::");
		axisPanel.add(d_ay, "width 30::");
		axisPanel.add(d_az, "width 30::");

		rotPanel.add(axisPanel, "gapleft 12, wrap");

		guiPanel anglePanel = new guiPanel(new MigLayout("insets 0, gap 6"));
		anglePanel.add(new guiLabel(Intl.intl("Angle:")), "");
		anglePanel.add(d_angle, "");
		anglePanel.add(d_angleCB, "");

		rotPanel.add(anglePanel, "gapleft 12");
		//-------------------------------------------------------------------
		guiPanel basePanel = new guiPanel(new MigLayout("insets 6 0 0 0"));
		basePanel.add(new guiLabel(Intl.intl("X:")), "gapleft 10, width 10::");
		basePanel.add(d_bx, "gapleft 1, wrap");
		basePanel.add(new guiLabel(Intl.intl("Y:")), "gapleft 10, width 10::");
		basePanel.add(d_by, "gapleft 1, wrap");
		basePanel.add(new guiLabel(Intl.intl("Z:")), "gapleft 10, width 10::");
		basePanel.add(d_bz, "gapleft 1, wrap");
		basePanel.add(getCenterForBaseButton(), "growx, skip");
		//-------------------------------------------------------------------
		guiPanel dlgPane = super.getDialogPane();
		dlgPane.setLayout(new MigLayout("insets 5"));

		dlgPane.add(getModePanel(), "span");
		dlgPane.add(new TitleSeparator(Intl.intl("Rotation")), "growx, span");
		dlgPane.add(rotPanel, "growx, span");
		dlgPane.add(new TitleSeparator(Intl.intl("Base Point")), "growx, span");
		dlgPane.add(basePanel, "growx, span");

		// Must follow the creation of the buttons, fields and combo box, because it enables the
		// buttons and shows the matching angle control.
		updateSelection(objs);

		super.init();
	}

	@Override
	protected String getTransformTypeName()
	{
		return ROTATE;
	}

	/**
	 * Gets the base point for the rotation
	 * @return Base point selected
	 */
	private UnitPoint3D getBasePoint()
	{
		return new UnitPoint3D(d_bx.getValue(), d_by.getValue(), d_bz.getValue());
	}

	/**
	 * Selected rotation angle
	 * @return Rotation angle
	 */
	private UnitDouble getRotateAngle()
	{
		// Visibility decides the source; updateControls hides one control whenever it shows the
		// other.
		if (d_angle.isVisible())
		{
			return d_angle.getValue();
		}
		else
		{
			return d_angleCB.getSelectedItem();
		}
	}

	/**
	 * Selected rotation axis
	 * @return Rotation axis
	 */
	private Vector3d getRotateAxis()
	{
		//get axis
		if (d_ax.isSelected())
		{
			return GeomConstants.VEC3D_XPOS;
		}
		else if (d_ay.isSelected())
		{
			return GeomConstants.VEC3D_YPOS;
		}
		// default, z
		return GeomConstants.VEC3D_ZPOS;
	}

	/**
	 * Update the allowed rotation options
	 * @param selObjects Object set
	 */
	private void updateSelection(Collection<? extends IPyroObject> selObjects)
	{
		// Example: with WallGeom.DOF, X and Y become NONE and Z stays FREE, so only the Z button
		// stays enabled.
		final IDOF dof = getDOF();
		// by default rotation is free
		d_allowedRotZ = d_allowedRotY = d_allowedRotX = RotType.FREE;

		if (dof == IDOF.ALIGNED)
		{
			d_allowedRotZ = d_allowedRotY = d_allowedRotX = RotType.ALIGNED;
		}
		else if (dof == WallGeom.DOF)
		{
			d_allowedRotX = d_allowedRotY = RotType.NONE;
		}
		else if (dof == IDOF.NONE)
		{
			d_allowedRotZ = d_allowedRotY = d_allowedRotX = RotType.NONE;
		}

		// All buttons are enabled first, so only the NONE checks below decide which ones end up
		// disabled.
		d_ax.setEnabled(true);
		d_ay.setEnabled(true);
		d_az.setEnabled(true);
		if (d_allowedRotX == RotType.NONE)
		{
			d_ax.setEnabled(false);
		}
		if (d_allowedRotY == RotType.NONE)
		{
			d_ay.setEnabled(false);
		}
		if (d_allowedRotZ == RotType.NONE)
		{
			d_az.setEnabled(false);
		}

		updateControls();
	}

	/**
	 * Updates control status
	 */
	private void updateControls()
	{
		updateControls(d_ax, d_bx, d_allowedRotX);
		updateControls(d_ay, d_by, d_allowedRotY);
		updateControls(d_az, d_bz, d_allowedRotZ);
	}

	/**
	 * For an unselected axis this only re-enables its base field. For the selected axis, the base
	 * coordinate along that axis does not change a rotation about it, so that field is disabled.
	 * The angle control is then switched to suit the axis freedom.
	 */
	private void updateControls(guiRadioButton btn, ValueField<UnitDouble> baseFld, RotType freedom)
	{
		if (!btn.isSelected())
		{
			baseFld.setEnabled(true);
			return;
		}

		baseFld.setEnabled(false);

		if (freedom == RotType.ALIGNED)
		{
			if (!d_angleCB.isVisible())
			{
				UnitDouble angle = getRotateAngle();
				// round to 90 degree increments
				angle = theUtil.roundAngle(angle, new UnitDouble(90., NonSI.DEGREE_ANGLE), NonSI.DEGREE_ANGLE);
				d_angleCB.setSelectedItem(angle);
				d_angle.setVisible(false);
				d_angleCB.setVisible(true);
			}
		}
		else
		{
			assert freedom == RotType.FREE;
			if (!d_angle.isVisible())
			{
				// Carries the combo choice back into the free field as a value in degrees, so
				// switching to a free axis keeps the last angle.
				d_angle.setValue(d_angleCB.getSelectedItem().getValue(NonSI.DEGREE_ANGLE));
				d_angleCB.setVisible(false);
				d_angle.setVisible(true);
			}
		}
	}

	@Override
	protected void setBase(UnitPoint3D base)
	{
		// Override used by TransformDialog to fill the three base fields, which keep their units.
		d_bx.setValue(base.xu());
		d_by.setValue(base.yu());
		d_bz.setValue(base.zu());
	}

	@Override
	protected TransformTask taskTransform(Collection<? extends IPyroObject> objs)
	{
		// Reads the axis, angle and base point when the task is built, so the controls' current
		// state is what gets rotated.
		return new RotateTask(getMediator(), objs, getNumCopies(), getBasePoint(), getRotateAxis(), getRotateAngle());
	}
}
