package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Icon;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import org.jscience.physics.units.SI;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.domain.dependencies.IDependent;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.Quad;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.ATask;
import eltabex.legacy_2006_2.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2006_2.thunderheadeng.util.KeyableObject;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * This class represents a collection of Faces.  It provides services
 * to the system via Tasks that provide undo support.  Descendent classes will
 * implement the basic task() stubs defined in this class.
 */
public abstract class AbstractFDSObject extends KeyableObject
	implements FDSObject, Activatable, Serializable, Cloneable, IDependent
{
	static final long serialVersionUID = 1L;
	
	/** The name of this object. */
	private String d_name;
    /** The Collection<Face> in this object. */
	protected Vector<IFace> d_faces;
	/** The color of this object (may be null). */
	private Color d_color = null;
	/** If this object is visible or not. */
	private boolean d_visible = true;
	private transient boolean d_selected;
	/** The DomainObject helper delegate. */
	private transient ADomainObject<PyroMod> d_domainHelper = new ADomainObject<PyroMod>();
    
    /** Hold all of the events for this object, one ActivationEventList per event type. */
    private Vector<ActivationEventList> d_vAllEvents = new Vector<ActivationEventList>(0);
	/** If this object can be activated by any heat detector. */
	private boolean d_bCanBeActivatedByAnyHeatDetector = false;
	/** If this object can be de-activated by any heat detector. */
	private boolean d_bCanBeDeactivatedByAnyHeatDetector = false;

	/** 
	 * The parent of this instance. null if no parent.
	 */
	private FDSComposite d_parent = null;

	public AbstractFDSObject()
	{
		this(null);
	}

	public AbstractFDSObject(String name)
	{
		this(name,null);
	}
    
    public AbstractFDSObject(	String 	name,
    								Color 	c)
	{
		d_name 		= name;
		d_selected 	= false;
		d_visible 	= true;
		d_color 	= c;
	}
	public Collection<FDSInputRecord> getInputRecords() {
		Collection<FDSInputRecord> recs = new ArrayList<FDSInputRecord>(1);
		getInputRecords(recs);
		return recs;
	}
	
	/** This method imports the values from the "old" class into the "new" one. */
	public static void fromLegacy(AbstractFDSObject oldObj,AbstractFDSObject newObj) {
		//have "newObj" copy all of the settings from "oldObj"
		//NOTE: the id is not copied
		newObj.taskSetName(oldObj.getName()).run();
		newObj.setColor(oldObj.getColor());
		newObj.setVisible(oldObj.isVisible());
		for (int m=0; m<newObj.getNumFaces(); m++) {
			newObj.setMaterial(m,oldObj.getMaterial(m));
		}
		ActivationEvent[] allEvents = oldObj.getAllEvents();
		for (ActivationEvent evt : allEvents) {
			newObj.addEvent(evt);
		}
		//even if the objects have no events, the activate / de-activate
		//settings still need to be imported
		newObj.setCanBeTriggeredByAnyHeatDetector(oldObj.getCanBeTriggeredByAnyHeatDetector(0),0);
		newObj.setCanBeTriggeredByAnyHeatDetector(oldObj.getCanBeTriggeredByAnyHeatDetector(1),1);
	}
	
	/** Obtain a deep-copy of this instance. */
	public Object clone()
	{
		AbstractFDSObject clone = (AbstractFDSObject)super.clone();
		clone.d_domainHelper 	= new ADomainObject<PyroMod>();
		// A clone always starts out unselected, whatever the state of the original.
		clone.d_selected 		= false;
		clone.imprint(this);

		return clone;
	}
	
	/**
	 * Copy all the data from 'baseObject' into this.  
	 * @param baseObject An instance of the same class as this.
	 */
    
    protected void imprint(Object baseObject) {
    	if (!(baseObject instanceof AbstractFDSObject)) {
    		return;
    	}
    	//wrap the update cycles to stop the events from being fired several times
		d_domainHelper.pauseUpdates(false);
		AbstractFDSObject obj 		= (AbstractFDSObject)baseObject;
		// Faces and event lists are cloned one by one, so the two objects share no mutable face or
		// event state. The color and name are shared by reference. Visibility and parent are not
		// copied.
		this.d_faces 				= new Vector<IFace>(obj.d_faces.size());
		for(int m=0;m<obj.d_faces.size();m++)
		{
			this.d_faces.add((IFace)(obj.d_faces.get(m).clone()));
		}
        this.d_color 				= obj.d_color;
		this.d_name 				= obj.d_name;
        this.d_vAllEvents 			= new Vector<ActivationEventList>(obj.d_vAllEvents.size());
		// we clone all the events during the clone
		for(ActivationEventList o : obj.d_vAllEvents)
		{
			this.d_vAllEvents.add((ActivationEventList)(o.clone()));
        }
        this.d_bCanBeActivatedByAnyHeatDetector = obj.d_bCanBeActivatedByAnyHeatDetector;
        this.d_bCanBeDeactivatedByAnyHeatDetector = obj.d_bCanBeDeactivatedByAnyHeatDetector;
		//wrap the update cycles to stop the events from being fired several times
		d_domainHelper.resumeUpdates(new FDSObjectDomainEvent(this,PyroDomainEvent.OBJECT_CHANGED));
    }
	
    /**
     * This returns null when baseObject is not an AbstractFDSObject, so callers must check the
     * result before running it.
     */
    public Task taskImprint(final Object baseObject) {
    	if (!(baseObject instanceof AbstractFDSObject)) {
    		return null;
    	}
    	
    	return new AImprintTask<AbstractFDSObject>(this,(AbstractFDSObject)baseObject,AbstractFDSObject.class) {
			protected void imprint(AbstractFDSObject objToImprint, AbstractFDSObject baseObject) {
				objToImprint.imprint(baseObject);
			}
		};
    }

	/**
	 * Visibility, selection, parent and the heat flags do not affect equality. The name must be
	 * non-null on this side, or the comparison throws.
	 */
	public boolean equals(Object obj)
	{
		if(!(obj instanceof AbstractFDSObject))
			return false;
		AbstractFDSObject fdsObj = (AbstractFDSObject)obj;

		if(!this.d_faces.equals(fdsObj.d_faces))
        	return false;
        
        Vector allEventsThis = getEventsSeparatedByType();
        Vector allEventsThat = fdsObj.getEventsSeparatedByType();
		if(!(allEventsThis.equals(allEventsThat) && this.d_name.equals(fdsObj.d_name)))
			return false;
		boolean colorEqual = ((this.d_color == null)?(fdsObj.getColor() == null):this.d_color.equals(fdsObj.getColor()));
 		if (colorEqual) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The composite this instance resides in, or null if it has no parent.
	 */
	public FDSComposite getParent()
	{
		return d_parent;
	}

	/**
	 * This method does not immediately update any composite - it is the responsibility of the composite.
	 */
	public void setParent(FDSComposite parent)
	{
		d_parent = parent;
	}

    public IFace getFace(int index)
    {
    	return d_faces.get(index);
    }

	/*
	 * This method provides a "significant" String property of the object.  It is
	 * put together from the quad points of every IFace's geometry and the IFace's
	 * material name, if it has one.  Then the object's color property is considered.
	 */
	public String getPropertyHashString()
	{
		String s = "";
		Geometry g = new Geometry();
		for(int m=0;m<d_faces.size();m++)
		{
			IFace face = d_faces.get(m);
			g.clear();
			face.getGeometry(g);
			Collection quads = g.getQuads();
			Iterator quadIt = quads.iterator();
			while(quadIt.hasNext())
			{
				Quad q = (Quad)(quadIt.next());

				s = s + (q.getPoint(0).x+","+q.getPoint(0).y+","+q.getPoint(0).z+";");
				s = s + (q.getPoint(1).x+","+q.getPoint(1).y+","+q.getPoint(1).z+";");
				s = s + (q.getPoint(2).x+","+q.getPoint(2).y+","+q.getPoint(2).z+";");
				s = s + (q.getPoint(3).x+","+q.getPoint(3).y+","+q.getPoint(3).z+";");
			}
			if(face.getMaterial() != null)
				s = s + face.getMaterial().getName()+";";
		}
		if(d_color != null)
			s = s + (d_color.getRed()+","+d_color.getGreen()+","+d_color.getBlue()+","+d_color.getAlpha()+";");
		return s;
	}

	/**
	 * Streams whose version is below 15 are read field by field with defaults, so fields missing
	 * from old files get default values: visible defaults to true, the events default to an empty
	 * Vector, and both heat flags default to false. Any other stream uses the default layout.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		//the helper is transient, so on deserialization we need to reconstruct it
		d_domainHelper = new ADomainObject<PyroMod>();
		if(stream instanceof EltaBexObjectInputStream)
		{
			EltaBexObjectInputStream pyroStream = (EltaBexObjectInputStream)stream;
			if(pyroStream.getVersion() < 15) {
				//streams older than version 15 are read field by field
				ensureKeyed();
				ObjectInputStream.GetField gf = stream.readFields();
			
				d_name 		= (String)gf.get("d_name",null);
				d_visible 	= gf.get("d_visible",true);
				d_faces 	= (Vector)gf.get("d_faces",null);
				d_color 	= (Color)gf.get("d_color",null);
				d_vAllEvents = (Vector)gf.get("d_vAllEvents",new Vector());
                d_bCanBeActivatedByAnyHeatDetector = gf.get("d_bCanBeActivatedByAnyHeatDetector",false);
                d_bCanBeDeactivatedByAnyHeatDetector = gf.get("d_bCanBeDeactivatedByAnyHeatDetector",false);
			} else {
				stream.defaultReadObject();
			}
		} else {
			stream.defaultReadObject();
		}
		// This needs d_vAllEvents to be non-null after reading. That holds for old streams through
		// the default above, but for other streams it depends on the stored value.
		d_vAllEvents.trimToSize();
    }    
    
    //--------------------------------------------------------------- begin Transformations ---------------------------------------------------------------
    protected static void scalePoint(	Point2D	    point,
        								Point3d 	base,
	        							Tuple3d		scale)
    {
        Point3d tempPoint = new Point3d(point.getX(),point.getY(),0.0);
        scalePoint(tempPoint,base,scale);
        point.setLocation(tempPoint.x,tempPoint.y);
    }
    
    /**
     * The point is scaled about base by moving base to the origin, scaling each axis, and moving
     * back. For example, base (1,0,0) with scale (2,1,1) takes x=3 to x=5.
     */
    protected static void scalePoint(	Point3d 	point,
        								Point3d 	base,
	        							Tuple3d		scale)
    {
        point.sub(base);
        point.x *= scale.x;
        point.y *= scale.y;
        point.z *= scale.z;

        point.add(base);
    }

    /**
     * Vectors have no position, so base is ignored here.
     */
    protected static void scaleVector(	Vector3d    vec,
	    								Point3d 	base,
	        							Tuple3d		scale)
    {
        vec.x *= scale.x;
        vec.y *= scale.y;
        vec.z *= scale.z;
    }
    
    protected static void rotatePoint(	Point2D 	point,
	        							Point3d 	base,
		        						Matrix3d	rotMat)
    {
        Point3d tempPoint = new Point3d(point.getX(),point.getY(),0.0);
        rotatePoint(tempPoint,base,rotMat);
        point.setLocation(tempPoint.x,tempPoint.y);
    }
    
    protected static void rotatePoint(	Point3d 	point,
        								Point3d 	base,
        								Matrix3d	rotMat)
    {
        point.sub(base);
        
        rotMat.transform(point);
        
        point.add(base);
    }

    protected static Matrix3d getRotateMat(	Vector3d	rotAxis,
        									UnitDouble 	angle)
    {
        Matrix3d rot = new Matrix3d();
        
        // The angle is converted to radians before AxisAngle4d uses it. The axis should be a unit
        // vector.
        double ang = angle.getValue(SI.RADIAN);
        
        AxisAngle4d axisAngle = new AxisAngle4d(rotAxis.x,rotAxis.y,rotAxis.z,ang);
        rot.set(axisAngle);
        
        return rot;
    }
    
    /**
     * Plane index 0, 1 or 2 selects x, y or z, and the result is (normal, -value). For example,
     * (1,y=1 → wait) plane 1 at value 2 gives (0,1,0,-2), which is the plane y=2. Any other index
     * gives null, and it trips an assert only when assertions are enabled.
     */
    protected static Vector4d getExternalPlane(	int		internalPlane,
												double	value)
    {
        Vector4d result;
        
        switch(internalPlane)
        {
            case 0: result = new Vector4d(1.0,0.0,0.0,-value); break;
            case 1: result = new Vector4d(0.0,1.0,0.0,-value); break;
            case 2: result = new Vector4d(0.0,0.0,1.0,-value); break;
            default: assert(false);result = null; break;
        }

        return result;
    }
    
    /**
     * Plane (a,b,c,d) with a unit normal: a point is moved by -2 times its signed distance along
     * the normal. For example, with the plane x=3, written as (1,0,0,-3), the point x=5 has
     * distance 2 and moves by -4, to x=1.
     */
    protected static void mirrorPoint(	Point3d 	point,
                                    	Vector4d 	plane)
    {
        /*
         * Reflect the point through the plane by moving it twice its
         * point-plane distance along the plane normal.
         */

        //standard dot product
        //note that in this case, plane.w = d from the plane equation ax+by+cz+d=0
        
        double dist = (plane.x * point.x + plane.y * point.y + plane.z * point.z + plane.w);
        dist *= -2.0;

        Vector3d moveVec = new Vector3d(plane.x,plane.y,plane.z);
        moveVec.scale(dist);

        point.add(moveVec);
    }
    //--------------------------------------------------------------- end Transformations - begin tasks ---------------------------------------------------------------
  	protected void scale(	UnitPoint3D base, Tuple3d scale)
  	{
    }

    protected void translate(UnitPoint3D delta)
    {
    }

    /** 
     * Rotate this object about 'base' around 'rotAxis' by 'amount'.
     * Does nothing unless overridden.
     */
    protected void rotate(	UnitPoint3D base,
	    					Vector3d 	rotAxis,
		        			UnitDouble 	amount)
    {
    }
    
    /** 
     * Mirror this object across the given internal plane at 'value'.
     * Does nothing unless overridden.
     */
    protected void mirror(	int 		internalPlane,
	    					UnitDouble	value)
    {
    }
    
    //--------------------------------------------------------------- begin Tasks ---------------------------------------------------------------
    /**
     * The Task to save and restore the entire geometry of
     * this instance.  It's up the implementing class
     * to decide what needs to be saved and how it should be restored.
     */
    protected Task taskSaveGeometry()
    {
        return null;
    }
	//--------------------------------------------------------------- ---------------------------------------------------------------
	private static abstract class ATransformTask extends ATask
	{
		private final Task d_geomSaverTask;
		// Indicate that the transformation is simply saved by geomSaverTask
		public ATransformTask(Task geomSaverTask)
		{
			super(0,true);
			d_geomSaverTask = geomSaverTask;
		}
		public boolean canUndo()
		{
			return d_geomSaverTask.canUndo();
		}
		protected abstract void modify();
		public void undo()
		{
			d_geomSaverTask.undo();
		}
		//the geomSaverTask is run here instead of in all the subclasses
		public void run()
		{
			d_geomSaverTask.run();
			modify();
		}
	}
    //--------------------------------------------------------------- ---------------------------------------------------------------
    protected class ScaleTask extends ATransformTask
	{
		private final UnitPoint3D d_base;
		private final Tuple3d d_scale;

    	public ScaleTask(Task geomSaverTask, UnitPoint3D base, Tuple3d scale)
    	{
			super(geomSaverTask);
    		d_base 	= base;
    		d_scale = scale;
		}

		public void modify()
		{
			AbstractFDSObject.this.scale(d_base,d_scale);
		}
	}
	public Task taskScaleObject(UnitPoint3D base, Tuple3d scale)
	{
		return new ScaleTask(taskSaveGeometry(),base,scale);
	}
    //--------------------------------------------------------------- ---------------------------------------------------------------
    protected class TranslateTask extends ATransformTask
	{
		private final UnitPoint3D d_delta;

		public TranslateTask(Task geomSaverTask, UnitPoint3D delta)
		{
			super(geomSaverTask);
			d_delta = delta;
		}

		public void modify()
		{
			AbstractFDSObject.this.translate(d_delta);
		}
	}
	public Task taskTranslateObject(UnitPoint3D delta)
	{
		return new TranslateTask(taskSaveGeometry(),delta);
	}
    //--------------------------------------------------------------- ---------------------------------------------------------------
    private class RotateTask extends ATransformTask
	{
		private final UnitPoint3D d_base;
		private final Vector3d d_rotAxis;
		private final UnitDouble d_amount;

		public RotateTask(	Task geomSaverTask, UnitPoint3D base, Vector3d rotAxis, UnitDouble amount)
		{
			super(geomSaverTask);
			d_base 		= base;
			d_amount 	= amount;
			d_rotAxis 	= rotAxis;
		}

		public void modify()
		{
    		AbstractFDSObject.this.rotate(d_base,d_rotAxis,d_amount);
    	}
	}
	public Task taskRotateObject(UnitPoint3D base, Vector3d rotAxis, UnitDouble amount)
	{
		return new RotateTask(taskSaveGeometry(),base,rotAxis,amount);
	}
    //--------------------------------------------------------------- ---------------------------------------------------------------
    private class MirrorTask extends ATransformTask
	{
		private final int d_plane;
		private final UnitDouble d_value;

		public MirrorTask(Task geomSaverTask, int plane, UnitDouble value)
		{
			super(geomSaverTask);
			d_plane = plane;
			d_value = value;
		}

		public void modify()
		{
			AbstractFDSObject.this.mirror(d_plane,d_value);
		}
	}
	public Task taskMirrorObject(int plane, UnitDouble value)
	{
		return new MirrorTask(taskSaveGeometry(),plane,value);
	}
	//--------------------------------------------------------------- 
    protected Vector3d getClosestAxis( Vector3d vec )
	{
		Vector3d axis = Geometry.VEC3D_XNEG;
		
		double closestDotDiff = Double.MAX_VALUE;

		double xdot = vec.dot(Geometry.VEC3D_XPOS);
		double ydot = vec.dot(Geometry.VEC3D_YPOS);
		double zdot = vec.dot(Geometry.VEC3D_ZPOS);
		
		//the axes are unit vectors, so a dot product near +/-1 means the vector is nearly parallel
		double xdotDiff = Math.abs(Math.abs(xdot) - 1.0);
		double ydotDiff = Math.abs(Math.abs(ydot) - 1.0);
		double zdotDiff = Math.abs(Math.abs(zdot) - 1.0);
		
		if(xdotDiff < closestDotDiff)
		{
			closestDotDiff = xdotDiff;
			axis = (xdot < 0.0)?Geometry.VEC3D_XNEG:Geometry.VEC3D_XPOS;
		}
		if(ydotDiff < closestDotDiff)
		{
			closestDotDiff = ydotDiff;
			axis = (ydot < 0.0)?Geometry.VEC3D_YNEG:Geometry.VEC3D_YPOS;
		}
		if(zdotDiff < closestDotDiff)
		{
			closestDotDiff = zdotDiff;
			axis = (zdot < 0.0)?Geometry.VEC3D_ZNEG:Geometry.VEC3D_ZPOS;
		}
		
		return axis;
	}
    /*
     * This method uses the minimums and maximums to ensure that one point contains all the minimums of the
     * set and the other point contains all the maximums.
     */
    protected void rectifyPoints(Point3d minPoint,Point3d maxPoint)
    {
        double minX,maxX;
        if(minPoint.x <= maxPoint.x)
        {
            minX = minPoint.x;
            maxX = maxPoint.x;
        }
        else
        {
            minX = maxPoint.x;
            maxX = minPoint.x;
        }

        double minY,maxY;
        if(minPoint.y <= maxPoint.y)
        {
            minY = minPoint.y;
            maxY = maxPoint.y;
        }
        else
        {
            minY = maxPoint.y;
            maxY = minPoint.y;
        }

        double minZ,maxZ;
        if(minPoint.z <= maxPoint.z)
        {
            minZ = minPoint.z;
            maxZ = maxPoint.z;
        }
        else
        {
            minZ = maxPoint.z;
            maxZ = minPoint.z;
        }
        
        minPoint.set(minX,minY,minZ);
        maxPoint.set(maxX,maxY,maxZ);
    }
	public Iterator<IFace> getFaceIterator()
	{
		return d_faces.iterator();
	}
	
	/**
	 * The absolute geometry of this object.
	 */
	public void getGeometry(Geometry g)
	{
		Iterator i = getFaceIterator();
		while(i.hasNext())
		{
			IFace f = (IFace) i.next();
			f.getGeometry(g);
		}
	}
	public UnitPoint3D getMinPoint()
	{
		Geometry g = new Geometry();
		getGeometry(g);
		Point3D min = g.getMinPoint();
		return new UnitPoint3D(min.x,min.y,min.z,Geometry.GEOM_LENGTH_UNIT);
	}
	public UnitPoint3D getMaxPoint()
	{
		Geometry g = new Geometry();
		getGeometry(g);
		Point3D max = g.getMaxPoint();
		return new UnitPoint3D(max.x,max.y,max.z,Geometry.GEOM_LENGTH_UNIT);
	}
	
	public String getName()
	{
		return d_name;
	}
	
	private void setName(String name)
	{
		d_name = name;
		d_domainHelper.fireDomainEvent(new FDSObjectDomainEvent(this,PyroDomainEvent.OBJECT_CHANGED));
	}
    /** Set the name. */
	public Task taskSetName(String name)
	{
        return new ASetNameTask(name)
		{
			protected void setName(String name)
			{
				AbstractFDSObject.this.setName(name);
			}

			protected String getName()
			{
				return AbstractFDSObject.this.getName();
			}
        };
    }
	public void setColor(Color c)
	{
		d_color = c;
		d_domainHelper.fireDomainEvent(new FDSObjectDomainEvent(this,PyroDomainEvent.OBJECT_CHANGED));
	}

 	/*
 	 * The color of this object (may be null).
 	 */
	public Color getColor()
	{
		return d_color;
	}
	
	public void setSelected(boolean selected) 
	{
		d_selected = selected;
		d_domainHelper.fireDomainEvent(new FDSObjectDomainEvent(this,PyroDomainEvent.SELECTION_CHANGED));
	}

	public boolean isSelected() 
	{
		return d_selected;
	}

	public void setMaterial(Material mat)
	{
		Iterator i = getFaceIterator();
		while(i.hasNext())
		{
			IFace f = (IFace) i.next();
			f.setMaterial(mat);
		}
		d_domainHelper.fireDomainEvent(new FDSObjectDomainEvent(this,PyroDomainEvent.OBJECT_CHANGED));
	}
	/*
	 * If all of the faces have the same material, then that material is returned. Otherwise, null is
	 * returned. Nuance: If the material is null for all of the faces, then the material returned is null,
	 * while isUniformMaterial returns true.
	 */
	public Material getMaterial()
	{
		Iterator i = getFaceIterator();
        if(isUniformMaterial() && i.hasNext())
        {
            IFace f = (IFace) i.next();
            return f.getMaterial();
        }
        else
            return null;
	}
	/*
	 * If all of the faces have the same material, then return true. Otherwise, return false.
	 */
	public boolean isUniformMaterial()
	{
		// Materials are compared by identity, not by equals. An object with no faces counts as
		// uniform.
		Material commonMat = null;
		Iterator i = getFaceIterator();
		if(!i.hasNext())
		{
			return true;
		}
		else
		{
			IFace f = (IFace) i.next();
			commonMat = f.getMaterial();
		}

		while(i.hasNext())
		{
			IFace f = (IFace) i.next();
			if(f.getMaterial() != commonMat)
				return false;
		}

		return true;
	}
	
	public void setVisible(boolean visible)
	{
		d_visible = visible;
		d_domainHelper.fireDomainEvent(new FDSObjectDomainEvent(this,PyroDomainEvent.VISIBILITY_CHANGED));
	}
	
	public boolean isVisible()
	{
		return d_visible;
	}
	//--------------------------------------------- begin EltaBexDomainObject ---------------------------------------------
	/**
	 * Add 'owner' to the domains of this object and of its event lists.
	 * @param owner The owner that will now be associated with this object.
	 */
	public void addDomain(PyroMod owner)
	{
		// The event lists are kept in the same domains as this object, so their own events reach
		// the same owners.
		d_domainHelper.addDomain(owner);
        for(ActivationEventList list : d_vAllEvents)
        {
            list.addDomain(owner);
        }
	}
	public Set<PyroMod> getDomains()
	{
		return d_domainHelper.getDomains();
	}
	/**
	 * Remove 'owner' from the domains of this object and of its event lists.
	 */
	public void removeDomain(PyroMod owner)
	{
		d_domainHelper.removeDomain(owner);
        for(ActivationEventList list : d_vAllEvents)
        {
            list.removeDomain(owner);
        }
	}

	public Icon getIcon()
	{
		return null;
	}
	
	//--------------------------------------------- begin Activatable ---------------------------------------------
    public boolean addEvent(ActivationEvent evt)
    {
		//--- check to see if we have a list
		ActivationEventList events = null;
		for(int m=0;m<d_vAllEvents.size();m++)
		{
			events = d_vAllEvents.get(m);
			if(events.getEventType() == evt.getEventType())
			{
				events.taskAddEvent(evt).run();
	            d_domainHelper.fireDomainEvent(new FDSObjectDomainEvent(this,PyroDomainEvent.OBJECT_CHANGED));
				return true;
			}
		}
		//--- we do not have a list of the event type, so create one
		events = AbstractActivationEventList.createNewList(evt.getEventType(),getDomains());
		events.taskAddEvent(evt).run();
		d_vAllEvents.add(events);
		// a new heat list takes over this object's "any heat detector" settings
		if (evt.getEventType() == 1) {
			((HeatActivationEventList)events).setCanBeTriggeredByAny(d_bCanBeActivatedByAnyHeatDetector,0);
			((HeatActivationEventList)events).setCanBeTriggeredByAny(d_bCanBeDeactivatedByAnyHeatDetector,1);
		}
        
        d_domainHelper.fireDomainEvent(new FDSObjectDomainEvent(this,PyroDomainEvent.OBJECT_CHANGED));
		return true;
    }

    public boolean removeEvent(ActivationEvent evt)
    {
		ActivationEventList events = null;
		for(int m=0;m<d_vAllEvents.size();m++)
		{
			events = d_vAllEvents.get(m);
			if(events.getEventType() == evt.getEventType())
			{
				events.taskRemoveEvent(evt).run();
				if(events.size() == 0)
					d_vAllEvents.remove(m);
	            d_domainHelper.fireDomainEvent(new FDSObjectDomainEvent(this,PyroDomainEvent.OBJECT_CHANGED));
				return true;
			}
		}
		return false;
    }

	/**
	 * Removing an entry while the index keeps moving forward skips the element that slides into
	 * slot m. This is harmless only while at most one list of each type is kept, which is the rule
	 * that addEvent upholds.
	 */
	public void removeEvents(int type)
	{
		ActivationEventList events = null;
		for(int m=0;m<d_vAllEvents.size();m++)
		{
			events = d_vAllEvents.get(m);
			if(events.getEventType() == type)
			{
				d_vAllEvents.remove(m);
			}
		}
        d_domainHelper.fireDomainEvent(new FDSObjectDomainEvent(this,PyroDomainEvent.OBJECT_CHANGED));
	}

	public void removeAllEvents()
	{
        d_vAllEvents.clear();
        d_domainHelper.fireDomainEvent(new FDSObjectDomainEvent(this,PyroDomainEvent.OBJECT_CHANGED));
	}

	/**
	 * This never returns null. When no list of the given type exists, it returns a fresh empty
	 * list that is not added to this object, so changes made to that list are not kept.
	 */
	public ActivationEventList getEventsOfType(int type)
	{
		ActivationEventList events = null;
		for(int m=0;m<d_vAllEvents.size();m++)
		{
			events = d_vAllEvents.get(m);
			if(events.getEventType() == type)
			{
				return events;
			}
		}
		return AbstractActivationEventList.createNewList(type,getDomains());
	}

	/**
	 * All of the events of this object, across all event types.
	 */
	public ActivationEvent[] getAllEvents()
	{
		Vector allEvents = new Vector();
		ActivationEventList events = null;
		for(int m=0;m<d_vAllEvents.size();m++)
		{
			events = d_vAllEvents.get(m);
			allEvents.addAll(events.getAllEvents());
		}

		return (ActivationEvent[])allEvents.toArray(new ActivationEvent[allEvents.size()]);
	}
	/**
	 * The events separated by type.  Inside the vector are ActivationEventLists.
	 */
	public Vector getEventsSeparatedByType()
	{
		return d_vAllEvents;
	}
	/**
	 * This writes the flag both into the heat list and into this object. getEventsOfType returns a
	 * new list that is not stored when none exists, so in that case only the object's own field
	 * keeps the value. Any action other than 0 is treated as de-activate.
	 */
	public void setCanBeTriggeredByAnyHeatDetector(boolean canBeTriggeredByAny, int action) {
		HeatActivationEventList heatEvents = (HeatActivationEventList) getEventsOfType(1);
		heatEvents.setCanBeTriggeredByAny(canBeTriggeredByAny,action);
		if(action == 0)
			d_bCanBeActivatedByAnyHeatDetector = canBeTriggeredByAny;
		else
			d_bCanBeDeactivatedByAnyHeatDetector = canBeTriggeredByAny;
        d_domainHelper.fireDomainEvent(new FDSObjectDomainEvent(this,PyroDomainEvent.OBJECT_CHANGED));
	}
	public boolean getCanBeTriggeredByAnyHeatDetector(int action) {
		if(action == 0)
			return d_bCanBeActivatedByAnyHeatDetector;
		else
			return d_bCanBeDeactivatedByAnyHeatDetector;
	}

	protected void initEvents()
	{
		if(d_vAllEvents == null)
			d_vAllEvents = new Vector<ActivationEventList>();
	}
	protected void initDomainHelper()
	{
		this.d_domainHelper = new ADomainObject<PyroMod>();
	}
	//--------------------------------------------- begin persistance ---------------------------------------------
	public Collection getEventInputRecords(FDSInputRecord baseRecord)
	{
		Vector col = new Vector();
		
		Map heatRecordMap = getEventInputRecordMap(1);
		if(getCanBeTriggeredByAnyHeatDetector(0))
		{
			String activateString = (String)heatRecordMap.get(0);
			baseRecord.setValue(activateString,"ALL");
			col.add(baseRecord);
			// The record that was just added must not be changed any further, so work continues on
			// a copy.
			baseRecord = (FDSInputRecord) baseRecord.clone();
			baseRecord.removeValue(activateString);
		}
		
		if(getCanBeTriggeredByAnyHeatDetector(1))
		{
			String deactivateString = (String)heatRecordMap.get(1);
			baseRecord.setValue(deactivateString,"ALL");
			col.add(baseRecord);
			baseRecord = (FDSInputRecord) baseRecord.clone();
			baseRecord.removeValue(deactivateString);
		}

		ActivationEventList events = null;
		Vector allEvents = getEventsSeparatedByType();
		for(int m=0;m<allEvents.size();m++)
		{
			events = (ActivationEventList)allEvents.get(m);
			col.addAll(events.getInputRecords(baseRecord,getEventInputRecordMap(events.getEventType())));
		}
        
		return col;
	}
	
	/**
	 * The map is keyed on an Integer as follows:
	 * 		0 ==> Activate String
	 *		1 ==> De-activate String
	 */
	public Map getEventInputRecordMap(int eventType)
	{
		//there is an overhead associated with SortedMap
		//but it isn't that bad... these objects should never grow too large.
		TreeMap map = new TreeMap();
		if(eventType == 0)
		{
			map.put(0,"T_CREATE");
			map.put(1,"T_REMOVE");
		}
		else if(eventType == 1)
		{
			map.put(0,"HEAT_CREATE");
			map.put(1,"HEAT_REMOVE");
		}
		
		return map;
	}
	
	public void getObjectsDependedOn(Set<IDependedOn> dependencies,Class<IDependedOn> type)
	{
		//-- get all the materials
		if(type.isAssignableFrom(Material.class))
		{
			for(int m=0;m<getNumFaces();m++)
			{
				Material mat = getMaterial(m);
				if(mat != null)
					dependencies.add(mat);
			}
		}
		//-- get the heat detectors
		if(type.isAssignableFrom(HeatDetector.class))
		{
			for(int m=0;m<d_vAllEvents.size();m++)
			{
				ActivationEventList l = d_vAllEvents.get(m);
				if(l.getEventType() == 1)
				{
					Collection events = l.getAllEvents();
					Iterator it = events.iterator();
					while(it.hasNext())
					{
						HeatActivationEvent evt = (HeatActivationEvent)it.next();
						HeatDetector hd = (HeatDetector)evt.getCriteria();
						dependencies.add(hd);
					}
				}
			}
		}
	}

	/**
	 * Only the first event list of type 1 is searched for a matching heat detector; as soon as
	 * that list has been scanned, the method returns, whether or not it found a match.
	 */
	public boolean dependsOnObject(IDependedOn depOn)
	{
		if(depOn instanceof Material)
		{
			for(int m=0;m<getNumFaces();m++)
				if(depOn.equals(getMaterial(m)))
					return true;
		}
		else if(depOn instanceof HeatDetector)
		{
			for(int m=0;m<d_vAllEvents.size();m++)
			{
				ActivationEventList l = d_vAllEvents.get(m);
				if(l.getEventType() == 1)
				{
					Collection events = l.getAllEvents();
					Iterator it = events.iterator();
					while(it.hasNext())
					{
						HeatActivationEvent event = (HeatActivationEvent)it.next();
						if(event.getCriteria().equals(depOn))
							return true;
					}
					// This returns false after the first heat list even when other lists remain,
					// so a later list of type 1 is never checked.
					return false;
				}
			}
		}
		return false;
	}
	//--------------------------------------------- begin update tasks ---------------------------------------------
	/**
	 * This Task will replace a material that is used by this object.
	 */
	private class ReplaceMaterialTask extends CompositeTask<PyroMod>
	{
		private final Material d_old;
		private final Material d_replacement;

		public ReplaceMaterialTask(Material old, Material replacement)
		{
			super(AbstractFDSObject.this.getDomains());
			d_old = old;
			d_replacement = replacement;
		}

		/**
		 * Faces are chosen when the task runs, so the task only affects faces that use the old
		 * material at that moment.
		 */
		protected void queueBeginRuntimeTasks()
		{
			for(int m=0;m<getNumFaces();m++)
			{
				if(d_old.equals(getMaterial(m)))
					addTask(new SetMaterialTask(m,d_replacement));
			}
		}
	}

	private class SetMaterialTask extends ATask
	{
		private final Material d_mat;
		private final int d_face;
		private Material d_oldMat;

		public SetMaterialTask(int face, Material mat)
		{
			super(0,true);
			d_face = face;
			d_mat  = mat;
		}

		public void undo()
		{
			setMaterial(d_face,d_oldMat);
		}

		public void run()
		{
			// The previous material is captured at run time, so undo restores whatever the face
			// had at that point.
			d_oldMat = getMaterial(d_face);
			setMaterial(d_face,d_mat);
		}
	}


	private class ReplaceHeatDetectorTask extends CompositeTask<PyroMod>
	{
		private final HeatDetector d_old;
		private final HeatDetector d_new;

		public ReplaceHeatDetectorTask(HeatDetector oldDet,HeatDetector newDet)
		{
			super(AbstractFDSObject.this.getDomains());
			d_old = oldDet;
			d_new = newDet;
		}
		//the change event of this object is fired after the composite runs or is undone
		public void undo()
		{
			super.undo();
        	d_domainHelper.fireDomainEvent(new FDSObjectDomainEvent(AbstractFDSObject.this,PyroDomainEvent.OBJECT_CHANGED));
		}
		public void run()
		{
			super.run();
        	d_domainHelper.fireDomainEvent(new FDSObjectDomainEvent(AbstractFDSObject.this,PyroDomainEvent.OBJECT_CHANGED));
		}                                                                                    

		protected void queueBeginRuntimeTasks()
		{
			for(int m=0;m<d_vAllEvents.size();m++)
			{
				ActivationEventList l = d_vAllEvents.get(m);
				if(l.getEventType() == 1)
				{
					queueReplaceTasks((HeatActivationEventList)l);
				}
			}
		}
		
		private void queueReplaceTasks(HeatActivationEventList list)
		{
			Collection events = list.getAllEvents();
			Iterator it = events.iterator();
			while(it.hasNext())
			{
				HeatActivationEvent event = (HeatActivationEvent)it.next();
				if(event.getCriteria().equals(d_old))
				{
					addTask(list.taskRemoveEvent(event));
					// A null replacement removes each matching heat event without adding a new
					// one.
					if(d_new != null)
					{
						// Each new event is a clone of the old one with only its criteria changed,
						// so its other settings are kept.
						HeatActivationEvent newEvent = (HeatActivationEvent) event.clone();
						newEvent.setCriteria(d_new);
						addTask(list.taskAddEvent(newEvent));
					}
				}
			}
		}
	}
	
	/**
	 * This returns null for depended-on types other than Material and HeatDetector.
	 */
	public Task taskUpdateAfterDependedOnReplaced(IDependedOn old,IDependedOn replacement)
	{
		if(old instanceof Material)
			return new ReplaceMaterialTask((Material)old,(Material)replacement);
		else if(old instanceof HeatDetector)
			return new ReplaceHeatDetectorTask((HeatDetector)old,(HeatDetector)replacement);
		return null;
	}
	
	public Task taskUpdateBeforeDependedOnRenamed(IDependedOn dep,String newID)
	{
		return null;
	}
	
	/**
	 * A change to a Material only fires a change event for this object; a change to any other type
	 * gives null.
	 */
	public Task taskUpdateAfterDependedOnChanged(IDependedOn dep,Object info)
	{
		if(dep instanceof Material)
		{
			return new FireEventTask(getDomains(),new FDSObjectDomainEvent(this,PyroDomainEvent.OBJECT_CHANGED));
		}
		return null;
	}
}
