package eltabex.gui.reaction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpecList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Task;

//
//	ReactionManagerDlg
//
//	A customized dialog for managing reactions.
//
public class ReactionManagerDlg extends ManagerDlg<Reaction, ReactionList> {

    private static final long serialVersionUID = -1037669556045030814L;

    /**
    * -- Data Members --
    */

    // The actions passed upon construction.
    private final Action[] d_actions;

    // The panel for configuration of the active reaction.
    private final IEditor<Reaction> d_editor;

    // The reaction manager.
    private final ReactionList d_mgr;

    // The species manager for fuel composition
    private final ExSpecList d_specs;

    /**
    * -- Construction --
    * Creates a new reaction manager dialog with the given parent and reaction manager.
    */
    public ReactionManagerDlg(JFrame parentFrame, ReactionList reacMgr, ExSpecList specMgr) {

        // Call the superclass constructor.
        super(parentFrame, Intl.intl("Edit Reactions"), true);

        d_mgr = reacMgr;

        // Track the species manager passed in the constructor.
        d_specs = specMgr;

        // Create actions.
        d_actions = new Action[] {
            new NewAction(),
            new LibraryAction(Reaction.class),
            new RenameAction<Reaction, ReactionList>(this, Intl.intl("reaction")),
            new DeleteAction()};

        // Create reaction configuration panel.
        d_editor = new ReactionConfigPanel(specMgr);

        // Indicate that the dialog previews types 'REAC' and 'SPEC'
        setPreviewTypes("REAC", "SPEC");
    }

    //
    //---------- Helpers ----------
    //

    //	Updates the enabled state of the actions.
    //
    private void updateActions() {
        d_actions[0].setEnabled(d_mgr != null);
        d_actions[1].setEnabled(d_mgr != null);
        // Rename and delete need a selected row; -1 means nothing is selected.
        d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
        d_actions[3].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
    }

    //
    //---------- Overrides ----------
    //

    //	Responds to a selection.
    //
    @Override
    public void valueChanged(final ListSelectionEvent evt) {
        super.valueChanged(evt);
        updateActions();
    }

    /**
    * -- Operations --
    * Initializes the dialog to manage the given reaction.
    */
    public void init(Reaction init) {

        // Initialize the renaming action.
        ((RenameAction<Reaction, ReactionList>) d_actions[2]).init(d_mgr);

        super.init(d_mgr, d_editor, d_actions, init);

        updateActions();
    }

    //
    //---------- Actions ----------
    //

    private class NewAction extends guiAction {

        public NewAction() {

            // Call the superclass constructor.
            super(Intl.intl("New") + "...");
        }

        @Override
        public void actionPerformed(final ActionEvent evt) {
            // Pending edits in the editor are saved first; if that fails the new reaction is not
            // created.
            if (!preSave()) return;

            // Get the currently selected reaction.
            int selIx = getList().getSelectedIx();
            Reaction sugBase;
            if (selIx > -1) {
                sugBase = getList().getItem(selIx);
            } else {
                sugBase = null;
            }

            // Create a new reaction dialog (passing reference to species to allow fuel) and execute.
            NewReactionDlg dlg = new NewReactionDlg(d_mgr, sugBase, d_specs);
            if (dlg.doModal() == guiDialog.OK) {

                // create the reaction and modify it as indicated by the inputs
                String name = dlg.getName();
                Reaction base = dlg.getBaseReac();
                Reaction.ReacType type = dlg.getReacType();
                // A null type, meaning a template was chosen, is passed straight to the
                // constructor; imprint below then copies the template's settings.
                Reaction reac = new Reaction(name, false, type);

                // Add the fuel for the reaction if it is defined
                if (dlg.getFuel() != null) {
                    reac.setFuel(dlg.getFuel());
                }

                // if need be, imprint on the template
                if (base != null) reac.imprint(base);

                // create add task
                Task addReacTask = new AddTask<Reaction>(d_mgr, reac);

                // and wrap
                PyroMod domain = d_mgr.getDomain();
                SelectTask wrapper = new SelectTask(domain, reac);
                wrapper.addTask(addReacTask);

                // If this is the first reaction added then set it as the active reaction.
                if (domain.getReactions().flatten().size() == 0) {
                    wrapper.addTask(domain.getReactions().taskSetActiveReaction(reac));
                }
                // Adding, selecting and possibly activating run as one task, so they are undone as
                // a single step.
                domain.getTaskManager().exec(wrapper, Intl.intl("New Reaction"));

                // Update view and selection
                getList().updateModelView(d_mgr);
                getList().select(reac);
                updateActions();
            }
        }

        private static final long serialVersionUID = 4782684556427102237L;
    }

}
