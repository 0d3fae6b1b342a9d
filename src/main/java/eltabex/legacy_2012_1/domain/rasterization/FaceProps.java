/*
 * Pairs a boundary surface with a display color to describe one mesh-cell face, and acts as a
 * value key: equality and hash compare the color by value but the surface by object identity.
 */
package eltabex.legacy_2012_1.domain.rasterization;

import java.awt.Color;

import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Abstract reusable color/surface: describes the essential characteristics of a mesh-cell face's boundary conditions.
 */
public class FaceProps {

    /** Surface */
    public final Surface surface;
    /** Surface color */
    public final Color color;

    /**
     * Leaves the surface null, so only the color takes part in equality.
     */
    public FaceProps(Color color) {
	this(null, color);
    }

    public FaceProps(Surface surf, Color color) {
	this.surface = surf;
	this.color = color;
    }

    @Override
    public int hashCode() {
        return theUtil.hashCode(color) + System.identityHashCode(surface);
    }

    /**
     * Two faces with equal colors but distinct Surface objects are unequal, even if those surfaces
     * hold the same settings.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
	    return true;
        if (!(obj instanceof FaceProps))
	    return false;
        final FaceProps props = (FaceProps)obj;
        return theUtil.equal(color, props.color) && surface == props.surface;
    }
}
