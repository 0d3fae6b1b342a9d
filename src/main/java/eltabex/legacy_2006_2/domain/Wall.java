/*
 * Models a planar wall obstruction as an unaligned FDS object carrying three flags: thicken,
 * permit-hole and sawtooth. The flags are copied from legacy walls, copied between walls by
 * imprint, and included in equality and the property hash string. They are also handed to the
 * block fragment generator through face properties and written as PERMIT_HOLE, SAWTOOTH and
 * THICKEN on the OBST input record. Each setter fires an object-changed domain event.
 */
package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.UnitPoint2D;
import eltabex.legacy_2006_2.domain.rasterization.BlockFragGenerator;
import eltabex.legacy_2006_2.domain.rasterization.FDSRasterization;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * A planar wall obstruction
 */
public class Wall extends AUnalignedFDSObject
{
	static final long serialVersionUID = 1;

	/**
	 * A new wall starts not thickened, permitting holes and sawtoothed. No constructor changes
	 * these defaults.
	 */
	private boolean 	
		d_thicken = false,
		d_permitHole = true,
		d_sawtooth = true
	;
	
	public Wall(Material mat)
	{ super(mat); }
	
	public Wall(String str, Material mat)
	{ super(str, mat); }
	
	public Wall(UnitPoint2D a, UnitPoint2D b, 
			UnitDouble elev, UnitDouble height, UnitDouble depth, 
			Material mat)
	{
		// Without an explicit name, the wall is named "Obstruction".
		super(a, b, elev, height, depth, "Obstruction", mat);
	}
	
	public Wall(UnitPoint2D a, UnitPoint2D b, 
			UnitDouble elev, UnitDouble height, UnitDouble depth, 
			String name, Material mat)
	{
		super(a, b, elev, height, depth, name, mat);
	}
	
	/** A direct simple conversion figger */
	public static Wall fromLegacy(eltabex.legacy_2006_2.legacy.v16.Wall oldWall)
	{
		// Direct parts
		Wall newWall = new Wall(oldWall.getMaterial());
		
		// Our inheritance tree is simplified.
		AUnalignedFDSObject.fromLegacy(oldWall, newWall);

		// direct parts
		newWall.d_permitHole = oldWall.permitsHole();
		// The flags are copied after the base conversion, replacing the defaults the new wall was
		// built with.
		newWall.d_sawtooth = oldWall.isSawtoothed();
		newWall.d_thicken = oldWall.isThickened();
		
		return newWall;
	}
	
	////////////////////////////////////////////
	// DomainObject Interface
	////////////////////////////////////////////
	
	protected IFace createFace(Wall wall, 
			byte internalFaceIndex, Material mat)
	{
		return new AUnalignedFDSObject.BlockFace(wall, internalFaceIndex, mat);		
	}
	
	protected void imprint(Object baseObject)
	{
		// Anything other than a Wall is ignored, and updates are not paused for it.
		if (!(baseObject instanceof Wall))
			return;

		// Updates stay paused while the base fields and the three flags are copied. The
		// resumeUpdates call at the end passes a single OBJECT_CHANGED event.
		ADomainObject.pauseUpdates(this, false);

		// Super
		super.imprint(baseObject);
		
		Wall obj = (Wall)baseObject;
		
		d_thicken = obj.d_thicken;
		d_permitHole = obj.d_permitHole;
		d_sawtooth = obj.d_sawtooth;
		
        resumeUpdates(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}
	
	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
			return false;

		// Reached only after the base comparison matched. The three flags must then match as well.
		Wall b = (Wall)obj;
		
		return d_thicken == b.d_thicken &&
			d_permitHole == b.d_permitHole &&
			d_sawtooth == b.d_sawtooth;
	}

	public String getPropertyHashString()
	{
		String s = super.getPropertyHashString();
		
		// Appends permit-hole, thicken and sawtooth in that order, so a wall with default flags
		// adds "true,false,true;".
		s += (d_permitHole + "," + d_thicken + ","
				+ d_sawtooth + ";");

		return s;
	}

	public boolean isSolid()
	{ return true; }
	
	////////////////////////////////////////////
	// FDSObject Interface
	////////////////////////////////////////////
	
	protected IFDSFragGenerator getFaceFragGenerator(IFace face)
	{
		// The face properties call the wall's accessors on every query, so they follow later flag
		// changes. The cell priority, by contrast, uses permitsHole() as it stands when the
		// generator is built.
		return new  BlockFragGenerator(
		new AFDSFaceProps(face)
		{
			public boolean isThickened()
			{ return Wall.this.isThickened(); }

			public boolean permitsHoles()
			{ return Wall.this.permitsHole(); }

			public boolean isSawtoothed()
			{ return Wall.this.isSawtoothed(); }
		},
			FDSRasterization.getCellPriority(
					false,
					true,
					permitsHole()
			)
		);
	}
	
	/**
	 * Walls provide no interior fragment generator.
	 */
	public IFDSFragGenerator getInteriorFragGenerator()
	{ return null; }

	public String getFDSType() { return "OBST"; }
	
	/** Extra records for Wall */
	protected void fillExtraRecords(FDSInputRecord rec)
	{
		rec.setValue("PERMIT_HOLE", d_permitHole);
		rec.setValue("SAWTOOTH", d_sawtooth);
		rec.setValue("THICKEN", d_thicken);
	}
	
	////////////////////////////////////////////
	// Property accessors
	////////////////////////////////////////////
	
	public boolean permitsHole()
	{ return d_permitHole; }
	
	public boolean isSawtoothed()
	{ return d_sawtooth; }
	
	public boolean isThickened()
	{ return d_thicken; }
	
	// Setters
	public void setPermitsHole(boolean hole)
	{ 
		d_permitHole = hole; 
		// Each setter fires OBJECT_CHANGED even when the new value equals the old one.
		fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}
	
	public void setIsSawtoothed(boolean d_sawtooth)
	{
		// The parameter shadows the field, so this. is needed to assign the field.
		this.d_sawtooth = d_sawtooth;
		fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}
	
	public void setIsThickened(boolean d_thicken)
	{ 
		this.d_thicken = d_thicken;
		fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	////////////////////////////////////////////
	// End-User interface
	////////////////////////////////////////////

    /**  Naming convention for human readers  */
    public String getTypeDescription()
    { return "Wall"; }
}
