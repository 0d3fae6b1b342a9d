/*
 * A result condition that passes when the filtered record collection holds at least one record.
 * Its ID reads as records found.
 */
package eltabex.domain.auditing;

import java.util.Collection;

import eltabex.Intl;
import eltabex.io.fds.FDSRenderRecord;

public class ResultContainsCondition implements IResultCondition {

  static final long serialVersionUID = 1;
  public static final String RESULTS_CONTAIN = Intl.intl("Records Found");

  @Override
  public boolean checkCondition(Collection<FDSRenderRecord> records) {
    return !records.isEmpty();
  }
  
  @Override
  public String getID() {
      return RESULTS_CONTAIN;
    }

  @Override
  public String getDescription() {
    return Intl.intl("Expected Non-Empty set.");
  }
}
