/*
 * Abstract base joining APyroObject with the legacy Measurement interface for measurement
 * subclasses.
 */
package eltabex.legacy_2012_1.legacy.v45.domain.measure;

import eltabex.legacy_2012_1.domain.APyroObject;

/**
 * Legacy AMeasurement.
 */
public abstract class AMeasurement extends APyroObject implements Measurement {
	static final long serialVersionUID = 1L;
}
