package eltabex.gui.devices;

import java.awt.GridLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SprinklerLinkModel;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/** Dialog for creating new sprinkler link models. */
public class NewSprinklerLinkModelDlg extends guiDialog {
    /** */
    private static final long serialVersionUID = 8312266082510389057L;
    /** The eltabex model.  Used to provide possible names. */
    private final PyroMod d_pyMod;
    /** The sprinkler link model name. */
    private final guiTextField d_name;


    /**
     * Constructs a dialog with a name field, and checks that the name is
     * valid.
     */
    public NewSprinklerLinkModelDlg(PyroMod pyMod) {
        super(Application.getApp().getActiveFrame(),
                Intl.intl("New Sprinkler Link Model"), 9);

        d_pyMod = pyMod;

        // Initialize name
        d_name = new guiTextField(d_pyMod.getNames(SprinklerLinkModel.class).generateName());

        // Build dialog
        final guiLabel nameLab = new guiLabel(Intl.intl("Sprinkler Link Model Name") + ":   ");
        final guiPanel panel = getDialogPane();
        panel.setLayout(new GridLayout(1,2));
        panel.add(nameLab);
        panel.add(d_name);
    }

    /** @return The sprinkler link model name. */
    public String getSprinklerLinkName() {
        return d_name.getValue();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) return false;

        // An empty field is refused; whitespace is not trimmed and the flags do not suppress the
        // warning or focus change.
        if (d_name.getText().length() < 1) {
            showInvalidEntryMessage(this, Intl.intl("Please enter a name."));
            d_name.requestFocus();
            return false;
        }

        // Names are checked only among sprinkler link models, so the same name may be in use by
        // another model kind.
        if (d_pyMod.getNames(SprinklerLinkModel.class).isRegistered(d_name.getText())) {
            showInvalidEntryMessage(this,
                    String.format(Intl.intl("There is already a sprinkler link model named %s.\n" +
                            "Please choose another name."), d_name.getText()));
            d_name.requestFocus();
            return false;
        }

        return true;
    }
}
