package eltabex.legacy_2006_2.domain;

import java.awt.Color;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.dependencies.IDependent;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.Keyable;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * The root of all objects in the domain.
 */
public interface FDSObject extends Activatable, Keyable, IManipulatable, IFDSRenderable, IDependent, IPyroObject {
	
	/** the int that can be used to indication the X plane orientation */
	public static final int X_PLANE = 0;
	/** the int that can be used to indication the Y plane orientation */
	public static final int Y_PLANE = 1;
	/** the int that can be used to indication the Z plane orientation */
	public static final int Z_PLANE = 2;
	
	/** Appends the geometry of the object to the received Geometry data structure. */
	public void getGeometry(Geometry geom);
	
	/** Returns the min point of the object's minimally enclosing aligned bounding box */
	public UnitPoint3D getMinPoint();
	
	/** Returns the max point of the object's minimally enclosing aligned bounding box */
	public UnitPoint3D getMaxPoint();

	/** See IManipulatable interface, {@link IManipulatable}. */
	public Task taskTranslateObject(UnitPoint3D delta);
	/** See IManipulatable interface, {@link IManipulatable}. */
	public Task taskMirrorObject(int plane, UnitDouble offset);
	/** See IManipulatable interface, {@link IManipulatable}. */
	public Task taskScaleObject(UnitPoint3D base, Tuple3d scale);
	/** See IManipulatable interface, {@link IManipulatable}. */
	public Task taskRotateObject(UnitPoint3D base, Vector3d rotAxis, UnitDouble angle);
	
	/**
	 * Gets the object's name.
	 */
	public String getName();
	
	/**
	 * Create a task to set the name of the object.
	 */
	public Task taskSetName(String name);
	
	/** 
	 * Gets the color of the object.
	 */
	public Color getColor();	
	
	/**
	 * Sets the display color of the object.
	 */
	public void setColor(Color color);
	
	/**
	 * The single-material form, as opposed to the per-face form below.
	 */
	public void setMaterial(Material mat);
	
	public Material getMaterial();
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	//                     FACES AND MATERIALS                                                  //
    //////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Gets the number of mutually exclusive faces on the object. For example, a
	 * pool would have two faces--namely, the wall and the floor.
	 */
	public int getNumFaces();
	
	/**
	 * Gets the IFace handle for the specified face. { @see #getNumFaces }
	 * Caller should not assume the returned IFace handle remains valid across sessions, TA's,
	 * or a redisplay.
	 */
	public IFace getFace(int face);
	
	/**
	 * Sets the material for the specified face.
	 */
	public void setMaterial(int face, Material mat);
	
	/**
	 * Gets the material for the specified face.
	 */
	public Material getMaterial(int face);
	
	/**
	 * Reports whether all faces on the object have the same Material.
	 */
	public boolean isUniformMaterial();
	
	/**
	 * Reports whether this object can be rasterized on its own. 
	 * @see #getInteriorFragGenerator()
	 */
	public boolean isRasterizable();
	
	/**
	 * May return null, as FDSConvexPoly does, for an object whose fragments come only from its
	 * faces.
	 */
	public IFDSFragGenerator getInteriorFragGenerator();
	
	/**
	 * A false result marks a surface-only object, such as a polygon, as opposed to an enclosed
	 * volume.
	 */
	public boolean isSolid();
	
	/**
	 * May be null for an object not attached to any composite; FDSObjectManager skips removal in
	 * that case.
	 */
	public FDSComposite getParent();
	public void setParent(FDSComposite parent);
	
	public void setSelected(boolean selected);
	public boolean isSelected();
	
	public void setVisible(boolean visible);
	public boolean isVisible();
}
