package eltabex.legacy_2012_1.domain.signals;

import eltabex.legacy_2012_1.domain.INamed;

/** Output pins provide values.
 * 
 *
 */
public interface IOutPin extends INamed {

  /** @return the object containing this pin.
   */
  public ISignalSource getAttachedSource();
    
	/** We have to know the parent when we clone the object.
	 * 
	 * @param attachedSource	The new source from where the output will come
	 */
	public Object clone(ISignalSource attachedSource);

	/** Set the source of this pin.
   * 
   * @param source the owning parent of this object.
   */
  public void setSource(ISignalSource source);

}
