package eltabex.gui.devices;

import java.awt.GridLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatLinkModel;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/** Dialog for creating new heat link models. */
public class NewHeatLinkModelDlg extends guiDialog {
    /** */
    private static final long serialVersionUID = -8627856721241472726L;
    /** The eltabex model.  Used to provide possible names. */
    private final PyroMod d_pyMod;
    /** The heat link model name. */
    private final guiTextField d_name;


    /**
     * Constructs a dialog with a name field, and checks that the name is
     * valid.
     */
    public NewHeatLinkModelDlg(PyroMod pyMod) {
        super(Application.getApp().getActiveFrame(), Intl.intl("New Heat Detector Model"), 9);

        d_pyMod = pyMod;

        // Initialize name
        d_name = new guiTextField(d_pyMod.getNames(HeatLinkModel.class).generateName());

        // Build dialog
        final guiLabel nameLab = new guiLabel(Intl.intl("Heat Detector Model Name") + ":   ");
        final guiPanel panel = this.getDialogPane();
        panel.setLayout(new GridLayout(1,2));
        panel.add(nameLab);
        panel.add(d_name);
    }

    /** @return The heat link model name. */
    public String getHeatLinkName() {
        return d_name.getValue();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) return false;

        // Unlike NamePnl, the text is not trimmed, and the warning and focus change happen
        // whatever showWarn and allowModify say.
        if (d_name.getText().length() < 1) {
            showInvalidEntryMessage(this, Intl.intl("Please enter a name."));
            d_name.requestFocus();
            return false;
        }

        // Any registered name is refused, because this dialog only creates new models and never
        // renames one.
        if (d_pyMod.getNames(HeatLinkModel.class).isRegistered(d_name.getText())) {
            showInvalidEntryMessage(this,
                    String.format(Intl.intl("There is already a heat link model named %s.\n" +
                            "Please choose another name."), d_name.getText()));
            d_name.requestFocus();
            return false;
        }

        return true;
    }
}
