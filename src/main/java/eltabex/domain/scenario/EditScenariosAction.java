/*
 * Opens a scenario manager dialog over the model's scenario list and wires its New, Rename,
 * Activate and Delete buttons. The menu action gets the running application's mediator and main
 * frame and hands them to run. run builds the buttons, installs a selection handler that enables
 * or disables them, and then blocks in the dialog. New first asks the dialog to save pending
 * edits. It then shows a small dialog for a name and a base scenario, copies the base through the
 * task manager, refreshes and selects the copy, and activates it.
 */
package eltabex.domain.scenario;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;
import eltabex.gui.actions.Actions;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.Task;

public class EditScenariosAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    
    public EditScenariosAction() {
        putValue(NAME, Intl.intl("Edit Scenarios..."));

        putValue(SHORT_DESCRIPTION, Intl.intl("Edit Scenarios"));
        putValue(LONG_DESCRIPTION, Intl.intl("Edit scenarios for this model."));
        
        // One 16-pixel image fills both the large and the small icon slot, so both show the same
        // picture.
        ImageIcon img16 = Actions.createIcon("eltabex/icons/composite16_3.gif");
        putValue(LARGE_ICON_KEY, img16);
        putValue(SMALL_ICON, img16);
    }
 
    @Override
    public void actionPerformed(ActionEvent e) {
        // The main frame becomes the dialog's owner, and the mediator is the model whose scenarios
        // are edited.
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();
        run(pySim.getMainFrame(), pyMod);
    }
    
    /**
     * Everything is built fresh on each call, and the button lambdas capture pyMod and mgrDlg, so
     * they act on the model passed here.
     */
    public static void run(JFrame owner, PyroMod pyMod) {
        
        ManagerDlg<Scenario, ScenarioList> mgrDlg;
        guiAction actNew, actDelete, actActivate;
        RenameAction<Scenario,ScenarioList> actRename;
        
        // Create action buttons
        mgrDlg = new ManagerDlg<>(owner, Intl.intl("Edit Scenarios"), false);
        
        actNew = new guiAction(Intl.intl("New..."), evt -> {
            handleMgrNew(pyMod, mgrDlg);
        });
        
        // The rename action is initialised with the same scenario list that the dialog displays.
        actRename = new RenameAction<>(mgrDlg, Intl.intl("Scenario Object"), true);
        actRename.init(pyMod.getScenarios());
        
        // Delete removes whichever item is current in the dialog; the selection handler below
        // keeps this button disabled when only one scenario remains.
        actDelete = new guiAction(Intl.intl("Delete"), evt -> mgrDlg.deleteCurrentItem());
        
        // Activate uses the current list selection; the button is enabled only while something is
        // selected.
        actActivate = new guiAction(Intl.intl("Activate"), evt -> {
            ActivateAction.run(pyMod, mgrDlg.getSelectedInList());
        });
        
        // Configure the behavior of the buttons when an item is selected
        mgrDlg.setSelectionHandler((obj) -> {
            boolean noSelection = (mgrDlg.getSelectedInList() == null);
            // flatten() counts every scenario. With a single scenario, 1 < 2 makes lastItem true,
            // so Delete stays disabled and this dialog cannot remove the last remaining scenario.
            boolean lastItem = (pyMod.getScenarios().flatten().size()<2);
            
            actNew.setEnabled(true);
            actRename.setEnabled(!noSelection);
            actDelete.setEnabled(!noSelection && !lastItem);
            actActivate.setEnabled(!noSelection);
        });
        
        // Initialize and display the dialog
        mgrDlg.init(pyMod.getScenarios(), new EditScenariosEditor(), null, 
                    new guiAction [] { actNew, actRename, actActivate, actDelete }, 
                    pyMod.getScenarios().getActive());
    
        mgrDlg.doModal();  // blocks until closed
    }
    
    /**
     * Creates a scenario from user input; it does nothing if pending edits fail to save or the
     * user does not press OK.
     */
    private static void handleMgrNew(PyroMod pyMod, ManagerDlg<Scenario,ScenarioList> mgrDlg) {
        Scenario newScenario;
        
        if (!mgrDlg.preSave())   // force any pending changes to be saved before the New
            return;              // action.
        
        // The dialog is owned by the manager dialog, so it appears over it.
        NewScenarioDlg scenarioDlg = new NewScenarioDlg(mgrDlg, Intl.intl("New Scenario"), 
                9, pyMod);
        // Only OK creates a scenario; any other result leaves the model untouched.
        if (scenarioDlg.doModal()==guiDialog.OK) {
            newScenario = createNewScenario(pyMod, 
                    scenarioDlg.getSelectedScenario(), scenarioDlg.getNewName());
            // The list is refreshed from the scenario list before selecting, so the newly added
            // scenario is there to select; only after that is it made the active scenario.
            mgrDlg.getList().updateModelView(pyMod.getScenarios());
            mgrDlg.getList().select(newScenario);
            ActivateAction.run(pyMod, newScenario);
        }
    }
    
    /**
     * The copy constructor takes the base's disabled-object set, description and name, and the
     * name is replaced right after, so the new scenario starts with the same objects disabled. It
     * is added by executing an AddTask through the model's task manager, labelled "New Scenario",
     * rather than by inserting it into the list directly.
     */
    protected static Scenario createNewScenario(PyroMod pyMod, Scenario base, String name) {
        Scenario newScenario = new Scenario(base);
        newScenario.setName(name);
        Task tsk = new AddTask<>(pyMod.getScenarios(), new Scenario[] { newScenario });
        pyMod.getTaskManager().exec(tsk, Intl.intl("New Scenario"));
        return newScenario;
    }
    
    /**
     * Collects a name for the new scenario and an existing scenario to copy from; the caller reads
     * both getters after doModal returns OK.
     */
    private static class NewScenarioDlg extends guiDialog {
        private static final long serialVersionUID = 1L;
        
        private PyroMod pyMod;
        private static guiTextField scenarioNameField;
        private JComboBox<Scenario> scenarioBox;
        
        public NewScenarioDlg(Window owner, String title, int buttons, PyroMod pyroMod) {
            super(owner, title, buttons);
            pyMod = pyroMod;

            guiPanel dlgPanel = getDialogPane();
            
            dlgPanel.setLayout(new GridBagLayout());
            
            String scenarioNameLabel = Intl.intl("Scenario Name:");
            scenarioNameField = new guiTextField();
            // The field is prefilled by generateName on the model's Scenario names, so OK can be
            // pressed without typing.
            scenarioNameField.setText(pyMod.getNames(Scenario.class).generateName());
            scenarioNameField.setMinChars(1);
            scenarioNameField.setRangeCheck(true);
            // The field is checked as soon as it loses focus, not only when the dialog closes.
            scenarioNameField.addFocusListener(new FocusListener() {
                @Override
                public void focusLost(FocusEvent e) {
                    scenarioNameField.validateData(true, false);
                }
                @Override
                public void focusGained(FocusEvent e) {
                }
            });
            
            // The choices are the Scenario members of the model's list, sorted by name; scenarios
            // named "b" and "a" appear as a, b.
            scenarioBox = new JComboBox<>(new Vector<Scenario>(pyMod.getScenarios().getMembers(Scenario.class)
                    .stream().sorted(Comparator.comparing(Scenario::getName)).collect(Collectors.toList())));
            scenarioBox.setRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                        boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    // Only the name is shown; Scenario.toString would otherwise display the class,
                    // hash code and disabled set.
                    setText(((Scenario)value).getName());
                    return this;
                }
             });
            

            
            GridBagHelper gbh = new GridBagHelper(dlgPanel);
            gbh.addRow(new Object[] { scenarioNameLabel, scenarioNameField});
            gbh.addRow(new Object[] { Intl.intl("Based On:"), scenarioBox, 1.0});
            gbh.finalizeRows();
        }
        
        protected String getNewName() {
            return scenarioNameField.getText();
        }
        
        protected Scenario getSelectedScenario() {
            return (Scenario)scenarioBox.getSelectedItem();
        }

        @Override
        public boolean validateData(boolean showwarn, boolean allowmodify) {
            try {
                // Appending ".tmp" and parsing the result with Paths.get checks that the name can
                // form a file name. A name that the platform's path syntax rejects, such as one
                // containing a NUL character, throws InvalidPathException.
                String fn = new File(scenarioNameField.getText() + ".tmp").getPath();
                Paths.get(fn);         // test filename
                // Could also check for uniqueness of CHID here.
                return true;
            } catch (InvalidPathException ex) {
                // The error is shown over the dialog's parent, and returning false reports the
                // entry as invalid.
                JOptionPane.showMessageDialog(
                        getParent(), 
                        Intl.intl("Invalid scenario name."), 
                        Intl.intl("Invalid Entry"), 
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
    }
}
