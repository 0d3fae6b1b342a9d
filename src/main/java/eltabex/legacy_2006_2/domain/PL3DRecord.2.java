package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.ValueRange;

/**
 * Holds the Plot3D output settings: the chosen quantities, the sample interval and the XYZ flag.
 */
public class PL3DRecord extends ADomainObject<PyroMod> implements Serializable, IFDSRenderable, IPyroObject
{

   //
   //
   //Static Members
   //
   //

   static final long serialVersionUID = 1;

   //
   //
   //Static Members
   //
   //

   public static final int MAX_QUANTITIES = 5;
   public static final int MIN_QUANTITIES = 1;

   //
   //
   //Domain Valid ranges
   //
   //

   private static final Hashtable<String, ValueRange> d_ranges;
   static
   {
      UnitSystem si = FdsSISystem.getInstance();
      d_ranges = new Hashtable<String, ValueRange>( 2 );
      // The sample interval must be at least zero in SI time units; readObject uses this range to
      // screen old data.
      d_ranges.put( "DTSAM", UnitDoubleValueRange.createCheckedMin( 0, si.getTimeUnit(), false ) );
   }

   public static ValueRange getValueRange( String field )
   {
      return (ValueRange)d_ranges.get( field );
   }

   //
   //
   //Persistent Instance Members
   //
   //

   protected Hashtable d_hQuantities;
   protected UnitDouble d_udDTSam;
   protected boolean d_bEnabled;      //whether the output should be enabled.
   protected boolean d_bWriteXYZ;

   //
   //
   //Construction
   //
   //
   public PL3DRecord( UnitDouble dtsam )
   {
      // Quantities are stored as key equals value, so a hashtable lookup doubles as a duplicate
      // check.
      d_hQuantities = new Hashtable( 5 );

      //Add default quantities
      d_bEnabled = true;
      d_bWriteXYZ = false;
      // Five defaults fill the set up to MAX_QUANTITIES.
      d_hQuantities.put( "TEMPERATURE", "TEMPERATURE" );
      d_hQuantities.put( "U-VELOCITY", "U-VELOCITY" );
      d_hQuantities.put( "V-VELOCITY", "V-VELOCITY" );
      d_hQuantities.put( "W-VELOCITY", "W-VELOCITY" );
      d_hQuantities.put( "HRRPUV", "HRRPUV" );

      d_udDTSam = dtsam;
   }

   /**
    * Drops a sample time that is out of range when reading older serialized data.
    */
   private void readObject( java.io.ObjectInputStream ois ) throws IOException, ClassNotFoundException
   {
      ois.defaultReadObject();
      // Only streams of version 13 or later skip the check; a plain ObjectInputStream is treated
      // as older data.
      if( !( ois instanceof eltabex.legacy_2006_2.EltaBexObjectInputStream ) ||
         ( ois instanceof eltabex.legacy_2006_2.EltaBexObjectInputStream && ( (eltabex.legacy_2006_2.EltaBexObjectInputStream)ois ).getVersion() < 13 ) )
      {
         //serialized object is from an older version (compatibility mode).
         if( d_udDTSam != null  )
         {
            if( !getValueRange( "DTSAM" ).checkValue( d_udDTSam ) )
            {
               // An out-of-range interval is dropped to null, so getInputRecords then leaves DTSAM
               // out.
               d_udDTSam = null;
            }
         }
      }
   }

   //
   //
   //java.lang.Object Members
   //
   //
   public boolean equals(Object o)
   {
      if( !( o instanceof PL3DRecord ) )
      {
         return false;
      }

      PL3DRecord p = (PL3DRecord) o;

      // Two records with the same quantities, flags and interval are equal even when they are
      // different objects.
      boolean equal = d_hQuantities.equals( p.d_hQuantities ) &&
                      d_bEnabled == p.d_bEnabled &&
                      d_bWriteXYZ == p.d_bWriteXYZ &&
                      ( d_udDTSam == null ? p.d_udDTSam == null : d_udDTSam.equals( p.d_udDTSam ) );

      return equal;
   }

   //
   //
   //PL3DRecord Members
   //
   //

   public void setDTSam( UnitDouble dtsam )
   {
      d_udDTSam = dtsam;
      fireDomainEvent( new PyroDomainEvent( this, PL3DRecord.class, 5 ) );
   }

   public UnitDouble getDTSam()
   {
      return d_udDTSam;
   }

   public void setWriteXYZ( boolean writeXYZ )
   {
      d_bWriteXYZ = writeXYZ;
      fireDomainEvent( new PyroDomainEvent( this, PL3DRecord.class, 5 ) );
   }

   public boolean getWriteXYZ()
   {
      return d_bWriteXYZ;
   }

   public String[] getQuantities()
   {
      // The hashtable gives no fixed order, so the quantity order can differ between calls and
      // runs.
      return (String[])d_hQuantities.values().toArray( new String[d_hQuantities.size()] );
   }

   public boolean addQuantity( String quantity )
   {
      String s = (String)d_hQuantities.get( quantity );
      // Adding a quantity that is already present returns false and fires no event.
      if( s != null )
         return false;
      d_hQuantities.put( quantity, quantity );

      fireDomainEvent( new PyroDomainEvent( this, PL3DRecord.class, 5 ) );
      return true;
   }

   public boolean removeQuantity( String quantity )
   {
      if( d_hQuantities.remove( quantity ) == null )
         return false;

      fireDomainEvent( new PyroDomainEvent( this, PL3DRecord.class, 5 ) );
      return true;
   }

   public void clearQuantities()
   {
      d_hQuantities.clear();
      fireDomainEvent( new PyroDomainEvent( this, PL3DRecord.class, 5 ) );
   }

   //
   //
   //IFDSRenderable Members
   //
   //

   /*
    * @see IFDSRenderable#getFDSType()
    */
   public String getFDSType()
   {
      return "PL3D";
   }

   /**
    * @see IFDSRenderable#getInputRecords(Collection<FDSInputRecord>)
    */
   public void getInputRecords( Collection<FDSInputRecord> recs )
   {
      FDSInputRecord record = new FDSInputRecord();
      record.setType( "PL3D" );

      String[] quantitiesS = getQuantities();
      Vector quantities = new Vector( d_hQuantities.size() );
      for( int m = 0; m < quantitiesS.length; m++ )
      {
         quantities.add( quantitiesS[m] );
      }

      record.setValue( "QUANTITIES", quantities );

      UnitSystem us = FdsSISystem.getInstance();

      // With no interval set, DTSAM is left off the record.
      if( d_udDTSam != null )
      record.setValue( "DTSAM", d_udDTSam.getValue(
                       us.getTimeUnit() ) );

      record.setValue( "WRITE_XYZ", d_bWriteXYZ );

      recs.add( record );
   }

   /**
    * @return true if the output for this file is enabled.
    */
   public boolean isEnabled()
   {
      return d_bEnabled;
   }

   /**
    * Sets whether this output is enabled.
    * @param enabled - a boolean.
    */
   public void setEnabled( boolean enabled )
   {
      //the enabled state can only change while a quantity is selected.
      if( d_hQuantities.size() > 0 )
      {
         d_bEnabled = enabled;
      }
      fireDomainEvent( new PyroDomainEvent( this, PL3DRecord.class, 5 ) );
   }

   public String getTypeDescription()
   {
      return  "Plot3D Record";
   }

   public Object clone()
   {
      // The interval is cloned so the copy and the original do not share a mutable value.
      PL3DRecord rec = new PL3DRecord( d_udDTSam != null ? (UnitDouble)d_udDTSam.clone() : null );

      rec.d_bEnabled = d_bEnabled;
      rec.d_bWriteXYZ = d_bWriteXYZ;
      // A shallow copy is enough because the keys and values are strings.
      rec.d_hQuantities = (Hashtable)d_hQuantities.clone();
      return rec;
   }

}
