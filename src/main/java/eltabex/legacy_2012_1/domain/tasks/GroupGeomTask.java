/*
 * Merges several selected model objects into one and swaps that object in for the originals, as
 * one composite task. For GENERIC the constructor groups GenericGeomSrc geometries and adds up
 * their display properties. Otherwise it joins the FDSObjects' per-primitive colors and surfaces
 * and builds an obstruction or a hole. getInsertInfo finds the slot where the earliest selected
 * object sits under the selection's common parent. The queued SelectTask built on the result holds
 * a delete of all originals followed by an insert of the result at that slot.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import eltabex.Intl;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Hierarchy;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.surf.PredefSurf;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.FDSObject;
import eltabex.legacy_2012_1.domain.geom.GenericGeomSrc;
import eltabex.legacy_2012_1.domain.geom.Hole;
import eltabex.legacy_2012_1.domain.geom.IHole;
import eltabex.legacy_2012_1.domain.geom.IModelObj;
import eltabex.legacy_2012_1.domain.geom.IObstruction;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomUtil;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPropsSrc;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.PropsBuilder;
import eltabex.legacy_2012_1.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2012_1.thunderheadeng.util.FilteredCollection;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.util.Util;

public class GroupGeomTask extends CompositeTask<PyroMod> {
  /**
   * GENERIC picks the GenericGeomSrc merge; HOLE and OBSTRUCTION pick the type the merged
   * FDSObject becomes.
   */
  public static enum ConvertType {
    HOLE,
    OBSTRUCTION,
    GENERIC
  }

  public GroupGeomTask(final PyroMod mediator,
          final Collection<? extends IModelObj> objs, ConvertType convertType) {
    super(mediator);

    // Only objects of the chosen family go into the merged result, but every object in objs is
    // still deleted at 58.
    IModelObj result;
    if (convertType == ConvertType.GENERIC) {
      result = merge(Util.filter(objs, GenericGeomSrc.class));
    } else {
      result = merge(Util.filter(objs, FDSObject.class), convertType);
    }

    // The slot is worked out now, at construction, against the parent's member list as it is
    // before the delete subtask runs.
    Pair<ModelComposite, Integer> insert = getInsertInfo(objs);
    SelectTask task = new SelectTask(mediator, result);
    task.addTask(Tasks.delete(objs));
    task.addTask(new InsertTask<IModelObj>(insert.v1, insert.v2, result));
    addTask(task);
  }

  /**
   * Walks each object up to the common parent, so an object nested in a subgroup counts at its
   * subgroup's index. Example: members [A, B, G] with B and a child of G selected gives indices 1
   * and 2, and the result is 1. The start value is members.size(), so an empty objs gives the
   * append position.
   */
  private static Pair<ModelComposite, Integer> getInsertInfo(
          final Collection<? extends IModelObj> objs) {
    final IPyroObject parent = Hierarchy.getCommonParent(objs);
    assert(parent instanceof ModelComposite);
    ModelComposite cparent = (ModelComposite) parent;

    // Keyed by identity, so members are matched by reference and not by equals.
    final Map<IPyroObject, Integer> ixMap = new IdentityHashMap<IPyroObject, Integer>();
    int ix = 0;
    for (IPyroObject member : cparent.getMembers()) {
      ixMap.put(member, ix++);
    }

    int index = cparent.getMembers().size();
    for (IPyroObject obj : objs) {
      IPyroObject oparent = obj.getParent();
      while (oparent != null && oparent != cparent) {
        obj = oparent;
        oparent = obj.getParent();
      }
      assert(oparent == cparent);
      assert(ixMap.containsKey(obj));
      int oix = ixMap.get(obj);
      index = oix < index ? oix : index;
    }
    return new Pair<ModelComposite, Integer>(cparent, index);
  }

  private PyroMod getDomain() {
    return getDomains().iterator().next();
  }

  /**
   * Name and texture coordinate generator come from the first object, so objs must not be empty or
   * iterator().next() throws NoSuchElementException. Each object's props are added with that
   * object's primitive count, in the same order as its geometry in the group.
   */
  private GenericGeomSrc merge(Collection<? extends GenericGeomSrc> objs) {
    PropsBuilder props = new PropsBuilder();
    List<IGeom> geoms = new ArrayList<IGeom>();
    for (GenericGeomSrc obj : objs) {
      IGeom geom = obj.getGeom();
      IPropsSrc objProps = obj.getDisplayProps();
      props.add(objProps, geom.getNumPrims(7), true);
      geoms.add(geom);
    }
    return new GenericGeomSrc(objs.iterator().next().getName(), 
            GeomUtil.group(geoms), objs.iterator().next().getTexCoordGen(),
            props.finalizeProps());
  }

  /**
   * Builds flat color and surface arrays in the same object order as the grouped geometries.
   * Colors are expanded to getNumPrims(7) entries and surfaces to getNumPrims(1).
   */
  private FDSObject merge(Collection<? extends FDSObject> objs,
          ConvertType convertType) {
    Surface inert = getDomain().getSurfaceMgr().get(PredefSurf.INERT.name());
    List<Surface> surfs = new ArrayList<Surface>(objs.size());
    List<Color> colors = new ArrayList<Color>(objs.size());
    List<IGeom> geoms = new ArrayList<IGeom>(objs.size());
    for (FDSObject obj : objs) {
      Color[] subColors = flatten(Color.class, obj.getColors(),
              obj.getGeom().getNumPrims(7));
      Surface[] subSurfs;
      // Non-obstructions such as holes carry no surfaces, so each of their primitives gets the
      // predefined inert surface.
      if (obj instanceof IObstruction) {
        subSurfs = flatten(Surface.class,
                ((IObstruction) obj).getSurfaces(),
                obj.getGeom().getNumPrims(1));
      } else {
        subSurfs = new Surface[obj.getGeom().getNumPrims(1)];
        for (int m = 0; m < subSurfs.length; ++m) {
          subSurfs[m] = inert;
        }
      }

      surfs.addAll(Arrays.asList(subSurfs));
      colors.addAll(Arrays.asList(subColors));
      geoms.add(obj.getGeom());
    }
    Color[] colorsArr = colors.toArray(new Color[colors.size()]);
    Surface[] surfsArr = surfs.toArray(new Surface[surfs.size()]);
    // When all entries are equal the array shrinks to one element, the same shorthand that flatten
    // expands. Example: two objects all red give [red].
    if (eltabex.legacy_2012_1.domain.GeomUtil.isUniform(colorsArr)) {
      colorsArr = new Color[] { colorsArr[0] };
    }
    if (eltabex.legacy_2012_1.domain.GeomUtil.isUniform(surfsArr)) {
      surfsArr = new Surface[] { surfsArr[0] };
    }
    IGeom newGeom = new GeomGroup(geoms);
    // Any type other than OBSTRUCTION yields a hole, and the surfaces built above are dropped.
    return (convertType == ConvertType.OBSTRUCTION)
            ? convertToObst(objs, newGeom, colorsArr, surfsArr)
            : convertToHole(objs, newGeom, colorsArr);
  }

  @SneakyThrows
  private static IObstruction convertToObst(
          Collection<? extends FDSObject> objs, IGeom geom, Color[] colors,
          Surface[] surfs) {
    final Collection<IObstruction> obsts =
            new FilteredCollection<IObstruction>(objs, IObstruction.class);
    IObstruction result;
    if (!obsts.isEmpty()) {
      IObstruction baseObst = obsts.iterator().next();
      result = (IObstruction) baseObst.clone();
      result.setGeom(geom, true);
      result.setSurfaces(surfs);
    } else {
      result = new Obstruction(Intl.intl("Obstruction"), geom, surfs);
    }
    result.setColors(colors);
    return result;
  }

  /**
   * Like convertToObst: clones the first hole found among the inputs, or makes a new one with the
   * localized "Hole" name.
   */
  @SneakyThrows
  private static IHole convertToHole(Collection<? extends FDSObject> objs,
          IGeom geom, Color[] colors) {
    final Collection<IHole> holes =
            new FilteredCollection<IHole>(objs, IHole.class);
    IHole result;
    if (!holes.isEmpty()) {
      IHole baseHole = holes.iterator().next();
      result = (IHole) baseHole.clone();
      result.setGeom(geom, true);
    } else {
      result = new Hole(Intl.intl("Hole"), geom);
    }
    result.setColors(colors);
    return result;
  }

  /**
   * A one-element array means the same value on every primitive, and it is expanded to count
   * copies. Example: [red] with count 3 gives [red, red, red]. Otherwise the length must equal
   * count, checked only when assertions are on, and baseArr is returned as it is.
   * Array.newInstance is used because a generic array cannot be created with new.
   */
  @SuppressWarnings("unchecked")
  private static <T> T[] flatten(Class<T> clazz, T[] baseArr, int count) {
    if (baseArr.length == 1 && count != 1) {
      T[] newArr = (T[]) Array.newInstance(clazz, count);
      for (int m = 0; m < count; ++m) {
        newArr[m] = baseArr[0];
      }
      return newArr;
    }
    assert(baseArr.length == count);
    return baseArr;
  }
}
