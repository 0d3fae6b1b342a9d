/*
 * Models a thermocouple point and writes it out as an FDS "THCP" input record. The point has a
 * location, a gas-phase quantity, a label and an optional DTSAM time value. The public data fields
 * are serialized; the transient GUI fields are not saved and come back null after deserialization.
 * A static range table holds the allowed DTSAM range, which readObject applies to data read from
 * older streams. Label edits fire an OBJECT_CHANGED domain event and are exposed as an undoable
 * task.
 */
package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.UnitBox3D;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.ValueRange;

public class ThcpRecord extends ADomainObject<PyroMod> implements Serializable,
        DisplayablePointObject, IFDSRenderable, IPyroObject
{
    static final long serialVersionUID = 1L;

    // Data values..
	public UnitPoint3D d_location = null;
	/**
	 * These fields are public, so writing them directly skips the change event that setLabel
	 * fires.
	 */
	public String d_gasPhaseQuantity = null;
	public String d_label = null;
	public UnitDouble d_dtsam = null;
    // END: Data values..

	// Value check ranges.
    private static final Hashtable<String, ValueRange> d_ranges;
    static {
        // Built once when the class loads, with a checked minimum of 0 in the FDS time unit. DTSAM
        // is the only entry, so getValueRange returns null for any other field name.
        UnitSystem si = FdsSISystem.getInstance();
        d_ranges = new Hashtable<String, ValueRange>( 2 );
        d_ranges.put( "DTSAM",
            UnitDoubleValueRange.createCheckedMin( 0, si.getTimeUnit(), false ) );
    }
    
    
    public static ValueRange getValueRange( String field )
    {
        return d_ranges.get( field );
    }
    // END: Value check ranges.
    

	// GUI-Specific values.
	public transient UnitBox3D d_xb = null;
	/**
	 * Transient, so these are neither saved nor restored, and clone does not carry them over.
	 */
	public transient UnitDouble d_depth = null;
	public transient UnitDouble d_diameter = null;
	public transient UnitDouble d_emissivity = null;
	public transient Integer d_ior = null;
	public transient Integer d_kHigh = null;
	public transient Integer d_kLow = null;
    // <END> GUI-Specific values.
	
	public ThcpRecord()
	{
		super();		
	}

	public ThcpRecord(
		UnitPoint3D location,
	    String gasPhaseQuantity,
	    String label,
	    UnitDouble dtsam)
	{
		this();
		
		d_location = location;
		d_gasPhaseQuantity = gasPhaseQuantity;
		d_label = label;
		d_dtsam =  dtsam;
	}

    public Object clone()
    {
        // Builds a fresh record through the constructor. Location and DTSAM are cloned, the
        // strings are shared, and the GUI fields of the copy start as null.
        UnitPoint3D location =
            (d_location != null) ? (UnitPoint3D)d_location.clone() : null;

        UnitDouble dtsam =
            (d_dtsam != null) ? (UnitDouble)d_dtsam.clone() : null;

        return new ThcpRecord( location, d_gasPhaseQuantity, d_label, dtsam );
    }

    /**
     * Private, so label changes from outside go through taskSetLabel.
     */
    private void setLabel( String label )
    {
        d_label = label;

        fireDomainEvent( new PyroDomainEvent( this, ThcpRecord.class, PyroDomainEvent.OBJECT_CHANGED ));
    }
    
    public Task taskSetLabel( String label )
    {
        return new ASetNameTask( label ) {
            public void setName( String newName ) {
                ThcpRecord.this.setLabel( newName );
            }
            
            protected String getName()
            {
                return ThcpRecord.this.getLabel();
            }
        };
    }
    
    //////////////////////////////
    // Implementation of DisplayablePointObject interface:
    //////////////////////////////
    
    public UnitPoint3D getLocation()
    {
        return d_location;
    }

	public Color getColor()
	{
		return Color.yellow;
	}
	
	public String getGasPhaseQuantity()
	{
		return d_gasPhaseQuantity;
	}
	
	public int getPointSize()
	{
		return 8;
	}
	
	public String getLabel()
	{
		return d_label;
	}
    
    public UnitDouble getDtsam()
    {
        return d_dtsam;
    }

    //////////////////////////////
    // Implementation of IFDSRenderable interface:
    //////////////////////////////
    
    public String getFDSType()
    {
        return "THCP";
    }

    public void getInputRecords( Collection<FDSInputRecord> recs )
    {
        FDSInputRecord rec = new FDSInputRecord();
        rec.setType( "THCP" );

        // The location is dereferenced without a null check, so a record needs a location before
        // it is rendered; coordinates are converted to the FDS length unit.
        Unit length = FdsSISystem.getInstance().getLengthUnit();
        Vector xyz = new Vector( 3 );
        xyz.add( Double.valueOf(d_location.x( length )) );
        xyz.add( Double.valueOf(d_location.y( length )) );
        xyz.add( Double.valueOf(d_location.z( length )) );
        rec.setValue( "XYZ", xyz );

        String quantity = getGasPhaseQuantity();
        // Quantity and label are written as stored, with no null check here.
        rec.setValue( "QUANTITY", quantity );

        String label = getLabel();
        rec.setValue( "LABEL", label );

        if ( getDtsam() != null )
        {
        	UnitDouble dtsam = getDtsam();
        	Unit time = FdsSISystem.getInstance().getTimeUnit();

        	// Converted to the FDS time unit. The field is omitted when DTSAM is null, for example
        	// after readObject dropped an out-of-range value.
        	rec.setValue( "DTSAM", dtsam.getValue( time ) );
        }

        recs.add( rec );
    }

    public boolean isDuplicate( ThcpRecord rec )
    {
        // Two records are duplicates when they share location and quantity; label and DTSAM are
        // ignored. The result is false whenever the other record lacks a location or a quantity.
        if ( rec.d_location == null || rec.d_gasPhaseQuantity == null)
            return false;
        else if (
            rec.d_location.equals(this.d_location) &&
            rec.d_gasPhaseQuantity.equals( this.d_gasPhaseQuantity ))
            return true;
        else
            return false;
    }

    public boolean equals( Object obj )
    {
        if (obj == this)
            return true;
        else if (obj instanceof ThcpRecord)
        {
        	ThcpRecord other = (ThcpRecord)obj;
        	// Location, quantity and label of the other record are dereferenced and must be
        	// non-null; DTSAM is compared null-safely.
        	return other.d_location.equals( this.d_location) &&
        		other.d_gasPhaseQuantity.equals( this.d_gasPhaseQuantity ) &&
        		other.d_label.equals( this.d_label ) &&
        		((this.d_dtsam == null) ?
                (other.d_dtsam == null) :
                (this.d_dtsam.equals(other.d_dtsam)));
        }
        else
            return false;
    }

    private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException
    {
        // After default reading, data from a stream that is not an EltaBexObjectInputStream, or
        // that reports a version below 13, gets its DTSAM checked. A value outside the DTSAM range
        // is set to null instead of failing the load; version 13 and later keep DTSAM as read.
        stream.defaultReadObject();

        // Verify that the file version is below the DTSAM change.
        if ( (!(stream instanceof EltaBexObjectInputStream) ||
                ((stream instanceof EltaBexObjectInputStream) &&
                    ((EltaBexObjectInputStream)stream).getVersion() < 13)) )
        {
        	// Check the value range for DTSAM.
        	if ( ( d_dtsam != null ) && !getValueRange( "DTSAM" ).checkValue( d_dtsam ) )
                d_dtsam = null;
        }
    }
    
    public String getTypeDescription()
    {
        return "Thermocouple";
    }
}
