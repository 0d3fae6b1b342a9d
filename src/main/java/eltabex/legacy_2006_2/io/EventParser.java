package eltabex.legacy_2006_2.io;

import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.domain.Activatable;
import eltabex.legacy_2006_2.domain.HeatActivationEvent;
import eltabex.legacy_2006_2.domain.HeatDetector;
import eltabex.legacy_2006_2.domain.HeatDetectorList;
import eltabex.legacy_2006_2.domain.TimeActivationEvent;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

public class EventParser 
{
	public static Activatable getCorrectObject(Map objectsOfSameType, Activatable newObject)
	{
		Activatable correctObject = newObject;
	
		if(objectsOfSameType.size() > 0)
		{
		  // When the map is not empty, an object with the same property hash replaces the new one,
		  // so equal objects are shared.
		  Activatable existingObject = (Activatable) objectsOfSameType.get(newObject.getPropertyHashString());
		  if(existingObject != null)
		  	correctObject = existingObject;
		}
		
		return correctObject;
	}
	
	/**
	 * Parses a set of input FDS records. This is a common routine used by several object types.
	 * 
	 * @param processor - The processor detecting the events. Used to access the parsingInfo.
	 * @param object - The object (Device, HeatDetector, etc.) that has events that can be set.
	 * @param rec - The input record to be parsed.
	 * @param activateStrings - An array of the time-based turn on words. THis is a way to support
	 *                          having one of several words on the input list correspond to the one
	 *                          time-based turn on.
	 * @param deactivateStrings - An array of the time-based turn off words.
	 * @param heatActivateString - The word used for heat-based turn ons.
	 * @param heatDeactivateString - The word used for heat-based turn offs.
	 * @param heatDetectors - The list of heat detectors contained in the model.
	 * @throws FDSRecordFormatException
	 * @throws ClassCastException
	 */
	public static void parseEvents(AFDSRecordProcessor processor, Activatable object, FDSInputRecord rec,
	                               String[] activateStrings, String[] deactivateStrings,
	                               String heatActivateString, String heatDeactivateString,
	                               HeatDetectorList heatDetectors)
		throws FDSRecordFormatException, ClassCastException
	{
		Unit time = FdsSISystem.getInstance().getTimeUnit();		
		for(int i=0; i<activateStrings.length; i++)
		{
			Double value = (Double)rec.getValue(activateStrings[i]);
			
			if(value != null)
			{
				// Non-negative values are activation times; negative values select a heat detector
				// by 1-based index.
				if(value >= 0)
					object.addEvent(new TimeActivationEvent(
					new UnitDouble(value.doubleValue(), time), 0));
				else
				{
					// is a heat detector so find the detector it is supposed to trigger from
					int heatDetIndex = Math.abs(value.intValue()) - 1;
					HeatDetector h = heatDetectors.getAt(heatDetIndex);
					if(h == null)
					{
						object.setCanBeTriggeredByAnyHeatDetector(true, 0);
					}
					else
					{
						object.addEvent(new HeatActivationEvent(h, 0));
					}							
				}
			}
		}

		for(int i=0; i<deactivateStrings.length; i++)
		{
			Double value = (Double)rec.getValue(deactivateStrings[i]);
			
			if(value != null)
			{
				// Same encoding as activation; the trailing 1 marks deactivation where 0 marks
				// activation.
				if(value >= 0)
					object.addEvent(new TimeActivationEvent(
					new UnitDouble(value.doubleValue(), time), 1));
				else
				{
					// is a heat detector so find the detector it is supposed to trigger from
					int heatDetIndex = Math.abs(value.intValue()) - 1;
					HeatDetector h = heatDetectors.getAt(heatDetIndex);
					if(h == null)
					{
						object.setCanBeTriggeredByAnyHeatDetector(true, 1);
					}
					else
					{
						object.addEvent(new HeatActivationEvent(h, 1));
					}
				}
			}
		}
		
		String heatActivateID = (String)rec.getValue(heatActivateString);
		if(heatActivateID != null)
		{
			// "ALL" is matched case-sensitively; any other ID must name an existing heat detector
			// or the record is rejected.
			if(heatActivateID.equals("ALL"))
			{
				object.setCanBeTriggeredByAnyHeatDetector(true, 0);
			}
			else
			{
				HeatDetector h = processor.getResource(heatActivateID, HeatDetector.class);
				
				if(h == null)
					throw new FDSRecordFormatException(rec, 
									"The heat detector, \"" + heatActivateID + 
									",\" does not exist in the model.");
				
				object.addEvent(new HeatActivationEvent(h, 0));
			}
		}

		String heatDeactivateID = 
					  (String)rec.getValue(heatDeactivateString);
		if(heatDeactivateID != null)
		{
			if(heatDeactivateID.equals("ALL"))
			{
				object.setCanBeTriggeredByAnyHeatDetector(true, 1);
			}
			else
			{
				HeatDetector h = 
				processor.getResource(heatDeactivateID, HeatDetector.class);
				
				if(h == null)
					throw new FDSRecordFormatException(rec, 
									"The heat detector, \"" + heatDeactivateID + 
									",\" does not exist in the model.");
				
				object.addEvent(new HeatActivationEvent(h, 1));
			}
		}
	}
}
