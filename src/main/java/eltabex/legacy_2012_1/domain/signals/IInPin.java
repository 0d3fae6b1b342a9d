package eltabex.legacy_2012_1.domain.signals;

import java.util.Set;

import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;

/** Input pins receive values.
 * 
 *
 */
public interface IInPin extends IDirectDependent {
  /** Get the sink which owns this IInPin.
   * 
   * @return the owning parent of this object.
   */
  public ISignalSink getAttachedSink();
    
	/** We have to know the parent when we clone the object.
	 * 
	 * @param attachedSink	The new sink from where the output will go
	 */
	public Object clone(ISignalSink attachedSink);

  /** Return true if this pin can ever connect to <b>pin</b>.
   * 
   * @param pin The pin that might need to be connected.
   */
  public boolean canConnect(IOutPin pin);
  
  /** If THIS pin were connected to the <b>other</b> pin, then the dataype
   * should be consistent. We allow <i>one</i> case of "not compatible"--if
   * you can connect to the pin, then you are compatible.
   * @param other The other pin which might be connected.
   * @return True if this is a compatible connection.
   */
  public boolean isCompatible(IOutPin other);

  /**
   * Connect to an output pin source.
	 * @param otherPin  		The pin which we should connect to.
	 * 	 */
  public void connect(IOutPin otherPin);
  
  /** Break the link between this and some other pin.
   * 
   * @param otherPin  The other pin which should be disconnected.
   * @return true iff the IOutPin was found and disconnected.
   */
  public boolean disconnect(IOutPin otherPin);

  /** Break the link between us and all pins.
   * 
   * @return true once all links are broken.
   */
  public boolean disconnectAll();

  /** All OutPins, which are exactly the objects which we should be connected to.
   * @return A Set of IOutPins which we are connected to
   */
  public Set<? extends IOutPin> getConnections();

  /** Retrieve a set of ISignalSources which are connected to this.
   * 
   * @return A Set of ISignalSource objects.
   */
  public Set<ISignalSource> getConnectedSources();
  

  
  /** Set the sink which owns this pin.
   * 
   * @param newParent the owning parent of this object.
   */
  public void setSink(ISignalSink newParent);
}
