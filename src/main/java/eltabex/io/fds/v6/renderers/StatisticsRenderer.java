/*
 * Turns measurement statistics into FDS DEVC records, one per statistic type and, for solid
 * statistics, per surface. render sends solid and gas statistics to their own methods, which build
 * a base ID and call newStatRecord. newStatRecord takes a name from the shared name map, writes
 * the quantity, the statistic parameter and the location, and returns the record for props.render.
 * getStatisticsKey sorts statistic codes into spatial, temporal or none, and getFDSStat uses that
 * result to choose the FDS value lookup.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.output.GasMsrStat;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.SolidMsrStat;
import eltabex.domain.output.StatGeom;
import eltabex.domain.quantity.StatisticsUtil;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.FDS6QuantityMap;
import eltabex.io.fds.v6.common.StatisticMap;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Holds the quantity map and name map that every record uses; both are set once in the
 * constructor.
 */
public class StatisticsRenderer extends AFDS6Renderer {

    //** Constructor **//

    public StatisticsRenderer(FDS6QuantityMap msrMap, FDSNameMap nameMap) {
        d_msrMap = msrMap;
        d_nameMap = nameMap;
    }

    /**
     * Adds IMeasurementStat to the handled types; render casts every object it gets to that
     * interface.
     */
    @Override public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        // Measurements
        types.add(IMeasurementStat.class);
    }

    @Override protected boolean render(IFDSRecordRenderer props, IPyroObject obj) {
        IMeasurementStat stat = (IMeasurementStat) obj;
        // Any statistic that is not a SolidMsrStat takes the gas path; the assert below only runs
        // when assertions are enabled.
        if (stat instanceof SolidMsrStat) {
            return renderSolidStat(props, (SolidMsrStat) stat);
        } else {
            assert stat instanceof GasMsrStat;
            return renderGasStat(props, (GasMsrStat) stat);
        }
    }

    //** Record creation **/

    private FDSRenderRecord newStatRecord(
        String baseID, IMeasurementStat stat, String statName, long pyroStat)
    {
        // The name map builds the record ID from the caller's base ID, such as "T1_MEAN" or
        // "S1_WALL_MAX".
        String id = d_nameMap.generateName("DEVC", baseID);

        FDSRenderRecord rec = FDS6Const.newRenderRecord("DEVC");
        rec.setValue("ID", id);
            
        // The quantity goes under QUANTITY, and the companion ID parameter names are passed for
        // the map to fill.
        d_msrMap.renderQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", "MATL_ID", "DUCT_ID", "NODE_ID", stat.getQuantity());
                        
        /*
         *  The FDS parameter name depends on whether the statistic is spatial or temporal.
         *  Steady state statistics get no statistic parameter.
         */ 
        String key = getStatisticsKey(pyroStat);
        // If the statistic is 2D-as-3D, the area-for-volume value is written, and this check wins
        // over the line check. If it is a line statistic, the line temporal value is written. If
        // it is steady state and neither of these, no statistic parameter is written at all. Any
        // other statistic writes its FDS name under the key.
        if (statName.equals("STEADY STATE") || StatisticsUtil.isLineStatistic(pyroStat) ||
            StatisticsUtil.is2dAs3dStatistic(pyroStat))
        {
            if (StatisticsUtil.is2dAs3dStatistic(pyroStat)) {
                String fdsStr = StatisticMap.getAreaForVolume(statName);
                rec.setValue(key, fdsStr);
            } else if (StatisticsUtil.isLineStatistic(pyroStat)) {
                String fdsStr = StatisticMap.getFDSTemporalForLineVal(statName);
                rec.setValue(key, fdsStr);
            }
        } else {
            rec.setValue(key, statName);
        }
                
        // The flattened local geometry's bounding box decides how the location is written.
        IGeom geom = stat.getGeom().flatten().getLocalGeom();
        AABox box = geom.getBoundingBox(new AABox());
                    
        // Linear arrays use XBP with a POINTS count; volume arrays also get DX, DY and DZ spacing
        // in meters.
        if (geom instanceof StatGeom.LinearArrayGeom) {
            renderXB(rec, "XBP", box.getMin(), box.getMax());
            rec.setValue("POINTS", ((StatGeom.LinearArrayGeom)geom).d_numPoints);
            
            if (geom instanceof StatGeom.LinearVolumeArrayGeom) {
                Point3d delta = ((StatGeom.LinearVolumeArrayGeom)geom).getDelta();
                
                rec.setValue("DX", new UnitDouble(delta.x, SI.METER));
                rec.setValue("DY", new UnitDouble(delta.y, SI.METER));
                rec.setValue("DZ", new UnitDouble(delta.z, SI.METER));
            }   
        } else if (box.getMin().equals(box.getMax())) {
            Point3d center = box.getCenter();
            renderLoc(rec, "XYZ", new UnitPoint3D(center, Geometry.LU));
        } else {
            renderXB(rec, "XB", box.getMin(), box.getMax());
        }
                
        // Custom FDS properties are added after all the standard parameters.
        renderCustomFDSProps(rec, stat);
        return rec;
    }
    
    /**
     * Writes one record per statistic type; if getStats is empty, nothing is rendered and the
     * method returns false.
     */
    private boolean renderGasStat(IFDSRecordRenderer props, GasMsrStat stat) {            
        boolean rendered = false;
        for (Long statType : stat.getStats()) {
            String fdsStat = getFDSStat(statType);
                
            // For example, name "T1" with statistic "MEAN" gives the base ID "T1_MEAN".
            String id = stat.getName() + "_" + fdsStat;
            FDSRenderRecord rec = newStatRecord(id, stat, fdsStat, statType);
                
            props.render(rec, stat);
            rendered = true;
        }
            
        return rendered;
    }
    
    private boolean renderSolidStat(IFDSRecordRenderer props, SolidMsrStat stat) {
        // With no surfaces, one pass runs with a null surface, so no SURF_ID is written; otherwise
        // there is one pass per surface.
        if (stat.getSurfaces().size() == 0) {
            return renderSolidStat(props, null, stat);
        } else {
            boolean rendered = false;
            for (Surface surf : stat.getSurfaces()) {
                // The |= keeps the loop going over all surfaces, and the result is true if any
                // pass rendered a record.
                rendered |= renderSolidStat(props, surf, stat);
            }
                
            return rendered;
        }
    }
    
    private boolean renderSolidStat(IFDSRecordRenderer props, Surface surf, SolidMsrStat stat) {
        boolean rendered = false;
        for (Long statType : stat.getStats()) {
            String fdsStat = getFDSStat(statType);
                
            String id = stat.getName();
            // Gives "S1_WALL_MAX" with surface WALL and "S1_MAX" without a surface.
            if (surf != null) id += "_" + surf.getName();
            id += "_" + fdsStat;
                
            FDSRenderRecord rec = newStatRecord(id, stat, fdsStat, statType);
            if (surf != null) rec.setValue("SURF_ID", surf.getName());
                
            props.render(rec, stat);
            rendered = true;
        }
            
        return rendered;
    }

    //** Utilities **//

    private static String getFDSStat(long pyroStat) {
        // The key picks the spatial or temporal lookup table. The single code 33554432 maps to
        // "STEADY STATE", and any other code maps to an empty string.
        String key = getStatisticsKey(pyroStat);
        
        if (key.equals("SPATIAL_STATISTIC")) return StatisticMap.getFDSVal_spatial(pyroStat);
        if (key.equals("TEMPORAL_STATISTIC")) return StatisticMap.getFDSVal_temporal(pyroStat);
        if (pyroStat == 33554432L) return "STEADY STATE";
        
        return "";
    }

    private static String getStatisticsKey(long statType) {
        // Each code is compared for exact equality against two fixed lists, so a value that
        // combines several of these codes matches neither list.
        if (statType == 65536L ||
            statType == 131072L ||
            statType == 262144L ||
            statType == 524288L ||
            statType == 1048576L ||
            statType == 2097152L ||
            statType == 67108864L ||
            statType == 4194304L ||
            statType == 8388608L ||
            statType == 68719476736L ||
            statType == 137438953472L ||
            statType == 274877906944L ||
            statType == 549755813888L ||
            statType == 1099511627776L ||
            statType == 2199023255552L ||
            statType == 1125899906842624L ||
            statType == 4503599627370496L ||
            statType == 9007199254740992L ||
            statType == 18014398509481984L)
        {
            return "SPATIAL_STATISTIC";
        }

        if (statType == 2147483648L ||
            statType == 4294967296L ||
            statType == 8589934592L ||
            statType == 16777216L ||
            statType == 17179869184L ||
            statType == 34359738368L ||
            statType == 134217728L ||
            statType == 268435456L ||
            statType == 536870912L ||
            statType == 4398046511104L ||
            statType == 8796093022208L ||
            statType == 17592186044416L ||
            statType == 35184372088832L ||
            statType == 70368744177664L ||
            statType == 140737488355328L ||
            statType == 1073741824L ||
            statType == 562949953421312L ||
            statType == 281474976710656L ||
            statType == 36028797018963968L ||
            statType == 72057594037927936L ||
            statType == 144115188075855872L ||
            statType == 288230376151711744L)
        {
            return "TEMPORAL_STATISTIC";
        }

        // Only the steady state statistic has no statistic key
        assert statType == 33554432L;
        return "";
    }

    private final FDS6QuantityMap d_msrMap;
    private final FDSNameMap d_nameMap;
}
