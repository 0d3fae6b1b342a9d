package eltabex.legacy_2012_1.domain.signals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jscience.physics.units.Unit;

public class Util {

	/** Get a pin by name from its container.
	 * 
	 * @param src The container which should have the pin.
	 * @param pinName The name of the pin we're looking for.
	 * @return The named pin, or null if it doesn't exist.
	 */
	public static IOutPin getPin(ISignalSource src, String pinName) {
		// Returns the first pin that matches, so a duplicate name hides the later pins.
		for(IOutPin pin : src.getOutputPins()) {
			if(pin.getName().equals(pinName))
				return pin;
		}
		return null;
	}

	/** Return true if we can usefully connect from the input unit
   * to the output unit.
   * 
   * @param u1
   * @param u2
   * @return
   */
  public static boolean areCompatible(Unit u1, Unit u2) {
  	// Units with different dimensions are rejected before a converter is asked for.
  	if(!u1.isCompatible(u2))
  		return false;
  	// A failure to build a converter is treated as not compatible rather than being passed on.
  	try {
  		return u1.getConverterTo(u2) != null;
  	} catch(Exception ex) {
  		return false;
  	}
  }

	/** Turn a typed list of objects into their pins.
	 * @param objs
	 * @return
	 */
	public static Collection<IInPin> getInputPins(Iterator<? extends ISignalSink> objs) {
		Collection<IInPin> pins = new ArrayList<IInPin>();
		// Each sink adds exactly one pin, in iterator order. Duplicate sinks add their pin again.
		while(objs.hasNext())
			pins.add(objs.next().getInputPin());
		return pins;
	}

}
