package eltabex.domain.auditing;

import java.io.Serializable;
import java.util.Collection;

import eltabex.PyroMod;

/**
 * Description for the check, implementations should not maintain any state
 * after calling getModelWarnings. 
 */
public interface ICheckDesc extends Serializable {

  /**
   * Must not keep state between calls; the same instance may be run again on another model.
   */
  public Collection<ModelWarning> getModelWarnings(PyroMod pyroMod, ModelCheck modelCheck);
  public boolean equals(Object obj);

}
