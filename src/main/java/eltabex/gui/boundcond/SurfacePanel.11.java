package eltabex.gui.boundcond;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.gui.TimeFunctionEditor;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.theUtil;

public class SurfacePanel extends guiPanel implements IEditor<Surface> {
	private final JTabbedPane	d_tabs;
	private final SpecInjPanel	d_specInjPanel;
	private final PartInjPanel	d_partInjPanel;

	private UnitSystem			d_currentUS	= ((EltaBex) Application.getApp()).getUnitSystem();
	private final MaterialManager d_matMgr;

	private class LayersPanel extends guiPanel {

		private final guiTable		d_table;
		private final guiLabel		d_messageLabel	= new guiLabel(" ");

		private class SurfCompCollectionEditor extends DefaultCellEditor implements TableCellEditor  {
			private static final long					serialVersionUID	= -5465749326982964478L;
			private Collection<SurfComposition.SurfLayer.SurfComponent>	d_list;
			private SurfaceManager						d_surfMgr;
			private MaterialManager						d_matMgr;

			public SurfCompCollectionEditor(SurfaceManager surfMgr, MaterialManager matMgr) {
				super(new JTextField());
				((JTextField) getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
				d_surfMgr = surfMgr;
				d_matMgr = matMgr;
			}

			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
				JTextField c = (JTextField) getComponent();
				@SuppressWarnings("unchecked")
				Collection<SurfComposition.SurfLayer.SurfComponent> value2 = (Collection<SurfComposition.SurfLayer.SurfComponent>) value;
				d_list = value2;
				c.setText(renderSCCollection(table, row, column, d_list));
				return c;
			}

			protected void showError(String msg) {
				Window parent = (Window)SwingUtilities.getAncestorOfClass(Window.class, SurfacePanel.this);
				if (parent != null) guiDialog.showInvalidEntryMessage(parent, msg);
			}

			@Override
			public boolean stopCellEditing() {
				JTextField c = (JTextField) getComponent();
				Collection<SurfComposition.SurfLayer.SurfComponent> result = null;
				try {
					result = parseSCCollection(c.getText(), d_matMgr);
				} catch (ParseException e) {
					showError(e.getLocalizedMessage());
					c.grabFocus();
					return false;
				}
				// The previous collection is kept so it can be restored if the merged result is
				// rejected for exceeding the material limit.
				Collection<SurfComposition.SurfLayer.SurfComponent> hold = d_list;
				// An empty entry clears the cell to null rather than storing an empty collection.
				if (result.size() < 1) {
					d_list = null;
				} else {
					// the mass fraction values must add up to 1
					double sum = 0.0;
					Iterator<SurfComposition.SurfLayer.SurfComponent> iter = result.iterator();
					while (iter.hasNext()) {
						SurfComposition.SurfLayer.SurfComponent sc = iter.next();
						sum += sc.d_massFraction;
					}
					// The sum is compared with a tolerance of 1e-6, so fractions such as 0.3333,
					// 0.3333 and 0.3334 are accepted while 0.5 and 0.4 are refused.
					if (!theUtil.eq(sum, 1.0, 1.0e-6))
					{
						showError(Intl.intl("Mass fraction values must add up to 1."));
						return false;
					}
					d_list = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(result.size());


					// Distinct materials are collected in first-seen order; if their count differs
					// from the entry count, the same material was entered more than once.
					ArrayList<eltabex.domain.boundcond.mat.Material> mats = new ArrayList<eltabex.domain.boundcond.mat.Material>(result.size());
					iter = result.iterator();
					while (iter.hasNext()) {
						SurfComposition.SurfLayer.SurfComponent sc = iter.next();
						if (!mats.contains(sc.d_material)) mats.add(sc.d_material);
					}
					if (mats.size() != result.size()) { // someone entered
						// multiple entries
						// for a single
						// material
						Iterator<eltabex.domain.boundcond.mat.Material> iter2 = mats.iterator();
						while (iter2.hasNext()) {
							eltabex.domain.boundcond.mat.Material mat = iter2.next();
							double massFraction = 0.0;
							iter = result.iterator();
							while (iter.hasNext()) {
								SurfComposition.SurfLayer.SurfComponent sc = iter.next();
								// Fractions for a repeated material are summed into one component,
								// so "0.25 A, 0.5 B, 0.25 A" becomes 0.5 A and 0.5 B.
								if (mat.equals(sc.d_material)) massFraction += sc.d_massFraction;
							}
							d_list.add(new SurfComposition.SurfLayer.SurfComponent(massFraction, mat));
						}
					} else {
						d_list = result;
					}
				    // The limit of 20 is checked after merging, so duplicates of one material
				    // count once toward it.
				    if (d_list.size() > 20)
				    {
				        d_messageLabel.setText(Intl.intl("No more than 20 materials are allowed."));
				        // The prior value is restored so getCellEditorValue does not return the
				        // refused list while editing continues.
				        d_list = hold;
				        return false;
				    }
				}
				return super.stopCellEditing();
			}

			@Override
			public Object getCellEditorValue() {
				// This returns null when the cell was cleared, the previous list after a refused
				// entry, or the parsed and merged list.
				return d_list;
			}
		}

		private String renderUD(JTable table, int row, int col, UnitDouble value) {
			if (value != null) {
				// Values are shown in the current length unit, and a null value shows as an empty
				// cell.
				return Global.format(value.getValue(d_currentUS.getLengthUnit()));
			} else {
				return "";
			}
		}

		/**
		 * Text is read in the current length unit; unparseable text yields null instead of an
		 * error.
		 */
		private UnitDouble parseUD(String text) {
			Unit u = d_currentUS.getLengthUnit();
			try {
				double value = Global.parseDouble(text);
				return new UnitDouble(value, u);
			} catch (ParseException e) {
				return null;
			}
		}

		private class EditCompRenderer extends DefaultTableCellRenderer  {
			private static final long	serialVersionUID	= 863885343655302852L;
			private final JButton		d_button			= new JButton(Intl.intl("Edit") + "...");

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// One shared button is returned for every row, so it copies the background the
				// default renderer would use for that cell's selection state.
				d_button.setBackground(comp.getBackground());
				return d_button;
			}

		}

		private class EditCompEditor extends DefaultCellEditor implements TableCellEditor, ActionListener {
			private static final long	serialVersionUID	= -2409153443271011851L;
			private final JButton		d_button			= new JButton(Intl.intl("Edit") + "...");
			private int					d_row;

			public EditCompEditor() {
				super(new JTextField());
				d_button.addActionListener(this);
			}

			/**
			 * Any event starts editing, so a single click on the button cell is enough to open the
			 * dialog.
			 */
			@Override
			public boolean isCellEditable(EventObject anEvent) {
				return true;
			}

			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
				Component comp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
				// The row is remembered because the button's action runs later and must know which
				// layer's composition to edit.
				d_row = row;
				d_button.setBackground(comp.getBackground());
				return d_button;
			}

			@Override
			public Object getCellEditorValue() {
				// The button column stores no value of its own; the composition lives in column 1.
				return "";
			}

			@SuppressWarnings("unchecked")
			@Override
			public void actionPerformed(ActionEvent e) {
				Collection<SurfComposition.SurfLayer.SurfComponent> comp = (Collection<SurfComposition.SurfLayer.SurfComponent>)LayersPanel.this.d_table
						.getValueAt(d_row, 1);
				SurfacePanelEditCompDlg compDlg = new SurfacePanelEditCompDlg(comp, d_matMgr);
				if (compDlg.doModal() == 1) {
					comp = compDlg.getSurfComponent();
					// Editing of the button cell is ended before the new composition is written,
					// so the button editor does not hold the table in an edit state.
					stopCellEditing();
					LayersPanel.this.d_table.setValueAt(comp, d_row, 1);
					LayersPanel.this.d_table.setModified(true);
				} else {
					cancelCellEditing();
				}
			}
		}
	}

	private guiPanel getEmptyPanel()
	{
		guiPanel panel = new guiPanel();
		return panel;
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}
		// Each check applies only when its panel is currently one of the tabs, since tabs can be
		// absent for some surface types.
		if (d_tabs.indexOfComponent(d_partInjPanel) > -1 && d_partInjPanel.d_emitPartCB.isSelected()
		        && d_partInjPanel.d_particleCombo.getSelectedItem() == null) {
			// allowModify permits switching to the offending tab; showWarn controls only whether a
			// message is shown. Failure is returned either way.
			if (allowModify) {
				d_tabs.setSelectedComponent(d_partInjPanel);
			}
			if (showWarn) {
				guiDialog.showInvalidEntryMessage(this, Intl.intl("A Particle Type must be chosen if Emit Particles is selected."));
			}
			return false;
		}

		if (d_tabs.indexOfComponent(d_specInjPanel) > -1 && !d_specInjPanel.isMassFracOK()) {
			if (allowModify) {
				d_tabs.setSelectedComponent(d_specInjPanel);
			}
			if (showWarn) {
				guiDialog.showInvalidEntryMessage(this, Intl.intl("The values for mass fraction must add up to 1 or less."));
			}
			return false;
		}

		if (d_tabs.indexOfComponent(d_specInjPanel) > -1 && !d_specInjPanel.isRampTableSet()) {
			if (allowModify) {
				d_tabs.setSelectedComponent(d_specInjPanel);
			}
			if (showWarn) {
				guiDialog.showInvalidEntryMessage(this, Intl.intl("Included species cannot have empty ramp value tables."));
			}
			return false;
		}
		return true;
	}

	private interface IPanelConfig<T> {
	}

	private static class BackingEditor extends guiComboBox<String> {
		private static final long	serialVersionUID	= 1275890324314380067L;

		private static final String	AIR_GAP				= Intl.intl("Air Gap");
		private static final String	EXPOSED				= Intl.intl("Exposed");
		private static final String	INSULATED			= Intl.intl("Insulated");

		public final guiLabel		d_airTempLab;
		public final ValueField<UnitDouble>	d_airTempFld;
		public final TimeFunctionEditor	d_backTempRampEditor;

		/**
		 * These option flags are passed unchanged to TimeFunctionEditor for the backing ramp.
		 */
		private int					d_timeFuncOpts		= 17;

		public BackingEditor(UnitSystem currentUS) {
			super(new String[] { AIR_GAP, EXPOSED, INSULATED });

			// fix ui size
			setMinimumSize(getPreferredSize());

			// create air gap temperature
			d_airTempLab = new guiLabel(Intl.intl("Gap Temperature:"));
			d_airTempFld = ValueFields.udFld(UnitSystem.getSource(1));
			d_airTempFld.setMinimumSize(d_airTempFld.getPreferredSize());

			// create air gap ramp
			d_backTempRampEditor = new TimeFunctionEditor(Intl.intl("Ramp-Up Time"), d_timeFuncOpts);

			addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					updateVisibility();
				}
			});
		}

		/**
		 * Visibility of the gap fields is refreshed whenever the combo itself is shown, so they
		 * cannot appear for a non-gap selection.
		 */
		@Override
		public void setVisible(boolean aFlag)
		{
			super.setVisible(aFlag);
			updateVisibility();
		}

		public void updateVisibility() {
			// Identity comparison works because the items are the same three constant String
			// instances passed to the combo.
			boolean visible = getSelectedItem() == AIR_GAP;
			d_airTempLab.setVisible(visible);
			d_airTempFld.setVisible(visible);
			d_backTempRampEditor.setVisible(visible);
		}

		public Backing getBacking() {
			String sel = (String) getSelectedItem();
			if (sel == AIR_GAP) {
				TimeFunction rateRampup = d_backTempRampEditor.saveFunction();
				return new Backing.AirGap((UnitDouble) d_airTempFld.getValue(), rateRampup);
			} else if (sel == EXPOSED) {
				return Backing.EXPOSED;
			} else {
				// Any selection other than Air Gap or Exposed maps to Insulated.
				return Backing.INSULATED;
			}
		}

		public void setBacking(Backing backing) {
			// A null backing leaves the current selection and fields unchanged.
			if (backing == null) {
				return;
			} else if (backing instanceof Backing.AirGap) {
				setSelectedItem(AIR_GAP);
				// start from the default air gap temperature
				d_airTempFld.setValue(new Backing.AirGap().d_airTemp);
				Backing.AirGap b = (Backing.AirGap) backing;
				d_airTempFld.setValue(((Backing.AirGap) backing).d_airTemp);
				d_backTempRampEditor.loadFunction(b.d_airTempRamp);
			} else if (backing instanceof Backing.Exposed) {
				setSelectedItem(EXPOSED);
			} else {
				setSelectedItem(INSULATED);
			}
		}
	}

	private interface IAirflowConfig extends IPanelConfig<AirFlowPanel> {
		boolean supportTotalMassFlux();
	}

	private TimeFunctionEditor newTimeFuncEditor() {
		// default title
		return newTimeFuncEditor(Intl.intl("Ramp-Up Time"));
	}

	private TimeFunctionEditor newTimeFuncEditor(String title) {
		// These option flags are passed unchanged to TimeFunctionEditor and differ from the 17
		// used by the backing editor.
		int options = 29;
		return new TimeFunctionEditor(title, options);
	}
}
