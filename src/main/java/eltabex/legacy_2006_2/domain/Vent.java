/*
 * Models one flat, axis-aligned FDS VENT as a single quad with a material, an optional normal
 * direction and a selection flag, and acts as its own only face. Moves, scales and rotations go
 * through the bounding box: the two corners are transformed, then setActualGeometry collapses the
 * thinnest axis and rebuilds the quad. The normal is kept apart from the quad. A null normal means
 * AUTO, a set normal is snapped to one of the six axis codes when the VENT input record is
 * written. Most setters fire an OBJECT_CHANGED event, and multi-step changes pause and resume
 * updates so that listeners are notified once at the end.
 */
package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.Line;
import eltabex.legacy_2006_2.geom.PrimProps;
import eltabex.legacy_2006_2.geom.Prism;
import eltabex.legacy_2006_2.geom.Quad;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.ATask;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**********************************************************************************************************************************
 * Class to describe a topological representation of an FDS VENT.
 * A VENT is a planar object.
 *********************************************************************************************************************************/
@SuppressWarnings ("unchecked")
public class Vent  
	extends AbstractFDSObject
	implements IFace
{
	// Serialization version for the persisted fields. d_selected is transient and is not written.
	static final long serialVersionUID = 1L;

	// FDS orientation codes. The magnitude picks the axis (1 = x, 2 = y, 3 = z) and the sign picks
	// the direction. AUTO (0) is stored as a null d_normal. Any other code is written to the
	// record as IOR.
	public static final int NORMAL_AUTO = 0;
	public static final int NORMAL_XPOS = 1;
	public static final int NORMAL_XNEG = -1;
	public static final int NORMAL_YPOS = 2;
	public static final int NORMAL_YNEG = -2;
	public static final int NORMAL_ZPOS = 3;
	public static final int NORMAL_ZNEG = -3;

	/** Primitive representation of Vent. */
	private Quad d_quad;
	/** Material that the vent consists of. */
	private Material d_material;
	/** Selection state of the vent. */
	private transient boolean d_selected;
	/** Normal-direction of the vent */
	private UnitPoint3D d_normal = null;

	// A vent has exactly one face, and that face is the vent itself, added to d_faces by every
	// constructor.
	public static final int NUM_FACES = 1;


	/******************************************************************************************************************************
	 * Construct a zero-size vent with the given material.
	 *****************************************************************************************************************************/
	public Vent(Material mat)
	{
		// With min and max both at the origin, every axis is degenerate. The constructor tests x
		// first, so this vent starts as an x-facing quad with no area.
		this(new UnitPoint3D(0,0,0, Geometry.GEOM_LENGTH_UNIT),new UnitPoint3D(0,0,0, Geometry.GEOM_LENGTH_UNIT), null, mat);
	}


	/******************************************************************************************************************************
	 * Construct a vent with given material and name.
	 *****************************************************************************************************************************/
	public Vent(String name, Material mat)
	{
		// Same zero-size, x-facing start as the material-only constructor, but with a name.
		this(new UnitPoint3D(0,0,0, Geometry.GEOM_LENGTH_UNIT), new UnitPoint3D(0,0,0, Geometry.GEOM_LENGTH_UNIT), name, mat);
	}


	/******************************************************************************************************************************
	 * Construct a vent with given geometry, name, and material.
	 *****************************************************************************************************************************/
	public Vent(UnitPoint3D minPoint, UnitPoint3D maxPoint, String name, Material mat)
	{
		// The name is handed to the base class. The quad, material and face list are set up here.
		super(name);
		// Corners must already be ordered on each axis. This is only checked when assertions are
		// enabled.
		assert(minPoint.xu().compareTo(maxPoint.xu()) <= 0 && minPoint.yu().compareTo(maxPoint.yu()) <= 0 && minPoint.zu().compareTo(maxPoint.zu()) <= 0);
		// All quad coordinates are plain doubles in the geometry length unit.
		Unit u = Geometry.GEOM_LENGTH_UNIT;

		// The first axis whose min and max are equal sets the plane: x gives face index 0, y gives
		// 2, z gives 4. For example, min (1,0,0) and max (1,2,3) is flat in x and uses index 0. A
		// box that is thick on all three axes is rejected with IllegalArgumentException.
		if (minPoint.xu().equals(maxPoint.xu()))
			d_quad = Prism.getFaceForBox(minPoint.getValue(u), maxPoint.getValue(u), 0, null);
		else if (minPoint.yu().equals(maxPoint.yu()))
			d_quad = Prism.getFaceForBox(minPoint.getValue(u), maxPoint.getValue(u), 2, null);
		else if (minPoint.zu().equals(maxPoint.zu()))
			d_quad = Prism.getFaceForBox(minPoint.getValue(u), maxPoint.getValue(u), 4, null);
		else
			throw new IllegalArgumentException("Vent must be flat (i.e minX=maxX or minY=maxY or minZ=maxZ");

		// The material is stored directly, without a change event, because no listener can hold
		// this object yet.
		d_material = mat;

		// The face list holds only this vent, matching NUM_FACES.
		d_faces = new Vector(NUM_FACES);
		d_faces.add(this);
	}


	/******************************************************************************************************************************
	 * Construct a vent with given geometry, name, and material.
	 *****************************************************************************************************************************/
	public Vent(Quad quad, String name, Material mat)
	{
		// Adopts the given quad as it is, with no flatness check. The caller must pass a quad that
		// is not shared elsewhere, because later edits such as translate change it in place.
		super(name);
		d_quad = quad;
		d_material = mat;

		d_faces = new Vector(NUM_FACES);
		// As in the box constructor, the vent is its own single face.
		d_faces.add(this);
	}


	/******************************************************************************************************************************
	 * Set the bounding box of the vent to given points.
	 *****************************************************************************************************************************/
	public void setActualGeometry(UnitPoint3D minPoint, UnitPoint3D maxPoint)
	{
		// Unlike the constructor, this method accepts a box of any thickness and flattens it
		// itself.
		Unit u = Geometry.GEOM_LENGTH_UNIT;

		// get the min and max points
		double xMin = minPoint.x(u);
		double xMax = maxPoint.x(u);
		double yMin = minPoint.y(u);
		double yMax = maxPoint.y(u);
		double zMin = minPoint.z(u);
		double zMax = maxPoint.z(u);
		// Corners must be ordered per axis. The check runs only when assertions are enabled.
		assert(xMin <= xMax && yMin <= yMax && zMin <= zMax) : "Vent mins and maxes must be correctly specified";

		// find out what face type we'll want (the one having the smallest bounding box dimension)
		double xDiff, yDiff, zDiff;
		// Extents along each axis. The smallest one becomes the vent's plane axis.
		xDiff = xMax - xMin;
		yDiff = yMax - yMin;
		zDiff = zMax - zMin;

		assert(xDiff >= 0 && yDiff >= 0 && zDiff >= 0);

		// Ties go to x, then y, because of the strict less-than tests and the order of the
		// equality checks below.
		int faceIndex;
		double smallestDiff = xDiff;
		if (yDiff < smallestDiff) {
			smallestDiff = yDiff;
		}

		if (zDiff < smallestDiff) {
			smallestDiff = zDiff;
		}

		// we have our face type - force equality between related min and max
		if (smallestDiff == xDiff) {
			xMin = xMax = (xMax+xMin)*0.5;
			faceIndex = 0;
		}
		else if (smallestDiff == yDiff) {
			yMin = yMax = (yMax+yMin)*0.5;
			faceIndex = 2;
		}
		else {
			zMin = zMax = (zMax+zMin)*0.5;
			faceIndex = 4;
		}

		// The quad is replaced outright. The stored normal is not touched, so it may point along
		// an axis that no longer matches the new plane.
		d_quad = Prism.getFaceForBox(new Point3D(xMin, yMin, zMin), new Point3D(xMax, yMax, zMax), faceIndex, null);
		// Listeners are notified after every geometry change. Callers that need one event for
		// several changes wrap the calls in pauseUpdates and resumeUpdates, as rotate does.
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}	// end setActualGeometry


	/******************************************************************************************************************************
	 * Set the normal for this vent to be the given point.
	 *****************************************************************************************************************************/
	public void setNormal(UnitPoint3D normal)
	{
		// The vector is stored as given, with no normalization or axis snapping. Passing null
		// restores AUTO.
		d_normal = normal;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}


	/******************************************************************************************************************************
	 * Get the normal for this vent.
	 *****************************************************************************************************************************/
	public UnitPoint3D getNormal()
	{
		// Returns the stored object, not a copy, so callers should clone it before changing it, as
		// SaveGeomTask does.
		return d_normal;
	}


	/******************************************************************************************************************************
	 * Get the legal FDS normal values for this vent.
	 *****************************************************************************************************************************/
	protected int[] getPossibleNormalValues()
	{
		// The plane axis comes from the current bounding box of the quad.
		UnitPoint3D min = getMinPoint();
		UnitPoint3D max = getMaxPoint();

		// The array always has three entries: AUTO first, then the negative and positive codes
		// along the one flat axis.
		int[] ret = new int[3];
		ret[0] = NORMAL_AUTO;
		// The x test comes first, so a zero-size vent only offers the X codes, which matches the
		// axis chosen by the constructor.
		if (min.xu().equals(max.xu())) {
			ret[1] = NORMAL_XNEG;
			ret[2] = NORMAL_XPOS;
		}
		else if (min.yu().equals(max.yu())) {
			ret[1] = NORMAL_YNEG;
			ret[2] = NORMAL_YPOS;
		}
		else {
			ret[1] = NORMAL_ZNEG;
			ret[2] = NORMAL_ZPOS;
		}

		return ret;
	}


	/******************************************************************************************************************************
	 * Determine if an FDS normal is valid for this object
	 *****************************************************************************************************************************/
	public boolean isFDSNormalValid(int normal)
	{
		// A linear search over the three allowed codes for the current plane.
		int[] possible = getPossibleNormalValues();
		for (int m=0; m<possible.length; ++m)
			if (possible[m] == normal)
				return true;

		return false;
	}


	/******************************************************************************************************************************
	 * Set the normal for this vent.
	 *****************************************************************************************************************************/
	public void setFDSNormal(int normal)
	{
		// Codes that are not in the vent's plane fail here only when assertions are on. A code
		// outside the switch leaves d_normal unchanged but still fires the change event.
		assert(isFDSNormalValid(normal));
		Unit u = Geometry.GEOM_LENGTH_UNIT;
		// Each axis code maps to the matching unit-vector constant. AUTO clears the normal to
		// null.
		switch (normal)
		{
			case 0 : // AUTO
				d_normal = null;
				break;
			case 1 : // XPOS
				d_normal = new UnitPoint3D(Geometry.VEC3D_XPOS, u);
				break;
			case -1: // XNEG
				d_normal = new UnitPoint3D(Geometry.VEC3D_XNEG, u);
				break;
			case 2 : // YPOS
				d_normal = new UnitPoint3D(Geometry.VEC3D_YPOS, u);
				break;
			case -2: // YNEG
				d_normal = new UnitPoint3D(Geometry.VEC3D_YNEG, u);
				break;
			case 3 : // ZPOS
				d_normal = new UnitPoint3D(Geometry.VEC3D_ZPOS, u);
				break;
			case -3: // ZNEG
				d_normal = new UnitPoint3D(Geometry.VEC3D_ZNEG, u);
				break;
		}
		// The event fires whether or not the normal actually changed.
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}


	/******************************************************************************************************************************
	 * Get the FDS normal for the vent.
	 *****************************************************************************************************************************/
	public int getFDSNormal()
	{
		// null normal implies AUTO
		if (d_normal == null)
			return NORMAL_AUTO;

		// The stored vector may be off-axis, for example after setNormal or rotate. It is replaced
		// by the result of getClosestAxis and then compared against the six axis constants. A
		// result that matches none of them falls back to AUTO.
		Vector3d normal = d_normal.getVector3dValue(Geometry.GEOM_LENGTH_UNIT);
		normal = getClosestAxis(normal);
		if (normal.equals(Geometry.VEC3D_XNEG))
			return NORMAL_XNEG;
		else if (normal.equals(Geometry.VEC3D_XPOS))
			return NORMAL_XPOS;
		else if (normal.equals(Geometry.VEC3D_YNEG))
			return NORMAL_YNEG;
		else if (normal.equals(Geometry.VEC3D_YPOS))
			return NORMAL_YPOS;
		else if (normal.equals(Geometry.VEC3D_ZNEG))
			return NORMAL_ZNEG;
		else if (normal.equals(Geometry.VEC3D_ZPOS))
			return NORMAL_ZPOS;
		else
			return NORMAL_AUTO;
	}


	/******************************************************************************************************************************
	 * Get the distance from the middle of the vent that the normal line begins.
	 *****************************************************************************************************************************/
	public double getNormalDistFromCenter()
	{
		// Gives the length of the drawn normal arrow: a quarter of the largest bounding-box
		// extent.
		Unit u = Geometry.GEOM_LENGTH_UNIT;
		Point3d min = this.getMinPoint().getPoint3dValue(u);
		Point3d max = this.getMaxPoint().getPoint3dValue(u);
		// Absolute values keep the extents non-negative even if the corners are out of order.
		double xdiff = Math.abs(max.x - min.x);
		double ydiff = Math.abs(max.y - min.y);
		double zdiff = Math.abs(max.z - min.z);
		// The start value is the smallest positive double, so a zero-size vent gives a tiny
		// positive result instead of zero. A vent 4 by 2 in x and y gives 0.25 times 4, which is
		// 1.0.
		double largest = Double.MIN_VALUE;
		if (xdiff > largest)
			largest = xdiff;
		if (ydiff > largest)
			largest = ydiff;
		if (zdiff > largest && zdiff > 0.0)
			largest = zdiff;
	    // For example, a 4 by 2 vent returns 1.0.
	    return 0.25*largest;
	}


	/******************************************************************************************************************************
	 * Clone the vent.  A deep-copy.
	 *****************************************************************************************************************************/
	@Override
	public Object clone()
	{
		// The constructor receives a cloned quad, so the copy never shares geometry with the
		// original.
		Vent clone = null;

		clone = new Vent((Quad)d_quad.clone(), super.getName(), super.getMaterial());
		// imprint then copies the remaining state: quad, color, events, heat-detector flags and
		// normal.
		clone.imprint(this);

		return clone;
	}


	/******************************************************************************************************************************
	 * Imprint the base objects properties unto this (i.e. become this object with base's properties.
	 *****************************************************************************************************************************/
	@Override
	protected void imprint(Object baseObject)
	{
		// Non-vent sources are ignored without any error, and nothing is changed.
		if (! (baseObject instanceof Vent))
			return;

		// Updates are paused before the setters below run. resumeUpdates at the end supplies a
		// single OBJECT_CHANGED event for the whole copy.
		ADomainObject.pauseUpdates(this, false);
		// The quad is cloned, never shared, so later edits to either vent cannot affect the other.
		Vent obj = (Vent)baseObject;
		// copy geometry
		d_quad = (Quad)obj.d_quad.clone();

		// copy material AND color
		this.setMaterial(obj.getMaterial());
		// Color is copied separately from the material. The material is set through setMaterial,
		// which also fires its own change event while updates are paused.
		setColor(obj.getColor());

		// copy events
		Vector existingEvents = obj.getEventsSeparatedByType();
		// This vent's own event list is cleared and refilled with clones of each
		// ActivationEventList from the source, so the two vents do not share activation lists.
		Vector cloneEvents = this.getEventsSeparatedByType();
		cloneEvents.clear();
		Iterator iter = existingEvents.iterator();
		while (iter.hasNext()) {
			cloneEvents.add((ActivationEventList)((ActivationEventList)iter.next()).clone());
		}
		// The heat-detector trigger flags are copied for both event types, index 0 and index 1.
		this.setCanBeTriggeredByAnyHeatDetector(obj.getCanBeTriggeredByAnyHeatDetector(0), 0);
		this.setCanBeTriggeredByAnyHeatDetector(obj.getCanBeTriggeredByAnyHeatDetector(1), 1);

		// copy normal
		if (obj.d_normal != null)
			d_normal = (UnitPoint3D)obj.d_normal.clone();
		else
			this.d_normal = null;

		// Ends the pause opened at the top and passes the change event for the whole copy.
		ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	} // end imprint


	/*****************************************************************************************************************************
	 * A task to save the geometry for this object.
	 ****************************************************************************************************************************/
	private class SaveGeomTask extends ATask
	{
		/**
		 * Snapshot of the bounding box and normal taken in run(). undo pushes it back through the
		 * normal setters.
		 */
		private UnitPoint3D d_min;
		private UnitPoint3D d_max;
		private UnitPoint3D d_normal;

		/**
		 * The estimate is passed to ATask together with a true flag, whose meaning is defined by
		 * ATask.
		 */
		public SaveGeomTask(int est)
		{
			super(est, true);
		}

		@Override
		public void undo()
		{
			// Pausing groups the geometry change and the normal change into one update.
			ADomainObject.pauseUpdates(Vent.this);
			// The quad is rebuilt from the saved box. setActualGeometry re-collapses the axis with
			// zero extent, so the plane is restored as long as the saved box was flat.
			Vent.this.setActualGeometry(d_min, d_max);
			Vent.this.setNormal(d_normal); // a saved null normal restores AUTO
			ADomainObject.resumeUpdates(Vent.this);
		}

		@Override
		public void run()
		{
			// The corners are cloned because getMinPoint and getMaxPoint build new objects, and
			// cloning keeps the snapshot separate from later edits.
			d_min = (UnitPoint3D)Vent.this.getMinPoint().clone();
			d_max = (UnitPoint3D)Vent.this.getMaxPoint().clone();
			// When there is no normal, d_normal stays null, and undo then restores AUTO.
			if (Vent.this.getNormal() != null)
				d_normal = (UnitPoint3D)Vent.this.getNormal().clone();
		}
	}


	/*****************************************************************************************************************************
	 * Get a task capable of saving the geometry for this object.
	 ****************************************************************************************************************************/
	@Override
	protected Task taskSaveGeometry()
	{
		// Each call returns a fresh task. Nothing is captured until the task's run() is called.
		return new SaveGeomTask(0);
	}


	/******************************************************************************************************************************
	 * Translate the object in space.
	 *****************************************************************************************************************************/
	@Override
	protected void translate(UnitPoint3D delta)
	{
		// The quad is shifted in place. The normal is a direction, so it does not change under
		// translation.
		Unit u = Geometry.GEOM_LENGTH_UNIT;
		d_quad.translate(delta.x(u), delta.y(u), delta.z(u));
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	} // end translate


	/******************************************************************************************************************************
	 * Scale the object in space.
	 *****************************************************************************************************************************/
	@Override
	protected void scale(UnitPoint3D base, Tuple3d scale)
	{
		// Negative scale factors would reverse the corner order and are rejected, but only when
		// assertions are enabled.
		assert(scale.x >= 0 && scale.y >= 0 && scale.z >= 0);
		Unit lu = Geometry.GEOM_LENGTH_UNIT;

		// Only the two bounding-box corners are scaled about the base point. The quad is then
		// rebuilt from them.
		Point3d base3d = base.getPoint3dValue(lu);
		Point3d ptMin = this.getMinPoint().getPoint3dValue(lu);
		Point3d ptMax = this.getMaxPoint().getPoint3dValue(lu);

		// scalePoint is inherited from the base class and changes the given point in place.
		scalePoint(ptMin, base3d, scale);
		scalePoint(ptMax, base3d, scale);
		// setActualGeometry re-flattens the box on its thinnest axis and fires the change event.
		// The normal is left as it was.
		setActualGeometry(new UnitPoint3D(ptMin, lu), new UnitPoint3D(ptMax, lu));
	} // end scale


	/******************************************************************************************************************************
	 * Rotate the object in space.
	 *****************************************************************************************************************************/
	@Override
	protected void rotate(UnitPoint3D base, Vector3d rotAxis, UnitDouble amount)
	{
		Unit lu = Geometry.GEOM_LENGTH_UNIT;

		Point3d base3d = base.getPoint3dValue(lu);
		// One matrix built from the axis and angle is used for both the corners and the normal, so
		// they stay consistent.
		Matrix3d rot = getRotateMat(rotAxis, amount);

		Point3d min = this.getMinPoint().getPoint3dValue(lu);
		Point3d max = this.getMaxPoint().getPoint3dValue(lu);
		// Rotating the corners of an axis-aligned box can swap or mix their coordinates, so they
		// are put back into min/max order next.
		rotatePoint(min, base3d, rot);
		rotatePoint(max, base3d, rot);
		// After rectification the smallest extent has zero width, so setActualGeometry below keeps
		// that plane and does not pick another axis.
		rectifyPoints(min, max);

		// rotate the normal
		Vector3d normal = null;
		// An AUTO (null) normal stays AUTO. A set normal is rotated with the same matrix as the
		// corners.
		if (this.getNormal() != null) {
			normal = this.getNormal().getVector3dValue(lu);
			rot.transform(normal);
		}

		// Pausing makes the geometry change and the normal change reach listeners as one update.
		ADomainObject.pauseUpdates(this);
		setActualGeometry(new UnitPoint3D(min, lu), new UnitPoint3D(max, lu));
		if (normal != null)
			setNormal(new UnitPoint3D(normal, lu));
		ADomainObject.resumeUpdates(this);
	} // end rotate


	/******************************************************************************************************************************
	 * Rectify the given points.
	 *****************************************************************************************************************************/
	@Override
	protected void rectifyPoints(Point3d min, Point3d max)
	{
		// collapse the smallest dimension of the bounding box so the vent stays planar
		super.rectifyPoints(min, max);

		// The extents are measured after the base class has adjusted the corners.
		double xdiff = max.x-min.x;
		double ydiff = max.y-min.y;
		double zdiff = max.z-min.z;

		// Ties favor x, then y, the same order that setActualGeometry uses.
		double smallestDim = xdiff;
		if (ydiff < smallestDim) smallestDim = ydiff;
		if (zdiff < smallestDim) smallestDim = zdiff;

		// The min coordinate is set equal to the max on the thinnest axis, whereas
		// setActualGeometry uses the midpoint. For example, z from 1.0 to 1.2 becomes 1.2 on both
		// corners.
		if (smallestDim == xdiff)
			min.x = max.x;
		else if (smallestDim == ydiff)
			min.y = max.y;
		else if (smallestDim == zdiff)
			min.z = max.z;
	}


	/******************************************************************************************************************************
	 * Mirror the vent in the given direction.
	 *****************************************************************************************************************************/
	@Override
	protected void mirror(int plane, UnitDouble value)
	{
		// Reflects each of the four quad corners through the plane at coordinate value on the
		// chosen axis (0 = x, 1 = y, anything else = z). The corner order is kept.
		Unit u = Geometry.GEOM_LENGTH_UNIT;
		Vector3d quadNormal = d_quad.getNormal();
		Point3d p0,p1,p2,p3;

		if (plane == 0)
		{
			// Both branches give 2*value minus x. For example, a mirror at x = 5 sends x = 3 to 7
			// and x = 8 to 2.
			if (value.getValue(u) > d_quad.getPoint(0).x)
				p0 = new Point3d(value.getValue(u) + (value.getValue(u) - d_quad.getPoint(0).x), d_quad.getPoint(0).y, d_quad.getPoint(0).z);
			else
				p0 = new Point3d(value.getValue(u) - (d_quad.getPoint(0).x - value.getValue(u)), d_quad.getPoint(0).y, d_quad.getPoint(0).z);
			if (value.getValue(u) > d_quad.getPoint(1).x)
				p1 = new Point3d(value.getValue(u) + (value.getValue(u) - d_quad.getPoint(1).x), d_quad.getPoint(1).y, d_quad.getPoint(1).z);
			else
				p1 = new Point3d(value.getValue(u) - (d_quad.getPoint(1).x - value.getValue(u)), d_quad.getPoint(1).y, d_quad.getPoint(1).z);
			if (value.getValue(u) > d_quad.getPoint(2).x)
				p2 = new Point3d(value.getValue(u) + (value.getValue(u) - d_quad.getPoint(2).x), d_quad.getPoint(2).y, d_quad.getPoint(2).z);
			else
				p2 = new Point3d(value.getValue(u) - (d_quad.getPoint(2).x - value.getValue(u)), d_quad.getPoint(2).y, d_quad.getPoint(2).z);
			if (value.getValue(u) > d_quad.getPoint(3).x)
				p3 = new Point3d(value.getValue(u) + (value.getValue(u) - d_quad.getPoint(3).x), d_quad.getPoint(3).y, d_quad.getPoint(3).z);
			else
				p3 = new Point3d(value.getValue(u) - (d_quad.getPoint(3).x - value.getValue(u)), d_quad.getPoint(3).y, d_quad.getPoint(3).z);
			// When corners 0 and 2 share x, the vent lies in an x plane that faces the mirror, so
			// its normal direction is flipped. Vents lying along the mirror axis keep their
			// normal.
			if (p0.x == p2.x)
			{
				quadNormal.negate();
				if (d_normal != null)
				{
					// A new UnitPoint3D is built instead of negating the stored one in place.
					Vector3d normal = d_normal.getValue(u).getV3d();
					normal.negate();
					d_normal = new UnitPoint3D(normal, u);
				}
			}
		}
		else if (plane == 1)
		{
			// The same reflection about y: either branch yields 2*value minus y, and x and z are
			// unchanged.
			if (value.getValue(u) > d_quad.getPoint(0).y)
				p0 = new Point3d(d_quad.getPoint(0).x, value.getValue(u) + (value.getValue(u) - d_quad.getPoint(0).y), d_quad.getPoint(0).z);
			else
				p0 = new Point3d(d_quad.getPoint(0).x, value.getValue(u) - (d_quad.getPoint(0).y - value.getValue(u)), d_quad.getPoint(0).z);
			if (value.getValue(u) > d_quad.getPoint(1).y)
				p1 = new Point3d(d_quad.getPoint(1).x, value.getValue(u) + (value.getValue(u) - d_quad.getPoint(1).y), d_quad.getPoint(1).z);
			else
				p1 = new Point3d(d_quad.getPoint(1).x, value.getValue(u) - (d_quad.getPoint(1).y - value.getValue(u)), d_quad.getPoint(1).z);
			if (value.getValue(u) > d_quad.getPoint(2).y)
				p2 = new Point3d(d_quad.getPoint(2).x, value.getValue(u) + (value.getValue(u) - d_quad.getPoint(2).y), d_quad.getPoint(2).z);
			else
				p2 = new Point3d(d_quad.getPoint(2).x, value.getValue(u) - (d_quad.getPoint(2).y - value.getValue(u)), d_quad.getPoint(2).z);
			if (value.getValue(u) > d_quad.getPoint(3).y)
				p3 = new Point3d(d_quad.getPoint(3).x, value.getValue(u) + (value.getValue(u) - d_quad.getPoint(3).y), d_quad.getPoint(3).z);
			else
				p3 = new Point3d(d_quad.getPoint(3).x, value.getValue(u) - (d_quad.getPoint(3).y - value.getValue(u)), d_quad.getPoint(3).z);
			// Equal y on corners 0 and 2 means the vent faces the y mirror, so the stored normal
			// is negated.
			if (p0.y == p2.y)
			{
				quadNormal.negate();
				if (d_normal != null)
				{
					Vector3d normal = d_normal.getValue(u).getV3d();
					normal.negate();
					d_normal = new UnitPoint3D(normal, u);
				}
			}
		}
		else
		{
			// The z reflection: either branch yields 2*value minus z, and x and y are copied
			// unchanged.
			if (value.getValue(u) > d_quad.getPoint(0).y)
				p0 = new Point3d(d_quad.getPoint(0).x, d_quad.getPoint(0).y, value.getValue(u) + (value.getValue(u) - d_quad.getPoint(0).z));
			else
				p0 = new Point3d(d_quad.getPoint(0).x, d_quad.getPoint(0).y, value.getValue(u) - (d_quad.getPoint(0).z - value.getValue(u)));
			if (value.getValue(u) > d_quad.getPoint(1).y)
				p1 = new Point3d(d_quad.getPoint(1).x, d_quad.getPoint(1).y, value.getValue(u) + (value.getValue(u) - d_quad.getPoint(1).z));
			else
				p1 = new Point3d(d_quad.getPoint(1).x, d_quad.getPoint(1).y, value.getValue(u) - (d_quad.getPoint(1).z - value.getValue(u)));
			if (value.getValue(u) > d_quad.getPoint(2).y)
				p2 = new Point3d(d_quad.getPoint(2).x, d_quad.getPoint(2).y, value.getValue(u) + (value.getValue(u) - d_quad.getPoint(2).z));
			else
				p2 = new Point3d(d_quad.getPoint(2).x, d_quad.getPoint(2).y, value.getValue(u) - (d_quad.getPoint(2).z - value.getValue(u)));
			if (value.getValue(u) > d_quad.getPoint(3).y)
				p3 = new Point3d(d_quad.getPoint(3).x, d_quad.getPoint(3).y, value.getValue(u) + (value.getValue(u) - d_quad.getPoint(3).z));
			else
				p3 = new Point3d(d_quad.getPoint(3).x, d_quad.getPoint(3).y, value.getValue(u) - (d_quad.getPoint(3).z - value.getValue(u)));
			// Equal z on corners 0 and 2 means the vent faces the z mirror, so the stored normal
			// is negated.
			if (p0.z == p2.z)
			{
				quadNormal.negate();
				if (d_normal != null)
				{
					Vector3d normal = d_normal.getValue(u).getV3d();
					normal.negate();
					d_normal = new UnitPoint3D(normal, u);
				}
			}
		}
		// The rebuilt quad gets null properties. Material and color remain stored on the vent
		// itself.
		d_quad = new Quad(p0, p1, p2, p3, null);

		// One change event covers both the new corners and any flipped normal.
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	} // end mirror


	/******************************************************************************************************************************
	 * Method to return an iterator for all FDS vents in this object.
	 *****************************************************************************************************************************/
	@Override
	public Iterator getVentIterator()
	{
		// The vent reports itself as its only vent, wrapped in a new one-element list.
		Vector v = new Vector();
		v.add(this);
		return v.iterator();
	}


	/******************************************************************************************************************************
	 * Get the FDS type of this vent.
	 *****************************************************************************************************************************/
	@Override
	public String getFDSType()
	{
		// The record keyword written to the FDS input.
		return "VENT";
	}


	/******************************************************************************************************************************
	 * Get the input record for this vent.
	 *****************************************************************************************************************************/
	@Override
	public void getInputRecords(Collection<FDSInputRecord> recs)
	{
		// Builds one VENT record. If the vent has activation events, the records built from it by
		// getEventInputRecords are used instead.
		FDSInputRecord rec = new FDSInputRecord();

		rec.setType("VENT");
		// XB is written as xmin, xmax, ymin, ymax, zmin, zmax in the geometry length unit. For
		// example, a box from (0,0,1) to (2,3,1) gives 0,2,0,3,1,1.
		Vector coords = new Vector(6);

		// get the bounding box coordinates
		UnitPoint3D min = getMinPoint();
		UnitPoint3D max = getMaxPoint();
		Point3D minPoint = min.getValue(Geometry.GEOM_LENGTH_UNIT);
		Point3D maxPoint = max.getValue(Geometry.GEOM_LENGTH_UNIT);
		coords.add(Double.valueOf(minPoint.x));
		coords.add(Double.valueOf(maxPoint.x));
		coords.add(Double.valueOf(minPoint.y));
		coords.add(Double.valueOf(maxPoint.y));
		coords.add(Double.valueOf(minPoint.z));
		coords.add(Double.valueOf(maxPoint.z));
		rec.setValue("XB", coords);

		// IOR is written only when the normal snaps to an axis. AUTO leaves IOR out.
		int normal = getFDSNormal();
		if (normal != Vent.NORMAL_AUTO)
			rec.setValue("IOR", normal);

		// SURF_ID is the material's name, so the material must be non-null.
		rec.setValue("SURF_ID", d_material.getName());

		Color c = getColor();
		if(c != null) {
			// getRGBComponents returns floats in the range 0 to 1, and those fractions are written
			// as RGB, not 0 to 255 integers.
			float[] rgb = c.getRGBComponents(null);
			Vector color = new Vector(3);
			color.add(Double.valueOf(rgb[0]));
			color.add(Double.valueOf(rgb[1]));
			color.add(Double.valueOf(rgb[2]));
			rec.setValue("RGB", color);
		}

		// Hidden vents are still exported, but are marked with COLOR INVISIBLE.
		if (!isVisible())
			rec.setValue("COLOR", "INVISIBLE");

		// The vent's name goes into the record comment.
		rec.setComment(getName());

		// get input records for the events associated with the vent
		// if there is at least one associated event, don't add the vent record but
		// instead add the event records
		Collection eventRecords = getEventInputRecords(rec);
		// An empty collection means there are no events, and only then is the plain record added.
		if (eventRecords.size() != 0)
			recs.addAll(eventRecords);
		else
			recs.add(rec);
	}


	/******************************************************************************************************************************
	 * Provides a map from event index to event name on for generating event records for FDS.
	 *****************************************************************************************************************************/
	@Override
	public Map getEventInputRecordMap(int eventType)
	{
		// A TreeMap keeps the entries ordered by index: 0 then 1.
		TreeMap recordMap = new TreeMap();

		// Event type 0 uses time keywords. For the predefined OPEN material these are open and
		// close keywords, otherwise activate and deactivate keywords.
		if (eventType == 0)
		{
			if (d_material.equals(Material.getPredefinedMaterial("OPEN"))) {
				recordMap.put(Integer.valueOf(0), "T_OPEN");
				recordMap.put(Integer.valueOf(1), "T_CLOSE");
			}
			else {
				recordMap.put(Integer.valueOf(0), "T_ACTIVATE");
				recordMap.put(Integer.valueOf(1), "T_DEACTIVATE");
			}
		}
		else if (eventType == 1)
		{
			recordMap.put(Integer.valueOf(0), "HEAT_ACTIVATE");
			recordMap.put(Integer.valueOf(1), "HEAT_DEACTIVATE");
		}

		return recordMap;
	}


	/******************************************************************************************************************************
	 * Return the minimum point of the bounding box for this object.
	 *****************************************************************************************************************************/
	@Override
	public UnitPoint3D getMinPoint()
	{
		// A throwaway Geometry is built on every call just to get the quad's bounding box, so
		// repeated calls repeat this work.
		Geometry g = new Geometry();
		g.addQuad(d_quad);
		Point3D minPoint = g.getMinPoint();
		// Returns a new UnitPoint3D each time, so callers may change it freely.
		return new UnitPoint3D(minPoint.x, minPoint.y, minPoint.z, Geometry.GEOM_LENGTH_UNIT);
	}
	

	/******************************************************************************************************************************
	 * Return the maximum point of the bounding box for this object.
	 *****************************************************************************************************************************/
	@Override
	public UnitPoint3D getMaxPoint()
	{
		// Same approach as getMinPoint, taking the maximum corner of the quad's bounding box.
		Geometry g = new Geometry();
		g.addQuad(d_quad);
		Point3D maxPoint = g.getMaxPoint();
		return new UnitPoint3D(maxPoint.x, maxPoint.y, maxPoint.z, Geometry.GEOM_LENGTH_UNIT);
	}
	

	/******************************************************************************************************************************
	 * Return the actual geometry for the openings.
	 * return The Quad that this vent represents.
	 *****************************************************************************************************************************/
	public Quad getActualGeometry()
	{
		// Returns the live quad, not a copy. Changes made by callers alter the vent without firing
		// any event.
		return d_quad;
	}
	

	/******************************************************************************************************************************
	 * Return the actual geometric representation.
	 *****************************************************************************************************************************/
	@Override
	public void getGeometry(Geometry g)
	{
		// A clone is used so that setting render properties does not change the stored quad.
		Quad q1 = (Quad)d_quad.clone();
		q1.setProps(new PrimProps(getMaterial(), getColor()));
		g.addQuad(q1);
		
		// A normal arrow is drawn only when a normal is set. AUTO vents draw only the quad.
		UnitPoint3D normalU = getNormal();
		if (normalU != null)
		{
			Unit u = Geometry.GEOM_LENGTH_UNIT;
			Vector3d normal = normalU.getVector3dValue(u);
			UnitPoint3D min = getMinPoint();
			UnitPoint3D max = getMaxPoint();
			// The arrow starts at the box center and ends at center plus normal times the arrow
			// length. For example, a 4 by 2 vent centered at (2,1,0) with normal (0,0,1) draws a
			// line to (2,1,1).
			Point3d mid = new Point3d();
			mid.add(min.getPoint3dValue(u), max.getPoint3dValue(u));
			mid.scale(0.5);
			Point3d normalEndpoint = new Point3d(normal);
			normalEndpoint.scale(getNormalDistFromCenter());
			normalEndpoint.add(mid);
			
			// The line has no material and is drawn black, separate from the vent's own color.
			g.addLine(new Line(mid, normalEndpoint, normal, new PrimProps(null, Color.BLACK)));
		}
	}
	

	/******************************************************************************************************************************
	 * Get the number of faces of this object.
	 *****************************************************************************************************************************/
	@Override
	public int getNumFaces()
	{
		// Always 1, the vent itself.
		return NUM_FACES;
	}


	/******************************************************************************************************************************
	 * Sets the material associated with this object
	 *****************************************************************************************************************************/
	@Override
	public void setMaterial(Material mat)
	{
		// The material is replaced and listeners are told.
		d_material = mat;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}


	/******************************************************************************************************************************
	 * Gets the material associated with this vent
	 *****************************************************************************************************************************/
	@Override
	public Material getMaterial()
	{
		// The vent's single material, which is null only if it was constructed with null.
		return d_material;
	}
	

	/******************************************************************************************************************************
	 * Set the face with the given index to a certain material.  Some objects may not have defined faces.  In this case,
	 * they always have the same material on every face.
	 *****************************************************************************************************************************/
	@Override
	public void setMaterial(int faceIndex, Material mat)
	{
		// The face index is ignored, because a vent has one material for its one face.
		d_material = mat;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}


	/******************************************************************************************************************************
	 * Get the material associated with a given face.
	 *****************************************************************************************************************************/
	@Override
	public Material getMaterial(int faceIndex)
	{
		// Any index returns the same single material.
		return d_material;
	}
	

	/**************************************************************************************
	 * A universal object can assign itself a single material to all its faces.
	 ***********************************************************************************/
	@Override
	public boolean isUniformMaterial()
	{
		// Always true, since a vent stores only one material.
		return true;
	}


	/******************************************************************************************************************************
	 * Set the selection state
	 *****************************************************************************************************************************/
	@Override
	public void setSelected(boolean selected)
	{
		// Fires SELECTION_CHANGED rather than OBJECT_CHANGED, so listeners can tell a selection
		// change from a geometry change.
		d_selected = selected;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.SELECTION_CHANGED));
	}


	/******************************************************************************************************************************
	 * Get the selection state
	 *****************************************************************************************************************************/
	@Override
	public boolean isSelected()
	{
		// The flag is transient, so it reads false after deserialization.
		return d_selected;
	}
	
	
	/******************************************************************************************************************************
	 * Get a string that can be used as a hash key for this vent from its geometry, normal and material.
	 *****************************************************************************************************************************/
	@Override
	public String getPropertyHashString()
	{
		// Key layout: the four quad corners in stored order, each as x,y,z and ended by a
		// semicolon, then the normal's string form, then the material name.
		String s = "";
	
		// The corner order is part of the key, so the same rectangle stored in a different corner
		// order gives a different string.
		s += d_quad.getPoint(0).x + "," + d_quad.getPoint(0).y + "," + d_quad.getPoint(0).z+";";
		s += d_quad.getPoint(1).x + "," + d_quad.getPoint(1).y + "," + d_quad.getPoint(1).z+";";
		s += d_quad.getPoint(2).x + "," + d_quad.getPoint(2).y + "," + d_quad.getPoint(2).z+";";
		s += d_quad.getPoint(3).x + "," + d_quad.getPoint(3).y + "," + d_quad.getPoint(3).z+";";

		// now do normal
		s += d_normal + ";";
		
		// The material must be non-null here too.
		s += d_material.getName();
		
		return s;
	}
	
	/**************************************************************************************************************************
	 * Determine if the given object is equal to this face.
	 *************************************************************************************************************************/
	@Override
	public boolean equals(Object obj)
	{
		// Any object that is not a Vent, including null, is unequal.
		if (!(obj instanceof Vent))
			return false;
	
		Vent v = (Vent)obj;

		// The event lists are compared as Vectors, so the order of the lists matters.
		Vector allEventsThis  = this.getEventsSeparatedByType();
		Vector allEventsThat = v.getEventsSeparatedByType();

		// Vents are equal when quad, material, events, name and normal all match. The normal may
		// be null on both sides. Color and selection are not compared.
		return d_quad.equals(v.d_quad) && d_material.equals(v.d_material) && allEventsThis.equals(allEventsThat) && 
				getName().equals(v.getName()) && (this.d_normal == null ? (v.d_normal == null) : this.d_normal.equals(v.d_normal));
	}


	/************************************************************************************************************************
	 * Get the ordered FDS vertices for this vent.
	 *************************************************************************************************************************/
	@Override
	public UnitPoint3D[] getVerts()
	{
		// Returns null instead of an empty array, so callers must check for null.
		return null;	// no vertices since rasterization does not apply to vents.
	}


	/************************************************************************************************************************
	 * Get the FDS fragment generator for this vent.
	 *************************************************************************************************************************/
	@Override
	public IFDSFragGenerator getFDSFragGenerator()
	{
		// Returns null, so callers must check before using a fragment generator.
		return null;	// not supported
	}


	/************************************************************************************************************************
	 * Get a descriptive string for this vent.
	 *************************************************************************************************************************/
	@Override
	public String getTypeDescription()
	{
		// Fixed label used to describe this object type.
		return "Vent";
	}
	
	
	/*******************************************************************************************************************************
	 * Get the attached object for this face (if any).
	 *****************************************************************************************************************************/
	@Override
	public FDSObject getAttachedObj()
	{
		// The vent is both the face and the object it belongs to.
		return this;
	}


	/**************************************************************************************
	 * Tells whether this object's faces can be rasterized (which implies a solid
	 *  with faces).
	 ***********************************************************************************/
	@Override
	public boolean isRasterizable()
	{
		// Always false, so the rasterizing paths skip vents. This matches getVerts returning null.
		return false;
	}


	/*****************************************************************************************************************************
	 * Get the interior fragment generator (like isosurfaces or slices) for this domain object.  Vents have none.
	 ****************************************************************************************************************************/
	@Override
	public IFDSFragGenerator getInteriorFragGenerator()
	{
		// Always null, since a vent has no interior.
		return null;
	}
	
	
	/*******************************************************************************************************************************
	 * Vents are not solid (no interiors :|)
	 ******************************************************************************************************************************/
	@Override
	public boolean isSolid()
	{
		// A flat quad encloses no volume, so this is always false.
		return false;
	}
}
