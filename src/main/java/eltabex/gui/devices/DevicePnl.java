/*
 * Assembles the property form for one device type from an IDevcEditor plus optional shared
 * sub-panels. Name and geometry are chosen by option flags, while alarm, trip-flag and
 * control-input panels are chosen by whether the type implements IMeasurer, IDetector or
 * ISignalSink. load and save walk the same sub-panels under null checks that mirror their
 * creation, casting the device to the interface that caused each panel to exist. validateData runs
 * the base check, then the collected sub-panels, then the editor, geometry and control checks,
 * stopping at the first failure. The device last passed to load is kept for that validation.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JSeparator;

import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.IDetector;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.gui.IGridBagAdder;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.geom.IGeomEditor;
import eltabex.gui.guiListBuilder;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiPanel;

public class DevicePnl<T extends IDevice> extends guiPanel {
    
    private static final long serialVersionUID = 1967996334902404556L;
    
    /**
     * Bit flags chosen by the caller; OPT_ALL is 3 and enables both the name and geometry panels.
     */
    public static final int OPT_NAME = (1<<0);
    public static final int OPT_GEOM = (1<<1);
    public static final int OPT_ALL = OPT_NAME | OPT_GEOM;
    
    private final PyroMod d_pyMod;
    private final Class<T> d_type;
    private final IDevcEditor<T> d_editor;
    private final NamePnl d_namePnl;
    private final IGeomEditor<? extends IGeom> d_geomEditor;
    private final AlarmInfoPanel d_alarmPanel;
    private final TripFlagsPanel d_tripFlagsPanel;
    private final ControlSelPnl d_eventPanel;
    /**
     * Device from the last load; while null, geometry and control-input validation are skipped.
     */
    private T d_loadedObj;
    
    /**
     * Sub-panels that take part in validation.
     */
    private List<Validateable> d_toValidate = new ArrayList<>();
    
    public DevicePnl(PyroMod pyMod, Class<T> type, IDevcEditor<T> editor, int options) {
        
        d_pyMod = pyMod;
        d_editor = editor;
        d_type = type;
        
        // Populate display members
        d_geomEditor = test(options, OPT_GEOM) ? d_editor.createGeomEditor() : null;
        d_namePnl = test(options, OPT_NAME) ? new NamePnl(pyMod, editor.getDefName()) : null;
        var alarmPnl = IMeasurer.class.isAssignableFrom(type) ? editor.createAlarmPanel() : null;
        d_alarmPanel = alarmPnl;
        d_tripFlagsPanel = IDetector.class.isAssignableFrom(type) ? editor.createTripPanel() : null;
        // The control input panel receives the name panel, which is null when OPT_NAME is not set.
        d_eventPanel = ISignalSink.class.isAssignableFrom(type) ? editor.createCtrlInputPanel(pyMod, d_namePnl) : null;
        
        // Lay out the sub-panels
        guiListBuilder<Object> panels = new guiListBuilder<>();
        panels.add(d_namePnl);
        panels.add(d_eventPanel);
        panels.add(editor.getDataPanel());
        panels.addSeparator();
        panels.add(d_alarmPanel);
        panels.addSeparator();
        panels.add(d_tripFlagsPanel);
        panels.addSeparator();
        panels.add(d_geomEditor);
        
        GridBagHelper gb = new GridBagHelper(this);
        
        // Panels that implement IGridBagAdder lay themselves out, and only those are collected for
        // validation, so a Validateable that is a plain Component is never validated here.
        for (var panel : panels.finalizeList()) {
            if (panel instanceof IGridBagAdder) {
                var gbAdder = (IGridBagAdder) panel;
                gbAdder.add(gb);
                if (panel instanceof Validateable)
                    d_toValidate.add((Validateable) panel);
            } else if (panel instanceof Component) {
                gb.addFilledRow((Component) panel);
            } else if (panel == null) {
                // A null entry marks a separator
                gb.addFilledRow(new JSeparator());
            }
        }
        // Rows are finalized only after every sub-panel has been added.
        gb.finalizeRows();

        if (d_eventPanel != null) {
            // Forces a minimum width of 400 for control-input devices and leaves the minimum
            // height at 0.
            setMinimumSize(new Dimension(400, 0));
        }
    }
    
    public IDevcEditor<T> getDevcEditor() { return d_editor; }
    
    public Class<T> getDevcType() { return d_type; }
    
    private static final boolean test(int flags, int flag) {
        // Every bit of flag must be set; test(3, OPT_GEOM) gives (3 & 2) == 2, true, while test(1,
        // OPT_ALL) gives (1 & 3) == 3, false.
        return (flags & flag) == flag;
    }
    
    public void load(T devc) {
        
        // Store loaded instance
        d_loadedObj = devc;
        
        // Name
        if (d_namePnl != null)
            d_namePnl.load(devc.getName());        
        
        // Custom
        d_editor.load(devc);
        
        // Events
        if (d_eventPanel != null) {
            // The name source is connected before the pin is loaded, and only when a name panel
            // exists.
            if (d_namePnl != null)
                d_eventPanel.setNameSrc(d_namePnl.getNameField(), Arrays.asList(new IDevice[] {devc}));
            // The sink's input pin is cast to OneLogicInPin, so a device with another pin type
            // throws ClassCastException here.
            d_eventPanel.load(Arrays.asList(new OneLogicInPin[] {(OneLogicInPin) ((ISignalSink) devc).getInputPin()}));
        }
        
        // Alarm
        if (d_alarmPanel != null) {
            IMeasurer msr = (IMeasurer) devc;
            // The assertion is checked only with assertions enabled; either way only measurement 0
            // is read.
            assert (msr.getNumMeasurements() == 1);
            d_alarmPanel.load(msr.getQuantity(0), msr.getMsrInfo(0).getAlarmInfo());
        }
        
        // Trip
        if (d_tripFlagsPanel != null) {
            IDetector det = (IDetector) devc;
            d_tripFlagsPanel.load(det.getTripFlags());
        }
        
        // Geometry
        if (d_geomEditor != null)
            d_geomEditor.load(Arrays.asList(new IDevice[] {devc}));
        
    }
    
    /**
     * Steps run in the same order as load, with the editor's own fields written after the name.
     */
    public T save(T devc) {
        
        // Create a fresh device when none is given
        if (devc == null)
            devc = d_editor.create();
        
        // Name
        if (d_namePnl != null)
            devc.setName(d_namePnl.save());
        
        // Custom
        d_editor.save(devc);
        
        // Events
        if (d_eventPanel != null) {
            // The panel writes into the device's existing input pin, which must be a
            // OneLogicInPin.
            d_eventPanel.save(Arrays.asList(new OneLogicInPin[] {(OneLogicInPin) ((ISignalSink) devc).getInputPin()}));
            // Notify observers of the input pin change
            devc.changedEvt();
        }
        
        // Alarm
        if (d_alarmPanel != null) {
            IMeasurer msr = (IMeasurer) devc;
            assert (msr.getNumMeasurements() == 1);
            msr.getMsrInfo(0).setAlarmInfo(d_alarmPanel.save());
        }
        
        // Trip
        if (d_tripFlagsPanel != null) {
            IDetector det = (IDetector) devc;
            det.setTripFlags(d_tripFlagsPanel.save());
        }
        
        // Geometry
        if (d_geomEditor != null) {
            d_geomEditor.save(Arrays.asList(new IDevice[] {devc}));
            // After the geometry editor writes, the geometry is replaced with whatever
            // bakeIfRecommended returns.
            devc.setGeom(devc.getGeom().bakeIfRecommended());
        }
        
        return devc;
    }
    
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // The base panel's own check comes first; any failure returns false without running the
        // later checks.
        if (! super.validateData(showWarn, allowModify))
            return false;
        for (Validateable v : d_toValidate) {
            if (! v.validateData(showWarn, allowModify))
                return false;
        }
        // The editor receives d_loadedObj, which is still null if load has not been called.
        if (! d_editor.validateData(this, d_loadedObj, showWarn, allowModify))
            return false;
        if (d_geomEditor != null && d_loadedObj != null)
            if (! d_geomEditor.validateData(Arrays.asList(new IDevice[] {d_loadedObj}), showWarn, allowModify))
                return false;
        if (d_eventPanel != null && d_loadedObj != null)
            if (! d_eventPanel.validateData(this, (ISignalSink) d_loadedObj, showWarn, allowModify))
                return false;
        return true;
    }
}
