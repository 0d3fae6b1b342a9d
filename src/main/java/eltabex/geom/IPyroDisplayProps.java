/*
 * Supplies display settings that geometry drawing reads: a per-obstruction hole filter, the
 * rasterizer, clipping, merged meshes and vent-orientation visibility. Two defaults resolve
 * proximity data and fill surfaces from the object when implementors do not override them.
 */
package eltabex.geom;

import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.GeomProximity;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.mv.displays.ClippingManager;

import thunderheadeng.scene3d.geom.IDisplayProps;

public interface IPyroDisplayProps extends IDisplayProps {
    public Predicate<IHole> getHoleFilter(IObstruction obs);
    
    /**
     * Uses the object's domain proximity data when a domain exists; otherwise it returns a new,
     * empty GeomProximity, so callers never receive null from this default.
     */
    public default GeomProximity getGeomProximity(IPyroObject obj) {
        final PyroMod domain = obj.getDomain();
        if (domain == null) {
            return new GeomProximity();
        } else {
            return domain.getGeomProx();
        }
    }
    
    public default Surface getFillSurface(IObstruction obj) {
        // By default the obstruction's own default fill surface is used; implementors may override
        // this to substitute another.
        return obj.getDefaultFillSurface();
    }
    
    public FDSRasterization getRasterizer();
    public ClippingManager getClippingManager();

    public GridMergeUtil.MergeResult getMergedMeshes();
    public boolean getVentOrientVisible();
}
