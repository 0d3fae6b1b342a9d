package eltabex.legacy_2006_2.io;

import java.util.TreeSet;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.BNDFList;
import eltabex.legacy_2006_2.domain.BNDFRecord;
import eltabex.legacy_2006_2.domain.SolidPhaseQuantitiesList;
import eltabex.legacy_2006_2.domain.SolidPhaseQuantity;
import eltabex.legacy_2006_2.domain.SolidPhaseQuantityParam;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;

/**
 * Handles processing BNDF records.
 */
public class BNDFProcessor extends AFDSRecordProcessor
{
	/**
	 * Sorted so done() can take the smallest sample interval as first(); duplicates collapse
	 * according to UnitDouble ordering.
	 */
	private TreeSet<UnitDouble> d_sortedDTSams = new TreeSet<UnitDouble>();
	
	public BNDFProcessor(FDSParsingInfo parsingInfo)
	{
		super(parsingInfo);
		
		// DTSAM values already present in the source mods are seeded here so the minimum also
		// covers them, not only newly parsed records.
		for(PyroMod mod : getSourceContainers())
		{
			for(BNDFRecord rec : mod.getBNDFList())
				if(rec.getDTSam() != null)
					d_sortedDTSams.add(rec.getDTSam());
		}
	}
	
	public String getFDSTypeParsed()
	{
		return "BNDF";
	}
	
	public boolean process(FDSInputRecord rec) 
		throws FDSRecordFormatException
	{
		boolean err = false;
		FDSRecordFormatException caughtExc = null;
		
		// Returning false lets other processors handle records of other types.
		if(!"BNDF".equals(rec.getType()))
			return false;
		
		String quantity;
		BNDFRecord bndfRec;
		SolidPhaseQuantitiesList quantitiesList;
		SolidPhaseQuantity[] quantities;
				
		try
		{
			FdsSISystem si = FdsSISystem.getInstance();

			//Set DT_SAM
			UnitDouble dtsam = rec.extractDouble("DTSAM", 
					si.getTimeUnit(), null, 
					(UnitDoubleValueRange)BNDFRecord.getValueRange("DTSAM"));
			if(dtsam != null)    // Track the DTSAM values that are read to
				d_sortedDTSams.add(dtsam);   // avoid dtsam violations during post processing
					
			// Retrieve the QUANTITY param
			Object quantityObj = rec.getValue("QUANTITY");
			if(quantityObj == null)
				throw new FDSRecordFormatException(rec, "The BNDF record requires that a quantity be specified.");
			
			// Cast the QUANTITY param to a string
			if(!(quantityObj instanceof String))
				throw new FDSRecordFormatException(rec, "QUANTITY must be a String.");

			quantity = (String)quantityObj;
			quantitiesList = new SolidPhaseQuantitiesList();
			
			// Verify that the QUANTITY is OK w/ our list of allowable quantities
			if(!quantitiesList.contains(quantity) ||
			   quantity.equals(SolidPhaseQuantitiesList.INSIDE_WALL_TEMPERATURE.getName()))
				throw new FDSRecordFormatException(rec, quantity + " is not a valid BNDF quantity.");

			// Create the BNDFRecord
			bndfRec = new BNDFRecord(null, quantity);
			
			// Set any extra parameters included in the record
			quantities = quantitiesList.getAllQuantities();
			// Only the entry whose name matches the quantity is used; the break stops after it.
			for(int i = 0; i < quantities.length; i++)
			{
				String quantityName = quantities[i].getName();
				
				if(!quantity.equals(quantityName))
					continue;
				
				SolidPhaseQuantityParam[] params = quantities[i].getParams();

				for(int j = 0; j < params.length; j++)
				{
					Object extraParamValueObj = 
							rec.getValue(params[j].getName());
					
					if(extraParamValueObj != null)
					{
						// Extra parameters must be parsed as Double; integers or strings are
						// rejected rather than converted.
						if(!(extraParamValueObj instanceof Double))
							throw new FDSRecordFormatException(rec, 
										params[j].getName() + " must a Real number.");
						
						bndfRec.setExtraParam(params[j].getName(), new UnitDouble(((Double)extraParamValueObj).doubleValue(), 
								si.getUnit(params[j].getUnitType())), params[j].getUnitType());
					}
				}
				
				break;
			}
				
			// Tell the mod that we now have this record
			getContainer().getBNDFList().taskAdd(bndfRec).run();
			getContainer().getBNDFList().setOutputEnabled(true);
			
			flagPyroTypeAffected(BNDFRecord.class);
		}
		// Report any failure as a record format exception
		catch(FDSRecordFormatException e)
		{
			caughtExc = e;
			err = true;
		}
		catch(Exception  e)
		{
			err = true;
		}
					
		if(err)
		{
			if(caughtExc != null)
				throw caughtExc;

			throw new FDSRecordFormatException(rec, "An unknown error occured.");
		}

		return true;
	}

	/**
	 * Handles adding BNDF parameters for pressure coefficient
	 * and gauage heat flux.
	 */
	public void done()
	{
		BNDFList bndfs = getContainer().getBNDFList();
		
		BNDFRecord pressureCoeff = 
				 bndfs.get(SolidPhaseQuantitiesList.PRESSURE_COEFFICIENT.getName());		
		
		if(pressureCoeff != null)
		{
			UnitDouble charVel = getContainer().getMiscManager().getMiscRecord().getCharVel();
			// Parameters are taken from the MISC record here, after all records are read, so their
			// order in the file does not matter.
			pressureCoeff.setExtraParam("CHARACTERISTIC_VELOCITY", charVel, 8);
		}
		
		BNDFRecord gaugeHF = 
				 bndfs.get(SolidPhaseQuantitiesList.GAUGE_HEAT_FLUX.getName());
		
		if(gaugeHF != null)
		{
			UnitDouble gaugeTemp = getContainer().getMiscManager().getMiscRecord().getGaugeTemp();
			gaugeHF.setExtraParam("GAUGE_TEMPERATURE", gaugeTemp, 1);
		}
		
		// All records share one DTSAM, the smallest one seen, taken from the first element of the
		// sorted set.
		if(d_sortedDTSams.size() > 0)
		{
			UnitDouble minDTSam = d_sortedDTSams.first();
		
			// Apply the smallest dtSam found to every record
			for(BNDFRecord rec: bndfs)
			{
				rec.setDTSam(minDTSam);
			}
		}
	}
}
