/*
 * Holds one named audit rule: a description, an ICheckDesc that turns the model into warnings, and
 * an IResultCondition that judges the records the check selected. getModelWarnings hands this
 * check to its ICheckDesc, which can call back into checkCondition, so both parts must be set
 * before a check runs. The nested Op and Condition enums are the vocabulary that ModelCheckFilter
 * uses to combine and compare record fields.
 */
package eltabex.domain.auditing;

import java.util.Collection;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.NamedPyroObject;
import eltabex.io.fds.FDSRenderRecord;

public class ModelCheck extends NamedPyroObject {

  private String d_description;
  private IResultCondition d_resultCondition;
  private ICheckDesc d_checkDesc;

  public ModelCheck(String name, String description, IResultCondition resultCondition, ICheckDesc checkDesc) {

    super(name);

    d_description = description;
    d_resultCondition = resultCondition;
    d_checkDesc = checkDesc;
  }
  
  public Collection<ModelWarning> getModelWarnings(PyroMod pyroMod) {    
    return d_checkDesc.getModelWarnings(pyroMod, this);
  }

  public String getDescription() {
    return d_description;
  }


  /**
   * Only this setter calls changedEvt. Replacing the result condition or the check description
   * does not.
   */
  public void setDescription(final String desc) {

    d_description = desc;
    changedEvt();
  }

  public IResultCondition getResultCondition() {
    return d_resultCondition;
  }
  
  public void setResultCondition(IResultCondition condition) {
    d_resultCondition = condition;
  };

  public ICheckDesc getCheckDesc() {
      return d_checkDesc;
    }
  
  public void setCheckDesc(ICheckDesc checkDesc) {
    d_checkDesc = checkDesc;
  }
  
  public boolean checkCondition(Collection<FDSRenderRecord> records) {
    return getResultCondition().checkCondition(records);
  }

  public static enum Op {
    AND,
    OR;
  }

  public static enum Condition {

    /**
     * Each symbol passes through Intl.intl, and toString returns it, so printing a Condition
     * yields the symbol rather than the constant name.
     */
    EQ      (Intl.intl("=")),
    NEQ     (Intl.intl("\u2260")), //not equal
    LT      (Intl.intl("<")), //less than
    GT      (Intl.intl(">")), //greater than
    LTE     (Intl.intl("<=")), //less than or equal
    GTE      (Intl.intl(">=")); //greater than or equal


    public final String presentationStr;

    private Condition(String presentationStr){

      this.presentationStr = presentationStr;
    }

    @Override
    public String toString(){ return presentationStr; }

  }
  
  @Override
  public boolean isEquiv(Object obj)
  {
      return equals(obj);      
  }

  /**
   * Two checks are equal only if the inherited comparison, description, check description, result
   * condition and enabled flag all match. isEquiv above relies on this same test.
   */
  @Override
  public boolean equals(Object obj)
  {
    if(!(obj instanceof ModelCheck))
        return false;
    
    ModelCheck mc = (ModelCheck) obj;
    
   return (super.equals(mc) && mc.getDescription().equals(this.getDescription()) 
             && mc.getCheckDesc().equals(this.getCheckDesc())
             && mc.getResultCondition().equals(this.getResultCondition())
             && mc.isEnabled() == isEnabled());                 
  }
}
