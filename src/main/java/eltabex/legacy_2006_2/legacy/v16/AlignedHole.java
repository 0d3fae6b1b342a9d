package eltabex.legacy_2006_2.legacy.v16;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * An axis-aligned hole in a geometry.  It has two orthogonal points
 * that define its size.
*/
public class AlignedHole extends AlignedBlock implements Serializable, Cloneable
{
	static final long serialVersionUID = 1L;

	/**
	 * Holes are drawn 40% opaque; 255 * 0.40 = 102 after the int cast, so every stored hole colour
	 * has alpha 102.
	 */
	private static final double ALPHA = 0.40;

	public static final Color DEF_COLOR = new Color(Color.GRAY.getRed(), Color.GRAY.getGreen(), Color.GRAY.getBlue(), (int)(255 * ALPHA));

	//================== constructors ===================

    /** creates an AlignedHole without bounding points. */
	public AlignedHole()
	{
		this(null, null);
	}
	
	/** creates an AlignedHole between the given points, named "Hole".
	 * */
	public
	AlignedHole( UnitPoint3D minPoint, UnitPoint3D maxPoint)
	{
		this(minPoint, maxPoint, "Hole");
	}
	
	/** creates an AlignedHole between the given points with the given name.
	 * */
	public AlignedHole(
		UnitPoint3D minPoint,
		UnitPoint3D maxPoint,
		String      description
	){
		super(minPoint, maxPoint, description, null);
		// Goes through the override below so a null colour stays null rather than getting the
		// fixed alpha.
		setColor(null);
	}

    public static AlignedHole fromLegacy(eltabex.legacy_2006_2.legacy.v15.Hole oldHole)
    {
        AlignedHole newHole = new AlignedHole();
        newHole.imprint(oldHole);
        return newHole;
    }
    
	//====================== inherited from ADomainObject ======================

	public Object clone() {
		return (AlignedHole) super.clone();
	}

	/**
	 * Accepts either this class or the v15 Hole; any other type is ignored and leaves this object
	 * unchanged.
	 */
	public void imprint(Object baseObject) {
		if(!(baseObject instanceof AlignedHole) && !(baseObject instanceof eltabex.legacy_2006_2.legacy.v15.Hole))
			return;

		// 	Blow away all events to this listener while we are populating, and signal
		// an update event once we're done
		ADomainObject.pauseUpdates(this, false);

		// The superclass copies the shared state first; the colour is then reapplied through
		// setColor so the copied colour gets the hole alpha.
		super.imprint(baseObject);

		FDSObject obj = (FDSObject) baseObject;

		setColor(obj.getColor());
		// Must pair with the pause above; returning between the two would leave updates paused for
		// this object.
		ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}
	
	/**
	 * Adds no fields of its own, so equality is the superclass check plus requiring both sides to
	 * be AlignedHole.
	 */
	public boolean equals(Object obj){
		if(!(obj instanceof AlignedHole))
			return false;
		if(!super.equals(obj))
			return false;
		return true;
	}
	
	//======================= Color fix for transparency
	
	public void setColor(Color color)
	{
		// Only RGB is kept from the incoming colour; any alpha it carries is replaced by the fixed
		// hole alpha.
		if(color != null)
			super.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), (int)(255 * ALPHA)));
		else
			super.setColor(null);
	}

	
	//====================== displayed text =====================================
	/** returns short descriptive text describing the hole, not including position */
	public String toString(){
		// An unnamed hole gives an empty string; a named one gives the name in brackets with a
		// leading space.
		String result = "";
		String name = getName();
		if(name != null && !name.equals(""))
			result += " [" + name +"]";
		return result;
	}

	//====================== @@ IInputWriter method ======================
	/** Returns the FDS record type written for this object. */
	public String getFDSType()
	{
		return "HOLE";
	}

	/** Returns records describing this object's current status for output
	 * in the FDS input (.fds) file.
	 */
	public void getInputRecords(Collection<FDSInputRecord> recs)
	{
		// Create a new record object
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType("HOLE");

		// Get basic location and dimensions
		UnitPoint3D minPoint = getMinPoint();
		UnitPoint3D maxPoint = getMaxPoint();

		// XB holds the bounds interleaved by axis: x min, x max, y min, y max, z min, z max.
		Vector coords = new Vector(6);

        // Coordinates are converted to the FDS length unit before writing, whatever unit the
        // points carry.
        Unit unit = FdsSISystem.getInstance().getLengthUnit();
        
        coords.add(minPoint.x(unit));
        coords.add(maxPoint.x(unit));
        coords.add(minPoint.y(unit));
		coords.add(maxPoint.y(unit));
		coords.add(minPoint.z(unit));
		coords.add(maxPoint.z(unit));

		rec.setValue("XB", coords);
		rec.setComment(getName());

		// Set the color
		if(getColor() != null)
		{
			// Components are 0..1 floats; the alpha entry rgb[3] is dropped because only three
			// values go into RGB.
			float[] rgb = getColor().getRGBComponents(null);
		
			// put the rgb colors in a vector
			Vector color = new Vector(3);
			color.add(new Double(rgb[0]));
			color.add(new Double(rgb[1]));
			color.add(new Double(rgb[2]));

			rec.setValue("RGB",color);
		}		
		// When event records exist they are written in place of the plain record; the plain record
		// is added only when none come back.
		Collection eventRecords = getEventInputRecords(rec);
		if(eventRecords.size() != 0)
			recs.addAll(eventRecords);
		else
			recs.add(rec);
	}

	//================== @@ IMaterial Methods for default ======================
	/** Material has no meaning for holes. */
	public void setMaterial(int x, Material mat){};
	public Material getMaterial(int x){return null;}

	//========================== semi-legacy functions ==========================

	/** Holes contribute no geometry. */
	public void getGeometry(Geometry geometry)
	{
	}
	
	public String getTypeDescription(){
		return "Hole";
	}
	
	/**
	 * Holes carry no material, so material dependencies are cut off here and in the methods below;
	 * other types defer to the superclass.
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
