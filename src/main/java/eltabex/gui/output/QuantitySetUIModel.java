/*
 * Holds the same quantity-selection logic as the dialog, but as a windowless component: a checkbox
 * table, a count label and a velocity-sign combo that callers place in their own layout through
 * the getters. The constructor builds the model for the set's output type with a description,
 * loads the set's current quantities, and then attaches a listener that refreshes the count label
 * and the velocity controls on each change. No validation step runs here, so callers check
 * isValidSelCount themselves. getSaveTask returns an undoable task that writes the chosen
 * quantities and velocity sign to the set.
 */
package eltabex.gui.output;

import static eltabex.Intl.intl;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.table.TableColumn;

import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.VelocitySign;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;

public class QuantitySetUIModel {

    private final AMeasurementSet d_measurementSet;
    private       MeasurementTableModel  d_model;

    private final guiTable	    d_tEnabledQuantities;
    private final JScrollPane   d_spEnabledQuantities;
    private final guiLabel      d_lNumberQuantsChosen;
    private final guiLabel      d_velSignLbl;
    private final guiComboBox<VelocitySign> d_velSignCB;

    /**
     * Limit used by isValidSelCount and the count label; Integer.MAX_VALUE means no limit is
     * shown.
     */
    private final int d_maxQuantities;

    /////////////////   INITIALIZATION    ////////////////////

    public QuantitySetUIModel(AMeasurementSet mset,String desc, int maxQuants)
    {
        d_measurementSet    = mset;
        d_maxQuantities     = maxQuants;
        // The model built here is given the description, while the one rebuilt in
        // updateMeasurementTableModel uses the constructor without it.
        d_model             = new MeasurementTableModel(mset.getOutputType(),desc);
        d_tEnabledQuantities = new guiTable(d_model, 0);
        d_tEnabledQuantities.setCellSelectionEnabled(false);
        d_tEnabledQuantities.setShowVerticalLines(false);
        d_spEnabledQuantities = new JScrollPane(d_tEnabledQuantities);
        d_lNumberQuantsChosen = new guiLabel(intl("0 Quantities Chosen"));
        d_lNumberQuantsChosen.setForeground(Color.BLUE);
        d_tEnabledQuantities.autoSizeColumns(true, 200);
        // Column 0 holds the Boolean check flags; capping it at its preferred width keeps it
        // narrow when resized.
        TableColumn checkCol = d_tEnabledQuantities.getColumnModel().getColumn(0);
        checkCol.setMaxWidth(checkCol.getPreferredWidth());

        // Velocity Sign
        d_velSignLbl = new guiLabel(intl("Velocity Sign:"));
        d_velSignCB  = new guiComboBox<>(VelocitySign.values());
        d_velSignLbl.setToolTipText("PLOT3D_VELO_INDEX");

        // model
        loadValues();
        // Listener must be after the model is loaded so it doesn't fire during loading
        d_model.addTableModelListener(evt -> {
            updateNumQuantsSelected();
            updateVelSign();
        });

    }


    /////////////////   MODEL    ////////////////////

    public void loadValues()
    {
        // enabled quantities
        d_model.loadValues(d_measurementSet.getQuantities());
        // The combo is synced only when the set records velocity, and this relies on a newly
        // created velocity quantity equalling the stored one.
        if (d_measurementSet.getQuantities().contains(Quantity.VELOCITY.create())) {
            d_velSignCB.setSelectedItem(d_measurementSet.getVelocitySign());
        }

        updateNumQuantsSelected();
        updateVelSign();
    }

    public void selectQuantities(Set<IQuantity> quants)
    {
        for (IQuantity quant : quants) {
            // Each quantity must be a row of the index map; otherwise ix is null and unboxing it
            // fails.
            Integer ix = d_model.getIxMap().get(quant);
            d_tEnabledQuantities.setValueAt(Boolean.TRUE, ix, 0);
        }
    }

    public Collection<IQuantity> getSelectedQuantities()
    {
        return d_model.saveValues();
    }

    public void updateUI()
    {
        d_tEnabledQuantities.updateUI();
    }

    protected Task getSaveTask()
    {
        // Captured now, so later table edits do not change what the task saves.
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
                // Tested on the new quantities, so the sign is written only if velocity was saved.
                if (d_measurementSet.getQuantities().contains(Quantity.VELOCITY.create())) {
                    d_measurementSet.setVelocitySign(d_velSignCB.getSelectedItem());
                }
            }
        };
    }

    /////////////////   VALIDATION    ////////////////////

    public boolean isValidSelCount()
    {
        // With a limit of 4, four ticks give true and five give false.
        return countSelQuantities()<=d_maxQuantities;
    }

    public int countSelQuantities()
    {
        int count = 0;

        for (int n=0; n < d_tEnabledQuantities.getRowCount(); ++n) {
            // Assumes every row's column 0 holds a non-null Boolean.
            boolean selected = ((Boolean)d_tEnabledQuantities.getValueAt(n, 0)).booleanValue();

            if (selected) ++count;
        }
        return count;
    }

    public int getMaxAllowedQuants()
    {
        return d_maxQuantities;
    }

    public void updateNumQuantsSelected()
    {
        int count               = countSelQuantities();
        // Red only above the limit; for example, five ticks against a limit of 4 show "5/4
        // Quantities Chosen" in red.
        Color c                 = (count > d_maxQuantities) ? Color.RED : Color.BLUE;
        d_lNumberQuantsChosen.setForeground(c);
        String text;
        if(d_maxQuantities < Integer.MAX_VALUE){
            text = String.format(intl("%d/%d Quantities Chosen"), count, d_maxQuantities);
        }else{
            text = String.format(intl("%d Quantities Chosen"), count);
        }
        d_lNumberQuantsChosen.setText(text);        
    }

    public void updateVelSign()
    {
        Integer ix = d_model.getIxMap().get(Quantity.VELOCITY.create());
        // The controls are left as they are when the output type has no velocity row.
        if (ix != null) {
            boolean enabled = d_model.getEnableStatus(ix);
            d_velSignLbl.setEnabled(enabled);
            d_velSignCB.setEnabled(enabled);
        }
    }

    protected boolean isMsrSelected(final IQuantity msr) {
        return d_model.isMsrSelected(msr);
    }
    
    public boolean containsQauntity(IQuantity quantity){
        return d_model.getIxMap().containsKey(quantity);
    }

    /////////////////   TABLE    ////////////////////
    
    protected void updateMeasurementTableModel(){
        // The listener is attached before loadValues here, so change events raised while loading
        // refresh the label and the velocity controls.
        Collection<IQuantity> quantities = d_model.saveValues();
       d_model = new MeasurementTableModel(d_measurementSet.getOutputType());
        d_tEnabledQuantities.setModel(d_model);
        d_tEnabledQuantities.autoSizeColumns(true, 200);
        TableColumn checkCol = d_tEnabledQuantities.getColumnModel().getColumn(0);
        checkCol.setMaxWidth(checkCol.getPreferredWidth());
        d_model.addTableModelListener(e -> {
            updateNumQuantsSelected();
            updateVelSign();
        });
        d_model.loadValues(new HashSet<IQuantity>(quantities));
    }

    
    // /////////////// GETTERS ///////////
    public JScrollPane getspEnabledQuantities() {
        return d_spEnabledQuantities;
    }

    public guiLabel getNumberQuantsChosen() {
        return d_lNumberQuantsChosen;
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
    // ///////////////// GETTERS /////////////////////

    public  void clearSelection() {
        // Unticks every row, repaints, and then refreshes the count label directly.
        for (int m=0; m < d_tEnabledQuantities.getRowCount(); ++m) {
            d_tEnabledQuantities.setValueAt(Boolean.FALSE, m, 0);
        }
        d_tEnabledQuantities.updateUI();
        updateNumQuantsSelected();
    }

}
