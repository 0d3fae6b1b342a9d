/*
 * Converts a legacy vent, stored as a quad, into a current vent on the axis-aligned rectangle
 * built from the quad's bounding box. Its first converted surface, stored normal and fire spread
 * setting carry over, followed by the default properties. The nested face type holds a back
 * reference to its vent.
 */
package eltabex.legacy_2012_1.legacy.v31.domain.geom;

import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.FireSpread;
import eltabex.legacy_2012_1.legacy.v31.geom.Quad;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;

public class Vent extends AbstractFDSObject
{
    static final long serialVersionUID = 1L;

    private Quad d_quad;
    /**
     * Stays null unless set, and is handed unchanged to the new vent by setNormal.
     */
    private Vector3d d_normal = null;
    private FireSpread d_fireSpread;

    // Face unused prior to convert
    public static class VentFace extends AbstractFace
    {
        static final long serialVersionUID = 1L;

        private Vent d_vent;
    }

    public IPyroObject convert()
    {
        // A fresh box is filled from the quad's points, so its min and max corners span exactly
        // those points before the rectangle is built from them.
        AABox bounds = new AABox();
        d_quad.getBoundingBox(bounds);
        AARectangle rect = AARectangle.construct(
            bounds.getMin(),
            bounds.getMax());
        Surface[] surfs = convertSurfs();
        eltabex.legacy_2012_1.domain.geom.Vent vent;
        // Only surfs[0] is used; any further converted surfaces are ignored.
        vent = new eltabex.legacy_2012_1.domain.geom.Vent(d_name, surfs[0], rect);
        vent.setNormal(d_normal);
        vent.setFireSpread(d_fireSpread);
        convertProps(vent, 0); // convert default props
        return vent;
    }
}

// kate: indent-width 4; replace-tabs on;
