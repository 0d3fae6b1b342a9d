package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

/**
 * The description of what a surface does (burner, blower, layered solid ...). Descriptions are
 * immutable values that compare by content.
 */
public interface ISurfDesc extends Serializable {

   /**
    * Whether a surface of this kind calls for the mixture fraction combustion model.
    */
   public boolean invokesMixFrac();

}
