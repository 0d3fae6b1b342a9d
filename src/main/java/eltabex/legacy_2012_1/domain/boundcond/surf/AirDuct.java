package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * A duct that joins two zones through a surface, with an optional maximum pressure.
 */
public class AirDuct implements Serializable
{
   static final long serialVersionUID = 1L;

   public final ZonePath   d_ductPath;
   public final UnitDouble d_maxPressure;     // optional

   public AirDuct( ZonePath ductPath, UnitDouble maxPressure ) {
      d_ductPath    = ductPath;
      d_maxPressure = maxPressure;
   }

   @Override
   public int hashCode() {
      // Hashes the same two fields that equals compares, so equal ducts share a hash.
      int hash = 7;
      hash = 31*hash + theUtil.hashCode( d_ductPath );
      hash = 31*hash + theUtil.hashCode( d_maxPressure );
      return hash;
   }

   @Override
   public boolean equals( Object obj ) {
      if ( !(obj instanceof AirDuct) )
         return false;
      AirDuct ad = (AirDuct) obj;
      // Path and maximum pressure must both match; neither is dereferenced here, so either may be
      // null.
      return theUtil.equal( d_ductPath, ad.d_ductPath )
             && theUtil.equal( d_maxPressure, ad.d_maxPressure );
   }
}
