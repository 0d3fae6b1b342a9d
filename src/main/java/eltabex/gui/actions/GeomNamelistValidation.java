package eltabex.gui.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;

/**
 * 	<p>
 *  Handles the validation for the three various &GEOM
 *  namelist usage issues. The logic for this is
 *  a little messy, because the base class is built to handle
 *  one-off prompts for one-off validation. This form is build to
 *  handle a <strong>one-in-many</strong> mentality. To accomplish this
 *  idiosyncratic supplanting, I recommend the design pattern used below:
 *  </p>
 *  <p>
 *  The base class do the validation and expose the results with
 *  getter methods. The actual ARunFDSValidation classes are
 *  public, nested, static subclasses. They
 *  will be instantiated with instances of the base class, and
 *  their method behavior is really just getters for the base-class.
 *  </p>
 */
public class GeomNamelistValidation extends ARunFDSValidation {
	
	//	Fields
	//	===========================================
	//	===========================================
	
	private boolean 					hasValidated;
	/**
	 * Filled only by validateModel(); they stay empty until hasValidated() is true.
	 */
	private List<IObstruction> 			controlWarns, ht3dWarns, burnAwayWarns;
	
	//	Construction
	//	===========================================
	//	===========================================
	
	public GeomNamelistValidation(EltaBex app, PyroMod mod) {
		super(app, mod);
		
		hasValidated = false;
		controlWarns = new ArrayList<>();
		ht3dWarns = new ArrayList<>();
		burnAwayWarns = new ArrayList<>();
	}
	
	
	//	Accessors
	//	===========================================
	//	===========================================
	
	public boolean hasValidated() { return hasValidated; }
	
	/**
	 * Read-only views of the live lists, so callers see later additions but cannot change them.
	 */
	public Collection<IPyroObject> getControlObjs() {
		return Collections.unmodifiableCollection(controlWarns);
	} //	getControlObjs()
	
	public Collection<IPyroObject> getHt3dObjs() {
		return Collections.unmodifiableCollection(ht3dWarns);
	} //	getHt3dObjs()
	
	public Collection<IPyroObject> getBurnAwayObjs() {
		return Collections.unmodifiableCollection(burnAwayWarns);
	}
	
	//	ARunFDSValidation
	//	===========================================
	//	===========================================
	
	@Override
	public Collection<IPyroObject> validateModel() {
		//	Option 128 marks obstructions written as &GEOM records
		List<IObstruction> geoms = d_pyroMod.getObstructions()
												.flatten(IObstruction.class)
												.stream()
												.filter(obst -> obst.getOptions(IObstruction.OPTION_WRITEGEOM))
												.collect(Collectors.toList()); 
		// Each flagged obstruction is checked against all three rules independently, so one
		// obstruction can appear in several warning lists.
		for (IObstruction obst : geoms) {
			if ( !obst.getInputPin().getConnections().isEmpty() )
				controlWarns.add(obst);
			// An obstruction with several layered surfaces that use BURN_AWAY or HT3D is added
			// once per such surface, so the lists can hold duplicates.
			for (Surface surf : obst.getSurfaces()) {
				if (surf.getSurfDesc() instanceof LayeredSurfDesc) {
					LayeredSurfDesc layered = (LayeredSurfDesc) surf.getSurfDesc();
					if (layered.d_burnAway)
						burnAwayWarns.add(obst);
					if (layered.d_ht3d != null)
						ht3dWarns.add(obst);
				} //	layered surface logic
			} //	surfaces
		} //	geometries
		
		// Set after the scan so the nested validations run it at most once; a second direct call
		// would append every match again.
		hasValidated = true;
		// Results are read through the getters by the nested validations, not from this return
		// value.
		return null;
	} //	validateModel()


	/**
	 * This class only gathers results; the nested validations supply the prompts shown to the
	 * user.
	 */
	@Override
	public Prompt getPrompt(Window owner, int issueSize) {
		//	Not used
		return null;
	}

	@Override
	public String getValidationDescription() {
		//	Not used
		return null;
	}
	
	
	//	Inner Classes
	//	===========================================
	//	===========================================
	
	
	
	
	/**
	 * 	Handles the case of &GEOM records not having their
	 *  control logic managed with &CTRL and &DEVC inputs.
	 */
	static public class GeomControlValidation extends ARunFDSValidation {
		/**
		 * Shared with the other nested validations so the model is scanned once for all three
		 * rules.
		 */
		private final GeomNamelistValidation d_validator;
		
		public GeomControlValidation(GeomNamelistValidation worker, EltaBex app, PyroMod mod) {
			super(app, mod);
			d_validator = worker;
		}
		
		@Override
		public Collection<IPyroObject> validateModel() {
			// Whichever nested validation runs first triggers the shared scan; the rest reuse its
			// lists.
			if ( !d_validator.hasValidated() )
				d_validator.validateModel();
			return d_validator.getControlObjs();
		} //	validateModel()

		@Override
		public Prompt getPrompt(Window owner, int issueSize) {
			String instructions =
					  Intl.intl("&GEOM records cannot currently have their activation logic "
									+ "\nmanaged using &CTRL and &DEVC objects. "
									+ "\nEltaBex has detected that such &GEOM records are being used. "
									+ "\n\nClick OK to select the invalid geometries. "
									+ "\n\nClick Ignore to disregard this warning and run FDS. Doing so "
									+ "\nwill convert the records to &OBSTs.");
			
			//	Modify the prompt buttons and return
			Prompt p = new Prompt(owner, instructions);
			// Relabels button 8 as Ignore, matching the prompt text that says Ignore converts the
			// records to &OBSTs.
			p.overrideButtonDesc(8, Intl.intl("Ignore"));
			return p;
		} //	getPrompt()

		@Override
		public String getValidationDescription() {
			return Intl.intl("&GEOM Control Logic Validation");
			
		} //	getValidationDescription()
	} //	GeomNamelistValidation.GeomControlValidation
	
	
	/**
	 * 	Handles the case of &GEOM records not
	 *  working with &SURF records that use HT3D.
	 */
	static public class GeomHt3dValidation extends ARunFDSValidation {
		/**
		 * The same shared instance as the control and burn-away validations.
		 */
		private final GeomNamelistValidation d_validator;
		
		public GeomHt3dValidation(GeomNamelistValidation worker, EltaBex app, PyroMod mod) {
			super(app, mod);
			
			d_validator = worker;
		}

		@Override
		public Collection<IPyroObject> validateModel() {
			// Runs the shared scan only if no sibling validation has already done it.
			if ( !d_validator.hasValidated() )
				d_validator.validateModel();
			return d_validator.getHt3dObjs();
		} //	validateModel()

		@Override
		public Prompt getPrompt(Window owner, int issueSize) {
			String instructions =
					  Intl.intl("&GEOM records cannot currently be used in conjunction "
									+ "\nwith &SURF records that use the HT3D option. "
									+ "\nEltaBex has detected that such &GEOM records are being used. "
									+ "\n\nClick OK to select the invalid geometries. "
									+ "\n\nClick Ignore to disregard this warning and run FDS.");
			
			//	Modify the prompt buttons and return
			Prompt p = new Prompt(owner, instructions);
			p.overrideButtonDesc(8, Intl.intl("Ignore"));
			return p;
		} //	getPrompt()

		@Override
		public String getValidationDescription() {
			return Intl.intl("&GEOM HT3D Validation");
			
		} //	getValidationDescription()
	} //	GeomNamelistValidation.GeomHt3dValidation
	
	
	/**
	 * 	Handles the case of &GEOM records not
	 *  working with &SURF records that use BURN_AWAY.
	 */
	static public class GeomBurnAwayValidation extends ARunFDSValidation {
		/**
		 * The same shared instance as the control and HT3D validations.
		 */
		private final GeomNamelistValidation d_validator;
		
		public GeomBurnAwayValidation(GeomNamelistValidation worker, EltaBex app, PyroMod mod) {
			super(app, mod);
			
			d_validator = worker;
		}

		@Override
		public Collection<IPyroObject> validateModel() {
			// Runs the shared scan only if no sibling validation has already done it.
			if ( !d_validator.hasValidated() )
				d_validator.validateModel();
			return d_validator.getBurnAwayObjs();
		} //	validateModel()

		@Override
		public Prompt getPrompt(Window owner, int issueSize) {
			String instructions =
					  Intl.intl("&GEOM records cannot currently be used in conjunction "
									+ "\nwith &SURF records that use the BURN_AWAY option. "
									+ "\nEltaBex has detected that such &GEOM records are being used. "
									+ "\n\nClick OK to select the invalid geometries. "
									+ "\n\nClick Ignore to disregard this warning and run FDS.");
			
			//	Modify the prompt buttons and return
			Prompt p = new Prompt(owner, instructions);
			p.overrideButtonDesc(8, Intl.intl("Ignore"));
			return p;
		} //	getPrompt()

		@Override
		public String getValidationDescription() {
			return Intl.intl("&GEOM Burn Away Validation");
			
		} //	getValidationDescription()
	} //	GeomNamelistValidation.GeomBurnAwayValidation
	
} //	GeomNamelistValidation
