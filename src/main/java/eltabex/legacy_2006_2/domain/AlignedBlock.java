/*
 * Describes an axis-aligned solid block written to FDS as an OBST record, extending the
 * aligned-object base with three flags: thicken, permit-hole and sawtooth. The flags start as
 * false, true and true. fillExtraRecords writes them, and they take part in equals and in the
 * property hash string. imprint and fromLegacy copy them from another block, and each setter and
 * imprint raises an OBJECT_CHANGED domain event.
 */
package eltabex.legacy_2006_2.domain;

import java.awt.Color;

import org.jscience.physics.units.SI;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;

/**
 * A block, manually built on an X,Y,Z axis
 */
public final class AlignedBlock extends AAlignedFDSObject{

	static final long serialVersionUID = 1L;
	
	/**
	 * Creates a block with both corners at the origin in meters, described as "Obstruction".
	 */
	public AlignedBlock(Material mat){
		this(new UnitPoint3D(0,0,0, SI.METER),
		     new UnitPoint3D(0,0,0, SI.METER), mat);
    }
	
	public AlignedBlock(String name, Material mat) {
		super(name, mat);
	}

    public AlignedBlock(UnitPoint3D minPoint, UnitPoint3D maxPoint, Material mat){
        this(minPoint, maxPoint, "Obstruction", mat);
    }

    public AlignedBlock(UnitPoint3D minPoint, UnitPoint3D maxPoint,
    			String description, Material mat) {
        super(minPoint, maxPoint, description, mat);
    }
    
    public AlignedBlock(UnitPoint3D minPoint, UnitPoint3D maxPoint,
			String description, Color c, Material mat) {
    	super(minPoint, maxPoint, description, c, mat);
    }

    public static AlignedBlock fromLegacy(eltabex.legacy_2006_2.legacy.v16.AlignedBlock oldBlock) {
    	// The block is built from the legacy block's material, the base helper copies the shared
    	// aligned-object fields, and then the three flags replace their field defaults.
    	AlignedBlock ab = new AlignedBlock(oldBlock.getMaterial());
    	AAlignedFDSObject.fromLegacy(oldBlock, ab);
    	ab.d_permitHole = oldBlock.permitsHole();
    	ab.d_sawtooth = oldBlock.isSawtoothed();
    	ab.d_thicken = oldBlock.isThickened();
    	return ab;
    }

    
    
    ///
    /// Take attributes from another block
    ///
   
	protected void imprint(Object baseObject){
        // An object of any other type is ignored, so nothing is copied and no event is raised.
        if(!(baseObject instanceof AlignedBlock)) return;
        
		// Updates are paused while the base fields and flags are copied, and they resume with a
		// single OBJECT_CHANGED event for this block.
		ADomainObject.pauseUpdates(this, false);
		
    	super.imprint(baseObject);

    	AlignedBlock obj = (AlignedBlock)baseObject;
    	d_thicken 	 		=  obj.d_thicken;
        d_permitHole 	 	=  obj.d_permitHole;
    	d_sawtooth 			=  obj.d_sawtooth;
    	
    	ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}
    
    
	
	
    ///
    /// Base Class overloads
    ///
    
    public boolean equals(Object obj){
	// Blocks are equal only when the superclass check passes and all three flags agree.
	if(super.equals(obj) && obj instanceof AlignedBlock){
	    AlignedBlock b = (AlignedBlock)obj;
	    return d_thicken == b.d_thicken &&
	    				d_permitHole == b.d_permitHole &&
	    				d_sawtooth == b.d_sawtooth;
	}
	else
	    return false;
    }
    
    
    public String getPropertyHashString(){
        String s = super.getPropertyHashString();
        // The flags are appended in the order permitHole, thicken, sawtooth; a block with default
        // flags adds "true,false,true;".
        s += d_permitHole + "," +  d_thicken + "," + d_sawtooth + ";";
        return s;
    }

    public String getFDSType(){ return "OBST"; }
    

    
	protected void fillExtraRecords(FDSInputRecord rec) {
		// All three flags are written on every OBST record, default values included.
		rec.setValue("PERMIT_HOLE", d_permitHole);
		rec.setValue("SAWTOOTH", d_sawtooth);
		rec.setValue("THICKEN", d_thicken);
	}
	

	///
	/// Query
	///
	
	public boolean permitsHole() { return d_permitHole; }
	public boolean isSawtoothed() { return d_sawtooth; }
	public boolean isThickened() { return d_thicken; }
	
	
	///
	/// Edit
	///
	
	public void setPermitsHole(boolean hole) { 
		// Each setter fires OBJECT_CHANGED even when the new value equals the old one.
		d_permitHole = hole; 
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}
	
	public void setIsSawtoothed(boolean d_sawtooth) {
		this.d_sawtooth = d_sawtooth;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}
	
	public void setIsThickened(boolean d_thicken) {
		this.d_thicken = d_thicken;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	
	/**
	 * The block is marked solid, yet it is not rasterizable and supplies no interior fragment
	 * generator.
	 */
	public boolean isRasterizable() { return false; }
	public String getTypeDescription() { return "Aligned Block"; }

	public boolean isSolid() { return true; }
	public IFDSFragGenerator getInteriorFragGenerator() { return null; }
	
	
	/**
	 * By default the block is not thickened, permits holes and is sawtoothed; fromLegacy
	 * overwrites all three.
	 */
	private boolean d_thicken = false;
	private boolean d_permitHole = true;
	private boolean d_sawtooth = true;

}
