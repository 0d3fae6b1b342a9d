package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.dependencies.AChangePyroDepOnIDTask;
import eltabex.legacy_2006_2.domain.dependencies.AChangePyroDepOnTask;
import eltabex.legacy_2006_2.domain.dependencies.IPyroDependedOn;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/** Model for a heat detector used in FDS simulations.
*/
public class HeatDetector extends ADomainObject<PyroMod>
	implements Serializable, DisplayablePointObject, IPyroDependedOn,
	IFDSRenderable 
	{

	/** Class version ID for the Serializable interface.
	*/
	static final long serialVersionUID = 1; 

	/** Location of the detector.
	*/
	private UnitPoint3D d_pLocation;

	/** RTI of the detector.
	*/
	private UnitDouble d_dRTI;

	/** Activation temperature of the detector.
	*/
	private UnitDouble d_dActivationTemp;

	/** String label for this detector.
	*/
	private String d_sLabel;

	/** Creates a new heat detector with the specified location, RTI,
	* activation temperature, and string label.
	*/
	public HeatDetector(UnitPoint3D location, UnitDouble rti,
		UnitDouble activationTemp, String label)
		{
		// Values are stored as given, without copying; clone is what copies them.
		d_pLocation = location;
		d_dRTI = rti;
		d_dActivationTemp = activationTemp;
		d_sLabel = label;
		}

	/** Returns the location of this detector.
	*/
	public UnitPoint3D getLocation()
		{
		return d_pLocation;
		}

	/** Returns Color.red for heat detectors.
	*/
	public Color getColor() {return Color.red;}

	/** Returns 8.
	*/
	public int getPointSize() {return 8;}

	/** Sets the location of this detector.
	*/
	public void setLocation(UnitPoint3D location)
		{
		d_pLocation = location;
		// Location, RTI and temperature changes also update dependents, because the true flag runs
		// the dependency task.
		fireDomainEvent(new PyroDomainEvent(this, HeatDetector.class, PyroDomainEvent.OBJECT_CHANGED),
			true);
		}

	/** Returns the RTI of this detector.
	*/
	public UnitDouble getRTI()
		{
		return d_dRTI;
		}

	/** Set the RTI of this detector.
	* @param rti RTI of the detector.
	* @see getRTI
	*/
	public void setRTI(UnitDouble rti)
		{
		d_dRTI = rti;
		fireDomainEvent(new PyroDomainEvent(this, HeatDetector.class, PyroDomainEvent.OBJECT_CHANGED),
			true);
		}	

	/** Returns the activation termperature of this detector.
	*/
	public UnitDouble getActivationTemp()
		{
		return d_dActivationTemp;
		}

	/** Sets the activation temperature of this detector.
	* @param actTemp Activation temperature.
	*/
	public void setActivationTemp(UnitDouble actTemp)
		{
		d_dActivationTemp = actTemp;
		fireDomainEvent(new PyroDomainEvent(this, HeatDetector.class, PyroDomainEvent.OBJECT_CHANGED),
			true);
		}

	/** Returns the string label of this detector.
	*/
	public String getLabel()
		{
		return d_sLabel;
		}

	/** Returns a task that changes the label of this detector.
	*/
	public Task taskSetLabel(String label)
		{
		// Relabelling goes through this task because the label is the unique ID that other objects
		// use to refer to this detector.
		return new AChangePyroDepOnIDTask(this, label, getDomains())
			{
			public void setID(String newID)
				{
				HeatDetector.this.setLabel(newID);
				}
			};
		}

	/** Do not call this directly. Used to set the label.
	* @see taskSetLabel
	*/
	private void setLabel(String label)
		{
		d_sLabel = label;
		// Dependents are not updated here
		fireDomainEvent(new PyroDomainEvent(this, HeatDetector.class, PyroDomainEvent.OBJECT_CHANGED),
			false);
		}	

	/** Returns "HEAT"
	*/
	public String getFDSType()
		{
		return "HEAT";
		}

	/** Adds the FDSInputRecord for this HeatDetector to recs.
	*/
	public void getInputRecords(Collection<FDSInputRecord> recs)
		{
		FDSInputRecord record = new FDSInputRecord();
		record.setType("HEAT");
		UnitSystem us = FdsSISystem.getInstance();
		Vector<Double> location = new Vector<Double>(3);
		// Coordinates are converted to the FDS SI length unit in x, y, z order, as the record's
		// XYZ expects.
		location.add(Double.valueOf(d_pLocation.x(us.getLengthUnit())));
		location.add(Double.valueOf(d_pLocation.y(us.getLengthUnit())));
		location.add(Double.valueOf(d_pLocation.z(us.getLengthUnit())));
		record.setValue("XYZ", location);
		record.setValue("RTI", d_dRTI.getValue(us.getRtiUnit()));
		record.setValue("ACTIVATION_TEMPERATURE", 
			d_dActivationTemp.getValue(us.getTempUnit()));
		record.setValue("LABEL", d_sLabel);
		recs.add(record);
		}

	/** Returns true if comp is a HeatDetector
	* and the location, label, RTI, and activation temperatures are equal. 
	*/
	public boolean equals(Object comp)
		{
		//bad comparison
		if(!(comp instanceof HeatDetector)) 
			{
			return false;
			}
		HeatDetector hd = (HeatDetector) comp;

		// Check equality
		if (d_sLabel.equals(hd.d_sLabel) &&
			d_pLocation.equals(hd.d_pLocation) &&
			d_dRTI.equals(hd.d_dRTI) &&
			d_dActivationTemp.equals(hd.d_dActivationTemp))
			{
			return true;
			}
		return false;
		}

	/** Returns a deep copy of this object.
	*/
	public Object clone()
		{
		return new HeatDetector(
			(UnitPoint3D)d_pLocation.clone(),
			(UnitDouble)d_dRTI.clone(), 
			(UnitDouble)d_dActivationTemp.clone(),
			d_sLabel);
		}

	/** Returns getLabel.
	*/
	public String getUniqueID()
		{
		return getLabel();
		}

	/** Returns "Heat Detector"
	*/
	public String getTypeDescription()
		{
		return "Heat Detector";
		}

	/** Returns "HEAT"
	*/
	public Object getUniqueTypeKey()
		{
		return getFDSType();
		}

	/** Fires the event and, if updateDependents is true, updates the
	* objects that depend on this detector.
	*/
	public boolean fireDomainEvent(IDomainEvent event, 
		boolean updateDependents)
		{
		// Updates are paused so that the event and the dependency changes reach listeners together
		// once updates resume.
		pauseUpdates();

		// Fire the parent event
		boolean fired = super.fireDomainEvent(event);

		// Update dependencies
		if (updateDependents)
			{
			new AChangePyroDepOnTask(this, getDomains()).run();
			}	
		resumeUpdates();
		return fired;
		}
	}
