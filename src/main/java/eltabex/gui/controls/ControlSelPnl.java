/*
 * Lets the user pick, create or edit a ControlBridge for the objects being edited, using three
 * components: a label, a control combo box and a clickable description label. Callers place these
 * components in their own container with one of the add methods. Each selection change rewrites
 * the description link and its enabled state, and clicking the link opens an edit dialog. The load
 * and save methods convert between the combo selection and either logic input pins or a Property;
 * a null selection means mixed values and NULL_ENTRY means no control. CTRL_PROP and
 * getControlProp expose a sink's connected control as an object property.
 */
package eltabex.gui.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.JSeparator;
import javax.swing.text.JTextComponent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite.AObjectProp;
import eltabex.domain.Composite.IObjectProp;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.Property;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.signals.Util;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.gui.controls.ControlDesc.SinkType;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;

/**
 * A panel containing components for a general control selector. This version literally houses all
 * the components, rather than being a component itself.
 */
public class ControlSelPnl {
    /**
     * Compared by identity in the combo's setSelectedItem, so only this exact instance opens the
     * new-control dialog.
     */
    public static final String NEW_ENTRY = Intl.intl("<New...>");
    /**
     * Each panel has its own entry meaning "no control", as distinct from a null selection, which
     * means the edited objects disagree; updateNullDesc renames it to the default description for
     * the current sink type.
     */
    public final ControlBridge NULL_ENTRY = new ControlBridge("");

    /**
     * Any function of this shape can be given to setNameSrc to produce the sink names shown in the
     * control dialogs.
     */
    public interface INameSource extends Function<Stream<? extends INamed>, Stream<String>> {

    }

    /**
     * Lists NEW_ENTRY, a separator, NULL_ENTRY, and then the manager's controls, with math
     * controls filtered out.
     */
    private class ControlComboBox extends PyroComboBox<ControlBridge> {
        private static final long serialVersionUID = 5043899586548986712L;

        public ControlComboBox(ControlMgr mgr) {
            super(mgr, ControlBridge.class);
            // Calls the superclass directly so the initial selection skips the NEW_ENTRY and type
            // checks in the override below.
            super.setSelectedItem(NULL_ENTRY);
            setFilter(cb -> !cb.isMathControl());
        }

        @Override
        public void setSelectedItem(Object anObject) {
            // Choosing NEW_ENTRY runs the creation dialogs instead of selecting it. Null is passed
            // through to show a mixed state. Any other non-ControlBridge item, such as the
            // separator, is ignored and the previous selection stays.
            if (anObject == NEW_ENTRY)
                newControl();
            else if (anObject == null || ControlBridge.class.isInstance(anObject))
                super.setSelectedItem(anObject);
        }

        /**
         * Two modal steps: the first dialog chooses a name and type, and the second edits the
         * logic. The control is added through the task manager and selected only if both dialogs
         * return OK; otherwise the selection is unchanged.
         */
        private void newControl() {
            NewControlDlg dlg = new NewControlDlg((ControlMgr) getManager(), NewControlDlg.TYPE_ACTIVATION,
                    NewControlDlg.TYPE_CUSTOM);
            if (dlg.doModal() == guiDialog.OK) {
                ControlBridge tmpBridge;
                if(dlg.getControlType().equals(NewControlDlg.TYPE_CUSTOM))
                    tmpBridge = ControlBridge.initNewCustomCtrl(dlg.getName());
                else
                    tmpBridge = new ControlBridge(dlg.getName());

                guiDialog ctrlDlg = new guiDialog(EltaBex.getApp().getActiveFrame(), Intl.intl("New Control"),
                        9);
                ctrlDlg.setResizable(true);
                PyroMod pyMod = EltaBex.getApp().getMediator();
                ControlPnl pnl = new ControlPnl(pyMod);
                ctrlDlg.getDialogPane().add(pnl, BorderLayout.CENTER);

                // The names and sink type passed to the logic panel come from the same rules used
                // when editing an existing control.
                Pair<List<String>, ControlDesc.SinkType> sinkNames = getSinkNames(tmpBridge);
                pnl.initLogic(tmpBridge, sinkNames.v1, sinkNames.v2);
                if (ctrlDlg.doModal() == guiDialog.OK) {
                    tmpBridge = pnl.commit(tmpBridge);
                    Task tsk = new AddTask<>(getManager(), tmpBridge);
                    pyMod.getTaskManager().exec(tsk, Intl.intl("New Control"));
                    // Goes through the override, which sees a ControlBridge and selects the newly
                    // added control.
                    setSelectedItem(tmpBridge);
                }
            }
        }

        @Override
        protected Collection<?> getObjList() {
            Collection<?> defList = getDefaultList();
            // The extra capacity of 3 holds the three fixed entries placed before the manager's
            // list.
            List<Object> list = new ArrayList<>(defList.size() + 3);
            list.add(NEW_ENTRY);
            list.add(new JSeparator());
            list.add(NULL_ENTRY);
            list.addAll(defList);

            return list;
        }

        public void regen() {
            updateList();
        }

    }

    /**
     * Defaults to each object's getName; setNameSrc can replace it.
     */
    private Function<Stream<? extends INamed>, Stream<String>> d_nameSource;

    /**
     * Stays empty until setSourceObjs is called, so getSinkNames first uses only the control's
     * existing dependents.
     */
    private Collection<? extends INamed> d_nameSrcs = Collections.emptyList();
    private SinkType d_sinkType = SinkType.ACTIVATE;

    private final guiLabel d_lbl;
    private final ControlComboBox d_cb;
    private final guiLabel d_descLbl;

    public ControlSelPnl(ControlMgr mgr) {
        this(mgr, null, null);
    }

    public ControlSelPnl(ControlMgr mgr, String label, String labelTT) {
        d_cb = new ControlComboBox(mgr);
        
        // A null label falls back to the localized "Activation:" text.
        d_lbl = new guiLabel(label == null ? Intl.intl("Activation:") : label);
        if (labelTT != null) {
            d_lbl.setToolTipText(labelTT);
        }

        d_nameSource = objs -> objs.map(INamed::getName);

        d_descLbl = new guiLabel();
        // Given the combo's height so the link lines up with it in the same row.
        d_descLbl.setPreferredSize(new Dimension(20, (int) d_cb.getPreferredSize().getHeight()));
        d_descLbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        d_descLbl.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The label is disabled whenever no real control is selected, so this guard stops
                // editing NULL_ENTRY or a mixed selection.
                if (!d_descLbl.isEnabled()) {
                    return;
                }
                ControlBridge ctrl = d_cb.getSelectedItem();
                if (ctrl != NULL_ENTRY) {
                    editControl(ctrl);
                    updateFromSelection();
                }
            }
        });
        d_cb.addItemListener(e -> updateFromSelection());

        // Sets NULL_ENTRY's name and rebuilds the list before the first description update reads
        // the selection.
        updateNullDesc();
        updateFromSelection();
    }

    /**
     * Collects the sinks that already depend on the control, minus the objects being edited, which
     * are added later by name. The sink type is chosen as follows: when both groups exist,
     * d_sinkType is kept only if the existing sinks have the same type; otherwise ACTIVATE is
     * used. For example, existing sinks of one type and edited objects of another give ACTIVATE.
     */
    private Pair<List<String>, SinkType> getSinkNames(ControlBridge cb) {
        PyroMod domain = EltaBex.getApp().getMediator();
        DepSnapshot deps = domain.getDependencies(cb);
        Set<ISignalSink> sinks = deps.findAllDependents(ISignalSink.class, cb);
        for (INamed nameSrc : d_nameSrcs) {
            if (nameSrc instanceof ISignalSink)
                sinks.remove((ISignalSink) nameSrc);
        }

        SinkType type;
        if (!sinks.isEmpty() && !d_nameSrcs.isEmpty()) {
            SinkType type1 = ControlDesc.getSinkType(sinks);
            if (type1 == d_sinkType)
                type = type1;
            else
                type = SinkType.ACTIVATE;
        } else if (!sinks.isEmpty()) {
            type = ControlDesc.getSinkType(sinks);
        } else if (!d_nameSrcs.isEmpty()) {
            type = d_sinkType;
        } else {
            type = SinkType.ACTIVATE;
        }

        // Names of named dependents come first, followed by the names of the edited objects.
        ArrayList<String> sinkNames = new ArrayList<>(sinks.size() + d_nameSrcs.size());
        for (ISignalSink sink : sinks) {
            if (sink instanceof INamed) {
                sinkNames.add(((INamed) sink).getName());
            }
        }

        // sequential keeps the stream from adding to the ArrayList from several threads.
        d_nameSource.apply(d_nameSrcs.stream()).sequential().forEach(sinkNames::add);
        return new Pair<>(sinkNames, type);
    }

    /**
     * Opens the logic panel on the existing control. On OK the commit runs as an "Edit Control"
     * task through the task manager; on cancel nothing changes.
     */
    private void editControl(final ControlBridge cb) {
        guiDialog ctrlDlg = new guiDialog(EltaBex.getApp().getActiveFrame(),
                String.format(Intl.intl("Edit %s"), cb.getName()), 9);
        ctrlDlg.setResizable(true);
        PyroMod pyMod = EltaBex.getApp().getMediator();
        final ControlPnl pnl = new ControlPnl(pyMod);
        ctrlDlg.getDialogPane().add(pnl, BorderLayout.CENTER);

        Pair<List<String>, SinkType> sinkNames = getSinkNames(cb);
        pnl.initLogic(cb, sinkNames.v1, sinkNames.v2);
        if (ctrlDlg.doModal() == guiDialog.OK) {
            Task t = new AOneTimeTask() {
                @Override
                public void run() {
                    pnl.commit(cb);
                }
            };
            pyMod.getTaskManager().exec(t, Intl.intl("Edit Control"));
        }
    }

    public void setSourceObjs(Collection<? extends INamed> objs) {
        d_nameSrcs = objs;
        // The sink type follows the objects being edited and also drives the text of NULL_ENTRY
        // and the description message.
        d_sinkType = ControlDesc.getSinkType(d_nameSrcs);
        updateNullDesc();
    }

    private void updateNullDesc() {
        NULL_ENTRY.setName(d_sinkType.strings.defaultDesc);
        // Rebuilds the list so the renamed NULL_ENTRY shows its new text.
        d_cb.regen();
    }

    public void setNameSrc(JTextComponent nameFld, Collection<? extends INamed> objs) {
        // Wraps the text field as the name source for the edited objects.
        setNameSrc(new TextFldNameSource(nameFld), objs);
    }

    public void setNameSrc(Function<Stream<? extends INamed>, Stream<String>> nameSource,
            Collection<? extends INamed> objs) {
        d_nameSource = nameSource;
        setSourceObjs(objs);
    }

    /**
     * Adds the internal components to the base panel.
     *
     * @param basePanel The panel that will hold the components
     */
    public void add(guiPanel basePanel) {
        basePanel.add(d_lbl, "grow 0");
        basePanel.add(d_cb, "grow 0, split");
        basePanel.add(d_descLbl, "span, grow, wrap");
    }

    /**
     * Places the label at col, the combo at col+1, and the link at col+2 spanning 5 columns and
     * taking the extra width; all three share one row. For example, col 0 and row 3 return 4, the
     * next free row.
     */
    public int add(Container parent, int col, int row, int top, int left, int bottom, int right) {
        GridBagUtil.add(parent, d_lbl, col, row, 1, 1, top, left, bottom, 6, 0, 0.0, 0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(parent, d_cb, ++col, row, 1, 1, top, 0, bottom, 6, 0, 0.0, 0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(parent, d_descLbl, ++col, row, 5, 1, top, 0, bottom, right, GridBagConstraints.HORIZONTAL, 1.0,
                0.0, GridBagConstraints.WEST);
        return ++row;
    }

    public ControlComboBox getComboBox() {
        return d_cb;
    }

    public void setSelectedComboItem(Object obj) {
        d_cb.setSelectedItem(obj);
    }

    public void resetCombo() {
        d_cb.setSelectedItem(NULL_ENTRY);
    }

    /**
     * Describes the selected control's input logic in terms of the current sink type. NULL_ENTRY
     * and a mixed selection give an empty text.
     */
    private void updateFromSelection() {
        String msg = "";
        ControlBridge ctrl = d_cb.getSelectedItem();
        if (ctrl != null && ctrl != NULL_ENTRY) {
            ControlDesc desc = new ControlDesc(false, false);
            desc.load(ctrl.getInputPin());
            msg = desc.formatMessage(d_sinkType);
        }

        // Long text is cut to 29 characters plus "...", so a 45-character message shows as 32
        // characters.
        if (msg.length() > 30) {
            msg = msg.substring(0, 29);
            msg = msg.concat("...");
        }

        // Wrapped in an HTML anchor so the label looks like a link; a tooltip is set only for
        // non-blank text.
        d_descLbl.setText("<html><a href=\"BLAH\">" + msg + "</a></html>");
        String tt = msg.trim().length() > 0 ? "<html>" + msg + "</html>" : null;
        d_descLbl.setToolTipText(tt);

        updateEnabled();
    }

    private void updateEnabled() {
        // The link is usable only while the combo is enabled and holds a real control.
        d_descLbl.setEnabled(d_cb.isEnabled() && d_cb.getSelectedItem() != NULL_ENTRY
                && d_cb.getSelectedItem() != null);
    }

    public void setEnabled(boolean enabled) {
        d_lbl.setEnabled(enabled);
        d_cb.setEnabled(enabled);
        // Disabling resets a real choice to NULL_ENTRY but keeps a mixed (null) selection.
        if (!enabled && d_cb.getSelectedItem() != null)
            d_cb.setSelectedItem(NULL_ENTRY);

        updateEnabled();
    }

    public boolean isEnabled() {
        // Reports true if any one of the three components is enabled.
        return d_lbl.isEnabled() || d_cb.isEnabled() || d_descLbl.isEnabled();
    }

    public void selectAlwaysOn() {
        d_cb.setSelectedItem(NULL_ENTRY);
    }

    /**
     * A mixed selection passes, because it leaves the existing connections alone. Otherwise the
     * check fails when connecting the sink to the chosen control would form a cycle, and the
     * warning appears only when showWarn is true.
     */
    public boolean validateData(Component parent, ISignalSink sink, boolean showWarn, boolean allowModify) {
        ControlBridge ctrl = d_cb.getSelectedItem();
        if (ctrl == null)
            return true;

        if (Util.containsCycle(sink, ctrl)) {
            if (showWarn) {
                guiDialog.showInvalidEntryMessage(parent,
                        String.format(Intl.intl("The device cannot be controlled by the control %s because it creates a cyclic definition."), ctrl.getName()));
            }
            return false;
        }

        return true;
    }

    /**
     * Returns false for a mixed selection and leaves the pins untouched. Otherwise every pin is
     * disconnected, then connected to the control's first output pin unless NULL_ENTRY is chosen.
     */
    public boolean save(Collection<OneLogicInPin> pins) {
        ControlBridge ctrl = d_cb.getSelectedItem();
        if (ctrl == null)
            return false;

        for (OneLogicInPin inPin : pins) {
            inPin.disconnectAll();
            if (ctrl != NULL_ENTRY)
                inPin.connect(ctrl.getOutputPins().get(0));
        }

        return true;
    }

    /**
     * An empty collection leaves the selection as it was. Pins that are not all equal to the first
     * one give a mixed (null) selection. Otherwise the first pin's first connected source is
     * selected, or NULL_ENTRY if it has none.
     */
    public void load(Collection<OneLogicInPin> pins) {
        if (pins.isEmpty()) {
            return;
        }

        Iterator<? extends OneLogicInPin> pinit = pins.iterator();
        IInPin pin = pinit.next();

        while (pinit.hasNext()) {
            if (!pinit.next().equals(pin)) {
                d_cb.setSelectedItem(null);
                return;
            }
        }

        Set<ISignalSource> srcs = pin.getConnectedSources();
        if (!srcs.isEmpty()) {
            ISignalSource src = srcs.iterator().next();
            assert (src instanceof ControlBridge);
            d_cb.setSelectedItem(src);
        } else {
            d_cb.setSelectedItem(NULL_ENTRY);
        }
    }

    public void load(Property<ControlBridge> prop) {
        // Order matters: a non-uniform property is mixed, even though get may also return null.
        if (!prop.isUniform()) {
            d_cb.setSelectedItem(null);
        } else if (prop.get() == null) {
            d_cb.setSelectedItem(NULL_ENTRY);
        } else {
            d_cb.setSelectedItem(prop.get());
        }
    }

    /**
     * The inverse of load(Property): null becomes non-uniform, NULL_ENTRY becomes an explicit
     * null, and anything else is the chosen control.
     */
    public Property<ControlBridge> save() {
        ControlBridge ctrl = d_cb.getSelectedItem();
        if (ctrl == null) {
            return Property.nonUniform();
        } else if (ctrl == NULL_ENTRY) {
            return Property.of(null);
        } else {
            return Property.of(ctrl);
        }
    }

    /**
     * get returns the first connected output pin rather than a bridge, or null when nothing is
     * connected. set reconnects the pin to the control's first output pin.
     */
    public static final IObjectProp<OneLogicInPin, ControlBridge> CTRL_PROP = new AObjectProp<OneLogicInPin, ControlBridge>(
            OneLogicInPin.class) {
        @SuppressWarnings("rawtypes")
        @Override
        public Object get(OneLogicInPin obj) {
            Set<? extends IOutPin> outPins = obj.getConnections();
            return outPins.isEmpty() ? null : outPins.iterator().next();
        }

        @Override
        public void set(OneLogicInPin obj, ControlBridge prop) {
            obj.disconnectAll();
            if (prop != null) {
                obj.connect(prop.getOutputPins().get(0));
            }
        }
    };

    /**
     * get returns the first connected source that is a ControlBridge, or null if there is none.
     */
    public static <T extends ISignalSink> IObjectProp<T, ControlBridge> getControlProp(Class<T> type) {
        return new AObjectProp<T, ControlBridge>(type) {
            @Override
            @SuppressWarnings("rawtypes")
            public Object get(T obj) {
                Set<ISignalSource> sources = obj.getInputPin().getConnectedSources();
                return sources.stream().filter(src -> (src instanceof ControlBridge)).findFirst().orElse(null);
            }

            @Override
            public void set(T obj, ControlBridge prop) {
                // Setting null counts as a change only if the pin had connections; setting a
                // control always counts. changedEvt is fired only for IPyroObject sinks.
                boolean modified = true;
                if (prop == null) {
                    modified = !obj.getInputPin().getConnections().isEmpty();
                }
                obj.getInputPin().disconnectAll();
                if (prop != null) {
                    obj.getInputPin().connect(prop.getOutputPins().get(0));
                }

                if (modified && (obj instanceof IPyroObject))
                    obj.changedEvt();
            }
        };
    }
}
