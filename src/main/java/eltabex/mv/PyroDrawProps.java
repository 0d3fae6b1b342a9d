/*
 * Supplies display and picking properties for scene geometry. Wireframe tests and native materials
 * are forwarded to a shared PyroNativeProps, while the clip manager, rasterizer, hole cutting and
 * fixed tolerances are held or answered here. Merged meshes come from the supplier given at
 * construction.
 */
package eltabex.mv;

import java.util.function.Predicate;
import java.util.function.Supplier;

import eltabex.domain.GridMergeUtil;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.IPyroDisplayProps;
import eltabex.mv.displays.ClippingManager;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.NativeMaterial;
import thunderheadeng.util.Predicates;

public class PyroDrawProps implements IPyroDisplayProps, INativeDisplayProps, Cloneable
{
    /**
     * Shared by every clone, because Object.clone copies the reference.
     */
    private final PyroNativeProps d_nprops;
    
    private ClippingManager d_clipRegion;

    private boolean d_cutHoles;
    private FDSRasterization d_rasterizer;

    /**
     * Called again on each getMergedMeshes call; no result is cached here.
     */
    private Supplier<GridMergeUtil.MergeResult> d_getMergedMeshes;

    public PyroDrawProps(PyroNativeProps nprops, Supplier<GridMergeUtil.MergeResult> getMergedMeshes)
    {
        d_clipRegion = null;
        d_cutHoles = true;
        d_rasterizer = null;
        d_nprops = nprops;
        d_getMergedMeshes = getMergedMeshes;
    } 

    @Override
    public boolean isWireframe(Object o)
    {
        return d_nprops.isWireframe(o);
    }

    /**
     * Shallow copy: the clone starts with the same native props, clip manager, rasterizer and
     * supplier. Setters on one copy replace only its own fields, so they do not affect the other
     * copy.
     */
    public PyroDrawProps clone()
    {
        try
        {
            return (PyroDrawProps)super.clone();
        }
        catch(CloneNotSupportedException e){}
        return null;
    }
    
    @Override
    public ClippingManager getClippingManager()
    {
        return d_clipRegion;
    }

    public void setClippingManager(ClippingManager clipRegion)
    {
        d_clipRegion = clipRegion;
    }

    public FDSRasterization getRasterizer()
    {
        return d_rasterizer;
    }

    public void setRasterizer(FDSRasterization rasterizer)
    {
        d_rasterizer = rasterizer;
    }

    public void setCutHoles(boolean cut)
    {
        if(d_cutHoles == cut)
            return;

        d_cutHoles = cut;
    }

    public boolean cutHoles()
    {
        return d_cutHoles;
    }

    /**
     * The obstruction is ignored. The boolean is read when the predicate is built, so a later
     * setCutHoles does not change predicates already returned.
     */
    @Override
    public Predicate<IHole> getHoleFilter(IObstruction obst)
    {
        return Predicates.always(d_cutHoles);
    }

    @Override
    public double getCurveError()
    {
        // The curve tolerance is a tenth of the face tolerance returned below.
        return .01;
    }

    @Override
    public double getFaceError()
    {
        return .1;
    }

    public NativeMaterial getNativeMat(IMaterial mat)
    {
        return d_nprops.getNativeMat(mat);
    }

    public GridMergeUtil.MergeResult getMergedMeshes()
    {
        return d_getMergedMeshes.get();
    }

    @Override
    public boolean getVentOrientVisible()
    {
        return true;
    }

}
