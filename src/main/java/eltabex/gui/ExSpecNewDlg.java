/*
 * Dialog that adds a species either by picking a predefined FDS species not yet used in the model,
 * or by typing a custom name and choosing whether it is primitive or lumped. The widgets are built
 * and wired first, then laid out, and two radio groups each allow one selection: one for the
 * source, one for the kind. Validation runs the base checks, then rejects an empty or already used
 * custom name, then requires a combo selection when the predefined source is chosen. Callers read
 * the user's choices through the accessors after the dialog closes.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.SearchableComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;

/**
 * Create a new species, either predefined or custom
 * 
 */
public class ExSpecNewDlg extends guiDialog {

	private static final long serialVersionUID = -4447950882839500308L;

	/**
	 * Model whose name registry and species list supply the suggested name, the free predefined
	 * names and the uniqueness check.
	 */
	private final PyroMod        d_domain;

    private guiRadioButton       d_rbPredef;
    private guiRadioButton       d_rbCustom;
    private SearchableComboBox<String>      d_cbPredef;
    private guiTextField         d_custom;
    private guiRadioButton       d_rbPrimitive;
    private guiRadioButton       d_rbLumped;

    public ExSpecNewDlg(JDialog owner, PyroMod domain) {
        super(owner, Intl.intl("New Species"), 9);

        d_domain = domain;

        initWidgets(domain);

        addWidgets(getDialogPane());
    }

    private void initWidgets(PyroMod domain) {
        // The custom field starts with a name generated by the species registry, and the
        // predefined list holds only names that are still free.
        String suggName = domain.getNames(ExSpec.class).generateName();
        List<String> preDef = domain.getExSpecList().getPredefinedSpeciesNamesFree();
        d_rbPredef = new guiRadioButton(Intl.intl("Predefined:"));
        d_rbCustom = new guiRadioButton(Intl.intl("Custom:"));
        d_cbPredef = new SearchableComboBox<String>(preDef::stream, Object::toString);
        d_custom = new guiTextField(suggName);
        d_rbPrimitive = new guiRadioButton(Intl.intl("Primitive"));
        d_rbLumped = new guiRadioButton(Intl.intl("Lumped"));

        // The combo starts with nothing selected, so a predefined species must be picked
        // explicitly.
        d_cbPredef.setSelectedItem(null);
        d_cbPredef.clear();
        // Passes whenever the custom source is chosen, and otherwise needs a selected item.
        d_cbPredef.setValidator((showWarn, allowModify) -> {
            return !d_rbPredef.isSelected() || d_cbPredef.getSelectedItem() != null;
        });

        d_rbPredef.addItemListener(evt -> {
            // Re-runs the validator without warnings when predefined is deselected; it now passes
            // because custom is selected.
            if (evt.getStateChange() == ItemEvent.DESELECTED) {
                d_cbPredef.validate(false, false);
            }
        });

        LinkStatus.link(d_rbPredef, new Component[] { d_cbPredef });
        LinkStatus.link(d_rbCustom, new Component[] { d_custom, d_rbPrimitive, d_rbLumped });

        ButtonGroup bg1 = new ButtonGroup();
        bg1.add(d_rbPredef);
        bg1.add(d_rbCustom);

        ButtonGroup bg2 = new ButtonGroup();
        bg2.add(d_rbPrimitive);
        bg2.add(d_rbLumped);

        d_rbPrimitive.setSelected(true);

        // With no free predefined names, the predefined option is disabled and custom is
        // preselected.
        if (preDef.size() > 0) {
            d_rbPredef.setSelected(true);
        }
        else {
            d_rbPredef.setEnabled(false);
            d_cbPredef.setEnabled(false);
            d_rbCustom.setSelected(true);
        }
    }

    @Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }

        // check species name as...
        if (d_rbCustom.isSelected()) {
            // ... valid name
            String customName = d_custom.getText().trim();
            // The name is trimmed before the checks, as in getSpeciesCustom, so input of only
            // whitespace counts as empty.
            if (customName.isEmpty()) {
                if (showWarn) {
                    String msg = Intl.intl("Species name cannot be empty.");
                    showMessageBox(msg);
                    requestFocusHack();
                }
                return false;
            }
            // ... not used
            if (d_domain.getNames(ExSpec.class).isRegistered(customName)) {
                if (showWarn) {
                    String msg = Intl.intl(
                        "Species name is already in use.\n" +
                        "Each species must have a unique name.");
                    showMessageBox(msg);
                    requestFocusHack();
                }
                return false;
            }
        }

        // Runs the combo's validator, which fails only when predefined is selected with no choice.
        if (!d_cbPredef.validate(showWarn, allowModify)) {
            if (showWarn) {
                String msg = Intl.intl("Choose a valid FDS Species.");
                showMessageBox(msg);
                requestFocusHack();
            }
            return false;
        }
        return true;
    }

    private void addWidgets(Container c) {
        c.setLayout(new GridBagLayout());

        GridBagUtil.add(c, d_rbPredef,     0, 0, 1, 1, 0, 0, 12, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(c, d_cbPredef,     1, 0, 1, 1, 0, 0, 12, 0, 2, 0, 0, GridBagConstraints.WEST);

        GridBagUtil.add(c, d_rbCustom,     0, 1, 1, 1, 0, 0, 0, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(c, d_custom,       1, 1, 1, 1, 0, 0, 0, 0, 2, 0, 0, GridBagConstraints.WEST);

        GridBagUtil.add(c, d_rbPrimitive,  0, 2, 2, 1, 12, 18, 0, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(c, d_rbLumped,     0, 3, 2, 1, 0, 18, 0, 12, 0, 0, 0, GridBagConstraints.WEST);
    }

    // get accessors

    public boolean isPredefined() {
        return d_rbPredef.isSelected();
    }

    public boolean isCustom() {
        return d_rbCustom.isSelected();
    }

    public String getSpeciesPredef() {
        // Null if nothing was picked; the value applies only when isPredefined is true.
        return (String) d_cbPredef.getSelectedItem();
    }

    public String getSpeciesCustom() {
        // Trimmed the same way as in validateData, so the returned name is the one that was
        // checked.
        return d_custom.getText().trim();
    }

    public boolean isPrimitive() {
        return d_rbPrimitive.isSelected();
    }

    public boolean isLumped() {
        return d_rbLumped.isSelected();
    }
}
