/*
 * Edits one device of type T in a dialog built around a DevicePnl, wrapped in a tabbed pane with a
 * CustomFDSPanel when the editor enables custom settings, and paired with an FDS record preview
 * when the editor and preferences allow it. load pushes a device into the field panel and the
 * custom panel and remembers it. save writes the field panel into a device, then writes the custom
 * panel onto that same result. Observers on the dialog pane re-sync the custom panel's types and
 * refresh the preview, both deferred onto the Swing event queue. The preview works on a clone of
 * the loaded device rather than the loaded instance.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.devices.IDevice;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.FDSRecordPreviewPanel;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.legacy_2012_1.thunderheadeng.gui.GridBagUtil;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

public class DeviceDlg<T extends IDevice> extends guiDialog {
    
    private static final long serialVersionUID = -6407963949610169818L;
    private final DevicePnl<T> d_pnl;
    private final CustomFDSPanel d_customPnl;
    private final FDSRecordPreviewPanel d_previewPnl;
    /**
     * Index of the Advanced tab, or -1 when custom settings are disabled and there are no tabs.
     */
    private final int d_advancedIx;
    /**
     * Last device passed to load; while null, the preview saves into a fresh device that
     * DevicePnl.save creates.
     */
    private T d_loaded = null;
    private static final String ADVANCED = Intl.intl("Advanced");
    
    public DeviceDlg(JFrame owner, PyroMod pyMod, Class<T> type, IDevcEditor<T> editor) {
        super(owner, editor.getDesc(), 9);
        
        // Populate the device properties panel
        d_pnl = new DevicePnl<>(pyMod, type, editor, DevicePnl.OPT_ALL);
        
        // Set up the dialog pane
        guiPanel dlgPnl = getDialogPane();
        Component tab;
        
        if (editor.getCustomEnabled()) {
            
            d_pnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            
            d_customPnl = new CustomFDSPanel(6);
            
            // Create tabbing system
            JTabbedPane tabs  = new JTabbedPane();
            tabs.add(Intl.intl("Properties"), d_pnl);
            // The count is read before the Advanced tab is added, so it equals that tab's index;
            // with only Properties present it is 1.
            d_advancedIx = tabs.getTabCount();
            tabs.add(ADVANCED, d_customPnl);
            
            // Reset the advanced tab title to plain text when the tab changes
            tabs.addChangeListener(e -> tabs.setTitleAt(d_advancedIx, ADVANCED));
            
            // Keeps at most one deferred custom type update queued
            Semaphore customLock = new Semaphore(1);
            
            // Keep the custom panel in step with the field panel
            dlgPnl.addObserver((o,a) -> { if (!customLock.tryAcquire()) return;
                // When tryAcquire fails an update is already queued, so the notification is
                // dropped. The permit is released only after the queued update has run on the
                // event thread, so a burst of notifications collapses into one refresh.
                SwingUtilities.invokeLater(() -> {
                    updateCustomTypes(tabs);
                customLock.release(); }); });
            
            // Display it
            tab = tabs;
            
            // Prepopulate with defaults
            d_customPnl.load(Arrays.asList(new IDevice[] {editor.create()}));
            
            // Finally, initialize for starting type
            updateCustomTypes(tabs);
            
        } else {
            
            // Display the raw form
            tab = d_pnl;
            d_customPnl = null;
            d_advancedIx = -1;
        }
        
        // Add the preview panel if enabled
        if (editor.getPreviewEnabled() 
        && PyroPrefs.getBoolean(PyroPrefs.PREF_RECORD_PREVIEW)) {
            Set<String> previewTypes = editor.getFDSPreviewTypes();
            // Only render records whose type is in the editor's preview type set reach the preview
            // panel.
            Predicate<FDSRenderRecord> recFilter
                    = r -> previewTypes.contains(r.getType());
            d_previewPnl = new FDSRecordPreviewPanel(
                    FDS.newRenderer(
                        EltaBex.getApp().getMediator(), 
                        EltaBex.getApp().getFDSRenderProps(), 
                        FDSRenderer.RENDER_ORIGIN.DEFAULT), 
                    recFilter);
            d_previewPnl.setRenderDeps(true);
            dlgPnl.setLayout(new GridBagLayout());
            // Pinning the minimum size to the current preferred size stops the form from being
            // squeezed when the preview shares the layout.
            tab.setMinimumSize(new Dimension(tab.getPreferredSize()));
            GridBagUtil.add(dlgPnl,  tab, 0, 0, 1, 1, 0, 0, 
                    6, 0, 0, 0.0, 0.0);
            GridBagUtil.add(dlgPnl, d_previewPnl, 0, 1, 1, 1, 0, 0, 
                    0, 0, 1, 1.0, 1.0);
            // Every pane notification triggers a preview, which itself returns early while the
            // data is invalid.
            dlgPnl.addObserver((a,b) -> preview());
            // Initial preview; nothing is loaded yet, so it shows a default device built by save.
            preview();
        } else {
            d_previewPnl = null;
            dlgPnl.setLayout(new GridBagLayout());
            tab.setMinimumSize(new Dimension(tab.getPreferredSize()));
            GridBagUtil.add(dlgPnl,  tab, 0, 0, 1, 1, 0, 0, 
                    6, 0, 0, 0.0, 0.0);
            GridBagUtil.addGlue(dlgPnl);
        }

        setResizable(true);
    }
    
    private void updateCustomTypes(JTabbedPane tabs) {
        
        Collection<String> types
                = d_pnl.getDevcEditor().getCustomTypes();
        // setTypes reports whether the type list actually changed, so an unchanged list leaves the
        // tab title alone.
        boolean modified = d_customPnl.setTypes(types);
        // Mark the advanced tab in italics when its types changed
        if (modified) {
            // Swing renders the HTML title in italics; the change listener restores the plain
            // title on the next tab switch.
            tabs.setTitleAt(d_advancedIx, "<html><i>" + ADVANCED);
        }
    }
    
    public void load(T devc) {
        
        d_pnl.load(devc);
        
        if (d_customPnl != null)
            d_customPnl.load(Arrays.asList(new IDevice[] {devc}));
        
        // Remembered after both panels are loaded, so the preview that follows clones this device.
        d_loaded = devc;
        preview();
    }
    
    public T save(T devc) {
        
        // With a null argument DevicePnl creates a fresh device, which becomes the result.
        T result = d_pnl.save(devc);
        
        // The custom panel writes onto the same result after the field panel, so its settings are
        // applied last.
        if (d_customPnl != null)
            d_customPnl.save(Arrays.asList(new IDevice[] {result}));
        
        return result;
    }
    
    private void preview() {
        
        if (d_previewPnl == null)
            return;
        
        // Skip the preview while the entered data is invalid
        if (!getDialogPane().validateData(false, false))
            return;
        
        // Defer to the event queue so pending updates are applied first
        SwingUtilities.invokeLater(() -> {
            try {
            T devc = null;
            // Cloning lets save write the current form into a copy, leaving the loaded device
            // untouched until the caller saves.
            if (d_loaded != null)
                devc = (T) d_loaded.clone();
            devc = save(devc);
            d_previewPnl.setRecord(devc, true);
            } catch (Throwable t) {
                System.err.println("[02338fc] FDS Preview Failed: "
                        + t.getMessage());
                t.printStackTrace();
            }
        });
    }
}
