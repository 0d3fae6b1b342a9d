/*
 * Modal dialog for managing the project's sprinkler link models, built on ManagerDlg with New,
 * Library, Rename and Delete actions and a SprinklerLinkModelPanel as its editor. init must be
 * called before the dialog is used: it stores the manager, gives it to the rename action, passes
 * everything to ManagerDlg and sets which actions are enabled. Every list selection change reruns
 * updateActions, so Rename and Delete are enabled only while a model is selected.
 */
package eltabex.gui.devices;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Task;

public class SprinklerLinkModelManagerDlg extends ManagerDlg
{

	private static final long serialVersionUID = -9183950827654889044L;
	/**
	 * Positions are fixed: 0 New, 1 Library, 2 Rename, 3 Delete, and updateActions and init index
	 * into the array by these numbers.
	 */
	private final Action[] d_actions;
    private final IEditor d_editor;
    /**
     * Stays null until init is called; while it is null, updateActions disables New, Rename and
     * Delete.
     */
    private SprinklerLinkModelMgr d_sprinklerMgr;
    private JFrame d_owner;
    
    public SprinklerLinkModelManagerDlg(JFrame owner) {
        super(owner, Intl.intl("Sprinkler Link Models"), true/*modal*/);
        this.d_owner = owner;
        
        this.d_actions = new Action[] {
                new NewAction(),
                new LibraryAction(SprinklerLinkModel.class),
                new RenameAction<>(this, Intl.intl("sprinkler link model")),
                new DeleteAction()
            };
        this.d_editor = new SprinklerLinkModelPanel(this);

        setPreviewTypes("PROP", "RAMP");
    }
    
    private void updateActions() {
        // With a manager set and nothing selected (index -1), only New among the three handled
        // actions is enabled; the Library action at index 1 is left as it is.
        int selIx = getList().getSelectedIx();
        this.d_actions[0].setEnabled(this.d_sprinklerMgr != null);
        this.d_actions[2].setEnabled(this.d_sprinklerMgr != null && selIx > -1);
        this.d_actions[3].setEnabled(this.d_sprinklerMgr != null && selIx > -1);
    }

    public void valueChanged(ListSelectionEvent evt) {
        super.valueChanged(evt);
        updateActions();
    }
    
    public void init(SprinklerLinkModelMgr sprinklerMgr, SprinklerLinkModel sprinkler) {
        this.d_sprinklerMgr = sprinklerMgr;
        ((RenameAction) this.d_actions[2]).init(sprinklerMgr);
        super.init(this.d_sprinklerMgr, this.d_editor, this.d_actions, sprinkler);
        updateActions();
    }
    
    private class NewAction extends guiAction {
        
    	private static final long serialVersionUID = 9154714627772565686L;

		public NewAction() {
            super(Intl.intl("New") + "...");
        }
        
        public void actionPerformed(ActionEvent evt) {
            // preSave runs first so that pending edits to the current model are dealt with; if it
            // returns false, no model is created.
            if (preSave() == false) {
                return;
            }
            PyroMod domain = d_sprinklerMgr.getDomain();
            NewSprinklerLinkModelDlg dlg = new NewSprinklerLinkModelDlg(domain);
            if (dlg.doModal() == guiDialog.OK) {
                SprinklerLinkModel newSprinklerLinkModel = new SprinklerLinkModel(dlg.getSprinklerLinkName());
                Task t = new AddTask<SprinklerLinkModel>(d_sprinklerMgr, newSprinklerLinkModel);
                // The add task is placed inside a SelectTask and run by the domain's task manager
                // as one named step, which adds the model and selects it.
                SelectTask wrapper = new SelectTask(domain, newSprinklerLinkModel);
                wrapper.addTask(t);
                domain.getTaskManager().exec(wrapper, Intl.intl("New Sprinkler Link Model"));
                // The list is refreshed from the manager before the new model is selected, so the
                // model is already in the list when select is called.
                getList().updateModelView(d_sprinklerMgr);
                getList().select(newSprinklerLinkModel);
                // After the new model is loaded, the editor's modified flag is cleared so that the
                // load does not count as a pending change.
                d_editor.getEditorPanel().setModified(false);
                updateActions();
            }
        }
    }
}
