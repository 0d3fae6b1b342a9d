/*
 * Models a sprinkler placed in the scene and turns it into FDS "SPRK" input records. The record
 * holds a label, a make, an optional part ID, an orientation, a rotation and a location. Each
 * setter stores its value and then fires an OBJECT_CHANGED domain event for this class, so
 * listeners see every edit. Label and part-ID changes are also offered as undoable Task objects,
 * which the dependency callbacks return when a referenced PartRecord is replaced or renamed. The
 * part is referenced only by its ID string and is looked up through PyroResourceFinder in the
 * record's domains.
 */
package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.DirectionVector;
import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.domain.dependencies.IDependent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class SprkRecord
    extends ActivatableObject
    implements Serializable, Cloneable, DisplayablePointObject, IDependent, IFDSRenderable, IPyroObject
{
    private static final long serialVersionUID = 1L;
    
    public static final String NO_PART = "";
    
    private String d_label;
    private String d_make;
    private String d_partID;
    private DirectionVector d_orientation;
    private UnitPoint3D d_xyz;
    private UnitDouble d_rotation;
    
    private Vector d_activate;
    private Vector d_deactivate;
    
    public SprkRecord()
    {
    	// Delegates to the one-argument constructor with an empty label.
    	this( "" );
    }
    
    public SprkRecord( String s )
    {
    	// Default placement: no make or part, orientation (0,0,-1), zero rotation in the FDS angle
    	// unit, and the origin in the FDS length unit.
    	this( s, NO_PART, NO_PART, 0, 0,  -1,
    	    new UnitDouble( 0, FdsSISystem.getInstance().getAngleUnit() ),
    	    new UnitPoint3D( 0, 0, 0, FdsSISystem.getInstance().getLengthUnit() ) );
    }
    
    public SprkRecord(
        String label, String make, String partID, 
        double orientX, double orientY, double orientZ,
        UnitDouble rotation,
        UnitPoint3D xyz)
    {
        d_label = label;
        d_make = make;
        d_partID = partID;
        // The orientation is always a DirectionVector created here, but the rotation and xyz
        // objects are kept as passed, so a caller that later changes them changes this record.
        d_orientation = new DirectionVector( orientX, orientY, orientZ );
        d_rotation = rotation;
        d_xyz = xyz;
    }

    public Object clone()
    {
        // Orientation is copied, so the clone does not share its DirectionVector with this record.
        SprkRecord oClone = (SprkRecord)super.clone();
        
        oClone.d_orientation = (d_orientation != null) ?
            new DirectionVector( d_orientation.x, d_orientation.y, d_orientation.z ) : null;
        // Location and rotation are cloned as well, so setXYZ, which changes the point in place,
        // cannot reach the original record through the clone.
        oClone.d_xyz = (d_xyz != null) ? (UnitPoint3D)d_xyz.clone() : null;
        oClone.d_rotation = (d_rotation != null) ? (UnitDouble)d_rotation.clone() : null;
        
        return oClone;
    }
    
    public void reset()
    {
        d_label = "";
        d_make = "";
        d_partID = NO_PART;
        // Restores the orientation, rotation and location defaults of the one-argument
        // constructor, clears label and make, and fires one change event for the whole reset.
        d_orientation = new DirectionVector( 0, 0,  -1 );
        d_rotation = new UnitDouble( 0, FdsSISystem.getInstance().getAngleUnit() );
        d_xyz = new UnitPoint3D( 0, 0, 0, FdsSISystem.getInstance().getLengthUnit() );
        
        fireDomainEvent( new PyroDomainEvent( this, SprkRecord.class, PyroDomainEvent.OBJECT_CHANGED ) );
    }

    private void readObject(ObjectInputStream s)
    		throws IOException, ClassNotFoundException 
    {
    	// The fields are restored first, so fixSerializable always runs on a fully read object.
    	s.defaultReadObject();
    	
    	fixSerializable();
    }
    
    /**
     * Being private, this is reached from outside only through the task from taskSetName, so
     * renames go through the undoable task path.
     */
    private void setName( String name )
    {
        d_label = name;
        
        fireDomainEvent( new PyroDomainEvent( this, SprkRecord.class, PyroDomainEvent.OBJECT_CHANGED ) );
    }
    
    public Task taskSetName( String name )
    {
        // The anonymous ASetNameTask calls back into this record: setName applies a label through
        // the event-firing setter, and getName reads the current label.
        return new ASetNameTask( name ) {
            public void setName( String newName ) {
                SprkRecord.this.setName( newName );
            }
            
            protected String getName()
            {
                return SprkRecord.this.getLabel();
            }
        };
    }

    public void setMake( String name )
    {
        d_make = name;
        
        fireDomainEvent( new PyroDomainEvent( this, SprkRecord.class, PyroDomainEvent.OBJECT_CHANGED ) );
    }
    
    private void setPartID( String id )
    {
        d_partID = id;
        
        fireDomainEvent( new PyroDomainEvent( this, SprkRecord.class, PyroDomainEvent.OBJECT_CHANGED ) );
    }

    public void setOrientation(double orientX, double orientY, double orientZ)
    {
        // Changes the existing DirectionVector in place, so a reference obtained earlier from
        // getOrientation sees the new values.
        d_orientation.x = orientX;
        d_orientation.y = orientY;
        d_orientation.z = orientZ;
        
        fireDomainEvent( new PyroDomainEvent( this, SprkRecord.class, PyroDomainEvent.OBJECT_CHANGED ) );
    }

    public void setRotation( double rotation, Unit unit )
    {
        // The value is stored in the given unit and is converted to the FDS angle unit only when
        // records or hash strings are built.
        d_rotation = new UnitDouble( rotation, unit );
        
        fireDomainEvent( new PyroDomainEvent( this, SprkRecord.class, PyroDomainEvent.OBJECT_CHANGED ) );
    }

    public void setXYZ( double x, double y, double z, Unit lengthUnit )
    {
    	// Updates the existing point in place, so references returned by getXYZ or getLocation see
    	// the new coordinates.
    	d_xyz.set( x, y, z, lengthUnit );
        
        fireDomainEvent( new PyroDomainEvent( this, SprkRecord.class, PyroDomainEvent.OBJECT_CHANGED ) );
    }

	public String getLabel()
	{
		return d_label;
	}

    public String getMake()
    {
        return d_make;
    }

	public String getPartID()
	{
		return d_partID;
	}
    
    public DirectionVector getOrientation()
    {
        return d_orientation;
    }
    
    public UnitDouble getRotation()
    {
        return d_rotation;
    }
    
    public UnitPoint3D getXYZ()
    {
        return d_xyz;
    }

    public Map getEventInputRecordMap( int eventType )
    {
        // Ignores eventType and maps 0 to T_ACTIVATE and 1 to T_DEACTIVATE; the TreeMap keeps the
        // keys in ascending order.
        TreeMap map = new TreeMap();
        
        map.put( Integer.valueOf( 0 ), "T_ACTIVATE" );
        map.put( Integer.valueOf( 1 ), "T_DEACTIVATE" );
        
        return map;
    }
    
    public String getPropertyHashString()
    {
        // Rotation and coordinates are converted to the FDS SI units before concatenation, so the
        // same position entered in different units gives the same string; the part ID is not
        // included.
        Unit angleUnit = FdsSISystem.getInstance().getAngleUnit();
        Unit lengthUnit = FdsSISystem.getInstance().getLengthUnit();
        return
        	"LABEL=" + d_label + ";" +
            "MAKE=" + d_make + ";" +
        	"ORIENTATION=" + d_orientation.x + "," + d_orientation.y + "," + d_orientation.z + ";" + 
        	"ROTATION=" + d_rotation.getValue(angleUnit) + ";" +
          "XYZ=" + d_xyz.x( lengthUnit ) + ";" +
          d_xyz.y( lengthUnit ) + ";" +
          d_xyz.z( lengthUnit );
            
    }

    public String getFDSType()
    {
        return "SPRK";
    }

    public void getInputRecords( Collection<FDSInputRecord> recs )
    {
        FDSInputRecord rec = new FDSInputRecord();
        rec.setType( "SPRK" );

        // The label is always present in the FDS input record. 
        rec.setValue( "LABEL", getLabel() );
        // The assertion requires a non-null make before it is written.
        assert getMake() != null;
        rec.setValue( "MAKE", getMake() );

        // Orientation is written only when it differs from the default (0,0,-1).
        if ( getOrientation().x != 0 ||
             getOrientation().y != 0 ||
             getOrientation().z != -1 )
        {
            // For example, an orientation of (0,1,0) is written as the list 0.0, 1.0, 0.0, while
            // the default (0,0,-1) leaves the field out.
            Vector orient = new Vector();
            orient.add( Double.valueOf( getOrientation().x ) );
            orient.add( Double.valueOf( getOrientation().y ) );
            orient.add( Double.valueOf( getOrientation().z ) );
            rec.setValue( "ORIENTATION", orient );
        }

        // The PART_ID field is optional:
        if ( !getPartID().equals(NO_PART) )
            rec.setValue( "PART_ID", getPartID() );

        Unit angleUnit = FdsSISystem.getInstance().getAngleUnit();

        // ROTATION is written only when it is non-zero.
        if ( (getRotation() != null) &&
             (getRotation().getValue( angleUnit ) != 0) )
        {
            // The value is converted to the FDS angle unit before both the zero test and the
            // write, so a rotation of 0 in any unit is omitted.
            rec.setValue( "ROTATION", getRotation().getValue( angleUnit ) );
        }

        // The location is written whenever it is present, as three numbers in the FDS length unit.
        if ( getXYZ() != null ) {
        	Unit lengthUnit = FdsSISystem.getInstance().getLengthUnit();
            
            Vector xyz = new Vector(); 
            xyz.add( Double.valueOf(getXYZ().x( lengthUnit )) );
            xyz.add( Double.valueOf(getXYZ().y( lengthUnit )) );
            xyz.add( Double.valueOf(getXYZ().z( lengthUnit )) );
            rec.setValue( "XYZ", xyz );
       	}

        // are there any events?
        Collection eventRecords = getEventInputRecords( rec );

        // When getEventInputRecords returns any records, they are added in place of rec; the plain
        // record is added only when there are none.
        if ( eventRecords.size() != 0 )
            recs.addAll( eventRecords );
        else
            recs.add( rec );
    }

    public boolean equals( Object otherRec )
    {
        // Compares the six sprinkler fields and super.equals. Each field of the other record is
        // dereferenced, so all of them must be non-null there.
        if ( otherRec == this )
            return true;
        else if ( otherRec instanceof SprkRecord )
            return ((SprkRecord)otherRec).d_label.equals( d_label ) &&
                ((SprkRecord)otherRec).d_make.equals( d_make ) &&
                ((SprkRecord)otherRec).d_orientation.equals( d_orientation ) &&
                ((SprkRecord)otherRec).d_partID.equals( d_partID ) &&
                ((SprkRecord)otherRec).d_rotation.equals( d_rotation ) &&
                ((SprkRecord)otherRec).d_xyz.equals( d_xyz ) &&
                super.equals(otherRec);
        else
            return false;	
    }

    /**
     * Returns the same point object as getXYZ.
     */
    public UnitPoint3D getLocation()
    {
        return d_xyz;
    }

    public Color getColor()
    {
        return Color.blue;
    }

    public int getPointSize()
    {
        return 8;
    }

    public String getTypeDescription()
    {
        return "Sprinkler";
    }
    
    public void getObjectsDependedOn( Set<IDependedOn> dependencies, Class<IDependedOn> type )
    {
        // Answers only requests for PartRecord or a supertype of it. A null or empty part ID, or a
        // lookup that finds nothing, adds no dependency.
        if (type.isAssignableFrom(PartRecord.class)) {
            if (d_partID != null && d_partID.length() > 0) {
                PartRecord part = (PartRecord)PyroResourceFinder.find(type, d_partID, getDomains());

                if (part != null)
                    dependencies.add( part );
            }
        }
    }

    public Task taskUpdateAfterDependedOnChanged( IDependedOn dep, Object changeInformation )
    {
        // Returns null, so a change to a part produces no update task for this sprinkler.
        return null;
    }

    public boolean dependsOnObject( IDependedOn depOn )
    {
        // Matches by ID only: any PartRecord whose getID equals this record's part ID counts as
        // depended on.
        if (depOn instanceof PartRecord) {
            PartRecord part = (PartRecord)depOn;
            if (d_partID != null && d_partID.equals( part.getID() ))
                return true;
        }
        
        return false;
    }

    /**
     * Undoable part-ID change. The old ID is captured when the task is constructed, so undo
     * restores the value from that moment even if the ID changed before run.
     */
    private static class SetParticleTask implements Task
    {
        private final SprkRecord d_owner;
        private final String d_old;
        private final String d_replacement;
        
        public SetParticleTask( SprkRecord owner, String repl )
        {
            d_owner = owner;
            d_old = owner.getPartID();
            d_replacement = repl;
        }
        
        public boolean canUndo() { return true; }
        public int getEst() { return Task.SHORT; }
        
        public void undo() {
            // Goes through setPartID, so undo fires the same change event as run.
            d_owner.setPartID( d_old );
        }
        
        public void run() {
            d_owner.setPartID( d_replacement );
        }
    }
    
    public Task getSetParticleTask( String partID )
    {
        return new SetParticleTask( this, partID );
    }
    
    public Task taskUpdateAfterDependedOnReplaced( IDependedOn old, IDependedOn replacement )
    {
        // A null replacement sets the part ID to NO_PART. The assertions require that this record
        // referenced old, or had no part when old is null.
        assert (old instanceof PartRecord);
        PartRecord deletedPart = (PartRecord)old;
        PartRecord replPart = (PartRecord)replacement;
        
        assert ((deletedPart != null) ?
            (deletedPart.getID().equals( getPartID() )) :
            (getPartID().equals( NO_PART )));

        return new SetParticleTask( this, (replPart != null) ? replPart.getID() : NO_PART );
    }
    
    public Task taskUpdateBeforeDependedOnRenamed( IDependedOn dep, String newID )
    {
        assert (dep instanceof PartRecord);
        PartRecord part = (PartRecord)dep;
        
        assert ((part != null) ?
            (part.getID().equals( getPartID() )) :
            (getPartID().equals( NO_PART )));
    
        // The task is created before the rename takes effect; running it points this record at
        // newID so the reference still resolves afterwards.
        return new SetParticleTask( this, newID );
    }
}
