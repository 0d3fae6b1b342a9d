package eltabex.gui.boundcond;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.actions.Actions;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.table.DefaultTableClipboard;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Global;

public class SurfacePanel extends guiPanel implements IEditor<Surface> {

    private final JTabbedPane d_tabs;
    private final SurfacePanel d_surfPanel;
    private final SpecInjPanel d_specInjPanel;

    private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();

    private ExSpecList d_exSpecList;

    private class BurnerPanel extends guiPanel {

        private static final long serialVersionUID = 1193142382148046525L;
        private final HRPanel d_hrPanel;

        public BurnerPanel() {
            setLayout(new GridBagLayout());

            d_hrPanel = new HRPanel(Intl.intl("Heat Release"));
            GridBagUtil.add(this, d_hrPanel, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }

        public HeatRelease getHeatRelease() {
            return d_hrPanel.saveData();
        }

        public void loadData(HeatRelease hr) {
            d_hrPanel.loadData(hr);
        }
    }

    private class HRPanel extends guiPanel {

        private static final long serialVersionUID = -6586194214395766727L;

        private JRadioButton d_hrrpuaRB;
        private JRadioButton d_mlrpuaRB;
        private ValueField<UnitDouble> d_hrrpua;
        private ValueField<UnitDouble> d_mlrpua;
        private ValueField<UnitDouble> d_extCoeff;
        private final TimeFunctionEditor d_RampTimeEditor;

        public HRPanel(String title) {

            /* Layout panel */
            setLayout(new GridBagLayout());
            int row = 0;

            /* Title */
            TitleSeparator velocityTitle = new TitleSeparator(title);
            GridBagUtil.add(this, velocityTitle, 0, row++, 0, 1, 12, 12, 6, 0, 2, 1.0, 0.0,
                    GridBagConstraints.WEST);

            /* HRRPUA */
            d_hrrpuaRB = new JRadioButton(Intl.intl("Heat Release Rate Per Area (HRRPUA)") + ":");
            d_hrrpuaRB.setToolTipText("HRRPUA");
            d_hrrpua = ValueFields.udFld(UnitSystem.getSource(22));
            GridBagUtil.add(this, d_hrrpuaRB, 0, row, 2, 1, 0, 30, 6, 12, 0, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_hrrpua, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0, 0.0,
                    GridBagConstraints.WEST);

            /* MLRPUA */
            d_mlrpuaRB = new JRadioButton(Intl.intl("Mass Loss Rate") + ":");
            d_mlrpuaRB.setToolTipText("MLRPUA");
            d_mlrpua = ValueFields.udFld(UnitSystem.getSource(44));
            GridBagUtil.add(this, d_mlrpuaRB, 0, row, 2, 1, 0, 30, 6, 12, 0, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_mlrpua, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0, 0.0,
                    GridBagConstraints.WEST);

            /* RampTime */
            d_RampTimeEditor = newTimeFuncEditor();
            d_RampTimeEditor.addToPanel(this, 0, row, 0, 30, 6, 12);
            row++;

            guiLabel extCoeffLab = new guiLabel(Intl.intl("Extinguishing Coefficient") + ":");
            extCoeffLab.setToolTipText("E_COEFFICIENT");
            d_extCoeff = ValueFields.udFld(UnitSystem.getSource(21));
            GridBagUtil.add(this, extCoeffLab, 0, row, 2, 1, 0, 30, 6, 12, 0, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_extCoeff, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0, 0.0,
                    GridBagConstraints.WEST);

            /* Glue */
            GridBagUtil.addGlue(this);

            /* Default: HRRPUA */
            d_hrrpuaRB.setSelected(true);
            // The MLR field starts disabled to match the default HRRPUA selection. After that,
            // LinkStatus below keeps each field's enabled state tied to its radio button.
            d_mlrpua.setEnabled(false);

            /* Link radio buttons */
            ButtonGroup group = new ButtonGroup();
            group.add(d_hrrpuaRB);
            group.add(d_mlrpuaRB);

            /* Listen for selection changes */
            ItemListener rbChangeListener = new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Any change between HRR and MLR marks the panel as modified and notifies
                    // listeners, even though no value field was edited.
                    setModified(true);
                    getComm().touch(e);
                }
            };
            d_hrrpuaRB.addItemListener(rbChangeListener);
            d_mlrpuaRB.addItemListener(rbChangeListener);

            /* Link status field */
            LinkStatus.link(d_mlrpuaRB, new Component[] { d_mlrpua });
            LinkStatus.link(d_hrrpuaRB, new Component[] { d_hrrpua });
        }

        public void loadData(HeatRelease hr) {
            /* Default */
            d_hrrpuaRB.setSelected(true);
            d_hrrpua.setValue(new HeatRelease.HRRType().val);
            d_mlrpua.setValue(new HeatRelease.MLRType().val);
            d_extCoeff.setValue(new HeatRelease().d_extingCoeff);

            if (hr == null) {
                return;
            }

            if (hr.d_type instanceof HeatRelease.HRRType) {
                d_hrrpuaRB.setSelected(true);
                d_hrrpua.setValue(hr.d_type.val);
            } else {
                d_mlrpuaRB.setSelected(true);
                d_mlrpua.setValue(hr.d_type.val);
            }
            // The ramp editor is only reloaded when hr is not null. A null load keeps whatever
            // ramp was shown before.
            d_RampTimeEditor.loadFunction(hr.d_type.func);
            d_extCoeff.setValue(hr.d_extingCoeff);
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            return super.validateData(showWarn, allowModify)
                    && d_RampTimeEditor.validateData(showWarn, allowModify);
        }

        public HeatRelease saveData() {
            TimeFunction rateRampup = d_RampTimeEditor.saveFunction();

            // Only the field for the selected radio button is saved. The other rate value is
            // dropped.
            if (d_hrrpuaRB.isSelected()) {
                return new HeatRelease(new HeatRelease.HRRType((UnitDouble) d_hrrpua.getValue(), rateRampup),
                        (UnitDouble) d_extCoeff.getValue());
            } else {
                return new HeatRelease(new HeatRelease.MLRType((UnitDouble) d_mlrpua.getValue(), rateRampup),
                        (UnitDouble) d_extCoeff.getValue());
            }
        }
    }

    private class SpecInjPanel extends guiPanel {

        private class ExSpecRenderer extends DefaultTableCellRenderer {

            private static final long serialVersionUID = -9106653071693324395L;

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Column 0 always holds ExSpec objects, so the species name is shown instead of
                // toString().
                setText(((ExSpec) value).getName());
                return comp;
            }
        }

        private static final long serialVersionUID = 8326897486652703918L;

        private final guiTableEditor d_editor;
        private final guiTable d_table;

        private final guiRadioButton d_massFracRB;
        private final guiRadioButton d_massFluxRB;

        private final String DEFAULT = TimeFunctionEditor.STR_DEFAULT;
        private final String TANH = TimeFunctionEditor.STR_TANH;
        private final String TSQUARED = TimeFunctionEditor.STR_TSQUARED;
        private final String CUSTOM = TimeFunctionEditor.STR_CUSTOM;

        private final String MASSFRAC = Intl.intl("Mass Fraction");
        private final String MASSFLUX = Intl.intl("Mass Flux");

        /* All ES's, mapped to row number */
        private Map<ExSpec, Integer> d_esMap;
        private ExSpec[] d_availExSpec;

        public SpecInjPanel() {
            setLayout(new GridBagLayout());
            d_esMap = null;
            d_availExSpec = null;

            /* Inject by mass fraction/flux options */
            d_massFracRB = new guiRadioButton(String.format(Intl.intl("Inject by Mass Fraction (%1$s)"),
                    d_currentUS.getMassFractionUnit().toString()));
            d_massFluxRB = new guiRadioButton(String.format(Intl.intl("Inject by Mass Flux (%1$s)"),
                    d_currentUS.getMLRPUA().toString()));

            d_massFracRB.setSelected(true);

            /* Link radio buttons */
            ButtonGroup group = new ButtonGroup();
            group.add(d_massFluxRB);
            group.add(d_massFracRB);
            ItemListener rbListener = new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    // When the injection mode changes, the header of column 1 is relabelled with
                    // the unit of the current unit system. The stored numbers stay the same.
                    if (d_massFracRB.isSelected()) {
                        d_table.getColumnModel().getColumn(1).setHeaderValue(
                                MASSFRAC + " (" + d_currentUS.getMassFractionUnit().toString() + ")");
                    } else {
                        d_table.getColumnModel().getColumn(1).setHeaderValue(MASSFLUX + " ("
                                + d_currentUS.getMLRPUA().toString() + ")");
                    }
                    d_table.forceColumnUpdate();
                }
            };
            d_massFluxRB.addItemListener(rbListener);
            d_massFracRB.addItemListener(rbListener);

            /* The ES Table */
            guiTable.UnitDoubleEditor udEditor = new guiTable.UnitDoubleEditor(
                    UnitSystem.getSource(2).getUnit(), UnitDoubleVR.above(0.0, SI.SECOND, true), false);
            guiTable.UnitDoubleRenderer udRenderer = new guiTable.UnitDoubleRenderer();

            final RampTableCell rampCell = new RampTableCell(this);
            d_table = new guiTable(new SpecInjTable(), 0) {

                private static final long serialVersionUID = 4751308018369244416L;

                @Override
                public TableCellRenderer getCellRenderer(int row, int column) {
                    // Column 3 holds either a Ramp or a UnitDouble, depending on the row. So the
                    // renderer and the editor are picked per cell rather than per column.
                    if (column == 3) {
                        if (isRampType(row, column)) {
                            return rampCell;
                        } else {
                            return udRenderer;
                        }
                    }

                    /* All other cells */
                    return super.getCellRenderer(row, column);
                }

                @Override
                public TableCellEditor getCellEditor(int row, int column) {
                    if (column == 3) {
                        if (isRampType(row, column)) {
                            return rampCell;
                        } else {
                            return udEditor;
                        }
                    }

                    /* All other cells */
                    return super.getCellEditor(row, column);
                }

                private boolean isRampType(int row, int column) {
                    Object val = getValueAt(row, column);

                    if (val instanceof Ramp) {
                        return true;
                    }

                    // A cell still counts as ramp-typed when its value has not been filled in yet,
                    // as long as the type column says CUSTOM. That way the ramp editor opens on an
                    // empty custom entry.
                    if (val == null && CUSTOM.equals(getValueAt(row, 2))) {
                        return true;
                    }

                    return false;
                }
            };
            d_table.getColumnModel().getColumn(0).setCellRenderer(new ExSpecRenderer());
            d_table.getColumnModel().getColumn(1).setCellEditor(new guiTable.guiDoubleEditor());
            d_table.getColumnModel().getColumn(1).setCellRenderer(new guiTable.guiDoubleRenderer());
            d_table.setColumnOptions(2, new String[] { DEFAULT, TANH, TSQUARED, CUSTOM });
            d_table.setClipboard(3, new RampUpValueClipboard());

            d_table.getColumnModel().getColumn(0).setPreferredWidth(120);
            d_table.getColumnModel().getColumn(1).setPreferredWidth(50);
            d_table.getColumnModel().getColumn(2).setPreferredWidth(50);
            d_table.getColumnModel().getColumn(3).setPreferredWidth(100);

            // If the ramp function type changes or value type changes, we
            // ensure sanity
            d_table.getModel().addTableModelListener(e -> {

                // The listener only reconciles the function type (column 2) with the function
                // value (column 3). Edits to the species or amount columns need no fixing.
                if ((e.getColumn() != 2) && (e.getColumn() != 3)) {
                    return;
                }

                for (int row = e.getFirstRow(); row <= e.getLastRow(); row++) {
                    String currType = (String) d_table.getValueAt(row, 2);
                    Object currVal = d_table.getValueAt(row, 3);

                    if (e.getColumn() == 2) {
                        // Changing the function type for a table entry.
                        // Make sure the value is appropriate for the name
                        Object newVal = currVal;
                        // Strings are compared by reference here because column 2 only ever holds
                        // the four option constants set by setColumnOptions. A CUSTOM cell that
                        // does not already hold a Ramp gets an empty time-based Ramp, so
                        // isRampType routes the cell to the ramp editor.
                        if (currType == CUSTOM && !(currVal instanceof Ramp)) {
                            newVal = new Ramp(Collections.emptyList(),
                                    RampInputs.TIME, 28);
                        } else if (currType == DEFAULT) {
                            newVal = TimeFunction.newDefault().val;
                        } else if (currType != null && currType != CUSTOM && !(currVal instanceof UnitDouble)) {
                            newVal = SIUS.newud(1.0, 2);
                        }

                        // Writing column 3 fires this listener again for column 3, and that pass
                        // may write column 2. The equality check makes sure a write only happens
                        // when something differs, so the chain always stops.
                        if (!Objects.equals(newVal, currVal)) {
                            d_table.setValueAt(newVal, row, 3);
                        }
                    } else if (e.getColumn() == 3) {
                        // Changing the function value for a table entry.
                        // Make sure the name is appropriate for the value.
                        String newType = currType;
                        // This is the reverse of the column 2 rule. Any Ramp forces the type to
                        // CUSTOM. A plain UnitDouble sitting under CUSTOM falls back to TANH. Each
                        // setValueAt runs only when the value actually changes, which keeps the
                        // two branches from triggering each other forever.
                        if (currVal instanceof Ramp) {
                            newType = CUSTOM;
                        } else if ((currVal instanceof UnitDouble) && (CUSTOM.equals(currType))) {
                            newType = TANH;// Default
                        }

                        if (!Objects.equals(newType, currType)) {
                            d_table.setValueAt(newType, row, 2);
                        }
                    }
                }
            });

            d_editor = new guiTableEditor(d_table, 0);

            /* Final cell size update */
            d_table.autoSizeColumns(100);

            /* Add components */
            GridBagUtil.add(this, d_massFracRB, 0, 0, 2, 1, 12, 12, 6, 0, 0, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_massFluxRB, 0, 1, 2, 1, 0, 12, 0, 0, 0, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_editor, 0, 4, 10, 1, 12, 12, 12, 12, 1, 1.0,
                    1.0);
        }

        private class RampUpValueClipboard extends DefaultTableClipboard {

            @Override
            public boolean pasteObject(guiTable table, Object data, int pasteRow, int pasteCol) {
                // Nothing to paste
                if (data == null) {
                    return false;
                }

                // UD works like normal
                if (data instanceof UnitDouble) {
                    return super.pasteObject(table, data, pasteRow, pasteCol);
                }

                // Ramp objects copy over.
                if (!(data instanceof Ramp)) {
                    // Will try to parse things like "0.1 secs" into UD.
                    String strRep = data.toString();
                    try {
                        UnitDouble ud = Global.parseUnitDouble(strRep, UnitSystem.getSource(2).getUnit());
                        // Any text that parses as a duration in the time unit is pasted as a
                        // UnitDouble, for example "0.1 secs". Parse failures of any kind fall
                        // through to the return false below.
                        return super.pasteObject(table, ud, pasteRow, pasteCol);
                    } catch (Throwable t) {
                    }

                    // Can't paste into this cell
                    return false;
                }

                // If the ramp is referencing objects in another domain, we
                // must replicate
                // the objects into this domain so that it can be referenced
                // from within the ramp.
                PyroMod domain = EltaBex.getApp().getMediator();
                Ramp ramp = (Ramp) data;

                // The dependency snapshot of the pasted ramp lists every object it refers to.
                // Objects that belong to a different domain than the current model must be copied
                // in first, or the ramp would point at objects this model does not own.
                DepSnapshot dsnapshot = new DepSnapshot(Collections.singleton(ramp));
                dsnapshot.takeSnapshot(ramp);

                List<IPyroObject> toPaste = new ArrayList<>();
                for (IPyroObject dep : dsnapshot.getAllDependedOn()) {
                    if (dep.getDomain() != domain) {
                        toPaste.add(dep);
                    }
                }

                Actions.IPasteCallback pasteCallback = new Actions.UIPasteCallback(domain) {
                    @Override
                    public Actions.PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj)
                            throws CancellationException {
                        // When a copied object clashes with one already in the model, the existing
                        // object is always kept and no prompt is shown.
                        return Actions.PasteOverwrite.KEEP_EXISTING;
                    }
                };

                Actions.PasteInfo pinfo = Actions.taskInsertObjects(domain, toPaste, pasteCallback, 2);

                for (Actions.PasteCommand cmd : pinfo.commands.values()) {
                    // The paste continues only if every planned command is type 1 and comes with
                    // an IPyroObject replacement. Anything else aborts the paste before the insert
                    // task runs, so the model is left untouched.
                    if (cmd.command != 1 || !(cmd.param instanceof IPyroObject)) {
                        return false;
                    }
                }

                // The insert has to run before the loop below, because the replacement objects in
                // cmd.param are only used once they exist in the domain.
                pinfo.task.run();

                for (IPyroObject pasteObj : toPaste) {
                    Actions.PasteCommand cmd = pinfo.commands.get(pasteObj);
                    IPyroObject replacement = (IPyroObject) cmd.param;

                    for (Dependency dependent : dsnapshot.getDependents(pasteObj)) {
                        // Only dependencies held by this ramp are redirected. Other dependents of
                        // the same copied object are not changed.
                        if (dependent.source == ramp) {
                            ramp.taskReplaceDep(pasteObj, replacement).run();
                        }
                    }
                }

                return super.pasteObject(table, ramp, pasteRow, pasteCol);
            }
        }

        public void setInjectionOptions(boolean massFlux, boolean massFraction) {
            // At least one injection mode must be allowed. When exactly one is allowed, that mode
            // is forced and both radio buttons are hidden, since there is no choice to make.
            assert (massFlux || massFraction);
            d_massFluxRB.setEnabled(massFlux);
            d_massFracRB.setEnabled(massFraction);

            boolean vis = true;
            if (massFlux && !massFraction) {
                d_massFluxRB.setSelected(true);
                vis = false;
            } else if (!massFlux && massFraction) {
                d_massFracRB.setSelected(true);
                vis = false;
            }
            d_massFluxRB.setVisible(vis);
            d_massFracRB.setVisible(vis);
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }

            // An empty ramp table only matters while the species tab is actually shown in the
            // tabbed pane.
            if (d_tabs.indexOfComponent(d_specInjPanel) > -1 && !isRampTableSet()) {
                if (allowModify) {
                    d_tabs.setSelectedComponent(d_specInjPanel);
                }
                if (showWarn) {
                    guiDialog.showInvalidEntryMessage(this,
                            Intl.intl("Included species cannot have empty ramp value tables."));
                }
                return false;
            }

            // Ensure no empty cells
            for (int m = 0; m < d_table.getRowCount(); m++) {
                // Every row needs an amount, a type and a value. Passing -1 as the column flags
                // the whole row.
                if (d_table.getValueAt(m, 1) == null ||
                        d_table.getValueAt(m, 2) == null ||
                        d_table.getValueAt(m, 3) == null) {
                    d_table.flagInvalidCell(m, -1, showWarn, allowModify, Intl.intl("Empty cells are not allowed"));
                    return false;
                }
            }

            /*
             * Check for negative numbers
             */
            Double d;
            for (int m = 0; m < d_table.getRowCount(); m++) {
                // Column 1 is always stored as a Double; loadData writes doubles and column 1 uses
                // a double editor. A value of 0.0 passes, so only values below zero are rejected.
                d = (Double) d_table.getValueAt(m, 1);

                if (d != null && d < 0.0) {
                    if (allowModify) {
                        d_surfPanel.d_tabs.setSelectedComponent(d_surfPanel.d_specInjPanel);
                        d_table.setRowSelectionInterval(m, m);
                        d_table.setColumnSelectionInterval(1, 1);
                    }

                    if (showWarn) {
                        guiDialog.showInvalidEntryMessage(d_surfPanel, Intl.intl("The value must be positive."));
                    }
                    return false;
                }
            }

            return true;
        }

        public void loadData(SpecInjList sil) {
            /* Reset table */
            d_table.selectAll();
            d_table.removeSelectedRows();

            /* Default */
            d_massFracRB.setSelected(true);

            /* Add all ES */
            Collection<ExSpec> sortedSpecs = Util.sort(d_exSpecList);
            // Rows are rebuilt from the sorted species list every time. Each species lands at a
            // fixed row index, and d_esMap records that index so saved injections can be put back
            // in place.
            d_availExSpec = sortedSpecs.toArray(new ExSpec[sortedSpecs.size()]);
            // The map is keyed by identity, so lookups need the same ExSpec instances that
            // d_exSpecList holds. The unboxing at d_esMap.get throws if an injection names a
            // species that is not in that list.
            d_esMap = new IdentityHashMap<>();
            int es = 0;
            for (ExSpec e : d_availExSpec) {
                d_table.setValueAt(e, es, 0);
                // Every species starts at amount 0.0 with the default time function. Only the
                // species stored in sil are overwritten below.
                d_table.setValueAt(0.0, es, 1);
                d_table.setValueAt(DEFAULT, es, 2);
                d_table.setValueAt(TimeFunction.newDefault().val, es, 3);
                d_esMap.put(e, es++);
            }

            // Load ES info (if present)
            Unit massFracUnit = d_currentUS.getMassFractionUnit();
            Unit massFluxUnit = d_currentUS.getUnit(45);
            if (sil != null && sil.getInjections() != null) {
                /* Load type of injection */
                if (sil.injType == 1) {
                    d_table.getColumnModel().getColumn(1)
                            .setHeaderValue(MASSFRAC + " (" + massFracUnit + ")");
                    d_massFracRB.setSelected(true);
                } else {
                    d_massFluxRB.setSelected(true);
                    d_table.getColumnModel().getColumn(1)
                            .setHeaderValue(MASSFLUX + " (" + massFluxUnit + ")");
                }

                for (SpeciesInjection si : sil.getInjections()) {
                    int row = d_esMap.get(si.species);

                    /* Set value */
                    double dval = si.val instanceof UnitDouble
                            ? ((UnitDouble) si.val).getValue(massFluxUnit)
                            : ((Double) si.val).doubleValue();
                    d_table.setValueAt(dval, row, 1);

                    /* Set timefunc */
                    TimeFunction func = si.func;
                    String type = null;
                    Object val = func.val;

                    // A function equal to the default is shown as DEFAULT with a fresh default
                    // value. This is checked before the subclass tests, so the default is
                    // recognised whatever its class.
                    if (TimeFunction.newDefault().equals(func)) {
                        type = DEFAULT;
                        val = TimeFunction.newDefault().val;
                    } else if (func instanceof TimeFunction.Custom) {
                        type = CUSTOM;
                    } else if (func instanceof TimeFunction.TanH) {
                        type = TANH;
                    } else if (func instanceof TimeFunction.TSquared) {
                        type = TSQUARED;
                    }

                    d_table.setValueAt(type, row, 2);
                    d_table.setValueAt(val, row, 3);
                }
            }
        }
    }

}
