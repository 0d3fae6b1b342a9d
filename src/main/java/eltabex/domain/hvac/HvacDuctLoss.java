/*
 * Records a loss value for each direction across a node between two ducts, and reports the node
 * and both ducts as its bridged objects. getLoss and otherDuct select by duct identity and return
 * null for a duct that is neither end. Equality does not depend on duct order: swapping the ducts
 * together with their losses gives an equal object.
 */
package eltabex.domain.hvac;

import java.util.Collection;

import eltabex.domain.IPyroObject;
import eltabex.domain.bridge.ABridgeObj;

import thunderheadeng.units.UnitDouble;

public class HvacDuctLoss
  extends
    ABridgeObj
{

  static final long serialVersionUID = 1;

  public final HvacNode node;

  public final HvacDuct duct1;

  public final HvacDuct duct2;

  public final UnitDouble fwdLoss;

  public final UnitDouble revLoss;

  public HvacDuctLoss(
    HvacNode node,
    HvacDuct duct1,
    HvacDuct duct2,
    UnitDouble fwdLoss,
    UnitDouble revLoss
  )
  {
    this.node = node;
    this.duct1 = duct1;
    this.duct2 = duct2;
    this.fwdLoss = fwdLoss;
    this.revLoss = revLoss;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof HvacDuctLoss)) {
      return false;
    }
    HvacDuctLoss hdl = (HvacDuctLoss) obj;
    // getLoss is called on both objects for each duct, so a loss follows its source duct, not its
    // field. A→B with fwd 1 and rev 2 equals B→A with fwd 2 and rev 1.
    return ((hdl.duct1 == duct1 && hdl.duct2 == duct2)
      || (hdl.duct1 == duct2 && hdl.duct2 == duct1))
      && hdl.getLoss(duct1).equals(getLoss(duct1))
      && hdl.getLoss(duct2).equals(getLoss(duct2))
    ;
  }

  @Override
  public int hashCode() {
    // Summing the parts makes the hash independent of which duct is first, which keeps it
    // consistent with the order-free equality.
    return 0x324F83FA
      ^ node.hashCode() + duct1.hashCode() + duct2.hashCode()
      + fwdLoss.hashCode() + revLoss.hashCode()
    ;
  }

  @Override
  public boolean isEquiv(Object obj) {
    return this.equals(obj);
  }

  public UnitDouble getLoss(HvacDuct source) {
    // If duct1 and duct2 are the same object, the first branch wins and fwdLoss is returned.
    if (source == duct1) {
      return fwdLoss;
    } else if (source == duct2) {
      return revLoss;
    } else {
      return null;
    }
  }

  public HvacDuct otherDuct(HvacDuct duct) {
    if (duct == duct1) {
      return duct2;
    } else if (duct == duct2) {
      return duct1;
    } else {
      return null;
    }
  }

// ABridgeObj methods

  @Override
  public void getBridgedObjects(Collection<IPyroObject> objs) {
    objs.add(node);
    objs.add(duct1);
    objs.add(duct2);
  }

}
