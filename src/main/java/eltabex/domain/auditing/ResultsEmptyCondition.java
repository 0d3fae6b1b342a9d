/*
 * A result condition that passes only when the filtered record collection is empty, for example
 * when a check's filters match no record.
 */
package eltabex.domain.auditing;

import java.util.Collection;

import eltabex.Intl;
import eltabex.io.fds.FDSRenderRecord;

public class ResultsEmptyCondition implements IResultCondition {

  static final long serialVersionUID = 1;
  public static final String RESULTS_EMPTY = Intl.intl("No Records Found");
  
  @Override
  public boolean checkCondition(Collection<FDSRenderRecord> records) {
    
    return records.isEmpty();
    
  }

  @Override
  public String getID() {
      return RESULTS_EMPTY;
    }

  @Override
  public String getDescription() {
    return Intl.intl("Expected Non-Empty set.");
  }
}
