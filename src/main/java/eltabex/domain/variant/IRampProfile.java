/*
 * Adds to a type profile the ramp inputs offered within a given model.
 */
package eltabex.domain.variant;

import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.ramp.IRampInput;

public interface IRampProfile extends IVarTypeProfile {
	Collection<IRampInput> getRampInputs(PyroMod domain);
}
