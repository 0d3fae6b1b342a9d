/*
 * Shows the quantities of a measurement set as a checkbox table in a resizable dialog, with a
 * velocity-sign choice, and turns the user's ticks into an undoable save task. The constructor
 * builds the table from a MeasurementTableModel for the set's output type and loads the set's
 * current quantities. It then attaches a listener so each model change refreshes the chosen-count
 * label and the enabled state of the velocity-sign controls. validateData rejects more ticks than
 * the maximum before the base validation runs. getSaveTask snapshots the selection and returns a
 * task that writes it to the set, keeping the old values for undo. The dialog size is loaded from
 * and saved to the two preference keys.
 */
package eltabex.gui.output;

import static eltabex.Intl.intl;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.VelocitySign;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.SplitButton;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.TypedProp;

/**
 * Dialog used to choose which quantities a measurement set records.
 */
public class QuantitySetDlg extends guiDialog
{
    private static final long serialVersionUID = 6869169854791368907L;

    /**
     * Taken from the running application at construction; the cast throws ClassCastException if
     * the application is not an EltaBex.
     */
    private final PyroMod       d_pyromod = ((EltaBex)(Application.getApp())).getMediator();

    private final AMeasurementSet d_measurementSet;
    /**
     * Not final because updateMeasurementTableModel swaps in a new model, and each new model needs
     * its own listener.
     */
    private       MeasurementTableModel  d_model;

    private final guiTable	    d_tEnabledQuantities;
    private final JScrollPane   d_spEnabledQuantities;
    private final guiLabel      d_lNumberQuansChosen;
    private final guiLabel      d_velSignLbl;
    private final guiComboBox<VelocitySign> d_velSignCB;

    /**
     * Upper limit on ticked rows, enforced in validateData and shown in the count label;
     * Integer.MAX_VALUE means no limit is shown.
     */
    private final int d_maxQuantities;
    private final JButton           d_resetButton;

    /** Keys to save this dialog's size to preferences */
    private final TypedProp<Integer> d_prefSizeX, d_prefSizeY;

    /**
     * Each extra action passed to the constructor gets this dialog stored under this key, so the
     * action can reach the dialog that owns it.
     */
    public static final String DLG = "QuantityDlg";  // key under which the dialog is stored on its actions


    /////////////////   INITIALIZATION    ////////////////////

    public QuantitySetDlg(JFrame owner, String title, final AMeasurementSet mset, int maxQuantities,
            TypedProp<Integer> prefSizeX, TypedProp<Integer> prefSizeY, Action... actions)
    {
        // configure dialog
        super(owner, title, 9);
        d_measurementSet   = mset;
        d_maxQuantities    = maxQuantities;
        d_prefSizeX        = prefSizeX;
        d_prefSizeY        = prefSizeY;
        d_model            = new MeasurementTableModel(mset.getOutputType());
        d_tEnabledQuantities = new guiTable(d_model, 0);
        d_tEnabledQuantities.setCellSelectionEnabled(false);
        d_tEnabledQuantities.setShowVerticalLines(false);
        d_spEnabledQuantities = new JScrollPane(d_tEnabledQuantities);
        d_lNumberQuansChosen = new guiLabel(intl("0 Quantities Chosen"));
        getNumberQuansChosen().setForeground(Color.BLUE);
        d_tEnabledQuantities.autoSizeColumns(true, 200);
        // Column 0 holds the Boolean check flags. Capping its maximum width at its preferred width
        // keeps it narrow, so extra width on resize goes to the other columns.
        TableColumn checkCol = d_tEnabledQuantities.getColumnModel().getColumn(0);
        checkCol.setMaxWidth(checkCol.getPreferredWidth());

        // Velocity Sign
        d_velSignLbl = new guiLabel(intl("Velocity Sign:"));
        d_velSignCB  = new guiComboBox<>(VelocitySign.values());
        getVelSignLbl().setToolTipText("PLOT3D_VELO_INDEX");  // TODO: translation

        // Reset button
        if (actions.length > 0) { // extra actions => combined with Clear under a single menu button
            // The popup lists the clear command first, then the extra actions in the order they
            // were passed.
            final JPopupMenu resetMenu = new JPopupMenu();
            resetMenu.add(new ClearAction(intl("Clear Selection")));

            for (Action action : actions) {
                action.putValue(DLG, this);  // dialogs must be keyed onto their actions
                resetMenu.add(action);
            }
            d_resetButton = new JButton(intl("Reset..."));
            d_resetButton.addActionListener(evt -> {
                // Opens the popup just under the button's lower-left corner: x is 1 and y is the
                // button's current height.
                int x = 1;
                int y = d_resetButton.getSize().height;
                resetMenu.show(d_resetButton, x, y);
            });
        }
        else { // no extra actions => the button only clears the selection
            d_resetButton = new JButton(intl("Clear Selection"));
            d_resetButton.addActionListener(evt -> clearSelection());
        }

        // model
        loadValues();
        // Listener must be after the model is loaded so it doesn't fire during loading
        d_model.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Keeps the count label and the velocity controls in step with every tick or
                // untick.
                updateNumQuansSelected();
                updateVelSign();
            }
        });

        setResizable(true);
        setMinimumSizeEnabled(true);

        // preferred size
        loadPreferredSize(d_prefSizeX.key.toString(), d_prefSizeY.key.toString());
    }


    /////////////////   INHERITED    ////////////////////

    protected String getTaskDesc() { return intl("Save Quantities"); }

    @Override
    public int doModal()
    {
        // Size is saved whatever the result, so a cancelled dialog also keeps its new size.
        int result = super.doModal();
        // save size when the modal returns
        savePreferredSize(d_prefSizeX.key.toString(), d_prefSizeY.key.toString());
        return result;
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        // make sure not too many quantities were selected
        int count = countSelQuantities();

        // For example, with a maximum of 5 and 6 rows ticked, the error is shown and false is
        // returned, so the base validation never runs.
        if (count > d_maxQuantities) {
            JOptionPane.showMessageDialog(this,
                    String.format(intl("Please choose no more than %d quantities."), d_maxQuantities),
                    intl("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return super.validateData(showWarn, allowModify);
    }


    /////////////////   MODEL    ////////////////////

    public void loadValues()
    {
        // enabled quantities
        d_model.loadValues(d_measurementSet.getQuantities());
        // The sign is copied into the combo only when the set records velocity; otherwise the
        // combo keeps its current item. The lookup depends on a newly created velocity quantity
        // being equal to the one stored in the set.
        if (d_measurementSet.getQuantities().contains(Quantity.VELOCITY.create())) {
            getVelSignCB().setSelectedItem(d_measurementSet.getVelocitySign());
        }

        updateNumQuansSelected();
        updateVelSign();
    }

    public void selectQuantities(Set<IQuantity> quantities)
    {
        for (IQuantity quantity : quantities) {
            // Each quantity passed must be a row of the model's index map; otherwise idx is null
            // and unboxing it for setValueAt throws.
            Integer idx = d_model.getIxMap().get(quantity);
            d_tEnabledQuantities.setValueAt(Boolean.TRUE, idx, 0);
        }
    }

    public void updateUI()
    {
        d_tEnabledQuantities.updateUI();
    }

    protected Collection<IQuantity> getSelectedQuantities()
    {
        return d_model.saveValues();
    }

    protected Task getSaveTask()
    {
        // The selection is captured when the task is built, so table edits made after this call do
        // not change what the task saves.
        final Collection<IQuantity> measurements = getSelectedQuantities();
        return new AUndoableTask()
        {
            // saved state
            private List<IQuantity> d_oldMeasurements;
            private VelocitySign    d_oldVelocitySign;

            // Undo the enabled measurements
            @Override
            public void undo()
            {
                d_measurementSet.setQuantities(d_oldMeasurements);
                d_measurementSet.setVelocitySign(d_oldVelocitySign);
            }

            @Override
            public void run()
            {
                // get quantities and remove disabled
                d_oldMeasurements = new ArrayList<>(d_measurementSet.getQuantities());
                d_measurementSet.setQuantities(measurements);
                //Velocity Sign
                d_oldVelocitySign = d_measurementSet.getVelocitySign();
                // Checked against the new quantities, so the combo's sign is written only when
                // velocity is part of the saved selection.
                if (d_measurementSet.getQuantities().contains(Quantity.VELOCITY.create())) {
                    d_measurementSet.setVelocitySign(getVelSignCB().getSelectedItem());
                }
            }
        };
    }

    /////////////////   VALIDATION    ////////////////////

    private int countSelQuantities()
    {
        int count = 0;

        for (int n=0; n < d_tEnabledQuantities.getRowCount(); ++n) {
            // Unboxing assumes every row's column 0 holds a non-null Boolean.
            boolean selected = (Boolean)(d_tEnabledQuantities.getValueAt(n, 0));

            if (selected) ++count;
        }
        return count;
    }

    protected void updateNumQuansSelected()
    {
        int count               = countSelQuantities();
        // Turns red only above the limit. With a maximum of 6, seven ticks show "7/6 Quantities
        // Chosen" in red, and six show "6/6" in blue.
        Color c                 = (count > d_maxQuantities) ? Color.RED : Color.BLUE;
        getNumberQuansChosen().setForeground(c);
        String text;
        // Integer.MAX_VALUE marks an unlimited set, so only the count is shown, as in "3
        // Quantities Chosen".
        if (d_maxQuantities < Integer.MAX_VALUE) {
            text = String.format(intl("%d/%d Quantities Chosen"), count, d_maxQuantities);
        }
        else {
            text = String.format(intl("%d Quantities Chosen"), count);
        }
        getNumberQuansChosen().setText(text);
    }

    protected void updateVelSign()
    {
        Integer ix = d_model.getIxMap().get(Quantity.VELOCITY.create());
        // When the output type has no velocity row, the label and combo keep whatever enabled
        // state they had.
        if (ix != null) {
            boolean enabled = d_model.getEnableStatus(ix);
            getVelSignCB().setEnabled(enabled);
            getVelSignLbl().setEnabled(enabled);
        }
    }

    protected boolean isMsrSelected(final IQuantity msr) {
        return d_model.isMsrSelected(msr);
    }



    /////////////////   TABLE    ////////////////////

    public boolean containsQauntity(IQuantity quantity) {
        return d_model.getIxMap().containsKey(quantity);
    }

    /**
     * Rebuilds the table for the set's current output type and carries over the ticked quantities.
     * Here the listener is attached before loading, the reverse of the constructor's order, so
     * change events raised while loading reach updateNumQuansSelected and updateVelSign.
     */
    protected void updateMeasurementTableModel() {
        Collection<IQuantity> quantities = d_model.saveValues();
        d_model = new MeasurementTableModel(d_measurementSet.getOutputType());
        d_tEnabledQuantities.setModel(d_model);
        d_tEnabledQuantities.autoSizeColumns(true, 200);
        TableColumn checkCol = d_tEnabledQuantities.getColumnModel().getColumn(0);
        checkCol.setMaxWidth(checkCol.getPreferredWidth());
        d_model.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                updateNumQuansSelected();
                updateVelSign();
            }
        });
        // Handed over as a HashSet built from the values saved from the old model.
        d_model.loadValues(new HashSet<>(quantities));
    }

    public PyroMod getPyroMod() {
        return d_pyromod;
    }

    public SimParams.FileOutput getFileOutput() {
        // Looked up through the mediator on every call, so it reflects the current simulation
        // parameters.
        return d_pyromod.getSimParams().getFileOutput();
    }

    // /////////////// GETTERS ///////////

    public JScrollPane getspEnabledQuantities() {
        return d_spEnabledQuantities;
    }

    public guiLabel getNumberQuansChosen() {
        return d_lNumberQuansChosen;
    }

    public guiLabel getVelSignLbl() {
        return d_velSignLbl;
    }

    public guiComboBox<VelocitySign> getVelSignCB() {
        return d_velSignCB;
    }

    public guiTable getQuantitiesTable() {
        return d_tEnabledQuantities;
    }

    public JButton getResetButton() {
        return d_resetButton;
    }
    // ///////////////// GETTERS /////////////////////

    // ------------------------ Helper Classes --------------------------------------

    /** Shows the menu of the split button that fired it. */
    protected class ResetAction extends guiAction {
        private static final long serialVersionUID = -5099678688259771817L;

        public ResetAction(String name) { super(name); }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() instanceof SplitButton) {     // display the menu
                SplitButton btn = (SplitButton) e.getSource();
                int x = 0;
                int y = btn.getPreferredSize().height;
                btn.getMenu().show(btn, x, y);
            }
        }
    }

    /**
     * Clears every row, repaints the table, and then refreshes the count label directly.
     */
    protected void clearSelection() {
        for (int m=0; m < d_tEnabledQuantities.getRowCount(); ++m) {
            d_tEnabledQuantities.setValueAt(Boolean.FALSE, m, 0);
        }
        d_tEnabledQuantities.updateUI();
        updateNumQuansSelected();
    }

    /**
     * Added as the first entry of the reset popup when extra actions exist.
     */
    protected class ClearAction extends guiAction {
        private static final long serialVersionUID = -2553535237002728307L;

        public ClearAction(String name) { super(name); }

        @Override
        public void actionPerformed(ActionEvent e) {
            clearSelection();
        }
    }

}
