/*
 * Provides the Swing editor for a control whose value comes from a math operation: the user picks
 * the operation type, its input signals, constants, per-type settings and alarm info, and the
 * operation is rebuilt on save. The panel keeps one editor object per operation class, and editors
 * with the same input shape (dual, single or many input) share one component provider, so pin
 * selections live in the provider rather than in the editor. init and load read the bridge's
 * current op into the matching editor, the type combo box swaps editors through refreshEditor, and
 * preview or commit calls savePin, which builds a fresh op and rewires the bridge to it.
 * SourcePinHelper caches the sorted candidate source pins and withholds the pin of the op being
 * edited, while the static helpers at the end build the text shown for each pin.
 */
package eltabex.gui.controls;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.MathOps.ADualInputMathOp;
import eltabex.domain.controls.MathOps.AManyInputMathOp;
import eltabex.domain.controls.MathOps.AMathOp;
import eltabex.domain.controls.MathOps.ASingleInputMathOp;
import eltabex.domain.controls.MathOps.ArcCosOp;
import eltabex.domain.controls.MathOps.ArcSinOp;
import eltabex.domain.controls.MathOps.ArcTanOp;
import eltabex.domain.controls.MathOps.ConstantMathSource;
import eltabex.domain.controls.MathOps.CosOp;
import eltabex.domain.controls.MathOps.DivideOp;
import eltabex.domain.controls.MathOps.ExpOp;
import eltabex.domain.controls.MathOps.LogOp;
import eltabex.domain.controls.MathOps.MaxOp;
import eltabex.domain.controls.MathOps.MinOp;
import eltabex.domain.controls.MathOps.MultiplyOp;
import eltabex.domain.controls.MathOps.PIDControllerOp;
import eltabex.domain.controls.MathOps.PercentileOp;
import eltabex.domain.controls.MathOps.PowerOp;
import eltabex.domain.controls.MathOps.SinOp;
import eltabex.domain.controls.MathOps.SubtractOp;
import eltabex.domain.controls.MathOps.SumOp;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.Util;
import eltabex.gui.devices.AlarmInfoPanel;
import eltabex.unitsystem.UnitSystem;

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
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.Task;

/**
 * Implements IEditor for ControlBridge objects: init loads a bridge, validateData checks it, and
 * preview or commit write the edits back through savePin.
 */
public class MathematicControlEditorPnl extends guiPanel implements IEditor<ControlBridge> {
    static final long                                           serialVersionUID  = 1L;
    /**
     * Shared marker source whose single output pin appears in the input combo boxes as the
     * constant choice. Selecting it means the typed value is used. Both providers' getSelectedPins
     * swap it for a fresh ConstantMathSource holding that value, so this static source's own 0.0
     * is not what a saved op gets.
     */
    public static ConstantMathSource                            s_constMathSource = new ConstantMathSource(0.0);

    private final PyroMod                                       d_pyMod;

    private final ControlPnl                                    d_parent;
    private final SourcePinHelper                               d_sourceHelper;
    private final SingleInputMathCompProvider                   d_singleInputComps;
    private final DualInputMathCompProvider                     d_dualInputComps;
    private final ManyInputMathCompProvider                     d_manyInputComps;
    private final guiComboBox<IControlFuncEditor>               d_funcTypeCB;
    /**
     * Keyed by exact op class. load looks up op.getClass() here, so an op has an editor only if
     * its own class is a key, and the type combo box lists exactly these values.
     */
    private final Map<Class<?>, IControlFuncEditor>             d_opToEditorMap;
    /**
     * Editor chosen before the latest type change. refreshEditor reads pins from its provider so
     * that they carry over to the newly chosen type.
     */
    private IControlFuncEditor                                  d_lastSelectedEditor;
    private final AlarmInfoPanel.AlarmInfoPanelModel            d_alarmInfo;

    /**
     * Op most recently loaded. It is null until init receives a bridge, and while it is null
     * validateData skips the cycle check.
     */
    private AMathOp                                             d_currOp;

    public MathematicControlEditorPnl(PyroMod pyMod, ControlPnl parent) {

        setLayout(new GridBagLayout());
        d_pyMod = pyMod;
        d_parent = parent;

        int rightMargin = 28;

        d_alarmInfo = new AlarmInfoPanel.AlarmInfoPanelModel(rightMargin);

        // Built first because the dual and many input providers read their candidate pins from it.
        d_sourceHelper = new SourcePinHelper(d_parent);

        d_dualInputComps = new DualInputMathCompProvider(d_sourceHelper);
        // The single-input provider has no widgets of its own. It drives the first row of the
        // dual-input provider, so single and dual editors share the same combo boxes, constant
        // fields and selections.
        d_singleInputComps = new SingleInputMathCompProvider(d_dualInputComps);
        d_manyInputComps = new ManyInputMathCompProvider(d_sourceHelper);

        // Three editors share d_dualInputComps, nine share d_singleInputComps and four share
        // d_manyInputComps. Editors that share a provider also share its current selections.
        d_opToEditorMap = new HashMap<Class<?>, IControlFuncEditor>();
        // dual input functions
        d_opToEditorMap.put(DivideOp.class, new DivideFuncEditor(d_dualInputComps));
        d_opToEditorMap.put(SubtractOp.class, new SubtractFuncEditor(d_dualInputComps));
        d_opToEditorMap.put(PowerOp.class, new PowerFuncEditor(d_dualInputComps));

        // single input functions
        d_opToEditorMap.put(ExpOp.class, new ExpFuncEditor(d_singleInputComps));
        d_opToEditorMap.put(LogOp.class, new LogFuncEditor(d_singleInputComps));
        d_opToEditorMap.put(CosOp.class, new CosFuncEditor(d_singleInputComps));
        d_opToEditorMap.put(ArcCosOp.class, new ArcCosFuncEditor(d_singleInputComps));
        d_opToEditorMap.put(SinOp.class, new SinFuncEditor(d_singleInputComps));
        d_opToEditorMap.put(ArcSinOp.class, new ArcSinFuncEditor(d_singleInputComps));
        d_opToEditorMap.put(ArcTanOp.class, new ArcTanFuncEditor(d_singleInputComps));
        d_opToEditorMap.put(PercentileOp.class, new PercentileFuncEditor(d_singleInputComps));
        d_opToEditorMap.put(PIDControllerOp.class, new PIDControlEditor(d_singleInputComps));

        // many input functions
        d_opToEditorMap.put(MultiplyOp.class, new MultiplyFuncEditor(d_manyInputComps));
        d_opToEditorMap.put(SumOp.class, new SumFuncEditor(d_manyInputComps));
        d_opToEditorMap.put(MaxOp.class, new MaxFuncEditor(d_manyInputComps));
        d_opToEditorMap.put(MinOp.class, new MinFuncEditor(d_manyInputComps));

        // build the function types combo box and its editor
        List<IControlFuncEditor> editors = new ArrayList<>(d_opToEditorMap.values());
        // Sorted by localized display name, ignoring case, so the combo box order follows the
        // current language rather than the map's hash order.
        editors.sort((IControlFuncEditor func1, IControlFuncEditor func2) -> func1.getDisplayName().compareToIgnoreCase(func2
                .getDisplayName()));
        d_funcTypeCB = new guiComboBox<IControlFuncEditor>(editors);
        // Shows each editor's display name instead of its default toString text.
        d_funcTypeCB.setRenderer(new DefaultListCellRenderer() {
            static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                setText(((IControlFuncEditor)value).getDisplayName());
                return this;
            }
        });
        // Each action event from the type box swaps the visible components through refreshEditor.
        d_funcTypeCB.addActionListener((e)->refreshEditor());
        // Seeds the previous-editor reference so the first refreshEditor call has a provider to
        // read selections from.
        d_lastSelectedEditor = d_funcTypeCB.getSelectedItem();

        // add components to the display
        GridBagHelper gbh = new GridBagHelper(this);
        gbh.addRow(new guiLabel(Intl.intl("Function Type:")), d_funcTypeCB);
        gbh.addSeparator();
        // set up the first section of the display: dual input fields
        final int firstSectionRowStartIx = gbh.getCurrentRow();
        // Each array holds a label, a combo box and a constant field. The last two stretch
        // horizontally.
        Object[] firstRowComps = d_dualInputComps.getFirstRowComps();
        gbh.addRow(firstRowComps[0], firstRowComps[1], GridBagHelper.Fill.HORIZONTAL, firstRowComps[2], GridBagHelper.Fill.HORIZONTAL);
        Object[] secondRowComps = d_dualInputComps.getSecondRowComps();
        gbh.addRow(secondRowComps[0], secondRowComps[1], GridBagHelper.Fill.HORIZONTAL, secondRowComps[2], GridBagHelper.Fill.HORIZONTAL);
        final int dualInputRowIx = gbh.getCurrentRow();

        // Rewinds to the start of the section so the table row and the constant row overlap the
        // two dual-input rows.
        gbh.setCurrentRow(firstSectionRowStartIx);

        Object[] tableRowComps = d_manyInputComps.getSourceTableRow();
        // The label is anchored top-left beside the tall table, and the table fills both
        // directions across the remaining columns.
        gbh.addRow(tableRowComps[0], GridBagHelper.Anchor.TOP_LEFT, tableRowComps[1], GridBagHelper.Fill.BOTH, GridBagHelper.REMAINING);

        Object[] constRowComps = d_manyInputComps.getConstComponentRow();
        gbh.addRow(constRowComps[0], constRowComps[1], GridBagHelper.Fill.HORIZONTAL);
        final int manyInputRowIx = gbh.getCurrentRow();

        // advance to whichever row is furthest along
        gbh.setCurrentRow(Integer.max(dualInputRowIx, manyInputRowIx));

        // now add editor-provided custom components (ex: percentile of curve)
        for (ICustomComponentEditor customEditor : getCustomFieldEditors()) {
            customEditor.addCustomDisplayComponents(gbh);
        }

        gbh.addSeparator();
        // Alarm fields come last, laid out vertically.
        d_alarmInfo.addComponents(gbh, AlarmInfoPanel.LAYOUT_VERTICAL);
        gbh.finalizeRows();

        // Starts disabled, hidden and unmodified. init enables the panel once it is given a
        // bridge.
        setEnabled(false);
        setVisible(false);
        setModified(false);

    }

    /**
     * Switches the visible components to the newly selected function type and keeps the inputs
     * already picked. Pins are read from the previous editor's provider before anything is hidden
     * or refreshed, because refreshing sources resets the combo items and clears the table ticks.
     * Example: going from Divide with inputs A and B to Cosine passes [A, B] to the single-input
     * provider, which keeps only A. Going from Divide to Sum ticks A and B in the table.
     */
    private void refreshEditor() {

        List<IDoubleOutPin> selections = d_lastSelectedEditor.getComponentProvider().getSelectedPins();
        IControlFuncEditor editor = d_funcTypeCB.getSelectedItem();
        hideAll();
        // The order matters. Components are shown first so that refreshConstFieldVisibility, run
        // inside setSelectedPins, sees the combo boxes as visible. Sources are reloaded next, and
        // the saved pins are reselected against the new items last.
        editor.updateComponentVisibility();
        editor.refreshAvailableResources();
        editor.updateComponentLabels();
        editor.getComponentProvider().setSelectedPins(selections);

        d_lastSelectedEditor = editor;
    }

    /**
     * Hides every provider component and every custom row, and the chosen editor's
     * updateComponentVisibility then reveals what it uses. The single-input provider needs no loop
     * of its own because its components belong to the dual-input set.
     */
    private void hideAll() {
        for (Component c : d_dualInputComps.getDisplayComponents()) {
            c.setVisible(false);
        }
        for (Component c : d_manyInputComps.getDisplayComponents()) {
            c.setVisible(false);
        }
        for (ICustomComponentEditor custom : getCustomFieldEditors()) {
            custom.hideCustomDisplayComponents();
        }
    }

    /**
     * Asks the parent panel on every call, unlike SourcePinHelper, which keeps a sorted cached
     * copy with the clock pin added.
     */
    public List<IDoubleOutPin> getAvailableSources() {
        return d_parent.getDblSrcPins();
    }

    /**
     * Builds a new set on each call from the editors that also add custom rows. In the map filled
     * by the constructor these are the percentile and PID editors.
     */
    private Collection<ICustomComponentEditor> getCustomFieldEditors() {
        return d_opToEditorMap.values().stream().filter((editor)->editor instanceof ICustomComponentEditor).map((editor)->
        (ICustomComponentEditor)editor).collect(Collectors.toSet());
    }

    /**
     * Shows an existing op. Custom fields are zeroed first so that values from a previously loaded
     * op of another type do not linger. The helper is refreshed with op as the disabled source,
     * which drops the pin of this op's own bridge from the candidates. The type box is set before
     * loadMathOp, so the pins and values read from op replace whatever the type switch carried
     * over.
     */
    public void load(AMathOp op) {

        for (ICustomComponentEditor custEditor : getCustomFieldEditors()) {
            custEditor.clearCustomDisplayComponents();
        }
        d_currOp = op;
        d_sourceHelper.refresh(op);

        final IControlFuncEditor editor = d_opToEditorMap.get(op.getClass());
        d_funcTypeCB.setSelectedItem(editor);
        editor.loadMathOp(op);
        // load alarm info if available
        d_alarmInfo.load(UnitSystem.UNITLESS, op.getMeasureInfo().getAlarmInfo());
    }

    @Override
    public void init(ControlBridge dataObj) {
        d_currOp = null;

        setEnabled(dataObj != null);
        if (dataObj != null) {
            ISignalSource src = dataObj.getInputPin().getConnectedSources().iterator().next();
            assert src instanceof AMathOp;
            AMathOp op = (AMathOp)src;
            load(op);
        }

        setModified(false);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {

        if (!super.validateData(showWarn, allowModify))
            return false;

        if (d_currOp == null)
            return true;

        // check for cyclicity:
        List<IDoubleOutPin> signalPins = d_funcTypeCB.getSelectedItem().getComponentProvider()
                .getSelectedPins();
        Collection<ISignalSink> sources = new HashSet<>();
        for (IDoubleOutPin signalPin : signalPins) {
            if (signalPin.getAttachedSource() instanceof ISignalSink) {
                sources.add((ISignalSink)signalPin.getAttachedSource());
            }
        }
        for (ISignalSink src : sources) {
            if (Util.containsCycle(d_currOp, src)) {
                if (showWarn)
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("Controls cannot create cyclic definitions."));
                return false;
            }
        }

        return true;
    }

    /**
     * Replaces the bridge's math op with a new one built from the current editor state. The old
     * op's input pin is disconnected first so it stops reading from its former sources. The
     * bridge's input is then wired to every output pin of the new op, the new op takes the
     * bridge's name, and changedEvt notifies listeners.
     */
    private void savePin(ControlBridge dataObj) {

        ISignalSource oldSrc = dataObj.getInputPin().getConnectedSources().iterator().next();
        assert oldSrc instanceof AMathOp;
        AMathOp oldMathOp = (AMathOp)oldSrc;
        oldMathOp.getInputPin().disconnectAll();

        AMathOp op = ((IControlFuncEditor<?>)d_funcTypeCB.getSelectedItem()).saveMathOp();
        // The alarm panel can return null, which here means no alarm. That null is also stored on
        // the new op's measure info.
        AlarmInfo alarm = d_alarmInfo.save();

        // if the old op had measure info but the new alarm is null, remove logic
        // pin connections
        boolean needsLogicPinDisconnect = oldMathOp.getMeasureInfo() != null && alarm == null;

        op.getMeasureInfo().setAlarmInfo(alarm);

        // Cleared before reconnecting so the bridge does not keep the old op's outputs alongside
        // the new ones.
        dataObj.getInputPin().disconnectAll();
        for (IOutPin mathOpPin : op.getOutputPins()) {
            dataObj.getInputPin().connect(mathOpPin);
        }

        if (needsLogicPinDisconnect) {
            ControlBridge.disconnectLogicOutPins(dataObj, d_pyMod);
        }

        op.setName(dataObj.getName());
        dataObj.changedEvt();
    }

    @Override
    public ControlBridge preview(ControlBridge previewObj) {
        if (!validateData(false, false))
            return null;
        savePin(previewObj);
        return previewObj;
    }

    @Override
    public ControlBridge commit(ControlBridge dataObj) {

        Task t = new AOneTimeTask() {
            @Override
            public void run() {
                savePin(dataObj);
            }
        };

        d_pyMod.getTaskManager().exec(t,Intl.intl("Edit Control"));
        setModified(false);

        return dataObj;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    /**
     * One implementation per math op type. The defaults route loading, visibility and source
     * refreshes to the shared provider, and implementations add saveMathOp, the name shown in the
     * type box, and any labels or extra fields. Because providers are shared, selected pins belong
     * to the provider and not to the editor.
     */
    public interface IControlFuncEditor<T extends AMathOp> {

        public T saveMathOp();

        public default void loadMathOp(T op) {
            getComponentProvider().loadOp(op);
        }

        public IMathComponentProvider getComponentProvider();

        public default Collection<? extends Component> getDisplayComponents() {
            return getComponentProvider().getDisplayComponents();
        }

        /**
         * The default keeps whatever labels the provider already has. The many-input editors rely
         * on this because their provider's labels never change.
         */
        public default void updateComponentLabels() {

        }

        public String getDisplayName();

        public default void updateComponentVisibility() {
            getComponentProvider().refreshComponentVisibility();
        }

        public default void refreshAvailableResources() {
            getComponentProvider().refreshAvailableSources();
        }

    }

    /**
     * For editors that add fields below the shared inputs. Each Component[] from
     * getCustomDisplayComponents is laid out as one grid row, and clearCustomDisplayComponents
     * resets the values before a new op is loaded. The implementations here build a new list on
     * each call, but it holds the editor's own field instances, so visibility changes reach the
     * rows already laid out.
     */
    public interface ICustomComponentEditor {
        List<Component[]> getCustomDisplayComponents();

        void clearCustomDisplayComponents();

        default void addCustomDisplayComponents(GridBagHelper gb) {
            for (Component[] row : getCustomDisplayComponents()) {
                // The cast passes the row's components to addRow as separate varargs rather than
                // as one array argument.
                gb.addRow((Object[])row);
            }
        }

        default void setCustomDisplayVisibility(boolean show) {
            for (Component[] row : getCustomDisplayComponents()) {
                for (Component comp : row) {
                    comp.setVisible(show);
                }
            }
        }

        default void hideCustomDisplayComponents() {
            setCustomDisplayVisibility(false);
        }

        default void showCustomDisplayComponents() {
            setCustomDisplayVisibility(true);
        }
    }

    /**
     * Owns the input widgets for one input shape. loadOp refreshes the candidates and then selects
     * the op's connected pins. getSelectedPins returns the pins a new op should connect, in input
     * order, with constants turned into fresh sources.
     */
    public interface IMathComponentProvider<T extends AMathOp> {

        public void loadOp(T op);

        public void setSelectedPins(Collection<? extends IOutPin> pins);

        public List<IDoubleOutPin> getSelectedPins();

        public Set<? extends Component> getDisplayComponents();

        public void refreshComponentVisibility();

        public void refreshAvailableSources();

    }

    /**
     * Reuses the first row of the dual provider: its label, combo box and constant field. The
     * second row stays hidden because getDisplayComponents leaves it out and hideAll has already
     * hidden it.
     */
    public static class SingleInputMathCompProvider implements IMathComponentProvider<ASingleInputMathOp> {

        private final DualInputMathCompProvider d_dualProvider;

        public SingleInputMathCompProvider(DualInputMathCompProvider source) {
            d_dualProvider = source;
        }

        @Override
        public void loadOp(ASingleInputMathOp op) {
            // Uses the dual provider's single-input overload, which fills the boxes from the op's
            // input connections.
            d_dualProvider.loadOp(op);

        }

        @Override
        public Set<? extends Component> getDisplayComponents() {
            return new HashSet<>(d_dualProvider.getSingleInputDisplayComponents());
        }

        /**
         * Also blanks the second label, which stays hidden.
         */
        public void setLabel(String label) {
            d_dualProvider.setLabels(label, "");
        }

        /**
         * Restores the single-input text on the first label and the default text on the hidden
         * second label.
         */
        public void resetLabel() {
            d_dualProvider.setLabels(DualInputMathCompProvider.s_defLabelSingle,DualInputMathCompProvider.s_defLabel2);
        }

        @Override
        public void refreshComponentVisibility() {
            for (Component comp : getDisplayComponents()) {
                comp.setVisible(true);
            }
            // Shows the first constant field only while the marker pin is selected. The second
            // field is left alone because its combo box is hidden.
            d_dualProvider.refreshConstFieldVisibility();
        }

        @Override
        public List<IDoubleOutPin> getSelectedPins() {
            List<IDoubleOutPin> allPins = d_dualProvider.getSelectedPins();
            if (!allPins.isEmpty()) {
                return Arrays.asList(d_dualProvider.getSelectedPins().get(0));
            }
            return allPins;

        }

        @Override
        public void setSelectedPins(Collection<? extends IOutPin> signals) {
            IDoubleOutPin selectPin = null;
            Iterator<? extends IOutPin> signalIter = signals.iterator();
            while (signalIter.hasNext() && selectPin == null) {
                selectPin = (IDoubleOutPin)signalIter.next();
            }

            // the selected pin may be null - ex: when a math op is loaded which is not
            // connected to anything
            List<IDoubleOutPin> toSelect = selectPin == null ? Collections.emptyList() :Arrays.asList(selectPin);
            d_dualProvider.setSelectedPins(toSelect);

        }

        @Override
        public void refreshAvailableSources() {
            d_dualProvider.refreshAvailableSources();

        }

    }

    /**
     * True when pin is the output pin of the shared marker source, which in the combo boxes stands
     * for a typed constant.
     */
    private static boolean isConstInputPin(IDoubleOutPin pin) {
        return s_constMathSource.getOutputPins().iterator().next().equals(pin);
    }

    /**
     * Two rows, each with a label, a combo box and a constant field. Both boxes are filled from
     * d_availSources, and each box drops the other's current selection, so the two inputs cannot
     * pick the same pin. d_comboListener enforces this after each change and is removed while the
     * code itself rewrites the items or selections.
     */
    public static class DualInputMathCompProvider implements IMathComponentProvider<ADualInputMathOp> {

        private final SourcePinHelper                                d_srcHelper;
        private static final String                          s_defLabelSingle = Intl.intl("Function Input:");
        private static final String                          s_defLabel1 = Intl.intl("First Input:");
        private static final String                          s_defLabel2 = Intl.intl("Second Input:");
        private final guiLabel                               d_firstInputLbl = new guiLabel(s_defLabel1);
        private final guiLabel                               d_secondInputLbl = new guiLabel(s_defLabel2);
        private final guiComboBox<IDoubleOutPin>             d_firstInputCombo = new guiComboBox<>();
        private final guiComboBox<IDoubleOutPin>             d_secondInputCombo = new guiComboBox<>();
        private final ValueField<Double>                     d_constInput1 = ValueFields.doubleFld();
        private final ValueField<Double>                     d_constInput2 = ValueFields.doubleFld();
        /**
         * Master candidate list: the helper's pins, then the marker pin, minus the disabled pin.
         * Each box gets its own copy, so removing an item from one box leaves the other box and
         * this list intact.
         */
        private final List<IDoubleOutPin>                    d_availSources = new ArrayList<>();
        private ActionListener                               d_comboListener = null;

        protected DualInputMathCompProvider(SourcePinHelper helper) {
            d_srcHelper = helper;
            ListCellRenderer pinRenderer = new DefaultListCellRenderer() {
                static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value == null)
                        return this;
                    IDoubleOutPin signalPin = (IDoubleOutPin)value;
                    setText(getFullDisplayLbl(signalPin));
                    return this;

                }
            };

            d_firstInputCombo.setRenderer(pinRenderer);
            d_secondInputCombo.setRenderer(pinRenderer);

            // hide the constant input box when we aren't using it
            d_firstInputCombo.addItemListener((e)->{
                d_constInput1.setVisible(isConstInputPin(d_firstInputCombo.getSelectedItem()));
                d_constInput1.getParent().revalidate();
            });
            d_secondInputCombo.addItemListener((e)->{
                d_constInput2.setVisible(isConstInputPin(d_secondInputCombo.getSelectedItem()));
                d_constInput2.getParent().revalidate();
            });
            // make sure our dropdown boxes are never identical
            d_comboListener = (e)-> updateOnComboSelection(d_firstInputCombo.getSelectedItem(),
                    d_secondInputCombo.getSelectedItem());
            startComboListeners();

        }

        /**
         * Removing the listener while items are rebuilt keeps updateOnComboSelection from running
         * again on any events raised by its own setItems and setSelectedItem calls.
         */
        private void pauseComboListeners() {
            d_firstInputCombo.removeActionListener(d_comboListener);
            d_secondInputCombo.removeActionListener(d_comboListener);
        }

        private void startComboListeners() {
            d_firstInputCombo.addActionListener(d_comboListener);
            d_secondInputCombo.addActionListener(d_comboListener);
        }

        /**
         * Rebuilds both boxes from the full list, restores both selections, then removes each
         * box's selection from the other. Example: with candidates A, B and C, A chosen first and
         * C second, the first box ends with A and B and the second with B and C. The marker pin is
         * a single item, so once one box picks a constant the other box cannot.
         */
        private void updateOnComboSelection(IDoubleOutPin sel1, IDoubleOutPin sel2) {
            pauseComboListeners();
            d_firstInputCombo.setItems(new ArrayList<>(d_availSources));
            d_secondInputCombo.setItems(new ArrayList<>(d_availSources));

            d_firstInputCombo.setSelectedItem(sel1);
            d_secondInputCombo.setSelectedItem(sel2);

            d_firstInputCombo.removeItem(sel2);
            d_secondInputCombo.removeItem(sel1);
            startComboListeners();
        }

        @Override
        public Set<? extends Component> getDisplayComponents() {
            return new HashSet<>(getDualInputDisplayComponents());
        }

        @Override
        public void refreshComponentVisibility() {
            for (Component comp : getDisplayComponents()) {
                comp.setVisible(true);
            }
            refreshConstFieldVisibility();
        }

        /**
         * A box that is hidden or empty leaves its constant field's visibility unchanged. This is
         * how single-input mode keeps the second field hidden.
         */
        public void refreshConstFieldVisibility() {
            if (d_firstInputCombo.isVisible() && d_firstInputCombo.getSelectedItem() != null) {
                d_constInput1.setVisible(isConstInputPin(d_firstInputCombo.getSelectedItem()));
            }

            if (d_secondInputCombo.isVisible() && d_secondInputCombo.getSelectedItem() != null) {
                d_constInput2.setVisible(isConstInputPin(d_secondInputCombo.getSelectedItem()));
            }
        }

        @Override
        public List<IDoubleOutPin> getSelectedPins() {
            List<IDoubleOutPin> pins = new ArrayList<>();

            if (isConstInputPin(d_firstInputCombo.getSelectedItem())) {
                ConstantMathSource constSrc = new ConstantMathSource(d_constInput1.getValue());
                pins.add((IDoubleOutPin)constSrc.getOutputPins().iterator().next());
            } else if (d_firstInputCombo.getSelectedItem() != null) {
                pins.add(d_firstInputCombo.getSelectedItem());
            }

            if (isConstInputPin(d_secondInputCombo.getSelectedItem())) {
                ConstantMathSource constSrc = new ConstantMathSource(d_constInput2.getValue());
                pins.add((IDoubleOutPin)constSrc.getOutputPins().iterator().next());
            } else if (d_secondInputCombo.getSelectedItem() != null) {
                pins.add(d_secondInputCombo.getSelectedItem());
            }

            return pins;
        }

        @Override
        public void refreshAvailableSources() {

            d_availSources.clear();
            d_availSources.addAll(d_srcHelper.getSortedPins());
            d_availSources.add((IDoubleOutPin)s_constMathSource.getOutputPins().iterator().next());
            d_availSources.remove(d_srcHelper.getDisabledSourcePin());

            d_firstInputCombo.setItems(new ArrayList<IDoubleOutPin>(d_availSources));
            d_secondInputCombo.setItems(new ArrayList<IDoubleOutPin>(d_availSources));

        }

        /**
         * Overload for single-input ops. Candidates are refreshed before selecting so that the
         * op's pins exist as items in the boxes.
         */
        public void loadOp(ASingleInputMathOp singleMathOp) {

            refreshAvailableSources();
            setSelectedPins(singleMathOp.getInputPin().getConnections());
        }

        @Override
        public void setSelectedPins(Collection<? extends IOutPin> signals) {

            // disconnect all listeners on the combo boxes so we can set values without
            // muddling preexisting values
            pauseComboListeners();
            // selectedPin can be null! We set it in the inputMathOp to be null if there is no
            // selection
            Iterator<? extends IOutPin> signalPinIter = signals.iterator();
            if (signalPinIter.hasNext()) {
                IOutPin pin1 = signalPinIter.next();
                assert pin1 instanceof IDoubleOutPin;
                if (pin1.getAttachedSource() instanceof ConstantMathSource) {
                    d_constInput1.setValue(((ConstantMathSource)pin1.getAttachedSource()).getConstInput());
                    d_firstInputCombo.setSelectedItem(s_constMathSource.getOutputPins().iterator().next());
                } else {
                    d_firstInputCombo.setSelectedItem(pin1);
                }

                if (signalPinIter.hasNext()) {
                    IOutPin pin2 = signalPinIter.next();
                    assert pin2 instanceof IDoubleOutPin;
                    if (pin2.getAttachedSource() instanceof ConstantMathSource) {
                        d_constInput2.setValue(((ConstantMathSource)pin2.getAttachedSource()).getConstInput());
                        d_secondInputCombo.setSelectedItem(s_constMathSource.getOutputPins().iterator().next());
                    } else {
                        d_secondInputCombo.setSelectedItem(pin2);
                    }

                } else {
                    d_secondInputCombo.setSelectedItem(null);
                }

            } else {
                d_firstInputCombo.setSelectedItem(null);
                d_secondInputCombo.setSelectedItem(null);
            }

            d_firstInputCombo.removeItem(d_secondInputCombo.getSelectedItem());
            d_secondInputCombo.removeItem(d_firstInputCombo.getSelectedItem());
            startComboListeners();

            refreshConstFieldVisibility();

        }

        @Override
        public void loadOp(ADualInputMathOp dualMathOp) {

            refreshAvailableSources();
            setSelectedPins(dualMathOp.getInputPin().getConnections());
        }

        /**
         * Editors call this from updateComponentLabels to name the two inputs, for example
         * Numerator and Denominator for division.
         */
        public void setLabels(String label1, String label2) {
            d_firstInputLbl.setText(label1);
            d_secondInputLbl.setText(label2);
        }

        public void resetLabels() {
            d_firstInputLbl.setText(s_defLabel1);
            d_secondInputLbl.setText(s_defLabel2);
        }

        /**
         * Returned as label, combo box and constant field, the order in which the panel
         * constructor passes them to addRow.
         */
        public Object[] getFirstRowComps() {
            return new Object[] { d_firstInputLbl, d_firstInputCombo, d_constInput1 };
        }

        public Object[] getSecondRowComps() {
            return new Object[] { d_secondInputLbl, d_secondInputCombo, d_constInput2 };
        }

        /**
         * Only the first label and box. The constant field's visibility is left to
         * refreshConstFieldVisibility.
         */
        public List<Component> getSingleInputDisplayComponents() {
            return Arrays.asList(d_firstInputLbl, d_firstInputCombo);
        }

        public List<Component> getSecondRowDisplayComponents() {
            return Arrays.asList(d_secondInputLbl, d_secondInputCombo);
        }

        public List<Component> getDualInputDisplayComponents() {
            return Arrays.asList(d_firstInputLbl, d_firstInputCombo, d_constInput1, d_secondInputLbl, d_secondInputCombo, d_constInput2);
        }
    }

    /**
     * Uses the many-input provider, so the new op is connected to the ticked constant first, if
     * any, and then to the ticked table rows in row order.
     */
    public static class MultiplyFuncEditor implements IControlFuncEditor<MultiplyOp> {

        private final ManyInputMathCompProvider d_compProvider;

        public MultiplyFuncEditor(ManyInputMathCompProvider comps) {
            d_compProvider = comps;
        }

        @Override
        public MultiplyOp saveMathOp() {
            MultiplyOp newOp = new MultiplyOp();
            for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
                newOp.getInputPin().connect(pin);
            }
            return newOp;
        }

        @Override
        public IMathComponentProvider getComponentProvider() {
            return d_compProvider;
        }

        @Override
        public String getDisplayName() {
            return Intl.intl("Multiply");
        }
    }

    /**
     * The first box, labelled Numerator, is connected first and the second, labelled Denominator,
     * second.
     */
    public static class DivideFuncEditor implements IControlFuncEditor<DivideOp> {

        private final DualInputMathCompProvider d_compProvider;

        public DivideFuncEditor(DualInputMathCompProvider comps) {
            d_compProvider = comps;
        }

        @Override
        public DivideOp saveMathOp() {
            DivideOp newOp = new DivideOp();
            for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
                newOp.getInputPin().connect(pin);
            }
            return newOp;
        }

        @Override
        public void updateComponentLabels() {
            d_compProvider.setLabels(Intl.intl("Numerator:"), Intl.intl("Denominator:"));
        }

        @Override
        public String getDisplayName() {
            return Intl.intl("Divide");
        }

        @Override
        public IMathComponentProvider getComponentProvider() {
            return d_compProvider;
        }
    }

    /**
     * Resets the labels to First Input and Second Input because the divide and power editors
     * replace them with their own names.
     */
    public static class SubtractFuncEditor implements IControlFuncEditor<SubtractOp> {
        private final DualInputMathCompProvider d_compProvider;

        public SubtractFuncEditor(DualInputMathCompProvider comps) {
            d_compProvider = comps;
        }

        @Override
        public SubtractOp saveMathOp() {
            SubtractOp newOp = new SubtractOp();
            for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
                newOp.getInputPin().connect(pin);
            }
            return newOp;
        }

        @Override
        public void updateComponentLabels() {
            d_compProvider.resetLabels();
        }

        @Override
        public String getDisplayName() {
            return Intl.intl("Subtract");
        }

        @Override
        public IMathComponentProvider getComponentProvider() {
            return d_compProvider;
        }
    }

    /**
     * The base, from the first box, is connected before the exponent from the second box.
     */
    public static class PowerFuncEditor implements IControlFuncEditor<PowerOp> {
        private final DualInputMathCompProvider d_compProvider;

        public PowerFuncEditor(DualInputMathCompProvider comps) {
            d_compProvider = comps;
        }

        @Override
        public PowerOp saveMathOp() {
            PowerOp newOp = new PowerOp();
            for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
                newOp.getInputPin().connect(pin);
            }
            return newOp;
        }

        @Override
        public void updateComponentLabels() {
            d_compProvider.setLabels(Intl.intl("Base:"), Intl.intl("Exponent:"));
        }

        @Override
        public String getDisplayName() {
            return Intl.intl("Power");
        }

        @Override
        public IMathComponentProvider getComponentProvider() {
            return d_compProvider;
        }
    }

    /**
     * Names its single input Exponent. The other single-input editors reset it to the default
     * label.
     */
    public static class ExpFuncEditor implements IControlFuncEditor<ExpOp> {
        private final SingleInputMathCompProvider d_compProvider;

        public ExpFuncEditor(SingleInputMathCompProvider comps) {
            d_compProvider = comps;
        }

        @Override
        public ExpOp saveMathOp() {
            ExpOp newOp = new ExpOp();
            for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
                newOp.getInputPin().connect(pin);
            }
            return newOp;
        }

        @Override
        public void updateComponentLabels() {
            d_compProvider.setLabel(Intl.intl("Exponent:"));
        }

        @Override
        public String getDisplayName() {
            return Intl.intl("Exponential Function");
        }

        @Override
        public IMathComponentProvider getComponentProvider() {
            return d_compProvider;
        }
    }

    /**
     * Single-input editor. Its one selected pin, if any, becomes the op's only connection.
     */
    public static class LogFuncEditor implements IControlFuncEditor<LogOp> {
        private final SingleInputMathCompProvider d_compProvider;

        public LogFuncEditor(SingleInputMathCompProvider comps) {
            d_compProvider = comps;
        }

        @Override
        public LogOp saveMathOp() {
            LogOp newOp = new LogOp();
            for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
                newOp.getInputPin().connect(pin);
            }
            return newOp;
        }

        @Override
        public void updateComponentLabels() {
            d_compProvider.resetLabel();
        }

        @Override
        public String getDisplayName() {
            return Intl.intl("Natural Logarithm");
        }

        @Override
        public IMathComponentProvider getComponentProvider() {
            return d_compProvider;
        }
    }

    /**
     * Single-input editor with the default label, connecting at most one pin.
     */
    public static class CosFuncEditor implements IControlFuncEditor<CosOp> {
        private final SingleInputMathCompProvider d_compProvider;

        public CosFuncEditor(SingleInputMathCompProvider comps) {
            d_compProvider = comps;
        }

        @Override
        public CosOp saveMathOp() {
            CosOp newOp = new CosOp();
            for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
                newOp.getInputPin().connect(pin);
            }
            return newOp;
        }

        @Override
        public void updateComponentLabels() {
            d_compProvider.resetLabel();
        }

        @Override
        public String getDisplayName() {
            return Intl.intl("Cosine");
        }

        @Override
        public IMathComponentProvider getComponentProvider() {
            return d_compProvider;
        }
    }

    /**
     * Single-input editor with the default label, connecting at most one pin.
     */
    public static class ArcCosFuncEditor implements IControlFuncEditor<ArcCosOp> {
        private final SingleInputMathCompProvider d_compProvider;

        public ArcCosFuncEditor(SingleInputMathCompProvider comps) {
            d_compProvider = comps;
        }

        @Override
        public ArcCosOp saveMathOp() {
            ArcCosOp newOp = new ArcCosOp();
            for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
                newOp.getInputPin().connect(pin);
            }
            return newOp;
        }

        @Override
        public void updateComponentLabels() {
            d_compProvider.resetLabel();
        }

        @Override
        public String getDisplayName() {
            return Intl.intl("Arccosine");
        }

        @Override
        public IMathComponentProvider getComponentProvider() {
            return d_compProvider;
        }
    }

    /**
     * Single-input editor with the default label, connecting at most one pin.
     */
    public static class SinFuncEditor implements IControlFuncEditor<SinOp> {
        private final SingleInputMathCompProvider d_compProvider;

        public SinFuncEditor(SingleInputMathCompProvider comps) {
            d_compProvider = comps;
        }

        @Override
        public SinOp saveMathOp() {
            SinOp newOp = new SinOp();
            for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
                newOp.getInputPin().connect(pin);
            }
            return newOp;
        }

        @Override
        public void updateComponentLabels() {
            d_compProvider.resetLabel();
        }

        @Override
        public String getDisplayName() {
            return Intl.intl("Sine");
        }

        @Override
        public IMathComponentProvider getComponentProvider() {
            return d_compProvider;
        }
    }

    /**
     * Single-input editor with the default label, connecting at most one pin.
     */
    public static class ArcSinFuncEditor implements IControlFuncEditor<ArcSinOp> {

        private final SingleInputMathCompProvider d_compProvider;

        public ArcSinFuncEditor(SingleInputMathCompProvider comps) {
            d_compProvider = comps;
        }

        @Override
        public ArcSinOp saveMathOp() {
            ArcSinOp newOp = new ArcSinOp();
            for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
                newOp.getInputPin().connect(pin);
            }
            return newOp;
        }

        @Override
        public void updateComponentLabels() {
            d_compProvider.resetLabel();
        }

        @Override
        public String getDisplayName() {
            return Intl.intl("Arcsine");
        }

        @Override
        public IMathComponentProvider getComponentProvider() {
            return d_compProvider;
        }
    }

    /**
     * Single-input editor with the default label, connecting at most one pin.
     */
    public static class ArcTanFuncEditor implements IControlFuncEditor<ArcTanOp> {
        private final SingleInputMathCompProvider d_compProvider;

        public ArcTanFuncEditor(SingleInputMathCompProvider comps) {
            d_compProvider = comps;
        }

        @Override
        public ArcTanOp saveMathOp() {
            ArcTanOp newOp = new ArcTanOp();
            for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
                newOp.getInputPin().connect(pin);
            }
            return newOp;
        }

        @Override
        public void updateComponentLabels() {
            d_compProvider.resetLabel();
        }

        @Override
        public String getDisplayName() {
            return Intl.intl("Arctangent");
        }

        @Override
        public IMathComponentProvider getComponentProvider() {
            return d_compProvider;
        }
    }

    /**
     * Single-input editor with one extra row: a percentile field limited by its DoubleVR range to
     * 0.0 through 1.0.
     */
    public static class PercentileFuncEditor implements IControlFuncEditor<PercentileOp>, ICustomComponentEditor {
        private final SingleInputMathCompProvider d_compProvider;
        private guiLabel d_percentileLbl;
        private ValueField<Double> d_percentileField;

        public PercentileFuncEditor(SingleInputMathCompProvider comps) {
            d_compProvider = comps;

            d_percentileLbl = new guiLabel(Intl.intl("Percentile:"));
            d_percentileField = ValueFields.doubleFld(DoubleVR.between(0.0, 1.0, true, true));
        }

        @Override
        public PercentileOp saveMathOp() {
            PercentileOp newOp = new PercentileOp();
            for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
                newOp.getInputPin().connect(pin);
            }
            // The percentile is set after the input is connected, using the field's current value.
            newOp.setPercentile(d_percentileField.getValue());
            return newOp;
        }

        @Override
        public void loadMathOp(PercentileOp op) {
            // Overrides the default so that the op's percentile is copied into the field as well
            // as its input pin.
            getComponentProvider().loadOp(op);
            d_percentileField.setValue(op.getPercentile());
        }

        @Override
        public void updateComponentLabels() {
            d_compProvider.resetLabel();
        }

        @Override
        public String getDisplayName() {
            return Intl.intl("Percentile");
        }

        @Override
        public IMathComponentProvider getComponentProvider() {
            return d_compProvider;
        }

        @Override
        public void updateComponentVisibility() {
            // Shows the shared first row, then this editor's own row, which hideAll had hidden.
            getComponentProvider().refreshComponentVisibility();
            showCustomDisplayComponents();
        }

        @Override
        public List<Component[]> getCustomDisplayComponents() {
            // A new one-row list on each call, holding the same label and field instances the
            // constructor laid out.
            return Collections.singletonList(new Component[] { d_percentileLbl, d_percentileField });
        }

        @Override
        public void clearCustomDisplayComponents() {
            // Zeroes the field so that a previously loaded percentile is not reused.
            d_percentileField.setValue(0.0);

        }

    }

    /**
     * Single-input editor with four extra rows: target value and proportional, integral and
     * derivative gain.
     */
    public static class PIDControlEditor implements IControlFuncEditor<PIDControllerOp>, ICustomComponentEditor {

        private final SingleInputMathCompProvider d_compProvider;
        private guiLabel d_targetLbl, d_propLbl, d_intLbl, d_derivLbl;
        private ValueField<Double> d_targetVal, d_propGain, d_intGain, d_derivGain;

        public PIDControlEditor(SingleInputMathCompProvider comps) {
            d_compProvider = comps;
            d_targetLbl = new guiLabel(Intl.intl("Target Value:"));
            d_propLbl = new guiLabel(Intl.intl("Proportional Gain:"));
            d_intLbl = new guiLabel(Intl.intl("Integral Gain:"));
            d_derivLbl = new guiLabel(Intl.intl("Differential Gain:"));

            d_targetVal = ValueFields.doubleFld();
            d_propGain = ValueFields.doubleFld();
            d_intGain = ValueFields.doubleFld();
            d_derivGain = ValueFields.doubleFld();
        }

        @Override
        public PIDControllerOp saveMathOp() {
            PIDControllerOp newOp = new PIDControllerOp();
            for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
                newOp.getInputPin().connect(pin);
            }
            // The four values are copied from their fields after the input pin is connected.
            newOp.setProportionalGain(d_propGain.getValue());
            newOp.setIntegralGain(d_intGain.getValue());
            newOp.setDerivativeGain(d_derivGain.getValue());
            newOp.setTargetValue(d_targetVal.getValue());

            return newOp;
        }

        @Override
        public void loadMathOp(PIDControllerOp op) {
            // Loads the input pin through the provider, then copies the op's gains and target into
            // the fields.
            getComponentProvider().loadOp(op);
            d_propGain.setValue(op.getProportionalGain());
            d_intGain.setValue(op.getIntegralGain());
            d_derivGain.setValue(op.getDerivativeGain());
            d_targetVal.setValue(op.getTargetValue());
        }

        @Override
        public void updateComponentLabels() {
            d_compProvider.resetLabel();
        }

        @Override
        public String getDisplayName() {
            return Intl.intl("PID");
        }

        @Override
        public IMathComponentProvider getComponentProvider() {
            return d_compProvider;
        }

        @Override
        public void updateComponentVisibility() {
            getComponentProvider().refreshComponentVisibility();
            showCustomDisplayComponents();
        }

        @Override
        public List<Component[]> getCustomDisplayComponents() {
            // Four rows, each a label and its field, in the order target, proportional, integral,
            // derivative.
            return Arrays.asList(new Component[] { d_targetLbl, d_targetVal }, new Component[] { d_propLbl, d_propGain }, new Component[] {
                    d_intLbl, d_intGain }, new Component[] { d_derivLbl, d_derivGain });
        }

        @Override
        public void
                clearCustomDisplayComponents() {
            // Zeroes all four fields so that values from a previously loaded PID op do not carry
            // over.
            d_propGain.setValue(0.0);
            d_intGain.setValue(0.0);
            d_derivGain.setValue(0.0);
            d_targetVal.setValue(0.0);

        }

    }

    /**
     * Many-input editor: the ticked constant, if any, is connected first, then the ticked table
     * rows in row order.
     */
    public static class SumFuncEditor implements IControlFuncEditor<SumOp> {

        private final ManyInputMathCompProvider d_compProvider;

        public SumFuncEditor(ManyInputMathCompProvider comps) {
            d_compProvider = comps;
        }

        @Override
        public SumOp saveMathOp() {
            SumOp op = new SumOp();
            for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
                op.getInputPin().connect(pin);
            }
            return op;
        }

        @Override
        public String getDisplayName() {
            return Intl.intl("Sum");
        }

        @Override
        public IMathComponentProvider getComponentProvider() {
            return d_compProvider;
        }

    }

    /**
     * Many-input editor with the same connection order as Sum.
     */
    public static class MaxFuncEditor implements IControlFuncEditor<MaxOp> {

        private final ManyInputMathCompProvider d_compProvider;

        public MaxFuncEditor(ManyInputMathCompProvider comps) {
            d_compProvider = comps;
        }

        @Override
        public MaxOp saveMathOp() {
            MaxOp op = new MaxOp();
            for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
                op.getInputPin().connect(pin);
            }
            return op;
        }

        @Override
        public String getDisplayName() {
            return Intl.intl("Maximum");
        }

        @Override
        public IMathComponentProvider getComponentProvider() {
            return d_compProvider;
        }

    }

    /**
     * Many-input editor with the same connection order as Sum.
     */
    public static class MinFuncEditor implements IControlFuncEditor<MinOp> {

        private final ManyInputMathCompProvider d_compProvider;

        public MinFuncEditor(ManyInputMathCompProvider comps) {
            d_compProvider = comps;
        }

        @Override
        public MinOp saveMathOp() {
            MinOp op = new MinOp();
            for (IDoubleOutPin pin : d_compProvider.getSelectedPins()) {
                op.getInputPin().connect(pin);
            }
            return op;
        }

        @Override
        public String getDisplayName() {
            return Intl.intl("Minimum");
        }

        @Override
        public IMathComponentProvider getComponentProvider() {
            return d_compProvider;
        }

    }

    /**
     * A check-box table of candidate pins plus an optional constant. The table model keeps ticks
     * as row indexes. The constant comes from a check box and a value field rather than a table
     * row, so the marker pin is never added to this table.
     */
    public static class ManyInputMathCompProvider implements IMathComponentProvider<AManyInputMathOp> {

        private final SourcePinHelper                         d_srcHelper;
        private final guiLabel                                d_inputLbl;
        private final guiTableEditor                          d_editor;
        private final guiTable                                d_table;
        private MultiSelectTableModel<IDoubleOutPin>          d_tableModel;
        private final guiCheckBox                             d_constCheckBox;
        private final ValueField<Double>                      d_constInput;

        public ManyInputMathCompProvider(SourcePinHelper sourceHelper) {
            d_srcHelper = sourceHelper;

            d_constCheckBox = new guiCheckBox(Intl.intl("Constant Input:"));
            d_constInput = ValueFields.doubleFld();

            // LinkStatus ties the value field to the check box. refreshComponentVisibility also
            // sets the field's enabled state from the check box.
            LinkStatus.link(d_constCheckBox, d_constInput);
            d_inputLbl = new guiLabel(Intl.intl("Input Signals:"));
            // Starts empty. refreshAvailableSources replaces its contents before any op is loaded.
            d_tableModel = new MultiSelectTableModel<>(Collections.<IDoubleOutPin>emptyList());

            d_table = new guiTable(d_tableModel, 0);
            d_editor = new guiTableEditor(d_table, 0);

            d_table.setTableHeader(null);
            d_table.setColumnSelectionAllowed(false);
            // Single selection for the row highlight. Checkboxes still allow several inputs to be
            // ticked.
            d_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // Sets the tick column to the preferred width of a rendered check box plus 20,
            // measured with the table's own renderer for the first cell.
            TableCellRenderer rend = d_table.getCellRenderer(0, 0);
            Component comp = rend.getTableCellRendererComponent(d_table, Boolean.FALSE, false, false, 0, 0);
            int width = comp.getPreferredSize().width + 20;
            d_table.getColumnModel().getColumn(0).setMaxWidth(width);
            d_table.getColumnModel().getColumn(0).setMinWidth(width);

            d_table.setPreferredScrollableViewportSize(new Dimension(100, 150));

        }

        @Override
        public void setSelectedPins(Collection<? extends IOutPin> signals) {

            // we might be setting zero, one or multiple pins.
            // need to keep track of our loaded const source.
            d_constCheckBox.setSelected(false);
            Set<IDoubleOutPin> toMarkEnabled = new HashSet<>();
            for (IOutPin pin : signals) {
                if (pin.getAttachedSource() instanceof ConstantMathSource) {
                    d_constCheckBox.setSelected(true);
                    d_constInput.setValue(((ConstantMathSource)pin.getAttachedSource()).getConstInput());
                    continue;
                }
                if (pin instanceof IDoubleOutPin) {
                    toMarkEnabled.add((IDoubleOutPin)pin);
                }
            }
            d_tableModel.load(toMarkEnabled);

        }

        @Override
        public void loadOp(AManyInputMathOp op) {
            refreshAvailableSources();
            setSelectedPins(op.getInputPin().getConnections());
        }

        @Override
        public void refreshAvailableSources() {

            // this also needs to filter out AMathOps which led back into the current op!
            List<IDoubleOutPin> displaySources = new ArrayList<IDoubleOutPin>(d_srcHelper.getSortedPins());

            displaySources.remove(d_srcHelper.getDisabledSourcePin());

            d_tableModel.refreshAvailObjs(displaySources);

        }

        public Object[] getConstComponentRow() {
            return new Object[] { d_constCheckBox, d_constInput };
        }

        public Object[] getSourceTableRow() {
            return new Object[] { d_inputLbl, d_editor };
        }

        @Override
        public Set<? extends Component> getDisplayComponents() {
            return Stream.of(d_constCheckBox, d_constInput, d_inputLbl, d_editor).collect(Collectors.toSet());
        }

        @Override
        public void refreshComponentVisibility() {
            for (Component comp : getDisplayComponents()) {
                comp.setVisible(true);
            }
            d_constInput.setEnabled(d_constCheckBox.isSelected());
        }

        @Override
        public List<IDoubleOutPin> getSelectedPins() {
            List<IDoubleOutPin> pins = new ArrayList<>();
            if (d_constCheckBox.isSelected()) {
                ConstantMathSource constSrc = new ConstantMathSource(d_constInput.getValue());
                pins.add((IDoubleOutPin)constSrc.getOutputPins().iterator().next());
            }
            pins.addAll(d_tableModel.save());
            return pins;

        }

        /**
         * Two columns: an editable Boolean tick column and a read-only label column. Selection is
         * a sorted set of row indexes into d_objCache, so it only makes sense for the cache it was
         * built against, and refreshAvailObjs clears it.
         */
        private static class MultiSelectTableModel<T> extends AbstractTableModel {

            private static final long    serialVersionUID = 8101300018625206497L;

            private static final int     COL_ENABLED      = 0;
            private static final int     COL_DETECTOR     = 1;
            private static final int     NUM_COLS         = 2;

            private SortCache<T>         d_objCache;
            private final Set<Integer>      d_selObjs;

            public
                    MultiSelectTableModel(Collection<? extends T> availObjs) {
                d_objCache = new SortCache<T>((Collection<T>)availObjs);
                d_selObjs = new TreeSet<>();
            }

            public void refreshAvailObjs(Collection<? extends T> availObjs) {
                d_objCache = new SortCache<T>((Collection<T>)availObjs);
                d_selObjs.clear();
                fireTableDataChanged();
            }

            /**
             * Ticks every row index and fires an update covering all rows.
             */
            public void selectAll() {
                for (int m = 0; m < d_objCache.size(); m++) {
                    d_selObjs.add(m);
                }
                fireTableRowsUpdated(0, d_objCache.size() - 1);
            }

            public void clearSel() {
                d_selObjs.clear();
                fireTableRowsUpdated(0, d_objCache.size() - 1);
            }

            /**
             * Replaces the ticks with the cache indexes of the objects in sel. An index of -1 is
             * kept in the set but never matches a row in getValueAt, and save skips it.
             */
            public void load(Collection<? extends T> sel) {
                d_selObjs.clear();

                for (T obj : sel) {
                    int ix = d_objCache.indexOf(obj);
                    d_selObjs.add(ix);
                }

                fireTableRowsUpdated(0, d_objCache.size() - 1);
            }

            /**
             * Returns the ticked objects in ascending row order, since the TreeSet iterates its
             * indexes in sorted order.
             */
            public List<T> save() {
                List<T> result = new ArrayList<T>(d_selObjs.size());
                for (Integer ix : d_selObjs) {
                    if (ix == -1)
                        continue; // ignore invalid rows
                    result.add(d_objCache.get(ix));
                }
                return result;
            }

            @Override
            public int getColumnCount() {
                return NUM_COLS;
            }

            @Override
            public int getRowCount() {
                return d_objCache.size();
            }

            @Override
            public String getColumnName(int column) {
                return "";
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                switch (columnIndex) {
                case COL_ENABLED:
                    return true;
                default:
                    return false;
                }
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                switch (columnIndex) {
                case COL_DETECTOR:
                    return String.class;
                case COL_ENABLED:
                    return Boolean.class;
                default:
                    return null;
                }
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                switch (columnIndex) {
                case COL_DETECTOR:
                    // The label column shows the object's display text, built by
                    // getTableDisplayLbl.
                    return getTableDisplayLbl(d_objCache.get(rowIndex));
                case COL_ENABLED:
                    return d_selObjs.contains(rowIndex) ? Boolean.TRUE : Boolean.FALSE;
                default:
                    return null;
                }
            }

            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                if (aValue == null)
                    return;

                switch (columnIndex) {
                case COL_ENABLED:
                    if ((Boolean)aValue) {
                        d_selObjs.add(rowIndex);
                    } else {
                        d_selObjs.remove(rowIndex);
                    }
                    break;
                default:
                    assert false;
                }

                fireTableChanged(new TableModelEvent(this, rowIndex));
            }
        }
    }

    /**
     * Caches the sorted candidate input pins and a map from each math op to the output pin of the
     * bridge that wraps it. The cache is rebuilt only when it is empty or the parent panel reports
     * its source cache invalid. The disabled pin is recomputed on every refresh.
     */
    public static class SourcePinHelper {
        private final ControlPnl                             d_parentPnl;
        private List<IDoubleOutPin>                 d_availInputs;
        private final Map<AMathOp, IDoubleOutPin>            d_mathBridgeMap = new HashMap<>();
        /**
         * Bridge pin of the op being edited, or null. Both providers remove it from their
         * candidates.
         */
        private IDoubleOutPin                       d_disabledSource;

        public SourcePinHelper(ControlPnl parent) {
            d_parentPnl = parent;
            refresh(null);
        }

        public IDoubleOutPin getDisabledSourcePin() {
            return d_disabledSource;
        }

        public void setDisabledSource(AMathOp op) {
            // A null op, or an op with no bridge in the map, leaves the disabled pin null, since
            // the map only stores ops found through bridges.
            d_disabledSource = d_mathBridgeMap.get(op);
        }

        public void refresh(AMathOp disabledOp) {

            // rebuild the source pins when the control panel's cache is invalid - they could
            // be out of date if the new control bridge used in editing was added as a source
            // elsewhere in the tree.
            if (!d_parentPnl.isSourceCacheValid() || d_availInputs == null) {
                d_availInputs = new ArrayList<>(d_parentPnl.getDblSrcPins());
                // Adds the clock's first output pin to the parent's pins so time can be chosen as
                // an input. It is sorted along with the rest.
                d_availInputs.add((IDoubleOutPin)Clock.INSTANCE.getOutputPins().get(0));
                // Sort this list by its full display labels
                d_availInputs.sort((IDoubleOutPin o1, IDoubleOutPin o2) -> {
                    return getFullDisplayLbl(o1).compareToIgnoreCase(getFullDisplayLbl(o2));
                });

                // map associating each math op with its bridge pin
                d_mathBridgeMap.clear();
                for (IDoubleOutPin pin : d_availInputs) {
                    ISignalSource src = pin.getAttachedSource();
                    if (!(src instanceof ControlBridge))
                        continue;
                    ControlBridge cb = (ControlBridge)src;
                    // Reads the first source connected to the bridge's adapter input. A bridge fed
                    // by anything other than an AMathOp gets no map entry.
                    ISignalSource nakedOp = cb.getAdapterInPin().getConnectedSources().iterator().next();
                    if (!(nakedOp instanceof AMathOp))
                        continue;
                    d_mathBridgeMap.put((AMathOp)nakedOp, pin);
                }
            }

            setDisabledSource(disabledOp);
        }

        /**
         * Returns the cached list itself, so callers copy it before changing it, as both providers
         * do.
         */
        public List<IDoubleOutPin> getSortedPins() {
            return d_availInputs;
        }

    }

    /**
     * Pins get the full prefixed label. Any other object falls back to ControlDesc.getName.
     */
    private static String getTableDisplayLbl(Object obj) {
        if (obj instanceof IDoubleOutPin)
            return getFullDisplayLbl((IDoubleOutPin)obj);
        else
            return ControlDesc.getName(obj);
    }

    /**
     * Example: a control named Pump with one double output shows as "Control: Pump".
     */
    private static String getFullDisplayLbl(IDoubleOutPin signalPin) {
        return prependLabel(signalPin.getAttachedSource(), getName(signalPin));
    }

    /**
     * Uses the source's name and appends the pin name only when the source has more than one
     * double output. Example: a source named Pump with double outputs Flow and Pressure gives
     * "Pump->Flow" for the Flow pin, and with only Flow it gives "Pump". Sources that are not
     * INamed fall back to the pin's own name.
     */
    private static String getName(IDoubleOutPin signalPin) {
        ISignalSource src = signalPin.getAttachedSource();

        if (src instanceof INamed) {
            String srcName = ((INamed)src).getName();

            return countDoubleOutputs(src) > 1 ? String.format("%s->%s", srcName, signalPin.getName())
                    : srcName;
        } else {
            return signalPin.getName();
        }
    }

    /**
     * Controls are checked before devices. A Clock is only recognised inside the device branch,
     * where its name is dropped in favour of "Time". Any other source keeps the name without a
     * prefix.
     */
    private static String prependLabel(ISignalSource src, String name) {
        if (src instanceof IControl)
            return String.format(Intl.intl("Control: %s"), name);
        else if (src instanceof IDevice) {
            if (src instanceof Clock)
                return Intl.intl("Time");
            else
                return String.format(Intl.intl("Device: %s"), name);
        } else {
            return name;
        }
    }

    /**
     * Counts only double output pins, so other kinds of output do not trigger the arrow form in
     * getName.
     */
    private static int countDoubleOutputs(ISignalSource src) {
        int count = 0;
        for (IOutPin pin : src.getOutputPins()) {
            if (pin instanceof IDoubleOutPin)
                count++;
        }
        return count;
    }

}
