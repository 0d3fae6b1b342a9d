package eltabex.gui.boundcond;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Task;

/**
 * A Dialog which enables direct editing of materials
 *
 * @see Material
 * @see MaterialManager
 * @see MaterialPanel
 */
public class MaterialManagerDlg extends ManagerDlg {

    private static final long serialVersionUID = -6174319026326721262L;
    private final Action[] d_actions;
    private final IEditor d_editor;
    private MaterialManager d_matMgr;
    private JFrame d_owner;

    /**
     * @param owner - dialog's parent
     */
    public MaterialManagerDlg(JFrame owner) {

        super(owner, Intl.intl("Edit Materials"), true);
        d_owner = owner;
        // The index order is relied on in updateActions and init: 0 new, 1 library, 2 rename, 3
        // delete.
        d_actions = new Action[]{new NewAction(), new ManagerDlg.LibraryAction(Material.class), new RenameAction<>(this, Intl.intl("material")), new ManagerDlg.DeleteAction()};
        d_editor = new MaterialPanel(this);
    }

    /**
     * update disabled/enabled status of menu items, toolbar
     */
    private void updateActions() {

        int selIx = this.getList().getSelectedIx();
        d_actions[0].setEnabled(d_matMgr != null);          // new action
        // Rename and delete need a manager and a selected row. The library action is never toggled
        // here.
        d_actions[2].setEnabled((d_matMgr != null) && (selIx > -1));    // rename action
        d_actions[3].setEnabled((d_matMgr != null) && (selIx > -1));    // delete action
    }

    /**
     * This is an implementation of the interface in super
     *
     * @see ManagerDlg#valueChanged
     */
    @Override
    public void valueChanged(ListSelectionEvent evt) {

        super.valueChanged(evt);    // save previous, set current
        updateActions();
    }

    /**
     * initialize manager
     */
    public void init(MaterialManager matMgr, Material init) {

        d_matMgr = matMgr;
        ((RenameAction) d_actions[2]).init(matMgr);   // initialize actions
        super.init(d_matMgr, d_editor, d_actions, init);
        updateActions();
    }

    /**
     * action for creating a new material; may use contents of current
     * material as base material
     *
     * @see Material
     */
    private class NewAction extends guiAction {

        private static final long serialVersionUID = 61273074678084049L;

        /**
         * ctor
         */
        public NewAction() {

            super(Intl.intl("New") + "...");
        }

        /**
         * Event handler for dlg
         *
         * @param evt event
         */
        @Override
        public void actionPerformed(ActionEvent evt) {

            // Commits or validates pending edits to the current material first. If that fails,
            // nothing is created.
            if (!preSave()) {
                return;
            }

            // get currently selected material, use for init options
            int selIx = getList().getSelectedIx();
            Material mat;
            if (selIx >= 0) {
                mat = (Material) getList().getItem(selIx);
            } else {
                mat = null;
            }

            // get list name & current selected material for initialization
            NewMaterialDlg dlg = new NewMaterialDlg(MaterialManagerDlg.this, d_matMgr, mat);
            PyroMod domain = d_matMgr.getDomain();
            // A result of 1 is treated as acceptance; any other result leaves the model unchanged.
            if (dlg.doModal() == guiDialog.OK) {

                Material base = dlg.getBaseMat();
                if (base == null) {
                    return;
                }

                // copy properties of base
                Material newMaterial = new Material(dlg.getName(), base.getPyrolysis(), base.getThermalProps());
                newMaterial.setCustomFDSProps(base.getCustomFDSProps());

                // create new material & task, select new material in editor
                Task t = new AddTask<>(d_matMgr, newMaterial);
                // Wrapping the add in a SelectTask lets the whole change run through the task
                // manager as a single named step.
                SelectTask wrapper = new SelectTask(domain, newMaterial);
                wrapper.addTask(t);
                domain.getTaskManager().exec(wrapper, Intl.intl("New Material"));

                // update editor & list
                getList().updateModelView(d_matMgr);
                getList().select(newMaterial);
                // The freshly selected material starts unmodified, so switching away does not
                // prompt for a save.
                d_editor.getEditorPanel().setModified(false);
                updateActions();
            }
        }
    }
}
