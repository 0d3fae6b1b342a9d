/*
 * Creates one SmodRecord for each SMOD record and adds it to the container's smoke detector list.
 * Each optional key is read as a raw object, cast to its expected type, and wrapped in a
 * UnitDouble or UnitPoint3D with a unit from the FDS SI system. Absent keys leave the record's own
 * values in place. The detector type is then chosen from which coefficients were given, and
 * SmodRecord is flagged as changed.
 */
package eltabex.legacy_2006_2.io;

import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.SmodList;
import eltabex.legacy_2006_2.domain.SmodRecord;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

public class SmodProcessor extends AFDSRecordProcessor
{

    public SmodProcessor(FDSParsingInfo parsingInfo)
    {
        super(parsingInfo);
    }


    public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
        if (!rec.getType().equals("SMOD"))
			return false; //Will not throw, this is expected.
		
		SmodList smList = this.getContainer().getSmokeDetectors();
		SmodRecord smod = new SmodRecord(smList);

        // Get all of the values from the record.
		String reqLabel = (String)rec.getValue("LABEL");
		Vector reqXYZ = (Vector)rec.getValue("XYZ");
		Double reqLen = (Double)rec.getValue("LENGTH");
		Double reqAlphaC = (Double)rec.getValue("ALPHA_C");
		Double reqBetaC = (Double)rec.getValue("BETA_C");
		Double reqAlphaE = (Double)rec.getValue("ALPHA_E");
		Double reqBetaE = (Double)rec.getValue("BETA_E");
		Double reqObs = (Double)rec.getValue("ACTIVATION_OBSCURATION");
        
		// A label already in the list is skipped without error, so the new record keeps the label
		// its constructor gave it.
		if(reqLabel != null && !smList.contains(reqLabel))
			smod.setLabel(reqLabel);

        if (reqXYZ != null) {
            try {
				Unit lu = FdsSISystem.getInstance().getLengthUnit();
                // XYZ needs three Double elements; fewer elements, or a non-Double element, are
                // rethrown as a generic FDSRecordFormatException.
                double x = ((Double)reqXYZ.get(0)).doubleValue();
                double y = ((Double)reqXYZ.get(1)).doubleValue();
                double z = ((Double)reqXYZ.get(2)).doubleValue();
				UnitPoint3D unitLocation = new UnitPoint3D(x, y, z, lu);
                smod.setLocation(unitLocation);
            } catch (Exception e) {
                throw new FDSRecordFormatException(rec);
            }
        }
		if (reqLen != null){
			Unit lu = FdsSISystem.getInstance().getLengthUnit();
			UnitDouble len = new UnitDouble(reqLen.doubleValue(), lu);
			smod.setHLength(len);
		}
		if (reqAlphaC != null){
			// The four alpha and beta coefficients are stored as unitless values.
			Unit u = FdsSISystem.getInstance().getUnitlessUnit();
			UnitDouble alphaC = new UnitDouble(reqAlphaC.doubleValue(), u);
			smod.setCAlphaC(alphaC);
		}
		if (reqBetaC != null){
			Unit u = FdsSISystem.getInstance().getUnitlessUnit();
			UnitDouble betaC = new UnitDouble(reqBetaC.doubleValue(), u);
			smod.setCBetaC(betaC);
		}
		if (reqAlphaE != null){
			Unit u = FdsSISystem.getInstance().getUnitlessUnit();
			UnitDouble alphaE = new UnitDouble(reqAlphaE.doubleValue(), u);
			smod.setCAlphaE(alphaE);
		}
		if (reqBetaE != null){
			Unit u = FdsSISystem.getInstance().getUnitlessUnit();
			UnitDouble betaE = new UnitDouble(reqBetaE.doubleValue(), u);
			smod.setCBetaE(betaE);
		}
		if (reqObs != null){
			Unit u = FdsSISystem.getInstance().getObscurationUnit();
			UnitDouble obs = new UnitDouble(reqObs.doubleValue(), u);
			smod.setObscuration(obs);
		}
		
		// These are the things that cause the type...
		if (reqAlphaC != null && reqBetaC != null &&
			reqAlphaE != null && reqBetaE != null)
			smod.setType(SmodRecord.TYPE_CLEARY);
		else
			smod.setType(SmodRecord.TYPE_HESKESTAD);
		
		smList.taskAdd(smod).run();
		flagPyroTypeAffected(SmodRecord.class);

		return true; //Indicate to program that operation was successful.
	}

	public void done() throws FDSRecordFormatException
	{  
	}

	public String getFDSTypeParsed() {
		return "SMOD";
	}


}
