/*
 * Shows one labelled text field for a device name. At construction and in setDefaultName, the
 * field gets a name that the model's device-name registry generates from the given default. load
 * records the name being edited. validateData accepts that loaded name unchanged; otherwise it
 * rejects a blank or already registered name, optionally warning and focusing the field. save
 * returns the raw text.
 */
package eltabex.gui.devices;

import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.gui.IGridBagAdder;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/** Panel for choosing a device name. */
public class NamePnl extends guiPanel implements IGridBagAdder {
    /** */
    private static final long serialVersionUID = 7595994933846914872L;
    /** Eltabex model this panel modifies. */
    private final PyroMod d_pyMod;
    /** Name loaded into the panel. */
    private String d_loadedName;

    /** The name field. */
    private final guiTextField d_nameFld;

    /** Constructs name panel. */
    public NamePnl(PyroMod pyMod, String defaultName) {
        d_pyMod = pyMod;

        // Construct UI
        d_nameFld = new guiTextField(d_pyMod.getNames(IDevice.class).generateValidName(defaultName));
        // Build panel
        final GridBagHelper gb = new GridBagHelper(this);
        // The same public add, from IGridBagAdder, lets this row be placed into another
        // GridBagHelper as well as this panel's own.
        add(gb);
        gb.finalizeRows();
    }

    @Override
    public void add(GridBagHelper gb) {
        gb.addRow(Intl.intl("Name:"), d_nameFld, 0, 1.0);
    }

    /** @return The name field. */
    public guiTextField getNameField() {
        return d_nameFld;
    }

    /** Sets the default name. */
    protected void setDefaultName(String defaultName) {
        d_nameFld.setText(d_pyMod.getNames(IDevice.class).generateValidName(defaultName));
    }

    /**
     * Loads a name into the panel.
     *
     * @param name The name to show in the name field.
     */
    public void load(String name) {
        d_nameFld.setText(name);
        // d_loadedName stays null until load is called. equals(null) is false, so the name of a
        // new device is always checked below.
        d_loadedName = name;
    }

    /** @return Finalized name. */
    public String save() {
        return d_nameFld.getText();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }

        // An existing device may keep its own name. That name is registered and would otherwise
        // fail the duplicate check.
        if (d_nameFld.getText().equals(d_loadedName)) {
            return true;
        }

        // A name of only spaces, such as "   ", trims to "" and is rejected. The registry check
        // uses the trimmed form, but save returns the untrimmed text.
        String name = d_nameFld.getText().trim();
        if (name.length() < 1) {
            if (showWarn) guiDialog.showInvalidEntryMessage(SwingUtilities.getWindowAncestor(d_nameFld),
                    Intl.intl("Please enter a name."));
            if (allowModify) d_nameFld.requestFocus();
            return false;
        }
        if (d_pyMod.getNames(IDevice.class).isRegistered(name)) {
            if (showWarn) guiDialog.showInvalidEntryMessage(SwingUtilities.getWindowAncestor(d_nameFld),
                    String.format(
                            Intl.intl("There is already a device named %s.\nPlease enter another name."),
                            name));
            if (allowModify) d_nameFld.requestFocus();
            return false;
        }

        return true;
    }

}
