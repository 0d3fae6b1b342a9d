package eltabex.domain.boundcond.mat;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * Manages a collection of Material objects.
 */
public class MaterialManager extends Composite<Material>
{
   static final long serialVersionUID = 1;

   public MaterialManager() {

      // Default name; it goes through Intl like other user text.
      this( Intl.intl("Materials") );
   }

   public MaterialManager( String name ) {

      super( name, Material.class );
   }
}
