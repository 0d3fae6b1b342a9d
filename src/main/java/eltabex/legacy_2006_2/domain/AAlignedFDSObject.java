package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.PrimProps;
import eltabex.legacy_2006_2.geom.Prism;
import eltabex.legacy_2006_2.geom.Quad;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.ATask;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * A base class for all FDSObjects that are aligned along the x, y, or z axes,
 * sharing implementations of methods like getMinPoint, etc.
 **/
public abstract class AAlignedFDSObject extends AbstractFDSObject
		implements Serializable, Cloneable{

//A UID for serialization.
static final long serialVersionUID = 1L;

//Minimum and maximum coords of the block
private UnitPoint3D d_minPoint;
private UnitPoint3D d_maxPoint;

//These constants are the indices of the various faces in all Aligned Blocks.
public static final byte MIN_X		= 0;
public static final byte MAX_X		= 1;
public static final byte MIN_Y		= 2;
public static final byte MAX_Y		= 3;
public static final byte MIN_Z		= 4;
public static final byte MAX_Z		= 5;
public static final int NUM_FACES	= 6;

private static final String[] FACE_NAMES = {
	"Min X",
	"Max X",
	"Min Y",
	"Max Y",
	"Min Z",
	"Max Z"};

//Axis indices used for the face rotation lookup table.
private static final byte X=0;
private static final byte Y=1;
private static final byte Z=2;
private static final int NUM_ROT_AXES = 3;

//the face index rotation lookup table
private static final byte[][] FACE_INDEX_ROT_LU = new byte[NUM_ROT_AXES][NUM_FACES];
/**
 * Row [axis][oldFace] gives the face that oldFace lands on after one 90 degree turn about that
 * axis. Each row is a permutation of 0..5 and leaves the two faces normal to the axis in place, so
 * four turns give back the starting layout.
 */
static
{
	final byte[][] rotlu = FACE_INDEX_ROT_LU;
	rotlu[X][MIN_X] = MIN_X;
	rotlu[X][MAX_X] = MAX_X;
	rotlu[X][MIN_Y] = MIN_Z;
	rotlu[X][MAX_Y] = MAX_Z;
	rotlu[X][MIN_Z] = MAX_Y;
	rotlu[X][MAX_Z] = MIN_Y;

	// Row Y for example sends MIN_X to MAX_Z and MIN_Z to MIN_X.
	rotlu[Y][MIN_X] = MAX_Z;
	rotlu[Y][MAX_X] = MIN_Z;
	rotlu[Y][MIN_Y] = MIN_Y;
	rotlu[Y][MAX_Y] = MAX_Y;
	rotlu[Y][MIN_Z] = MIN_X;
	rotlu[Y][MAX_Z] = MAX_X;

	rotlu[Z][MIN_X] = MIN_Y;
	rotlu[Z][MAX_X] = MAX_Y;
	rotlu[Z][MIN_Y] = MAX_X;
	rotlu[Z][MAX_Y] = MIN_X;
	rotlu[Z][MIN_Z] = MIN_Z;
	rotlu[Z][MAX_Z] = MAX_Z;
}

//Saves a copy of the points and face materials so they can be restored
//verbatim on undo.
private class SaveGeomTask extends ATask
{
	private UnitPoint3D d_min;
	private UnitPoint3D d_max;
	private final Material[] d_mats = new Material[NUM_FACES];

	public SaveGeomTask(final int est)
	{
		super(est, true);
	}

	public void undo()
	{
		// Updates are paused so that restoring both points and all six materials sends one
		// notification when resumed instead of one per setter.
		ADomainObject.pauseUpdates(AAlignedFDSObject.this);

		AAlignedFDSObject.this.setMinPoint(d_min);
		AAlignedFDSObject.this.setMaxPoint(d_max);

		for(int face=0; face<NUM_FACES; face++)
		{
			AAlignedFDSObject.this.d_faces.get(face).setMaterial(d_mats[face]);
		}

		ADomainObject.resumeUpdates(AAlignedFDSObject.this);
	}

	public void run()
	{
		// The points are cloned because scale and rotate give the block new point objects, and the
		// saved state must not alias the live ones.
		d_min = (UnitPoint3D)AAlignedFDSObject.this.getMinPoint().clone();
		d_max = (UnitPoint3D)AAlignedFDSObject.this.getMaxPoint().clone();

		for(int face=0; face<NUM_FACES; face++)
		{
			// Only material references are kept, so undo restores which material each face had,
			// not the material's own settings.
			d_mats[face] = AAlignedFDSObject.this.d_faces.get(face).getMaterial();
		}
	}

}

/**Constructs a new aligned FDSObject  with the specified material. This contains
 * a call to the constructor that takes 4 arguments so the most up-to-to date
 * set/initialization code is placed in 1 place.
 *
 * @param mat			The Material of the object
 */
public AAlignedFDSObject(final String descrition, final Material mat)
{
	// Both points sit at the origin, which gives a zero-size block that still meets the min <= max
	// assertion.
	this(new UnitPoint3D(0,0,0,SI.METER),new UnitPoint3D(0,0,0,SI.METER), descrition, mat);
}

/**
 * Constructs a new aligned FDSObject  with the specified dimensions and material. This
 * calls the 5 argument constructor so the most up-to-to date set/initialization code
 * is placed in 1 place.
 *
 * @param minPoint The min coords of the object
 * @param maxPoint The max coords of the object
 * @param mat The Material of the object
 */
public AAlignedFDSObject(final UnitPoint3D minPoint, final UnitPoint3D maxPoint, final String description, final Material mat)
{
	this(minPoint, maxPoint, description, null, mat);
}//end AAlignedFDSObject(UnitPoint3D, UnitPoint3D, String, Material)

/**
 * Constructs a new aligned FDSObject  with the specified dimensions and material.
 *
 * @param minPoint The min coords of the object
 * @param maxPoint The max coords of the object
 * @param mat The Material of the object
 */
public AAlignedFDSObject(final UnitPoint3D minPoint, final UnitPoint3D maxPoint,
		final String description, final Color c, final Material mat)
{
	super(description);

	// The points must be ordered per axis (min <= max). This is only checked when assertions are
	// enabled.
	assert minPoint.xu().compareTo(maxPoint.xu()) <= 0
		&& minPoint.yu().compareTo(maxPoint.yu()) <= 0
		&& minPoint.zu().compareTo(maxPoint.zu()) <= 0;

	d_minPoint = minPoint;
	d_maxPoint = maxPoint;

	//for speed set the size of the vector to the number of faces
	d_faces = new Vector<IFace>(NUM_FACES);

	//add the new faces for this obstruction now that its outline is set
	for(byte i=0;i<=5;i++)
	{
		// Faces are added in index order so that d_faces.get(i) is the face whose index is i.
		d_faces.add(new AAlignedFDSObjectFace(this, i, mat));
	}//end for the 6 sides of the aligned block

	setColor(c);
}//end AAlignedFDSObject(UnitPoint3D, UnitPoint3D, String, Color, Material)

/**Fills in the member variables of the new aligned block with values
from the legacy block.
*/
public static void fromLegacy(final eltabex.legacy_2006_2.legacy.v16.AlignedBlock oldBlock,
		final AAlignedFDSObject newBlock)
{
	AbstractFDSObject.fromLegacy(oldBlock, newBlock);
	newBlock.setMinPoint(oldBlock.getMinPoint());
	newBlock.setMaxPoint(oldBlock.getMaxPoint());
}//end fromLegacy

/**Changes this object into a duplicate of the passed domain object.
@param baseObject base object that this is cloned from.
*/
protected void imprint(final Object baseObject)
{
	if(!(baseObject instanceof AAlignedFDSObject))return;
	// Updates are paused so the copy of the base object's state does not fire partial events. One
	// event is fired on resume.
	ADomainObject.pauseUpdates(this, false);
	super.imprint(baseObject);
	final AAlignedFDSObject obj = (AAlignedFDSObject)baseObject;
	// Cloning copies the faces still pointing at the source block, so each face is re-pointed at
	// this block before any of them is used.
	for(final Iterator fIter = getFaceIterator(); fIter.hasNext();)
	{
		((AAlignedFDSObjectFace)fIter.next()).d_block = this;
	}

	// The points are cloned so that later edits to either object do not move the other.
	d_minPoint = (UnitPoint3D)obj.d_minPoint.clone();
	d_maxPoint = (UnitPoint3D)obj.d_maxPoint.clone();

	ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent(
		this, PyroDomainEvent.OBJECT_CHANGED));
}//end imprint

/**Saves the current state of the block for the undo manager.
@return the undo task for the geometry of this object.
*/
protected Task taskSaveGeometry()
{
	// The estimate is 0. The snapshot is taken when the task's run executes, not when it is
	// created.
	return new SaveGeomTask(0);
}//end saveGeometry

/**Does nothing.*/
protected void translate(final UnitPoint3D delta)
{
}//end translation method (move method)

/**
 * Called by a grid view to actually do the scaling. Each gridview must pass
 * valid data to this method.
 *
 * @param base The base point of the scaling operation (numbers
 * multiplied by scale and added to this)
 * @param scale The scale vector with 0..2 representing X..Z
 */
protected void scale(final UnitPoint3D base, final Tuple3d scale)
{
	// A negative factor would put min beyond max, and scale does not re-order the points.
	assert scale.x >= 0 && scale.y >= 0 && scale.z >= 0;

	ADomainObject.pauseUpdates(this, false);
	//declare the points for things to be moved around to
	final Unit lu = Geometry.GEOM_LENGTH_UNIT;
	// All maths runs in the geometry length unit, and the results are wrapped back in that unit.
	// Values read back in other units are converted.
	final Point3d base3d = base.getPoint3dValue(lu);
	final Point3d ptMin = getMinPoint().getPoint3dValue(lu);
	final Point3d ptMax = getMaxPoint().getPoint3dValue(lu);

	//do the actual scaling
	scalePoint(ptMin, base3d, scale);
	scalePoint(ptMax, base3d, scale);

	//copy the points back into this
	setMinPoint(new UnitPoint3D(ptMin, lu));
	setMaxPoint(new UnitPoint3D(ptMax, lu));
	ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent(
		this, PyroDomainEvent.OBJECT_CHANGED));
}//end scale

/**
 * Called by a grid view to actually do the rotation. Each gridview must pass
 * valid data to this method.
 *
 * @param base The base point of the rotation vector.
 * @param rotAxis The axis of rotation
 * @param amount Angle through which to rotate this object
 */
protected void rotate(final UnitPoint3D base, final Vector3d rotAxis, final UnitDouble amount)
{
	//declare the points for things to be moved around to
	final Unit u = Geometry.GEOM_LENGTH_UNIT;
	final Point3d base3d = base.getPoint3dValue(u);

	//the matrix that does the rotation
	final Matrix3d rot = getRotateMat(rotAxis, amount);

	final Point3d min = getMinPoint().getPoint3dValue(u);
	final Point3d max = getMaxPoint().getPoint3dValue(u);

	//rotate each point about the base point
	rotatePoint(min, base3d, rot);
	rotatePoint(max, base3d, rot);

	//Make sure the points still go from least to greatest in each direction
	//allowing for rotated geometry.
	rectifyPoints(min, max);

	//set the points of this to the rotated and rectified points
	ADomainObject.pauseUpdates(this);

	setMinPoint(new UnitPoint3D(min, u));
	setMaxPoint(new UnitPoint3D(max, u));

	// Only the bounding points are rotated. The faces need their materials re-assigned so each
	// material stays on the side it physically faces.
	rotateFaces(rotAxis, amount);

	ADomainObject.resumeUpdates(this);
}//end rotate

/**Rotates faces.*/
protected void rotateFaces(final Vector3d rotAxis, final UnitDouble angle)
{
	//number of whole 90 deg rotations, modulo a full turn
	final double angleDeg = angle.getValue(NonSI.DEGREE_ANGLE);
	// The angle is rounded to whole quarter turns. For example, 100 degrees gives 1, 450 gives 1,
	// and -90 gives 1, which becomes 3 below.
	int num90s = (int)(Math.round(Math.abs(angleDeg) / 90.0) % 4L);

	//turn a negative rotation into the equivalent positive one
	if(angleDeg < 0)
	{
		// When a negative angle is a whole number of full turns, num90s becomes 4. That is four
		// turns, which leaves the faces unchanged.
		num90s = 4 - num90s;
	}

	//the axis currently being rotated
	final int axis;

	// Any axis that is not closest to +X or +Y is treated as Z.
	final Vector3d closestAxis = getClosestAxis(rotAxis);

	//determine axis as integer
	if(closestAxis.equals(Geometry.VEC3D_XPOS))
	{
		axis = AAlignedFDSObject.X;
	}
	else if(closestAxis.equals(Geometry.VEC3D_YPOS))
	{
		axis = AAlignedFDSObject.Y;
	}
	else
	{
		axis = AAlignedFDSObject.Z;
	}

	rotateFaces(axis, num90s);
}//end rotateFaces

/**Rotates faces num90s times by 90 deg about axis.
@param axis the axis to rotate about
@param num90s the number of times to rotate by 90 deg.*/
protected void rotateFaces(final int axis, final int num90s)
{
	for(int m=0; m<num90s; m++)
	{
		rotateFaces90(axis);
	}//end for number of 90 deg rotations on the axis
}//end rotateFaces

/**Rotates faces by 90' about the given axis.
@param axis the axis to rotate about */
protected void rotateFaces90(final int axis)
{
	// Materials are copied first because the loop below overwrites faces whose old material is
	// still needed.
	final Material[] oldMats = new Material[NUM_FACES];

	//save a copy of the current materials
	for(int i=0; i<NUM_FACES; i++)
	{
		oldMats[i] = d_faces.get(i).getMaterial();
	}

	byte newFace;

	for(int oldFace=0; oldFace<NUM_FACES; oldFace++)
	{
		//get the face that will be changed by this face
		newFace = AAlignedFDSObject.FACE_INDEX_ROT_LU[axis][oldFace];
		//get material from old face and put it in the new face
		d_faces.get(newFace).setMaterial(oldMats[oldFace]);
	}//end for each face
}//end rotateFaces90

/**Does nothing.*/
protected void mirror(final int plane, final UnitDouble value)
{
}//end mirror

/**Swaps the materials of the two faces normal to the given plane.*/
protected void mirrorFaces(final int plane, final UnitDouble value)
{
	Material tempMat;

	//reverse the materials on the correct faces
	if(plane == X)
	{
		tempMat = getMaterial(MIN_X);
		// A mirror normal to an axis exchanges only the two faces on that axis. Each setMaterial
		// call fires its own domain event.
		setMaterial(MIN_X, getMaterial(MAX_X));
		setMaterial(MAX_X, tempMat);
	}
	else if(plane == Y)
	{
		tempMat = getMaterial(MIN_Y);
		setMaterial(MIN_Y, getMaterial(MAX_Y));
		setMaterial(MAX_Y, tempMat);
	}
	else
	{
		tempMat = getMaterial(MIN_Z);
		setMaterial(MIN_Z, getMaterial(MAX_Z));
		setMaterial(MAX_Z, tempMat);
	}//end if plane is x, else if plane is y
}//end mirrorFaces

/**Compares this object to the passed object.
@param obj the object to compare this to.
@return true if the super attributes and the min and max points are equal,
false otherwise.*/
public boolean equals(final Object obj)
{
	//compare abstract attributes
	if(super.equals(obj))
	{
		if(obj instanceof AAlignedFDSObject)
		{
			final AAlignedFDSObject b = (AAlignedFDSObject)obj;
			// Null-safe comparison of points. The face materials are not compared here.
			return (d_minPoint == null? b.d_minPoint == null:
					d_minPoint.equals(b.d_minPoint))
				&& (d_maxPoint == null? b.d_maxPoint == null:
					d_maxPoint.equals(b.d_maxPoint));
		}//end if obj is an AAlignedFDSObject
	}//if the super objects are equal

	return false;
}//end equals

/**
 * Returns a string that identifies the properties of the receiver: the
 * super class's hash string followed by the min and max points in meters.
 */
public String getPropertyHashString(){
	//use meters so blocks in different units can be compared
	final Unit meters = SI.METER;

	String s = super.getPropertyHashString();
	if(d_minPoint != null)
		s += d_minPoint.x(meters) + "," +
			d_minPoint.y(meters) + "," +
			d_minPoint.z(meters) + ";";
	if(d_maxPoint != null)
		s += d_maxPoint.x(meters) + "," +
			d_maxPoint.y(meters) + "," +
			d_maxPoint.z(meters) + ";";

	return s;
}//end getPropertyHashString()

/**
 * Sets the min point of the object
 * @param minPoint The min point of the object.
 */
public void setMinPoint(final UnitPoint3D minPoint)
{
	// The min point is not checked against the max point. Callers that set both fire two events
	// unless updates are paused.
	d_minPoint = minPoint;
	//Fire the appropriate event to signal that this object has been modified
	//(a change in size)
	ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(
		this, PyroDomainEvent.OBJECT_CHANGED));
}//end setMinPoint

/**
 * Sets the max point of the object
 * @param maxPoint The max point of the object.
 */
public void setMaxPoint(final UnitPoint3D maxPoint)
{
	d_maxPoint = maxPoint;
	//Fire the appropriate event to signal that this object has been modified
	//(a change in size)
	ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(
		this, PyroDomainEvent.OBJECT_CHANGED));
}//end setMaxPoint

/**
 * Returns the min point of the object.
 * @return The min point of the object
 */
public UnitPoint3D getMinPoint()
{
	return d_minPoint;
}//end getMinPoint()

/**
 * Returns the max point of the object.
 * @return The max point of the object
 */
public UnitPoint3D getMaxPoint()
{
	return d_maxPoint;
}//end getMaxPoint()


/**
 * Gives the name of the object in brackets, or an empty string if it has none.
 * @return The name of the object
 */
public String toString()
{
	// An unnamed object gives an empty string. A named one gives a leading space before the
	// bracketed name.
	String str = ""; //$NON-NLS-1$

	//add the components name to the return value
	final String name = getName();

	if(name != null && !name.equals("")) //$NON-NLS-1$
	{
		str += " [" + name + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}//end if the components name is not null and does not equal the empty string
	return str;
}//end toString()


/**
 * Returns the number of faces of this object.
 *
 * @return The number of faces of this abstractfdsobject
 */
public int getNumFaces()
{
	return NUM_FACES;
}//end getNumFaces()


/**
 * Gets the material for the passed face.
 *
 * @param faceIndex The index of the face whose material is desired
 */
public Material getMaterial(final int faceIndex)
{
	return d_faces.get(faceIndex).getMaterial();
}//end getMaterial(int)


/**
 * Sets the material of a face.
 *
 * @param faceIndex The index of the face to set
 * @param mat The material to set the face to
 */
public void setMaterial(final int faceIndex, final Material mat)
{
	d_faces.get(faceIndex).setMaterial(mat);

	ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(
		this, PyroDomainEvent.OBJECT_CHANGED));
}//end setMaterial(int, Material)

/**
 * Gets the material if all the faces have the same material,
 * otherwise it returns null.
 *
 * @return the material that is on all of the faces
 */
public Material getMaterial()
{
	// Materials are compared by reference, and face 0 is compared with itself. If face 0 has a
	// null material and the others do not, the result is null anyway.
	final Material m0 = getMaterial(0); //just compared to subsequent faces
	for(int i=0;i<AAlignedFDSObject.NUM_FACES;i++)
	{
		if(!(m0 == getMaterial(i)))
		{
			return null;
		}//end if face is different from m0's face, then return null
	}//end for each face, if any is different from the first then return null.

	//return the material of the first face since none of the other faces
	//are different
	return m0;
}//end getMaterial()

/**
 * Overrides abstractfdsobject method.
 *
 * @return true if all the faces have the same material
 */
public boolean isUniformMaterial()
{
	return (getMaterial() != null);
}//end isUniformMaterial


/**
 * Fills the passed record with extra input records for the correct
 * object type and values.
 *
 * @param rec The input record to fill
 */
protected abstract void fillExtraRecords(final FDSInputRecord rec);

/**
 * Fills the passed record with the material settings.
 *
 * @param rec The input record to fill
 */
protected void fillMaterialRecords(final FDSInputRecord rec)
{
	// Non-uniform materials fall to a three-name form when the four x and y sides share one
	// material. The names are ordered top (MAX_Z), side, bottom (MIN_Z). Otherwise six names are
	// written in face-index order.
	if(isUniformMaterial())
	{
		//we only need one material line to set all the
		//sides to the same material
		rec.setValue("SURF_ID", d_faces.get(0).getMaterial().getName()); //$NON-NLS-1$
	}//end if all faces have the same material

	//check if we can use SURF_IDS in reduced form
	else if(d_faces.get(0).getMaterial() == d_faces.get(1).getMaterial() &&
	   d_faces.get(0).getMaterial() == d_faces.get(2).getMaterial() &&
	   d_faces.get(0).getMaterial() == d_faces.get(3).getMaterial()) //x and y sides equal
	{
		//use SURF_IDS with the top, side and bottom materials
		final Vector mats = new VectorFromArray(new String[]{
			d_faces.get(5).getMaterial().getName(),
			d_faces.get(0).getMaterial().getName(),
			d_faces.get(4).getMaterial().getName()
		});
		rec.setValue("SURF_IDS", mats); //$NON-NLS-1$
	}//end if the four x and y sides are the same
	else
	{
		//use the SURF_ID6 command with a material for each face
		final Vector mats = new Vector(NUM_FACES);
		for(int i=0; i<NUM_FACES; i++)
		{
			mats.add(d_faces.get(i).getMaterial().getName());
		}//end for each face
		rec.setValue("SURF_ID6", mats); //$NON-NLS-1$
	}//end else
}//end fillMaterialRecords


/**
 * Gives the set of FDS input records that this aligned block will give.
 *
 * @param recs The collection to fill with FDSInputRecords
 */
public void getInputRecords(final Collection<FDSInputRecord> recs)
{
	//create the record for the first part
	final FDSInputRecord rec = new FDSInputRecord();
	//set the type of the record
	rec.setType(getFDSType());

	final Vector coords = new Vector(6);
	// XB is written in the FDS system length unit, in the order xmin, xmax, ymin, ymax, zmin,
	// zmax.
	final Unit u = FdsSISystem.getInstance().getLengthUnit();

	//add the bounds as min x, max x, min y, max y, min z, max z
	coords.add(Double.valueOf(d_minPoint.x(u)));
	coords.add(Double.valueOf(d_maxPoint.x(u)));
	coords.add(Double.valueOf(d_minPoint.y(u)));
	coords.add(Double.valueOf(d_maxPoint.y(u)));
	coords.add(Double.valueOf(d_minPoint.z(u)));
	coords.add(Double.valueOf(d_maxPoint.z(u)));

	rec.setValue("XB", coords); //$NON-NLS-1$
	
	//Add the color values to the record if the color is already set.
	final Color c = getColor();
	if(c != null)
	{
		// The components are floats in 0..1, not 0..255.
		final float[] rgb = c.getRGBComponents(null);
		final Vector color = new Vector(3);
		color.add(Double.valueOf(rgb[0]));
		color.add(Double.valueOf(rgb[1]));
		color.add(Double.valueOf(rgb[2]));
		rec.setValue("RGB", color); //$NON-NLS-1$
	}//end
	
	// The INVISIBLE setting is only written for the OBST type.
	if(getFDSType().equals("OBST") && !isVisible()) //$NON-NLS-1$
	{
		rec.setValue("COLOR", "INVISIBLE"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	//add the name as a comment in the first line of the record
	rec.setComment(getName());

	//fill with the relevant material information
	fillMaterialRecords(rec);

	//fill any extra input records with values this needs
	fillExtraRecords(rec);

	// Event records, when present, replace the base record rather than adding to it.
	final Collection eventRecords = getEventInputRecords(rec);

	if(eventRecords.size() != 0)
	{
		//The events' recs were modified so they replace the regular recs.
		recs.addAll(eventRecords);
	}//end if there are event records
	else
		{recs.add(rec);}
}//end getInputRecords(Collection)

static class AAlignedFDSObjectFace extends AbstractFace
		implements Serializable{
		static final long serialVersionUID = 1L;
		/**The block that extends or is an aligned fds object and this face is part of*/
		private AAlignedFDSObject d_block;
		/**the face index of this face <br>(use constants)<br>(value will be 0 to 5) */
		private byte d_index;

		/**
		 * The no-arg constructor leaves d_block null and d_index 0.
		 */
		public AAlignedFDSObjectFace(){
		}

	/**Constructs a new face of the given block with the given face index
	and material.*/
	public AAlignedFDSObjectFace(final AAlignedFDSObject block, final byte index,
			final Material material)
	{
		super(material);
		d_block = block;
		d_index = index;
	}//end AAlignedFDSObjectFace(AAlignedFDSObject, byte, Material)

	/**Creates a shallow clone of this face.*/
	public Object clone()
	{
		// The clone is shallow, so it shares d_block and the material. imprint re-points d_block
		// afterwards.
		return super.clone();
	}//end clone

	/**Compares this face to the passed face: equal if the materials and the
	face indices are the same.*/
	public boolean equals(final Object obj)
	{
		if(!super.equals(obj))
			return false;

		else if(!(obj instanceof AAlignedFDSObjectFace))
			return false;

		AAlignedFDSObjectFace abf = (AAlignedFDSObjectFace)obj;
		// Faces compare by material reference (in super) and by index, not by owning block.
		if(d_index != abf.d_index)
			return false;


		return true;
	}//end equals

	/**Sets the material used by this face*/
	public void setMaterial(final Material m)
	{
		super.setMaterial(m);
	}//end setMaterial(Material)

	/**Returns the name of this face, which is also its direction.*/
	public String getName()
	{
		return AAlignedFDSObject.FACE_NAMES[d_index];
	}//end getName

	/**Gets the quad defining this face of the block and adds it to the
	geometry passed in.*/
	public void getGeometry(final Geometry g)
	{
		// The quad is built from the block's current points on every call, so geometry follows any
		// resize.
		final Quad q = Prism.getFaceForBox(
				d_block.getMinPoint().getValue(Geometry.GEOM_LENGTH_UNIT),
				d_block.getMaxPoint().getValue(Geometry.GEOM_LENGTH_UNIT),
				d_index, new PrimProps(getMaterial(), getGeometryColor()));

		g.addQuad(q);
	}//end getGeometry(g)

	/**Returns this face's block's color.
	@return This face's block's color.*/
	protected Color getGeometryColor()
	{
		return d_block.getColor();
	}//end getGeometryColor

	/**Get the vertices defining this face of the block.*/
	public UnitPoint3D[] getVerts()
	{
		//the block specifies all of the corners needed so it can give them
		//without calling this.
		return null;
	}//end getVerts()

	/**Returns the FDSObject that this is a component of, in this case
	the aligned fds object.*/
	public FDSObject getAttachedObj()
	{
		return d_block;
	}//end getAttachedObj

	/**Returns null because this is not an IFDSFragGenerator.*/
	public IFDSFragGenerator getFDSFragGenerator()
	{
		return null;
	}//end getFDSFragGenerator


}//end class AAlignedFDSObjectFace



}//end AAlignedFDSObject
