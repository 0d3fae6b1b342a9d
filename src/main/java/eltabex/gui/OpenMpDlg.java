/*
 * A dialog for three OpenMP settings: threads for single-process runs, threads for MPI runs, and
 * stack size. Each setting pairs a checkbox, which holds an enable flag, with a text field, which
 * holds a value, and LinkStatus ties each field to its checkbox. initFrom loads the flags and
 * values from a SimParams.OpenMp into the controls. The task from getSaveTask writes them back, so
 * the expected order is initFrom, then show the dialog, then run the task.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import eltabex.Intl;
import eltabex.domain.SimParams;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Task;

public class OpenMpDlg extends guiDialog
{
	private static final long serialVersionUID = -1847785594784618830L;

	private final guiCheckBox d_ompThreadsCk; 
	private final guiTextField d_ompThreads;
	private final guiCheckBox d_ompThreadsMPICk; 
	private final guiTextField d_ompThreadsMPI;
	private final guiCheckBox d_ompStackCk; 
	private final guiTextField d_ompStack; 

	public OpenMpDlg(Window owner)
	{
		super(owner, Intl.intl("OpenMP Environment"), 9);
		
		d_ompThreadsCk = new guiCheckBox(Intl.intl("OpenMP Threads:"));
		String ompThreadsTip =
			String.format(Intl.intl("OMP_NUM_THREADS - When running single-process (non-MPI) simulations."));

		d_ompThreadsCk.setToolTipText(ompThreadsTip);
		
		d_ompThreads = new guiTextField(); 
		d_ompThreads.setMinChars(1); 
	    d_ompThreads.setRangeCheck(true); 
	    // The field is passed inside an array, so one checkbox could govern several components;
	    // here each checkbox has exactly one.
	    LinkStatus.link(d_ompThreadsCk, new Component[]{d_ompThreads});
	    
	    d_ompThreadsMPICk = new guiCheckBox(Intl.intl("OpenMP Threads MPI:"));
	    d_ompThreadsMPICk.setToolTipText(
	    		Intl.intl("OMP_NUM_THREADS - When running multi-process (MPI) simulations."));
	    d_ompThreadsMPI = new guiTextField(); 
	    d_ompThreadsMPI.setMinChars(1); 
	    d_ompThreadsMPI.setRangeCheck(true); 
	    LinkStatus.link(d_ompThreadsMPICk, new Component[]{d_ompThreadsMPI});
	    
	    d_ompStackCk = new guiCheckBox(Intl.intl("OpenMP Stack:"));
	    d_ompStackCk.setToolTipText(
	    		Intl.intl("OMP_STACKSIZE - Limit thread stack size."));
	    d_ompStack = new guiTextField(); 
	    d_ompStack.setMinChars(1); 
	    d_ompStack.setRangeCheck(true); 
	    LinkStatus.link(d_ompStackCk, new Component[]{d_ompStack});

	    guiPanel panel = getDialogPane();
	    panel.setLayout(new GridBagLayout());

	    // Checkboxes go in column 0 and their fields in column 1 on rows 0 to 2; the stack row
	    // uses 12 where the two thread rows use 6.
	    GridBagUtil.add(panel, 
	    		d_ompThreadsCk, 	 0, 0, 1, 1, 0, 0,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
	    GridBagUtil.add(panel, d_ompThreads, 	 1, 0, 1, 1, 0, 0,  6,  0, 0, 0.0, 0.0, GridBagConstraints.WEST);
	    
	    GridBagUtil.add(panel, 
	    		d_ompThreadsMPICk,    0, 1, 1, 1, 0, 0,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
	    GridBagUtil.add(panel, d_ompThreadsMPI,  1, 1, 1, 1, 0, 0,  6,  0, 0, 0.0, 0.0, GridBagConstraints.WEST);

	    GridBagUtil.add(panel, 
	    		d_ompStackCk, 	    0, 2, 1, 1, 0, 0, 12, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
	    GridBagUtil.add(panel, d_ompStack, 	1, 2, 1, 1, 0, 0, 12, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
	    
	    // Added after all rows so any leftover space in the panel goes to the glue rather than
	    // stretching the controls.
	    GridBagUtil.addGlue(panel);
	}

	/**
	 * The values are read when the task runs, not when it is created, so edits made between
	 * getSaveTask and run are saved. Each value is saved even when its checkbox is unchecked, so a
	 * disabled setting keeps its text.
	 */
	public Task getSaveTask(SimParams.OpenMp openMp) {
		return new AOneTimeTask() {
			@Override 
			public void run() {
				openMp.setOmpNumThreadsFlag(d_ompThreadsCk.isSelected());
				openMp.setOmpNumThreads(d_ompThreads.getValue());
				openMp.setOmpNumThreadsMPIFlag(d_ompThreadsMPICk.isSelected());
				openMp.setOmpNumThreadsMPI(d_ompThreadsMPI.getValue());
				openMp.setOmpStacksizeFlag(d_ompStackCk.isSelected());
				openMp.setOmpStacksize(d_ompStack.getValue());
			}
		};
	}

	/**
	 * Sets each checkbox before its field, mirroring the save order, so every flag and its value
	 * are restored together.
	 */
	public void initFrom(SimParams.OpenMp openMp) {
		d_ompThreadsCk.setSelected(openMp.getOmpNumThreadsFlag());
		d_ompThreads.setValue(openMp.getOmpNumThreads());
		d_ompThreadsMPICk.setSelected(openMp.getOmpNumThreadsMPIFlag());
		d_ompThreadsMPI.setValue(openMp.getOmpNumThreadsMPI());
		d_ompStackCk.setSelected(openMp.getOmpStacksizeFlag());
		d_ompStack.setValue(openMp.getOmpStacksize());

	}
}
