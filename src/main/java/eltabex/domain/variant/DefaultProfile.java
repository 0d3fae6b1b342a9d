/*
 * Describes the leave-at-default variant option; only the display name is stored, and
 * getDefaultValue returns Variant.def() on each call.
 */
package eltabex.domain.variant;

public class DefaultProfile implements IVarTypeProfile {
	public final String dispName;

	public DefaultProfile(String dispName) {
		this.dispName = dispName;
	}
	
	@Override
	public Variant.Type getType() { return Variant.Type.DEFAULT; }

	@Override
	public String getDisplayName() { return dispName; }

	@Override
	public Variant getDefaultValue() { return Variant.def(); }
}
