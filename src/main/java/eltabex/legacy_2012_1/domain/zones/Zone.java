package eltabex.legacy_2012_1.domain.zones;

import java.awt.Color;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BlockGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IBoxCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox;

/**
 * An area within a model consisting of an Axis Aligned Bounding Box (AABB).
 */
public class Zone extends NamedPyroObject implements IPyroGeomSrc
{
    static final long serialVersionUID = 1L;

    /** The color to use for a new Zone. */
    public static final Color DEF_COLOR = new Color(0.8f, 0.1f, 0.1f, 0.4f);

    // Members ---------------------------------------------------------------------------------

    /** The bounding box of this zone. */
    private UnitAABox d_box;

    /** Whether this zone is visible in the GUI or not. */
    private boolean d_visible;

    /** The color of this zone. */
    private Color d_color;

    // Constructors ----------------------------------------------------------------------------

    /**
     * Constructor.
     * @param name   the name of this zone.
     * @param bounds the bounding box for this zone.
     */
    public Zone(String name, UnitAABox bounds)
    {
        super(name);
        d_box = bounds;
        d_visible = true;
        d_color = DEF_COLOR;
    }

    // Public methods --------------------------------------------------------------------------

    /**
     * @return true if this zone is the "outer zone", false otherwise.
     */
    public boolean isOuter()
    {
        // Ordinary zones return false here. A subclass representing the outer zone is expected to
        // override this.
        return false;
    }

    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof Zone)) return false;

        Zone zone = (Zone) obj;
        // Visibility is not part of equality. There is no hashCode override beside this equals.
        return getName().equals(zone.getName())
                && d_box.equals(zone.d_box)
                && d_color.equals(zone.d_color);
    }

    public Object clone()
    {
        // The box and color are shared with the clone, not copied.
        return (Zone) super.clone();
    }

    public void getBounds(AABox bounds)
    {
        // This grows the given box rather than replacing it, so callers can gather bounds across
        // many objects.
        bounds.add(d_box.getValue(Geometry.LU));
    }

    public UnitAABox getBox()
    {
        return d_box;
    }

    public void setBox(UnitAABox box)
    {
        // This throws if box is null. A change event fires only on a real change, which avoids
        // needless redraws.
        if (!d_box.equals(box))
        {
            d_box = box;
            changedEvt();
        }
    }

    public Color getColor()
    {
        return d_color;
    }

    public void setColor(Color color)
    {
        // This throws if color is null.
        if (!d_color.equals(color))
        {
            d_color = color;
            changedEvt();
        }
    }

    // IGeomSrc --------------------------------------------------------------------------------

    public IGeom getGeom()
    {
        // A new geometry is built on every call from the box in Geometry.LU units. Callers that
        // pick or draw often pay this cost each time.
        return new BlockGeom(d_box.getMin(Geometry.LU), d_box.getMax(Geometry.LU), (short) 0);
    }

    // IGeomSrc --------------------------------------------------------------------------------

    public void setGeom(IGeom geom, boolean optimizeGeom)
    {
        // After finalizing, only axis-aligned boxes are accepted. Any other shape is ignored
        // without notice and fires no change event.
        geom = Geometry.finalize(geom, optimizeGeom);
        if (geom instanceof AABoxGeom)
        {
            AABoxGeom bg = (AABoxGeom) geom;
            d_box = new UnitAABox(bg.min, bg.max, Geometry.LU);
            changedEvt();
        }
    }

    // IDisplayableObject2 ----------------------------------------------------------------

    public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
    {
        return new DisplayGeom(getGeom(),
                                new IPrimProps.Face(d_color, null, true));
    }

    public boolean isVisible()
    {
        return d_visible;
    }

    public void setVisible(boolean visible)
    {
        if (d_visible != visible)
        {
            d_visible = visible;
            changedEvt();
        }
    }

    // IPickable -------------------------------------------------------------------------------

    public AABox getBounds()
    {
        // Bounds come from the freshly built geometry and can differ from d_box only by how
        // BlockGeom computes them.
        return getGeom().getBoundingBox(new AABox());
    }

    /**
     * Adds this zone to the result if the filter accepts it.
     *
     * @param result the container object to use for results.
     * @param filter the filter to use for testing for added properties, etc.
     */
    public void getAll(IBoxCollector result, IIsectFilter filter)
    {
        // If we don't accept this object, just leave now.
        if (!filter.acceptPickObject(this))
            return;

        // Geometry is not tested here. Every object the filter accepts is collected.
        result.add(this);
    }

    /**
     * Adds this zone to the result if the filter accepts it and its geometry
     * intersects the passed-in box.
     */
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box)
    {
        // If we don't accept this object, just leave now.
        if (!filter.acceptPickObject(this))
            return;

        // The zone is the one added to the result, not its geometry.
        if (getGeom().intersectsBox(this, filter, box))
            result.add(this);
    }

    /**
     * Take a ray and send pick points on this zone's geometry back to the collector.
     */
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
            Point3d rayEnd, Vector3d rayDirN, ITest<AABox> boxTester)
    {
        // If we don't accept this object, just leave now.
        if (!filter.acceptPickObject(this))
            return;

        // The zone is passed as the owner, so picked points can be traced back to it.
        getGeom().pickPoints(isects, filter, this, rayBegin, rayEnd, rayDirN, boxTester);
    }
}
