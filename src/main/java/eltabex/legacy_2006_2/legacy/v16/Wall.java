/*
 * Models a wall as a plan segment from a start point to an end point, raised between bottom and
 * top heights with a signed thickness, and exports it as an OBST input record. The six faces live
 * in d_faces in internal order. internalFaceIndexToFDSIndex maps each internal index to a Min/Max
 * X/Y/Z slot from the wall's direction and thickness sign, and fdsFaceIndexToInternalIndex inverts
 * that by search, so material access and export both pass through the mapping. Axis-aligned walls
 * export one record built from the bounding box; other walls export the chunks from
 * rasterizeToAllGrids. The chunk array is cached and cleared by any event other than a selection
 * or visibility change.
 */
package eltabex.legacy_2006_2.legacy.v16;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.vecmath.Vector2d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint2D;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.AbstractFDSObject;
import eltabex.legacy_2006_2.domain.AbstractFace;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.IFace;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * Legacy 'Wall' class.
 */
public class Wall extends AbstractFDSObject
{    
    static final long serialVersionUID = 1L;
    
    public static final int NUM_FACES = 6;
    /**
     * Indexed by BlockFace.d_index, which is the internal face index, not the FDS slot that face
     * exports to.
     */
    private static final String FDS_FACE_NAMES [] =
    {
        "Min X",
        "Max X",
        "Min Y",
        "Max Y",
        "Min Z",
        "Max Z"
    };
    
    public static final byte FACE_XMIN = 0; // Min X
    public static final byte FACE_XMAX = 1; // Max X
    public static final byte FACE_YMIN = 2; // Min Y
    public static final byte FACE_YMAX = 3; // Max Y
    public static final byte FACE_ZMIN = 4; // Min Z
    public static final byte FACE_ZMAX = 5; // Max Z

    /**
     * Wall-relative aliases that reuse the internal indices; FACE_AB and FACE_ABP share the values
     * 0 and 1 with FACE_XMIN and FACE_XMAX.
     */
    public final static byte FACE_AB   = Wall.FACE_XMIN;
    public final static byte FACE_ABP  = Wall.FACE_XMAX;

    public final static byte FACE_A    = Wall.FACE_YMIN;
    public final static byte FACE_B    = Wall.FACE_YMAX;

    public final static byte FACE_BOTTOM = Wall.FACE_ZMIN;
    public final static byte FACE_TOP    = Wall.FACE_ZMAX;

    /**
     * The direction from d_a to d_b, compared in GEOM_LENGTH_UNIT, picks the face remapping in
     * internalFaceIndexToFDSIndex.
     */
    private UnitPoint2D d_a;
    private UnitPoint2D d_b;
    private UnitDouble d_top;
    private UnitDouble d_bottom;
    /**
     * The sign matters: a negative thickness selects the odd orientation codes when faces are
     * mapped to FDS slots.
     */
    private UnitDouble d_thickness;
    private boolean d_thicken = false;
    private boolean d_permitHole = true;
    private boolean d_sawtooth = true;

    /**
     * Transient, so it is null again after deserialization; it holds the last scaled vector for
     * walls whose endpoints coincide.
     */
    private transient Vector2d d_lastThicknessVector = null;
    /**
     * A null value means getGeometry must rasterize again in preview mode; an empty array is a
     * valid, already computed result.
     */
    private volatile FDSObject d_cachedRasterization[] = null;
    
    public Wall(UnitPoint2D a, UnitPoint2D b,
        UnitDouble bottom, UnitDouble top,
        UnitDouble thickness, Material mat)
    {
        this(a, b, bottom, top, thickness, "Obstruction", mat);
    }
    
    public Wall(UnitPoint2D a, UnitPoint2D b,
        UnitDouble bottom, UnitDouble top,
        UnitDouble thickness, String description, Material mat)
    {
        super(description);

        d_a = a;
        d_b = b;
        d_bottom = bottom;
        d_top = top;
        d_thickness = thickness;
        // All six faces get the same material, so the initial face mapping has no effect on which
        // material lands where.
        initFaces(new Material [] { mat, mat, mat, mat, mat, mat });
    }
    
    /**
     * The array is indexed by FDS face slot. Internal face i receives
     * materials[internalFaceIndexToFDSIndex(i)], so d_a, d_b and d_thickness must be set before
     * this runs. Example: a=(0,0), b=(5,0) with positive thickness gives orientation 0, so
     * internal face 0 maps to slot 2 (Min Y) and takes materials[2].
     */
    private void initFaces(Material[] materials)
    {
        d_faces = new Vector<IFace>(6);
        
        for(byte i = 0; i < 6; ++i)
        {
            int fdsFaceIndex = internalFaceIndexToFDSIndex(i);
            d_faces.add(createFace(this, i, materials[fdsFaceIndex]));
        }
    }
    
    /**
     * Subclasses can override this to supply a different face type. fillInputRecordExtras and
     * imprint cast every face to BlockFace, though.
     */
    protected IFace createFace(Wall wall, byte internalFaceIndex, Material mat)
    {
        return(new BlockFace(wall, internalFaceIndex, mat));
    }

    /**
     * Only non-aligned walls are cleared here, because getGeometry uses the cache only when
     * isAligned is false. The event goes straight to ADomainObject, not through this class's
     * fireDomainEvent.
     */
    public void invalidateRasterizationCache()
    {
        if(!this.isAligned())
        {
            d_cachedRasterization = null;
            ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
        }
    }
    
    public String getTypeDescription()
    {
        return("Wall");
    }
    
    /**
     * Copies the state of another Wall into this one, and ignores any other kind of object.
     * Updates are paused so the field changes surface as a single OBJECT_CHANGED event at the end.
     */
    protected void imprint(Object baseObject)
    {
        if(!(baseObject instanceof Wall))
            return;
        
        ADomainObject.pauseUpdates(this, false);
        
        super.imprint(baseObject);
        Wall obj = (Wall)baseObject;
        
        // reset our faces, just to be safe
        
        Iterator faceIter = this.getFaceIterator();
        
        // Points every face in this wall's face list back at this wall, so getAttachedObj reports
        // the right owner.
        while(faceIter.hasNext())
        {
            BlockFace f = (BlockFace)faceIter.next();
            f.d_block = this;
        }
        
        // The points and lengths are cloned so later edits to the base wall do not alias into this
        // one.
        d_a = (UnitPoint2D)obj.d_a.clone();
        d_b = (UnitPoint2D)obj.d_b.clone();
        d_top = (UnitDouble)obj.d_top.clone();
        d_bottom = (UnitDouble)obj.d_bottom.clone();
        d_thickness = (UnitDouble)obj.d_thickness.clone();
        d_thicken = obj.d_thicken;
        d_permitHole = obj.d_permitHole;
        d_sawtooth = obj.d_sawtooth;
        
        // This goes through the override below, so the cached rasterization is dropped along with
        // resuming updates.
        resumeUpdates(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
    }
    
    /**
     * Beyond super.equals, this compares the points, heights, thickness and the three flags. Face
     * materials are not compared here.
     */
    public boolean equals(Object obj)
    {
        if(!super.equals(obj))
            return(false);
            
        Wall b = (Wall)obj;
        if(d_a.equals(b.d_a) &&
           d_b.equals(b.d_b) &&
           d_top.equals(b.d_top) &&
           d_bottom.equals(b.d_bottom) &&
           d_thickness.equals(b.d_thickness) &&
           d_thicken == b.d_thicken &&
           d_permitHole == b.d_permitHole &&
           d_sawtooth == b.d_sawtooth)
        {
            return(true);
        }
        else
        {
            return(false);
        }
    }
    
    public String getPropertyHashString()
    {
        String s = super.getPropertyHashString();
        // Appends only the three flags, in the order permitHole, thicken, sawtooth, each followed
        // by a comma or semicolon.
        s += d_permitHole + "," + d_thicken + "," + d_sawtooth + ";";
        return(s);
    }   
    
    public UnitPoint2D getStartPoint()
    {
        return d_a;
    }
    
    /**
     * Every setter fires OBJECT_CHANGED through the override, which clears the cache. Changing the
     * start point, end point or thickness can also change the orientation code, so the same stored
     * face may then answer for a different FDS slot in getMaterial and export.
     */
    public void setStartPoint(UnitPoint2D a)
    {
        d_a = a;
        fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
    }
    
    public UnitPoint2D getEndPoint()
    {
        return d_b;
    }
    
    public void setEndPoint(UnitPoint2D b)
    {
        d_b = b;
        fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
    }
    
    public UnitDouble getBottom()
    {
        return d_bottom;
    }
    
    public void setBottom(UnitDouble bottom)
    {
        d_bottom = bottom;
        fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
    }
        
    public UnitDouble getTop()
    {
        return d_top;
    }
    
    public void setTop(UnitDouble top)
    {
        d_top = top;
        fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
    }
    
    public UnitDouble getThickness()
    {
        return d_thickness;
    }
    
    public void setThickness(UnitDouble thickness)
    {
        d_thickness = thickness;
        fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
    }

    public boolean isSolid()
    {
        return(false);
    }

    /**
     * Example: a=(0,0), b=(3,4) gives dx=3, dy=4, so the vector is (-4,3), normalized to
     * (-0.8,0.6) and scaled by 2 to (-1.6,1.2). On the degenerate path the stored vector is
     * returned already scaled by its earlier thickness, so the thickness argument is not applied
     * there. With no stored vector, (1,0) is used.
     */
    private Vector2d getThicknessVector(double thickness, Unit u)
    {
        // vector perpendicular to the wall direction, scaled to the thickness;
        // a degenerate wall reuses the last computed vector
        final double d_errTol = 1e-15;
        double dx = d_b.x.getValue(u) - d_a.x.getValue(u);
        double dy = d_b.y.getValue(u) - d_a.y.getValue(u);
        Vector2d thick;

        if(Math.abs(dx) < d_errTol && Math.abs(dy) < d_errTol)
        {
            if(d_lastThicknessVector != null)
            {
                return(d_lastThicknessVector);
            }
            else
            {
                thick = new Vector2d(1.0, 0.0);
            }
        }
        else
        {
            thick = new Vector2d(-dy, dx);
            thick.normalize();
        }

        thick.scale(thickness);
        // A copy is stored so the caller can change the returned vector without changing the
        // stored one.
        d_lastThicknessVector = new Vector2d(thick);
        return(thick);
    }

    public boolean isAligned()
    {
        // Exact UnitDouble equality on either axis. Example: (0,0) to (0,5) is aligned, while
        // (0,0) to (3,4) is not.
        return(d_a.x.equals(d_b.x) || d_a.y.equals(d_b.y));
    }

    /**
     * Uses super.getGeometry rather than this class's override, so preview-mode rasterization
     * never changes the reported bounds. The point is expressed in GEOM_LENGTH_UNIT.
     */
    public UnitPoint3D getMinPoint()
    {
        Geometry superGeom = new Geometry();
        super.getGeometry(superGeom);
        Point3D thisMin = superGeom.getMinPoint(); 
        return new UnitPoint3D(thisMin.x, thisMin.y, thisMin.z, Geometry.GEOM_LENGTH_UNIT);
    }
    
    public UnitPoint3D getMaxPoint()
    {
        Geometry superGeom = new Geometry();
        super.getGeometry(superGeom);
        Point3D thisMax = superGeom.getMaxPoint(); 
        return new UnitPoint3D(thisMax.x, thisMax.y, thisMax.z, Geometry.GEOM_LENGTH_UNIT);
    }

    /**
     * Uses the first model from getDomains and collects the chunks from every grid in its grid
     * manager, skipping grids that return null.
     */
    public FDSObject[] rasterizeToAllGrids()
    {
        PyroMod pyMod = getDomains().iterator().next();
        Vector<FDSObject> chunks = new Vector<FDSObject>();
        
        for(Grid g: pyMod.getGridManager())
        {
            FDSObject[] currChunks = rasterizeToGrid(g);
            if(currChunks != null)
                chunks.addAll(new VectorFromArray<FDSObject>(currChunks));
        }
        
        // The array is typed AlignedBlock[], so any chunk of another FDSObject type would raise
        // ArrayStoreException here.
        return(chunks.toArray(new AlignedBlock[chunks.size()]));
    }
    
    public FDSObject[] rasterizeToGrid(Grid grid)
    {
        // rasterization to a grid is not supported; no chunks are produced
        return(null);
    }

    /**
     * The chunk copies the wall's color and its sawtooth, thicken and permit-hole flags, so chunk
     * records export the same flags as the wall.
     */
    protected FDSObject createAlignedSegment(UnitPoint3D min, UnitPoint3D max, Material mat, String name)
    {
        AlignedBlock segment = new AlignedBlock(min, max, name, mat);
        segment.setColor(getColor());
        segment.setIsSawtoothed(this.d_sawtooth);
        segment.setIsThickened(this.d_thicken);
        segment.setPermitsHole(this.d_permitHole);
        
        return(segment);
    }
    
    public void getGeometry(Geometry g)
    {
        PyroMod model = getDomains().iterator().next();
        
        // Preview mode needs all three: the model in preview, at least one grid, and a wall that
        // is not aligned. Otherwise the plain wall geometry from the superclass is drawn.
        boolean previewMode = model.isPreviewMode() && 
            !model.getGridManager().isEmpty() && !isAligned();
        
        if(previewMode)
        {
            // Filled lazily and kept until an event clears it. The result can be empty, which
            // draws nothing.
            if(d_cachedRasterization == null)
            {
                d_cachedRasterization = this.rasterizeToAllGrids();
                assert(d_cachedRasterization != null);
            }
            
            for(int i=0; i<d_cachedRasterization.length; ++i)
            {
                d_cachedRasterization[i].getGeometry(g);
            }
        }
        else
        {
            super.getGeometry(g);
        }
    }
    
    /**
     * The array must be sorted ascending for binarySearch. Example with {0,1,2,3}: a bound of 1.5
     * gives -3, so the insertion point is 2, or 1 with useLower. A bound of 1.0 gives 1 either
     * way. A bound of 5 clamps to 3, and -1 with useLower clamps to 0. On an empty array the
     * result is 0 with useLower and -1 without.
     */
    private int getBoundingDivisionIndex(
        double divisions[], double bound, boolean useLower)
    {
        int boundIndex = Arrays.binarySearch(divisions, bound);
        
        if(boundIndex < 0)
        {
            // calculate the next index above that bound
            boundIndex = -(boundIndex + 1);
            if(useLower)
                boundIndex--;
        }

        // clamp us to min/max index
        if(boundIndex < 0)
        {
            boundIndex = 0;
        }
        else if(boundIndex >= divisions.length)
        {
            boundIndex = divisions.length - 1;
        }    
        
        return(boundIndex);
    }

    public String getFDSType()
    {
        return("OBST");
    }
    
    /**
     * An aligned wall becomes one OBST record. Any other wall emits the records of each rasterized
     * chunk, and only when the model has grids.
     */
    public void getInputRecords(Collection<FDSInputRecord> recs)
    {
        if(isAligned())
        {
            FDSInputRecord rec = new FDSInputRecord();
            rec.setType(getFDSType());
            
            Vector coords = new Vector(6);
            
            // XB is written as xmin, xmax, ymin, ymax, zmin, zmax in the FDS SI length unit.
            Unit fdsUnit = FdsSISystem.getInstance().getLengthUnit();
            
            Point3D minPoint = getMinPoint().getValue(fdsUnit);
            Point3D maxPoint = getMaxPoint().getValue(fdsUnit);
            
            coords.add(new Double(minPoint.x));
            coords.add(new Double(maxPoint.x));
            coords.add(new Double(minPoint.y));
            coords.add(new Double(maxPoint.y));
            coords.add(new Double(minPoint.z));
            coords.add(new Double(maxPoint.z));
            
            rec.setValue("XB", coords);
            
            
            Color c = getColor();
            
            if(c != null)
            {
                // The components are floats in the range 0 to 1, so RGB is exported as fractions
                // rather than 0-255 values.
                float[] rgb = c.getRGBComponents(null);
                Vector color = new Vector(3);
                color.add(new Double(rgb[0]));
                color.add(new Double(rgb[1]));
                color.add(new Double(rgb[2]));
                
                
                rec.setValue("RGB", color);
            }
            
            rec.setComment(getName());
            
            fillInputRecordExtras(rec);
            
            // When getEventInputRecords returns any records, those are added instead of rec, so
            // rec itself is not added alone.
            Collection eventRecords = getEventInputRecords(rec);
            if(eventRecords.size() != 0)
                recs.addAll(eventRecords);
            else
                recs.add(rec);
            
        }
        else
        {
            PyroMod pyMod = getDomains().iterator().next();
            
            if(!pyMod.getGridManager().isEmpty())
            {            
                // non-aligned walls must be rasterized to all of their grids
                
                FDSObject rasterBlocks[] = rasterizeToAllGrids();

                if(rasterBlocks != null)
                {
                    for(int i=0; i<rasterBlocks.length; ++i)
                    {
                        rasterBlocks[i].getInputRecords(recs);
                    }
                }
            }
        }
    }
    
    protected void fillInputRecordExtras(FDSInputRecord rec)
    {
        // the way material assignment works is hideously confusing
        // for walls. But we have to sort this out for our exported fds
        // file.

        int[] internalIndicies = new int[] {
            fdsFaceIndexToInternalIndex(0),
            fdsFaceIndexToInternalIndex(1),
            fdsFaceIndexToInternalIndex(2),
            fdsFaceIndexToInternalIndex(3),
            fdsFaceIndexToInternalIndex(4),
            fdsFaceIndexToInternalIndex(5) };            


        if(isUniformMaterial())
        {
            rec.setValue("SURF_ID", d_faces.get(0).getMaterial().getName());
        }
        else if(
            d_faces.get(internalIndicies[FACE_XMIN]).getMaterial() ==
                d_faces.get(internalIndicies[FACE_XMAX]).getMaterial() &&
            d_faces.get(internalIndicies[FACE_XMIN]).getMaterial() == 
                d_faces.get(internalIndicies[FACE_YMIN]).getMaterial() &&
            d_faces.get(internalIndicies[FACE_XMIN]).getMaterial() ==
            d_faces.get(internalIndicies[FACE_YMAX]).getMaterial())
        {
            // SURF_IDS lists the top, side and bottom names in that order, taking the side name
            // from the Min X slot.
            Vector mats = new VectorFromArray<String>( 
                new String[] {
                    d_faces.get(internalIndicies[FACE_ZMAX]).getMaterial().getName(),
                    d_faces.get(internalIndicies[FACE_XMIN]).getMaterial().getName(),
                    d_faces.get(internalIndicies[FACE_ZMIN]).getMaterial().getName()} );
            rec.setValue("SURF_IDS", mats);
        }
        else
        {
            // SURF_ID6 lists names in FDS slot order Min X, Max X, Min Y, Max Y, Min Z, Max Z.
            Vector mats = new Vector(6);
            
            for(int i=0; i<6; ++i)
            {
                BlockFace face = (BlockFace)d_faces.get(internalIndicies[i]);
                mats.add(face.getMaterial().getName());
            }
           
            rec.setValue("SURF_ID6", mats);
        }
        
        rec.setValue("PERMIT_HOLE", d_permitHole);
        rec.setValue("SAWTOOTH", d_sawtooth);
        rec.setValue("THICKEN", d_thicken);
    }
    
    public int getNumFaces()
    {
        return(NUM_FACES);
    }

    /**
     * Inverts internalFaceIndexToFDSIndex by linear search. Every orientation is a permutation of
     * 0-5, so each slot is found with six faces. Indices outside 0-5 return -1, which makes
     * d_faces.get throw in setMaterial and getMaterial.
     */
    protected int fdsFaceIndexToInternalIndex(int fdsIndex)
    {
        for (int m=0; m<d_faces.size(); m++)
        {
           int faceFDSIndex = internalFaceIndexToFDSIndex(m);
           if (fdsIndex == faceFDSIndex)
           {
                return m;
           }
        }
        return -1;
    }

    protected int internalFaceIndexToFDSIndex(int internalIndex)
    {
        Unit u = Geometry.GEOM_LENGTH_UNIT;

        // orientation follows the wall direction; odd values mark a negative thickness
        int orientation = 0;
        // A thickness of zero counts as non-negative. The even codes 0, 2, 4 and 6 mean x
        // increasing, x decreasing, x equal with y increasing, and all remaining cases (y
        // decreasing or coincident points); a negative thickness adds 1.
        double thickness = getThickness().getValue(u);

        if(d_a.x.getValue(u)  < d_b.x.getValue(u))
        {
            orientation = (thickness < 0.0) ? 1 : 0;
        }
        else if(d_a.x.getValue(u)  > d_b.x.getValue(u))
        {
            orientation = (thickness < 0.0) ? 3 : 2;
        }
        else if (d_a.y.getValue(u)  < d_b.y.getValue(u))
        {
            orientation = (thickness < 0.0) ? 5 : 4;
        }
        else
        {
            orientation = (thickness < 0.0) ? 7 : 6;
        }

        // remap the side faces; bottom and top keep their index
        switch(orientation)
        {
        // x increasing with non-negative thickness swaps the X and Y pairs: 0→2, 1→3, 2→0, 3→1.
        // Bottom and top always map to themselves.
        case 0:
            switch(internalIndex)
            {
            case Wall.FACE_XMIN:
                return Wall.FACE_YMIN;

            case Wall.FACE_XMAX:
                return Wall.FACE_YMAX;

            case Wall.FACE_YMIN:
                return Wall.FACE_XMIN;

            case Wall.FACE_YMAX:
                return Wall.FACE_XMAX;

            default:
                return internalIndex;
            }

        case 1:
            switch(internalIndex)
            {
            case Wall.FACE_XMIN:
                return Wall.FACE_YMAX;

            case Wall.FACE_XMAX:
                return Wall.FACE_YMIN;

            case Wall.FACE_YMIN:
                return Wall.FACE_XMIN;

            case Wall.FACE_YMAX:
                return Wall.FACE_XMAX;

            default:
                return internalIndex;
            }

        // x decreasing with non-negative thickness gives 0→3, 1→2, 2→1, 3→0.
        case 2:
            switch(internalIndex)
            {
            case Wall.FACE_XMIN:
                return Wall.FACE_YMAX;

            case Wall.FACE_XMAX:
                return Wall.FACE_YMIN;

            case Wall.FACE_YMIN:
                return Wall.FACE_XMAX;

            case Wall.FACE_YMAX:
                return Wall.FACE_XMIN;

            default:
                return internalIndex;
            }

        case 3:
            switch(internalIndex)
            {
            case Wall.FACE_XMIN:
                return Wall.FACE_YMIN;

            case Wall.FACE_XMAX:
                return Wall.FACE_YMAX;

            case Wall.FACE_YMIN:
                return Wall.FACE_XMAX;

            case Wall.FACE_YMAX:
                return Wall.FACE_XMIN;

            default:
                return internalIndex;
            }

        // x equal with y increasing swaps only Min X and Max X. Example: a=(0,0), b=(0,5),
        // thickness 0.2 gives code 4, so internal 0 maps to FDS 1.
        case 4:
            switch(internalIndex)
            {
            case Wall.FACE_XMIN:
                return Wall.FACE_XMAX;

            case Wall.FACE_XMAX:
                return Wall.FACE_XMIN;

            case Wall.FACE_YMIN:
                return Wall.FACE_YMIN;

            case Wall.FACE_YMAX:
                return Wall.FACE_YMAX;

            default:
                return internalIndex;
            }

        // The same direction with negative thickness leaves every index unchanged.
        case 5:
            // no remapping
            return internalIndex;

        case 6:
            switch(internalIndex)
            {
            case Wall.FACE_XMIN:
                return Wall.FACE_XMIN;

            case Wall.FACE_XMAX:
                return Wall.FACE_XMAX;

            case Wall.FACE_YMIN:
                return Wall.FACE_YMAX;

            case Wall.FACE_YMAX:
                return Wall.FACE_YMIN;

            default:
                return internalIndex;
            }

        // y decreasing or coincident points with negative thickness swaps both side pairs.
        case 7:
            switch(internalIndex)
            {
            case Wall.FACE_XMIN:
                return Wall.FACE_XMAX;

            case Wall.FACE_XMAX:
                return Wall.FACE_XMIN;

            case Wall.FACE_YMIN:
                return Wall.FACE_YMAX;

            case Wall.FACE_YMAX:
                return Wall.FACE_YMIN;

            default:
                return internalIndex;
            }

        default:
            return(internalIndex);
        }
    }

    /**
     * Takes an FDS slot, not an internal index; the face that currently maps to that slot receives
     * the material.
     */
    public void setMaterial(int fdsFaceIndex, Material mat)
    {
        int internalIndex = fdsFaceIndexToInternalIndex(fdsFaceIndex);
        d_faces.get(internalIndex).setMaterial(mat);
        fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
    }

    /**
     * Selection and visibility changes leave the cached rasterization in place; any other
     * FDSObjectDomainEvent clears it. Events of other types pass through without clearing it.
     */
    public void fireDomainEvent(IDomainEvent evt)
    {
        if(evt instanceof FDSObjectDomainEvent)
        {
            FDSObjectDomainEvent fdsEvt = (FDSObjectDomainEvent)evt;
            int eventType = fdsEvt.getEventType();

            switch(eventType)
            {
            case PyroDomainEvent.SELECTION_CHANGED:
            case PyroDomainEvent.VISIBILITY_CHANGED:
                break;
                    
            default:
                d_cachedRasterization = null;
                break;
            }
        }

        ADomainObject.fireDomainEvent(this, evt);
    }
    
    /**
     * Applies the same cache-clearing filter as fireDomainEvent before resuming updates; imprint
     * relies on this.
     */
    public void resumeUpdates(IDomainEvent evt)
    {
        if(evt instanceof FDSObjectDomainEvent)
        {
            FDSObjectDomainEvent fdsEvt = (FDSObjectDomainEvent)evt;
            int eventType = fdsEvt.getEventType();

            switch(eventType)
            {
            case PyroDomainEvent.SELECTION_CHANGED:
            case PyroDomainEvent.VISIBILITY_CHANGED:
                break;
                    
            default:
                d_cachedRasterization = null;
                break;
            }
        }

        ADomainObject.resumeUpdates(this, evt);
    }

    /**
     * The answer depends on the current orientation, so it can change after the endpoints or the
     * thickness are edited.
     */
    public Material getMaterial(int fdsFaceIndex)
    {
        int internalIndex = fdsFaceIndexToInternalIndex(fdsFaceIndex);
        return(d_faces.get(internalIndex).getMaterial());
    }
    
    public boolean permitsHole()
    {
        return d_permitHole;
    }
    
    public boolean isSawtoothed()
    {
        return d_sawtooth;
    }
    
    public boolean isThickened()
    {
        return d_thicken;
    }
    
    public boolean isRasterizable()
    {
        return(false);
    }

    public void setPermitsHole(boolean hole)
    {
        d_permitHole = hole;
        fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));   
    }


    /**
     * The parameter shadows the field, so the assignment needs this.
     */
    public void setIsSawtoothed(boolean d_sawtooth)
    {
        this.d_sawtooth = d_sawtooth;
        fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));   
    }

    public void setIsThickened(boolean d_thicken)
    {
        this.d_thicken = d_thicken;
        fireDomainEvent(new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));   
    }

    /**
     * A single face of a wall, identified by its internal face index.
     */
    public static class BlockFace extends AbstractFace implements Serializable
    {
        static final long serialVersionUID = 1L;

        /**
         * The wall this face belongs to.
         */
        private Wall d_block;
        /**
         * The internal face index, 0-5. It drives both getName and equality.
         */
        private byte d_index;

        public BlockFace(Wall block, byte index, Material material)
        {
            super(material);

            d_block = block;
            d_index = index;
        }

        public String getName()
        {
            // Returns the name of the internal slot, which may differ from the FDS slot this face
            // exports to.
            return(FDS_FACE_NAMES[d_index]);
        }
        
        public void getGeometry(Geometry g) {}
        
        /**
         * A face with no explicit color takes its material's color.
         */
        protected Color getDefaultColor()
        {
            return(this.getMaterial().getColor());
        }
        
        public boolean equals(Object obj)
        {
            if(!super.equals(obj))
                return(false);

            if(!(obj instanceof BlockFace))
                return(false);
                
            BlockFace bf = (BlockFace)obj;
                
            // Compares the index only, not the owning wall.
            if(d_index != bf.d_index)
                return(false);
            
            return(true);
        }

        /**
         * Both d_index, defaulting to 0, and the owning wall are restored.
         */
        private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
        {
            // Fields are read by name, so a stream without d_index loads it as 0 and one without
            // d_block leaves the owner null. The owner stays null until imprint reassigns it.
            ObjectInputStream.GetField gf = in.readFields();
            byte index = gf.get("d_index", (byte)0);
            d_index = index;
            d_block = (Wall)gf.get("d_block", null);
        }
        
        public UnitPoint3D[] getVerts()
        {
            return(null);
        }
        
        public FDSObject getAttachedObj()
        {
            // Returns whatever d_block currently holds, which imprint and deserialization set.
            return(d_block);
        }
        
        public IFDSFragGenerator getFDSFragGenerator()
        {
            return(null);
        }
    };

    
    public IFDSFragGenerator getInteriorFragGenerator()
    {
        return(null);
    }
 
}
