/*
 * Keeps the model's Surface objects in a Composite and seeds it with the predefined surfaces, each
 * with a fixed colour and a static description. It also holds a DefaultSurface apart from the
 * collection. That object is moved into the manager's domain whenever addToDomain or setDomain
 * runs, and refreshDefaultSurface can recreate it when it is missing. On deserialisation from
 * streams older than version 140, the PERIODIC_FLOW_ONLY surface is added.
 */
package eltabex.domain.boundcond.surf;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.io.EltaBexObjectInputStream;

/**
 * Manages a collection of Surface objects.
 * 
 */
public class SurfaceManager extends Composite<Surface>
{
   static final long serialVersionUID = 1;

   //
   //  instance data

   private DefaultSurface d_defaultSurfaceObj;

   //
   //  construction & initialization

   public SurfaceManager() {

      this( Intl.intl("Surfaces") );
   }

   public SurfaceManager( String name) {

      super( name, Surface.class );
   }

   /**
    * Adds seven predefined surfaces, each with no appearance and its own static description. It
    * then creates a fresh DefaultSurface, replacing any existing one.
    */
   public void addPredefined() {
      addDefault( new Surface( PredefSurf.INERT.name,
                               new Color( 255, 204, 102 ),
                               null,
                               new SurfDescStatic.Inert() ) );

      addDefault( new Surface( PredefSurf.ADIABATIC.name,
                               new Color( 0.8f, 0.8f, 0.8f ),
                               null,
                               new SurfDescStatic.Adiabatic() ) );

      addDefault( new Surface( PredefSurf.OPEN.name,
                               new Color( 0.0f, 1.0f, 1.0f ),
                               null,
                               new SurfDescStatic.Open() ) );

      addDefault( new Surface( PredefSurf.MIRROR.name,
                               new Color( 0.0f, 1.0f, 1.0f ),
                               null,
                               new SurfDescStatic.Mirror() ) );

      addDefault( new Surface( PredefSurf.HVAC.name,
                               new Color( 0.75f, 0.58f, 0.89f ),
                               null,
                               new SurfDescStatic.Hvac() ) );

      addDefault( new Surface( PredefSurf.PERIODIC.name,
                               new Color( 0, 255, 105 ),
                               null,
                               new SurfDescStatic.Periodic() ) );

      addDefault( new Surface( PredefSurf.PERIODIC_FLOW_ONLY.name,
                               new Color( 0, 200, 200 ),
                               null,
                               new SurfDescStatic.PeriodicFlowOnly() ) );

      // The default surface is held only in this field and is never added to the collection.
      d_defaultSurfaceObj = new DefaultSurface( new SurfDescStatic.Default() );
   }

   @Override
   protected void addToDomain( PyroMod domain,
                               IPyroObject parent ) {
      super.addToDomain( domain, parent );

      // The field is null until addPredefined or refreshDefaultSurface sets it or a stream
      // restores it, so both domain hooks check first.
      if( d_defaultSurfaceObj != null )
         d_defaultSurfaceObj.setDomain( domain, this );
   }

   @Override
   public void setDomain( PyroMod domain,
                          IPyroObject parent ) {
      super.setDomain( domain, parent );

      if( d_defaultSurfaceObj != null )
         d_defaultSurfaceObj.setDomain( domain, this );
   }

   //
   //  public methods

   public DefaultSurface getDefaultSurfaceObj() {
      return d_defaultSurfaceObj;
   }

   /**
    * Non-Surface entries are dropped, so the new set holds only surfaces that pass isValidDefault;
    * the input set is not changed.
    */
   public Set<IPyroObject> getDefaultSurfaceOptions( Set<IPyroObject> options ) {
      return options.stream()
                    .filter( Surface.class::isInstance )
                    .map( t -> (Surface)t )
                    .filter( e -> e.isValidDefault() )
                    .collect( Collectors.toSet() );
   }

   public boolean refreshDefaultSurface( PyroMod domain ) {

      // Creates the default surface only when three things hold: the domain is the one this
      // manager belongs to, that domain uses this manager, and no default exists yet. A true
      // result reports that one was made.
      if(     domain == getDomain() &&
              domain.getSurfaceMgr() == this &&
              d_defaultSurfaceObj == null )
      {
         d_defaultSurfaceObj = new DefaultSurface( new SurfDescStatic.Default() );

         return true;
      }

      return false;
   }

   public Surface get( PredefSurf pSurf ) {
      return get( pSurf.name );
   }

   private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {

      in.defaultReadObject();

      // models saved before version 140 need the periodic flow only surface added

      if(    in instanceof EltaBexObjectInputStream
          && ((EltaBexObjectInputStream)in).getVersion() < 140 )
      {
         addDefault( new Surface( PredefSurf.PERIODIC_FLOW_ONLY.name,
                     new Color( 0, 200, 200 ),
                     null,
                     new SurfDescStatic.PeriodicFlowOnly() ) );
      }
   }
}
