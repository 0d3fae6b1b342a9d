package eltabex.legacy_2006_2.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
  * The superclass of all primitives in EltaBex.
  *
  */
public interface Primitive {

	/** Get the properties for this primitive.
	  * Note that some fields of the properties may be null.
	  *
	  * @return Properties of this primitive
	  */
	public PrimProps getProps();

	/** Set the properties for this primitive.
	  *
	  * @param p the new props
	  */
	public void setProps(PrimProps p);

	/** Get all of the locations defined in this primitive.
	  *
	  * @return the points
	  */
	public Point3d[] getPoints();

	/** Get the normal of this primitive.
	  *
	  * @return the normal for this primitive
	  */
	public Vector3d getNormal();

}
