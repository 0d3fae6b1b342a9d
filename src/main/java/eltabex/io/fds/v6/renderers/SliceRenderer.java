/*
 * Renders each Slice as one SLCF record. The quantity comes from the quantity map, followed by the
 * vector, cell-centering and ID fields and then the slice location. A planar slice is placed by
 * one plane coordinate and a volume slice by its bounding box. The finished record goes to
 * props.render, and the method always reports the object as handled.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.output.VolumeSlice;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.FDS6QuantityMap;

import thunderheadeng.units.UnitAABox;

public class SliceRenderer extends AFDS6Renderer {
    
    /**
     * Turns a slice's quantity into QUANTITY, PART_ID and SPEC_ID values.
     */
    private final FDS6QuantityMap d_quantityMap;
    
    public SliceRenderer(FDS6QuantityMap mmap) {
        d_quantityMap = mmap;
    }
    
    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(Slice.class);
    }
   
    
    @Override
    public boolean render(IFDSRecordRenderer props, IPyroObject o) {

        // getPyroTypes registers only Slice, so each object reaching here is cast to Slice.
        Slice obj = (Slice)o;
        final FDSRenderRecord rec = FDS6Const.newRenderRecord("SLCF");

        // The quantity map is given only the QUANTITY, PART_ID and SPEC_ID key slots. The
        // remaining key slots are null.
        d_quantityMap.renderQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID",
                null, null, null, obj.getQuantity());

        rec.setValue("VECTOR", obj.includeFlowVector(), false);
        rec.setValue("CELL_CENTERED", obj.isCellCentered(), false);
        rec.setValue("ID", obj.getName(), false);

        // A slice that is neither planar nor volumetric gets no location field.
        if (obj instanceof PlanarSlice) {
            final PlanarSlice pslice = (PlanarSlice)obj;
            final String planeName;
            switch (pslice.getPlane()) {
            case PlanarSlice.X: planeName = "PBX"; break;
            case PlanarSlice.Y: planeName = "PBY"; break;
            case PlanarSlice.Z: planeName = "PBZ"; break;
            default: assert(false); planeName = ""; break;
            }
            // The plane picks PBX, PBY or PBZ, and the location is the single coordinate along
            // that axis.
            rec.setValue(planeName, pslice.getLocation());
        } else if (obj instanceof VolumeSlice) {
            // The slice's bounds become XB from the box's minimum and maximum corners.
            final UnitAABox box = GeomUtil.getUnitBounds((VolumeSlice)obj);
            renderXB(rec, "XB", box.getMin(), box.getMax());
        }
        
        props.render(rec, o);
        
        return true;
    }
}
