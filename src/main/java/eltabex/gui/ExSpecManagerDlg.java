/*
 * Dialog for viewing and editing the extra species held by an ExSpecList. init stores the list,
 * gives the rename action the list, and passes the editor and action set to the ManagerDlg base.
 * Action enablement is recomputed after construction, init, each selection change and each new
 * record. NewAction asks ExSpecNewDlg for the species kind, builds the record, and runs its
 * addition through the domain task manager. The cell renderer shows each species by name and sets
 * its font from its type and the editor's modified state.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.util.Util;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Task;

/**
 * Manage extra species properties.
 * 
 * @see ExSpecList
 */
public class ExSpecManagerDlg extends ManagerDlg<ExSpec, ExSpecList> {
    /** Serialization */
    private static final long serialVersionUID = 7991146854485689613L;
    
    /** Object editor panel */
    private final IEditor  			d_editor = new ExSpecEditor(this);
    /** Pane actions (New, Library, Rename, Delete) */
    private final Action      		d_actions[] = new Action[] {
    									new NewAction(),
    									new LibraryAction(ExSpec.class),
    									new RenameAction<>(this, Intl.intl("extra species")),
    									new DeleteAction()
    							  	};

    /** Species list manager */
    private ExSpecList d_mgr;

    /** Cons */
    public ExSpecManagerDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Species"), true);
        setRenderer(new ExSpecListCellRen());
        updateActions();
    }
    
    /** Update actions based on current manager/editor state */
    public void updateActions() {
        // Indices follow d_actions: 0 is New, 2 is Rename and 3 is Delete. Library at index 1 is
        // never toggled here. Rename and Delete need both a manager and a selected index above -1.
        d_actions[0].setEnabled(d_mgr!=null); 										// New
        d_actions[2].setEnabled(d_mgr!=null && getList().getSelectedIx()>-1);		// Rename
        d_actions[3].setEnabled(d_mgr!=null && getList().getSelectedIx()>-1);		// Delete
    }

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        // The base handling runs first, and then every selection change re-evaluates whether
        // Rename and Delete are enabled.
        super.valueChanged(evt);
        updateActions();
    }
    
    /** Init dialog for suitable manager and desired editor state */
    public void init(ExSpecList mgr, ExSpec init) { 
        // d_mgr must be set before updateActions and NewAction use it. Until init runs it is null,
        // so New, Rename and Delete stay disabled.
        d_mgr = mgr;
        ((RenameAction) d_actions[2]).init(mgr);
        super.init(d_mgr, d_editor, d_actions, init);
        updateActions();
    }    

	private class NewAction extends guiAction {
	    private static final long serialVersionUID = -1252470174172443054L;

	    public NewAction() {
	        super(Intl.intl("New"));
	    }

	    /**
	     * Unsaved editor contents must be saved first. If preSave returns false, or the
	     * new-species dialog does not return OK, nothing is created.
	     */
	    @Override
	    public void actionPerformed(ActionEvent evt) {
	        // save current contents
	        if (!preSave())
	            return;	        
	        
	        //get appropriate domain
	        PyroMod domain = d_mgr.getDomain();
	        
	        // get new species attributes
	        ExSpecNewDlg dlg = new ExSpecNewDlg(ExSpecManagerDlg.this, d_mgr.getDomain());
	        if (dlg.doModal()!=guiDialog.OK)
	            return;
	        
	        // create & configure species
	        ExSpec rec;
	        // A predefined choice copies the entry looked up by id in ExSpecList.PREDEFINED. A
	        // custom choice is primitive, or otherwise lumped mass.
	        if (dlg.isPredefined()) {
	            String id = dlg.getSpeciesPredef();
	            rec = new ExSpec(ExSpecList.PREDEFINED.get(id));
	            assert rec != null;
	        }
	        else if (dlg.isCustom()) {
	            if (dlg.isPrimitive())
	                // create primitive
	                rec = new ExSpec(dlg.getSpeciesCustom(), ExSpec.TYPE_PRIMITIVE);
	            else // dlg.isLumped()
	                // create lumped
	                rec = new ExSpec(dlg.getSpeciesCustom(), ExSpec.TYPE_LUMPED_MASS);
	        }
	        else {
	            // unexpected state, ignore
	            rec = null; //silence warning
	            assert false; 
	        }

	        Task t = new AddTask<ExSpec>(d_mgr, rec);
            // select new record

            SelectTask wrapper = new SelectTask(domain, rec);
            // The add task is nested inside the select task, so a single exec runs both under one
            // "New Extra Species" entry.
            wrapper.addTask(t);
            domain.getTaskManager().exec(wrapper, Intl.intl("New Extra Species"));
            // After the task runs, the list is rebuilt from d_mgr and the new record is selected.
            // Clearing the editor's modified flag stops the freshly loaded record from rendering
            // as edited.
            getList().updateModelView(d_mgr); // refresh list contents
            getList().select(rec);
            d_editor.getEditorPanel().setModified(false);
            updateActions();
	    }
	}

	/** List cell renderer for species that displays modified state */
	private class ExSpecListCellRen extends DefaultListCellRenderer {
	    /** Serialization */
	    private static final long serialVersionUID = 4749567436250904536L;
	    
	    /**
	     * The fonts are built once per renderer and reused for every cell.
	     */
	    private Font d_italic   = new Font("SansSerif", Font.ITALIC, 11); 
	    private Font d_plain    = new Font("SansSerif", Font.PLAIN,  11); 
	    private Font d_bold     = new Font("SansSerif", Font.BOLD,   11);
	    private Font d_boldItalic     = new Font("SansSerif", Font.BOLD | Font.ITALIC,  11);
	    
	    @Override
	    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	        // The base renderer gets the name from Util.getName instead of the object, so that
	        // text is what the label shows. Disabled species are drawn disabled.
	        Component c = super.getListCellRendererComponent(list,  Util.getName((ExSpec) value), index, isSelected, cellHasFocus);
	        c.setEnabled(((ExSpec)value).isEnabled());

	        // Predefined species are bold. The row matching d_edix is italic while the editor
	        // reports changes. For example, a modified predefined row gets bold italic and an
	        // unmodified custom row gets plain.
	        boolean shouldBold = ((ExSpec)value).getType() == ExSpec.TYPE_PREDEFINED;
	        //now check if we should be italicized
	        if (index == d_edix && d_editor.isModified()) {
	            //modified gets italicized
                if (shouldBold) {
                    c.setFont(d_boldItalic);
                }
                else {
                    c.setFont(d_italic);
                }
	        } else {
                if (shouldBold) {
                    c.setFont(d_bold);
                }
                else {
                    c.setFont(d_plain);
                }
	        }
	        
	        return c;
	    }
	}
}
