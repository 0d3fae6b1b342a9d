package eltabex.domain.auditing;

import java.io.Serializable;
import java.util.Collection;

import eltabex.io.fds.FDSRenderRecord;

/**
 * Description for the expected results, implementations should not maintain 
 * any state after calling checkCondition. 
 */
public interface IResultCondition extends Serializable {

  /**
   * Decides pass or fail from the records left after filtering; must not keep state between calls.
   */
  public boolean checkCondition(Collection<FDSRenderRecord> records);
  public String getID();
  public String getDescription();
}
