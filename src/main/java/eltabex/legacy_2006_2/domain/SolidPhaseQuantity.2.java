package eltabex.legacy_2006_2.domain;

import java.util.Vector;

/**
 * Named quantity with a description and zero or more extra parameters, kept in insertion order.
 */
public class SolidPhaseQuantity
{
   private final String d_sName;
   private final String d_sDesc;
   private Vector d_sParams;

   public SolidPhaseQuantity(String name, String desc)
   {
      this.d_sParams =
         new Vector();
      this.d_sName = name;
      this.d_sDesc = desc;
   }

   public void addParam(SolidPhaseQuantityParam param)
   {
      this.d_sParams.
         add(param);
   }

   /**
    * Returns a new array each call; an empty array when there are no parameters.
    */
   public SolidPhaseQuantityParam[] getParams()
   {
      return (SolidPhaseQuantityParam[])
         this.d_sParams.
         toArray(
            new SolidPhaseQuantityParam[this.
               d_sParams.size()]);
   }

   public int numParams()
   {
      return this.d_sParams.size();
   }

   public String getName()
   {
      return this.d_sName;
   }

   public String getDesc()
   {
      return this.d_sDesc;
   }
}
