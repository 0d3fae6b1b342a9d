package eltabex.legacy_2006_2.domain;

import java.awt.Color;

import eltabex.legacy_2006_2.UnitPoint3D;

/**
 * An object drawn as a single point in the model, such as a thermocouple, heat detector,
 * sprinkler or smoke detector.
 */
public interface DisplayablePointObject {

	/**
	 * The point is drawn at this location, which carries its own length unit.
	 */
	public UnitPoint3D getLocation();

	public Color getColor();

	/**
	 * @return the size in pixels the point is drawn with
	 */
	public int getPointSize();

	public String getLabel();
}
