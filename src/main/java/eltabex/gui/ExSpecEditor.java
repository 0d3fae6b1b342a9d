/*
 * Provides the Swing panel that edits one species (ExSpec) inside a dialog. init(exSpec) fills the
 * ID, description and mass-fraction fields, then rebuilds the tab set to match the species type
 * and initializes each shown sub-panel from the species. preview validates quietly and writes the
 * fields into a given object. commit hands the same write to the mediator's task manager as an
 * "Edit Species" task. Each inner panel follows the same pattern: init(spec) loads the widgets and
 * clears its modified flag, and saveData writes them back. save calls saveData only for panels
 * flagged modified, or, for the primitive panel, only when it is currently a tab.
 */
package eltabex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class ExSpecEditor extends guiPanel implements IEditor<ExSpec> {
	private static final long serialVersionUID = -412288340484103187L;
	
	/**
	 * Species list taken from the application's mediator at construction; the lumped panel builds
	 * its composition rows from the non-lumped members of this list.
	 */
	private ExSpecList d_exSpecList;
	private guiDialog d_parent;

	/**
	 * Display-only name field: it is disabled here and disabled again after every init, so the ID
	 * cannot be edited through this editor.
	 */
	private guiTextField d_ID;
	private guiTextField d_FYI;
	/**
	 * Initial mass fraction, restricted by the validator built in the constructor to the range 0
	 * to 1.
	 */
	private ValueField<Double> d_massFrac;
	
	/**
	 * All sub-panels are created once and reused for every species; init decides which of them
	 * appear as tabs and reloads them.
	 */
	private PrimitivePanel d_primitivePanel;
	private LumpedPanel d_lumpedPanel;
	private CustomFDSPanel d_advancedPanel;
	private VisDifPanel d_visDifPanel;
	private RadiationPanel d_radiationPanel;
	private DepositionPanel d_depositionPanel;
	private LiquidPanel d_liquidPanel;
	private GasPanel d_gasPanel;
	
	private JTabbedPane d_tabs;
	
	private static String CONST;
	private static String RAMP;
	static {
		CONST = Intl.intl("Constant");
		RAMP = Intl.intl("Custom");
	}
	
	/**
	 * Builds every sub-panel up front, so the tab area can be sized to the largest of them before
	 * any species is loaded. The panel starts disabled and unmodified, with one empty placeholder
	 * tab, until init receives a species.
	 */
	public ExSpecEditor(guiDialog parent) {
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
		d_exSpecList = pyMod.getExSpecList();
		d_parent = parent;
		setLayout(new GridBagLayout());
	
		d_primitivePanel = new PrimitivePanel();
		d_lumpedPanel = new LumpedPanel(d_exSpecList);
		d_advancedPanel = new CustomFDSPanel(7);
		d_visDifPanel = new VisDifPanel();
		d_radiationPanel = new RadiationPanel();
		d_depositionPanel = new DepositionPanel();
		d_liquidPanel = new LiquidPanel();
		d_gasPanel = new GasPanel();

		guiLabel labID = new HTMLLabel(Intl.intl("Species ID") + ":");
		labID.setToolTipText("ID");
		d_ID = new guiTextField();
		d_ID.setEnabled(false);
		
		guiLabel labFYI = new HTMLLabel(Intl.intl("Description") + ":");
		labFYI.setToolTipText("FYI");
		d_FYI = new guiTextField();
	
		guiLabel labMassFrac = new HTMLLabel(Intl.intl("Initial Mass Fraction") + ":");
		labMassFrac.setToolTipText("MASS_FRACTION_O");
		d_massFrac = ValueFields.doubleFld(DoubleVR.between(0.0, 1.0, true, true));
		
		// The placeholder tab is replaced on the first init with a non-null species, because init
		// removes all tabs before adding the ones for that type.
		d_tabs = new JTabbedPane();
		d_tabs.addTab(Intl.intl("Properties"), getEmptyPanel());
		// The preferred size comes from all eight panels, not from the current tab, so switching
		// between species types does not resize the tab area.
		d_tabs.setPreferredSize(PyroGuiUtil.determineMinimumTabbedPaneSize(
				d_primitivePanel, 
				d_lumpedPanel, 
				d_advancedPanel, 
				d_visDifPanel, 
				d_radiationPanel, 
				d_depositionPanel,
				d_liquidPanel,
				d_gasPanel));
		
		// r is the grid row; it is advanced after each value field, so a label and its field share
		// one row.
		int r = 0;		
		GridBagUtil.add(this, labID, 0, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_ID, 1, r++, 3, 1, 0, 0, 6, 1, 2, 1.0, 0.0, 17);
		GridBagUtil.add(this, labFYI, 0, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_FYI, 1, r++, 3, 1, 0, 0, 6, 1, 2, 1.0, 0.0, 17);
		GridBagUtil.add(this, labMassFrac, 0, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_massFrac, 1, r++, 3, 1, 0, 0, 6, 1, 2, 1.0, 0.0, 17);
		GridBagUtil.add(this, d_tabs, 0, r, 100, 1, 0, 0, 0, 0, 1, 1.0, 1.0);

		// Disabled and unmodified until init is called with a species.
		setEnabled(false);
		setModified(false);
	}

	/**
	 * Runs the base validation first and stops there if it fails. With showWarn set, it warns when
	 * the species is AIR and its initial mass fraction is non-zero. For example, AIR at 0.2 opens
	 * an OK/Cancel dialog: OK accepts the value and returns true, while Cancel or closing the
	 * dialog returns false. When showWarn is false, the AIR check is skipped entirely, so preview
	 * never prompts.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}
		
		if (showWarn && 
				theUtil.equal(ExSpecList.Predefined.AIR.getName(), d_ID.getValue()) &&
				d_massFrac.getValue().doubleValue() != 0.0) {
			guiLabel bgMsg = new guiLabel(PyroGuiUtil.encodeToHtmlLabel(Intl.intl("AIR is usually the background species and should be set to 0. It will\n" +
					"automatically account for any unspecified mass fraction. If you have\n" +
					"defined a custom background species other than AIR, click OK to ignore\n" +
					"this warning.")));
			int option = JOptionPane.showConfirmDialog(this, bgMsg, Intl.intl("Warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (option != JOptionPane.OK_OPTION) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Validates without warnings or modification. On failure it returns null and leaves previewObj
	 * unwritten; otherwise it writes the current field values into previewObj and returns that
	 * same object.
	 */
	@Override
	public ExSpec preview(ExSpec previewObj) {
		if (!validateData(false, false)) {
			return null;
		}
		save(previewObj);
		return previewObj;
	}

	/**
	 * Requires a non-null target and a modified editor; both are checked only by assertions. The
	 * write runs as a one-time task through the mediator's task manager under the "Edit Species"
	 * label. The modified flag is cleared as soon as exec returns, and the same object is
	 * returned.
	 */
	@Override
	public ExSpec commit(final ExSpec dataObj) {
		assert dataObj != null; 
		assert isModified();
		Task t = new AOneTimeTask() {
			@Override
			public void run() {
				ExSpecEditor.this.save(dataObj);
			}
		};
		EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Edit Species"));
		setModified(false);
		return dataObj;
	}

	/**
	 * Description and mass fraction are always written. Each parameter panel is written only when
	 * its own modified flag is set, so panels the user did not touch since their last init leave
	 * the stored values as they were.
	 */
	protected void save(ExSpec dataObj) {
		dataObj.setFYI(d_FYI.getText());
		dataObj.setMassFrac0(d_massFrac.getValue());
		// The primitive panel is saved only when it is shown as a tab, since only then was it
		// loaded for this species; it also writes the lumped-only rule when the species is
		// primitive or predefined.
		if (d_tabs.indexOfComponent(d_primitivePanel) != -1) {
			d_primitivePanel.saveData(dataObj);
		}
		// Vis/Dif, radiation, deposition, gas and liquid panels all write into the species'
		// primitive-parameter object, not into the species itself.
		if (d_visDifPanel.isModified()) {
			d_visDifPanel.saveData(dataObj.getPrimParams());
		}
		if (d_radiationPanel.isModified()) {
			d_radiationPanel.saveData(dataObj.getPrimParams());
		}
		if (d_depositionPanel.isModified()) {
			d_depositionPanel.saveData(dataObj.getPrimParams());
		}
		if (d_gasPanel.isModified()) {
			d_gasPanel.saveData(dataObj.getPrimParams());
		}
		if (d_liquidPanel.isModified()) {
			d_liquidPanel.saveData(dataObj.getPrimParams());
		}
		if (d_lumpedPanel.isModified()) {
			d_lumpedPanel.saveData(dataObj);
		}
		
		// The advanced panel is saved for every species type. For a reaction fuel it was only
		// cleared by clearPanels and is not shown as a tab.
		d_advancedPanel.save(Collections.singleton(dataObj));
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}	

	/**
	 * Returns a new blank panel on each call; the constructor uses one as the placeholder tab.
	 */
	public guiPanel getEmptyPanel() {
		return new guiPanel();
	}
	
	public guiPanel getPrimitivePanel() {
		return d_primitivePanel;
	}

	public guiPanel getLumpedPanel() {
		return d_lumpedPanel;
	}

	public guiPanel getAdvancedPanel() {
		return d_advancedPanel;
	}
	
	/**
	 * Static varargs helper. The primitive panel calls it with the class name because its own
	 * inherited setEnabled(boolean) would otherwise hide it.
	 */
	private static void setEnabled(boolean state, JComponent... cs) {
		for (JComponent c : cs) {
			c.setEnabled(state);
		}
	}

	private void setEditable(boolean state, JTextField... fields) {
		for (JTextField fld : fields) {
			fld.setEditable(state);
		}
	}

	/**
	 * Initialize to a null exspec to set to the disabled state 
	 */
	@Override
	public void init(ExSpec exSpec) {
		// The whole editor is enabled only when a species is given, and the modified flag is
		// cleared before any field is filled. With null, the fields and tabs keep their previous
		// contents and are only disabled.
		setEnabled(exSpec != null);
		setModified(false);
		
		if (exSpec == null) {
			return;
		}
		
		d_ID.setValue(exSpec.getName());
		d_FYI.setValue(exSpec.getFYI());
		// Description and mass fraction are re-enabled here because the reaction-fuel branch below
		// disables them for that type.
		d_FYI.setEnabled(true);
		d_massFrac.setValue(exSpec.getMassFrac0());
		d_massFrac.setEnabled(true);
		
		// Tabs are removed and the panels reset before adding the ones for this type, so no tab or
		// table row from the previous species survives.
		d_tabs.removeAll();
		clearPanels();
		d_ID.setEnabled(false);
				
		// A primitive species gets six tabs, each initialized right after it is added.
		if (exSpec.getType() == ExSpec.TYPE_PRIMITIVE) {
			d_tabs.addTab(Intl.intl("Primitive"), d_primitivePanel);
			d_primitivePanel.init(exSpec);
			d_tabs.addTab(Intl.intl("Vis/Dif"), d_visDifPanel);
			d_visDifPanel.init(exSpec);
			d_tabs.addTab(Intl.intl("Radiation"), d_radiationPanel);
			d_radiationPanel.init(exSpec);
			d_tabs.addTab(Intl.intl("Aerosol"), d_depositionPanel);
			d_depositionPanel.init(exSpec);
			d_tabs.addTab(Intl.intl("Liquid"), d_liquidPanel);
			d_liquidPanel.init(exSpec);
			d_tabs.addTab(Intl.intl("Gas"), d_gasPanel);
			d_gasPanel.init(exSpec);
		}
		else if (exSpec.getType() == ExSpec.TYPE_PREDEFINED) {
			d_tabs.addTab(Intl.intl("Primitive"), d_primitivePanel);
			d_primitivePanel.init(exSpec);
		}
		else if (exSpec.getType() == ExSpec.TYPE_LUMPED_MASS ||
				 exSpec.getType() == ExSpec.TYPE_LUMPED_VOLUME) {
			d_tabs.addTab(Intl.intl("Lumped"), d_lumpedPanel);
			d_lumpedPanel.init(exSpec);
		}
		else if (exSpec.getType() == ExSpec.TYPE_REAC_FUEL) {
			d_tabs.addTab(Intl.intl("Reaction Fuel"), new guiPanel());
			d_FYI.setEnabled(false);
			d_massFrac.setEnabled(false);
		}
		
		
		if (exSpec.getType() != ExSpec.TYPE_REAC_FUEL) {
			// The advanced panel is loaded with this single species plus a wrapper carrying its
			// force-write flag.
			d_advancedPanel.load(Collections.singleton(exSpec), new CustomFDSPanel.AdvPropWrapper(Boolean.valueOf(exSpec.isForceWrite()), CustomFDSPanel.FORCE_WRITE));
			d_tabs.addTab(Intl.intl("Advanced"), d_advancedPanel);
		}
		
	}
	
	/**
	 * Sends null to every sub-panel init. The lumped panel then empties its table and clears its
	 * modified flag. The other panels return at once and keep their current widget values, and the
	 * advanced panel is cleared.
	 */
	public void clearPanels() {
		d_primitivePanel.init(null);
		d_lumpedPanel.init(null);
		d_visDifPanel.init(null);
		d_radiationPanel.init(null);
		d_depositionPanel.init(null);
		d_liquidPanel.init(null);
		d_gasPanel.init(null);
		d_advancedPanel.clear();
	}
	
	/**
	 * Label that also switches its text colour with its enabled state, using the look-and-feel's
	 * "Label.foreground" and "Label.disabledForeground" colours.
	 */
	private static class HTMLLabel extends guiLabel 
	{
		private static final long serialVersionUID = 2811808823405044338L;

		/**
		 * Creates the label with empty text.
		 */
		public HTMLLabel() {
			this("");
		}
		
		public HTMLLabel(String s) {
			super(s);
		}
		
		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			setForeground(b ? 
					(Color) UIManager.get("Label.foreground") : 
					(Color) UIManager.get("Label.disabledForeground"));
		}
	}
	
	/**
	 * Edits a lumped species' composition as a two-column table: a read-only column of non-lumped
	 * species shown by name, and an editable fraction for each. A radio pair chooses whether the
	 * fractions are by mass or by volume.
	 */
	private class LumpedPanel extends guiPanel {
		private static final long serialVersionUID = 459896813178766128L;
		private ExSpecList d_exSpecs;
		private guiRadioButton d_rbMass;
		private guiRadioButton d_rbVolume;
		private guiTable d_table;
		
		public LumpedPanel(ExSpecList exSpecs) {
			d_exSpecs = exSpecs;
			guiLabel labComposition = new guiLabel(Intl.intl("Composition:"));
			d_rbMass = new guiRadioButton(Intl.intl("by Mass"));
			d_rbMass.setToolTipText("MASS_FRACTION(:)");
			d_rbVolume = new guiRadioButton(Intl.intl("by Volume"));
			d_rbVolume.setToolTipText("VOLUME_FRACTION(:)");
			ButtonGroup bg = new ButtonGroup();
			bg.add(d_rbMass);
			bg.add(d_rbVolume);
			
			d_table = guiTableUtil.fixedColumnTable(
					new String[] {Intl.intl("Primitive Species"), ""}, 
					new Class[] {ExSpec.class, Double.class});
			// Column 0 holds ExSpec objects; this renderer shows each object's name, or an empty
			// cell for null.
			d_table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 8427323169820811293L;
				@Override
				public void setValue(Object value) {
					setText(value == null ? "" : ((ExSpec) value).getName());
				}
			});			
			d_table.setColumnEditable(0, false);
			// Null fractions are rejected, which saveData relies on when it unboxes each cell to a
			// double.
			d_table.setNullValuesAllowed(false);
			
			// Retitles the fraction column to match the selected basis; updateUI refreshes the
			// table so the new header is shown. Only d_rbMass has the listener, which is enough
			// because it changes state whenever either button is chosen.
			d_rbMass.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					if (d_rbMass.isSelected()) {
						d_table.getColumnModel().getColumn(1).setHeaderValue(Intl.intl("Mass Fraction"));
					}
					else {
						d_table.getColumnModel().getColumn(1).setHeaderValue(Intl.intl("Volume Fraction"));
					}
					d_table.updateUI();
				}
			});
			
			d_table.setPreferredScrollableViewportSize(new Dimension(150, 200));
			
			GridBagHelper gb = new GridBagHelper(this, true);
			gb.addRow(new Object[] { labComposition, d_rbMass, d_rbVolume });
			gb.addRow(new Object[] { new JScrollPane(d_table), new double[] {1.0, 1.0}, new int[] {0, 0} });
			gb.indent();
			gb.finalizeRows();
		}
		
		/**
		 * Returns at once unless modified. Otherwise it rebuilds the composition in table order,
		 * which is name order, keeping only fractions above zero. For example, rows N2=0.7, O2=0.3
		 * and CO2=0 save as {N2: 0.7, O2: 0.3}.
		 */
		public void saveData(ExSpec dataObj) {
			if (!isModified()) {
				return;
			}
			Map<ExSpec, Double> newCompMap = new LinkedHashMap<ExSpec, Double>();
			int numRows = d_table.getRowCount();
			if (numRows > 0) {
				for (int row = 0; row < numRows; row++) {
					double tableVal = (Double) d_table.getValueAt(row, 1);
					if (tableVal > 0) {  // don't save blank mass/vol rows 
						newCompMap.put((ExSpec) d_table.getValueAt(row, 0), tableVal);
					}
				}
			}
			// 2 = lumped by mass, 3 = lumped by volume
			int newType = d_rbMass.isSelected() ? 2 : 3;
			// Type and composition are set together in one call, so the basis and the fractions
			// are always written as a pair.
			dataObj.setComposition(newType, newCompMap);
		}
		
		/**
		 * With null, it empties the table and returns. Otherwise it copies the flattened species
		 * list and sorts it by name with String.compareTo, which is case-sensitive, so "Z" sorts
		 * before "a".
		 */
		public void init(ExSpec exspec) {
			if (exspec == null) {
				((guiDefaultTableModel) d_table.getModel()).setRowCount(0);
				setModified(false);
				return;
			}
			// 1. Initialize the list of species Elements
			List<ExSpec> specList = new ArrayList<ExSpec>(d_exSpecs.flatten());
			Collections.sort(specList, new Comparator<ExSpec>() {
				@Override
				public int compare(ExSpec o1, ExSpec o2)
				{
					return o1.getName().compareTo(o2.getName());
				}
			});
			// 2. Initialize the composition table 
			int row = 0;
			// Lumped-mass, lumped-volume and predefined-lumped species are skipped, so a lumped
			// species never lists lumped species as components. Each kept species fills the next
			// row, with its stored fraction or 0 when it is absent from the composition.
			for (ExSpec primSpec : specList) {
				if (primSpec.getType() != ExSpec.TYPE_LUMPED_MASS &&
						primSpec.getType() != ExSpec.TYPE_LUMPED_VOLUME &&
						primSpec.getType() != ExSpec.TYPE_PREDEFINED_LUMPED) {
					d_table.getModel().setValueAt(primSpec, row, 0);
					if (exspec.getComposition().containsKey(primSpec)) {
						d_table.getModel().setValueAt(exspec.getComposition().get(primSpec), row, 1);
					}
					else {
						d_table.getModel().setValueAt(0., row, 1);
					}
					row++;
				}
			}
			// The row limit matches the number of rows written, but never goes below 1. For
			// example, three eligible species give a limit of 3; none gives 1.
			if (row > 0) {
				d_table.setRowLimit(row);
			}
			else {
				d_table.setRowLimit(1);
			}			
			// 3. Initialize the radio buttons
			if (exspec.getType() == ExSpec.TYPE_LUMPED_MASS) {
				d_rbMass.setSelected(true);
			}
			else {
				d_rbVolume.setSelected(true);
			}
			setModified(false);
		}
	}
	
	/**
	 * Edits a species' weight basis, either a molecular weight or a chemical formula chosen by a
	 * radio pair, and the rule from the lumped-component-only combo.
	 */
	private class PrimitivePanel extends guiPanel {
		private static final long serialVersionUID = -5637863651944340892L;

		private final ValueField<UnitDouble> d_molecularWeight;
		private final guiTextField d_formula;
		private final guiRadioButton d_rbMolecularWeight;
		private final guiRadioButton d_rbFormula;
		private final guiComboBox<ExSpec.LUMPED_RULE> d_lumpedOnlyCB;
		
		public PrimitivePanel() {
			setLayout(new GridBagLayout());
			d_rbMolecularWeight = new guiRadioButton(Intl.intl("Molecular Weight:"));
			d_rbMolecularWeight.setToolTipText("MW");
			d_rbFormula= new guiRadioButton(Intl.intl("Chemical Formula:"));
			d_rbFormula.setToolTipText("FORMULA");
			d_molecularWeight = ValueFields.udFld(UnitSystem.getSource(UnitSystem.MOLECULAR_WEIGHT));
			d_formula = new guiTextField("");
			
			// The combo offers every LUMPED_RULE value and shows each by its id field.
			d_lumpedOnlyCB = new guiComboBox<ExSpec.LUMPED_RULE>(Arrays.asList(ExSpec.LUMPED_RULE.values()));
			d_lumpedOnlyCB.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value instanceof ExSpec.LUMPED_RULE) {
						setText(((ExSpec.LUMPED_RULE) value).id);
					}
					return this;
				}
	        });

			ButtonGroup bgroup = new ButtonGroup();
			bgroup.add(d_rbMolecularWeight);
			bgroup.add(d_rbFormula);
							
			LinkStatus.link(d_rbMolecularWeight, new Component[] {d_molecularWeight});
			LinkStatus.link(d_rbFormula, new Component[] {d_formula});
			
			GridBagHelper gb = new GridBagHelper(this, true);			
			gb.addRow(new Object[] { d_rbMolecularWeight, d_molecularWeight });
			gb.addRow(new Object[] { d_rbFormula, d_formula });
			gb.addRow(new Object[] { Intl.intl("Lumped Component Only:"), d_lumpedOnlyCB });
			gb.indent();
			gb.finalizeRows();
		}
		
		/**
		 * Writes only the value of the selected basis; if neither radio is selected, neither is
		 * written. The lumped-only rule is written only for primitive or predefined species.
		 */
		public void saveData(ExSpec dataObj) {
			if (d_rbMolecularWeight.isSelected()) {
				dataObj.setMolecularWeight(d_molecularWeight.getValue());
			}
			else if (d_rbFormula.isSelected()) {
				dataObj.setChemFormula(d_formula.getText());
			}
			if (dataObj.isPrimitive() || dataObj.isPredefined()) {
				dataObj.setLumpedComponentOnlyRule(d_lumpedOnlyCB.getSelectedItem());
			}
		}
		
		/**
		 * Both the weight and the formula fields are loaded whatever the basis. The formula radio
		 * is selected only when the species' weight type is WT_FORMULA_SET; every other value
		 * selects molecular weight.
		 */
		public void init(ExSpec exspec) {
			if (exspec == null) {
				return;
			}
			d_molecularWeight.setValue(exspec.getMolecularWeight());
			d_formula.setValue(exspec.getChemFormula());
			boolean isFormula = (exspec.getWtType() == ExSpec.WT_FORMULA_SET);
			d_rbFormula.setSelected(isFormula);
			d_rbMolecularWeight.setSelected(!isFormula);
			d_lumpedOnlyCB.setSelectedItem(exspec.getLumpedComponentOnlyRule());
			if (exspec.getType() == ExSpec.TYPE_PREDEFINED) {
				// A predefined species gets all four weight and formula controls disabled, which
				// leaves the lumped-only combo as its only editable control on this tab.
				ExSpecEditor.setEnabled(false, d_rbMolecularWeight, d_rbFormula, d_formula, d_molecularWeight);
			}
			else {
				// For other species, both radios are enabled and only the field that belongs to
				// the chosen basis is enabled.
				d_rbFormula.setEnabled(true);
				d_rbMolecularWeight.setEnabled(true);
				d_formula.setEnabled(isFormula);
				d_molecularWeight.setEnabled(!isFormula);
			}			
			setModified(false);
		}
	}
	
	/**
	 * Edits diffusivity and viscosity through variant editors, plus the Lennard-Jones sigma and
	 * epsilon/k values. Each of the last two has a checkbox that is saved as its "set" flag.
	 */
	private class VisDifPanel extends guiPanel {
		private static final long serialVersionUID = -2292736655909204022L;
		private VariantEditor d_diffEditor;
		private VariantEditor d_viscEditor;
		private ValueField<Double> d_sigma;
		private ValueField<Double> d_epsilonK;		
		private guiCheckBox d_sigmaSet;
		private guiCheckBox d_epsilonSet;
		
		public VisDifPanel() {
			setLayout(new GridBagLayout());
			d_diffEditor = new VariantEditor(Intl.intl("Diffusivity"), ExSpec.DIFFUSIVITY_PROFILE, false);
			d_viscEditor = new VariantEditor(Intl.intl("Viscosity"), ExSpec.VISCOSITY_PROFILE, false);
			d_sigmaSet = new guiCheckBox(Intl.intl("<html>&#963;:"));
			d_sigmaSet.setToolTipText("SIGMALJ");
			d_sigma = ValueFields.doubleFld();
			LinkStatus.link(d_sigmaSet, new Component[] {d_sigma});
			d_epsilonSet = new guiCheckBox(Intl.intl("<html>&#949;/&#954;:"));
			d_epsilonSet.setToolTipText("EPSILONKLJ");
			d_epsilonK = ValueFields.doubleFld();
			LinkStatus.link(d_epsilonSet, new Component[] {d_epsilonK});
			
			GridBagHelper gb = new GridBagHelper(this, true);
			gb.addRow(new Object[] { d_diffEditor.getVisLabel(), d_diffEditor.getCombo(), d_diffEditor.getEditor() });
			gb.addRow(new Object[] { d_viscEditor.getVisLabel(), d_viscEditor.getCombo(), d_viscEditor.getEditor() });
			gb.addFilledRow(new TitleSeparator(Intl.intl("Leonard-Jones Parameters")));
			gb.addRow(new Object[] { d_sigmaSet, d_sigma });
			gb.addRow(new Object[] { d_epsilonSet, d_epsilonK });
			gb.finalizeRows();
		}
		
		/**
		 * With null, it returns without changing any widget. Otherwise it loads values and flags
		 * from the species' primitive parameters.
		 */
		public void init(ExSpec spec) {
			if (spec == null) {
				return;
			}
			ExSpec.PrimitiveParams initParams = spec.getPrimParams();
			
			d_diffEditor.init(initParams.getDiffusivity());
			d_viscEditor.init(initParams.getViscosity());
			d_sigma.setValue(initParams.getSigmaLJ());
			d_sigmaSet.setSelected(initParams.isSigmaLJSet());
			d_epsilonK.setValue(initParams.getEpsilonKLJ());
			d_epsilonSet.setSelected(initParams.isEpsilonKLJSet());

			setModified(false);
		}
		
		/**
		 * Checks are chained with &&, so once one fails the later editors are not validated and
		 * show no warnings.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			return super.validateData(showWarn, allowModify) && 
					d_diffEditor.validateData(showWarn, allowModify) && 
					d_viscEditor.validateData(showWarn, allowModify);
		}
		
		/**
		 * Sigma and epsilon/k values are stored even when their checkbox is clear, together with
		 * the flag that marks whether they are set.
		 */
		public void saveData(ExSpec.PrimitiveParams dataObj) {
			dataObj.setDiffusivity(d_diffEditor.getValue());
			dataObj.setViscosity(d_viscEditor.getValue());
			dataObj.setSigmaLJ(d_sigma.getValue(), d_sigmaSet.isSelected());
			dataObj.setEpsilonKLJ(d_epsilonK.getValue(), d_epsilonSet.isSelected());
		}
	}

	/**
	 * Chooses an optional RadCal surrogate; an empty string in the species means none is set.
	 */
	private class RadiationPanel extends guiPanel {
		private static final long serialVersionUID = -7784499667585708166L;
		private guiCheckBox d_cbRadCal;
		private guiComboBox d_surrogateCombo;
		
		public RadiationPanel() {
			setLayout(new GridBagLayout());
			d_cbRadCal = new guiCheckBox(Intl.intl("RadCal Surrogate:"));
			d_surrogateCombo = new guiComboBox(ExSpecList.getRadCalSurrogates());
			d_surrogateCombo.setToolTipText("RADCAL_ID");
			LinkStatus.link(d_cbRadCal, new Component[] {d_surrogateCombo});
			
			GridBagHelper gb = new GridBagHelper(this, true);			
			gb.addRow(new Object[] { d_cbRadCal, d_surrogateCombo });
			gb.finalizeRows();
		}
		
		/**
		 * A non-empty surrogate is selected and its checkbox ticked. An empty one leaves the box
		 * clear and preselects "METHANE", so ticking the box later starts from that choice.
		 */
		public void init(ExSpec exSpec) {
			if (exSpec == null) {
				return;
			}
			ExSpec.PrimitiveParams initParams = exSpec.getPrimParams();
			if (initParams.getRadCalSurrogate().length() > 0) {
				d_surrogateCombo.setSelectedItem(initParams.getRadCalSurrogate());
				d_cbRadCal.setSelected(true);
			}
			else {
				d_cbRadCal.setSelected(false);
				d_surrogateCombo.setSelectedItem("METHANE");
			}
			setModified(false);
		}
		
		/**
		 * Unticking stores the empty string, which init reads back as "no surrogate", so the two
		 * methods round-trip.
		 */
		public void saveData(ExSpec.PrimitiveParams dataObj) {
			if (d_cbRadCal.isSelected()) {
				dataObj.setRadCalSurrogate((String) d_surrogateCombo.getSelectedItem());
			} 
			else {
				dataObj.setRadCalSurrogate("");
			}
		}
	}

	/**
	 * Edits the aerosol flag and the three solid-particle properties that go with it.
	 */
	private class DepositionPanel extends guiPanel {
		private static final long serialVersionUID = 3948098942033021371L;
		private guiCheckBox d_cbAerosol;
		private ValueField<UnitDouble> d_density;
		private ValueField<UnitDouble> d_conductivity;
		private ValueField<UnitDouble> d_diameter;

		public DepositionPanel() {
			setLayout(new GridBagLayout());
			d_cbAerosol = new guiCheckBox(Intl.intl("Aerosol"));
			d_cbAerosol.setToolTipText("AEROSOL");
			guiLabel labDensity = new HTMLLabel(Intl.intl("Density (Solid):"));
			labDensity.setToolTipText("DENSITY_SOLID");
			guiLabel labConductivity = new HTMLLabel(Intl.intl("Conductivity (Solid):"));
			labConductivity.setToolTipText("CONDUCTIVITY_SOLID");
			guiLabel labDiameter = new HTMLLabel(Intl.intl("Mean Diameter:"));
			labDiameter.setToolTipText("MEAN_DIAMETER");
			
			d_density = ValueFields.udFld(UnitSystem.getSource(UnitSystem.DENSITY));
			d_conductivity = ValueFields.udFld(UnitSystem.getSource(UnitSystem.CONDUCTIVITY));
			d_diameter = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
			LinkStatus.link(d_cbAerosol, new Component[] {d_density, d_conductivity, d_diameter});
			
			GridBagHelper gb = new GridBagHelper(this, true);			
			gb.addRow(new Object[] { d_cbAerosol });
			gb.addIdentRow(new Object[] { labDensity, d_density });
			gb.addIdentRow(new Object[] { labConductivity, d_conductivity });
			gb.addIdentRow(new Object[] { labDiameter, d_diameter });
			gb.finalizeRows();
		}
		
		public void init(ExSpec exSpec) {
			if (exSpec == null) {
				return;
			}
			ExSpec.PrimitiveParams initParams = exSpec.getPrimParams();
			d_cbAerosol.setSelected(initParams.isAerosol());
			d_density.setValue(initParams.getDensitySolid());
			d_conductivity.setValue(initParams.getConductivitySolid());
			d_diameter.setValue(initParams.getMeanDiameter());
			setModified(false);
		}
		
		/**
		 * The flag is written first and then read back, so density, conductivity and diameter are
		 * written only when the species ends up marked as aerosol. When the box is clear, the
		 * three property setters are not called.
		 */
		public void saveData(ExSpec.PrimitiveParams dataObj) {
			dataObj.setAerosol(d_cbAerosol.isSelected());
			if (dataObj.isAerosol()) {
				dataObj.setDensitySolid(d_density.getValue());
				dataObj.setConductivitySolid(d_conductivity.getValue());
				dataObj.setMeanDiameter(d_diameter.getValue());
			}
		}		
	}
	
	/**
	 * Edits the gas specific heat through a variant editor, plus the reference temperature and
	 * reference enthalpy, each gated by a checkbox.
	 */
	private class GasPanel extends guiPanel {
		private static final long serialVersionUID = 4588646765321711448L;
		private VariantEditor d_specHeat;
		private ValueField<UnitDouble> d_referenceTemperature;
		private ValueField<UnitDouble> d_referenceEnthalpy;
		private guiCheckBox d_refTempSet;
		private guiCheckBox d_refEnthalpySet;

		public GasPanel() {
			d_specHeat = new VariantEditor(Intl.intl("Specific Heat"), ExSpec.SPECHEAT_PROFILE, false);
			d_referenceTemperature = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
			d_refTempSet = new guiCheckBox(Intl.intl("Reference Temperature:"));
			d_refTempSet.setToolTipText("REFERENCE_TEMPERATURE");
			LinkStatus.link(d_refTempSet, new Component[] {d_referenceTemperature});		
			d_referenceEnthalpy = ValueFields.udFld(UnitSystem.getSource(UnitSystem.SPECIFIC_ENTHALPY));
			d_refEnthalpySet = new guiCheckBox(Intl.intl("Reference Enthalpy:"));
			d_refEnthalpySet.setToolTipText("REFERENCE_ENTHALPY");
			LinkStatus.link(d_refEnthalpySet, new Component[] {d_referenceEnthalpy});	
			
			GridBagHelper gb = new GridBagHelper(this, true);
			gb.addRow(new Object[] { d_specHeat.getVisLabel(), d_specHeat.getCombo(), d_specHeat.getEditor() });
			gb.addRow(new Object[] { d_refTempSet, null, d_referenceTemperature });
			gb.addRow(new Object[] { d_refEnthalpySet, null, d_referenceEnthalpy });
			gb.finalizeRows();
		}
		
		public void init(ExSpec exSpec) {
			if (exSpec == null) {
				return;
			}
			ExSpec.PrimitiveParams initParams = exSpec.getPrimParams();
			d_specHeat.init(initParams.getSpecHeat());
			d_referenceTemperature.setValue(initParams.getRefTemp());
			d_refTempSet.setSelected(initParams.isRefTempSet());
			// The reference enthalpy is copied into the field only when it is a constant;
			// otherwise the field keeps the value it already showed.
			if (initParams.getRefEnthalpy().isConstant()) {
				d_referenceEnthalpy.setValue((UnitDouble) initParams.getRefEnthalpy().val);
			}
			d_refEnthalpySet.setSelected(initParams.isRefEnthalpySet());
			
			setModified(false);
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			return super.validateData(showWarn, allowModify) && 
					d_specHeat.validateData(showWarn, allowModify);
		}
		
		/**
		 * The reference temperature is stored with its flag whether or not the box is ticked. The
		 * reference enthalpy is stored as null when its box is clear.
		 */
		public void saveData(ExSpec.PrimitiveParams dataObj) {
			dataObj.setSpecHeat(d_specHeat.getValue());
			dataObj.setRefTemp(d_referenceTemperature.getValue(), d_refTempSet.isSelected());
			if (d_refEnthalpySet.isSelected()) {
				dataObj.setRefEnthalpy(d_referenceEnthalpy.getValue());
			}
			else {
				dataObj.setRefEnthalpy(null);
			}
		}
	}

	/**
	 * Edits liquid properties: a variant-edited specific heat, plus six checkbox-gated values for
	 * density, vaporization temperature, melting temperature, heat of vaporization, enthalpy of
	 * formation and H-V reference temperature.
	 */
	private class LiquidPanel extends guiPanel {
		private static final long serialVersionUID = 451490820008081996L;
		private VariantEditor d_specHeatLiquid;
		private ValueField<UnitDouble> d_density;
		private ValueField<UnitDouble> d_vapTemp;
		private ValueField<UnitDouble> d_meltTemp;
		private ValueField<UnitDouble> d_HoV;
		private ValueField<UnitDouble> d_EoF;
		private ValueField<UnitDouble> d_HVRefTemp;
		private guiCheckBox d_densitySet;
		private guiCheckBox d_vapTempSet;
		private guiCheckBox d_meltTempSet;
		private guiCheckBox d_HoVSet;
		private guiCheckBox d_EoFSet;
		private guiCheckBox d_HVRefTempSet;
		
		public LiquidPanel() {
			d_specHeatLiquid = new VariantEditor(Intl.intl("Specific Heat"), ExSpec.SPECHEAT_PROFILE, false);
			d_density = ValueFields.udFld(UnitSystem.getSource(UnitSystem.DENSITY));
			d_densitySet = new guiCheckBox(Intl.intl("Density:"));
			d_densitySet.setToolTipText("DENSITY_LIQUID");
			LinkStatus.link(d_densitySet, new Component[] {d_density});

			d_vapTemp = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
			d_vapTempSet = new guiCheckBox(Intl.intl("Vaporization Temperature:"));
			d_vapTempSet.setToolTipText("VAPORIZATION_TEMPERATURE");
			LinkStatus.link(d_vapTempSet, new Component[] {d_vapTemp});
			
			d_meltTemp = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
			d_meltTempSet = new guiCheckBox(Intl.intl("Melting Temperature:"));
			d_meltTempSet.setToolTipText("MELTING_TEMPERATURE");
			LinkStatus.link(d_meltTempSet, new Component[] {d_meltTemp});
			
			d_HoV = ValueFields.udFld(UnitSystem.getSource(UnitSystem.HEAT_OF_VAPORIZATION));
			d_HoVSet = new guiCheckBox(Intl.intl("Heat of Vaporization:"));
			d_HoVSet.setToolTipText("HEAT_OF_VAPORIZATION");
			LinkStatus.link(d_HoVSet, new Component[] {d_HoV});

			d_EoF = ValueFields.udFld(UnitSystem.getSource(UnitSystem.ENTHALPY_OF_FORMATION));
			d_EoFSet = new guiCheckBox(Intl.intl("Enthalpy of Formation:"));
			d_EoFSet.setToolTipText("ENTHALPY_OF_FORMATION");
			LinkStatus.link(d_EoFSet, new Component[] {d_EoF});
			
			d_HVRefTemp = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
			d_HVRefTempSet = new guiCheckBox(Intl.intl("H-V Reference Temperature:"));
			d_HVRefTempSet.setToolTipText("H_V_REFERENCE_TEMPERATURE");
			LinkStatus.link(d_HVRefTempSet, new Component[] {d_HVRefTemp});
			
			GridBagHelper gb = new GridBagHelper(this, true);
			gb.addRow(new Object[] { d_specHeatLiquid.getVisLabel(), d_specHeatLiquid.getCombo(), d_specHeatLiquid.getEditor(), });
			gb.addRow(new Object[] { d_densitySet, null, d_density });
			gb.addRow(new Object[] { d_vapTempSet, null, d_vapTemp });
			gb.addRow(new Object[] { d_meltTempSet, null, d_meltTemp });
			gb.addRow(new Object[] { d_HoVSet, null, d_HoV });
			gb.addRow(new Object[] { d_EoFSet, null, d_EoF });
			gb.addRow(new Object[] { d_HVRefTempSet, null, d_HVRefTemp });
			gb.finalizeRows();
		}
		
		/**
		 * For each of the six values, the field is loaded only when the stored value is a
		 * constant, and its checkbox follows the matching "set" flag. A non-constant value leaves
		 * the field as it was but still sets the box.
		 */
		public void init(ExSpec exSpec) {
			if (exSpec == null) {
				return;
			}
			ExSpec.PrimitiveParams initParams = exSpec.getPrimParams();
			d_specHeatLiquid.init(initParams.getSpecHeatLiquid());
			if (initParams.getDensityLiquid().isConstant()) {
				d_density.setValue((UnitDouble) initParams.getDensityLiquid().val);
			}
			d_densitySet.setSelected(initParams.isDensityLiquidSet());
			if (initParams.getVapTemp().isConstant()) {
				d_vapTemp.setValue((UnitDouble) initParams.getVapTemp().val);
			}
			d_vapTempSet.setSelected(initParams.isVapTempSet());
			if (initParams.getMeltTemp().isConstant()) {
				d_meltTemp.setValue((UnitDouble) initParams.getMeltTemp().val);
			}
			d_meltTempSet.setSelected(initParams.isMeltingTempSet());
			if (initParams.getHoVaporization().isConstant()) {
				d_HoV.setValue((UnitDouble) initParams.getHoVaporization().val);
			}
			d_HoVSet.setSelected(initParams.isHoVaporizationSet());
			if (initParams.getEoFormation().isConstant()) {
				d_EoF.setValue((UnitDouble) initParams.getEoFormation().val);
			}
			d_EoFSet.setSelected(initParams.isEoFormationSet());
			if (initParams.getHVRefTemp().isConstant()) {
				d_HVRefTemp.setValue((UnitDouble) initParams.getHVRefTemp().val);
			}
			d_HVRefTempSet.setSelected(initParams.isHVRefTempSet());
			
			setModified(false);
		}
		
		/**
		 * The specific-heat editor is validated only after the base validation passes.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			return super.validateData(showWarn, allowModify) && 
					d_specHeatLiquid.validateData(showWarn, allowModify);
		}
		
		/**
		 * Each ticked box stores its field value, and each clear box stores null for that
		 * property. For example, ticking only Density writes the density and nulls the other five.
		 */
		public void saveData(ExSpec.PrimitiveParams dataObj) {
			dataObj.setSpecHeatLiquid(d_specHeatLiquid.getValue());
			if (d_densitySet.isSelected()) {
				dataObj.setDensityLiquid(d_density.getValue());
			}
			else {
				dataObj.setDensityLiquid(null);
			}
			if (d_vapTempSet.isSelected()) {
				dataObj.setVapTemp(d_vapTemp.getValue());
			}
			else {
				dataObj.setVapTemp(null);
			}
			if (d_meltTempSet.isSelected()) {
				dataObj.setMeltingTemp(d_meltTemp.getValue());
			}
			else {
				dataObj.setMeltingTemp(null);
			}
			if (d_HoVSet.isSelected()) {
				dataObj.setHoVaporization(d_HoV.getValue());
			}
			else {
				dataObj.setHoVaporization(null);
			}
			if (d_EoFSet.isSelected()) {
				dataObj.setEoFormation(d_EoF.getValue());
			}
			else {
				dataObj.setEoFormation(null);
			}
			if (d_HVRefTempSet.isSelected()) {
				dataObj.setHVRefTemp(d_HVRefTemp.getValue());
			}
			else {
				dataObj.setHVRefTemp(null);
			}
		}
	}	
}
