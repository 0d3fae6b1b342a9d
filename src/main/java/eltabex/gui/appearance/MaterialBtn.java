package eltabex.gui.appearance;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.appearance.Material;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.scene3d.gui.MaterialButton;
import thunderheadeng.util.CancelledException;

/**
 * Button for displaying a material and allowing the user to choose a material.
 */
public class MaterialBtn extends MaterialButton<Material> {

    private static final long serialVersionUID = 8564764994813162520L;

    /**
     * @param allowNull if true, the user may choose no material
     */
    public MaterialBtn(final boolean allowNull) {
        // The chooser runs a modal dialog each time the button is used; the current material is
        // passed in as the initial choice.
        super((parent, oldTex) -> {
            final PyroMod md = EltaBex.getApp().getMediator();
            final MaterialDlg dlg = new MaterialDlg(EltaBex.getApp().getActiveFrame(), Intl.intl("Pick an Appearance"), md.getAppearances(),
                    oldTex, allowNull);
            // Only a result of 1 counts as accepted. Any other outcome throws CancelledException,
            // so the caller can tell a cancel apart from a deliberate null choice.
            if (dlg.doModal() == guiDialog.OK) {
                return dlg.getSelectedEntry();
            } else throw new CancelledException();
        });
    }

}
