/*
 * Holds a legacy serialized point placement made of a location, a direction vector and a rotation
 * angle. Through readResolve it swaps itself for the current domain FreePointLoc while an object
 * stream is read. The shorter constructors chain down, defaulting to the zero point, direction (0,
 * 0, -1) and a zero-degree rotation.
 */
package eltabex.legacy.v100.domain.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

//----------------------------------------------------------------------------

public class FreePointLoc implements Serializable
{
	/**
	 * Must match the value in existing streams, or reading them fails with InvalidClassException.
	 */
	static final long serialVersionUID = 1L;

    public final UnitPoint3D d_location;
    public final Vector3d d_orientation;       // direction vector
    public final UnitDouble  d_rotation;       // rotation angle

    public FreePointLoc()
	{
        this(Geometry.UP3D_ZERO);
    }

	public FreePointLoc(final UnitPoint3D location)
	{
		this(location, new Vector3d(0, 0, -1));
	}

    //------------------------------------------------------------------------

	public FreePointLoc(final UnitPoint3D location, final Vector3d orientation)
	{
		this(location, orientation, new UnitDouble(0.0, NonSI.DEGREE_ANGLE));
	}

	//------------------------------------------------------------------------

	public FreePointLoc(final UnitPoint3D location, final Vector3d orientation, final UnitDouble rotation)
	{
        d_location = location;
        d_orientation = orientation;
        d_rotation = rotation;
	}

    //------------------------------------------------------------------------

    private static final Vector3d s_baseRotVec = new Vector3d(0, 0, -1);

    // replaces the legacy object with the current FreePointLoc on deserialization
    private Object readResolve() throws ObjectStreamException
    {
        // The location becomes a plain Point3d in Geometry.LU units; orientation and rotation pass
        // through unchanged.
        return new eltabex.domain.geom.FreePointLoc(new Point(d_location.getPoint3dValue(Geometry.LU)), d_orientation, d_rotation);
    }
}

//----------------------------------------------------------------------------
