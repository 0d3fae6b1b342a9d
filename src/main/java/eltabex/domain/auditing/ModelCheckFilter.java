/*
 * Selects rendered FDS records whose type equals a record name and whose named field satisfies a
 * condition against a fixed value. filter narrows a collection in two passes: a type test, then
 * compare, which each typed subclass implements for its own value type. The stored Op is not read
 * here; RecordCheckDesc reads it to chain filters. Every subclass settles a null field value
 * through nullCheck. String, Boolean, List and FDSArray filters answer only EQ and NEQ, while
 * Integer, Double and UnitDouble filters also order values.
 */
package eltabex.domain.auditing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public abstract class ModelCheckFilter<T> implements Serializable {

  static final long serialVersionUID = 1;
  
  /**
   * Read only through getOp; filter itself ignores it.
   */
  private ModelCheck.Op d_op;
  private String d_record;
  private String d_field;
  private ModelCheck.Condition d_condition;
  /**
   * The configured value always sits on the right of a comparison, and the record's field value on
   * the left.
   */
  private T d_value;


  public ModelCheckFilter(ModelCheck.Op op,
                          String record, 
                          String field,
                          ModelCheck.Condition condition,
                          T value) {

    d_op = op;
    d_record = record;
    d_field = field;
    d_condition = condition;
    d_value = value;

  }


  /**
   * Returns a new ArrayList and leaves the input untouched. Records keep their input order, and an
   * empty input gives an empty list.
   */
  public Collection<FDSRenderRecord> filter(Collection<FDSRenderRecord> records) {

    return records.stream()
                  .filter(r -> r.getType().equals(d_record))
                  .filter(r -> {
                    try {
                      return compare(d_condition, (T) r.get(d_field), d_value);
                    } catch(ClassCastException e) {
                      return false;
                    }
                  })
                  .collect(Collectors.toCollection(ArrayList::new));

  }

  protected abstract boolean compare(ModelCheck.Condition condition, T obj1, Object obj2); //supplied by subclass

  /**
   * Settles a comparison when the record's field is null. EQ matches only a null configured value,
   * NEQ only a non-null one, and every ordering condition fails. So a null PBY field tested with
   * NEQ 0.25 m counts as a match.
   */
  protected boolean nullCheck(ModelCheck.Condition condition, Object obj2) {

    if(condition.equals(ModelCheck.Condition.EQ))
      return obj2 == null;
    else if(condition.equals(ModelCheck.Condition.NEQ))
      return obj2 != null;
    else
      return false;
  }

  public ModelCheck.Op getOp() {
    return d_op;
  }

  public String getRecord() {
    return d_record;
  }

  public String getField() {
    return d_field;
  }

  public ModelCheck.Condition getCondition() {
    return d_condition;
  }

  public Object getValue() {
    return d_value;
  }


  public static class StringFilter extends ModelCheckFilter<String> {

    public StringFilter(ModelCheck.Op op, String record, String field, ModelCheck.Condition condition, String value) {
      super(op, record, field, condition, value);

    }

    /**
     * Uses case-sensitive String.equals. LT, GT, LTE and GTE always return false, so string
     * filters cannot order values.
     */
    @Override
    protected boolean compare(ModelCheck.Condition condition, String p1, Object obj2){

      if(p1 == null) {
        return nullCheck(condition, obj2);
      }

      // The configured value is typed String, so this rejects only a null configured value once
      // the field is non-null, for EQ and NEQ alike. The other subclasses repeat this pattern.
      if(!(obj2 instanceof String))
        return false;
      
      String p2 = (String) obj2;

      if(condition.equals(ModelCheck.Condition.EQ))
        return p1.equals(p2);
      else if(condition.equals(ModelCheck.Condition.NEQ))
        return !p1.equals(p2);
      else
        return false;
    }

  }
  
  public static class BooleanFilter extends ModelCheckFilter<Boolean> {

    public BooleanFilter(ModelCheck.Op op, String record, String field, ModelCheck.Condition condition, Boolean value) {
      super(op, record, field, condition, value);

    }

    @Override
    protected boolean compare(ModelCheck.Condition condition, Boolean p1, Object obj2){

      if(p1 == null) {
        return nullCheck(condition, obj2);
      }

      if(!(obj2 instanceof Boolean))
        return false;
      
      Boolean p2 = (Boolean) obj2;

      // Compares values, so any Boolean instance matches.
      if(condition.equals(ModelCheck.Condition.EQ))
        return p1.equals(p2);
      else if(condition.equals(ModelCheck.Condition.NEQ))
        return !p1.equals(p2);
      else
        return false;
    }

  }

  public static class IntegerFilter extends ModelCheckFilter<Integer> {

    public IntegerFilter(ModelCheck.Op op, String record, String field, ModelCheck.Condition condition, Integer value) {
      super(op, record, field, condition, value);
    }

    /**
     * Unboxes for the ordering operators and uses equals for EQ and NEQ, so values compare by
     * value. For example, field 7 matches LTE 7 but not LT 7.
     */
    @Override
    protected boolean compare(ModelCheck.Condition condition, Integer p1, Object obj2) {

      if(p1 == null) {
        return nullCheck(condition, obj2);
      }
      
      if(!(obj2 instanceof Integer))
          return false;
        
      Integer  p2 = (Integer) obj2;

      if(condition.equals(ModelCheck.Condition.EQ))
        return p1.equals(p2);
      else if(condition.equals(ModelCheck.Condition.NEQ))
        return !p1.equals(p2);
      else if(condition.equals(ModelCheck.Condition.GT))
        return p1 > p2;
      else if(condition.equals(ModelCheck.Condition.LT))
        return p1 < p2;
      else if(condition.equals(ModelCheck.Condition.GTE))
        return p1 >= p2;
      else if(condition.equals(ModelCheck.Condition.LTE))
        return p1 <= p2;
      else
        return false;
    }

  }

  public static class DoubleFilter extends ModelCheckFilter<Double> {

    public DoubleFilter(ModelCheck.Op op, String record, String field, ModelCheck.Condition condition, Double value) {
      super(op, record, field, condition, value);
    }

    /**
     * Every condition is delegated to a theUtil helper with the same 0.001 third argument, so
     * changing that constant here changes all six conditions.
     */
    @Override
    protected boolean compare(ModelCheck.Condition condition, Double p1, Object obj2) {


      if(p1 == null) {
        return nullCheck(condition, obj2);
      }
      
      if(!(obj2 instanceof Double))
          return false;

      Double  p2 = (Double) obj2;

      if(condition.equals(ModelCheck.Condition.EQ))
        return theUtil.eq(p1, p2, 0.001);
      else if(condition.equals(ModelCheck.Condition.NEQ))
        return !theUtil.eq(p1, p2, 0.001);
      else if(condition.equals(ModelCheck.Condition.GT))
        return theUtil.gt(p1, p2, 0.001);
      else if(condition.equals(ModelCheck.Condition.LT))
        return theUtil.lt(p1, p2, 0.001);
      else if(condition.equals(ModelCheck.Condition.GTE))
        return theUtil.ge(p1, p2, 0.001);
      else if(condition.equals(ModelCheck.Condition.LTE))
        return theUtil.le(p1, p2, 0.001);
      else
        return false;
    }

  }
  
  public static class UnitDoubleFilter extends ModelCheckFilter<UnitDouble> {

    public UnitDoubleFilter(ModelCheck.Op op, String record, String field, ModelCheck.Condition condition, UnitDouble value) {
      super(op, record, field, condition, value);
    }

    @Override
    protected boolean compare(ModelCheck.Condition condition, UnitDouble p1, Object obj2) {


      if(p1 == null) {
        return nullCheck(condition, obj2);
      }
      
      if(!(obj2 instanceof UnitDouble))
          return false;

      UnitDouble  p2 = (UnitDouble) obj2;

      // Both sides are UnitDouble objects, and each condition calls UnitDouble's own method on the
      // field value with the same 0.001 argument as DoubleFilter.
      if(condition.equals(ModelCheck.Condition.EQ))
        return p1.eq(p2, 0.001);
      else if(condition.equals(ModelCheck.Condition.NEQ))
        return !p1.eq(p2, 0.001);
      else if(condition.equals(ModelCheck.Condition.GT))
        return p1.gt(p2, 0.001);
      else if(condition.equals(ModelCheck.Condition.LT))
        return p1.lt(p2, 0.001);
      else if(condition.equals(ModelCheck.Condition.GTE))
        return p1.ge(p2, 0.001);
      else if(condition.equals(ModelCheck.Condition.LTE))
        return p1.le(p2, 0.001);
      else
        return false;
    }

  }
  
  public static class ListFilter extends ModelCheckFilter<List> {

    public ListFilter(ModelCheck.Op op, String record, String field, ModelCheck.Condition condition, List value) {
      super(op, record, field, condition, value);
    }

    /**
     * Matches through List.equals, so EQ needs the same elements in the same order. Ordering
     * conditions never match.
     */
    @Override
    protected boolean compare(ModelCheck.Condition condition, List p1, Object obj2) {

     
      if(p1 == null) {
        return nullCheck(condition, obj2);
      }
      
      if(!(obj2 instanceof List))
          return false;

      List p2 = (List) obj2;

      if(condition.equals(ModelCheck.Condition.EQ))
        return p1.equals(p2);
      else if(condition.equals(ModelCheck.Condition.NEQ))
        return !p1.equals(p2);
      else
        return false;
    }

  }

  
  public static class ArrayFilter extends ModelCheckFilter<FDSArray> {

    public ArrayFilter(ModelCheck.Op op, String record, String field, ModelCheck.Condition condition, FDSArray value) {
      super(op, record, field, condition, value);
    }


    /**
     * EQ and NEQ rely on FDSArray.equals. Ordering conditions never match.
     */
    @Override
    protected boolean compare(ModelCheck.Condition condition, FDSArray p1, Object obj2) {

      if(p1 == null) {
        return nullCheck(condition, obj2);
      }
      
      if(!(obj2 instanceof FDSArray))
          return false;
      
      FDSArray p2 = (FDSArray) obj2;
      

      if(condition.equals(ModelCheck.Condition.EQ))
        return p1.equals(p2);
      else if(condition.equals(ModelCheck.Condition.NEQ))
        return !p1.equals(p2);
      else
        return false;
    }

  }

}
