/*
 * Builds the model view's clipping region as a convex hull of planes: two z planes around the
 * active floor, the active view's clip planes, and, when enabled, up to six section box faces in
 * total. Alongside the planes it builds face props kept index-aligned with them. Hull and props
 * are cached lazily and invalidated by processEvents, forceSceneClippingUpdate or a DisplayFilter
 * notification. updateSceneClipping pushes a changed hull into the main and patch scenes as a cull
 * box, then notifies the draw props and display manager. The floor bounds have their own cache,
 * cleared only on a floor change or a forced update.
 */
package eltabex.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.view.ClipPlane;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMgr;
import eltabex.geom.Geometry;
import eltabex.mv.ModelView;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IProxyGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;

public class ClippingManager implements Observer {
   private final PyroMod d_mod;
   private final ModelView d_mv;
   
   /**
    * Type key used with DisplayFilter to switch section box clipping on and
    * off.
    */
   public static final class EnableClipping {}
   
   /**
    * Two entries {bottom, top}, computed lazily by calculateFloorClipping; both are null when
    * there is no active floor.
    */
   private UnitDouble[] d_floorClipping = null;
   /**
    * Null means stale; updateCache recomputes this and d_cachedClipProps together so the planes
    * and their props stay paired.
    */
   private ConvexHull d_cachedHull = null;
   private IPropsSrc d_cachedClipProps = null;
   
   /**
    * Hull and props last applied to the scenes; updateSceneClipping compares new results against
    * these to skip redundant scene updates.
    */
   private ConvexHull d_currHull = new ConvexHull(new Plane3d[0]);
   private IPropsSrc d_currClipProps = DisplayGeom.EMPTY.props;

   public ClippingManager(
      PyroMod mod, ModelView mv, DisplayFilter dispFilter
   ) {
      d_mod = mod;
      d_mv = mv;
      // Registering here makes toggling EnableClipping in the filter reach update().
      dispFilter.addObserver(this);
   }
  
   @Override public void update(Observable o, Object arg) {
      // Only notifications whose argument is the EnableClipping class are handled; other filter
      // changes leave clipping alone.
      if (arg == EnableClipping.class) {
         System.out.println("updating filter");
         // Clearing the hull alone is enough, because updateCache recomputes both values when
         // either is null.
         d_cachedHull = null;
         updateSceneClipping();
      } 
   }

   public IPropsSrc getClipProps() { 
      updateCache();
      return d_cachedClipProps;
   }

   public ConvexHull getClipRegion() { 
      updateCache();
      return d_cachedHull;
   }
   
   private void updateCache() {
      if (d_cachedHull == null || d_cachedClipProps == null) {
         // Section box planes are used unless the display filter reports that it filters all of
         // EnableClipping.
         boolean sections = 
            !d_mv.getDisplayManager().d_dispFilter.isFilteringAllOf(
               EnableClipping.class
            );
         Pair<ConvexHull, IPropsSrc> result = calcClipRegion(sections);
         d_cachedHull = result.v1;
         d_cachedClipProps = result.v2;
      }
   }
   
   /**
    * Planes and props are added in the same order: floor planes, view planes, then section box
    * faces, so props index m describes plane m. The limit of 6 counts every plane already
    * collected, so with 2 floor planes and 1 view plane only 3 box faces fit.
    */
   private Pair<ConvexHull, IPropsSrc> calcClipRegion(boolean sectionEnabled) {
      PropsBuilder pbuilder = new PropsBuilder();
      
      List<Plane3d> planes = new ArrayList<>();
      getFloorClipPlanes(planes, pbuilder);
      getViewClipPlanes(planes, pbuilder);
      if (sectionEnabled) {
         getSectionBoxClipPlanes(planes, pbuilder, 6);
      }
      
      ConvexHull result = new ConvexHull(planes);
      
      // Plane count before optimize, used below to detect whether optimizing removed planes.
      int nfaces = result.getPlanes().length;
      result = result.optimize();
      IPropsSrc psrc = pbuilder.finalizeProps();
      if (result.getPlanes().length != nfaces) {
         // optimizing dropped planes, so the per-plane props no longer line
         // up; fall back to a single uniform prop
         if (result.getPlanes().length > 0) {
            // Every remaining plane takes the first plane's props, e.g. the floor clip color when
            // floor planes are present.
            psrc = new UniformProps(psrc.get(0));
         } else {
            psrc = DisplayGeom.EMPTY.props;
         }
      }
      
      return new Pair<>(result, psrc);
   }

   private static double getFloorTolerance() {
      // small offset applied to the top and bottom floor planes
      return 0.0001;
   }

   /**
    * Adds the floor's top and bottom planes, each shifted by the small tolerance, and one face
    * prop counted twice so both planes share the floor clip color.
    */
   private void getFloorClipPlanes(List<Plane3d> planes, PropsBuilder pbuilder) {
      UnitDouble[] clipping = getFloorClipping();
      // With no active floor both bounds are null, so no floor planes are added.
      if (clipping[0] == null && clipping[1] == null) {
         return;
      }
      double tol = getFloorTolerance();
      Color clipColor = Floor.DEFAULT_COLOR;
      Floor floor = d_mv.getActiveFloor();
      if (floor != null) {
         clipColor = floor.getClipColor();
      }
      
      // bound the active floor in z
      planes.add(new Plane3d(0, 0, 1, -clipping[1].getValue(Geometry.LU) + tol));
      planes.add(new Plane3d(0, 0, -1, clipping[0].getValue(Geometry.LU) - tol));
      pbuilder.add(new IPrimProps.Face(clipColor, null, 0), 2);

   }

   private UnitDouble[] getFloorClipping() {
      // Reused until markDirty is called with its floorClipping flag, which only a floor change or
      // forceSceneClippingUpdate does.
      if (d_floorClipping == null) {
         d_floorClipping = calculateFloorClipping();
      }
      return d_floorClipping;
   }

   private UnitDouble[] calculateFloorClipping() {
      Collection<Floor> floors = d_mod.getFloorManager().flatten();

      Floor floor = d_mv.getActiveFloor();
      if (floor == null) {
         return new UnitDouble[] { null, null };
      }
      
      List<Floor> sortedFloors = 
         Util.sort(floors, new Floor.CompareLevel());
      // indexOf gives -1 for a floor missing from the list; like index 0 (the lowest floor) it
      // leaves prevFloor null.
      int ix = sortedFloors.indexOf(floor);
      Floor prevFloor = (ix > 0) ? sortedFloors.get(ix - 1) : null;
      
      UnitDouble bottom = null;
      // The view vector must equal straight down exactly after normalizing; any tilt, a
      // perspective camera or a lowest floor falls back to the slab bottom.
      if (
         prevFloor != null &&
         d_mv.getMainView().getCamera() instanceof OrthoCamera &&
         Util3D.normalize(
            d_mv.getMainView().getCamera().getViewVector()
         ).equals(GeomConstants.VEC3D_ZNEG)
      ) {
         // looking straight down with an ortho camera: extend the bottom
         // down to the previous floor's elevation
         bottom = prevFloor.getElevation();
      } else {
         bottom = floor.getSlabBottom();
      }
      
      // The top is always the active floor's ceiling location, whichever bottom was chosen.
      UnitDouble top = floor.getCeilingLoc();
      
      return new UnitDouble[] { bottom, top };
   }
   
   private void getViewClipPlanes(List<Plane3d> planes, PropsBuilder pbuilder) {
      View aview = d_mod.getViews().getActiveView();
      if (aview == null) {
         return;
      }
      
      // One orange face prop is added per view clip plane, keeping props aligned with planes.
      IPrimProps fprops = new IPrimProps.Face(Color.ORANGE, null, 0);
      for (ClipPlane cp : aview.getClipPlanes()) {
         planes.add(cp.getPlane().get());
         pbuilder.add(fprops);
      }
   }

   /**
    * Adds section box face planes without letting the total plane count exceed maxCount, choosing
    * which faces to keep by the box's geometry type.
    */
   private void getSectionBoxClipPlanes(
      List<Plane3d> planes, PropsBuilder pbuilder, int maxCount
   ) {
      View aview = d_mod.getViews().getActiveView();
      if (aview == null) {
         return;
      }
      
      SectionBox sbox = aview.get(View.PROP_SECTION_BOX);
      if (sbox == null) {
         return;
      }
   
      IGeomNode boxGeom = sbox.getGeom();
      
      List<IPolygon> faces = GeomUtil.explode(
         boxGeom.flatten().getLocalGeom(), IPolygon.class
      );

      IPrimProps fprops = new IPrimProps.Face(sbox.getColor(), null, 0);
      
      Consumer<IPolygon> addPlane = p -> {
         planes.add(p.getPlane(true));
         pbuilder.add(fprops);
      };
      
      // When every face fits, all are added in exploded order and no choice is needed.
      if ((faces.size() + planes.size()) <= maxCount) {
         faces.stream().forEach(addPlane);
         return;
      }
      
      // Axis-aligned box: faces are taken in preferredFaces order, mapped through the box's
      // name-to-index table, until the limit is reached.
      AABoxGeom aageom = findGeomType(boxGeom, AABoxGeom.class);
      if (aageom != null) {
         int[] preferredFaces = new int[] { 0, 1, 2, 3, 4, 5 };
         int[] nameIxMap = aageom.getNameToIndexFaceOrder();
         
         for (int m = 0; m < preferredFaces.length && planes.size() < maxCount; ++m) {
            IPolygon poly = faces.get(nameIxMap[preferredFaces[m]]);
            addPlane.accept(poly);
         }
         
         return;
      } 

      // Extruded polygon: faces from index 2 on are added first, and faces 0 and 1 last, only if
      // room remains.
      ExtrudedPoly epoly = findGeomType(boxGeom, ExtrudedPoly.class);
      if (epoly != null) {
         for (int m = 0; m < (faces.size() - 2) && planes.size() < maxCount; ++m) {
            addPlane.accept(faces.get(m + 2));
         }
         for (int m = 0; m < 2 && planes.size() < maxCount; ++m) {
            addPlane.accept(faces.get(m));
         }
         
         return;
      } 
      
      // default (limits to maxCount)
      int toAdd = maxCount - planes.size();
      for (int m = 0; m < toAdd; ++m) {
         addPlane.accept(faces.get(m));
      }
   }
   
   /**
    * Depth-first search: the node's own local geometry is checked before its children, in order;
    * the first match wins, else null.
    */
   private static <T extends IGeom> T findGeomType(
      IGeomNode node, Class<T> type
   ) {
      T result = findGeomType(node.getLocalGeom(), type);
      if (result != null) {
         return result;
      }
      for (IGeomNode child : node.getChildren()) {
         result = findGeomType(child, type);
         if (result != null) {
            return result;
         }
      }
      
      return null;
   }

   private static <T extends IGeom> T findGeomType(
      IGeom geom, Class<T> type
   ) {
      // Proxies are unwrapped down to their base so a wrapped box or extrusion is still
      // recognized.
      while (geom instanceof IProxyGeom) {
         geom = ((IProxyGeom)geom).getBase();
      }
      
      return type.isInstance(geom) ? type.cast(geom) : null;
   }
   
   /**
    * Each flag clears one cache; a cleared cache is rebuilt on next use.
    */
   private void markDirty(boolean hull, boolean props, boolean floorClipping) {
      if (hull) { d_cachedHull = null; }
      if (props) { d_cachedClipProps = null; }
      if (floorClipping) { d_floorClipping = null; }
   }
   
   /**
    * A floor change clears all three caches; since a floor change also makes getUpdateClipping
    * true, the scenes are then updated and repainted.
    */
   public void processEvents(Events events) {
      if (getFloorChanged(events)) {
         markDirty(true, true, true);
      }
      if (getUpdateClipping(events)) {
         markDirty(true, true, false);
         updateSceneClipping();
         d_mv.getRenderComp().repaint();
      }
   }

   private boolean getFloorChanged(Events events) {
      // False when there is no active floor, so floor events are ignored then.
      return d_mv.getActiveFloor() != null &&
         events.getEvents(Floor.class).isChanged(d_mv.getActiveFloor());
   }
   
   /**
    * Selection and visibility events are excluded so they do not count as clipping changes.
    */
   private static final Predicate<Object> s_changeFilter = 
      Filters.reject(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED);

   /**
    * True for a floor change, a switch of active view, or a non-excluded change to the active view
    * itself, to one of its clip planes or to one of its section boxes. Children are matched by
    * parent identity.
    */
   private boolean getUpdateClipping(Events events) {
      if (getFloorChanged(events)) {
         return true;
      }
      
      IEventRecord<ViewMgr> mgrevt = events.getEvents(ViewMgr.class);
      if (mgrevt.containsChange(ViewMgr.EVT_ACTIVE_VIEW)) {
         return true;
      }
         
      View aview = d_mod.getViews().getActiveView();
      if (aview == null) {
         return false;
      }
      
      IEventRecord<View> viewevt = events.getEvents(View.class);
      if (viewevt.getChangedObjs(s_changeFilter).contains(aview)) {
         return true;
      }
      
      IEventRecord<ClipPlane> clipevt = events.getEvents(ClipPlane.class);
      for (ClipPlane eplane : clipevt.getChangedObjs(s_changeFilter)) {
         if (eplane.getParent() == aview) {
            return true;
         }
      }
      
      IEventRecord<SectionBox> sbevt = events.getEvents(SectionBox.class);
      for (SectionBox sbox : sbevt.getChangedObjs(s_changeFilter)) {
         if (sbox.getParent() == aview) {
            return true;
         }
      }
      
      return false;
   }
   
   /**
    * Unlike processEvents, this also rebuilds the floor bounds but does not repaint.
    */
   public void forceSceneClippingUpdate() {
      markDirty(true, true, true);
      updateSceneClipping();
   }
   
   /**
    * Compares the first count props pairwise with equals.
    */
   private static boolean equal(IPropsSrc s1, IPropsSrc s2, int count) {
      for (int m = 0; m < count; ++m) {
         if (!s1.get(m).equals(s2.get(m))) {
            return false;
         }
      }
      return true;
   }
   
   private void updateSceneClipping() {
      updateCache();
      ConvexHull ch = getClipRegion();
      IPropsSrc props = getClipProps();
      
      // Props are compared only over the new hull's plane count, so scenes are touched only when
      // planes or their props differ.
      if (!ch.equals(d_currHull) || 
          !equal(props, d_currClipProps, ch.getPlanes().length)
      ) {
         d_currHull = ch;
         d_currClipProps = props;
         
         for (ModelScene scene : getClippingScenes()) {
            // Old cull boxes are removed from both scenes first so boxes do not pile up.
            scene.removeAllCullBoxes();
         }
         // A hull that accepts everything adds no cull box, leaving the scenes unclipped.
         if (!ch.acceptsAll()) {
            for (ModelScene scene : getClippingScenes()) {
               scene.addCullBox(ch);
            }
         }

         d_mv.getDrawProps().setClippingManager(this);
         d_mv.getDisplayManager().updateClipping(this);
      }
   }
   
   /**
    * Removes the cull boxes to measure the full scene bounds, then puts d_currHull back so the
    * current clipping stays in effect.
    */
   public AABox getUnclippedBounds() {
      BoundsCalculator bc = new BoundsCalculator();
      for (ModelScene scene : getClippingScenes()) {
         scene.removeAllCullBoxes();
         scene.getBounds(bc);
      }
      AABox bounds = bc.getBounds();
      
      // restore the cull boxes the same way updateSceneClipping sets them
      if (!d_currHull.acceptsAll()) {
         for (ModelScene scene : getClippingScenes()) {
            scene.addCullBox(d_currHull);
         }
      }
      
      return bounds;
   }
   
   /**
    * A new array on each call, holding the main and patch scenes.
    */
   public ModelScene[] getClippingScenes() {
      return new ModelScene[] {
         d_mv.getMainScene(),
         d_mv.getPatchScene()
      };
   }
   
   /**
    * A manager is listed once if the scene it gives for any render target is one of the clipping
    * scenes; the break stops further targets for that manager.
    */
   public List<IPyroDisplayMgr<?>> getClippedDisplayMgrs() {
      List<IPyroDisplayMgr<?>> result = new ArrayList<>();
      Set<ModelScene> clipScenes = Sets.fromArrayIHS(getClippingScenes());
      for (IPyroDisplayMgr<?> mgr : d_mv.getDisplayManager().getDispManagers()) {
         for (RenderTarget t : RenderTarget.values()) {
            Optional<ModelScene> scene = mgr.getScenes().apply(t);
            if (scene.filter(s -> clipScenes.contains(s)).isPresent()) {
               result.add(mgr);
               break;
            }
         }
      }
      
      return result;
   }
}
