package eltabex.gui.reaction;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.gui.comboboxes.ReactionComboBox;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;

//
//	NewReactionDlg
//
//	A specialized dialog for creating new reactions.
//
public class NewReactionDlg extends guiDialog {

    private static final long serialVersionUID = -2361461368515213155L;

    //
    //---------- Data Members ----------
    //

    // The reaction manager passed upon construction.
    private ReactionList d_reacList;

    // The reaction name.
    private guiTextField d_name;

    // The base reaction.
    private guiComboBox<Reaction> d_baseReac;

    // The type of reaction.
    private guiComboBox<Reaction.ReacType> d_reacType;

    // The fuel species label for complex reaction.
    private guiLabel d_fuelLbl;

    // The fuel species for complex reaction.
    private guiComboBox<ExSpec> d_fuelSpec = null;

    //
    //---------- Construction ----------
    //

    //	Creates a new reaction dialog for the given list.
    //
    public NewReactionDlg(ReactionList reacList, Reaction defaultBase, ExSpecList specs) {

        // Call the superclass constructor passing the active frame and dialog title.
        super(Application.getApp().getActiveFrame(), Intl.intl("New Reaction"), 9);

        // Set the data members.
        d_reacList = reacList;

        // Initialize the combo box containing base reaction (if one exists).
        d_baseReac = getReacCombo(d_reacList, defaultBase);

        // Initialize the reaction type.
        d_reacType = new guiComboBox<>();
        // The order of these items sets the default, so SIMPLE is selected at first.
        d_reacType.addItem(Reaction.ReacType.SIMPLE);
        d_reacType.addItem(Reaction.ReacType.COMPLEX);
        d_reacType.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The superclass call sets colours and selection state; only the text is then
                // replaced with the type's id.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof Reaction.ReacType)
                    setText(((Reaction.ReacType) value).id);
                return this;
            }

        });

        // Initialize the fuel and fuel species controls for the dialog.
        d_fuelLbl = new guiLabel(Intl.intl("Fuel Species:"));
        // Built from the species list given to the constructor, so the combo has no selection when
        // that list is empty, which validateData rejects.
        d_fuelSpec = new ExSpecComboBox(specs);

        // Initialize the reaction name control.
        d_name = new guiTextField(generateUniqueName());

        // Define the dialog pane.
        final guiPanel dlgPanel = getDialogPane();
        dlgPanel.setLayout(new GridBagLayout());

        // Define the controls using a GridBagLayout.
        int row = 0;

        // Add a row for the reaction name.
        GridBagUtil.add(dlgPanel, new guiLabel(Intl.intl("Reaction Name") + ":"), 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
        // The row index is bumped only after the second column of each row is added, keeping each
        // label and its control on the same row.
        GridBagUtil.add(dlgPanel, d_name, 1, row++, 1, 1, 0, 0, 6, 0);

        // If the reaction list is not empty, offer a choice between a reaction type and a template reaction.
        if (!d_reacList.flatten().isEmpty()) {

            // Add a radio button and corresponding combo box control for selecting simple or complex reaction type.
            guiRadioButton typeReacRB = new guiRadioButton(Intl.intl("Reaction Type:"));
            GridBagUtil.add(dlgPanel, typeReacRB, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(dlgPanel, d_reacType, 1, row++, 1, 1, 0, 0, 6, 0);
            // Add a label for the fuel species control.
            GridBagUtil.add(dlgPanel, d_fuelLbl, 0, row, 1, 1, 0, 6, 6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(dlgPanel, d_fuelSpec, 1, row++, 1, 1, 0, 0, 6, 0);

            // Add a radio button and combo box for selecting a template reaction.
            guiRadioButton tempReacRB = new guiRadioButton(Intl.intl("Template Reaction:"));
            GridBagUtil.add(dlgPanel, tempReacRB, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(dlgPanel, d_baseReac, 1, row++, 1, 1, 0, 0, 6, 0);

            // Link the template combo box to the template button, and reaction type and fuel species to the type button.
            LinkStatus.link(tempReacRB, new Component[]{d_baseReac});
            // Linking the fuel combo to the type button disables it when a template is chosen,
            // which is what makes getFuel() and the fuel check in validateData skip it.
            LinkStatus.link(typeReacRB, new Component[]{d_reacType, d_fuelSpec});

            // Define the button group for integrity of the logically connected radio button/combo box pairs.
            new guiButtonGroup(new AbstractButton[]{tempReacRB, typeReacRB});

            // The type option is selected by default, so d_baseReac starts disabled and
            // getBaseReac() returns null unless the user switches.
            typeReacRB.setSelected(true);
        } else {
            // Add a label for the fuel and reaction type controls.
            guiLabel typeReacLab = new guiLabel(Intl.intl("Reaction Type:"));
            GridBagUtil.add(dlgPanel, typeReacLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(dlgPanel, d_reacType, 1, row++, 1, 1, 0, 0, 6, 0);
            // Add a label for the fuel species control.
            GridBagUtil.add(dlgPanel, d_fuelLbl, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(dlgPanel, d_fuelSpec, 1, row++, 1, 1, 0, 0, 6, 0);
        }
    }

    //
    //---------- IEditor interface ----------
    //

    //	Ensures that the reaction name is valid and unique.
    //
    @Override
    public boolean validateData(boolean showWarn, final boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) return false;

        // must have unique name
        String reqName = d_name.getText();
        // Unlike the particle dialog, the name is not trimmed, so names differing only by spaces
        // count as different.
        if (nameInUse(reqName)) {
            String msg = Intl.intl("Reaction name already in use.\nEach reaction must have a unique name.");
            showMessageBox(msg);
            requestFocusHack();
            return false;
        }

        // need a name
        if (d_name.getText().length() < 1) {
            String msg = Intl.intl("You must name the reaction.");
            showMessageBox(msg);
            requestFocusHack();
            return false;
        }

        // if the new reaction is a complex type not based on a template, then make sure has fuel selection
        if (d_fuelSpec.isEnabled() && d_fuelSpec.isVisible() && d_reacType.getSelectedItem() == Reaction.ReacType.COMPLEX) {
            // A complex reaction needs a fuel; this fires when the species list gave the combo
            // nothing to select.
            if (d_fuelSpec.getSelectedItem() == null) {
                String msg = Intl.intl("Cannot create a complex reaction without a fuel species. Add a fuel species to proceed.");
                showMessageBox(msg);
                requestFocusHack();
                return false;
            }
        }
        return true;
    }

    //
    //---------- Helpers ----------
    //

    //	Creates a combo box containing the base reactions.
    //
    private guiComboBox<Reaction> getReacCombo(ReactionList reacList, Reaction defaultReac) {
        return new ReactionComboBox(reacList, defaultReac);
    }

    //	Shows the dialog modally.
    //
    @Override
    public int doModal() {
        return super.doModal();
    }

    //
    //---------- Queries ----------
    //

    //	Retrieves the reaction name.
    //
    @Override
    public String getName() {
        return d_name.getValue();
    }

    //	Retrieves the base reaction or null if no template was selected.
    //
    public Reaction getBaseReac() {
        // With no reactions the template combo was never added to the panel, so its enabled state
        // means nothing and is ignored.
        if (d_reacList.flatten().isEmpty()) return null;

        if (d_baseReac.isEnabled()) return d_baseReac.getSelectedItem();
        else return null;
    }

    //	Retrieves the reaction type or null if a template reaction was selected.
    //
    public Reaction.ReacType getReacType() {
        // The type combo is disabled only when the template radio button is chosen, so null here
        // means a template was picked.
        if (!d_reacType.isEnabled()) return null;
        else return d_reacType.getSelectedItem();
    }

    public ExSpec getFuel() {
        if (d_fuelSpec.isVisible() && d_fuelSpec.isEnabled()) return d_fuelSpec.getSelectedItem();
        else return null;
    }

    public String getFuelName() {
        // Always returns an empty string; callers get the fuel through getFuel().
        return "";
    }

    //
    //---------- Helpers ----------
    //

    //	Generates a unique reaction name.
    //
    private String generateUniqueName() {
        return d_reacList.getDomain().getNames(Reaction.class).generateName();
    }

    //	Determines whether name is in use.
    //
    private boolean nameInUse(String name) {
        return d_reacList.getDomain().getNames(Reaction.class).isRegistered(name);
    }
}
