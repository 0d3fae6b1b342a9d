/*
 * Models a hole as a wall-shaped object: it reuses the Wall geometry of start and end plan points,
 * bottom, top and thickness, but carries no material. Colors set on it are stored translucent.
 * When the wall is split into axis-aligned pieces, each piece becomes an AlignedHole with the same
 * color. Its faces are Hole.BlockFace instances whose default color is translucent gray. Materials
 * are neither stored nor tracked as dependencies, and its FDS record uses the HOLE type.
 */
package eltabex.legacy_2006_2.legacy.v16;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Set;

import eltabex.legacy_2006_2.UnitPoint2D;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.IFace;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class
Hole extends Wall
implements Serializable
{
	static final long serialVersionUID = 1L;

	public Hole(
		UnitPoint2D start            ,
		UnitPoint2D end              ,
		UnitDouble  bottom           ,
		UnitDouble  top              ,
		UnitDouble  thickness
	){
		// holes carry no material
		super(start, end, bottom, top, thickness, null);
	}
	public boolean equals(Object obj){
		if(!(obj instanceof Hole))
			return false;
		return super.equals(obj);
	}
	
	public
	void
	imprint(Object obj)
	{
		// Only another Hole is copied; any other object, including null, leaves this one unchanged
		// and sends no event.
		if(!(obj instanceof Hole))
			return;

		//	Blow away all events to this listener while we are populating, and signal
		// an update event once we're done
		ADomainObject.pauseUpdates(this, false);

		super.imprint(obj);
		Hole source = (Hole)obj;
		
		// Going through setColor here keeps the 40 percent alpha on the copied color.
		setColor(source.getColor());
		
		ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	//============== color quick fix ===============
	private static final double ALPHA = 0.40;
	/**
	 * Gray with alpha (int)(255 * 0.40) = 102.
	 */
	public static final Color DEF_COLOR = 
		new Color(
			Color.GRAY.getRed(),
			Color.GRAY.getGreen(),
			Color.GRAY.getBlue(),
			(int)(255 * ALPHA)
		);

	protected
	void
	fillInputRecordExtras(FDSInputRecord rec)
	{
		// holes write no extra fields
	}

	protected 
	FDSObject
	createAlignedSegment(UnitPoint3D p1, UnitPoint3D p2, Material m, String name)
	{
		// The AlignedHole constructor clears its color, so the color is set again afterwards;
		// AlignedHole.setColor applies the same 0.40 alpha.
		AlignedHole block = new AlignedHole(p1, p2, name);
		block.setColor(this.getColor());
		return block;
	}

	public
	void
	setColor(Color c)
	{
		// Keeps the red, green and blue of the given color but replaces its alpha, so an opaque
		// (255,0,0,255) is stored as (255,0,0,102); null clears the color.
		if(c != null)
			super.setColor(
				new Color(
					c.getRed(),
					c.getGreen(),
					c.getBlue(),
					(int)(255 * ALPHA)
				));
		else
			super.setColor(null);
	}

	public String getFDSType()
	{
		return "HOLE";
	}

	/**
	 * Any material passed in is discarded, and every index reads back null.
	 */
	public void setMaterial(int x, Material y) {}
	public Material getMaterial(int x) { return null; }

	protected
	IFace
	createFace(
		Wall block, byte internalFaceIndex, Material mat)
	{
		return new BlockFace(block, internalFaceIndex, mat);
	}

	public static
	class
	BlockFace
	extends Wall.BlockFace
	implements Serializable
	{
		static final long serialVersionUID = 1L;

		public
		BlockFace(Wall block, byte internalFaceIndex, Material mat)
		{
			super(block, internalFaceIndex, mat);
		}

		protected
		Color
		getDefaultColor()
		{
			return Hole.DEF_COLOR;
		}

		private
		void
		readObject(java.io.ObjectInputStream stream)
		throws IOException, ClassNotFoundException
		{
			// nothing to restore
		}
	
	}
	
	public String getTypeDescription(){
		return "Hole";
	}
	
	/**
	 * The dependency methods below treat a Material as unrelated: no dependency is reported or
	 * collected and no update task is returned for it; other kinds are passed to Wall.
	 */
	public boolean dependsOnObject(IDependedOn depOn) {
		if(depOn instanceof Material)
			return false;
		return super.dependsOnObject(depOn);
	}

	public void getObjectsDependedOn(Set<IDependedOn> dependencies, Class<IDependedOn> type) {
		if(Material.class.isAssignableFrom(type))
			return;
		super.getObjectsDependedOn(dependencies, type);
	}

	public Task taskUpdateAfterDependedOnChanged(IDependedOn dep, Object info) {
		if(dep instanceof Material)
			return null;
		return super.taskUpdateAfterDependedOnChanged(dep, info);
	}

	public Task taskUpdateAfterDependedOnReplaced(IDependedOn old, IDependedOn replacement) {
		if(old instanceof Material)
			return null;
		return super.taskUpdateAfterDependedOnReplaced(old, replacement);
	}

	public Task taskUpdateBeforeDependedOnRenamed(IDependedOn dep, String newID) {
		if(dep instanceof Material)
			return null;
		return super.taskUpdateBeforeDependedOnRenamed(dep, newID);
	}
}
