package eltabex.domain.zones;

import javax.vecmath.Point3d;

import eltabex.Intl;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * The (unique) "Outer Zone", a <code>Zone</code> that is implied and need
 * not be added to the zone list.
 */
public class OuterZone extends Zone {
	static final long serialVersionUID = 1;
	/**
	 * Placed at the origin; its geometry is reported as empty, so the point is not drawn.
	 */
	public OuterZone() {
		super(Intl.intl("ZONE0 (Outer Zone)"), new Point(new Point3d()));
	}

	@Override
	public boolean isOuter() {
		return true;
	}

	/**
	 * Any two OuterZone instances are equal, matching the rule that there is only one.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof OuterZone;
	}
	
	/**
	 * The outer zone's name cannot be changed.
	 */
	public Task taskSetName(String id) {
		return EmptyTask.INSTANCE;
	}

	@Override
	public IGeom getZoneGeom() {
		return EmptyGeom.INSTANCE;
	}

	@Override
	public String toString() {
		return String.format("OuterZone[name=\"%s\"]", getName());
	}
}
