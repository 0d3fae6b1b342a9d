/*
 * Edits one reaction through a tabbed form. The reaction-type combo box decides which tabs are in
 * the pane: simple reactions get fuel, suppression, byproducts and advanced tabs, and complex
 * reactions get the stoichiometry editor and advanced tabs. Loading pushes the reaction into every
 * sub-panel whether or not its tab is showing. Saving writes only the sub-panels whose tabs are in
 * the pane, plus the advanced panel. commit runs that save as a task named "Edit Reaction" on the
 * mediator's task manager. preview validates quietly and then saves into the given object.
 */
package eltabex.gui.reaction;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.Reaction.EnergyRelease;
import eltabex.domain.reaction.Reaction.ReacType;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.variant.Variant;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Task;

public class ReactionConfigPanel extends guiPanel implements IEditor<Reaction> {
	private static final long serialVersionUID = 8520540044821832889L;

	private static final String FUEL_LABEL = Intl.intl("Fuel");
	private static final String SUPP_LABEL = Intl.intl("Fire Suppression");
	private static final String PROD_LABEL = Intl.intl("Byproducts");
	private static final String COMPLEX_LABEL = Intl.intl("Complex Chemistry");
	private static final String ADVANCED_LABEL = Intl.intl("Advanced");
	
	private final guiTextField d_fyiFld;
	private final guiComboBox<Reaction.ReacType> d_typeCB;

	private final JTabbedPane d_tabs = new JTabbedPane();
	private final FuelPanel d_fuelPanel;
	private final FireSupPanel d_fireSupPanel;
	private final ByproductsPanel d_byproductsPanel;
	/**
	 * Static nested class, so it shares no state with the outer editor and gets the species list
	 * through its constructor.
	 */
	private final ComplexReacEditor d_complexReacPanel;
	private final CustomFDSPanel d_advancedPnl;
	
	
	public ReactionConfigPanel(ExSpecList specMgr) {
		// create editors
		d_fuelPanel = new FuelPanel(specMgr);
		d_fireSupPanel = new FireSupPanel();
		d_byproductsPanel = new ByproductsPanel();
		d_complexReacPanel = new ComplexReacEditor(specMgr);
		d_advancedPnl = new CustomFDSPanel(7);
	
		// add tabs
		d_tabs.addTab(FUEL_LABEL, d_fuelPanel);
		d_tabs.addTab(SUPP_LABEL, d_fireSupPanel);
		d_tabs.addTab(PROD_LABEL, d_byproductsPanel);
		d_tabs.addTab(COMPLEX_LABEL, d_complexReacPanel);
		d_tabs.addTab(ADVANCED_LABEL, d_advancedPnl);
		
		// find the shortest / narrowest component
		d_tabs.setPreferredSize(PyroGuiUtil.determineMinimumTabbedPaneSize(
				d_fuelPanel,
				d_fireSupPanel,
				d_byproductsPanel,
				d_complexReacPanel,
				d_advancedPnl
		));
		
		
		setLayout(new GridBagLayout());
		
		d_fyiFld = new guiTextField();
		d_typeCB = new guiComboBox<Reaction.ReacType>();
		d_typeCB.setRenderer(getReacTypeRenderer());
		// Each action event from the type combo box rebuilds the tab set, and that in turn decides
		// which panels saveReaction writes.
		d_typeCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { updateActivePanels(); }});
		d_typeCB.add(Reaction.ReacType.SIMPLE);
		d_typeCB.add(Reaction.ReacType.COMPLEX);
		d_typeCB.setSelectedItem(Reaction.ReacType.SIMPLE);
	
		GridBagHelper gb = new GridBagHelper(getEditorPanel());
		gb.addRow(new Object[] {
				Intl.intl("Description:"), d_fyiFld, 1d});
		gb.addRow(new Object[] {
				Intl.intl("Reaction Type:"), d_typeCB, 1d});		
		gb.addRow(new Object[] {
				d_tabs, new double[] {1d, 1d}, GridBagHelper.REMAINING});
		gb.finalizeRows();

		// The editor stays disabled until init receives a non-null reaction.
		setEnabled(false);
		setModified(false);
	}
	
	
	/**
	 * Shows a ReacType by its id field rather than its default text; values of any other type keep
	 * the default rendering.
	 */
	private static ListCellRenderer getReacTypeRenderer() {
		return new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			public Component getListCellRendererComponent(JList list,
					Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);
				if (value instanceof ReacType) {
					setText(((ReacType) value).id);
				}
				return this;
			}
		};
	}
	
	
	/**
	 * Rebuilds the pane from scratch so tab order stays fixed. SIMPLE gives Fuel, Fire
	 * Suppression, Byproducts and Advanced; any other type gives Complex Chemistry and Advanced.
	 */
	private void updateActivePanels() {
		d_tabs.removeAll();
		
		if (d_typeCB.getSelectedItem().equals(
				ReacType.SIMPLE)) { // simple reaction
			d_tabs.addTab(FUEL_LABEL, d_fuelPanel);
			d_tabs.addTab(SUPP_LABEL, d_fireSupPanel);
			d_tabs.addTab(PROD_LABEL, d_byproductsPanel);
			d_tabs.addTab(ADVANCED_LABEL, d_advancedPnl);
		} else { // complex reaction
			d_tabs.addTab(COMPLEX_LABEL, d_complexReacPanel);
			d_tabs.addTab(ADVANCED_LABEL, d_advancedPnl);
		}
	}

	
	/**
	 * Passes the enabled state down to the description field and all five sub-panels.
	 */
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		d_fyiFld.setEnabled(enable);
		d_byproductsPanel.setEnabled(enable);
		d_fireSupPanel.setEnabled(enable);
		d_fuelPanel.setEnabled(enable);
		d_complexReacPanel.setEnabled(enable);
		d_advancedPnl.setEnabled(enable);
	}

	
	/**
	 * The optional fuel-replacement group is added before the save task, so replacements would run
	 * before the reaction is written. The same object is returned, already changed by the executed
	 * task.
	 */
	public Reaction commit(final Reaction dataObj) {
		final PyroMod pm = EltaBex.getApp().getMediator();
		CompositeTask<PyroMod> tasks = new CompositeTask<PyroMod>(pm);
			
		if(shouldReplaceFuel(dataObj)) {
			tasks.addTask(handleFuelReplacement(pm, dataObj));
		}	
		
		// The save runs with isPreview false inside the composite, so it executes under the task
		// manager together with any fuel replacement.
		tasks.addTask(new AOneTimeTask() {
			public void run() { saveReaction(dataObj, false);
		}});
		
		pm.getTaskManager().exec(tasks, Intl.intl("Edit Reaction"));
		// Cleared after the tasks are handed to the task manager, so the form counts as unmodified
		// once the commit is issued.
		setModified(false);
		return dataObj;
	}
	
	/**
	 * Collects the replace tasks from Actions that move uses of the reaction's current fuel over
	 * to the species selected in the fuel combo. It then appends a delete of the old fuel, so the
	 * deletion comes after every replacement.
	 */
	private CompositeTask<PyroMod> handleFuelReplacement(PyroMod pm, Reaction dataObj) {
		CompositeTask<PyroMod> taskGroup = new CompositeTask<PyroMod>(pm);
		
		for (Task replaceTask : Actions.getReplaceTasks(pm, dataObj.getFuel(), d_fuelPanel.d_specCombo.getSelectedItem())) {
			taskGroup.addTask(replaceTask);
		}
		
		taskGroup.addTask(Tasks.delete(dataObj.getFuel()));
		return taskGroup;	
	}
	
	@Deprecated
	private boolean shouldReplaceFuel(Reaction r) {
		return false;
	}


	public guiPanel getEditorPanel() {
		return this;
	}


	/**
	 * A null reaction only disables the form. A non-null one is loaded and the tabs are rebuilt
	 * for its type. The modified flag is cleared last, so loading does not count as an edit.
	 */
	public void init(Reaction dataObj) {
		setEnabled(dataObj != null);
		if (dataObj != null) {
			loadReactions(dataObj);
			updateActivePanels();
		}
		setModified(false);
	}
	

	/**
	 * Validates with no warnings and no tab switching. If that fails it returns null and leaves
	 * the reaction untouched; otherwise it saves with isPreview true.
	 */
	public Reaction preview(Reaction reaction) {
		if (!validateData(false,false)) return null;
		saveReaction(reaction, true);
		return reaction;
	}
	

	/**
	 * Every sub-panel is loaded whatever the reaction type, so a later type switch shows this
	 * reaction's stored values and not stale ones.
	 */
	public void loadReactions(Reaction dataObj) {
		d_fyiFld.setText(dataObj.getFYI());
		d_typeCB.setSelectedItem(dataObj.getReacType());
		
		// load into the panels
		d_fuelPanel.loadData(dataObj);
		d_fireSupPanel.loadData(dataObj);
		d_byproductsPanel.loadData(dataObj);
		d_complexReacPanel.loadData(dataObj);
		// Cleared before loading so values from the previously edited reaction do not carry over;
		// the reaction's force-write flag goes in through the wrapper.
		d_advancedPnl.clear();
		d_advancedPnl.load(Collections.singleton(dataObj), new CustomFDSPanel.AdvPropWrapper(dataObj.isForceWrite(), CustomFDSPanel.FORCE_WRITE));
	}

	
	/**
	 * Description and type are always written. The advanced panel is always saved too, since
	 * updateActivePanels keeps its tab for both types.
	 */
	public void saveReaction(Reaction reac, boolean isPreview) {
		reac.setFYI(d_fyiFld.getText());
		reac.setReacType(d_typeCB.getSelectedItem());
		
				
		// don't save the panels that aren't showing
		// though, still do preserve the data if it's already in the preview model
		if (checkShouldSave(d_fuelPanel)) d_fuelPanel.saveData(reac, isPreview);
		if (checkShouldSave(d_fireSupPanel)) d_fireSupPanel.saveData(reac);
		if (checkShouldSave(d_byproductsPanel)) d_byproductsPanel.saveData(reac);
		if (checkShouldSave(d_complexReacPanel)) d_complexReacPanel.saveData(reac);

		d_advancedPnl.save(Collections.singleton(reac));
	}
	
	
	/**
	 * A panel counts as active only while it is a tab in the pane; indexOfComponent gives -1 for a
	 * panel removed by updateActivePanels.
	 */
	private boolean checkShouldSave(guiPanel pnl) {
		return d_tabs.indexOfComponent(pnl) != -1;
	}
	
	
	// Fuel
	private class FuelPanel extends guiPanel
	{
		private static final long serialVersionUID = 177924900571047191L;
		
		private PyroComboBox<ExSpec> d_specCombo;
		private final JButton d_editSpecs;
		
		public FuelPanel(ExSpecList specMgr) {
			setLayout(new GridBagLayout());
			
			guiLabel fuelSelectLbl = new guiLabel(Intl.intl("Fuel Species:"));
			
			d_specCombo = new ExSpecComboBox(specMgr);
			// Fixes the preferred width at 100 and keeps the combo box's own preferred height.
			d_specCombo.setPreferredSize(new Dimension(100, d_specCombo.getPreferredSize().height));
			d_specCombo.setFilter(spec -> !spec.isReacFuel());
			
			d_editSpecs = new JButton(Intl.intl("Edit Species..."));
			d_editSpecs.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Opens the species editor for whichever species is selected at click time.
					Actions.editSpecies(d_specCombo.getSelectedItem());
				}
			});
			
			GridBagHelper gbh = new GridBagHelper(this, true);
			gbh.addRow(new Object[] {
				fuelSelectLbl, d_specCombo, 1.0, d_editSpecs});
			gbh.finalizeRows();
		}
		
		public void loadData(Reaction reac) {
			d_specCombo.setSelectedItem(reac.getFuel());
		}
		
		public void saveData(Reaction reac, boolean isPreview) {
			reac.setFuel(d_specCombo.getSelectedItem());
		}	
		
		/**
		 * The species check runs only when warnings are requested, so preview skips it and relies
		 * only on the base validation. With warnings, an invalid species shows a message and
		 * returns false at once.
		 */
		public boolean validateData(boolean showWarn, boolean allowModify) {
			boolean validSpec = true;
			if (showWarn) {
				validSpec = Actions.isValidSpecies(d_specCombo.getSelectedItem());
				if (!validSpec) {
					guiDialog.showInvalidEntryMessage(this, Intl.intl("Must select a valid Species."));
					return false;
				}
			}
			return validSpec && super.validateData(showWarn, allowModify);
		}
	}
	
	
	// Fire Suppression
	private class FireSupPanel extends guiPanel
	{
		private static final long serialVersionUID = 7271780612622304827L;
		
		private guiCheckBox d_fireSupCB;
		private final ValueField<UnitDouble> d_critFlameTemp;
		private final ValueField<UnitDouble> d_autoIgnitionTemp;
		
		public FireSupPanel() {
			setLayout(new GridBagLayout());
			
			d_fireSupCB = new guiCheckBox(Intl.intl("Enable Fire Suppression"));
			d_critFlameTemp = ValueFields.udFld(
					UnitSystem.getSource(UnitSystem.TEMP));
			d_autoIgnitionTemp = ValueFields.udFld(
					UnitSystem.getSource(UnitSystem.TEMP));
			
			guiLabel critFlameLab = new guiLabel(Intl.intl("Critical Flame Temperature:"));
			guiLabel autoIgnitLab = new guiLabel(Intl.intl("Autoignition Temperature:"));
			
			// Both temperature fields accept empty input, and saveData passes that value to the
			// reaction as it stands.
			d_critFlameTemp.setNullAllowed(true);
			d_autoIgnitionTemp.setNullAllowed(true);
			
			GridBagHelper gbh = new GridBagHelper(this, true);
			gbh.addCol(d_fireSupCB, new Object[] {0});
			gbh.addSeparator();
			gbh.addIdentRow(new Object[] {critFlameLab, d_critFlameTemp});
			gbh.addIdentRow(new Object[] {autoIgnitLab, d_autoIgnitionTemp});
			gbh.finalizeRows();
			
			// Links the two temperature fields and their labels to the suppression checkbox.
			LinkStatus.link(d_fireSupCB, new Component[] {d_critFlameTemp});
			LinkStatus.link(d_fireSupCB, new Component[] {d_autoIgnitionTemp});
			LinkStatus.link(d_fireSupCB, new Component[] {critFlameLab});
			LinkStatus.link(d_fireSupCB, new Component[] {autoIgnitLab});
		}
		
		public void loadData(Reaction reac) {
			d_fireSupCB.setSelected(reac.allowSuppression());
			d_critFlameTemp.setValue(reac.getCritFlameTemp());
			
			// A constant autoignition temperature is shown as is. Any other variant type puts a
			// fixed -273.0 temperature in the field, and saveData then writes that value back as
			// the reaction's autoignition temperature.
			if (reac.getAutoIgnitionTemp().getType() == Variant.Type.CONSTANT) {
				d_autoIgnitionTemp.setValue((UnitDouble) reac.getAutoIgnitionTemp().val);
			} else {
				d_autoIgnitionTemp.setValue(SIUS.newud(-273.0, UnitSystem.TEMP));
			}
		}
		
		public void saveData(Reaction reac) {
			reac.setSuppression(d_fireSupCB.isSelected());
			reac.setCritFlameTemp(d_critFlameTemp.getValue());
			reac.setAutoIgnitionTemp(d_autoIgnitionTemp.getValue());
		}
	}
	
	
	// Energy / Byproducts
	private class ByproductsPanel extends guiPanel
	{
		private static final long serialVersionUID = 1217278318223851207L;
		
		/**
		 * The two radio buttons share a ButtonGroup, so exactly one energy mode is selected once
		 * loadData has run.
		 */
		private final guiRadioButton d_epumRB, d_hocRB;
		private final guiCheckBox d_ideal;
		private final ValueField<UnitDouble> d_epum, d_hoc;
		
		private final guiCheckBox d_radFracCB;
		private final ValueField<Double> d_radFrac;
		private final ValueField<Double> d_coYield, d_sootYield, d_hcnYield;
		
		
		public ByproductsPanel() {
			setLayout(new GridBagLayout());
			
			d_epumRB = new guiRadioButton(Intl
					.intl("Specify release per unit mass oxygen:"));
			d_hocRB = new guiRadioButton(Intl
					.intl("Specify heat of combustion:"));
			d_epum = ValueFields.udFld(UnitSystem.getSource
					(UnitSystem.HEAT_OF_COMBUSTION));
			d_hoc = ValueFields.udFld(UnitSystem.getSource
					(UnitSystem.HEAT_OF_COMBUSTION));
			// An empty heat of combustion is passed to the reaction as null, its default.
			d_hoc.setNullAllowed(true);
			
			d_radFracCB = new guiCheckBox(Intl.intl("Radiative Fraction:"));
			d_radFrac = ValueFields.doubleFld(
					SimParams.RadiationTransport.RADIATIVE_FRACTION_RANGE);
			
			d_ideal = new guiCheckBox(Intl
					.intl("<html>Energy is Ideal (does not account for yields of CO, H<sub>2</sub>, or Soot)</html>"));
			
			d_coYield = ValueFields.doubleFld(DoubleVR.between(0d, 1d, true, true));
			d_sootYield = ValueFields.doubleFld(DoubleVR.between(0d, 1d, true, true));
			d_hcnYield = ValueFields.doubleFld(DoubleVR.between(0d, 1d, true, true));
			
			GridBagHelper gbh = new GridBagHelper(this, true);
			
			gbh.addRow(new Object[] {Intl.intl("Energy Released:"), 0});
			gbh.addIdentRow(new Object[] {d_epumRB, d_epum, 0});
			gbh.addIdentRow(new Object[] {d_hocRB, d_hoc, 0});
			
			gbh.addIdentRow(new Object[] {d_radFracCB, d_radFrac, 0});
			
			gbh.addIdentRow(new Object[] {d_ideal, 0});
			
			guiPanel subPanel = new guiPanel(new GridBagLayout());
			GridBagHelper sgbh = new GridBagHelper(subPanel);
			sgbh.addRow(new Object[] {Intl.intl("<html>CO Yield (Y<sub>co</sub>):</html>"), d_coYield, 0});
			sgbh.addRow(new Object[] {Intl.intl("<html>Soot Yield (Y<sub>s</sub>):</html>"), d_sootYield, 0});
			sgbh.addRow(new Object[] {Intl.intl("<html>HCN Yield (Y<sub>hcn</sub>):</html>"), d_hcnYield, 0});
			sgbh.finalizeRows();
			
			gbh.addFilledRow(subPanel);
			gbh.finalizeRows();
			
			// Grouping makes the two energy modes mutually exclusive.
			ButtonGroup group = new ButtonGroup();
			group.add(d_epumRB);
			group.add(d_hocRB);

			// Each energy field is linked to its own radio button, and the radiative fraction
			// field to its checkbox.
			LinkStatus.link(d_epumRB, new Component[] {d_epum});
			LinkStatus.link(d_hocRB, new Component[] {d_hoc});
			
			LinkStatus.link(d_radFracCB, new Component[] {d_radFrac});
		}
		
		private void loadData(Reaction reac) {
			d_epum.setValue(reac.getEpumo2());
			
			// A non-constant heat of combustion leaves the field empty, so saving writes null.
			if (reac.getHeatOfCombustion().getType() == Variant.Type.CONSTANT) {
				d_hoc.setValue((UnitDouble) reac.getHeatOfCombustion().val);
			} else {
				d_hoc.setValue(null);
			}
			
			// Any energy type other than EPUMO2 selects the heat-of-combustion button.
			if (reac.getEnergyType() == EnergyRelease.EPUMO2) {
				d_epumRB.setSelected(true);
			} else {
				d_hocRB.setSelected(true);
			}
			
			d_ideal.setSelected(reac.isIdeal());
			
			Variant radFrac = reac.getRadiativeFraction();
			// A DEFAULT radiative fraction leaves the checkbox clear and puts 0.35 in the field.
			// Since saveData writes null while the box is clear, that 0.35 is only shown and never
			// saved.
			if (radFrac.getType() == Variant.Type.DEFAULT) {
				d_radFracCB.setSelected(false);
				d_radFrac.setValue(0.35d);
			} else {
				d_radFracCB.setSelected(true);
				d_radFrac.setValue(((UnitDouble) radFrac.val).getRawValue());
			}
			
			d_coYield.setValue(reac.getCOYield());
			d_sootYield.setValue(reac.getSootYield());
			d_hcnYield.setValue(reac.getHCNYield());
		}
		
		public void saveData(Reaction reac) {
			// Both energy values are always saved. The radio button only picks which one the
			// reaction uses. The heat of combustion goes first, since a null one resets EPUMO2.
			reac.setHeatOfCombustion(d_hoc.getValue());
			reac.setEpumo2(d_epum.getValue());
			
			if (d_epumRB.isSelected()) {
				reac.setEnergyType(EnergyRelease.EPUMO2);
			} else {
				reac.setEnergyType(EnergyRelease.HEAT_OF_COMBUSTION);
			}
			
			// A checked box wraps the plain number as a unitless value; for example, 0.3 becomes a
			// unitless 0.3.
			if (d_radFracCB.isSelected()) {
				reac.setRadiativeFraction(SIUS.newud(
						d_radFrac.getValue(),
						UnitSystem.UNITLESS));
			} else {
				reac.setRadiativeFraction(null);
			}
			
			reac.setCOYield(d_coYield.getValue());
			reac.setSootYield(d_sootYield.getValue());
			reac.setHCNYield(d_hcnYield.getValue());
			reac.setIdeal(d_ideal.isSelected());
		}
		
		
		/**
		 * Base validation runs first. Then the three yields must sum to at most one: 0.5 + 0.4 +
		 * 0.1 = 1.0 passes, while 0.5 + 0.4 + 0.2 = 1.1 fails.
		 */
		public boolean validateData(boolean showWarn, boolean allowModify) {

			if (!super.validateData(showWarn, allowModify)) return false;
			
			if ((d_coYield.getValue()
					+ d_sootYield.getValue()
					+ d_hcnYield.getValue()) > 1d) {
				if (showWarn) {
					guiDialog.showInvalidEntryMessage(
							this, Intl.intl("Yield values must add up to one or less."));
				}
				// When changes are allowed, the byproducts tab is brought to front so the user
				// sees the rejected values.
				if (allowModify) {
					d_tabs.setSelectedComponent(d_byproductsPanel);
				}
				return false;
			}
					
			return true;
		}		
	}
	
	
	private static class ComplexReacEditor extends guiPanel
	{
		private static final long serialVersionUID = 1L;
		
		private final ExSpecList d_specList;
		private final guiComboBox<ExSpec> d_fuelCombo;
		private final guiTable d_chemTable;
		
		private final guiCheckBox d_heatOfCombustionCB;
		/**
		 * Active only while the heat-of-combustion checkbox is ticked; an unticked box saves null.
		 */
		private final ValueField<UnitDouble> d_heatOfCombustionVF;
		
		
		/**
		 * These two labels are the only options in the Type column, and saveData compares against
		 * them to decide a coefficient's sign.
		 */
		private static final String OPT_REACTANT = Intl.intl("Reactant");
		private static final String OPT_PRODUCT = Intl.intl("Product");
		
		public ComplexReacEditor(ExSpecList specList) {
			d_specList = specList;
			
			d_fuelCombo = new ExSpecComboBox(specList);
			
			d_heatOfCombustionCB = new guiCheckBox(Intl.intl("Heat of Combustion:"));
			d_heatOfCombustionVF = ValueFields.udFld(
					UnitSystem.getSource(UnitSystem.HEAT_OF_COMBUSTION));
			
			d_chemTable = guiTableUtil.fixedColumnTable(
				new String[] {
					Intl.intl("Species"),
					Intl.intl("Type"),
					Intl.intl("NU")},
				new Class<?>[] {
					ExSpec.class,
					String.class,
					Double.class},	
				16);
			
			// Shows each species by its name, and a null cell as blank text.
			d_chemTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;
				public void setValue(Object value) {
					setText((value == null) ? "" : ((ExSpec) value).getName());
				}
			});
			
			// The species column is read-only, so rows stay matched to the species list; only Type
			// and NU can be edited.
			d_chemTable.setColumnEditable(0, false);
			d_chemTable.setColumnOptions(1, new String[] {OPT_REACTANT, OPT_PRODUCT});
			
			d_chemTable.setPreferredScrollableViewportSize(new Dimension(150, 200));
			
			GridBagHelper gbh = new GridBagHelper(this, true);
			gbh.addRow(new Object[] {d_heatOfCombustionCB, d_heatOfCombustionVF, 1.0});
			gbh.addRow(new Object[] {Intl.intl("Fuel Species:"), d_fuelCombo, 1.0});
			gbh.addRow(new Object[] {Intl.intl("Stoichiometric Coefficients:")});
			gbh.addRow(new Object[] {new JScrollPane(d_chemTable), new double[] {1d,1d}, new int[] {0,0}});
			gbh.finalizeRows();
			
			LinkStatus.link(d_heatOfCombustionCB, new Component[] {d_heatOfCombustionVF});
		}
		
		
		public void loadData(Reaction reac) {
			Variant hoc = reac.getHeatOfCombustion();
			
			// A DEFAULT heat of combustion leaves the box unticked and shows 0.0 in the
			// application's heat-of-combustion unit. A CONSTANT one ticks the box and shows its
			// value. Any other variant type leaves both controls as they were.
			if (hoc.getType().equals(Variant.Type.DEFAULT)) {
				Unit hocUnit = ((EltaBex) Application.getApp())
						.getUnitSystem().getHeatOfCombustion();
				d_heatOfCombustionCB.setSelected(false);
				d_heatOfCombustionVF.setValue(new UnitDouble(0.0, hocUnit));
			} else if (hoc.getType().equals(Variant.Type.CONSTANT)) {
				d_heatOfCombustionCB.setSelected(true);
				((ValueField) d_heatOfCombustionVF).setValue(hoc.val);
			}
			
			d_fuelCombo.setSelectedItem(reac.getFuel());
			
			// One row per species in the list, sorted by name, so row order does not depend on the
			// reaction's map.
			List<ExSpec> sortedSpecs = d_specList.flatten().stream()
					.sorted(Comparator.comparing(NamedPyroObject::getName))
					.collect(Collectors.toList());
			
			d_chemTable.clearRows();
			int row;
			Map<ExSpec, Double> reactionChem = reac.getComplexStoichiometry();

			for (row=0; row<sortedSpecs.size(); row++) {
				ExSpec spec = sortedSpecs.get(row);
				
				d_chemTable.getModel().setValueAt(spec, row, 0);
				if (reactionChem.containsKey(spec)) {
				
					Double specLookup = reactionChem.get(spec);
					if (specLookup != null) {
						// The stored sign is split into the Type column plus a magnitude. For
						// example, -2.0 becomes Reactant 2.0, and 1.5 becomes Product 1.5. A
						// stored 0.0 becomes Product 0.0.
						String sign = (specLookup < 0) ? OPT_REACTANT : OPT_PRODUCT;
						double abs = Math.abs(specLookup);
						
						d_chemTable.getModel().setValueAt(sign, row, 1);
						d_chemTable.getModel().setValueAt(abs, row, 2);
					} else {
						// A species mapped to null, or absent from the map, shows as Reactant with
						// 0.0, and saveData then leaves it out.
						d_chemTable.getModel().setValueAt(OPT_REACTANT, row, 1);
						d_chemTable.getModel().setValueAt(0.0, row, 2);
					}
				} else {
					d_chemTable.getModel().setValueAt(OPT_REACTANT, row, 1);
					d_chemTable.getModel().setValueAt(0.0, row, 2);
				}
			}
			
			// The row limit matches the species count but never drops below one, even with an
			// empty species list.
			if (row > 0)
				d_chemTable.setRowLimit(row);
			else
				d_chemTable.setRowLimit(1);			
			// Filling the table programmatically should not mark the panel as edited.
			setModified(false);
		}
		
		/**
		 * Builds a fresh coefficient map from the table and replaces the reaction's map with it.
		 * Rows with an empty or zero NU are skipped, so a species stored as 0.0 is dropped on the
		 * next save. Reactant rows are negated (Reactant 2.0 is saved as -2.0), and rows with no
		 * Type are skipped.
		 */
		public void saveData(Reaction reac) {
			if (d_heatOfCombustionCB.isSelected()) {
				reac.setHeatOfCombustion(d_heatOfCombustionVF.getValue());
			} else {
				reac.setHeatOfCombustion(null);
			}
			
			reac.setFuel(d_fuelCombo.getSelectedItem());
			
			// LinkedHashMap keeps the table's name-sorted order in the saved map.
			Map<ExSpec, Double> newCompMap = new LinkedHashMap<ExSpec, Double>();
			
			int numRows = d_chemTable.getRowCount();
			
			if (numRows > 0) {
				for (int row=0; row<numRows; row++) {
					Double tableVal = (Double) d_chemTable.getValueAt(row, 2);
					if (tableVal == null || tableVal == 0.0)
						continue;			
					double val = tableVal;
					
					String sign = (String) d_chemTable.getValueAt(row, 1);
					if (sign != null) {
						if (sign.equals(OPT_REACTANT)) {
							val = -val;
						}
							
						newCompMap.put((ExSpec) d_chemTable.getValueAt(row, 0), val);
					}
				}
			}
			reac.setComplexStoichiometry(newCompMap);
		}
	}
}
