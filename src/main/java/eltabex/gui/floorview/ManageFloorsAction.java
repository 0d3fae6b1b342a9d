/*
 * Opens the floor management dialog and, on OK, saves the edits and disposes it; on any other
 * result the dialog disposes itself.
 */
package eltabex.gui.floorview;

import java.awt.event.ActionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.gui.PyroGuiUtil;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;

public class ManageFloorsAction extends guiAction {

    private static final long           serialVersionUID = 1L;

    private final PyroMod               d_mod;
    private final RenderComponent       d_renderComp;

    public ManageFloorsAction(final PyroMod mod, RenderComponent renderComp) {
        super(Intl.intl("Manage Floors..."), PyroGuiUtil.loadEltaBexIcon("managefloors16_2.gif"));
        putValue(SHORT_DESCRIPTION, Intl.intl("Define Floor Locations"));

        d_mod = mod;
        d_renderComp = renderComp;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        EditModelImageAction action = new EditModelImageAction(d_mod, d_renderComp);
        ManageFloorsDlg dlg = new ManageFloorsDlg(EltaBex.getApp().getMainFrame(), d_mod, action);
        // The dialog has already acquired the image action in its constructor and releases it in
        // dispose(), so this release leaves the dialog's hold governing the action.
        action.release();
        if( dlg.doModal() == guiDialog.OK ) {
            dlg.save();
            dlg.dispose();
        }
    }

}
