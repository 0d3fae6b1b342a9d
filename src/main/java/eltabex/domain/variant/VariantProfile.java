/*
 * Holds the ordered variant kinds a value may take; the first kind supplies the default, so at
 * least one must be given.
 */
package eltabex.domain.variant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VariantProfile {
	private final List<IVarTypeProfile> d_varTypes;
	
	public VariantProfile(IVarTypeProfile... types) {
		d_varTypes = Arrays.asList(types);
	}
	
	// the first one defines the default value
	public List<IVarTypeProfile> getAllowableTypes() {
		return Collections.unmodifiableList(d_varTypes);
	}
	
	public Variant getDefault() {
		assert(d_varTypes.size()>0);
		return d_varTypes.get(0).getDefaultValue();
	}
}
