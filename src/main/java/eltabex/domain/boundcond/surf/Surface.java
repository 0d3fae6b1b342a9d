/*
 * Models a named surface whose colour lives in a private default attribute set unless a Material
 * appearance overrides it for rendering. It also carries a surface description, a free-text FYI
 * note and custom FDS properties for the "SURF" record type. Every setter goes through changedEvt,
 * which drops the cached icon pair on an untyped, colour or appearance event; getIcons then
 * rebuilds that cache lazily. The appearance is the only dependency reported. Replacing it runs
 * setAppearance, and updating it marks the surface changed. A surface counts as predefined purely
 * by matching a PredefSurf name.
 */
package eltabex.domain.boundcond.surf;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Icon;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.GeomUtil;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.gui.PyroGuiUtil;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatUtil;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * The representation of a real-world surface in the EltaBex model.
 * This domain class specifies the various characteristics of a given
 * surface type in a fire model.
 *
 */
public class Surface extends NamedPyroObject implements IMaterial, IDirectDependent, ICustomFDSPropsContainer
{
   static final long serialVersionUID = 1;

   /**
    * Event tokens handed to changedEvt; EVT_COLOR and EVT_APPEARANCE also clear the cached icons,
    * while EVT_FYI leaves them.
    */
   public static final Object EVT_APPEARANCE = new Object();
   public static final Object EVT_COLOR = new Object();
   public static final Object EVT_FYI = new Object();

   //
   // static initialization

   static {
      // Runs once, when the class is first loaded, before any Surface exists.
      TVEntryPoint.registerReferencedUpdateTypes(Material.class);
   }

   //
   //  static methods

   public static ISurfDesc newBasicDesc() {
      return new SurfDescStatic.Inert();
   }

   /**
    * This is an instanceof test, so a subclass of SurfDescStatic.Inert also counts as basic.
    */
   public static boolean isBasicDesc( ISurfDesc surfDesc ) {
      return surfDesc instanceof SurfDescStatic.Inert;
   }

   //
   //  instance data

   private MatAttrs d_defAttrs;
   private Material d_appearance;
   /**
    * Because the cache is transient, it comes back null after deserialisation and getIcons
    * rebuilds it on first use.
    */
   @SkipDep private transient Icon[] d_icons = null; // do not save
   private ISurfDesc d_surfDesc = null;
   private String d_fyi;
   private CustomFDSProps d_customFDSProps;

   /**
    * Any non-predefined surface qualifies. Among predefined ones, only a surface equal to the
    * manager's INERT or ADIABATIC entry does, and equals compares content, not identity.
    */
   public boolean isValidDefault() {
      return !isPredefined() ||
             this.equals( getDomain().getSurfaceMgr().get( PredefSurf.INERT.name() ) ) ||
             this.equals( getDomain().getSurfaceMgr().get( PredefSurf.ADIABATIC.name() ) );
   }

   //
   //  construction & initialization

   /**
    * Constructs a surface of the specified name.  All other property values
    * are given default values.
    *
    * @param name The name of the surface or boundary condition to be defined.
    */
   public Surface( String name ) {

      // Uses the same colour the manager gives the predefined INERT surface, and no appearance.
      this( name,
            new Color( 255, 204, 102 ),
            null );
   }

   public Surface( String name,
                   Color color,
                   Material texInfo )
   {
      this( name, color, texInfo, newBasicDesc() );
   }

   public Surface( String name,
                   Color color,
                   Material texInfo,
                   ISurfDesc surfDesc )
   {
      super(name);

      // The attribute set must exist before setColor runs, because setColor derives the new set
      // from it.
      d_defAttrs = new MatAttrs();
      d_appearance = texInfo;
      d_surfDesc = surfDesc;
      d_fyi = "";
      d_customFDSProps = CustomFDSProps.EMPTY;

      // Comes last because it reads d_defAttrs and fires EVT_COLOR, which also clears any cached
      // icons.
      setColor(color);
   }

   private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
      in.defaultReadObject();

      // A stream with no value for this field leaves it null; EMPTY keeps equals and
      // getCustomFDSProps from dealing with null.
      if( d_customFDSProps == null )
         d_customFDSProps = CustomFDSProps.EMPTY;
   }

   @Override
   public Surface clone() {

      return (Surface)super.clone();
   }

   public void restoreFrom( Surface surf ) {

      // Copies this class's fields from surf, leaving inherited ones such as the name alone.
      // Starting from a fresh attribute set means only surf's colour carries over, and the only
      // event fired is the EVT_COLOR from setColor.
      d_defAttrs = new MatAttrs();
      d_appearance = surf.getAppearance();
      d_surfDesc = surf.getSurfDesc();
      d_fyi = surf.getFYI();
      d_customFDSProps = surf.getCustomFDSProps("");

      setColor(surf.getColor());
   }

   //
   //  public methods

   @Override
   public IMatAttrs getAttributes() {

      // An appearance, when set, replaces the colour-only defaults for rendering.
      if( d_appearance != null ) {
         return d_appearance.getAttributes();
      }
      else {
         return d_defAttrs;
      }
   }

   //
   //  IPyroObject implementation

   @Override
   public boolean equals( Object o ) {

      if( o == this )
         return true;

      if( !(o instanceof Surface) )
         return false;

      Surface s = (Surface)o;

      // Requires superclass equality and non-null attribute sets on both sides. The attributes
      // must be equal once this side's images are made hashable, the appearances must match, and
      // the descriptions and custom properties must be equal.
      return super.equals(o) &&
             d_defAttrs != null &&
             s.d_defAttrs != null &&
             MatUtil.makeImagesHashable(d_defAttrs).equals( s.d_defAttrs ) &&
             equal( d_appearance, s.d_appearance ) &&
             d_surfDesc.equals( s.d_surfDesc ) &&
             d_customFDSProps.equals( s.d_customFDSProps );
   }

   private static boolean equal( Material app1,
                                 Material app2 )
   {
      // A null appearance matches only another null; otherwise Material.pseudoEquals decides.
      return app1 == null
                ? app2 == null
                : app1.pseudoEquals( app2 );
   }

   @Override
   public void getCustomFDSTypes( Collection<String> recTypes ) {
      recTypes.add( "SURF" );
   }

   @Override  // ICustomFDSPropsContainer
   public CustomFDSProps getCustomFDSProps( String recType ) {
      return d_customFDSProps;
   }

   @Override
   public void setCustomFDSProps( String recType,
                                  CustomFDSProps customFDSProps ) {
      d_customFDSProps = customFDSProps;
      changedEvt();
   }

   public void setSurfDesc( ISurfDesc surfDesc ) {
      d_surfDesc = surfDesc;
      changedEvt();
   }

   public ISurfDesc getSurfDesc() {
      return d_surfDesc;
   }

   public Color getColor() {
      // Read from the default attributes even when an appearance overrides them in getAttributes.
      return d_defAttrs.getDiffuseColorWithOpacity();
   }

   public void setColor( Color col ) {
      d_defAttrs = d_defAttrs.applyColorToDiffuseAndOpacity(col);
      changedEvt( EVT_COLOR );
   }

   public Material getAppearance() {
      return d_appearance;
   }

   public void setAppearance( Material appearance ) {

      // Passing the same object again fires no event, so the icon cache survives.
      if( d_appearance == appearance )
         return;

      d_appearance = appearance;
      changedEvt( EVT_APPEARANCE );
   }

   public String getFYI() {
      return d_fyi;
   }

   public void setFYI( String fyi ) {
      d_fyi = fyi;
      changedEvt( EVT_FYI );
   }

   @Override
   public boolean changedEvt( Object... evtTypes ) {

      // No event types means a general change, which also invalidates the icons.
      if( evtTypes.length == 0 || theUtil.contains(EVT_COLOR, evtTypes) || theUtil.contains(EVT_APPEARANCE, evtTypes) )
         invalidateIcon();

      return super.changedEvt( evtTypes );
   }

   private synchronized void invalidateIcon() {
      d_icons = null;
   }

   /**
    * Synchronized with invalidateIcon so that clearing the cache cannot interleave with a rebuild.
    */
   public synchronized Icon[] getIcons( int iconWidth, int iconHeight, Consumer<Icon[]> whenNewEntriesAvailable ) {

      if( d_icons == null ) {
         Material ti = getAppearance();

         int colorOptions = 3;

         if( ti != null ) {
            // The completion callback clears the cache before passing the finished icons on, so
            // the next call asks again instead of returning the array stored here.
            d_icons = PyroGuiUtil.getIconsAsync(
               finishedIcons -> { invalidateIcon(); whenNewEntriesAvailable.accept(finishedIcons); },
               ti,
               iconWidth, iconHeight, colorOptions,
               new guiUtil.ImageFilter[] { guiUtil.ImageFilter.NORMAL, guiUtil.ImageFilter.DISABLED } );
         }
         else {
            Icon icon = new ColorIcon(getColor(), iconWidth, iconHeight, colorOptions);

            // The one colour icon fills both the normal and the disabled slot.
            d_icons = new Icon[] { icon, icon };
         }
      }

      return d_icons;
   }

   public boolean isPredefined() {
      // Matching is by name only, so any surface bearing a predefined name counts as predefined.
      for( PredefSurf psurf : PredefSurf.values() ) {
         if( isPredefined(psurf) )
            return true;
      }

      return false;
   }

   public boolean isPredefined( PredefSurf psurf ) {
      return theUtil.equal( getName(), psurf.name );
   }

   @Override
   public String toString() {
      return toString( getName() );
   }

   public String toString( String name ) {
      // For a surface named Wall with an empty FYI, this gives "Surface: Wall ()".
      return "Surface: " + name + " (" + d_fyi + ")";
   }

   //
   //  IDirectDependent

   @Override
   public void takeDepSnapshot( DepList deps ) {
      // Only the appearance is tracked, as a weak link.
      deps.add( DLink.WEAK, d_appearance );
   }

   @Override
   public <T extends IPyroObject> void
      removeInvalidReplacements( T oldRef, Set<T> replacements )
   {
      if( oldRef instanceof Material )
         Util.keepIfNullOr( replacements, Material.class );
   }

   @Override
   public Task taskReplaceDep( IPyroObject oldDep, IPyroObject newDep ) {

      // appearance

      if( oldDep == d_appearance ) {
         // Routing through setAppearance fires EVT_APPEARANCE and clears the icons, just as an
         // ordinary edit would.
         return new AReplaceRefTask<Material>( oldDep, newDep ) {
                           @Override
                           protected void set( Material dep ) {
                              setAppearance( dep );
                           }
                        };
      }

      return EmptyTask.INSTANCE;
   }

   @Override
   public Task taskUpdateDep( IPyroObject dep,
                              Collection<Object> updateTypes )
   {
      // Any update to the appearance marks this surface changed; updates to other objects need
      // nothing.
      if( dep == d_appearance )
         return GeomUtil.taskChanged( this );
      else
         return EmptyTask.INSTANCE;
   }
}
