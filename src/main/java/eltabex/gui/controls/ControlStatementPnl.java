/*
 * Edits one control statement for a signal input pin and turns it back into the output pin that
 * should drive that input. A ControlDesc holds the choices, and a read-only HTML view shows them
 * as a sentence with links. Clicking a link opens a popup that writes the new value into the
 * description and then calls changed(). There are two other input modes: a text area of hand-typed
 * FDS records, and a ramp panel. load(inPin) fills the description and both editors from the pin's
 * current source. save() asks the description first, then the ramp panel, then parses the typed
 * records. The sink list and the list of typed control names are cached between calls.
 */
package eltabex.gui.controls;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.AControl;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.ManualCtrl;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILogicInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.Util;
import eltabex.io.fds.DefaultFieldRenderer;
import eltabex.io.fds.FDSGrammar;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.FDSWarningReport;
import eltabex.io.fds.v6.parsers.FDS6Parser;
import eltabex.io.fds.v6.renderers.FDS6Renderer;
import eltabex.io.fds.v7.FDS7Const;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.io.StringPrintWriter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

public class ControlStatementPnl extends guiPanel {
    
    static final long serialVersionUID = 1L;
    /**
     * Owning panel; it supplies control-bridge sinks and the parent editor's source pins, and it
     * is told when a sink choice changes the sink type.
     */
    private final LogicControlPnl d_ctrlPnl;
    /**
     * Local modified flag, ORed with the superclass flag in isModified.
     */
    private boolean d_modified = false;
    /**
     * Shows the HTML from ControlDesc.formatMessage; hyperlinkSelected handles its link clicks.
     */
    private final JEditorPane d_editor;
    /**
     * Holds typed FDS records; every insert or remove runs d_customListener.
     */
    private final JTextArea d_customEditor;
    /**
     * Kept in a field so load can detach it while it replaces the text without triggering name
     * resets.
     */
    private final DocumentListener d_customListener;
    private final JScrollPane d_customSP;
    /**
     * Shown only for input mode 4 (custom ramp); see setData.
     */
    private final RampActivationPanel d_rampPnl;
    /**
     * Shown only for input mode 3 (typed FDS records); holds the checkbox, the label and the text
     * area.
     */
    private final guiPanel d_customPnl;
    /**
     * Selected: the typed records are parsed into model objects with FDS6Parser. Cleared: the text
     * is kept verbatim in a ManualCtrl.
     */
    private final guiCheckBox d_linkWithModelCB;
    /**
     * Single store for every choice in the statement; the popups, updateMessage and save all read
     * and write it.
     */
    private final ControlDesc d_desc;
    
    /**
     * Sets the wording of the message and of the ramp panel; replaced through setSinkType.
     */
    private ControlDesc.SinkType d_sinkType = ControlDesc.SinkType.ACTIVATE;
    /**
     * Both filters are assigned only by loadSelfReferenceFilter, so load must run before the sink
     * or detector popups are opened.
     */
    private Predicate<ISignalSink> d_selfReferenceSinkFilter;
    private Predicate<ILogicOutPin> d_selfReferenceSourcePinFilter;
    /**
     * A single callback, run by changed() after each edit; addOnSourceSelectUpdater replaces it.
     */
    private Runnable d_onSourceUpdateAction = () -> {}; // do nothing
    
    public ControlStatementPnl(LogicControlPnl ctrlPnl, boolean displaySinks) {
        super(new GridBagLayout());
        d_ctrlPnl = ctrlPnl;
        d_desc = new ControlDesc(true, displaySinks);
        
        // The HTML content type lets formatMessage's anchors render as clickable links.
        d_editor = new JEditorPane("text/html", "");
        d_editor.addHyperlinkListener((e) -> hyperlinkSelected(e));
        d_editor.setEditable(false);
        JScrollPane sp = new JScrollPane(d_editor);
        d_linkWithModelCB = new guiCheckBox(
                "<html>"+Intl.intl("Synchronize entered controls with model<br>"
                + "(EltaBex may slightly alter the controls).")+"</html>");
        d_customPnl = new guiPanel(new GridBagLayout());
        guiLabel customLbl = new guiLabel(Intl.intl("Enter FDS CTRL Records:"));
        d_customEditor = new JTextArea();
        d_customEditor.setEditable(true);
        d_customEditor.setFont(d_editor.getFont());
        d_customSP = new JScrollPane(d_customEditor);
        GridBagUtil.add(d_customPnl, d_linkWithModelCB, 0, 0, 1, 1, 0, 0, 0, 0,
                GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        GridBagUtil.add(d_customPnl, customLbl, 0, 1, 1, 1, 6,
                0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(d_customPnl, d_customSP, 0, 2, 1, 1, 6, 0,
                6, 0, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.CENTER);
        d_rampPnl = new RampActivationPanel();
        // Rows: typed-record panel (weighty 0.75), message view (0.25), ramp panel (0.75); setData
        // hides the panels its mode does not use.
        GridBagUtil.add(this, d_customPnl, 0, 0, 1, 1, 0, 0, 0, 0,
                GridBagConstraints.BOTH, 1, 0.75, GridBagConstraints.CENTER);
        GridBagUtil.add(this, sp, 0, 1, 1, 1, 0, 0, 0, 0,
                GridBagConstraints.BOTH, 1, 0.25, GridBagConstraints.CENTER);
        GridBagUtil.add(this, d_rampPnl, 0, 2, 1, 1, 6, 0,
                0, 0, GridBagConstraints.BOTH, 1, 0.75, GridBagConstraints.CENTER);
        sp.setPreferredSize(new Dimension(350, 150));
        d_customSP.setPreferredSize(new Dimension(350, 150));
        d_rampPnl.setPreferredSize(new Dimension(350, 250));
        
        d_customListener = new DocumentListener() {
            
            // Only attribute changes arrive here; text edits in the plain text area come through
            // insert and remove.
            @Override
            public void changedUpdate(DocumentEvent e) {
                // shouldn't be used;
            }
            
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }
            
            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }
            
            // Drops the name cache and reparses. A selected name that no longer appears is
            // cleared, then the alphabetically first name is picked if any exist. Example: the
            // text yields ["A","b"] and "c" was selected; "c" is cleared and "A" is chosen. The
            // outer changed() may run up to three times per keystroke.
            private void changed() {
                d_customCtrlNames = null;
                List<String> names = getCustomCtrlNames();
                if(d_desc.d_customCtrlName != null) {
                    // The list is sorted case-insensitively, so the search must use the same
                    // comparator; a match ignores case.
                    int search = theUtil.binarySearch(names, d_desc.d_customCtrlName, newNameComparator());
                    if(search < 0) {
                        d_desc.setCustomCtrlName(null);
                        ControlStatementPnl.this.changed();
                    }
                }
                if(d_desc.d_customCtrlName == null && names.size() > 0) {
                    d_desc.setCustomCtrlName(names.iterator().next());
                    ControlStatementPnl.this.changed();
                }
                ControlStatementPnl.this.changed();
            }
        };
        d_customEditor.getDocument().addDocumentListener(d_customListener);
    }
    
    public ControlDesc getDescription() {
        return d_desc;
    }
    
    /**
     * Same ordering as the TreeSet in getCustomCtrlNames, which keeps binarySearch on that list
     * valid.
     */
    private static Comparator<String> newNameComparator() {
        return (o1, o2) -> o1.compareToIgnoreCase(o2);
    }
    
    /**
     * Accepts CTRL, RAMP and TABL records, and DEVC records only when QUANTITY is exactly "TIME".
     */
    private static boolean isValidCustomRec(FDSRecord rec) {
        return rec.getType().equals("CTRL") || rec.getType().equals("RAMP") ||
                rec.getType().equals("TABL") || (rec.getType().equals("DEVC") &&
                "TIME".equals(rec.getString("QUANTITY")));
    }
    
    /**
     * Copies every warning into a two-column report headed Line and Warning, sorted descending,
     * and shows it in a modal dialog.
     */
    private void showSimplifiedWarnings(FDSWarningReport fullReport) {
        WarningReport<FDSParseWarning> simpleWarnings = new WarningReport<FDSParseWarning>(FDSParseWarning.class,
                new int[] {2, 0}, new String[] {Intl.intl("Line"), Intl.intl("Warning")}, WarningReport.SORT_DESCENDING);
        for(FDSParseWarning warning : fullReport.getWarnings())
            simpleWarnings.addWarning(warning);
        WarningDlg dlg = WarningDlg.create(this, Intl.intl("FDS Warnings"),
                Intl.intl("The following table lists some problems reading " +
                "the FDS controls."), simpleWarnings);
        dlg.doModal();
    }
    
    /**
     * Returns null outside mode 3, with no selected name, on a rejected record type, on an
     * unresolved CTRL, or on any exception. Dialogs appear only when showWarn is true.
     */
    private IOutPin parseManualControl(boolean showWarn) {
        // input type 3: manually entered FDS records
        if(d_desc.d_input != ControlDesc.INPUT_MANUAL)
            return null;
        if(d_desc.d_customCtrlName == null) {
            if(showWarn) {
                JOptionPane.showMessageDialog(this, Intl.intl("At least one CTRL record with " +
                        "a valid ID must be specified."),
                        Intl.intl("No CTRL Found"), JOptionPane.ERROR_MESSAGE);
            }
            return null;
        }
        // Unsynchronized mode skips all parsing; the raw text and name become a ManualCtrl, and
        // its first output pin is returned.
        if(!d_linkWithModelCB.isSelected()) {
            ManualCtrl ctrl = new ManualCtrl(d_customEditor.getText(), d_desc.d_customCtrlName);
            return ctrl.getOutputPins().get(0);
        }
        // Parse warnings are shown, but they do not stop the build.
        FDSWarningReport warnings = new FDSWarningReport();
        try {
            List<FDSParseRecord> recs = getCustomRecords(warnings);
            if(showWarn && !warnings.isEmpty())
                showSimplifiedWarnings(warnings);
            // One record of an unaccepted type rejects the whole text.
            for(FDSParseRecord rec : recs) {
                if(!isValidCustomRec(rec)) {
                    if(showWarn) {
                        JOptionPane.showMessageDialog(this, Intl.intl("Only enter records of type CTRL and RAMP.  You may additionally specify\n" + 
                                "DEVC records if the QUANTITY is \"TIME\"."),
                                Intl.intl("Invalid Custom Records"), JOptionPane.ERROR_MESSAGE);
                    }
                    return null;
                }
            }
            FDS6Parser parser = new FDS6Parser();
            // Parsed objects land in this fresh PyroMod, not in the mediator's model.
            PyroMod temp = new PyroMod();
            FDSParseResult result = parser.parseRecords(recs,
                    temp, EltaBex.getApp().getMediator());
            if(showWarn && !result.warningReport.isEmpty())
                showSimplifiedWarnings(result.warningReport);
            ControlBridge ctrlFound = null;
            for(ControlBridge ctrl : theUtil.filter(result.extractedObjs, ControlBridge.class)) {
                // Exact-case match, unlike the case-insensitive name list, so "a" selected against
                // a CTRL named "A" ends up reported as invalid.
                if(ctrl.getName().equals(d_desc.d_customCtrlName)) {
                    ctrlFound = ctrl;
                    break;
                }
            }
            // A bridge with no incoming connection means the CTRL resolved but has nothing driving
            // it.
            if(ctrlFound == null || ctrlFound.getInputPin().getConnections().isEmpty()) {
                if(showWarn) {
                    JOptionPane.showMessageDialog(this, String.format(
                            Intl.intl("The specified CTRL, \"%s\", is " +
                                    "invalid."), d_desc.d_customCtrlName), Intl.intl("Specified CTRL Invalid"),
                            JOptionPane.ERROR_MESSAGE);
                }
                return null;
            }
            // Returns the out pin that feeds the bridge, not the bridge itself; with several
            // connections the iteration order decides.
            return ctrlFound.getInputPin().getConnections().iterator().next();
        }
        catch(Exception e) {
            if(showWarn)
                JOptionPane.showMessageDialog(this, e.getMessage(), Intl.intl("FDS Format Error"),
                        JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }
    
    
    /**
     * Checks run in order: superclass, description, then, in mode 3, a full parse. The first
     * failure stops the chain.
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if(!super.validateData(showWarn, allowModify))
            return false;
        if(!d_desc.validateData(this, d_sinkType, showWarn, allowModify))
            return false;
        if(d_desc.d_input == ControlDesc.INPUT_MANUAL) {
            IOutPin pin = parseManualControl(showWarn);
            return pin != null;
        }
        return true;
    }

    public void setSinkType(ControlDesc.SinkType sinkType) {
        d_sinkType = sinkType;
        d_rampPnl.setSinkType(sinkType);
    }
    
    /**
     * Keeps the sink being edited out of the sink choices. If that sink is also a source, its
     * first output pin is kept out of the detector choices, so the statement cannot list its own
     * object.
     */
    private void loadSelfReferenceFilter(ISignalSink currBridge) {
        d_selfReferenceSinkFilter = (compObj) -> {
            return !compObj.isEquiv(currBridge);
        };
        if(!(currBridge instanceof ISignalSource)) {
            d_selfReferenceSourcePinFilter = Predicates.alwaysTrue();
        } else {
            d_selfReferenceSourcePinFilter = (compPin) -> {
                return compPin != ((ISignalSource)currBridge).getOutputPins().iterator().next();
            };
        }
    }
    
    /**
     * Order matters: the filters and description come first, then the ramp panel in custom mode,
     * then the typed-record editor.
     */
    public void load(IInPin inPin) {
        loadSelfReferenceFilter(inPin.getAttachedSink());
        d_desc.load(inPin);
        // In custom mode the pin must have exactly one connection, from a CustomCtrl with one
        // input connection; assertions check this only when enabled.
        if(d_desc.d_input == ControlDesc.INPUT_CUSTOM) {
            assert inPin.getConnections().size() == 1;
            ISignalSource src = inPin.getConnectedSources().iterator().next();
            assert src instanceof CustomCtrl;
            CustomCtrl ctrl = (CustomCtrl)src;
            assert ctrl.getInputPin().getConnections().size() == 1;
            d_rampPnl.load(ctrl, false);
        }
        // With exactly one source, the typed-record editor is filled from it; with zero or
        // several, it is cleared.
        if(inPin.getConnections().size() == 1) {
            ISignalSource src = inPin.getConnectedSources().iterator().next();
            if(src instanceof ManualCtrl) {
                d_linkWithModelCB.setSelected(false);
                ManualCtrl ctrl = (ManualCtrl)src;
                d_desc.setCustomCtrlName(ctrl.getName());
                // Detached so the listener cannot replace or clear the name just set from the
                // ManualCtrl.
                d_customEditor.getDocument().removeDocumentListener(d_customListener);
                d_customEditor.setText(ctrl.getFDSText());
                d_customEditor.getDocument().addDocumentListener(d_customListener);
            }
            else {
                d_linkWithModelCB.setSelected(true);
                // Renders the attached sink to FDS records, then writes out only accepted record
                // types from objects not in the ignore set.
                FDS6Renderer rend = new FDS6Renderer(EltaBex.getApp().getMediator(),
                        EltaBex.getApp().getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT);
                FDSRecordCollector collector = new FDSRecordCollector(rend.getProps());
                rend.renderObjects(collector, Collections.singletonList(inPin.getAttachedSink()),
                        Collections.emptyMap());
                StringPrintWriter writer = new StringPrintWriter();
                Set<IPyroObject> invalidRenders = Util.getManualControlIgnoreRecs(inPin.getAttachedSink());
                for(Map.Entry<IPyroObject, List<FDSRenderRecord>> recordMap : collector.getRecordMap().entrySet()) {
                    if(invalidRenders.contains(recordMap.getKey()))
                        continue;
                    for(FDSRenderRecord rec : recordMap.getValue()) {
                        if(isValidCustomRec(rec))
                            rec.renderRecord(writer, rend.getProps(), DefaultFieldRenderer.INSTANCE);
                    }
                }
                final String rendered = writer.toString();
                // The listener is still attached here and may pick a name; the explicit name set
                // afterward overrides it.
                d_customEditor.setText(rendered);
                // A source without a name leaves no selection.
                String name = src instanceof INamed ? ((INamed)src).getName() : null;
                d_desc.setCustomCtrlName(name);
            }
        }
        else {
            d_linkWithModelCB.setSelected(false);
            d_customEditor.setText("");
            d_desc.setCustomCtrlName(null);
        }
    }
    
    /**
     * A non-null pin from the description wins; otherwise the mode picks the ramp panel or a
     * silent parse of the typed records.
     */
    public IOutPin save() {
        IOutPin opin = d_desc.save();
        if(opin != null)
            return opin;
        else if(d_desc.d_input == ControlDesc.INPUT_CUSTOM)
            return d_rampPnl.save();
        else if(d_desc.d_input == ControlDesc.INPUT_MANUAL)
            return parseManualControl(false);
        return null;
    }
    
    /**
     * Refreshes the message before the external callback runs, then marks the panel modified.
     */
    private void changed() {
        updateMessage();
        d_onSourceUpdateAction.run();
        setModified(true);
    }

    /**
     * Input codes: 3 is typed FDS records, 4 is a custom ramp; each shows only its own panel.
     */
    public void setData(int action, int input, boolean latch) {
        d_desc.setData(action, input, latch);
        // 3: manually entered FDS records, 4: custom ramp
        d_customPnl.setVisible(input == 3);
        d_rampPnl.setVisible(input == 4);
        changed();
        updateMessage();
    }
    
    @Override
    public boolean isModified() {
        return super.isModified() || d_modified;
    }
    
    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
        super.setModified(modified);
    }
    
    /**
     * In mode 3 with no usable control names the view is disabled, which also makes its links
     * unusable.
     */
    private void updateMessage() {
        String msg = d_desc.formatMessage(d_sinkType);
        d_editor.setText(msg);
        d_editor.setEnabled(d_desc.d_input != ControlDesc.INPUT_MANUAL || !getCustomCtrlNames().isEmpty());
    }

    /**
     * The link's description is its ID. The popup is placed on screen just below the start of the
     * clicked link. Only ACTIVATED events act, and unknown IDs are ignored.
     */
    private void hyperlinkSelected(HyperlinkEvent evt) {
        if(!isEnabled())
            return; // shouldn't be able to get here anyways since the html
            // is disabled when the JEditorPane is. It's just worth putting a check anyway.
        String id = evt.getDescription();
        Rectangle caretLoc = null;
        // Events without a source element carry no offset to place the popup, so they are dropped.
        if(evt.getSourceElement() == null)
            return;
        try {
            caretLoc = d_editor.modelToView(evt.getSourceElement().getStartOffset());
        }
        catch(BadLocationException e) {/* do nothing*/}
        if(evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            Point loc = new Point(d_editor.getLocationOnScreen());
            loc.x += caretLoc.x;
            loc.y += caretLoc.y + caretLoc.height;
            if(id.equals("LOGIC"))
                selectLogic(loc);
            else if(id.equals("ACTIVATE"))
                selectActivate(loc);
            else if(id.equals("N"))
                selectN(loc);
            else if(id.equals("T"))
                selectT(loc);
            else if(id.equals("DBLOWERV"))
                selectDBBound(loc, true);
            else if(id.equals("DBUPPERV"))
                selectDBBound(loc, false);
            else if(id.equals("DBLOWERL"))
                selectDBLogic(loc, true);
            else if(id.equals("DBUPPERL"))
                selectDBLogic(loc, false);
            else if(id.equals("DETSOURCES"))
                selectDetectorSources(loc);
            else if(id.equals("MSRSOURCES"))
                selectMeasurerSource(loc);
            else if(id.equals("SINKS")) 
                selectSinks(loc);
            else if(id.equals("DELAY"))
                selectDelay(loc);
            else if(id.equals("CUSTOMINPUT"))
                selectCustomInput(loc);
        }
    }
    
    /**
     * Removes the edited sink and orders the rest by name ignoring case, with the order kept in a
     * LinkedHashSet.
     */
    private Set<ISignalSink> getFilteredSinks() {
        return getSinks().stream().filter(d_selfReferenceSinkFilter).sorted(
                        (ISignalSink p1, ISignalSink p2) -> ControlDesc.getName(p1).compareToIgnoreCase(
                                ControlDesc.getName(p2))).collect(Collectors.toCollection(LinkedHashSet::new));
    }
    
    /**
     * Built once on first use and then reused; nothing in this class resets it.
     */
    private Set<ISignalSink> d_sinks = null;
    private Set<ISignalSink> getSinks() {
        if(d_sinks != null)
            return d_sinks;
        beginWaitCursor();
        PyroMod domain = EltaBex.getApp().getMediator();
        Map<AControl, eltabex.domain.controls.Util.ControlBridgeAsSinkHelper> cbSinks = d_ctrlPnl.getCBSinks();
        // Ties in name are broken by identity hash, so two distinct sinks both named "Door" are
        // both kept.
        d_sinks = new TreeSet<>((o1, o2) -> {
            int compare = ControlDesc.getName(o1).compareToIgnoreCase(ControlDesc.getName(o2));
            if(compare != 0)
                return compare;
            return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
        });
        // Controls count only as ControlBridge, and then the matching helper from getCBSinks is
        // added in place of the bridge. HVAC objects are skipped. Any other sink qualifies only
        // with a logic input pin.
        for(ISignalSink sink : Hierarchy.flatten(domain.getMembers(), ISignalSink.class)) {
            if(sink instanceof IControl) {
                if(!(sink instanceof ControlBridge))
                    continue;
                for(eltabex.domain.controls.Util.ControlBridgeAsSinkHelper cbHelper : cbSinks.values()) {
                    if(cbHelper.end == sink) {
                        d_sinks.add(cbHelper);
                        break;
                    }
                }
                continue;
            }
            if(sink instanceof IHvacObject)
                continue;
            if(sink.getInputPin() instanceof ILogicInPin)
                d_sinks.add(sink);
        }
        endWaitCursor();
        return d_sinks;
    }
    
    /**
     * Does nothing while d_dstObjNames is set or no sink is left after filtering. On commit the
     * derived sink type is pushed to the owning panel before changed() runs.
     */
    private void selectSinks(Point loc) {
        if(d_desc.d_dstObjNames != null)
            return;
        Set<ISignalSink> sinks = getFilteredSinks();
        if(sinks.isEmpty())
            return;
        ControlPnlUtil.MultiSelectHelperWindow<ISignalSink> wnd = createHelperWindow(ControlPnlUtil.MultiSelectHelperWindow.class);
        wnd.initAllObjs(sinks);
        wnd.init(loc, d_desc.d_dstObjs, (val) -> {
            ControlDesc.SinkType sinkType = ControlDesc.getSinkType(val);
            d_desc.setSinks(val);
            d_ctrlPnl.setSinkType(sinkType);
            changed();
        });
    }

    /**
     * Same pattern as getFilteredSinks: drop the self pin, sort by name ignoring case, keep the
     * order.
     */
    private Set<ILogicOutPin> getFilteredLogicSourcePins() {
        return getLogicSourcePins().stream().filter(d_selfReferenceSourcePinFilter).sorted(
                (ILogicOutPin p1, ILogicOutPin p2) -> ControlDesc.getName(p1).compareToIgnoreCase
                    (ControlDesc.getName(p2))).collect(Collectors.toCollection(LinkedHashSet :: new));
    }
    
    /**
     * Fetched from the parent editor on each call; not cached.
     */
    private Set<ILogicOutPin> getLogicSourcePins() {
        return d_ctrlPnl.getParentEditor().getLogicPins();
    }
    
    /**
     * Multi-select popup seeded with the current detector sources; on commit it replaces them.
     */
    private void selectDetectorSources(Point loc) {
        Set<ILogicOutPin> logicPins = getFilteredLogicSourcePins();
        if(logicPins.isEmpty())
            return;
        ControlPnlUtil.MultiSelectHelperWindow<ILogicOutPin> wnd = createHelperWindow(ControlPnlUtil.MultiSelectHelperWindow.class);
        wnd.initAllObjs(logicPins);
        wnd.init(loc, d_desc.d_srcDetectors, (val) -> {
            d_desc.setSources(val);
            changed();
        });
    }
    
    /**
     * Rebuilt on each call, sorted by name ignoring case.
     */
    private SortCache<IDoubleOutPin> getDblSrcPins() {
        return new SortCache<IDoubleOutPin>(d_ctrlPnl.getParentEditor().getDblSrcPins(),
                (o1, o2) -> ControlDesc.getName(o1).compareToIgnoreCase(ControlDesc.getName(o2)));
    }
    
    /**
     * List values are indices into the sorted pins. Example: with three pins and the current one
     * second, iniSel is 1. A negative index selects no measurer.
     */
    private void selectMeasurerSource(Point loc) {
        SortCache<IDoubleOutPin> msrPins = getDblSrcPins();
        if(msrPins.size() == 0)
            return;
        ControlPnlUtil.ListHelperWindow wnd = newListHelperWindow();
        int[] vals = new int[msrPins.size()];
        for(int m = 0; m < vals.length; m++) vals[m] = m;
        String[] names = new String[msrPins.size()];
        for(int m = 0; m < names.length; m++) names[m] = ControlDesc.getName(msrPins.get(m));
        int iniSel = (d_desc.d_srcMeasurer == null ? -1 : msrPins.indexOf(d_desc.d_srcMeasurer));
        wnd.init(loc, true, iniSel, vals, names, (ix) -> {
            IDoubleOutPin newPin = (ix >= 0 ? msrPins.get(ix) : null);
            d_desc.setSourceMeasurer(newPin);
            changed();
        });
    }
    
    /**
     * Parses the whole text with the FDS7 record specs and collects warnings; a syntax error
     * throws FDSParseException.
     */
    private List<FDSParseRecord> getCustomRecords(FDSWarningReport warnings) throws FDSParseException {
        return FDSGrammar.parse(d_customEditor.getText(), null, warnings,
                FDS7Const.getRecordSpecs(), "TAIL");
    }

    /**
     * Names that can be selected: IDs of CTRL records and TIME DEVC records that no CTRL lists in
     * INPUT_ID. Example: CTRL A with INPUT_ID B, plus DEVC B → ["A"].
     */
    private List<String> d_customCtrlNames = null;
    private List<String> getCustomCtrlNames() {
        if(d_customCtrlNames != null)
            return d_customCtrlNames;
        // Duplicates differing only in case collapse to one entry, while the referenced check
        // below is case-sensitive.
        Set<String> names = new TreeSet<>((o1, o2) -> o1.compareToIgnoreCase(o2));
        try {
            FDSWarningReport warnings = new FDSWarningReport();
            List<String> allNames = new ArrayList<>();
            Set<String> refedNames = new HashSet<>();
            List<FDSParseRecord> records = getCustomRecords(warnings);
            for(FDSParseRecord rec : records) {
                if(rec.getType().equals("CTRL")) {
                    String id = rec.getString("ID");
                    if(id != null)
                        allNames.add(id);
                    List<String> inputids = rec.getList("INPUT_ID", true);
                    if(inputids != null)
                        refedNames.addAll(inputids);
                }
                else if(rec.getType().equals("DEVC") &&
                        ("TIME".equals(rec.getString("QUANTITY")))) {
                    String id = rec.getString("ID");
                    if(id != null)
                        allNames.add(id);
                }
            }
            for(String name : allNames) {
                if(!refedNames.contains(name))
                    names.add(name);
            }
        }
        catch(Exception e) {
            // A parse failure yields an empty list and leaves the cache unset, so the next call
            // parses again.
            return Collections.emptyList();
        }
        d_customCtrlNames = new ArrayList<>(names);
        return d_customCtrlNames; 
    }

    /**
     * Values are indices into the names. The current name is preselected only on an exact-case
     * match, and -1 clears the selection.
     */
    private void selectCustomInput(Point loc) {
        List<String> ctrlNames = getCustomCtrlNames();
        String[] names = ctrlNames.toArray(new String[ctrlNames.size()]);
        int[] vals = new int[ctrlNames.size()];
        int iniSel = -1;
        for(int m = 0; m < names.length; m++) {
            vals[m] = m;
            if(names[m].equals(d_desc.d_customCtrlName))
                iniSel = m;
        }
        ControlPnlUtil.ListHelperWindow wnd = newListHelperWindow();
        wnd.init(loc, true, iniSel, vals, names, (val) -> {
            if(val == -1)
                d_desc.setCustomCtrlName(null);
            else
                d_desc.setCustomCtrlName(names[val]);
            changed();
        });
    }
    
    /**
     * Seeds the field with the current delay, limited by UnitDoubleVR.above(0 s, true) and shown
     * in the time unit source.
     */
    private void selectDelay(Point loc) {
        ControlPnlUtil.ValueFieldHelperWindow<UnitDouble> wnd = newVFHelperWindow();
        ValueField<UnitDouble> fld = ValueFields.udFld(d_desc.d_delay, UnitDoubleVR.above(0, SI.SECOND, true),
                UnitSystem.getSource(UnitSystem.TIME));
        wnd.init(loc, fld, (val) -> {
            d_desc.setDelay(val);
            changed();
        });
    }
    
    /**
     * Values 1 and 0 map to the sink type's on and off wording. Only d_dbUpper is stored, so the
     * lower and upper logic are always opposite: with d_dbUpper true, upper starts at 1 and lower
     * at 0.
     */
    private void selectDBLogic(Point loc, boolean lower) {
        ControlPnlUtil.ListHelperWindow wnd = newListHelperWindow();
        String[] names = new String[]{d_sinkType.strings.on, d_sinkType.strings.off};
        int[] vals = new int[]{1, 0};
        boolean iniVal = lower ? !d_desc.d_dbUpper : d_desc.d_dbUpper;
        int iniSel = iniVal ? 1 : 0;
        wnd.init(loc, false, iniSel, vals, names, (val) -> {
            boolean newval = val == 1;
            d_desc.setDBLogic(newval, lower);
            changed();
        });
    }
    
    /**
     * Index 0 of d_dbRange is the lower bound and index 1 the upper; units follow d_dbRangeType.
     */
    private void selectDBBound(Point loc, boolean lower) {
        ControlPnlUtil.ValueFieldHelperWindow<UnitDouble> wnd = newVFHelperWindow();
        UnitDouble val = lower ? d_desc.d_dbRange[0] : d_desc.d_dbRange[1];
        ValueField<UnitDouble> fld = ValueFields.udFld(val, UnitSystem.getSource(d_desc.d_dbRangeType));
        wnd.init(loc, fld, (setVal) -> {
            d_desc.setDBBound(setVal, lower);
            changed();
        });
    }
    
    /**
     * Codes 0–4 are any, all, at least n, no more than n and exactly n; the current d_logicType is
     * preselected.
     */
    private void selectLogic(Point loc) {
        ControlPnlUtil.ListHelperWindow wnd = newListHelperWindow();
        String[] names = new String[]{Intl.intl("any"), Intl.intl("all"), Intl.intl("at least n"),
                Intl.intl("no more than n"), Intl.intl("exactly n")};
        int[] vals = new int[]{0, 1, 2, 3, 4};
        wnd.init(loc, false, d_desc.d_logicType, vals, names, (val) -> {
            d_desc.setLogicType(val);
            changed();
        });
    }
    
    /**
     * 1 means the sources activate, 0 that they deactivate.
     */
    private void selectActivate(Point loc) {
        ControlPnlUtil.ListHelperWindow wnd = newListHelperWindow();
        String[] names = new String[]{Intl.intl("activate"), Intl.intl("deactivate")};
        int[] vals = new int[]{1, 0};
        wnd.init(loc, false, (d_desc.d_sourceActivates ? 1 : 0), vals, names, (val) -> {
            d_desc.setSourceActivates(val == 1);
            changed();
        });
    }
    
    /**
     * Integer field seeded with d_n and limited by IntVR.above(1, true).
     */
    private void selectN(Point loc) {
        ControlPnlUtil.ValueFieldHelperWindow<Integer> wnd = newVFHelperWindow();
        ValueField<Integer> fld = ValueFields.intFld(Integer.valueOf(d_desc.d_n), IntVR.above(1, true));
        wnd.init(loc, fld, (val) -> {
            d_desc.setN(val);
            changed();
        });
    }

    /**
     * A null T is allowed and shown as ControlDesc.TBEGIN; the 0 s seed only fixes the unit type
     * before d_t replaces it.
     */
    private void selectT(Point loc) {
        ControlPnlUtil.ValueFieldHelperWindow<UnitDouble> wnd = newVFHelperWindow();
        ValueField<UnitDouble> fld = ValueFields.udFld(new UnitDouble(0, SI.SECOND),
                UnitSystem.getSource(UnitSystem.TIME));
        fld.setNullAllowed(true);
        ValueFields.getFormat(fld).alias(null, new String[] {ControlDesc.TBEGIN});
        fld.setValue(d_desc.d_t);
        wnd.init(loc, fld, (val) -> {
            d_desc.setT(val);
            changed();
        });
    }

    private <T> ControlPnlUtil.ValueFieldHelperWindow<T> newVFHelperWindow() {
        return createHelperWindow(ControlPnlUtil.ValueFieldHelperWindow.class);
    }
    
    private ControlPnlUtil.ListHelperWindow newListHelperWindow() {
        return createHelperWindow(ControlPnlUtil.ListHelperWindow.class);
    }

    @SuppressWarnings("unused")
    private ControlPnlUtil.PopupWindow newHelperWindow() {
        return createHelperWindow(ControlPnlUtil.PopupWindow.class);
    }
    
    /**
     * Uses the constructor that matches the enclosing window: Frame, then Window, then none. Any
     * reflection failure returns null.
     */
    @SuppressWarnings("unchecked")
    private <T extends ControlPnlUtil.PopupWindow> T createHelperWindow(Class<T> clazz) {
        Component parent = Utils.findParentWindow(this);
        try {
            if(parent instanceof Frame) {
                Constructor<T> c = clazz.getConstructor(new Class[] {Frame.class});
                return c.newInstance((Frame)parent);
            }
            else if(parent instanceof Window) {
                Constructor<T> c = clazz.getConstructor(new Class[] {Window.class});
                return c.newInstance((Window)parent);
            }
            else {
                Constructor<T> c = clazz.getConstructor();
                return c.newInstance();
            }
        }
        catch(Exception e) {
            return null;
        }
    }
    
    /**
     * Replaces any earlier callback instead of adding another.
     */
    public void addOnSourceSelectUpdater(Runnable r) {
        d_onSourceUpdateAction = r;
    }
}
