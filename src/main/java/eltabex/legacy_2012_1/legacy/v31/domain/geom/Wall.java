/*
 * Converts a legacy wall into a current obstruction from its unaligned geometry and converted
 * surfaces. Properties are then copied with options built from its hole, thicken and sawtooth
 * flags.
 */
package eltabex.legacy_2012_1.legacy.v31.domain.geom;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.Obstruction;

public class Wall extends AUnalignedFDSObject
{
    static final long serialVersionUID = 1L;

    private boolean d_thicken = false;
    private boolean d_permitHole = true;
    /**
     * Sawtooth starts enabled here, while Slab starts with it off.
     */
    private boolean d_sawtooth = true;

    public IPyroObject convert()
    {
        Surface[] surfs = convertSurfs();
        Obstruction obst = new Obstruction(d_name, convertGeom(), surfs);
        convertProps(
            obst,
            convertOptions(d_permitHole, d_thicken, d_sawtooth));
        return obst;
    }
}

// kate: indent-width 4; replace-tabs on;
