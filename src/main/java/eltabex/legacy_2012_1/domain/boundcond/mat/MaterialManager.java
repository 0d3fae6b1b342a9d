package eltabex.legacy_2012_1.domain.boundcond.mat;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

/**
 * Manages a collection of Material objects.
 */
public class MaterialManager extends Composite<Material>
{
   static final long serialVersionUID = 1L;

   /**
    * A manager named by the Intl text for "Materials".
    */
   public MaterialManager() {
      this( Intl.intl("Materials") );
   }

   public MaterialManager( String name ) {
      super( name, Material.class );
   }
}
