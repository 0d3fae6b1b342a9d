/*
 * Builds a scaling dialog in which the user enters three per-axis scale factors and a base point,
 * which taskTransform combines with the mediator, objects and copy count into a ScaleTask. The
 * base fields hold plain doubles taken in the length unit of the application's unit system, read
 * once in the constructor as d_lu. getBasePoint and setBase both convert through d_lu, and the
 * Base Point header shows it. The constructor fills the dialog pane and then calls super.init.
 */
package eltabex.gui.geom;

import java.util.Collection;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.ScaleTask;
import eltabex.domain.tasks.TransformTask;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;

/**
 * Transformation dialog that adds scaling capabilities
 * 
 */
public class ScaleDialog extends TransformDialog
{
	private static final long serialVersionUID = 1518400242791892604L;
	private final ValueField<Double> d_bx;
	private final ValueField<Double> d_by;
	private final ValueField<Double> d_bz;
	private final ValueField<Double> d_sx, d_sy, d_sz;
	/**
	 * Unit for the base point fields; it is fixed when the dialog is built and used both for
	 * reading and for writing them.
	 */
	private final Unit d_lu;

	private static final String SCALE = Intl.intl("Scale");

	/**
	 * Main constructor
	 * @param mediator Model mediator
	 * @param objs {@link IPyroObject}s to scale
	 */
	public ScaleDialog(PyroMod mediator, Collection<? extends IPyroObject> objs)
	{
		super(Intl.intl(SCALE), mediator, objs, true, true);

		//-------------------------------------------------------------------
		// scale fields
		UnitSystem currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
		d_lu = currentUS.getLengthUnit();

		// Scale factors are checked against a range built by DoubleVR.above from 0, and each
		// factor starts at 1.0, which leaves that axis unchanged.
		DoubleVR scaleRange = DoubleVR.above(0., false);
		d_sx = ValueFields.doubleFld(1.0, scaleRange);
		d_sy = ValueFields.doubleFld(1.0, scaleRange);
		d_sz = ValueFields.doubleFld(1.0, scaleRange);
		// base point fields
		d_bx = ValueFields.doubleFld(0.0);
		d_by = ValueFields.doubleFld(0.0);
		d_bz = ValueFields.doubleFld(0.0);

		final int numCols = 6;
		d_sx.setColumns(numCols);
		d_sy.setColumns(numCols);
		d_sz.setColumns(numCols);
		// Base fields get 10 columns against 6 for the factors, to fit coordinate values.
		d_bx.setColumns(numCols + 4);
		d_by.setColumns(numCols + 4);
		d_bz.setColumns(numCols + 4);
		//-------------------------------------------------------------------
		guiLabel sxLab = new guiLabel("X:");
		guiLabel syLab = new guiLabel("Y:");
		guiLabel szLab = new guiLabel("Z:");
		guiLabel bxLab = new guiLabel("X:");
		guiLabel byLab = new guiLabel("Y:");
		guiLabel bzLab = new guiLabel("Z:");

		guiPanel scalePanel = new guiPanel();
		scalePanel.setLayout(new MigLayout("insets 3 0 3 0"));
		scalePanel.add(sxLab, "gapleft 10, width 10::");
		scalePanel.add(d_sx);
		scalePanel.add(syLab, "width 10::");
		scalePanel.add(d_sy);
		scalePanel.add(szLab, "width 10::");
		scalePanel.add(d_sz);

		//-------------------------------------------------------------------
		guiPanel basePanel = new guiPanel(new MigLayout("insets 3 0 0 0"));
		basePanel.add(bxLab, "gapleft 10, width 10::");
		basePanel.add(d_bx, "gapleft 1, wrap");
		basePanel.add(byLab, "gapleft 10, width 10::");
		basePanel.add(d_by, "gapleft 1, wrap");
		basePanel.add(bzLab, "gapleft 10, width 10::");
		basePanel.add(d_bz, "gapleft 1, wrap");
		basePanel.add(getCenterForBaseButton(), "skip");
		//-------------------------------------------------------------------
		guiPanel dlgPane = super.getDialogPane();
		dlgPane.setLayout(new MigLayout("insets 5"));

		dlgPane.add(getModePanel(), "span");
		dlgPane.add(new TitleSeparator(Intl.intl("Scale")), "growx, span");
		dlgPane.add(scalePanel, "growx, span");
		// The unit in the header tells the user which length unit the base point values are taken
		// in.
		dlgPane.add(new TitleSeparator(Intl.intl("Base Point") + " (" + d_lu + ")"), "growx, span");
		dlgPane.add(basePanel, "growx, span");

		super.init();
	}

	@Override
	protected String getTransformTypeName()
	{
		return SCALE;
	}

	/**
	 * Gets the base point for the scaling
	 * @return Base point selected
	 */
	private UnitPoint3D getBasePoint()
	{
		// Raw field values are tagged with d_lu; for example 2.0, 0.0, 0.0 with a unit of feet
		// gives a point 2 feet along X.
		return new UnitPoint3D(d_bx.getValue(), d_by.getValue(), d_bz.getValue(), d_lu);
	}

	/**
	 * Gets the scale selected
	 * @return Scale selected
	 */
	private Tuple3d getScale()
	{
		// Each component is a factor for its axis; for example (2, 1, 1) doubles the size along X
		// only.
		return new Vector3d(d_sx.getValue(), d_sy.getValue(), d_sz.getValue());
	}

	@Override
	protected void setBase(UnitPoint3D base)
	{
		// Converts into d_lu, the same unit getBasePoint reads with, so a point written here reads
		// back unchanged.
		d_bx.setValue(base.x(d_lu));
		d_by.setValue(base.y(d_lu));
		d_bz.setValue(base.z(d_lu));
	}

	@Override
	protected TransformTask taskTransform(Collection<? extends IPyroObject> objs)
	{
		// The fields are read only when the task is built, so later edits in the dialog do not
		// affect a task already created.
		final UnitPoint3D basePoint = getBasePoint();
		final Tuple3d scale = getScale();
		return new ScaleTask(getMediator(), objs, getNumCopies(), basePoint, scale);
	}

}
