/*
 * Builds sprinkler records from SPRK records by reading make, location, and an optional label,
 * particle, orientation and rotation. EventParser then picks either this record or an earlier one
 * from this processor to receive the T_ACTIVATE and T_DEACTIVATE events. Only a new record is
 * added to the container's sprinkler list and stored in d_allSprks under its property hash string.
 * Every failure is printed and rethrown as an FDSRecordFormatException, which keeps its message
 * when one was thrown.
 */
package eltabex.legacy_2006_2.io;

import java.util.Hashtable;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.domain.PartRecord;
import eltabex.legacy_2006_2.domain.SprkRecord;

public class SprkProcessor extends AFDSRecordProcessor
{
    /**
     * Keyed by getPropertyHashString and kept for the life of this processor, so reuse applies
     * only among records it has parsed.
     */
    private Hashtable <String, SprkRecord> d_allSprks;

	public SprkProcessor(FDSParsingInfo parsingInfo)
	{
		super(parsingInfo);
        d_allSprks = new Hashtable <String, SprkRecord>();
	}

	public String getFDSTypeParsed()
	{
		return "SPRK";
	}

	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException
	{
		boolean err = false;
		FDSRecordFormatException caughtExc = null;
		String label, modelName, partID;
		Vector orientVec, xyzVec;
		Double rotationDeg;
        
		
		if( !rec.getType().equals("SPRK") ) return false;
		
		try
		{
			label = null;
			label = (String)rec.getValue("LABEL");
			modelName = null;
			modelName = (String)rec.getValue("MAKE");
			
			partID = (String)rec.getValue("PART_ID");
			orientVec = (Vector)rec.getValue("ORIENTATION");
			rotationDeg = (Double)rec.getValue("ROTATION");
			xyzVec = (Vector)rec.getValue("XYZ");
			
			// Only MAKE and XYZ are enforced here; a missing LABEL falls back to a default below.
			if( modelName == null || xyzVec == null)
				throw new FDSRecordFormatException(rec, "Sprinkler records must " + 
					"contain a label, make, and xyz coordinates, at a minimum.");
			
			Unit angleUnit;
			Unit lengthUnit;
			
			
			angleUnit = FdsSISystem.getInstance().getAngleUnit();
			lengthUnit = FdsSISystem.getInstance().getLengthUnit();
			
			
			/* Make sure this isn't just a repeat record: */
			if( label == null || label.equals(""))
			{
				label = "Sprinkler";
			}
			else
			{
				if(getContainer().getSprkList().contains(label))
					throw new FDSRecordFormatException(rec, "The sprinkler, \"" + label + ",\" already exists in the model.");
			}
				
			/* Create a new SprkRecord using all the data supplied. */
			SprkRecord sprkRec = new SprkRecord(label);
			sprkRec.setMake(modelName);
			if( partID == null ) partID = "";
			if(! partID.equals(""))
			{
				// A non-empty PART_ID must resolve to a PartRecord among the parsed resources
				// before the particle task runs.
				PartRecord part = getResource(partID, PartRecord.class);
				if( part == null )
				{
					throw new FDSRecordFormatException(rec,
						"The particle '" + partID + "' specified in the SPRK record(s) does not exist in the file.");
				}
				sprkRec.getSetParticleTask(partID).run();
			}
			if( orientVec != null) sprkRec.setOrientation(
				(Double)orientVec.elementAt(0), (Double)orientVec.elementAt(1),
				(Double)orientVec.elementAt(2));
			if( rotationDeg != null) sprkRec.setRotation(rotationDeg, angleUnit);
			sprkRec.setXYZ((Double)xyzVec.elementAt(0), (Double)xyzVec.elementAt(1),
				(Double)xyzVec.elementAt(2), lengthUnit);
            
            // Every property is set before this lookup. When it returns a different object, that
            // earlier record receives the events and the new one is dropped.
            SprkRecord correctSprk = (SprkRecord) EventParser.getCorrectObject(d_allSprks, sprkRec);
            boolean usingExisting = (correctSprk != sprkRec);
            sprkRec = correctSprk;

			String [] activateStrings = new String[1];
			String [] deactivateStrings = new String[1];
			
			activateStrings[0] = "T_ACTIVATE";
			deactivateStrings[0] = "T_DEACTIVATE";

			EventParser.parseEvents(this, sprkRec, rec, activateStrings,
				deactivateStrings, null, null, null);
            
			// A reused record came from d_allSprks, which holds only records already added below,
			// so it is neither added nor stored again.
			if( !usingExisting )
            {
                getContainer().getSprkList().taskAdd(sprkRec).run();
                flagPyroTypeAffected(SprkRecord.class);

                d_allSprks.put(sprkRec.getPropertyHashString(), sprkRec);
            }
		}
		catch (FDSRecordFormatException e)
		{
			e.printStackTrace();
			err = true;
			caughtExc = e;
		}
		catch( java.lang.ClassCastException e )
		{
			e.printStackTrace();
			err = true;
		}
		catch( java.lang.ArrayIndexOutOfBoundsException e )
		{
			e.printStackTrace();
			err = true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			err = true;
		}
		
		if( err )
		{
			if( caughtExc != null ) throw caughtExc;
			else throw new FDSRecordFormatException(rec);
		}
		else return true;
	}

	public void done()
	{
		// do nothing
	}

	
}
