package eltabex.legacy_2012_1.domain.quantity;

/**
 * The kind of value a {@link Quantity} represents: measured in the gas phase, on a solid surface,
 * integrated over a region, in an HVAC duct or at an HVAC node.
 */
public enum QuantityType {
	GAS,
	SOLID,
	INTEGRATED,
	HVAC_DUCT,
	HVAC_NODE
}
