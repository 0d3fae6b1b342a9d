/*
 * A dialog for choosing a refine or coarsen factor from 1 to 4 for a set of grids, which shows the
 * resulting cell count for those grids and for all grids. The two radio buttons and their integer
 * fields report changes to the dialog's item and property listeners. Each change queues one
 * recount on the event queue. The recount reads the active factor and calls countCells for the
 * target grids, and with factor 1 for all other grids.
 */
package eltabex.gui.grid;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.swing.AbstractButton;
import javax.swing.SwingConstants;

import eltabex.Intl;
import eltabex.domain.Grid;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.IntVR;

public class RefineMeshDlg extends guiDialog implements ItemListener, PropertyChangeListener {

    private static final long serialVersionUID = -3219072534524758124L;
    
    private guiRadioButton			d_rbFine = 
		new guiRadioButton(Intl.intl("Refine Factor:"));
    private guiRadioButton			d_rbCoarse;

    private ValueField<Integer>		d_fldFine = 
		ValueFields.intFld(1, IntVR.between(1, 4, true, true));
    private ValueField<Integer>		d_fldCoarse;

    private Runnable				d_updateCellCount;

    public RefineMeshDlg(Window owner, final Collection<Grid> targetGrids, final Collection<Grid> allOtherGrids) {
        super(owner, Intl.intl("Refine Mesh"), 9);

        d_fldFine.setCommitOnValidEdit(true);

        d_rbCoarse = new guiRadioButton(Intl.intl("Coarsen Factor:"));
        d_fldCoarse = ValueFields.intFld(1, IntVR.between(1, 4, true, true));
        d_fldCoarse.setCommitOnValidEdit(true);

        new guiButtonGroup(new AbstractButton[] {
        	d_rbFine, d_rbCoarse
        });
        
        // With refine preselected, the first count uses the fine field's starting value of 1, so
        // it shows the current cell totals.
        d_rbFine.setSelected(true);

        d_rbCoarse.addItemListener(this);
        d_fldCoarse.addValueChangeListener(this);
        d_rbFine.addItemListener(this);
        d_fldFine.addValueChangeListener(this);
        
        final guiTextField numCells = new guiTextField();
        numCells.setHorizontalAlignment(SwingConstants.RIGHT);
        numCells.setEditable(false);
        
        final guiTextField totalCells = new guiTextField();
        totalCells.setHorizontalAlignment(SwingConstants.RIGHT);
        totalCells.setEditable(false);

        LinkStatus.link(d_rbFine, new Component[] {d_fldFine});
        LinkStatus.link(d_rbCoarse, new Component[] {d_fldCoarse});

        GridBagHelper baggins = new GridBagHelper(getDialogPane());
        baggins.addFilledRow(new guiLabel(Intl.intl("Please enter a value from 1 to 4:")));
        baggins.addIdentRow(new Object[] {d_rbFine, d_fldFine});
        baggins.addIdentRow(new Object[] {d_rbCoarse, d_fldCoarse});
        baggins.addFilledRow(new TitleSeparator(Intl.intl("Resulting Cells")));
        baggins.addIdentRow(new Object[] {new guiLabel(Intl.intl("Selected Meshes:")), numCells});
        baggins.addIdentRow(new Object[] {new guiLabel(Intl.intl("All Meshes:")), totalCells});
        
        d_updateCellCount = new Runnable() {
        	
        	@Override
        	public void run()	 {
        	
        		// The value stays 1 if neither button is selected. An invalid field returns early
        		// and leaves the last counts on screen.
        		double value = 1;
        		
        		if(isRefine()) {
        			
        			if(!d_fldFine.validateData(false, false))
        				return;
        			value = d_fldFine.getValue();
        		} else if(isCoarsen()) {
        			
        			if(!d_fldCoarse.validateData(false, false))
        				return;
        			// Coarsening divides instead, so a coarsen factor of 2 gives 0.5.
        			value = 1.0 / d_fldCoarse.getValue();
        		}
        			
        		long targetMeshCells = countCells(targetGrids, value);
        		// The other grids keep their size, so the total is the scaled target count plus
        		// their unscaled count.
        		long otherCells = countCells(allOtherGrids, 1);
        		
        		numCells.setValue(Long.toString(targetMeshCells));
        		totalCells.setValue(Long.toString(targetMeshCells + otherCells));
        	}
        };
        
        // Only queued here, so the first count runs on the event thread after the constructor has
        // finished.
        updateCellCount();
    } // RefineMeshDlg
    
    /**
     * Each grid adds the product of its three axis lengths times the factor, with each axis
     * floored at 1. For example, at factor 0.5 a grid of 10, 4 and 1 divisions gives 5 × 2 × 1 =
     * 10. Axes are not rounded, and the compound assignment truncates the double sum to a long.
     */
    public static long countCells(Collection<Grid> grids, double factor) {
    	
    	long n = 0L;
    	
		// Each scaled axis keeps at least one cell
		for(Grid g : grids)
			n += Math.max(1, g.getXDivisions().length * factor) * 
			     Math.max(1, g.getYDivisions().length * factor) * 
			     Math.max(1, g.getZDivisions().length * factor);
		
		return n;
    }
    
    public boolean isCoarsen() {
    	
    	return d_rbCoarse.isSelected();
    }
    
    public boolean isRefine() {
    	
    	return d_rbFine.isSelected();
    }

    public double getValue() {
    	
    	if (isRefine())
    		return d_fldFine.getValue();
    	// Without validation this returns the refine factor as is, or the reciprocal of the
    	// coarsen factor, such as 0.25 for 4.
    	return 1.0 / d_fldCoarse.getValue();
    }
    
    private void updateCellCount() {
    	
    	// Deferring through invokeLater runs the recount after the event that triggered it has
    	// been handled.
    	EventQueue.invokeLater(d_updateCellCount);
    }
    
    //--- ItemListener
    
    @Override
    public void itemStateChanged(ItemEvent e) {
    	
    	// Selection changes on either radio button trigger a recount.
    	updateCellCount();
    }
    
    //--- PropertyChangeListener
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    	
    	// Value changes in either factor field trigger the same recount.
    	updateCellCount();
    } // propertyChange

}
