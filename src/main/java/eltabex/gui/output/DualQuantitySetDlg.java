package eltabex.gui.output;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.SimParams;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.quantity.IQuantity;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.TypedProp;

/***************************************************************************************************
 * Dialog that receives selections for two sets of quantities, shown in an upper and a lower table.
 **************************************************************************************************/

public class DualQuantitySetDlg extends guiDialog
{
	//constants

	private static final long serialVersionUID = 927491129375483009L;

	//operational members

	private final PyroMod d_domain; //simulation domain

	private final QuantitySetUIModel d_quantSetModelUpper; //model for the upper table in dialog
	private final QuantitySetUIModel d_quantSetModelLower; //model for the lower table in dialog

	private final JButton d_resetButton; //reset button
	private final TypedProp<Integer> d_prefSizeX; //prefference size property for x axis
	private final TypedProp<Integer> d_prefSizeY; //prefference size propery for y axis
	
	public static final String DLG = "QuantityDlg";
	//constructor

	/**
	 * Constructor.
	 */
	public DualQuantitySetDlg(final PyroMod domain, final JFrame owner, final String title,
		final String topTableDesc, final String botTableDesc, final AMeasurementSet msetTop,
		final AMeasurementSet msetBot, final int maxTopQuantities, final int maxBotQuantities,
		final TypedProp<Integer> prefSizeX, final TypedProp<Integer> prefSizeY,
		final Action... actions)
	{
		// The 9 is passed to guiDialog unexplained; leave it as is unless guiDialog's constructor
		// shows what it selects.
		super(owner, title, 9);
		d_domain = domain;
		// Each table gets its own measurement set and its own limit, so the two selections are
		// checked and saved independently.
		d_quantSetModelUpper = new QuantitySetUIModel(msetTop, topTableDesc, maxTopQuantities);
		d_quantSetModelLower = new QuantitySetUIModel(msetBot, botTableDesc, maxBotQuantities);
		d_prefSizeX = prefSizeX;
		d_prefSizeY = prefSizeY;


		// Every extra action is given this dialog under the DLG key so it can reach back to the
		// dialog when fired. With no extra actions, the button clears the selection directly and
		// no menu is built.
		if (actions.length > 0) // extra reset actions are offered in a popup menu
		{
			JPopupMenu resetMenu = new JPopupMenu();
			// Clearing stays the first menu entry, so it is still offered once the button opens a
			// menu instead of clearing.
			resetMenu.add(new ClearAction(Intl.intl("Clear Selection")));
			for (Action action: actions) {
				action.putValue(DLG, this);
				resetMenu.add(action);
			}

			d_resetButton = new JButton(Intl.intl("Reset..."));
			d_resetButton.addActionListener(evt -> {
				// The menu opens just under the button's bottom edge, 1 pixel in from its left
				// edge. The height is read on each click, so a resized button still gets the menu
				// below it.
				final int x = 1;
				final int y = d_resetButton.getSize().height;
				resetMenu.show(d_resetButton, x, y);
			});
		}
		else {
			d_resetButton = new JButton(Intl.intl("Clear Selection"));
			d_resetButton.addActionListener(evt -> clearSelection());
		}


		setResizable(true);
		setMinimumSizeEnabled(true);
		// The size is restored from the keys of the two properties before showing, and stored
		// under the same keys after the modal loop in doModal. Both calls must use matching keys
		// or the size will not carry over between openings.
		loadPreferredSize(d_prefSizeX.key.toString(), d_prefSizeY.key.toString());
	}

	//operations

	protected String getTaskDesc()
	{
		return Intl.intl("Save Quantities");
	}

	@Override
	public int doModal()
	{
		// The size is saved whether the dialog was confirmed or cancelled.
		int result = super.doModal();
		savePreferredSize(d_prefSizeX.key.toString(), d_prefSizeY.key.toString());
		return result;
	}

	@Override
	public boolean validateData(final boolean showWarn, final boolean allowModify)
	{
		final String baseWarnString = Intl.intl("Please choose no more than %d quantities.");
		// The upper table is checked first, so when both exceed their limits only the upper limit
		// is reported. The base checks run only after both counts pass.
		if (!d_quantSetModelUpper.isValidSelCount())
		{
			if (showWarn)
				JOptionPane.showMessageDialog(this, String.format(baseWarnString, d_quantSetModelUpper.getMaxAllowedQuants()),
					Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (!d_quantSetModelLower.isValidSelCount())
		{
			if (showWarn)
				JOptionPane.showMessageDialog(this, String.format(baseWarnString, d_quantSetModelLower.getMaxAllowedQuants()),
					Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return super.validateData(showWarn, allowModify);
	}

	/**
	 * Selects the specified quantities in the table.
	 */
	public void selectQuantities(final Set<IQuantity> quantities)
	{
		// The same set goes to both models; each table is left to pick the quantities it holds.
		d_quantSetModelUpper.selectQuantities(quantities);
		d_quantSetModelLower.selectQuantities(quantities);
	}

	/**
	 * Updates the dialogue's UI to reflect changes in the measurement set model.
	 */
	public void updateUI()
	{
		d_quantSetModelUpper.updateUI();
		d_quantSetModelLower.updateUI();
	}

	/**
	 * Returns a task for saving the data.
	 */
	protected Task getSaveTask()
	{
		// The saves of both tables are grouped in one composite task, upper first, so they are
		// applied together.
		CompositeTask compTask = new CompositeTask(d_domain);
		compTask.addTask(d_quantSetModelUpper.getSaveTask());
		compTask.addTask(d_quantSetModelLower.getSaveTask());
		return compTask;
	}

	protected void updateNumQuantsSelected(){
		d_quantSetModelUpper.updateNumQuantsSelected();
		d_quantSetModelLower.updateNumQuantsSelected();
	}


	public boolean containsQauntity(IQuantity quantity){

		// True if either table holds the quantity.
		return d_quantSetModelUpper.containsQauntity(quantity)||d_quantSetModelLower.containsQauntity(quantity);
	}

	protected void updateMeasurementTableModel(){
		d_quantSetModelUpper.updateMeasurementTableModel();
		d_quantSetModelLower.updateMeasurementTableModel();
	}

	//accesors

	/**
	 * The PyroMod model that contains the FileOutput being edited by this dialog.
	 */
	public PyroMod getPyroMod()
	{
		return d_domain;
	}

	/**
	 * The SimParams.FileOutput being edited by this dialog.
	 */
	public SimParams.FileOutput getFileOutput()
	{
		return d_domain.getSimParams().getFileOutput();
	}

	/**
	 * Returns the scroll pane that contains the top table of quantities.
	 */
	public JScrollPane getspEnabledQuantitiesTop()
	{
		return d_quantSetModelUpper.getspEnabledQuantities();
	}

	/**
	 * Returns the scroll pane that contains the bottom table of quantities.
	 */
	public JScrollPane getspEnabledQuantitiesBot()
	{
		return d_quantSetModelLower.getspEnabledQuantities();
	}

	/**
	 * Returns the label for the number of quantities chosen in the top table.
	 */
	public guiLabel getNumberTopQuantsChosen()
	{
		return d_quantSetModelUpper.getNumberQuantsChosen();
	}
	/**
	 * Returns the label for the number of quantities chosen in the bottom table.
	 */
	public guiLabel getNumberBotQuantsChosen()
	{
		return d_quantSetModelLower.getNumberQuantsChosen();
	}

	/**
	 * Returns the component for displaying the top table of possible quantities.
	 */
	public guiTable getQuantitiesTableTop()
	{
		return d_quantSetModelUpper.getQuantitiesTable();
	}

	/**
	 * Returns the component for displaying the bottom table of possible quantities.
	 */
	public guiTable getQuantitiesTableBot()
	{
		return d_quantSetModelLower.getQuantitiesTable();
	}

	/**
	 * Returns the reset button for clearing or defaulting the selection,
	 * as appropriate
	 */
	public JButton getResetButton() {
		return d_resetButton;
	}

	/**
	 * Clears the existing selection
	 */
	protected void clearSelection() {
		d_quantSetModelUpper.clearSelection();
		d_quantSetModelLower.clearSelection();
	}
	
	/**
	 * Menu entry that clears both tables, the same as the plain clear button.
	 */
	protected class ClearAction extends guiAction {
		private static final long serialVersionUID = -384756182938888273L;

		public ClearAction(String name) {
			super(name);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
		  DualQuantitySetDlg.this.clearSelection();
		}
		
	}
}
