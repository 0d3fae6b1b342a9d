/*
 * Converts a legacy particle cloud into the current domain particle cloud. The name, particle
 * type, aligned geometry, static flag and initial droplet count carry over, and the stored density
 * becomes a one-time insertion. Only the default properties are then copied.
 */
package eltabex.legacy_2012_1.legacy.v31.domain.geom;

import java.awt.Color;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class PartCloud extends AAlignedFDSObject
{
    static final long serialVersionUID = 1L;

    private static final Color s_defColor = new Color(0.7f, 0.7f, 0.9f, 0.2f);

    private Particle d_particle;
    private eltabex.legacy_2012_1.domain.geom.PartCloud.IDropletCount d_initDropCount;
    private UnitDouble d_density;
    private boolean d_isStatic;

    public IPyroObject convert()
    {
        eltabex.legacy_2012_1.domain.geom.PartCloud pc = new eltabex.legacy_2012_1.domain.geom.PartCloud(
            d_name,
            d_particle,
            convertGeom());
        // The legacy density has no insertion mode of its own, so it is wrapped in an InsertOnce
        // insertion on the new cloud.
        pc.setInsertion(new eltabex.legacy_2012_1.domain.geom.PartCloud.InsertOnce(d_density));
        pc.setStatic(d_isStatic);
        pc.setInitDrops(d_initDropCount);
        convertProps(pc,0); // just convert default props
        return pc;
    }
}

// kate: indent-width 4; replace-tabs on;
