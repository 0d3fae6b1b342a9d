/*
 * Builds the floor bar: a "Floor:" label followed by a fixed toolbar holding a floor selector and
 * the background-image and manage-floors actions. Both actions are created once from the same
 * model and render component and exposed through getters, so other parts of the GUI can reuse
 * these instances.
 */
package eltabex.gui.floorview;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JToolBar;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;

import thunderheadeng.gui.ComboboxPopupMenuWidthListener;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;

public class FloorView extends JPanel {
    private static final long serialVersionUID = 1L;

    private final PyroMod                                 d_mod;
    private final ConfigureBGImageAction                  d_configureBGImageAction;
    private final ManageFloorsAction                      d_manageFloorsAction;

    public FloorView(PyroMod mod, RenderComponent renderComp) {
        d_mod = mod;

        d_configureBGImageAction = new ConfigureBGImageAction(d_mod,renderComp);
        d_manageFloorsAction = new ManageFloorsAction(d_mod,renderComp);

        FloorComboBox fcb = new FloorComboBox(getMediator());
        // Caps the combo box at 150 px wide while keeping its preferred height, so the toolbar
        // cannot stretch it across the panel.
        fcb.setMaximumSize(new Dimension(150, (int) fcb.getPreferredSize().getHeight()));
        fcb.addPopupMenuListener(new ComboboxPopupMenuWidthListener());

        // Insets are top, left, bottom, right; "split 2" on the label puts it and the toolbar in
        // one cell, where the toolbar grows into the remaining width.
        setLayout(new MigLayout("fill, insets 1 6 1 6"));

        JToolBar floorPanelTb = new JToolBar();
        floorPanelTb.setFloatable(false);
        floorPanelTb.add(fcb);
        floorPanelTb.add(getConfigureBGImageAction());
        floorPanelTb.add(getManageFloorsAction());
        Utils.noToolBarFocus(floorPanelTb);

        add(new guiLabel(Intl.intl("Floor:")), "split 2");
        add(floorPanelTb, "growx");
    }
    
    public ConfigureBGImageAction getConfigureBGImageAction() {
        return d_configureBGImageAction;
    }

    public ManageFloorsAction getManageFloorsAction() {
        return d_manageFloorsAction;
    }
    
    public PyroMod getMediator() {
        return d_mod;
    }
}
