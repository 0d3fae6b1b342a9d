package eltabex.gui.boundcond;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.gui.TimeFunctionEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;

public class SurfacePanel extends guiPanel implements IEditor<Surface> {

    public static final String CONSTANT_TEMP = Intl.intl("Heater / Cooler");

    public static final String BURNER = Intl.intl("Burner");

    public static final String GENERAL = Intl.intl("General Surface");

    public static final String LAYERED = Intl.intl("Layered");

    public static final String SUPPLY = Intl.intl("Supply");

    public static final String EXHAUST = Intl.intl("Exhaust");

    public static final String CALC_TEMP_OPT = Intl.intl("Temperature Calculated");

    public static final String ADIABATIC_OPT = Intl.intl("Adiabatic");

    public static final String FIXED_TEMP_OPT = Intl.intl("Fixed Temperature");

    public static final String NETFLUX_OPT = Intl.intl("Net Heat Flux");

    public static final String TOTALFLUX_OPT = Intl.intl("Total Heat Flux");

    private class ThermalPanel extends guiPanel {
        
        private static final long serialVersionUID = 1360048921292861572L;

        private final guiRadioButton d_defaultHTModelRb, d_logHTModelRb, d_userHTModelRb;

        private final ValueField<UnitDouble> d_heatTransCoef;

        private final guiComboBox<String> d_bcOptCombo;

        private final ValueField<UnitDouble> d_surfaceTemp, d_netFlux, d_convFlux;

        private final ValueField<Double> d_emissivity;

        private final TimeFunctionEditor d_tempRampEditor, d_netRampEditor, d_convRampEditor;

        public ThermalPanel() {

            setLayout(new GridBagLayout());

            d_defaultHTModelRb = new guiRadioButton(Intl.intl("Default"));

            d_logHTModelRb = new guiRadioButton(Intl.intl("Logarithmic"));

            d_userHTModelRb = new guiRadioButton(Intl.intl("Specify Heat Transfer Coefficient"));

            // The group makes the three heat transfer model buttons mutually exclusive. The group
            // object needs no reference here because it is only used through the buttons.
            new guiButtonGroup(
                        new AbstractButton[] { d_defaultHTModelRb, d_logHTModelRb,
                                    d_userHTModelRb });

            d_defaultHTModelRb.setSelected(true);

            d_heatTransCoef = ValueFields.udFld(UnitSystem.getSource(81));

            // The coefficient field is linked to the user-coefficient button, so it is only usable
            // while that button is selected.
            LinkStatus.link(d_userHTModelRb, new Component[] { d_heatTransCoef });

            d_userHTModelRb.addActionListener(e -> {
                // A blank coefficient is filled with zero only when this button is chosen, so a
                // value typed earlier is kept. Focus then moves to the field for immediate
                // editing.
                if (d_heatTransCoef.isEmpty()) {
                    d_heatTransCoef.setValue(SIUS.newud(0.0, 81));
                }

                d_heatTransCoef.requestFocusInWindow();
            });

            final guiLabel bcModelLbl = new guiLabel(Intl.intl("Boundary Condition Model:"));

            d_bcOptCombo = new guiComboBox<String>(new String[] { ADIABATIC_OPT, FIXED_TEMP_OPT,
                        NETFLUX_OPT, TOTALFLUX_OPT });

            final guiLabel surfTempLbl = new guiLabel(Intl.intl("Surface Temperature:"));

            final guiLabel emissivityLbl = new guiLabel(Intl.intl("Emissivity:"));

            final guiLabel netFluxLbl = new guiLabel(Intl.intl("Net Heat Flux:"));

            final guiLabel convFluxLbl = new guiLabel(Intl.intl("Convective Heat Flux:"));

            d_surfaceTemp = ValueFields.udFld(UnitSystem.getSource(1));

            d_surfaceTemp.setNullAllowed(true);

            // Both an empty entry and the text "TMPA" are read as null. Together with
            // setNullAllowed this lets the surface temperature be left unset.
            ValueFields.getFormat(d_surfaceTemp).alias(null, new String[] { "", "TMPA" });

            d_netFlux = ValueFields.udFld(UnitSystem.getSource(33));

            d_convFlux = ValueFields.udFld(UnitSystem.getSource(33));

            d_emissivity = ValueFields.doubleFld();

            d_tempRampEditor = newTimeFuncEditor(Intl.intl("Temperature Ramp-Up Time"));

            d_netRampEditor = newTimeFuncEditor(Intl.intl("Net Flux Ramp-Up Time"));

            d_convRampEditor = newTimeFuncEditor((Intl.intl("Convective Flux Ramp-Up Time")));

            d_bcOptCombo.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Everything is disabled first. Each branch then re-enables only the widgets
                    // its option uses, so a change of option never leaves fields from the previous
                    // option editable.
                    surfTempLbl.setEnabled(false);
                    emissivityLbl.setEnabled(false);
                    netFluxLbl.setEnabled(false);
                    convFluxLbl.setEnabled(false);

                    d_surfaceTemp.setEnabled(false);
                    d_emissivity.setEnabled(false);
                    d_netFlux.setEnabled(false);
                    d_convFlux.setEnabled(false);

                    d_tempRampEditor.setEnabled(false);
                    d_netRampEditor.setEnabled(false);
                    d_convRampEditor.setEnabled(false);

                    // CALC_TEMP_OPT has no branch here, so for layered surfaces all fields stay
                    // disabled, including emissivity. Emissivity is still saved from the field's
                    // current value.
                    if (d_bcOptCombo.getSelectedItem().equals(ADIABATIC_OPT)) {
                        // Adiabatic keeps the emissivity field disabled but resets its value to
                        // 1.0. A later switch to another option starts from that value rather than
                        // what was typed before.
                        d_emissivity.setValue(1.0);
                    } else if (d_bcOptCombo.getSelectedItem().equals(FIXED_TEMP_OPT)) {
                        surfTempLbl.setEnabled(true);
                        emissivityLbl.setEnabled(true);

                        d_surfaceTemp.setEnabled(true);

                        d_tempRampEditor.setEnabled(true);

                        d_emissivity.setEnabled(true);
                    } else if (d_bcOptCombo.getSelectedItem().equals(NETFLUX_OPT)) {
                        netFluxLbl.setEnabled(true);
                        emissivityLbl.setEnabled(true);

                        d_netFlux.setEnabled(true);

                        d_netRampEditor.setEnabled(true);

                        d_emissivity.setEnabled(true);
                    } else if (d_bcOptCombo.getSelectedItem().equals(TOTALFLUX_OPT)) {
                        convFluxLbl.setEnabled(true);
                        surfTempLbl.setEnabled(true);
                        emissivityLbl.setEnabled(true);

                        d_convFlux.setEnabled(true);

                        d_convRampEditor.setEnabled(true);

                        d_surfaceTemp.setEnabled(true);

                        d_tempRampEditor.setEnabled(true);

                        d_emissivity.setEnabled(true);
                    }
                }

            });

            // Run before the layout is built so every field starts with the default for the
            // initial option list, and the combo listener has already set which fields are
            // enabled.
            loadData(null);

            int row = 0;

            final TitleSeparator convTitle = new TitleSeparator(Intl.intl("Convective Heat Transfer Model"));

            // A grid width of 0 is passed for the title rows and the ramp editors. The same
            // arguments are used for both section titles.
            GridBagUtil.add(this, convTitle, 0, row++, 0, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(this, d_defaultHTModelRb, 0, row++, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_logHTModelRb, 0, row++, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(this, d_userHTModelRb, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_heatTransCoef, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            final TitleSeparator bcTitle = new TitleSeparator(Intl.intl("Thermal Boundary Conditions"));

            GridBagUtil.add(this, bcTitle, 0, row++, 0, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(this, bcModelLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_bcOptCombo, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(this, emissivityLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_emissivity, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(this, surfTempLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_surfaceTemp, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            d_tempRampEditor.addToPanel(this, 0, row++, 0, 30, 6, 12);

            GridBagUtil.add(this, convFluxLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_convFlux, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            d_convRampEditor.addToPanel(this, 0, row++, 0, 30, 6, 12);

            GridBagUtil.add(this, netFluxLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_netFlux, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            d_netRampEditor.addToPanel(this, 0, row++, 0, 30, 6, 12);

            GridBagUtil.addGlue(this);

        }

        /**
         * An unrecognised surface type leaves the current options and values unchanged. A null
         * type throws, since equals is called on it.
         */
        public void setSurfDesc(final String surfType) {
            // Layered surfaces get only CALC_TEMP_OPT, which the panel's constructor never lists.
            // All other types share the same four options, with fixed temperature first so it
            // becomes the default.
            if (surfType.equals(LAYERED)) {
                setBCComboOptions(CALC_TEMP_OPT);
            } else if (surfType.equals(EXHAUST)) {
                setBCComboOptions(new String[] { FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT,
                            TOTALFLUX_OPT });
            } else if (surfType.equals(SUPPLY)) {
                setBCComboOptions(new String[] { FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT,
                            TOTALFLUX_OPT });
            } else if (surfType.equals(CONSTANT_TEMP)) {
                setBCComboOptions(new String[] { FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT,
                            TOTALFLUX_OPT });
            } else if (surfType.equals(GENERAL)) {
                setBCComboOptions(new String[] { FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT,
                            TOTALFLUX_OPT });
            } else if (surfType.equals(BURNER)) {
                setBCComboOptions(new String[] { FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT,
                            TOTALFLUX_OPT });
            }
        }

        private void setBCComboOptions(final String... options) {
            d_bcOptCombo.setItems(options);
            // Replacing the items can drop the selected option, so the panel is reset to the
            // default for the new list. Values loaded for a previous surface are discarded.
            loadData(null);
        }

        /**
         * The tr argument may be null, which loads only the default for the current option list.
         */
        public void loadData(final TempRegulation tr) {
            // Load the default for the available options first, then apply the given regulation
            TempRegulation defTempReg = null;
            // The default is chosen by the first option present in this order, not by the combo's
            // current selection. For example, every list built in setSurfDesc except the layered
            // one contains FIXED_TEMP_OPT, so those all start from the fixed temperature default.
            if (d_bcOptCombo.contains(FIXED_TEMP_OPT)) {
                defTempReg = TempRegulation.defaultFixedTempTR();
            } else if (d_bcOptCombo.contains(CALC_TEMP_OPT)) {
                defTempReg = TempRegulation.defaultCalcTempTR();
            } else if (d_bcOptCombo.contains(NETFLUX_OPT)) {
                defTempReg = TempRegulation.defaultNetHeatFluxTR();
            } else if (d_bcOptCombo.contains(ADIABATIC_OPT)) {
                defTempReg = TempRegulation.defaultAdiabaticTR();
            } else if (d_bcOptCombo.contains(TOTALFLUX_OPT)) {
                defTempReg = TempRegulation.defaultFixedHeatFluxTR();
            } else {
                // Reached only when the combo holds none of the known options. With assertions
                // disabled, defTempReg stays null and forceLoad fails when it reads from it.
                assert false;
            }

            // The defaults are loaded unconditionally before the given regulation, so fields that
            // the given regulation does not set keep the default values instead of values from the
            // previously shown surface.
            forceLoad(defTempReg);

            if (tr == null) {
                return;
            }

            forceLoad(tr);
        }

        private void forceLoad(final TempRegulation tr) {
            // The logarithmic flag takes precedence over a stored coefficient. A regulation with
            // both set shows the logarithmic model, and the coefficient field keeps its previous
            // value.
            if (tr.d_logarithmic) {
                d_logHTModelRb.setSelected(true);
            } else if (tr.d_htCoef != null) {
                d_userHTModelRb.setSelected(true);
                d_heatTransCoef.setValue(tr.d_htCoef);
            } else {
                d_defaultHTModelRb.setSelected(true);
            }

            // Selecting an item fires the combo's action listener, which enables only the fields
            // of that option. The value assignments that follow therefore also fill fields that
            // stay disabled for the chosen option.
            if (tr.isAdiabaticTR()) {
                d_bcOptCombo.setSelectedItem(ADIABATIC_OPT);
            } else if (tr.isNetHeatFluxTR()) {
                d_bcOptCombo.setSelectedItem(NETFLUX_OPT);

                d_netFlux.setValue(tr.d_thermalBCs.d_netHeatFlux);

                d_netRampEditor.loadFunction(tr.d_thermalBCs.d_netFluxRamp);

                d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
            } else if (tr.isGrossFluxTR()) {
                d_bcOptCombo.setSelectedItem(TOTALFLUX_OPT);

                d_surfaceTemp.setValue(tr.d_thermalBCs.d_temp);

                d_tempRampEditor.loadFunction(tr.d_thermalBCs.d_tempRamp);

                d_convFlux.setValue(tr.d_thermalBCs.d_convHeatFlux);

                d_convRampEditor.loadFunction(tr.d_thermalBCs.d_convFluxRamp);

                d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
            } else if (tr.isCalcTempTR()) {
                d_bcOptCombo.setSelectedItem(CALC_TEMP_OPT);

                d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
            } else if (tr.isFixedTempTR()) {
                d_bcOptCombo.setSelectedItem(FIXED_TEMP_OPT);

                d_surfaceTemp.setValue(tr.d_thermalBCs.d_temp);

                d_tempRampEditor.loadFunction(tr.d_thermalBCs.d_tempRamp);

                d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
            }
        }

        @Override
        public boolean validateData(final boolean showWarn, final boolean allowModify) {

            return super.validateData(showWarn, allowModify);

        }

        public TempRegulation saveData() {

            // The coefficient is passed only when the user-specified model is selected. For the
            // default and logarithmic models it is null, so a value left in the disabled field is
            // not saved.
            UnitDouble htCoef = null;
            if (d_userHTModelRb.isSelected()) {
                htCoef = d_heatTransCoef.getValue();
            }

            // Each option builds its regulation from only the fields that the combo listener
            // enables for it, plus emissivity and the heat transfer model.
            if (d_bcOptCombo.getSelectedItem().equals(ADIABATIC_OPT)) {
                return TempRegulation.newAdiabaticTR(htCoef, d_logHTModelRb.isSelected());
            } else if (d_bcOptCombo.getSelectedItem().equals(FIXED_TEMP_OPT)) {
                return TempRegulation.newFixedTempTR(d_surfaceTemp.getValue(),
                            d_tempRampEditor.saveFunction(), d_emissivity.getValue(), htCoef,
                            d_logHTModelRb.isSelected());
            } else if (d_bcOptCombo.getSelectedItem().equals(CALC_TEMP_OPT)) {
                return TempRegulation.newCalcTempTR(d_emissivity.getValue(), htCoef,
                            d_logHTModelRb.isSelected());
            } else if (d_bcOptCombo.getSelectedItem().equals(NETFLUX_OPT)) {
                return TempRegulation.newNetHeatFluxTR(d_netFlux.getValue(),
                            d_netRampEditor.saveFunction(), d_emissivity.getValue(), htCoef,
                            d_logHTModelRb.isSelected());
            } else if (d_bcOptCombo.getSelectedItem().equals(TOTALFLUX_OPT)) {
                return TempRegulation.newFixedHeatFluxTR(d_surfaceTemp.getValue(),
                            d_tempRampEditor.saveFunction(), d_convFlux.getValue(),
                            d_convRampEditor.saveFunction(), d_emissivity.getValue(), htCoef,
                            d_logHTModelRb.isSelected());
            }

            // Reached only if the selected item matches none of the known options.
            return null;

        }

    }

}
