/*
 * Builds the Swing panel for a uniform mesh: the user enters a cell count per axis, and the panel
 * shows the cell size that follows from the bounds held by the GridPanel, a size-ratio rating per
 * axis and the cell counts for this mesh and the model. Edits to any count field and changes to
 * the bounds reach UpdateComponentsListener, which calls updateWarnings to recompute the ratio,
 * size and total displays. setValues loads counts from an existing Grid or defaults and remembers
 * that grid, so the model total leaves out its stored count. Clicking the cell-size label opens a
 * dialog that turns one cell size into counts for all three axes, and createGrid builds the Grid
 * from the current counts.
 */
package eltabex.gui.grid;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.theUtil;

public class RegularGridCreator implements GridCreator
{
	/**
	 * Formats with one to four decimals; updateCellSz picks the shortest one that still shows
	 * every cell size to within 1e-6.
	 */
	private static final DecimalFormat FMT1 = new DecimalFormat("0.0");
	private static final DecimalFormat FMT2 = new DecimalFormat("0.00");
	private static final DecimalFormat FMT3 = new DecimalFormat("0.000");
	private static final DecimalFormat FMT4 = new DecimalFormat("0.0000");

	/**
	 * Ratio icons: good up to 1.25, maybe above 1.25 and below 2, bad at 2 or more, none when no
	 * ratio can be computed.
	 */
	private static final Icon ICON_GOOD = PyroGuiUtil.loadEltaBexIcon("good.png");
	private static final Icon ICON_MAYBE = PyroGuiUtil.loadEltaBexIcon("maybe.png");
	private static final Icon ICON_BAD = PyroGuiUtil.loadEltaBexIcon("bad.png");
	private static final Icon ICON_NONE = PyroGuiUtil.loadEltaBexIcon("none.png");
	
	private PyroMod d_pyMod;
	private guiLabel d_labX, d_labY, d_labZ;
	private ValueField<Integer> d_fldX, d_fldY, d_fldZ;
	private guiLabel d_labWarnRatioX, d_labWarnRatioY, d_labWarnRatioZ;
	private MultiLineLabel d_warningLabel;
	private guiLabel d_labCellsForGrid, d_labTotalCells;
	private guiLabel d_labCellSz;
	/**
	 * Grid being edited, or null for a new one; updateTotalCells skips it so its stored count is
	 * not added on top of the field values.
	 */
	private Grid d_currentGrid;
	private guiPanel d_panel;
	/**
	 * Supplies the mesh bounds; its bounds changes also trigger updateWarnings.
	 */
	private GridPanel d_gp;

	public RegularGridCreator(GridPanel gp)
	{
		d_pyMod = EltaBex.getApp().getMediator();
		d_gp = gp;

		// The panel and its fields must exist before setValues writes counts into them.
		d_panel = createPanel();

		// Null loads the default counts 50 x 50 x 15.
		setValues(null);
		this.updateWarnings();
	}

	@Override
	public guiPanel getPanel() { return d_panel; }

	private guiPanel createPanel()
	{
		guiPanel panel = new guiPanel();
		panel.setLayout(new MigLayout("insets 0, gapx 12"));

		// X takes a lower bound of 3, Y and Z a lower bound of 1.
		d_fldX = ValueFields.intFld(IntVR.above(3, true));
		d_fldY = ValueFields.intFld(IntVR.above(1, true));
		d_fldZ = ValueFields.intFld(IntVR.above(1, true));

		d_labX = new guiLabel(Intl.intl("X Cells") + ":");
		d_labWarnRatioX = this.mkRatioWarningLabel();

		panel.add(d_labX);
		panel.add(d_fldX);
		panel.add(d_labWarnRatioX, "wrap");

		d_labY = new guiLabel(Intl.intl("Y Cells") + ":");
		d_labWarnRatioY = this.mkRatioWarningLabel();

		panel.add(d_labY);
		panel.add(d_fldY);
		panel.add(d_labWarnRatioY, "wrap");

		d_labZ = new guiLabel(Intl.intl("Z Cells") + ":");
		d_labWarnRatioZ = this.mkRatioWarningLabel();

		panel.add(d_labZ);
		panel.add(d_fldZ);
		panel.add(d_labWarnRatioZ, "wrap 12");

		d_labCellSz = new guiLabel();
		// Turns one cell size into per-axis counts as round(extent / size). For example, an extent
		// of 5 m with a size of 0.2 m gives 25, and 1.1 m gives 5.5, which rounds to 6. A size of
		// zero or less leaves the fields unchanged. Each setValue fires the shared listener, so
		// the displays refresh.
		d_labCellSz.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					CellSizeEditorDlg dlg = new CellSizeEditorDlg(
						SwingUtilities.getWindowAncestor(d_labCellSz));
					if (dlg.doModal() == guiDialog.OK)
					{
						try
						{
							Unit dispUnit = UnitSystem.getSource(UnitSystem.LENGTH).getUnit();
							double newSize = dlg.getSizeValue().get(dispUnit);
							if (newSize <= 0.0)
								return;

							double dx = d_gp.tryGetMaxX().sub(d_gp.tryGetMinX()).get(dispUnit);
							double dy = d_gp.tryGetMaxY().sub(d_gp.tryGetMinY()).get(dispUnit);
							double dz = d_gp.tryGetMaxZ().sub(d_gp.tryGetMinZ()).get(dispUnit);

							int numX = (int) Math.round(dx / newSize);
							int numY = (int) Math.round(dy / newSize);
							int numZ = (int) Math.round(dz / newSize);
							d_fldX.setValue(numX);
							d_fldY.setValue(numY);
							d_fldZ.setValue(numZ);
						}
						catch (Exception exception)
						{
							exception.printStackTrace();
						}
					}
				}
			}
		);

		// Placeholder texts; updateTotalCells replaces them on the first update.
		d_labCellsForGrid = new guiLabel(Intl.intl("Number of cells for %s: %d"));
		d_labTotalCells = new guiLabel(Intl.intl("Total number of cells: %d"));

		panel.add(d_labCellSz, "span, wrap 12");
		panel.add(d_labCellsForGrid, "span, wrap 12");
		panel.add(d_labTotalCells, "span, wrap 12");

		d_warningLabel = new MultiLineLabel(Intl.intl(
			"The number of cells is potentially inefficient. " +
			"For maximum efficiency, the number should be factorable by 2, 3 and 5."));
		d_warningLabel.setColumns(40);
		d_warningLabel.setForeground(Color.blue);
		d_warningLabel.setVisible(false);
		panel.add(d_warningLabel, "span, wrap 12");

		// One listener is shared by the three fields and the bounds, so any change recomputes
		// every display.
		UpdateComponentsListener ucl = new UpdateComponentsListener();
		d_fldX.addValueChangeListener(ucl);
		d_fldY.addValueChangeListener(ucl);
		d_fldZ.addValueChangeListener(ucl);
		d_gp.addBoundsValueChangeListener(ucl);

		// Sizes all three ratio labels for a long sample text (ratio 10000 with a suggestion), so
		// the layout does not jump as the text changes.
		Dimension minSize = calcMinWarningLblSize(d_labWarnRatioX);
		d_labWarnRatioX.setPreferredSize(minSize);
		d_labWarnRatioY.setPreferredSize(minSize);
		d_labWarnRatioZ.setPreferredSize(minSize);

		return panel;
	}

	public void updateWarnings()
	{
		this.updateRatioWarnings();
		this.updateCellSz();
		this.updateTotalCells();
	}

	private guiLabel mkRatioWarningLabel()
	{
		guiLabel l = new guiLabel(Intl.intl("Cell Size Ratio: %r"));
		l.setIcon(ICON_NONE);
		String base = Intl.intl(
			"<html>Ratio of this cell dimension to the shortest.<br>" +
			"For best results, use cubic cells (ratio of 1.0).");
		l.setToolTipText(base);
		return l;
	}

	/**
	 * Uses long so the product of three division counts does not overflow int.
	 */
	private static long countCells(Grid g)
	{
		long x = g.getXDivisions().length;
		long y = g.getYDivisions().length;
		long z = g.getZDivisions().length;
		return x*y*z;
	}
	
	/**
	 * Sums the cells of every other grid and adds this mesh's counts from the fields; a field that
	 * fails to parse or is below 1 counts as 1. Example: other grids of 1000 and 8000 cells with
	 * fields 10 x 10 x 10 give 1,000 for the mesh and 10,000 in total. The total label is blank
	 * unless the manager holds more than one grid.
	 */
	public void updateTotalCells()
	{
		long cellsTotal = 0;
		for (Grid g: d_pyMod.getGridManager().flatten())
		{
			if (d_currentGrid == g)
				continue;
			cellsTotal += countCells(g);
		}
		
		long x, y, z;
		try { x = Math.max(1, Integer.parseInt(d_fldX.getText())); }
		catch (Throwable t) { x = 1; }
		try { y = Math.max(1, Integer.parseInt(d_fldY.getText())); }
		catch (Throwable t) { y = 1; }
		try { z = Math.max(1, Integer.parseInt(d_fldZ.getText())); }
		catch (Throwable t) { z = 1; }
		long cellsGrid = x*y*z;
		
		cellsTotal += cellsGrid;
		
		String gridText = String.format(Intl.intl("Number of cells for mesh: %s"),
			NumberFormat.getNumberInstance(Locale.getDefault()).format(cellsGrid));
		d_labCellsForGrid.setText(gridText);
		if (d_pyMod.getGridManager().flatten().size() > 1)
		{
			String totText = String.format(Intl.intl("Total number of cells in model: %s"),
				NumberFormat.getNumberInstance(Locale.getDefault()).format(cellsTotal));
			d_labTotalCells.setText(totText);
		}
		else
		{
			d_labTotalCells.setText("");
		}
	}

	/**
	 * True when any value times 10^n lies more than tol from its nearest integer, meaning it has
	 * digits past n decimals. Example: n = 2 and 0.125 give 12.5, which is 0.5 from 13, so the
	 * result is true.
	 */
	private boolean isSensitiveToNDigits(int n, double tol, double... values)
	{
		int mult = 1;
		for (int i = 0; i < n; ++i)
			mult *= 10;
		for (double value: values)
		{
			int ival = (int) Math.round(value * mult);
			double dval = value * mult;
			if (tol < Math.abs(dval - ival))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns early on unparseable counts, counts below 1, non-positive extents or any exception,
	 * leaving the previous label text.
	 */
	public void updateCellSz()
	{
		Unit dispUnit;
		int x, y, z;
		double dx, dy, dz;
		try
		{
			dispUnit = UnitSystem.getSource(UnitSystem.LENGTH).getUnit();
			x = Integer.parseInt(d_fldX.getText());
			y = Integer.parseInt(d_fldY.getText());
			z = Integer.parseInt(d_fldZ.getText());
			if(x<1 || y<1 || z<1) {
				return;
			}
			dx = d_gp.tryGetMaxX().get(dispUnit) - d_gp.tryGetMinX().get(dispUnit);
			dy = d_gp.tryGetMaxY().get(dispUnit) - d_gp.tryGetMinY().get(dispUnit);
			dz = d_gp.tryGetMaxZ().get(dispUnit) - d_gp.tryGetMinZ().get(dispUnit);
			if (dx <= 0.0 || dy <= 0.0 || dz <= 0.0)
				return;
		}
		catch (Throwable t)
		{
			return;
		}

		double szX = dx / x;
		double szY = dy / y;
		double szZ = dz / z;

		// Tries 3, 2, then 1 decimals. Example: sizes 0.25, 0.5 and 0.1 are exact at 3 and 2
		// decimals, but 0.25 needs more than 1, so FMT2 gives "0.25 x 0.50 x 0.10".
		double tol = 1e-6;
		DecimalFormat fmt;
		if (isSensitiveToNDigits(3, tol, szX, szY, szZ))
			fmt = FMT4;
		else if (isSensitiveToNDigits(2, tol, szX, szY, szZ))
			fmt = FMT3;
		else if (isSensitiveToNDigits(1, tol, szX, szY, szZ))
			fmt = FMT2;
		else
			fmt = FMT1;
		
		String sz =
			fmt.format(dx / x) + " x " +
			fmt.format(dy / y) + " x " +
			fmt.format(dz / z);

		// The link markup makes the size look clickable; the click itself is handled by the
		// label's mouse listener.
		String text = "<html>" + String.format(Intl.intl("Cell Size (%1$s): "), d_gp.getUnit().toString()) +
			"<a href=\"BLAH\">" + sz + "</a></html>";
		d_labCellSz.setText(text);
	}

	private static final Color ORANGE_TEXT = Color.ORANGE.darker().darker().darker().darker();

	public void updateRatioWarnings()
	{
		// Reset to blank text and ICON_NONE first, so invalid input leaves neutral labels rather
		// than stale ratios.
		d_labWarnRatioX.setText("");
		d_labWarnRatioY.setText("");
		d_labWarnRatioZ.setText("");

		d_labWarnRatioX.setIcon(ICON_NONE);
		d_labWarnRatioY.setIcon(ICON_NONE);
		d_labWarnRatioZ.setIcon(ICON_NONE);

		// Takes the normal colour from the totals label, undoing the orange that a bad ratio set
		// earlier.
		d_labWarnRatioX.setForeground(d_labTotalCells.getForeground());
		d_labWarnRatioY.setForeground(d_labTotalCells.getForeground());
		d_labWarnRatioZ.setForeground(d_labTotalCells.getForeground());

		Unit dispUnit;
		int x, y, z;
		double dx, dy, dz;
		try
		{
			dispUnit = UnitSystem.getSource(UnitSystem.LENGTH).getUnit();
			x = Integer.parseInt(d_fldX.getText());
			y = Integer.parseInt(d_fldY.getText());
			z = Integer.parseInt(d_fldZ.getText());
			if(x<1 || y<1 || z<1) {
				return;
			}
			dx = d_gp.tryGetMaxX().get(dispUnit) - d_gp.tryGetMinX().get(dispUnit);
			dy = d_gp.tryGetMaxY().get(dispUnit) - d_gp.tryGetMinY().get(dispUnit);
			dz = d_gp.tryGetMaxZ().get(dispUnit) - d_gp.tryGetMinZ().get(dispUnit);
			if (dx <= 0.0 || dy <= 0.0 || dz <= 0.0)
				return;
		}
		catch (Throwable t)
		{
			return;
		}

		if (dx <= 0 || dy <= 0 || dz <= 0)
			return;

		double szX = dx / x;
		double szY = dy / y;
		double szZ = dz / z;

		// Ratios are measured against the smallest cell, so that axis always shows 1.00.
		double smallCell = min(szX, szY, szZ);
		updateRatioWarning(d_labWarnRatioX, x, szX, smallCell);
		updateRatioWarning(d_labWarnRatioY, y, szY, smallCell);
		updateRatioWarning(d_labWarnRatioZ, z, szZ, smallCell);
	}
	
	private static Dimension calcMinWarningLblSize(guiLabel sampleLbl)
	{
		String txt = sampleLbl.getText();
		String warning = getWarning(10000, 10000);
		sampleLbl.setText(warning);
		Dimension size = sampleLbl.getPreferredSize();
		sampleLbl.setText(txt);
		return size;
	}
	
	/**
	 * Fills in the ratio with two decimals and adds the suggested count only when the ratio is
	 * above 1.25, the point where the icon stops being good.
	 */
	private static String getWarning(int cellsWanted, double ratio)
	{
		String warnBase = Intl.intl("Cell Size Ratio: %r");
		String strRat = FMT2.format(ratio);
		warnBase = warnBase.replaceFirst("%r", strRat);

		// Add an extra warning: suggest the cell count for this dimension
		// that would match the shortest cell size.
		if (ratio > 1.25)
		{
			String subBase = " " + Intl.intl("(suggested cells: %s)");
			subBase = subBase.replaceFirst("%s", Integer.toString(cellsWanted));
			warnBase += subBase;
		}
		
		return warnBase;
	}
	
	/**
	 * want = ratio × count, truncated: the count this axis would need to match the smallest cell.
	 * Example: an extent of 10 with 5 cells gives size 2; against a smallest cell of 1 the ratio
	 * is 2.0 and want is 10, so the label shows the bad icon in orange.
	 */
	private static void updateRatioWarning(guiLabel lbl, int count,
		double sz, double smallCell)
	{
		double ratio = sz / smallCell;
		int want = (int) (ratio * count);
		String warning = getWarning(want, ratio);

		lbl.setText(warning);

		if (ratio >= 2.0)
		{
			lbl.setIcon(ICON_BAD);
			lbl.setForeground(ORANGE_TEXT);
		}
		else if (ratio > 1.25)
		{
			lbl.setIcon(ICON_MAYBE);
		}
		else
		{
			lbl.setIcon(ICON_GOOD);
		}
	}
	
	/**
	 * Takes at least one value, so the result is never left undefined.
	 */
	private double min(double v1, double... vals)
	{
		double min = v1;
		for (double v: vals)
			min = Math.min(min, v);
		return min;
	}

	/**
	 * Both callbacks ignore the event and recompute everything.
	 */
	private class UpdateComponentsListener implements
			PropertyChangeListener, ItemListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			updateWarnings();
		}

		@Override
		public void itemStateChanged(ItemEvent e)
		{
			updateWarnings();
		}
	}

	@Override
	public String getPanelName() { return Intl.intl("Uniform"); }

	/**
	 * Division array lengths become the counts; the remembered grid is then excluded from the
	 * model total.
	 */
	@Override
	public void setValues(Grid g)
	{
		d_currentGrid = g;
		
		if (g != null)
		{
			d_fldX.setValue(g.getXDivisions().length);
			d_fldY.setValue(g.getYDivisions().length);
			d_fldZ.setValue(g.getZDivisions().length);
		}
		else
		{
			d_fldX.setValue(50);
			d_fldY.setValue(50);
			d_fldZ.setValue(15);
		}

		this.updateWarnings();
	}

	/**
	 * Only a Y count of exactly 2 is rejected here; the message appears only when showWarn is set.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Exactly 2 cells in Y is rejected.
		if (d_fldY.getValue() == 2){
				if(showWarn) guiDialog.showInvalidEntryMessage(d_panel, Intl.intl("Invalid Y cells, must use at least 3 cells for 3-D simulations."));
			return false;
		}
		return true;
	}

	public int getNumX() { return d_fldX.getValue(); }
	public int getNumY() { return d_fldY.getValue(); }
	public int getNumZ() { return d_fldZ.getValue(); }

	/**
	 * The grid is named "Mesh" and spans the two points with the current field counts.
	 */
	@Override
	public Grid createGrid(UnitPoint3D minPt, UnitPoint3D maxPt)
	{
		return new Grid(
			"Mesh",
			minPt, maxPt,
			this.getNumX(), this.getNumY(), this.getNumZ());
	}
	
	/**
	 * Regular only when all three axes have uniform divisions.
	 */
	public static boolean isGridRegular(Grid g)
	{
		return isUniform(g.getXDivisions()) && 
				isUniform(g.getYDivisions()) && 
				isUniform(g.getZDivisions());
	}
	
	/**
	 * Compares each size with the first one, in Geometry.LU within MeshmakerGridCreator.TOL, so
	 * small differences cannot add up from neighbour to neighbour; an empty array counts as
	 * uniform.
	 */
	public static boolean isUniform(UnitDouble[] sizes)
	{
		if (sizes.length == 0)
			return true;
		double v1 = sizes[0].getValue(Geometry.LU);
		for (int m = 1; m < sizes.length; ++m)
		{
			double v2 = sizes[m].getValue(Geometry.LU);
			if (!theUtil.eq(v1, v2, MeshmakerGridCreator.TOL))
				return false;
		}
		return true;
	}

	@Override
	public void calcCellSizes()
	{
	}
	
	/**
	 * Modal dialog with one length field, starting at 0.2 m and using the current length unit
	 * source.
	 */
	private class CellSizeEditorDlg extends guiDialog
	{
		private static final long serialVersionUID = 4953734602941220191L;

		private ValueField<UnitDouble> d_sizeFld =
			ValueFields.udFld(new UnitDouble(0.2, SI.METER), UnitSystem.getSource(UnitSystem.LENGTH));
		
		public CellSizeEditorDlg(Window owner)
		{
			super(owner, "Set cell size", 9);
		
			GridBagHelper gbh = new GridBagHelper(getDialogPane());
			gbh.add(
				new guiLabel(Intl.intl("Cell Size:")), d_sizeFld);
			gbh.finalizeRows();
		}
		
		public UnitDouble getSizeValue() { return d_sizeFld.getValue(); }
	}
}
