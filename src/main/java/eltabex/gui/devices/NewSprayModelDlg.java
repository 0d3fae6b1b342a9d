/*
 * Asks for the name of a new spray model. The field starts with a name generated by the
 * spray-model name registry of the manager's domain. validateData checks the text against that
 * same registry and rejects an empty or already registered name, showing a message and refocusing
 * the field.
 */
package eltabex.gui.devices;

import java.awt.GridLayout;

import eltabex.Intl;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/** Dialog for creating new spray models. */
public class NewSprayModelDlg extends guiDialog {
    /** */
    private static final long serialVersionUID = 3552622551662834449L;
    /** The spray models.  Used to provide possible names. */
    private final SprayModelMgr d_sprayModels;
    /** The spray model name. */
    private final guiTextField d_name;


    /**
     * Constructs a dialog with a name field, and checks that the name is
     * valid.
     */
    public NewSprayModelDlg(SprayModelMgr sprayMgr) {
        super(Application.getApp().getActiveFrame(),
                Intl.intl("New Spray Model"), 9);

        d_sprayModels = sprayMgr;

        // Initialize name
        d_name = new guiTextField(d_sprayModels.getDomain()
                .getNames(SprayModel.class).generateName());

        // Build dialog
        final guiLabel nameLab = new guiLabel(Intl.intl("Spray Model Name") + ":   ");
        final guiPanel panel = this.getDialogPane();
        // GridLayout(1,2) puts the label and the field side by side in two equal-width cells.
        panel.setLayout(new GridLayout(1,2));
        panel.add(nameLab);
        panel.add(d_name);
    }

    /** @return The spray model name. */
    public String getSprayModelName() {
        return d_name.getValue();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) return false;

        // The text is not trimmed, so only a truly empty field fails here. showWarn and
        // allowModify go only to the superclass; the message and focus request below happen
        // regardless.
        if (d_name.getText().length() < 1) {
            showInvalidEntryMessage(this, Intl.intl("Please enter a name."));
            d_name.requestFocus();
            return false;
        }

        // The exact text is compared with the names already registered for spray models in the
        // manager's domain, the same registry that produced the initial name.
        if (d_sprayModels.getDomain().getNames(SprayModel.class)
                .isRegistered(d_name.getText())) {
            showInvalidEntryMessage(this,
                    String.format(Intl.intl("There is already a spray model named %s.\n" +
                            "Please choose another name."), d_name.getText()));
            d_name.requestFocus();
            return false;
        }

        return true;
    }
}
