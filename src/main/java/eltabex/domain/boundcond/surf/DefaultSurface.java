package eltabex.domain.boundcond.surf;

import java.util.Collection;
import java.util.Objects;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;

import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * As the name indicates, a DefaultSurface is simply a surface that points to another default
 * surface set in the SimParams misc object.
 *
 */
public class DefaultSurface extends Surface
{
   final static long serialVersionUID = 1;


   public DefaultSurface( SurfDescStatic desc )
   {
      // The fixed display name is the placeholder; the real surface it stands for is tracked
      // separately.
      super("<Default>");
      setSurfDesc( desc );
   }
   
   public String getDefaultSurfaceName()
   {
       // Returns an empty string until the domain has been attached and a default surface
       // resolved.
       return d_dependentSurface == null ? "" : d_dependentSurface.getName();
   }

   @Override
   public void setDomain( PyroMod domain, IPyroObject parent )
   {
      super.setDomain(domain, parent);
      // The target surface is resolved only once a domain is present; a null domain leaves the
      // previous target in place.
      if ( domain != null )
      {
         // find the dep on the default SURF
         final Surface defaultSurface = domain.getSimParams().getMisc().getSurfDefault();
         restoreFrom( defaultSurface );
         d_dependentSurface = defaultSurface;
         domain.getNames(this).registerName( getName());
      }
   }

   @Override
   public void restoreFrom( Surface surf )
   {
      super.restoreFrom(surf);
      // Restoring from a surface always makes it the new target, so the assignments after
      // restoreFrom calls repeat this.
      d_dependentSurface = surf;
   }

   @Override
   public boolean equals( Object obj )
   {
      // All default surfaces are equal to each other whatever surface they point to, because only
      // one default exists per model.
      return obj instanceof DefaultSurface;
   }

   @Override
   public boolean isPredefined()
   {
      for ( PredefSurf psurf : PredefSurf.values() )
      {
         if ( isPredefined(psurf) )
            return true;
      }
      return false;
   }

   @Override
   public boolean isPredefined( PredefSurf psurf )
   {
      return d_dependentSurface != null
             && theUtil.equal( d_dependentSurface.getName(), psurf.name );
   }

   @Override
   public String toString()
   {
      return null==d_dependentSurface ? "" : d_dependentSurface.toString();
   }


   @Override
   public void takeDepSnapshot( DepList deps )
   {
      // A weak link to the current default, so changes to it come back through taskUpdateDep.
      deps.add(DLink.WEAK, d_dependentSurface);
      super.takeDepSnapshot(deps);
   }

   @Override
   public Task taskUpdateDep( IPyroObject dep, Collection<Object> changes )
   {
      // A change to the misc parameters may switch which surface is the default, so the target is
      // re-resolved.
      if ( dep instanceof SimParams.Misc )
      {
         final SimParams.Misc misc = ( SimParams.Misc )dep;
         final Surface defaultSurface = misc.getSurfDefault();
         restoreFrom( defaultSurface );
         d_dependentSurface = defaultSurface;
         return GeomUtil.taskChanged( this );
      }

      // This change forwarding is needed in case the Surface changed are the default surface.
      if ( dep instanceof Surface )
      {
         // This copies from the changed surface but does not move the target; it relies on the
         // only linked surface being the default.
         restoreFrom( ( Surface )dep );
         return GeomUtil.taskChanged( this );
      }

      return super.taskUpdateDep(dep, changes);
   }


   /**
    * By definition, an ISurface is <i>exactly</i> a Default Surface,
    * if and only if it's class is an exact match.
    */
   public static boolean isDefaultSurface( Surface s )
   {
      // Uses an exact class match, so subclasses of DefaultSurface are not counted.
      return Objects.equals( s.getClass(), DefaultSurface.class );
   }


   private Surface d_dependentSurface;

}
