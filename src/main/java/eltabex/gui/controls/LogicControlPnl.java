package eltabex.gui.controls;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.controls.AControl;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.Util;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Task;

/**
 * The panel that appears on the edit control panel and defines the logic
 * behind the control.
 */
public class LogicControlPnl extends guiPanel implements IEditor<ControlBridge> {
    /* ----------------------------------------------------------------------------------------------------
     * Constants and member variables
     * ----------------------------------------------------------------------------------------------------*/
    private static final long serialVersionUID = 1L;
    private static final int INDENT = 18;

    /**
     * A reference to the {@link ControlPnl} that created this panel.
     */
    private final ControlPnl d_parent;

    // the 4 GUI elements of this panel
    /** The panel that shows what action to do */
    private final ActionPnl d_actionPnl;

    /** The panel that shows the trigger options */
    private final LatchPnl d_latchPnl;

    /** The panel that shows the input type of the control */
    private final InputPnl d_inputTypePnl;

    /** The panel that shows the statement definition */
    private final ControlStatementPnl d_statementPnl;

    /** The sinks that were connected to the control when it was loaded. */
    private List<ISignalSink> d_originalSinks;

    /** This is the current active popup window, using NULL if there isn't one. */
    private ControlPnlUtil.PopupWindow d_currentPopup;

    /**
     * Cached map of controls to the helpers that let them act as sinks. It is
     * {@code null} until first requested.
     */
    private Map<AControl, Util.ControlBridgeAsSinkHelper> d_controlSinks;

    /* ----------------------------------------------------------------------------------------------------
     * Constructor
     * ----------------------------------------------------------------------------------------------------*/
    /**
     * Creates the panel that sets up the logic aspects of the control. This is
     * only used as a part of the {@link ControlPnl}.
     * 
     * @param parent
     *            parent editor
     */
    public LogicControlPnl(ControlPnl parent) {
        super(new GridBagLayout());
        // Starts empty so that commit can loop over the original sinks even when the panel was
        // loaded from sink names and never filled this list.
        d_originalSinks = Collections.emptyList();
        d_currentPopup = null; // default to NULL
        d_parent = parent;

        // create the sub-panels
        d_actionPnl = new ActionPnl();
        d_latchPnl = new LatchPnl();
        d_inputTypePnl = new InputPnl();
        d_statementPnl = new ControlStatementPnl(this, true);

        // The row counter is pre-incremented, so the first panel goes in grid row 1 and each later
        // panel gets the next row.
        int row = 0;
        GridBagUtil.add(this, d_inputTypePnl, 0, ++row, 1, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_actionPnl, 0, ++row, 1, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_latchPnl, 0, ++row, 1, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        // Only the statement panel takes vertical weight and fills both ways, so it absorbs any
        // extra height while the option panels above keep their natural size.
        GridBagUtil.add(this, d_statementPnl, 0, ++row, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);

        // setup the listeners
        ActionListener updateList = e -> updatePanels();
        // Runs when a source is picked in the statement panel, so the latch option tracks how many
        // detectors are chosen without a full rebuild of the other panels.
        Runnable updateLatch = () -> updateLatch(d_inputTypePnl.getValue(), d_statementPnl.getDescription().d_srcDetectors.size());
        d_actionPnl.addListener(updateList);
        d_latchPnl.addListener(updateList);
        d_inputTypePnl.addListener(updateList);
        d_statementPnl.addOnSourceSelectUpdater(updateLatch);

        // set default values
        d_actionPnl.d_createBtn.setSelected(true);
        d_latchPnl.d_latchCb.setSelected(true);
        d_inputTypePnl.d_timeBtn.setSelected(true);

        // set the options based on the input types. rebuild the property panels...
        updatePanels();

        // make sure everything gets setup right and not enabled by default
        setEnabled(false);
        // Cleared last because the default selections and the rebuild above may have marked the
        // panel as modified.
        setModified(false);
    }

    /**
     * Gets the control panel that contains this {@link LogicControlPnl}.
     * 
     * @return parent panel
     */
    public ControlPnl getParentEditor() {
        return d_parent;
    }

    /**
     * Sets the current popup that is active on this panel. While it is set, the
     * panel counts as modified and the popup is validated along with the panel.
     * 
     * @param window
     *            popup window that's displayed
     */
    public void setCurrentPopup(ControlPnlUtil.PopupWindow window) {
        d_currentPopup = window;
    }

    /**
     * Rebuilds the on/off trigger panel, the control statement, and updates the
     * trigger input. This method should be called any time the state of the
     * {@link ActionPnl} changes its selection.
     */
    private void updatePanels() {
        // The action panel is updated first because the statement panel reads the action value it
        // exposes, and that value depends on the input type.
        d_actionPnl.setInput(d_inputTypePnl.getValue());
        d_statementPnl.setData(d_actionPnl.getValue(), d_inputTypePnl.getValue(), d_latchPnl.isLatch());
        updateLatch(d_inputTypePnl.getValue(), d_statementPnl.getDescription().d_srcDetectors.size());
    }

    /**
     * This method updates the {@link LatchPnl} with the correct settings
     * for what's selected in the other options.
     * 
     * @param input
     *            input selected
     * @param detCount
     *            the number of detectors selected; the latch option is only
     *            enabled if there are 2+ sources
     */
    private void updateLatch(int input, int detCount) {
        // 1 = detector input
        if (input == 1) {
            // With detector input, the latch choice can only be edited when two or more detectors
            // are selected. With zero or one detector it is disabled.
            d_latchPnl.setEnabled(detCount > 1);
            // with a single detector, take the latching from the detector itself
            if (detCount == 1) {
                // With exactly one detector, the checkbox copies that detector's own latching
                // setting, if its source supports latching. Any other source leaves the checkbox
                // as it was.
                IOutPin pin = d_statementPnl.getDescription().d_srcDetectors.iterator().next();
                if (pin.getAttachedSource() instanceof ILatchable) {
                    d_latchPnl.setLatch(((ILatchable) pin.getAttachedSource()).latches(null));
                }
            }
        }
        // Called for every input type so the panel is hidden again whenever the input is not
        // detector input.
        d_latchPnl.setInput(input);
    }

    /**
     * Previews the result of the editor on the given object.
     * 
     * @param previewObj
     *            object to apply the panel's settings to
     * @return the modified object, or NULL if the data isn't valid
     */
    @Override
    public ControlBridge preview(ControlBridge previewObj) {
        // Invalid data gives null without touching the preview object. Warnings are off and no
        // auto-fix is allowed, so a preview never opens a dialog.
        if (!validateData(false, false)) {
            return null;
        }
        // save the specifying pin
        savePin(previewObj);

        // return the object with all the modifications we wish to make
        return previewObj;
    }

    /**
     * Sets the entire panel's enabled state, but also turns on and off
     * appropriate triggering options if needed.
     * 
     * @param enable
     *            it is enabled
     */
    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        // The input type buttons also depend on the enabled state, so they must be refreshed every
        // time it changes.
        updateAvailOptions();
    }

    /**
     * Updates which input types are available to choose from.
     */
    public void updateAvailOptions() {
        d_inputTypePnl.updateAvailableOptions(isEnabled(), isDetectorTypeValid(), isDeadbandTypeValid());
    }

    /**
     * Gets the panel shown in the GUI window. This is required to implement the
     * {@link IEditor} interface.
     */
    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    /**
     * Initializes the panel for a given control.
     * 
     * @param dataObj
     *            control to edit
     */
    @Override
    public void init(ControlBridge dataObj) {
        init(dataObj, null, null);
    }

    /**
     * Initializes the panel for a given control. It needs additional
     * information to know how it was originally created.
     * 
     * @param dataObj
     *            control to edit
     * @param sinkNames
     *            list of activation sinks as strings to calculate the list of
     *            sinks from. This can be {@code null} if it can be found with
     *            the {@code dataObj} present.
     * @param sinkType
     *            type of sink this control represents. Can be {@code null} if it
     *            can be found with the {@code dataObj} present.
     */
    public void init(ControlBridge dataObj, Collection<String> sinkNames, ControlDesc.SinkType sinkType) {
        // A null control disables the panel and keeps whatever data it showed before; only a
        // non-null control is loaded.
        setEnabled(dataObj != null);
        if (dataObj != null) {
            load(dataObj, sinkNames, sinkType);
        }
        setModified(false);
    }

    /**
     * This method loads the {@link ControlBridge} as well as the sink names and
     * type.
     * 
     * @param dataObj
     *            object to load.
     * @param sinkNames
     *            sink names. If it's {@code null} it attempts to load it from
     *            the {@code dataObj} instead.
     * @param sinkType
     *            sink type. Can be {@code null} and it attempts to instead
     *            determine this from the selected object.
     */
    private void load(ControlBridge dataObj, Collection<String> sinkNames, ControlDesc.SinkType sinkType) {
        // Explicit sink names take priority. In that case the original sink list stays as it was
        // and no dependency lookup is done.
        if (sinkNames != null) {
            d_statementPnl.getDescription().setSinkNames(sinkNames);
        } else if (dataObj.getDomain() != null) {
            DepSnapshot deps = dataObj.getDomain().getDependencies(dataObj);
            Set<Dependency> dependents = deps.getDependents(dataObj);

            // load the list of activated or deactivated objects
            d_originalSinks = new ArrayList<>(dependents.size());
            for (Dependency dependent : dependents) {
                // Only dependents reached through an input pin count as activation sinks; any
                // other kind of dependency is ignored.
                if (dependent.source instanceof IInPin) {

                    ISignalSink sink = ((IInPin) dependent.source).getAttachedSink();
                    // controls acting as sinks are replaced by their helper objects
                    if (getCBSinks().containsKey(sink)) {
                        sink = (ISignalSink) getCBSinks().get(sink);
                    }
                    d_originalSinks.add(sink);
                }
            }

            // determine the activation sink type
            sinkType = ControlDesc.getSinkType(d_originalSinks);
            d_statementPnl.getDescription().setSinks(d_originalSinks);
        }
        setSinkType(sinkType);
        // The statement panel has to load the input pin before its description fields are read
        // into the action, latch and input panels below.
        d_statementPnl.load(dataObj.getInputPin());
        d_actionPnl.setValue(d_statementPnl.getDescription().d_action);
        d_latchPnl.setLatch(d_statementPnl.getDescription().d_latches);
        d_inputTypePnl.setValue(d_statementPnl.getDescription().d_input);
        updatePanels();
    }

    /**
     * Sets the "sinkType" to represent what type of activation is occurring on
     * a given panel.
     * 
     * @param sinkType
     *            sink this represents
     */
    public void setSinkType(ControlDesc.SinkType sinkType) {
        d_statementPnl.setSinkType(sinkType);
        d_actionPnl.setSinkType(sinkType);
    }

    // *****************************
    // IEDIT FUNCTIONS
    // *****************************
    /**
     * Determines if the object is modified. It also counts as modified while a
     * popup window is open.
     * 
     * @return {@code true} if it's modified
     */
    @Override
    public boolean isModified() {
        // An open popup keeps the panel marked as modified, so the editor still counts unsaved
        // popup edits.
        return super.isModified() || d_currentPopup != null;
    }

    /**
     * Validates the data on the page. Any open popup is validated first, and
     * for detector or deadband input the panel checks that the selected sources
     * and sinks don't form a cycle.
     * 
     * @param showWarn
     *            show the warning
     * @param allowModify
     *            allow the data to be modified to fix it
     * @return true if it's a valid state to apply to the model
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // validate the open popup first
        if (d_currentPopup != null) {
            // A popup that fails validation stops validation here, and the panel's own checks are
            // not run.
            if (!d_currentPopup.validateData(showWarn, allowModify)) {
                return false;
            }
        }

        // see if we're creating a cycle (1 = detector, 2 = deadband)
        int type = d_inputTypePnl.getValue();
        if (type == 1 || type == 2) {
            // the sinks are determined regardless
            Collection<? extends ISignalSink> sinks = Collections.unmodifiableCollection(d_statementPnl.getDescription().d_dstObjs);
            List<? extends ISignalSink> sources = null;

            // compute the sources. If it consists of a deadband, specify a single
            // sink and use it...
            if (type == 1) {
                // Only detector sources that are themselves sinks can close a loop back to this
                // control, so all other sources are dropped here.
                sources = d_statementPnl.getDescription().d_srcDetectors.stream().map(IOutPin::getAttachedSource).filter(src -> src instanceof ISignalSink).map(src -> (ISignalSink) src).collect(Collectors.toList());
            } else if (type == 2 && d_statementPnl.getDescription().d_srcMeasurer != null) {
                ISignalSource src = d_statementPnl.getDescription().d_srcMeasurer.getAttachedSource();
                if (src instanceof ISignalSink) {
                    sources = Arrays.asList((ISignalSink) src);
                }
            }

            // easy case -- no input
            if (sources == null) {
                sources = Collections.emptyList();
            }

            // check every sink against every source for a cycle
            for (ISignalSink sink : sinks) {
                for (ISignalSink source : sources) {
                    // Every sink is checked against every source. For example, 3 sinks and 2
                    // sources means 6 cycle checks, and the first cycle found ends validation.
                    if (eltabex.domain.signals.Util.containsCycle(sink, source)) {
                        if (showWarn) {
                            guiDialog.showInvalidEntryMessage(this, Intl.intl("Controls cannot create cyclic definitions."));
                        }
                        return false;
                    }
                }
            }
        }
        // The base class check runs only after the popup and cycle checks have passed.
        return super.validateData(showWarn, allowModify);
    }

    /**
     * Saves the data from the graphical user interface to the actual data
     * structure.
     * 
     * @param dataObj
     *            object that will get saved
     * @return object with the same name
     */
    @Override
    public ControlBridge commit(final ControlBridge dataObj) {
        // see which sinks we're committing to
        boolean reinit = false;
        Set<ISignalSink> modifyObjs = Collections.<ISignalSink> emptySet();
        // When the destinations are kept as names rather than objects, no sink is rewired; only
        // the input pin is saved.
        if (d_statementPnl.getDescription().d_dstObjNames == null) {
            // Identity-based set: sinks are matched by reference, not by equals, and duplicate
            // entries collapse to one.
            modifyObjs = new LinkedIdentityHashSet<>(d_statementPnl.getDescription().d_dstObjs);

            // see which ones are already driven by another control
            List<ISignalSink> alreadyAssigned = new ArrayList<>();
            for (ISignalSink sink : modifyObjs) {
                // A sink counts as assigned to another control when its first connected source is
                // not this control.
                if (!sink.getInputPin().getConnections().isEmpty()) {
                    ISignalSource src = sink.getInputPin().getConnectedSources().iterator().next();
                    if (src != dataObj) {
                        alreadyAssigned.add(sink);
                    }
                }
            }

            if (!alreadyAssigned.isEmpty()) {
                String msg = String.format(Intl.intl("WARNING: Some of the selected activation objects already have\n"
                    + "different controls assigned to them. Would to like to assign\n"
                    + "\"%s\" to them instead?"), dataObj.getName());
                int selOption = JOptionPane.showConfirmDialog(this, msg, Intl.intl("Reassign Activation Logic"),
                    JOptionPane.YES_NO_CANCEL_OPTION);

                // Cancel, or closing the dialog, returns without saving anything and keeps the
                // panel marked as modified.
                if (selOption != JOptionPane.YES_OPTION && selOption != JOptionPane.NO_OPTION) {
                    return dataObj;
                }

                // leave the objects assigned to other controls alone
                if (selOption == JOptionPane.NO_OPTION) {
                    // Answering No drops the sinks that belong to other controls. The panel is
                    // then reloaded after saving so it shows only the sinks that were actually
                    // connected.
                    modifyObjs.removeAll(alreadyAssigned);
                    reinit = true;
                }
            }
        }
        // A final copy is needed so the anonymous task below can capture this set.
        final Set<ISignalSink> modObjs = modifyObjs;

        // construct the task we are going to execute
        Task t = new AOneTimeTask() {
            @Override
            public void run() {
                // save the control's value
                savePin(dataObj);

                // Reads the description again when the task runs, not when commit started.
                if (d_statementPnl.getDescription().d_dstObjNames == null) {
                    // disconnect the original sinks that are no longer selected
                    for (ISignalSink originalSink : d_originalSinks) {
                        // Original sinks that are no longer selected are disconnected from every
                        // source, not only from this control.
                        if (!modObjs.contains(originalSink)) {
                            originalSink.getInputPin().disconnectAll();
                            originalSink.changedEvt();
                        }
                    }
                    // connect the selected sinks to the control's first output pin
                    for (ISignalSink sink : modObjs) {
                        // All existing connections are removed before connecting, so each selected
                        // sink ends up driven only by this control's first output pin.
                        sink.getInputPin().disconnectAll();
                        sink.getInputPin().connect(dataObj.getOutputPins().get(0));
                        sink.changedEvt();
                    }
                }
            }
        };

        // execute this with the appropriate task manager
        EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Edit Control"));
        setModified(false);

        // reload the panel when some objects were left out
        if (reinit) {
            init(dataObj);
        }
        return dataObj;
    }

    /**
     * Saves the input type to the {@link ControlBridge}, as well as the latch
     * type if needed.
     * 
     * @param dataObj
     *            object that will get saved
     */
    private void savePin(ControlBridge dataObj) {
        // make sure we disconnect the current sources, since we're guaranteed to have only 1 source
        IOutPin srcPin = d_statementPnl.save();

        // The input pin is always cleared, so a null source pin leaves the control with no input
        // at all.
        dataObj.getInputPin().disconnectAll();
        if (srcPin != null) {
            dataObj.getInputPin().connect(srcPin);

            // rename the statement
            if (srcPin.getAttachedSource() instanceof IControl) {
                // A linked statement control gets this control's name, except when it is itself a
                // ControlBridge, which keeps its own name.
                if (!(srcPin.getAttachedSource() instanceof ControlBridge)) {
                    ((IControl) srcPin.getAttachedSource()).setName(dataObj.getName());
                }
            }
        }

        // we need to propagate these changes up
        dataObj.changedEvt();
    }

    // ****************************************************************************************************
    // HELPER GUI ELEMENTS AND FUNCTIONS
    // ****************************************************************************************************
    // ----------------------------------------------------------------------------------------------------
    // LatchPnl - Decides if control is oneshot or always on
    // ----------------------------------------------------------------------------------------------------
    /**
     * The trigger panel allows you to select what type of triggering action to
     * perform. The panel's visibility is dependent on if the pin type driving
     * the event is a detector.
     */
    private static class LatchPnl extends guiPanel {
        static final long serialVersionUID = 1;

        // trigger type
        private final guiCheckBox d_latchCb;

        /**
         * Creates a new {@link LatchPnl}.
         */
        public LatchPnl() {
            super(new GridBagLayout());
            d_latchCb = new guiCheckBox(Intl.intl("Trigger only once"));

            // build the trigger type panel
            TitleSeparator ts = new TitleSeparator(Intl.intl("Signal Rule"));

            int row = 0;
            GridBagUtil.add(this, ts, 0, ++row, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_latchCb, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        }

        /**
         * Shows the panel only for detector input.
         * 
         * @param input
         *            input type
         */
        public void setInput(int input) {
            // Shown only for detector input (1); any other input type hides the latch option.
            setVisible(input == 1);
        }

        /**
         * Sets if the controller should be set up to latch once fired.
         * 
         * @param shouldLatch
         *            should latch once
         */
        public void setLatch(boolean shouldLatch) {
            d_latchCb.setSelected(shouldLatch);
        }

        /**
         * Determines if the control should fire and latch only once.
         * 
         * @return boolean that's true if firing and latching once.
         */
        public boolean isLatch() {
            return d_latchCb.isSelected();
        }

        /**
         * Adds a listener to this panel. It will be triggered if there's a
         * change in event configuration.
         * 
         * @param list
         *            listener to call
         */
        public void addListener(ActionListener list) {
            d_latchCb.addActionListener(list);
        }
    }

    // ****************************************************************************************************
    // ACTIONPNL
    // ****************************************************************************************************
    /**
     * This class lets the user choose whether the control activates or
     * deactivates its targets.
     */
    private static class ActionPnl extends guiPanel {
        private static final long serialVersionUID = -3606489502740766100L;

        // actions to do
        private final guiRadioButton d_createBtn;
        private final guiRadioButton d_removeBtn;

        /**
         * Creates a new {@link ActionPnl}.
         */
        public ActionPnl() {
            super(new GridBagLayout());
            int row;
            d_createBtn = new guiRadioButton();
            d_removeBtn = new guiRadioButton();

            // group them together
            TitleSeparator ts = new TitleSeparator(Intl.intl("Action to Perform"));
            // The group only needs to be created. It is not kept in a field because it links the
            // two buttons when it is built.
            new guiButtonGroup(new AbstractButton[] { d_createBtn, d_removeBtn });

            // add items
            row = 0;
            GridBagUtil.add(this, ts, 0, ++row, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_createBtn, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_removeBtn, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        }

        /**
         * Updates the visibility of this panel as well as its options based on
         * the input type. The panel is hidden for manual, deadband and derived
         * input.
         * 
         * @param input
         *            input type this is.
         */
        public void setInput(int input) {
            // Hidden for manual (3), deadband (2) and derived (4) input. Shown only for time (0)
            // and detector (1).
            setVisible(!(input == 3 || input == 2 || input == 4));
            if (isVisible()) {
                // time or detector input
                d_createBtn.setVisible(input == 0 || input == 1);
                d_removeBtn.setVisible(d_createBtn.isVisible());
            }
        }

        /**
         * Adds a listener to the action panel. It'll get run in the event that
         * some action was taken.
         * 
         * @param list
         *            listener to add.
         */
        public void addListener(ActionListener list) {
            d_createBtn.addActionListener(list);
            d_removeBtn.addActionListener(list);
        }

        /**
         * Sets up the text for this GUI element from the sink type.
         * 
         * @param sinkType
         *            type of control representing the event
         */
        private void setSinkType(ControlDesc.SinkType sinkType) {
            d_createBtn.setText(sinkType.strings.activate);
            d_removeBtn.setText(sinkType.strings.deactivate);
        }

        /**
         * Sets the current action to do in the event of some sort of deadband
         * or detector signal.
         * 
         * @param action
         *            action to set: 0 to activate, 1 to deactivate
         */
        public void setValue(int action) {
            // Any value other than 0 or 1 leaves the current selection as it is.
            switch (action) {
                case 0:
                    d_createBtn.setSelected(true);
                    break;
                case 1:
                    d_removeBtn.setSelected(true);
                    break;
            }
        }

        /**
         * Gets the current action stored in this panel.
         * 
         * @return 0 to activate, 1 to deactivate, or -1 if nothing is
         *         selected.
         */
        public int getValue() {
            if (d_createBtn.isSelected()) {
                return 0;
            } else {
                if (d_removeBtn.isSelected()) {
                    return 1;
                }
            }
            // Gives -1 only if neither button is selected.
            return -1;
        }
    }

    // ****************************************************************************************************
    // INPUTPNL
    // ****************************************************************************************************
    /**
     * The {@link InputPnl} determines if the function is triggered by time, a
     * detector, a deadband or manually.
     */
    private static class InputPnl extends guiPanel {
        private static final long serialVersionUID = -6224895310993658138L;

        // radio buttons for the switch
        private final guiRadioButton d_timeBtn;
        private final guiRadioButton d_detectorBtn;
        private final guiRadioButton d_deadbandBtn;
        private final guiRadioButton d_customBtn;

        /**
         * Creates a new {@link InputPnl}.
         */
        public InputPnl() {
            super(new GridBagLayout());
            d_timeBtn = new guiRadioButton(Intl.intl("Time"));
            d_detectorBtn = new guiRadioButton(Intl.intl("Detector"));
            d_deadbandBtn = new guiRadioButton(Intl.intl("Deadband Control (e.g. Thermostat)"));
            d_customBtn = new guiRadioButton(Intl.intl("Manual"));

            // setup the group
            TitleSeparator ts = new TitleSeparator(Intl.intl("Input Type"));
            new guiButtonGroup(new AbstractButton[] { d_timeBtn, d_detectorBtn, d_deadbandBtn, d_customBtn });
            d_timeBtn.setSelected(true);

            // build the GUI
            int row = 0;
            GridBagUtil.add(this, ts, 0, ++row, 2, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_timeBtn, 0, ++row, 2, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_detectorBtn, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_deadbandBtn, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_customBtn, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        }

        /**
         * Adds a listener to all the buttons. This listener will be triggered
         * if any 1 of the buttons is clicked.
         * 
         * @param list
         *            list to add
         */
        public void addListener(ActionListener list) {
            d_timeBtn.addActionListener(list);
            d_detectorBtn.addActionListener(list);
            d_deadbandBtn.addActionListener(list);
            d_customBtn.addActionListener(list);
        }

        /**
         * Sets this panel's selected value. Derived input (4) hides the panel.
         * 
         * @param value
         *            the value to change this to
         */
        public void setValue(int value) {
            // automatically set this to visible
            setVisible(true);

            switch (value) {
                case 0:
                    d_timeBtn.setSelected(true);
                    break;
                case 1:
                    d_detectorBtn.setSelected(true);
                    break;
                case 2:
                    d_deadbandBtn.setSelected(true);
                    break;
                case 4:
                    // Derived input keeps the previous button selection and only hides the panel,
                    // because getValue reports 4 for a hidden panel.
                    setVisible(false);
                    break;
                // custom and invalid types are displayed as custom
                default:
                    d_customBtn.setSelected(true);
                    break;
            }
        }

        /**
         * Gets the selected value.
         * 
         * @return the input type that was selected: 0 time, 1 detector,
         *         2 deadband, 3 manual, or 4 if the panel is hidden.
         */
        public int getValue() {
            // a hidden panel means derived input
            if (!isVisible()) {
                // Visibility is checked first, so derived input gives 4 whatever button is still
                // selected.
                return 4;
            }
            if (d_timeBtn.isSelected()) {
                return 0;
            }
            if (d_detectorBtn.isSelected()) {
                return 1;
            }
            if (d_deadbandBtn.isSelected()) {
                return 2;
            }
            return 3;
        }

        /**
         * This method enables or disables various buttons based on the inputs
         * to the program.
         * 
         * @param inputEnabled
         *            determines if the whole panel is enabled
         * @param enableDetector
         *            enables the detector button if enabled
         * @param enableDB
         *            enables the deadband button if enabled
         */
        public void updateAvailableOptions(boolean inputEnabled, boolean enableDetector, boolean enableDB) {
            // Both a reason flag and the panel's enabled state are needed. A disabled panel
            // disables both buttons and shows no tooltips.
            d_detectorBtn.setEnabled(enableDetector && inputEnabled);
            d_deadbandBtn.setEnabled(enableDB && inputEnabled);

            // ADDITIONAL MEASURES, SET TOOLTIP TEXT
            d_detectorBtn.setToolTipText(null);
            d_deadbandBtn.setToolTipText(null);

            if (inputEnabled) {
                // the detector requires a detector (duh)
                if (!enableDetector) {
                    d_detectorBtn.setToolTipText(Intl.intl("No detectors or triggering devices are" + " currently in the model."));
                }
                if (!enableDB) {
                    d_deadbandBtn.setToolTipText(Intl.intl("No device input for a deadband is currently" + " in model."));
                }
            }
        }

    }

    // ****************************************************************************************************
    // HELPER FUNCTIONS
    // ****************************************************************************************************
    //
    /**
     * Determines if there are any logic pins available to use as detector
     * input.
     * 
     * @return true if we can have a valid detector-event, false if we can't.
     */
    public boolean isDetectorTypeValid() {
        return !d_parent.getLogicPins().isEmpty();
    }

    /**
     * Determines if there are any numeric source pins available to use as
     * deadband input.
     * 
     * @return true if we can have a valid deadband-event, false if we can't.
     */
    public boolean isDeadbandTypeValid() {
        return d_parent.getDblSrcPins().size() > 0;
    }

    /**
     * Invalidates the cached map of controls as sinks so that it gets rebuilt
     * on the next request.
     */
    public void invalidateControlsAsSinksList() {
        // The map is rebuilt from the mediator the next time getCBSinks is called, so call this
        // after the model's controls change.
        d_controlSinks = null;
    }

    /**
     * Gets the map of controls as valid source objects.
     * 
     * @return map of source to the helper version
     */
    public Map<AControl, Util.ControlBridgeAsSinkHelper> getCBSinks() {
        if (d_controlSinks != null) {
            return d_controlSinks;
        }
        d_controlSinks = Util.getValidControlsAsSinks(EltaBex.getApp().getMediator());
        return d_controlSinks;
    }
}
