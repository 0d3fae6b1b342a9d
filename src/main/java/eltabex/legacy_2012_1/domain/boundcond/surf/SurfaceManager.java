package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.awt.Color;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

/**
 * Manages a collection of Surface objects.
 */
public class SurfaceManager extends Composite<Surface>
{
   static final long serialVersionUID = 1L;

   public SurfaceManager() {
      // The default name is the Intl text for "Surfaces".
      this( Intl.intl("Surfaces") );
   }

   public SurfaceManager( String name ) {
      super( name, Surface.class );
   }

   /**
    * Adds each predefined surface unless a surface of that name exists.
    */
   public void addPredefined() {
      // The names come from PredefSurf, which is how a surface is recognised as predefined.
      addDefault( new Surface( PredefSurf.INERT.name(),
                               new Color( 255, 204, 102 ),
                               null,
                               new SurfDescStatic.Inert() ) );
      // OPEN and MIRROR share one colour, full green and blue.
      addDefault( new Surface( PredefSurf.OPEN.name(),
                               new Color( 0.0f, 1.0f, 1.0f ),
                               null,
                               new SurfDescStatic.Open() ) );
      addDefault( new Surface( PredefSurf.MIRROR.name(),
                               new Color( 0.0f, 1.0f, 1.0f ),
                               null,
                               new SurfDescStatic.Mirror() ) );
      // Float components run from 0 to 1, so 0.75f is about 191 of 255.
      addDefault( new Surface( PredefSurf.HVAC.name(),
                               new Color( 0.75f, 0.58f, 0.89f ),
                               null,
                               new SurfDescStatic.Hvac() ) );
   }
}
