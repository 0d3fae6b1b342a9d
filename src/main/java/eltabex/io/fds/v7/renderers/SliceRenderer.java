/*
 * Turns each Slice into its own SLCF record and hands it to the record renderer. The quantity map
 * fills QUANTITY and may fill PART_ID or SPEC_ID, while VECTOR, CELL_CENTERED and ID come straight
 * from the slice. A planar slice then gets one of PBX, PBY or PBZ set to its location, and a
 * volume slice gets XB from its bounding box.
 */
package eltabex.io.fds.v7.renderers;

import java.util.Set;

import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.output.VolumeSlice;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;
import eltabex.io.fds.v7.FDS7QuantityMap;

import thunderheadeng.units.UnitAABox;

public class SliceRenderer extends AFDS7Renderer {

    private final FDS7QuantityMap d_quantityMap;

    public SliceRenderer(FDS7QuantityMap mmap) {
        d_quantityMap = mmap;
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(Slice.class);
    }

    @Override
    public boolean render(IFDSRecordRenderer props, IPyroObject o) {
        Slice obj = (Slice) o;
        FDSRenderRecord rec = FDS7Const.newRenderRecord("SLCF");

        d_quantityMap.renderQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", null, null, null,
                obj.getQuantity());
        rec.setValue("VECTOR", obj.includeFlowVector(), false);
        rec.setValue("CELL_CENTERED", obj.isCellCentered(), false);
        rec.setValue("ID", obj.getName(), false);

        // A slice that is neither planar nor volume gets no position key.
        if (obj instanceof PlanarSlice) {
            PlanarSlice pslice = (PlanarSlice) obj;

            String planeName;
            switch (pslice.getPlane()) {
                case PlanarSlice.X:
                    planeName = "PBX";
                    break;
                case PlanarSlice.Y:
                    planeName = "PBY";
                    break;
                case PlanarSlice.Z:
                    planeName = "PBZ";
                    break;
                default:
                    assert(false);
                    planeName = "";
            }

            rec.setValue(planeName, pslice.getLocation());
        } else if (obj instanceof VolumeSlice) {
            UnitAABox box = GeomUtil.getUnitBounds((VolumeSlice) obj);
            renderXB(rec, "XB", box.getMin(), box.getMax());

        }


        // Each slice produces exactly one record, and render always reports true.
        props.render(rec, o);

        return true;
    }

}
