/*
 * Builds typed record filters for model checks. Each create overload takes the same operator,
 * record type, field name and condition, and differs only in the type of the comparison value.
 * Java overload resolution on that value's static type picks which ModelCheckFilter subclass is
 * returned. ModelCheckManager collects the results into the list it hands to RecordCheckDesc.
 */
package eltabex.domain.auditing;

import java.util.List;

import eltabex.io.fds.FDSArray;

import thunderheadeng.units.UnitDouble;

public class FilterFactory {

  /**
   * The value's static type, not its runtime type, selects the overload. A String literal lands
   * here, but an Object holding a String compiles against none of them. A bare null literal is
   * ambiguous across all seven overloads and needs a cast.
   */
  public static ModelCheckFilter<String> create(ModelCheck.Op op, 
                                                String record, 
                                                String field, 
                                                ModelCheck.Condition condition, 
                                                String value) {
    return new ModelCheckFilter.StringFilter(op, record, field, condition, value);
  }


  /**
   * The Integer filter also supports the four ordering conditions, with the record field on the
   * left. For example, GT with 5 matches a field holding 7.
   */
  public static ModelCheckFilter<Integer> create(ModelCheck.Op op,
                                                 String record,
                                                 String field,
                                                 ModelCheck.Condition condition,
                                                 Integer value) {
    return new ModelCheckFilter.IntegerFilter(op, record, field, condition, value);

  }

  /**
   * This overload needs a boxed Double. An int literal such as 3 picks the Integer overload
   * instead, and that filter then treats fields holding Doubles as non-matches.
   */
  public static ModelCheckFilter<Double> create(ModelCheck.Op op,
                                                String record,
                                                String field,
                                                ModelCheck.Condition condition,
                                                Double value) {
    return new ModelCheckFilter.DoubleFilter(op, record, field, condition, value);

  }
  
  public static ModelCheckFilter<UnitDouble> create(ModelCheck.Op op,
                                                    String record,
                                                    String field,
                                                    ModelCheck.Condition condition,
                                                    UnitDouble value) {
    return new ModelCheckFilter.UnitDoubleFilter(op, record, field, condition, value);

  }
  
  /**
   * Takes a raw List, so element types are never checked. Matching goes through List.equals, which
   * needs the same elements in the same order.
   */
  public static ModelCheckFilter<List> create(ModelCheck.Op op,
                                              String record,
                                              String field,
                                              ModelCheck.Condition condition,
                                              List value) {
   return new ModelCheckFilter.ListFilter(op, record, field, condition, value);
  }


  public static ModelCheckFilter<FDSArray> create(ModelCheck.Op op,
                                                  String record, 
                                                  String field,
                                                  ModelCheck.Condition condition, 
                                                  FDSArray value) {
    return new ModelCheckFilter.ArrayFilter(op, 
                                            record, 
                                            field, 
                                            condition, 
                                            value);
  }


  public static ModelCheckFilter<Boolean> create(ModelCheck.Op op,
                                                 String record, 
                                                 String field,
                                                 ModelCheck.Condition condition, 
                                                 Boolean value) {
    return new ModelCheckFilter.BooleanFilter(op, 
                                              record, 
                                              field, 
                                              condition, 
                                              value);
  }

}
