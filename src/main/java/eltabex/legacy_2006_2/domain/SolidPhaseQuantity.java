package eltabex.legacy_2006_2.domain;

import java.util.Vector;

/**
 * Describes a solid phase quantity for a boundary condition record
 */
public class SolidPhaseQuantity
{
  /**
   * The name of the quantity.
   */
  private final String d_sName;
  
  /**
   * The description of the quantity
   */
  private final String d_sDesc;

  /**
   * This quantity's SolidPhaseQuantityParam's
   */
  private Vector d_sParams = new Vector();
  
  /**
   * Constructor
   */
  public SolidPhaseQuantity(String name, String desc)
  {
    d_sName = name;
    d_sDesc = desc;
  }
  
  /**
   * Add a SolidPhaseQuantityParam to this quantity
   */
  public void addParam(SolidPhaseQuantityParam param)
  {
    // Params are returned in the order they were added, and duplicates are not checked.
    d_sParams.add(param);
  }
  
  /**
   * Get the parameters for this quantity
   */
  public SolidPhaseQuantityParam[] getParams()
  {
    // Returns a new array on each call, so changing the array does not change this quantity.
    return 
      (SolidPhaseQuantityParam[])d_sParams.toArray(
        new SolidPhaseQuantityParam[d_sParams.size()]);
  }
  
  /**
   * Return the number of parameters
   */
  public int numParams()
  {
    return d_sParams.size();
  }
  
  /**
   * Return the quantity name
   */
  public String getName()
  {
    return d_sName;
  }
  
  /**
   * Return the quantity description
   */
  public String getDesc()
  {
    return d_sDesc;
  }
}
