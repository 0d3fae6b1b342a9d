/*
 * Builds a Reaction from a REAC record, checking each optional key's data type and, for numeric
 * values, its unit-tagged range before storing it. The finished reaction either goes through the
 * list's remove task against the existing one with the same ID, or is added to the container's
 * reaction list. The static field last then points at it. Format errors are rethrown with their
 * message, and a cast failure becomes a generic FDSRecordFormatException.
 */
package eltabex.legacy_2006_2.io;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.Reaction;
import eltabex.legacy_2006_2.domain.ReactionList;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

public class ReacProcessor extends AFDSRecordProcessor
{
	/**
	 * Shared by all instances and overwritten after each successful REAC record; it stays null
	 * until one succeeds.
	 */
	public static Reaction last = null;
	
	public ReacProcessor(FDSParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}

	public String getFDSTypeParsed()
	{
		return "REAC";
	}

	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException
	{
		PyroMod pyMod = this.getContainer();
		boolean err = false;
		FDSRecordFormatException caughtExc = null;
		// The match is case-sensitive, and returning false lets another processor take the record.
		if( ! "REAC".equals(rec.getType()))
		{
			return false;
		}
		
		try
		{
			String name = (String)rec.getValue("ID");
			Reaction newReac = new Reaction(name);
			
			String [] optRecs = Reaction.getOptionalKeys();
			UnitSystem fdsUS = FdsSISystem.getInstance();
			for (int i = 0; i < optRecs.length; i++)
			{
				Object value = rec.getValue(optRecs[i]);
				if( value != null )
				{
					Reaction.ValueInfo vi = Reaction.getValueInfo(optRecs[i]);
					
					/* First, check data type: */
					if (   !vi.d_fdsParsingDataType.isInstance(value))
					{
						throw new FDSRecordFormatException(rec, optRecs[i] + " is of the wrong data type.");
					}
					
					// Only Double values are wrapped and range-checked; a value of another
					// accepted type is stored as parsed.
					if (value instanceof Double) {
						// convert to UnitDouble here - this method simply assumes that all double fields are
						// values with units, not dimensionless values.
						Unit unit = fdsUS.getUnit(vi.d_unitType);
						value = new UnitDouble(((Double)value).doubleValue(), unit);
						if( ! vi.d_valueRange.checkValue((UnitDouble)value))
						{
							throw new FDSRecordFormatException(rec, optRecs[i] + " must be " +
 								vi.d_valueRange.describeRange() + ".");
						}
					}
					newReac.setValue(optRecs[i], value);
				}
			}
			
			
			ReactionList rList = pyMod.getReactions();
			Reaction existing = rList.get(name);
			if( existing != null )
			{
				// A reaction whose ID is already in the list goes through taskRemove(existing,
				// newReac) instead of taskAdd.
				rList.taskRemove(existing, newReac).run();
			}
			else rList.taskAdd(newReac).run();
			
			flagPyroTypeAffected(Reaction.class);
			last = newReac;
		}
		catch (FDSRecordFormatException e)
		{
			err = true;
			caughtExc = e;
		} // all other exceptions will be defaults...
		catch(ClassCastException e2)
		{
			// A non-String ID ends up here and is reported without a specific message.
			err = true;
		}
		
		if( err )
			if( caughtExc != null ) throw caughtExc;
			else throw new FDSRecordFormatException(rec);
		return true;
	}

	public void done()
	{
	}

}
