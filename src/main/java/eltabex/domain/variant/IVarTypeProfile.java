/*
 * Contract for one selectable variant kind: type, label, starting value.
 */
package eltabex.domain.variant;

public interface IVarTypeProfile {
	Variant.Type getType();
	String getDisplayName();
	Variant getDefaultValue();
}
