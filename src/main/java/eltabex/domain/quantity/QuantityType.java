package eltabex.domain.quantity;

/**
 * The kind of value a {@link Quantity} represents: measured in the gas phase, on a solid surface,
 * in an HVAC duct or at an HVAC node.
 */
public enum QuantityType {
	GAS,
	SOLID,
	HVAC_DUCT,
	HVAC_NODE
}
