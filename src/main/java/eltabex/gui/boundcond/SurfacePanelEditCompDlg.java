/*
 * Edits the components of one surface layer as a two-column table of mass fraction and material
 * name. The constructor builds the table and limits the material column to the names of the
 * manager's materials, sorted by Util.sort. It then fills rows from the given components through
 * loadData and restores the saved dialog size. validateData rejects the table when a material
 * repeats or the fractions do not sum to 1. getSurfComponent then turns each complete row back
 * into a component by looking its name up in the manager.
 */
package eltabex.gui.boundcond;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.TableModel;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.ResizableTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;

/**
 * The basic skeleton of a Surface Panel components dialog.
 *
 */
public class SurfacePanelEditCompDlg extends guiDialog {
	// ----- DATA -----------------
	private static final long serialVersionUID = 6170676201237742926L;
	private guiTableEditor d_editor;
	private guiTable d_table;
	private final Collection<SurfComposition.SurfLayer.SurfComponent> d_surfComp;
	private final MaterialManager d_matMgr;
	/**
	 * Caps the table at 20 rows; setRowLimit applies it before any rows are loaded.
	 */
	private final int d_rowLimit = 20;
	
	public SurfacePanelEditCompDlg( 
			Collection<SurfComposition.SurfLayer.SurfComponent> surfComp,
			MaterialManager matMgr )
	{
		// Parent Constructor
		super(Application.getApp().getActiveFrame(), 
				Intl.intl("Composition"),
				9);

		// Store data objects
		d_surfComp = surfComp;
		d_matMgr   = matMgr;
		
		// Table Headers/Classes
		String[] headers = {
				Intl.intl("Mass Fraction"), 
				Intl.intl("Material"),
			};
		
		// Main Dialog Panel and Layout
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());
		
		// Create table with columns defined
		d_table = guiTableUtil.fixedColumnTable( headers,
				new Class[] { Double.class, String.class } );
		d_table.setRowLimit(d_rowLimit);
		
		// Only these names can be chosen in column 1, so each selected name is expected to resolve
		// through d_matMgr.get in getSurfComponent.
		List<Material> mats = Util.sort(d_matMgr);
		String[] matNames = new String[ mats.size() ];
		int i=0;
		for( Material mat : mats ) {
			matNames[i++] = mat.getName();
		}
		
		// Set fixed list to Materials
		d_table.setColumnOptions(1, matNames);
		d_table.setNullValuesAllowed(false);
		
		d_editor = new guiTableEditor(d_table, 30);
		d_editor.setPreferredSize(new Dimension(410, 250));
		GridBagUtil.add(dlgPanel, d_editor, 0,0,2,1,0,0,0,0,1, 
				1.0, 1.0, 17);
		d_editor.getTable().autoSizeColumns(200);
		
		// Load Data
		loadData();
		
		// Show Dialog
		setResizable(true);
		setMinimumSizeEnabled(true);
		loadPreferredSize(	PyroPrefs.LastRampDlgSizeX.key.toString(),
							PyroPrefs.LastRampDlgSizeY.key.toString());
		
		
	}
	
	/**
	 * Returns true if the material column has no duplicates
	 * 
	 * @param model Table Model to examine
	 * @return true if the material column has no duplicates
	 */
	private boolean noDuplicates( TableModel model ) {
		int numLines = model.getRowCount();
		
		// Compares each row with every earlier row, so 20 rows take at most 20*19/2 = 190
		// comparisons; equals is called on the later row's value.
		for( int i=0; i<numLines; i++ )
			for( int j=0; j<i; j++ ) {
				if( model.getValueAt(i, 1).equals(model.getValueAt(j,1)) )
					return false;
			}
		
		return true;
	}
	
	private boolean massFracOne(TableModel model) {
		int numLines = model.getRowCount();
		
		double sum = 0;
		
		// Each mass fraction is unboxed from Double, so the check relies on the table rejecting
		// null values.
		for(int i=0; i<numLines; i++)
			sum += (Double)model.getValueAt(i,0);

		// Allows a rounding error of 1e-6, so 0.3 + 0.7 passes while 0.5 + 0.49 = 0.99 fails.
		if( (sum<(1.0-0.000001))||(sum>(1.0+0.000001)) )
			return false;
		return true;
	}
	
	/**
	 * Loads data into the table
	 */
	private void loadData() {
		
		// With no components the table starts empty and rows are added only by the user.
		if( d_surfComp == null )
			return;
		
		int i=0;
		ResizableTableModel mod = (ResizableTableModel)d_table.getModel();
		for( SurfComposition.SurfLayer.SurfComponent sc : d_surfComp ) 
		{
			Object[] row = new Object[2];

			row[0] = sc.d_massFraction;
			row[1] = sc.d_material.getName();
			
			// Rows keep the collection's iteration order, because each row goes at the next index.
			mod.insertRow(i++, row);
		}
	}
	
	@Override
	public boolean validateData( boolean showWarn, boolean allowModify ) {
		// Parent validateData
		if( !super.validateData(showWarn, allowModify))
			return false;
		
		TableModel model = d_editor.getTable().getModel();
	
		
		// Duplicates are checked before the sum, so a table with both faults reports only the
		// duplicate; each failure shows a message, refocuses and returns false.
		if( !noDuplicates( model ) ) 
		{
			String msg = Intl.intl("Error: Duplicate materials are not permitted.");
			showMessageBox( msg );
			requestFocusHack();
			return false;
		}
		
		if( !massFracOne( model ) )
		{
			String msg = Intl.intl("Error: Mass fraction must add up to 1");
			showMessageBox( msg );
			requestFocusHack();
			return false;
		}		
		return true;
	}
	
	/**
	 * Creates a collection of surface layer components
	 * 
	 * @return Collection of surface layer components
	 */
	public Collection<SurfComposition.SurfLayer.SurfComponent> getSurfComponent() {
		int numLines = d_table.getRowCount();

		ArrayList<SurfComposition.SurfLayer.SurfComponent> col 
			= new ArrayList<SurfComposition.SurfLayer.SurfComponent>(numLines);
		
		for( int i=0; i < numLines; i++ ) 
		{
			// Rows missing either cell are skipped rather than rejected, so the result may hold
			// fewer entries than the table has rows.
			if( d_table.getValueAt(i, 0) != null &&
					d_table.getValueAt(i, 1) != null )
			{
				double massFrac 
					= (double)d_table.getValueAt(i, 0);
				Material mat = 
						d_matMgr.get( (String)d_table.getValueAt( i, 1 ) );
				col.add( new SurfComposition.SurfLayer
						.SurfComponent(massFrac, mat) );
			}
		}
		return col;
	}

}
