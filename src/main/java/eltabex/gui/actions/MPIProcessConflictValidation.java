package eltabex.gui.actions;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Supplier;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SelectTask;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.util.Task;

/**
 * 	<p>
 *  This class is used to help manage what should happen when the
 *  MPI process rule is set to PER_CORE for an MPI run, but one or more
 *  &MESH records define an MPI_PROCESS parameter.
 *  </p>
 */
public class MPIProcessConflictValidation extends ARunFDSValidation {


	//	Fields
	//	===========================================
	//	===========================================
	
	/** The validation only needs to run for MPI runs if the rule is PER_CORE, and the prefs are BASIC **/
	private boolean d_shouldTest;
	
	//	Construction
	//	===========================================
	//	===========================================
	
	public MPIProcessConflictValidation(EltaBex app, PyroMod mod, FDSRenderer.RENDER_ORIGIN callRoot) {
		// The flag is fixed here, so later changes to the render preferences do not affect this
		// instance.
		super(app, mod);
		
		//	Cache whether to continue checks with the current preferences
		if ( callRoot.equals(FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI) &&
				app.getFDSRenderProps().getMPIProcessRule().equals(GridProcessUtil.PROC_COUNT.PER_CORE) &&
				app.getFDSRenderProps().getGridProcessSetting().equals(GridProcessUtil.PREF.BASIC) )
			d_shouldTest = true;
		else
			d_shouldTest = false;
	} //	MPIProcessConflictValidation()
	
	
	//	ARunFDSValidation
	//	===========================================
	//	===========================================
	
	@Override
	public Collection<IPyroObject> validateModel() {
		// Outside MPI runs with the PER_CORE rule and BASIC setting, this reports no conflicts.
		if ( !d_shouldTest )
			return Collections.emptyList();
		
		//	Loop over all meshes, looking for an MPI_PROCESS assignment
		Collection<IPyroObject> naughtyGrids = new HashSet<>();
		// Disabled meshes are skipped, so an MPI_PROCESS key on them does not block optimization.
		for (Grid g : d_pyroMod.getGridManager().flatten() ) {
			if ( !g.isEnabled() )
				continue;
			
			//	Do existence check
			Map<String, String> customs = g.getCustomFDSProps().getProps();
			// Only the presence of the key matters; its value is never read.
			if ( customs.containsKey("MPI_PROCESS") )
				naughtyGrids.add(g);
		}
		
		// A HashSet, so a mesh is never reported twice.
		return naughtyGrids;
	} //	validateModel()
	

	@Override
	public Prompt getPrompt(Window owner, int issueSize) {
		// The first argument uses %S, so it prints in upper case; the second uses %s and prints as
		// given.
		String instructions = String.format(
				
				  Intl.intl("Unable to optimize processor utilization."
							+ "\n\nEltaBex is unable to automatically optimze processor"
							+ "\nutilization for models containing %S records with"
							+ "\n%s records defined."
							+ "\n\nPress OK to continue without optimized processor utilization."),
				
				"MESH", "MPI_PROCESS");
		
		return new Prompt(owner, instructions);
	}

	
	@Override
	public Supplier<Boolean> getResponse(int button, Collection<IPyroObject> conflicts) {
		// Button 1 turns the grid process setting off to NONE and lets the run continue without
		// optimization.
		if ( button == 1 ) {
			return () -> {
				d_app.getFDSRenderProps().setGridProcessSetting(GridProcessUtil.PREF.NONE);
				return true;
			};
		}
		// Button 8 selects the conflicting meshes and returns false to stop the run.
		if (button == 8) {
			return () -> {
				Task tsk = new SelectTask(d_pyroMod, conflicts);
				// Deferred to the event queue so the selection task starts after the prompt has
				// finished.
				EventQueue.invokeLater( () -> d_pyroMod.getTaskManager().exec(tsk, getValidationDescription()) );
				return false;
			};
		}
		// Any other button lets the run continue with the settings unchanged.
		return () -> true;
	}


	@Override
	public String getValidationDescription() {
		return Intl.intl("MPI Process Conflict Validation");
	}

	
} //	MPIProcessConflictValidation
