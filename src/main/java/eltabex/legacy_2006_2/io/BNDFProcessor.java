/*
 * Turns BNDF input records into boundary output records on the container's BNDF list, then
 * finishes them once parsing ends. The constructor collects sampling intervals from records
 * already held by the source containers. Each process call adds its record's DTSAM to that set,
 * checks QUANTITY, copies that quantity's extra real-valued parameters, adds the record and
 * enables output. done must run after the last process call: it attaches the characteristic
 * velocity and gauge temperature from the misc record and gives every record the smallest DTSAM
 * collected.
 */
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

public class BNDFProcessor
   extends AFDSRecordProcessor {

   /**
    * Sorted by UnitDouble ordering, so first() is the smallest interval and equal values are
    * stored once.
    */
   private TreeSet<UnitDouble> d_sortedDTSams;


   public BNDFProcessor(FDSParsingInfo parsingInfo) {
      super(parsingInfo);

      d_sortedDTSams = new TreeSet<>();

      // Seeding from the source containers lets existing records' intervals compete for the
      // minimum applied in done().
      for(PyroMod mod : getSourceContainers()) {
         for(BNDFRecord rec : mod.getBNDFList()) {
            if(rec.getDTSam() != null) {
               d_sortedDTSams.add(rec.getDTSam());
            }
         }
      }
   }


   public String getFDSTypeParsed() {
      return "BNDF";
   }


   public boolean process(FDSInputRecord rec)
      throws FDSRecordFormatException {

      boolean err = false;
      FDSRecordFormatException caughtExc = null;

      // Returning false reports that the record was not handled; only the type "BNDF" is
      // processed.
      if(!"BNDF".equals(rec.getType())) {
         return false;
      }

      try {
         FdsSISystem si = FdsSISystem.getInstance();

         //Process DTSAM
         UnitDouble dtsam =
         rec.extractDouble("DTSAM", si.getTimeUnit(), null,
                           (UnitDoubleValueRange)BNDFRecord.getValueRange("DTSAM")
                          );
         // The default passed is null, so a record without DTSAM adds nothing to the set.
         if(dtsam != null) {
            d_sortedDTSams.add(dtsam);
         }

         //Process the quantity
         Object quantityObj = rec.getValue("QUANTITY");
         if(quantityObj == null) {
            throw new FDSRecordFormatException(rec,
                                               "The BNDF record requires that a quantity "
                                               + "be specified.");
         }
         if(!(quantityObj instanceof String)) {
            throw new FDSRecordFormatException(rec,
                                               "QUANTITY must be a String.");
         }
         String quantity = (String)quantityObj;
         SolidPhaseQuantitiesList quantitiesList = new SolidPhaseQuantitiesList();
         // Rejects names unknown to the quantities list and also inside-wall temperature, even
         // though the list contains that name.
         if(!quantitiesList.contains(quantity)
            || quantity.equals(SolidPhaseQuantitiesList.INSIDE_WALL_TEMPERATURE.getName())) {
            throw new FDSRecordFormatException(rec, quantity
                                                    + " is not a valid BNDF quantity.");
         }
         BNDFRecord bndfRec = new BNDFRecord(null, quantity);

         //Add the extra parameters, as long as we found a QUANTITY
         SolidPhaseQuantity[] quantities = quantitiesList.getAllQuantities();
         // Only the definition whose name matches QUANTITY supplies extra parameters; the labeled
         // break stops at the first match.
         quantities_loop : for(int m = 0; m < quantities.length; m++) {
            String quantityName = quantities[m].getName();
            if(!quantity.equals(quantityName)) {
               continue;
            }

            SolidPhaseQuantityParam[] params = quantities[m].getParams();
            for(int n = 0; n < params.length; n++) {
               Object extraParamValueObj = rec.getValue(params[n].getName());
               if(extraParamValueObj != null) {
                  // Any present value that is not a Double, such as a string, fails the whole
                  // record.
                  if(!(extraParamValueObj instanceof Double)) {
                     throw new FDSRecordFormatException(rec, params[n].getName()
                                                        + " must a Real number.");
                  }

                  Double extraParamValue = (Double)extraParamValueObj;
                  // The raw number is wrapped in the SI unit for the parameter's unit type.
                  bndfRec.setExtraParam(params[n].getName(),
                                        new UnitDouble(extraParamValue.doubleValue(),
                                                       si.getUnit(params[n].getUnitType())
                                                      ),
                                        params[n].getUnitType()
                                       );
               }
            }

            break quantities_loop;
         }

         //Add the new BNDF record
         getContainer().getBNDFList().taskAdd(bndfRec).run();

         //Enable BNDF output
         getContainer().getBNDFList().setOutputEnabled(true);

         flagPyroTypeAffected(BNDFRecord.class);
      }
      catch(FDSRecordFormatException e) {
         caughtExc = e;
         err = true;
      }
      catch(Exception e) {
         err = true;
      }

      if(err) {
         if(caughtExc != null) {
            throw caughtExc;
         }
         throw new FDSRecordFormatException(rec, "An unknown error occured.");
      }

      //Otherwise, we only reach here if no error occured.
      return true;
   }


   /**
    * Reads the finished list and the full DTSAM set, so it belongs after all records are
    * processed.
    */
   public void done() {
      BNDFList bndfs = getContainer().getBNDFList();

      //Add the characteristic velocity to the PRESSURE_COEFFICIENT quantity
      BNDFRecord pressureCoeff =
      bndfs.get(SolidPhaseQuantitiesList.PRESSURE_COEFFICIENT.getName());
      // The characteristic velocity is attached only when a pressure coefficient record exists;
      // the gauge temperature below follows the same rule.
      if(pressureCoeff != null) {
         UnitDouble charVel = getContainer().getMiscManager().getMiscRecord().getCharVel();
         pressureCoeff.setExtraParam("CHARACTERISTIC_VELOCITY", charVel,
                                     8
                                    );
      }

      BNDFRecord gaugeHF =
      bndfs.get(SolidPhaseQuantitiesList.GAUGE_HEAT_FLUX.getName());
      if(gaugeHF != null) {
         UnitDouble gaugeTemp = getContainer().getMiscManager().getMiscRecord().getGaugeTemp();
         gaugeHF.setExtraParam("GAUGE_TEMPERATURE", gaugeTemp,
                               1
                              );
      }

      //Set the DTSAM of all the records to the smallest DTSAM we found
      if(d_sortedDTSams.size() > 0) {
         // For example, collected intervals of 0.5 s and 2 s give every record 0.5 s, including
         // records that had no DTSAM.
         UnitDouble minDTSam = d_sortedDTSams.first();
         for(BNDFRecord rec : bndfs) {
            rec.setDTSam(minDTSam);
         }
      }
   }
}
