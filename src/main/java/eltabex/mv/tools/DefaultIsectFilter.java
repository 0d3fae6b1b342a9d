/*
 * Pick filter with four public, replaceable predicates; each accept method delegates to its
 * predicate, and all of them start out accepting everything.
 */
package eltabex.mv.tools;

import java.util.EnumSet;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class DefaultIsectFilter implements IIsectFilter {

  public Predicate<Class> objType = Predicates.alwaysTrue();
  public Predicate<Object> obj = Predicates.alwaysTrue();
  public BiPredicate<Object, GeomType> geomType = (o,t) -> true;
  public Predicate<IsectInfo> isect = Predicates.alwaysTrue();

  @Override
  public boolean acceptPickObjType(Class type) {
    return objType.test(type);
  }

  @Override
  public boolean acceptPickObject(Object obj) {
    return this.obj.test(obj);
  }

  @Override
  public boolean acceptGeomType(Object source, GeomType type) {
    return geomType.test(source, type);
  }

  public boolean acceptIntersection(IsectInfo info) {
    return isect.test(info);
  }

  /**
   * The returned test ignores the source object and accepts only the listed types, so
   * acceptGeomTypes(FACE) rejects every other GeomType. The set is built once, when this method is
   * called.
   */
  public static BiPredicate<Object, GeomType> acceptGeomTypes(GeomType... types) {
    EnumSet<GeomType> typesSet = theUtil.toEnumSet(GeomType.class, types);
    return (o,t) -> typesSet.contains(t);
  }

}
