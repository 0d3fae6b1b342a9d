/*
 * Shared base for spray devices placed at a point, holding a spray model and a free-point
 * location. Changes to either go through a setter that fires changedEvt, so moves from transform,
 * imprintGeom and setGeom notify listeners the same way. Drawing geometry is rebuilt on each call
 * by wrapping the current location around one shared origin point. The dependency methods report
 * the spray model as a strong link and return a task that swaps it when that model is replaced.
 */
package eltabex.legacy_2012_1.domain.devices.sprayers;

import java.awt.Color;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.devices.ADevice;
import eltabex.legacy_2012_1.domain.devices.FreeLocSaveTask;
import eltabex.legacy_2012_1.domain.devices.FreePointGeom;
import eltabex.legacy_2012_1.domain.devices.IFreePointDevice;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IDOF;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Point;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.util.Util;

/**
 * Common base class for sprayers and nozzles.
 */

public abstract class ASprayer
   extends ADevice
   implements ISprayer, IDirectDependent, IFreePointDevice
{
    static final long serialVersionUID = 1L;


    public ASprayer( String name, SprayModel desc )
    {
        // Starts at a fresh FreePointLoc when no location is given.
        this( name, desc, new FreePointLoc() );
    }


    public ASprayer( String name, SprayModel desc, FreePointLoc loc )
    {
        super( name );

        d_sprayDescription = desc;
        d_location = loc;
    }


    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof ASprayer ) )
            return false;

        final ASprayer spry = (ASprayer)obj;

        // Equal only when the base device fields, the spray models and the locations all match;
        // anything that is not an ASprayer is never equal.
        return super.equals( obj ) && d_sprayDescription.equals( spry.d_sprayDescription )
                && d_location.equals( spry.d_location );
    }


    @Override
    public FreePointLoc getLocation()
    {
        return d_location;
    }


    @Override
    public void setLocation( FreePointLoc loc )
    {
        d_location = loc;
        changedEvt();
    }


    // A sprayer is kind of like a thermocouple: it can be inserted anywhere.
    public IDOF getDOF()
    {
        return IDOF.FREE;
    }


    protected void transform( Matrix4d xform )
    {
        // The location computes its own transformed result, and passing it through setLocation
        // fires the change event.
        setLocation( d_location.transform( xform ) );
    }


    protected void imprintGeom( Object from )
    {
        // Takes another sprayer's location; a from that is not an ASprayer throws
        // ClassCastException at the cast.
        setLocation( ((ASprayer)from).d_location );
    }


    protected Task taskSaveGeometry()
    {
        return new FreeLocSaveTask( this );
    }


    public SprayModel getSprayModel()
    {
        return d_sprayDescription;
    }


    public void setSprayModel( SprayModel desc )
    {
        d_sprayDescription = desc;
        changedEvt();
    }


    // IDirectDependent implementation

    @Override
    public void takeDepSnapshot( DepList deps )
    {
        // A null spray model adds no dependency link.
        if( d_sprayDescription != null )
            deps.add( DLink.STRONG, d_sprayDescription );
    }


    @Override
    public <T extends IPyroObject> void removeInvalidReplacements( T old, Set<T> objs )
    {
        // When the spray model is being replaced, only other spray models stay as candidates; for
        // any other old object the set is left as it is.
        if( old instanceof SprayModel )
            Util.removeAllNotOfType( objs, SprayModel.class );
    }


    @Override
    public Task taskReplaceDep( IPyroObject old, IPyroObject replacement )
    {
        // Only a reference to the current spray model is handled; any other object yields null.
        if( old == d_sprayDescription )
        {
            assert replacement != null;
            // The task writes the new model through setSprayModel, so the change event fires when
            // it runs.
            return new AReplaceRefTask<SprayModel>( old, replacement ) {
                @Override
                public void set( SprayModel obj )
                {
                    setSprayModel( obj );
                }
            };
        }
        else
            return null;
    }


    private static final IPrimProps s_primProps =
            new IPrimProps.Vertex( Color.BLUE, 10 );


    // The base geometry we use to draw the sprayer or nozzle. Not mutable.
    private static final IGeom s_baseGeom =
            new Point( new Point3d( 0, 0, 0 ) );


    @Override
    public DisplayGeom getDisplayGeom( IDisplayProps drawProps )
    {
        // drawProps is not consulted; the look comes only from the shared blue vertex style.
        return new DisplayGeom( getGeom(), s_primProps );
    }


    @Override
    public IGeom getGeom()
    {
        // Built on each call from the current location and the shared origin point.
        return new FreePointGeom( d_location, s_baseGeom );
    }


    @Override
    public void setGeom( IGeom geom, boolean optimizeGeom )
    {
        // Geometry is finalized first, then matched by type: a FreePointGeom supplies a whole
        // location, while a bare Point only replaces the position inside the current location
        // through setLoc. Any other geometry type changes nothing.
        geom = Geometry.finalize( geom, optimizeGeom );

        if( geom instanceof FreePointGeom )
            setLocation( ( (FreePointGeom)geom ).loc );
        else if( geom instanceof Point )
            setLocation( d_location.setLoc( ( (Point)geom ).loc ) );
    }



    private SprayModel d_sprayDescription;

    private FreePointLoc d_location; // (x,y,z) where sprayer is located
}
