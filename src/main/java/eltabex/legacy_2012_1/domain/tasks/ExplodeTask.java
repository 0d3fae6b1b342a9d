/*
 * Splits each selected model object whose geometry is an explodable group into one object per
 * sub-geometry. Colours, surfaces or display properties are handed out to the pieces by their
 * primitive counts. Each original is swapped for its single piece, or for a group named after it,
 * through one replace task. That task is wrapped in a SelectTask on the new objects.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.FDSObject;
import eltabex.legacy_2012_1.domain.geom.GenericGeomSrc;
import eltabex.legacy_2012_1.domain.geom.IHole;
import eltabex.legacy_2012_1.domain.geom.IModelObj;
import eltabex.legacy_2012_1.domain.geom.IObstruction;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.TransformedGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPropsSrc;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.PropsBuilder;
import eltabex.legacy_2012_1.thunderheadeng.util.CompositeTask;

public class ExplodeTask extends CompositeTask<PyroMod> {
   public ExplodeTask(PyroMod mediator, Collection<? extends IModelObj> objs) {
      super(mediator);

      // Obstructions also split their surface arrays across the pieces. Holes need no extra step,
      // so they use a decorator that does nothing.
      ObstDecorator obstDec = new ObstDecorator();
      EmptyDecorator holeDec = new EmptyDecorator<IHole>();

      List<IPyroObject> addObjs = new ArrayList<IPyroObject>();
      List<IPyroObject> delObjs = new ArrayList<IPyroObject>();
      for(IModelObj obj : objs) {
         List<IGeom> explodedGeom = explodeGeom(obj);
         // Objects whose geometry is not an explodable group are left out of the replace entirely.
         if (explodedGeom == null) continue;

         List<? extends IPyroObject> newObjs = Collections.emptyList();

              // The order of the checks decides the branch. An object that matches none of them
              // keeps the empty list.
              if(obj instanceof IObstruction) newObjs = explodeFDSObject((IObstruction)obj, explodedGeom, obstDec);
         else if(obj instanceof IHole)        newObjs = explodeFDSObject((IHole)      obj, explodedGeom, holeDec);
         else if(obj instanceof GenericGeomSrc) newObjs = explode(    (GenericGeomSrc)obj, explodedGeom);

         IPyroObject toAdd;
         // A single piece takes the original's place directly. Otherwise the pieces are wrapped in
         // a ModelComposite that carries the original's name.
         if (newObjs.size() == 1)
            toAdd = newObjs.get(0);
         else {
            ModelComposite group = new ModelComposite(obj.getName());
            group.addAll(newObjs);
            toAdd = group;
         }

         delObjs.add(obj);
         addObjs.add(toAdd);
      }

      // The replace task is nested in the SelectTask, so the new objects are selected along with
      // the swap. Nothing is queued when no object was exploded.
      if (!addObjs.isEmpty()) {
         SelectTask task = new SelectTask(mediator, addObjs);
         task.addTask(Tasks.replace(delObjs, addObjs, true));
         this.addTask(task);
      }
   }
   /**
    * The display properties are sliced along the pieces in order. For example, pieces with 4 and 6
    * primitives get property ranges [0,4) and [4,10) of the original.
    */
   private static List<GenericGeomSrc>explode(GenericGeomSrc obj, List<IGeom> explodedGeoms) {
      IPropsSrc masterProps = obj.getDisplayProps();

      List<GenericGeomSrc> result = new ArrayList<GenericGeomSrc>(explodedGeoms.size());
      int primOffset = 0;

      for (IGeom geom : explodedGeoms) {
         // The same count both sizes this piece's slice and moves primOffset forward, so the
         // slices stay contiguous.
         int numPrims = geom.getNumPrims(7);
         PropsBuilder props = new PropsBuilder();
         props.add(masterProps.subset(primOffset, numPrims), numPrims, false);
         IPropsSrc newProps = props.finalizeProps();

         GenericGeomSrc newObj = (GenericGeomSrc) obj.clone();
         newObj.setGeom(geom, true);
         newObj.setDisplayProps(newProps);
         result.add(newObj);
         primOffset += numPrims;
      }

      return result;
   }
   private static interface Decorator <T extends FDSObject> { 
      void begin(T obj); 
      void decorateNext(T newObj);
   }
   private static class ObstDecorator implements Decorator<IObstruction> {
      /**
       * A cursor into the original's surface array is shared across decorateNext calls. begin must
       * run once per source object to reset it.
       */
      private Surface[] d_surfs; private int d_surfIx;
      public void begin(IObstruction obj) {
         d_surfs = obj.getSurfaces();
         d_surfIx = 0;
      }
      public void decorateNext(IObstruction newObj) {
         // The surfaces are taken in order by the primitive count of each new geometry, as the
         // colours are in explodeFDSObject.
         int numSurfs = newObj.getGeom().getNumPrims(1);
         Surface[] subSurfs = subArray(d_surfs, d_surfIx, numSurfs);
         d_surfIx += numSurfs;
         newObj.setSurfaces(subSurfs);
      }
   }
   private static class EmptyDecorator<T extends FDSObject> implements Decorator<T> {
      public void begin(T obj) {
      }
      public void decorateNext(T newObj) {
      }
   }
   /**
    * Each piece is a clone of the original with one sub-geometry and a matching slice of colours.
    * The decorator then adjusts it. begin runs before the loop so that the decorator's cursor
    * starts at zero.
    */
   private static <T extends FDSObject> List<T> explodeFDSObject(T obj, List<IGeom> explodedGeoms, Decorator<T> decorator) {
      Color[] colors = obj.getColors();
      int colorIx = 0;

      decorator.begin(obj);

      List<T> newObjs = new ArrayList<T>(explodedGeoms.size());

      for (IGeom geomObj : explodedGeoms) {
         int numColors = geomObj.getNumPrims(7);

         Color[] subColors = subArray(colors, colorIx, numColors);
         colorIx += numColors;

         T newObj = (T) obj.clone();
         newObj.setGeom(geomObj, true);
         newObj.setColors(subColors);
         decorator.decorateNext(newObj);
         newObjs.add(newObj);
      }

      return newObjs;
   }

   /**
    * An array of length 1 is shared unchanged by every piece. Otherwise Arrays.copyOfRange is
    * used: it pads with null past the end and throws if offset exceeds the length. For example,
    * length 10, offset 8 and count 4 give two values followed by two nulls.
    */
   private static <T> T[] subArray(T[] baseArray, int offset, int count) {
      if (baseArray.length == 1) // don't subset arrays with single element
         return baseArray;
      else
         return Arrays.copyOfRange(baseArray, offset, offset + count);
   }

   /**
    * Nested transforms are collapsed into one matrix first. The bare group is exploded, and each
    * piece gets the matrix back through transform with RETAINED. The method returns null when the
    * inner geometry is not an explodable GeomGroup.
    */
   private static List<IGeom> explodeGeom(IPyroGeomSrc obj) {
      IGeom geom = obj.getGeom();

      Matrix4d xform = null;
      if(geom instanceof TransformedGeom) {
         TransformedGeom tg = (TransformedGeom)geom;
         tg = TransformedGeom.collapse(tg);
         xform = tg.xform;
         geom = tg.geom;
      }

      if (geom instanceof GeomGroup && geom.canExplode()) {
         List<IGeom> resultGeom = new ArrayList<IGeom>();
         geom.explode(resultGeom);
         if(xform != null) {
            for(int m = 0; m < resultGeom.size(); m++) {
               IGeom xformed = resultGeom.get(m).transform(xform, IGeom.XformOp.RETAINED);
               resultGeom.set(m, xformed);
            }
         }
         return resultGeom;
      }
      return null;
   }
}
