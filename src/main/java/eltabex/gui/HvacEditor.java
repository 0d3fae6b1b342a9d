/*
 * Edits one of four HVAC object kinds (aircoil, fan, filter, leak) in a single Swing panel. It
 * stacks one sub-editor per kind in a CardLayout and shows the card that matches the runtime class
 * of the object passed to init. Each sub-editor copies the object's properties into its fields in
 * init, and its save writes them back. preview validates quietly and then saves straight into the
 * given object. commit wraps save in a one-time task and runs it through a task manager under a
 * localized label. The outer panel forwards preview and commit to whichever sub-editor init last
 * picked; before any init, that is the fan editor.
 */
package eltabex.gui;

import java.awt.CardLayout;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.variant.Variant;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Task;

/**
 * HVAC editor.
 */
public class HvacEditor extends guiPanel implements IEditor<IHvacObject> {
	private static final long serialVersionUID = -6076515160878952939L;

	/**
	 * Shared base for the four sub-editors. preview is built entirely on the subclass's
	 * validateData and save, so a subclass only needs to supply those to get preview behaviour.
	 */
	public static abstract class AHvacEditor extends guiPanel implements IEditor<IHvacObject> {
		private static final long serialVersionUID = 5816966357452647969L;

		/**
		 * Writes the editor's current field values into hvacObj. preview calls it with previewOnly
		 * true and the commit tasks call it with false.
		 */
		protected abstract void save(IHvacObject hvacObj, boolean previewOnly);

		@Override
		public IHvacObject preview(IHvacObject destObj) {
			// Validation runs with no warnings and no fixes committed. A null return tells the
			// caller the input was rejected and that destObj was not touched.
			if (!validateData(false, false)) {
				return null;
			}

			save(destObj, true);

			return destObj;
		}
	}

	/**
	 * Aircoil editor with two heat transfer models picked by radio buttons. One is a direct heat
	 * exchange rate that ramps by a time function. The other is a set of coolant properties. Each
	 * model's fields sit in their own panel, and that panel is linked to its button through
	 * LinkStatus.
	 */
	private static class AircoilEditor extends AHvacEditor {
		private static final long serialVersionUID = 7453401206554491498L;

		private final guiTextField d_id;
		private final guiTextField d_fyi;
		private final CustomFDSPanel d_customPnl = new CustomFDSPanel(7);
		private TimeFunctionEditor d_heatRate;
		private final ValueField<UnitDouble> d_heatRateFld;
		private final ValueField<UnitDouble> d_coolCpFld;
		private final ValueField<UnitDouble> d_coolMassFlowRateFld;
		private final ValueField<UnitDouble> d_coolTempFld;
		private final ValueField<UnitDouble> d_efficiencyFld;
		private final guiRadioButton d_directBtn;
		private final guiRadioButton d_coolantBtn;

		/**
		 * Builds a header with a read-only id and an editable description above a tab pane. The
		 * Properties tab holds the model choice and the Advanced tab holds the custom FDS panel.
		 * The same header and tab layout is repeated in all four sub-editors.
		 */
		public AircoilEditor(PyroMod domain, UnitSystem usys) {
			super();

			setLayout(new MigLayout("insets 0", "[25][grow]", "[]6[]10[grow]"));

			JTabbedPane tabPane = new JTabbedPane();

			guiPanel props = new guiPanel();
			props.setLayout(new MigLayout("insets 12", "[][grow]", "[]10[][][][]"));
			tabPane.addTab(Intl.intl("Properties"), props);
			tabPane.addTab(Intl.intl("Advanced"), d_customPnl);

			guiLabel id = new guiLabel(Intl.intl("Aircoil Id: "));
			guiLabel fyi = new guiLabel(Intl.intl("Description: "));

			d_id = new guiTextField();
			// The id field only displays the name, and save never writes a name back, so the
			// object's name cannot be changed from this editor.
			d_id.setEditable(false);

			d_fyi = new guiTextField();
			d_fyi.setToolTipText("FYI");

			add(id, "growx 0");
			add(d_id, "shrink 0, growx, span");
			add(fyi, "growx 0");
			add(d_fyi, "shrink 0, growx, span");

			add(tabPane, "span, growx, growy");

			d_directBtn = new guiRadioButton(Intl.intl("Direct"));
			d_coolantBtn = new guiRadioButton(Intl.intl("Coolant Properties"));
			// The group ties the two buttons together so that they act as one model choice.
			new guiButtonGroup(d_directBtn, d_coolantBtn);

			guiPanel dirPanel = new guiPanel();
			dirPanel.setLayout(new MigLayout("insets 0 8 0 0"));
			guiLabel heatExRate = new guiLabel(Intl.intl("Heat Exchange Rate: "));
			d_heatRate = new TimeFunctionEditor(Intl.intl("Ramp-Up Time"), 29);
			d_heatRateFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.HEAT_EXCHANGE_RATE));
			dirPanel.add(heatExRate);
			dirPanel.add(d_heatRateFld, "span, wrap");
			dirPanel.add(d_heatRate.getLabel());
			dirPanel.add(d_heatRate.getCombo());
			dirPanel.add(d_heatRate.getEditor());
			LinkStatus.link(d_directBtn, dirPanel);

			guiPanel coolPanel = new guiPanel();
			coolPanel.setLayout(new MigLayout("insets 0 8 0 0, wrap 2"));
			guiLabel coolCp = new guiLabel(Intl.intl("Coolant Specific Heat: "));
			guiLabel coolMdot = new guiLabel(Intl.intl("Coolant Mass Flow Rate: "));
			guiLabel coolTemp = new guiLabel(Intl.intl("Coolant Temperature: "));
			guiLabel efficiency = new guiLabel(Intl.intl("Heat Exchanger Efficiency: "));
			d_coolCpFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.SPEC_HEAT));
			d_coolMassFlowRateFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.MASS_FLOW_RATE));
			d_coolTempFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
			d_efficiencyFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.UNITLESS));
			coolPanel.add(coolCp);
			coolPanel.add(d_coolCpFld);
			coolPanel.add(coolMdot);
			coolPanel.add(d_coolMassFlowRateFld);
			coolPanel.add(coolTemp);
			coolPanel.add(d_coolTempFld);
			coolPanel.add(efficiency);
			coolPanel.add(d_efficiencyFld);
			LinkStatus.link(d_coolantBtn, coolPanel);

			props.add(new guiLabel(Intl.intl("Heat Transfer Model")));
			props.add(new JSeparator(), "wrap, growx");
			props.add(d_directBtn, "span 2, wrap");
			props.add(dirPanel, "span, gapleft 10, wrap");
			props.add(d_coolantBtn, "span 2, wrap");
			props.add(coolPanel, "span, gapleft 10, wrap");
		}

		@Override
		public void init(IHvacObject dataObj) {
			// A null object leaves every field showing its previous contents.
			if (dataObj != null) {
				// The cast throws ClassCastException for any other kind. The outer HvacEditor
				// routes only HvacAircoil instances here.
				HvacAircoil aircoil = (HvacAircoil) dataObj;

				// Set the aircoil name and fyi
				d_id.setText(dataObj.getName());
				d_fyi.setText(dataObj.getDesc());

				// The fixed heat rate is a time-based value. Its magnitude goes to the plain field
				// and its ramp function goes to the time function editor.
				d_heatRateFld.setValue(aircoil.getFixedQ().val);
				d_heatRate.loadFunction(aircoil.getFixedQ().func);

				// Coolant values are loaded whatever the current model is, so switching the radio
				// button shows the stored coolant numbers rather than blanks.
				d_coolCpFld.setValue(dataObj.<UnitDouble> getProp("COOLANT_SPECIFIC_HEAT"));
				d_coolMassFlowRateFld.setValue(dataObj.<UnitDouble> getProp("COOLANT_MASS_FLOW"));
				d_coolTempFld.setValue(dataObj.<UnitDouble> getProp("COOLANT_TEMPERATURE"));
				d_efficiencyFld.setValue(dataObj.<UnitDouble> getProp("EFFICIENCY"));

				// The object must carry a non-null model, because switching on a null enum throws
				// NullPointerException. A model other than COOLANT or FIXEDQ leaves the buttons as
				// they were.
				HvacAircoil.Model model = dataObj.getProp("opt_aircoil_model");
				switch (model) {
				case COOLANT:
					d_coolantBtn.setSelected(true);
					break;
				case FIXEDQ:
					d_directBtn.setSelected(true);
					break;
				}

				// The advanced panel is cleared first so that properties of the previously edited
				// object do not carry over. It is then reloaded with this object's force-write
				// flag.
				d_customPnl.clear();
				d_customPnl.load(Collections.singleton(aircoil),
						new CustomFDSPanel.AdvPropWrapper(aircoil.isForceWrite(), CustomFDSPanel.FORCE_WRITE));
			}
		}

		@Override
		public boolean validateData(boolean warnIfInvalid, boolean commitFixesOnValidate) {
			// The && operator short-circuits, so the ramp function is checked only if the base
			// validation passes. It is checked whichever model is selected.
			return super.validateData(warnIfInvalid, commitFixesOnValidate) &&
					d_heatRate.validateData(warnIfInvalid, commitFixesOnValidate);
		}

		@Override
		protected void save(IHvacObject dataObj, boolean forPreview) {
			HvacAircoil aircoil = (HvacAircoil) dataObj;
			aircoil.changedEvt();

			aircoil.setDesc(d_fyi.getText());

			// Only the selected model's values are written. The other model's stored properties
			// stay on the object, so selecting that model again later shows its old values.
			if (d_directBtn.isSelected()) {
				UnitDouble fixedQVal = d_heatRateFld.getValue();
				TimeFunction func = d_heatRate.saveFunction();
				aircoil.setFixedQ(new TimeBasedValue<UnitDouble>(fixedQVal, func));
				aircoil.setProp("opt_aircoil_model", HvacAircoil.Model.FIXEDQ);
			}
			else if (d_coolantBtn.isSelected()) {
				aircoil.setProp("COOLANT_SPECIFIC_HEAT", d_coolCpFld.getValue());
				aircoil.setProp("COOLANT_MASS_FLOW", d_coolMassFlowRateFld.getValue());
				aircoil.setProp("COOLANT_TEMPERATURE", d_coolTempFld.getValue());
				aircoil.setProp("EFFICIENCY", d_efficiencyFld.getValue());
				aircoil.setProp("opt_aircoil_model", HvacAircoil.Model.COOLANT);
			}

			d_customPnl.save(Collections.singleton(aircoil));
		}

		@Override
		public IHvacObject commit(final IHvacObject aircoil) {
			// The task captures the object passed in, and save runs with previewOnly false when
			// the task manager executes it. The modified flag is cleared after exec returns, and
			// the same object is returned.
			Task t = new AOneTimeTask() {
				@Override
				public void run() {
					save(aircoil, false);
				}
			};
			// Aircoil and filter commits go through the application mediator's task manager, while
			// fan and leak commits use the task manager of the object's own domain.
			EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Edit HVAC Aircoil"));

			setModified(false);
			return aircoil;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}
	}

	/**
	 * Fan editor with three fan models: quadratic (maximum flow and pressure), constant volume
	 * flow, and a user-defined fan curve edited as a Variant. The flow loss and the initial
	 * ramp-up function sit outside the model choice and are saved for every model.
	 */
	private static class FanEditor extends AHvacEditor {
		private static final long serialVersionUID = 3387938989345252781L;

		private final guiTextField d_idTF;
		private final guiTextField d_fyi;
		private final CustomFDSPanel d_customPnl = new CustomFDSPanel(7);
		private final ValueField<UnitDouble> d_maxFlowFld;
		private final ValueField<UnitDouble> d_maxPressureFld;
		private final ValueField<UnitDouble> d_volFlowFld;
		private final ValueField<UnitDouble> d_lossFld;
		private final guiRadioButton d_quadBtn;
		private final guiRadioButton d_flowBtn;
		private final guiRadioButton d_rampBtn;
		private TimeFunctionEditor d_tauFan;
		private VariantEditor d_pressureFlowRamp;

		public FanEditor(PyroMod domain, UnitSystem usys) {
			super();

			setLayout(new MigLayout("insets 0", "[25][grow]", "[]6[]10[grow]"));

			JTabbedPane tabs = new JTabbedPane();

			guiPanel props = new guiPanel();
			props.setLayout(new MigLayout("insets 12", "[][grow]", "[]10[]5[]5[]5[]5[]5[]5[]5[]5[]"));
			tabs.addTab(Intl.intl("Properties"), props);
			tabs.addTab(Intl.intl("Advanced"), d_customPnl);

			guiLabel id = new guiLabel(Intl.intl("Fan Id: "));
			d_idTF = new guiTextField();
			d_idTF.setEditable(false);
			guiLabel fyi = new guiLabel(Intl.intl("Description: "));
			d_fyi = new guiTextField();
			d_fyi.setToolTipText("FYI");

			add(id, "growx 0");
			add(d_idTF, "shrink 0, growx, span");
			add(fyi, "growx 0");
			add(d_fyi, "shrink 0, growx, span");

			add(tabs, "span, growx, growy");

			d_quadBtn = new guiRadioButton(Intl.intl("Quadratic"));
			d_flowBtn = new guiRadioButton(Intl.intl("Constant Flow"));
			d_rampBtn = new guiRadioButton(Intl.intl("User Defined Fan Curve"));
			new guiButtonGroup(d_quadBtn, d_flowBtn, d_rampBtn);

			guiLabel maxFlowRate = new guiLabel(Intl.intl("Maximum Flow Rate: "));
			guiLabel maxPressure = new guiLabel(Intl.intl("Maximum Pressure: "));
			d_maxFlowFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.VOLUME_FLUX));
			d_maxPressureFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.AMBIENT_PRESSURE));
			// Each model's labels and fields are linked to its radio button, so they follow that
			// button's selection state.
			LinkStatus.link(d_quadBtn, maxFlowRate, d_maxFlowFld, maxPressure, d_maxPressureFld);

			guiLabel volFlow = new guiLabel(Intl.intl("Volume Flow Rate: "));
			d_volFlowFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.VOLUME_FLUX));
			LinkStatus.link(d_flowBtn, volFlow, d_volFlowFld);

			d_pressureFlowRamp = new VariantEditor(Intl.intl("Fan Curve"), Intl.intl("Pressure Drop"),
					HvacFan.PRESSUREFLOW_PROFILE, false);
			// The curve's label, combo and editor are all linked to the curve button, but only the
			// label and editor are placed in the properties panel.
			LinkStatus.link(d_rampBtn, d_pressureFlowRamp.getLabel(), d_pressureFlowRamp.getCombo(),
					d_pressureFlowRamp.getEditor());

			guiLabel loss = new guiLabel(Intl.intl("Flow Loss: "));
			d_lossFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.UNITLESS));

			d_tauFan = new TimeFunctionEditor(Intl.intl("Initial Ramp up time"), 13);

			props.add(loss, "split 2, span");
			props.add(d_lossFld, "wrap");
			props.add(new guiLabel(Intl.intl("Fan Model")), "split 2, span");
			props.add(new JSeparator(), "growx, wrap");
			// The ramp-up row is placed before the three model buttons, since it applies to every
			// fan model.
			props.add(d_tauFan.getLabel(), "gapleft 10");
			props.add(d_tauFan.getCombo(), "split 2, span");
			props.add(d_tauFan.getEditor(), "wrap");
			props.add(d_quadBtn, "gapleft 10, span, wrap");
			props.add(maxFlowRate, "gapleft 28");
			props.add(d_maxFlowFld, "wrap");
			props.add(maxPressure, "gapleft 28");
			props.add(d_maxPressureFld, "wrap");
			props.add(d_flowBtn, "gapleft 10, span, wrap");
			props.add(volFlow, "gapleft 28");
			props.add(d_volFlowFld, "wrap");
			props.add(d_rampBtn, "gapleft 10, span, wrap");
			props.add(d_pressureFlowRamp.getLabel(), "gapleft 28");
			props.add(d_pressureFlowRamp.getEditor(), "span, wrap");
		}

		@Override
		public void init(IHvacObject dataObj) {
			if (dataObj != null) {
				HvacFan fan = (HvacFan) dataObj;

				d_idTF.setText(dataObj.getName());
				d_fyi.setText(dataObj.getDesc());

				// The ramp-up function and the fan curve are loaded for every fan, whatever model
				// is selected.
				d_tauFan.loadFunction(fan.getTauFunc());
				d_pressureFlowRamp.init(fan.getPressureFlow(), true);
				d_maxFlowFld.setValue(dataObj.<UnitDouble> getProp("MAX_FLOW"));
				d_maxPressureFld.setValue(dataObj.<UnitDouble> getProp("MAX_PRESSURE"));
				d_volFlowFld.setValue(dataObj.<UnitDouble> getProp("VOLUME_FLOW"));
				// opt_fan_model is compared with equals against each model constant in turn. A
				// value that matches none of the three leaves the radio selection as it was.
				if (dataObj.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_QUADRATIC)) {
					d_quadBtn.setSelected(true);
				}
				else if (dataObj.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_PRESDROP)) {
					d_rampBtn.setSelected(true);
				}
				else if (dataObj.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_VOLFLOW)) {
					d_flowBtn.setSelected(true);
				}
				// LOSS is stored as a list, but only its first element is shown. Because save
				// writes back a one-element list, a longer stored list is cut to its first value
				// after a save.
				List<UnitDouble> loss = dataObj.getProp("LOSS");
				// An empty LOSS list shows a unitless zero so the field never keeps the loss of
				// the fan edited before this one.
				if (!loss.isEmpty()) {
					d_lossFld.setValue(loss.get(0));
				}
				else {
					d_lossFld.setValue(new UnitDouble(0.0, Unit.ONE));
				}

				// The advanced panel is reset and reloaded here, as in the aircoil editor.
				d_customPnl.clear();
				d_customPnl.load(Collections.singleton(fan),
						new CustomFDSPanel.AdvPropWrapper(fan.isForceWrite(), CustomFDSPanel.FORCE_WRITE));
			}
		}

		@Override
		public boolean validateData(boolean warnIfInvalid, boolean commitFixesOnValidate) {
			// The fan curve is validated only when the user-defined model is selected, so a bad
			// curve never blocks saving a quadratic or constant-flow fan.
			if (!super.validateData(warnIfInvalid, commitFixesOnValidate)) {
				return false;
			}

			if (d_rampBtn.isSelected() && !d_pressureFlowRamp.validateData(warnIfInvalid, commitFixesOnValidate)) {
				return false;
			}

			return true;
		}

		@Override
		protected void save(IHvacObject dataObj, boolean forPreview) {
			HvacFan fanObj = (HvacFan) dataObj;

			// The loss is written as a fixed-size one-element list, whatever model is selected.
			fanObj.setProp("LOSS", Arrays.asList(d_lossFld.getValue()));

			String fyi = d_fyi.getText();
			fanObj.setDesc(fyi);

			TimeFunction tauFunc = d_tauFan.saveFunction();
			fanObj.setTauFunc(tauFunc);

			// Three separate checks each write opt_fan_model plus that model's own properties.
			// Properties of the models that are not selected are left as stored.
			if (d_quadBtn.isSelected()) {
				fanObj.setProp("opt_fan_model", HvacFan.FAN_MODEL_QUADRATIC);
				fanObj.setProp("MAX_FLOW", d_maxFlowFld.getValue());
				fanObj.setProp("MAX_PRESSURE", d_maxPressureFld.getValue());
			}
			if (d_flowBtn.isSelected()) {
				fanObj.setProp("opt_fan_model", HvacFan.FAN_MODEL_VOLFLOW);
				fanObj.setProp("VOLUME_FLOW", d_volFlowFld.getValue());
			}
			if (d_rampBtn.isSelected()) {
				fanObj.setProp("opt_fan_model", HvacFan.FAN_MODEL_PRESDROP);

				Variant rampFunc = d_pressureFlowRamp.getValue();
				fanObj.setPressureFlow(rampFunc);
			}

			d_customPnl.save(Collections.singleton(fanObj));
		}

		@Override
		public IHvacObject commit(final IHvacObject fanObj) {
			Task t = new AOneTimeTask() {
				@Override
				public void run() {
					save(fanObj, false);
				}
			};
			// The task is run by the task manager of the fan's domain, labelled for editing an
			// HVAC fan.
			fanObj.getDomain().getTaskManager().exec(t, Intl.intl("Edit HVAC Fan"));

			setModified(false);
			return fanObj;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}
	}

	/**
	 * Leak editor that connects two vents, with a leak area, a flow loss and an enthalpy option.
	 * Its properties tab uses GridBagLayout through GridBagHelper rather than MigLayout.
	 */
	private static class LeakEditor extends AHvacEditor {
		private static final long serialVersionUID = 1L;
		private final guiTextField d_id;
		private final guiTextField d_fyi;
		private final guiComboBox<Vent> d_vent1Editor;
		private final guiComboBox<Vent> d_vent2Editor;
		private final ValueField<UnitDouble> d_leakArea;
		private final ValueField<UnitDouble> d_loss;
		private final guiCheckBox d_enthalpy;
		private final CustomFDSPanel d_customPnl;
		private PyroMod d_domain;

		public LeakEditor(PyroMod pymod) {
			super();

			// The domain is stored before the combos are built, because the combos read their vent
			// lists from it.
			d_domain = pymod;
			d_customPnl = new CustomFDSPanel(7);

			setLayout(new MigLayout("insets 0", "[25][grow]", "[]6[]10[grow]"));

			JTabbedPane tabs = new JTabbedPane();

			guiPanel props = new guiPanel(new GridBagLayout());
			tabs.addTab(Intl.intl("Properties"), props);
			tabs.addTab(Intl.intl("Advanced"), d_customPnl);

			guiLabel id = new guiLabel(Intl.intl("Leak Id: "));
			d_id = new guiTextField();
			d_id.setEditable(false);
			guiLabel fyi = new guiLabel(Intl.intl("Description: "));
			d_fyi = new guiTextField();
			d_fyi.setToolTipText("FYI");

			add(id, "growx 0");
			add(d_id, "shrink 0, growx, span");
			add(fyi, "growx 0");
			add(d_fyi, "shrink 0, growx, span");

			add(tabs, "span, growx, growy");

			// This localized text is the label both vent combos show for their empty selection.
			String emptySel = Intl.intl("Ambient");

			guiLabel v1Lbl = new guiLabel(Intl.intl("Vent 1: "));
			// Both combos are built from the same obstruction collection in the domain, restricted
			// by Vent.class, so either end of the leak can pick from the same vents.
			d_vent1Editor = new PyroComboBox<Vent>(
					d_domain.getObstructions(), emptySel, Vent.class);

			guiLabel v2Lbl = new guiLabel(Intl.intl("Vent 2: "));
			d_vent2Editor = new PyroComboBox<Vent>(
					d_domain.getObstructions(), emptySel, Vent.class);

			guiLabel leakLbl = new guiLabel(Intl.intl("Leak Area: "));
			// Unlike the other fields, the leak area takes its unit source from SIUS. Its range
			// comes from UnitDoubleVR.above, with zero square metres as the bound.
			d_leakArea = ValueFields.udFld(SIUS.getSource(UnitSystem.AREA),
					UnitDoubleVR.above(0.0, SI.METER.multiply(SI.METER), true));

			guiLabel lossLbl = new guiLabel(Intl.intl("Flow Loss: "));
			d_loss = ValueFields.udFld(UnitSystem.getSource(UnitSystem.UNITLESS));

			d_enthalpy = new guiCheckBox(Intl.intl("Enable Leak Enthalpy"));

			// Each addRow call lays out one row, either a label with its field or the checkbox
			// alone. finalizeRows is called once, after all rows are added.
			GridBagHelper gbh = new GridBagHelper(props, true);

			gbh.addRow(v1Lbl, d_vent1Editor);
			gbh.addRow(v2Lbl, d_vent2Editor);
			gbh.addRow(leakLbl, d_leakArea);
			gbh.addRow(lossLbl, d_loss);
			gbh.addRow(d_enthalpy);
			gbh.finalizeRows();
		}

		@Override
		public void init(IHvacObject dataObj) {
			if (dataObj != null) {
				HvacLeak leak = (HvacLeak) dataObj;
				d_id.setText(dataObj.getName());
				d_fyi.setText(dataObj.getDesc());
				assert (dataObj instanceof HvacLeak);

				// Vent selections, area, loss and the enthalpy flag are copied straight from the
				// leak's own getters rather than from named properties.
				d_vent1Editor.setSelectedItem(leak.getVent1());
				d_vent2Editor.setSelectedItem(leak.getVent2());
				d_leakArea.setValue(leak.getLeakArea());
				d_loss.setValue(leak.getLoss());
				d_enthalpy.setSelected(leak.isEnthalpyCalc());

				d_customPnl.clear();
				d_customPnl.load(Collections.singleton(leak),
						new CustomFDSPanel.AdvPropWrapper(leak.isForceWrite(), CustomFDSPanel.FORCE_WRITE));
			}
		}

		@Override
		public boolean validateData(boolean warnIfInvalid, boolean commitFixesOnValidate) {
			// No leak-specific checks exist; only the base panel validation applies.
			return super.validateData(warnIfInvalid, commitFixesOnValidate);
		}

		@Override
		protected void save(IHvacObject dataObj, boolean forPreview) {
			HvacLeak leakObj = (HvacLeak) dataObj;

			String fyi = d_fyi.getText();
			leakObj.setDesc(fyi);
			// Whatever each combo currently holds is written back, including its empty selection.
			leakObj.setVent1(d_vent1Editor.getSelectedItem());
			leakObj.setVent2(d_vent2Editor.getSelectedItem());
			leakObj.setLeakArea(d_leakArea.getValue());
			leakObj.setLoss(d_loss.getValue());
			leakObj.setEnthalpy(d_enthalpy.isSelected());

			d_customPnl.save(Collections.singleton(leakObj));
		}

		@Override
		public IHvacObject commit(final IHvacObject leakObj) {
			Task t = new AOneTimeTask() {
				@Override
				public void run() {
					save(leakObj, false);
				}
			};
			leakObj.getDomain().getTaskManager().exec(t, Intl.intl("Edit HVAC Leak"));

			setModified(false);
			return leakObj;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}
	}

	/**
	 * Filter editor with two flow loss models, linear (clean loss plus loss) or a custom Variant
	 * curve, plus a species filtration table. The table rows are stored on the object as four
	 * parallel lists: SPEC_ID, EFFICIENCY, LOADING and LOADING_MULTIPLIER.
	 */
	private static class FilterEditor extends AHvacEditor {
		private static final long serialVersionUID = 1946930149280272514L;

		private final guiTextField d_idTF;
		private final guiTextField d_fyi;
		private final guiRadioButton d_lossRB;
		private final guiRadioButton d_rampRB;
		private final ValueField<UnitDouble> d_cleanLoss;
		private final ValueField<UnitDouble> d_loss;
		private guiTableEditor d_tableEditor;
		private guiTable d_table;
		private final VariantEditor d_ramp;
		private final CustomFDSPanel d_customPnl;
		private PyroMod d_domain;

		public FilterEditor(PyroMod pymod, UnitSystem usys) {
			super();

			// The domain is kept so that validateData and save can resolve species names typed in
			// the table against its species list.
			d_domain = pymod;
			d_customPnl = new CustomFDSPanel(7);

			setLayout(new MigLayout("insets 0, gap 6", "[25][grow]", "[]6[]10[grow]"));

			JTabbedPane tabs = new JTabbedPane();

			guiPanel props = new guiPanel();
			props.setLayout(new MigLayout("insets 12, gap 6", "", "[]5[]5[]5[]5[]10[]10[]"));
			tabs.addTab(Intl.intl("Properties"), props);
			tabs.addTab(Intl.intl("Advanced"), d_customPnl);

			guiLabel id = new guiLabel(Intl.intl("Filter Id: "));
			guiLabel fyi = new guiLabel(Intl.intl("Description: "));
			d_idTF = new guiTextField();
			d_idTF.setEditable(false);
			d_fyi = new guiTextField();
			d_fyi.setToolTipText("FYI");

			add(id, "growx 0");
			add(d_idTF, "shrink 0, growx, span");
			add(fyi, "grow 0");
			add(d_fyi, "shrink 0, growx, span");

			add(tabs, "span, growx, growy");

			d_lossRB = new guiRadioButton(Intl.intl("Linear"));
			d_rampRB = new guiRadioButton(Intl.intl("Custom"));
			new guiButtonGroup(d_lossRB, d_rampRB);

			guiPanel lossPnl = new guiPanel();
			lossPnl.setLayout(new MigLayout("insets 0, gap 6"));

			guiLabel cleanLoss = new guiLabel(Intl.intl("Clean Loss: "));
			guiLabel loss = new guiLabel(Intl.intl("Loss: "));
			d_cleanLoss = ValueFields.udFld(UnitSystem.getSource(UnitSystem.UNITLESS));
			d_loss = ValueFields.udFld(UnitSystem.getSource(UnitSystem.UNITLESS));

			// The column headers and types line up by index. Column 0 holds a species name as a
			// String, and columns 1 to 3 hold UnitDouble values.
			final String[] columnHeaders = new String[] {
					Intl.intl("Species"),
					Intl.intl("Efficiency"),
					Intl.intl("Initial Loading"),
					Intl.intl("Loading Multiplier")
			};
			final Class<?>[] columnTypes = {
					String.class,
					UnitDouble.class,
					UnitDouble.class,
					UnitDouble.class
			};

			d_tableEditor = new guiTableEditor(
					guiTableUtil.fixedColumnTable(columnHeaders, columnTypes),
					0);
			d_table = d_tableEditor.getTable();

			// Cell editor units come from the application's unit system, not the usys parameter.
			// The loading column uses mass. The efficiency and multiplier columns share one
			// unitless editor instance.
			guiTable.UnitDoubleEditor loadEditor = new guiTable.UnitDoubleEditor(EltaBex.getApp().getUnitSystem().getMass());
			guiTable.UnitDoubleEditor multEditor = new guiTable.UnitDoubleEditor(EltaBex.getApp().getUnitSystem().getUnitlessUnit());
			d_table.getColumnModel().getColumn(1).setCellEditor(multEditor);
			d_table.getColumnModel().getColumn(2).setCellEditor(loadEditor);
			d_table.getColumnModel().getColumn(3).setCellEditor(multEditor);
			d_table.setNullValuesAllowed(false);
			d_table.autoSizeColumns(120);
			// The species column edits through a combo of species names. The combo is filled once
			// here, so species added to the domain later are missing from it until a new editor is
			// built.
			TableColumn specColumn = d_table.getColumnModel().getColumn(0);
			guiComboBox cb = new guiComboBox();
			ExSpecList specs = pymod.getExSpecList();
			for (ExSpec s : specs.getMembers(ExSpec.class)) {
				cb.addItem(s.getName());
			}
			specColumn.setCellEditor(new DefaultCellEditor(cb));

			lossPnl.add(cleanLoss);
			lossPnl.add(d_cleanLoss, "wrap");
			lossPnl.add(loss);
			lossPnl.add(d_loss, "wrap");
			LinkStatus.link(d_lossRB, lossPnl);

			guiPanel rampPnl = new guiPanel();
			rampPnl.setLayout(new MigLayout("insets 0, gap 6"));
			d_ramp = new VariantEditor(Intl.intl("Loss"), Intl.intl("Pressure Drop"), HvacFilter.FUNC_PROF, false);
			rampPnl.add(d_ramp.getLabel(), "grow");
			rampPnl.add(d_ramp.getEditor(), "grow 0, wrap");
			LinkStatus.link(d_rampRB, rampPnl);

			props.add(new TitleSeparator(Intl.intl("Flow Loss Model")), "wrap, growx");
			props.add(d_lossRB, "grow, wrap");
			props.add(lossPnl, "gapleft 10, grow, wrap");
			props.add(d_rampRB, "grow, wrap");
			props.add(rampPnl, "gapleft 10, grow, wrap");
			props.add(new TitleSeparator(Intl.intl("Species Filtration")), "wrap, growx");
			props.add(d_tableEditor, "gapleft 10");
		}

		@Override
		public void init(IHvacObject dataObj) {
			if (dataObj != null) {
				HvacFilter filter = (HvacFilter) dataObj;

				d_idTF.setText(dataObj.getName());
				d_fyi.setText(dataObj.getDesc());
				// The custom loss curve and clean loss are loaded whichever loss model is
				// selected, so switching models shows the stored values.
				d_ramp.init(filter.getCustomLoss(), true);
				d_cleanLoss.setValue(dataObj.<UnitDouble> getProp("CLEAN_LOSS"));
				// As in the fan editor, only the first LOSS entry is shown, and an empty list
				// shows a unitless zero.
				List<UnitDouble> loss = dataObj.getProp("LOSS");
				if (!loss.isEmpty()) {
					d_loss.setValue(loss.get(0));
				}
				else {
					d_loss.setValue(new UnitDouble(0.0, Unit.ONE));
				}

				List<ExSpec> spec_id = dataObj.getProp("SPEC_ID");
				List<UnitDouble> efficiency = dataObj.getProp("EFFICIENCY");
				List<UnitDouble> loading = dataObj.getProp("LOADING");
				List<UnitDouble> loadingMult = dataObj.getProp("LOADING_MULTIPLIER");

				// The row count is set to the number of species, and row i is filled from index i
				// of each list. For example, two species give two rows. The other three lists must
				// be at least as long as SPEC_ID, or get throws IndexOutOfBoundsException. An
				// empty SPEC_ID clears the table.
				guiDefaultTableModel mod = (guiDefaultTableModel) d_table.getModel();
				mod.setNumRows(spec_id.size());

				if (!spec_id.isEmpty()) {
					for (int i = 0; i < spec_id.size(); i++) {
						mod.setValueAt(spec_id.get(i).getName(), i, 0);
						mod.setValueAt(efficiency.get(i), i, 1);
						mod.setValueAt(loading.get(i), i, 2);
						mod.setValueAt(loadingMult.get(i), i, 3);
					}
				}

				//Loss Ramp Radio Buttons
				switch (dataObj.<HvacFilter.LossModel> getProp("opt_loss_ramp")) {
				// A null opt_loss_ramp makes this switch throw NullPointerException. Any other
				// value leaves the loss buttons unchanged.
				case CUSTOM:
					d_rampRB.setSelected(true);
					break;
				case LINEAR:
					d_lossRB.setSelected(true);
					break;
				}

				d_customPnl.clear();
				d_customPnl.load(Collections.singleton(filter),
						new CustomFDSPanel.AdvPropWrapper(filter.isForceWrite(), CustomFDSPanel.FORCE_WRITE));
			}
		}

		@Override
		public boolean isModified() {
			return super.isModified();
		}

		@Override
		public boolean validateData(boolean warnIfInvalid, boolean commitFixesOnValidate) {
			if (!super.validateData(warnIfInvalid, commitFixesOnValidate)) {
				return false;
			}

			// The custom curve is checked only when the Custom model is selected.
			if (d_rampRB.isSelected() && !d_ramp.validateData(warnIfInvalid, commitFixesOnValidate)) {
				return false;
			}

			// Each non-null species cell must resolve in the domain's species list through
			// find(..., ExSpec.class, true). The first name that fails flags its cell with an
			// "Unknown species" message and stops validation with false. Rows with a null species
			// are skipped.
			ExSpecList exSpecs = d_domain.getExSpecList();
			for (int i = 0; i < d_table.getRowCount(); i++) {
				if (d_table.getValueAt(i, 0) != null) {
					String specName = d_table.getValueAt(i, 0).toString();
					ExSpec spec = exSpecs.find(specName, ExSpec.class, true);

					if (spec == null) {
						d_table.flagInvalidCell(i, 0, warnIfInvalid,
								commitFixesOnValidate,
								String.format(Intl.intl("Unknown species: %s"), specName));
						return false;
					}
				}
			}

			return true;
		}

		@Override
		protected void save(IHvacObject dataObj, boolean forPreview) {
			String fyi = d_fyi.getText();
			dataObj.setDesc(fyi);

			ExSpecList exSpecs = d_domain.getExSpecList();
			List<Object> specList = new ArrayList<Object>();
			List<UnitDouble> efficiency = new ArrayList<UnitDouble>();
			List<UnitDouble> loading = new ArrayList<UnitDouble>();
			List<UnitDouble> loadingMult = new ArrayList<UnitDouble>();

			// Rows are kept only when their species cell is non-null and resolves, and all four
			// lists grow together so they stay index-aligned. For example, rows A, empty, B
			// produce lists of length 2. Columns 1 to 3 are cast to UnitDouble.
			for (int i = 0; i < d_table.getRowCount(); i++) {
				if (d_table.getValueAt(i, 0) != null) {
					String specName = d_table.getValueAt(i, 0).toString();
					ExSpec spec = exSpecs.find(specName, ExSpec.class, true);

					if (spec != null) {
						specList.add(spec);
						efficiency.add((UnitDouble) d_table.getValueAt(i, 1));
						loading.add((UnitDouble) d_table.getValueAt(i, 2));
						loadingMult.add((UnitDouble) d_table.getValueAt(i, 3));
					}
				}
			}

			// The filtration lists replace the stored ones whichever loss model is selected.
			dataObj.setProp("SPEC_ID", specList);
			dataObj.setProp("EFFICIENCY", efficiency);
			dataObj.setProp("LOADING", loading);
			dataObj.setProp("LOADING_MULTIPLIER", loadingMult);

			// Linear writes opt_loss_ramp, a one-element LOSS list and CLEAN_LOSS. Custom writes
			// opt_loss_ramp and the curve. Each leaves the other model's stored values untouched.
			if (d_lossRB.isSelected()) {
				dataObj.setProp("opt_loss_ramp", HvacFilter.LossModel.LINEAR);
				dataObj.setProp("LOSS", Arrays.asList(d_loss.getValue()));
				dataObj.setProp("CLEAN_LOSS", d_cleanLoss.getValue());
			}
			if (d_rampRB.isSelected()) {
				dataObj.setProp("opt_loss_ramp", HvacFilter.LossModel.CUSTOM);
				((HvacFilter) dataObj).setCustomLoss(d_ramp.getValue());
			}

			// The cast is needed so that the advanced panel receives a set of HvacFilter objects.
			d_customPnl.save(Collections.singleton((HvacFilter) dataObj));
		}

		@Override
		public IHvacObject commit(final IHvacObject filterObj) {
			Task t = new AOneTimeTask() {
				@Override
				public void run() {
					save(filterObj, false);
				}
			};
			EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Edit HVAC Filter"));

			setModified(false);
			return filterObj;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}
	}

	/**
	 * All four sub-editors are built once and reused for every object of their kind.
	 * d_currentEditor is the one that preview and commit forward to.
	 */
	private IEditor<IHvacObject> d_aircoilEditor;
	private IEditor<IHvacObject> d_fanEditor;
	private IEditor<IHvacObject> d_filterEditor;
	private IEditor<IHvacObject> d_leakEditor;
	private IEditor<IHvacObject> d_currentEditor;

	public HvacEditor(PyroMod domain, UnitSystem usys) {
		super();

		d_aircoilEditor = new AircoilEditor(domain, usys);
		d_fanEditor = new FanEditor(domain, usys);
		d_filterEditor = new FilterEditor(domain, usys);
		d_leakEditor = new LeakEditor(domain);
		// The fan editor is the default target, so preview or commit before any init still reaches
		// a real editor.
		d_currentEditor = d_fanEditor;
		setLayout(new CardLayout());

		// Cards are added in this order, and CardLayout first shows the first card added
		// (AIRCOIL). The next call below therefore advances to FAN, so the visible card matches
		// d_currentEditor.
		add(d_aircoilEditor.getEditorPanel(), "AIRCOIL");
		add(d_fanEditor.getEditorPanel(), "FAN");
		add(d_filterEditor.getEditorPanel(), "FILTER");
		add(d_leakEditor.getEditorPanel(), "LEAK");

		((CardLayout) getLayout()).next(this);

		setModified(false);
		// The panel starts disabled and is enabled only once init receives an object.
		setEnabled(false);
	}

	/**
	 * Enabling is forwarded to all four sub-editor panels, whichever card is showing. The outer
	 * panel's own enabled state is never changed.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		d_aircoilEditor.getEditorPanel().setEnabled(enabled);
		d_fanEditor.getEditorPanel().setEnabled(enabled);
		d_filterEditor.getEditorPanel().setEnabled(enabled);
		d_leakEditor.getEditorPanel().setEnabled(enabled);
	}

	@Override
	public void init(IHvacObject dataObj) {
		// A null object disables the sub-editors and returns early. The previous editor and its
		// field contents stay in place.
		setEnabled(dataObj != null);

		if (dataObj == null) {
			return;
		}

		// The editor is chosen by instanceof and the matching card is shown. For an object of none
		// of the four kinds, the assert fires when assertions are enabled. Otherwise
		// d_currentEditor stays null and the init call below throws NullPointerException.
		d_currentEditor = null;
		if (dataObj instanceof HvacAircoil) {
			d_currentEditor = d_aircoilEditor;
			((CardLayout) getLayout()).show(this, "AIRCOIL");
		}
		else if (dataObj instanceof HvacFan) {
			d_currentEditor = d_fanEditor;
			((CardLayout) getLayout()).show(this, "FAN");
		}
		else if (dataObj instanceof HvacFilter) {
			d_currentEditor = d_filterEditor;
			((CardLayout) getLayout()).show(this, "FILTER");
		}
		else if (dataObj instanceof HvacLeak) {
			d_currentEditor = d_leakEditor;
			((CardLayout) getLayout()).show(this, "LEAK");
		}
		else {
			assert (false);
		}

		d_currentEditor.init(dataObj);

		// The modified flag is cleared after the sub-editor has loaded its values, so the freshly
		// loaded state reads as unmodified.
		setModified(false);
	}

	@Override
	public IHvacObject preview(IHvacObject destObj) {
		// Returns null when the active sub-editor rejects its input, and destObj otherwise.
		return d_currentEditor.preview(destObj);
	}

	@Override
	public IHvacObject commit(IHvacObject destObj) {
		// The sub-editor's commit clears its own modified flag. This panel then clears its own
		// flag as well.
		IHvacObject result = d_currentEditor.commit(destObj);
		setModified(false);
		return result;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}
}
