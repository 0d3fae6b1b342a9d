/*
 * Turns an SLCF record into an SlcfRecord appended to the container's slice list. The plane comes
 * from the first PB-prefixed key, with its coordinate as a length. DTSAM is read as a time and
 * checked against SlcfRecord's range, together with QUANTITY and the VECTOR flag. Records of
 * another type, or records with keys or quantities this processor does not handle, return false
 * instead of failing. Every exception in process ends as an FDSRecordFormatException, which keeps
 * its message only when one was already thrown.
 */
package eltabex.legacy_2006_2.io;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.GasPhaseQuantitiesList;
import eltabex.legacy_2006_2.domain.SlcfRecord;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;

public class SlcfProcessor extends AFDSRecordProcessor
{

	public SlcfProcessor(FDSParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}

	public String getFDSTypeParsed()
	{
		return "SLCF";
	}

	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException
	{
		boolean err = false;
		FDSRecordFormatException caughtExc = null;
		try
		{
			// A null type throws a plain Exception, so the last catch reports a format error
			// instead of returning false.
			if( rec.getType() == null )
				throw new Exception();
		
			if(! "SLCF".equals(rec.getType()))
				return false;
			
			// This runs before any field is read, so an unsupported record is declined even if its
			// other fields would fail.
			if( containsUnsupportedRecords(rec) )
			{
				return false;
			}
			
			String xyzPlane = "";
			String quantity = "";
			boolean vector = false;
			String [] allKeys = rec.getKeys();
			for( int n = 0; n < allKeys.length; ++n )
			{
				// The first PB-prefixed key wins; for example, keys {QUANTITY, PBZ, PBX} give the
				// plane "PBZ".
				if( allKeys[n] != null && allKeys[n].startsWith("PB") )
				{
					xyzPlane = allKeys[n];
					break;
				}
			}
			
			
			if(xyzPlane.equals(""))
			{
				throw new FDSRecordFormatException(rec,
					"Currently, geometry must be specified with a PBX, PBY, or PBZ field in SLCF records.");
			}
			
			UnitDouble dtsam;
			
			
			
			UnitSystem si = FdsSISystem.getInstance();
			dtsam = rec.extractDouble("DTSAM", si.getTimeUnit(), null, (UnitDoubleValueRange)SlcfRecord.getValueRange("DTSAM"));
			for( int i = 0; i < allKeys.length; ++i )
			{
				// VECTOR counts only when the key is present and its value is Boolean true; a
				// missing key leaves vector false.
				if( allKeys[i].equals("VECTOR") && ((Boolean)rec.getValue("VECTOR")).booleanValue())
				{
					vector = true;
				}
			}
			// A non-Double coordinate throws ClassCastException, which is reported as a generic
			// format error.
			double xyzDouble = ((Double)rec.getValue(xyzPlane)).doubleValue();
			quantity = (String)rec.getValue("QUANTITY");
			
			Unit lengthU = FdsSISystem.getInstance().getLengthUnit();
			
			if( quantity == null )
				throw new FDSRecordFormatException(rec, "QUANTITY must " +
								"be specified.");
			SlcfRecord rec2 = new SlcfRecord(xyzPlane, new UnitDouble(xyzDouble, lengthU),
							quantity, vector, dtsam);
			getContainer().getSlcfList().taskAdd(rec2).run();
			
			flagPyroTypeAffected(SlcfRecord.class);
		}
		catch (FDSRecordFormatException e)
		{
			err = true;
			caughtExc = e;
		}
		catch( java.lang.NullPointerException e2 )
		{
			err = true;
		}
		catch( java.lang.ClassCastException e )
		{
			err = true;
		}
		catch( java.lang.ArrayIndexOutOfBoundsException e )
		{
			err = true;
		}
		catch( java.lang.Exception e )
		{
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
	
	/**
	 * 
	 * @param record
	 * @return	true if the SLCF record contains one or more records that are not yet
	 * 			supported by EltaBex.
	 */
	private boolean containsUnsupportedRecords(FDSInputRecord record)
	{
		if(	record.getValue("CB") != null ||
			record.getValue("K_HIGH") != null ||
			record.getValue("K_LOW") != null ||
			record.getValue("MESH_NUMBER") != null
			|| record.getValue("WRITE_XYZ") != null
			|| record.getValue("XB") != null
			
		)
		{
			return true;
		}
		
		// A null QUANTITY passes here so that process can report it with its own message; any
		// other name must be in GasPhaseQuantitiesList.
		String quantity = (String)record.getValue("QUANTITY");
		
		if( quantity != null )
		{
			GasPhaseQuantitiesList quans = new GasPhaseQuantitiesList();
			if( ! quans.contains(quantity))
				return true;
		}
		
		return false;
	}

}
