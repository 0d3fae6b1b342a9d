/*
 * Turns measurement statistic objects into FDS DEVC records, one per requested statistic type and,
 * for solid statistics, one per surface as well. render sends solid statistics and gas statistics
 * down separate paths. Both paths build each record's ID from the object name, the optional
 * surface name and the FDS statistic name, then call newStatRecord and pass the record to the
 * caller's renderer. newStatRecord writes the quantity fields, a statistic field chosen by
 * getStatisticsKey and mapped through StatisticMap, and location fields chosen from the bounding
 * box of the flattened geometry.
 */
package eltabex.io.fds.v7.renderers;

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
import eltabex.io.fds.v7.FDS7Const;
import eltabex.io.fds.v7.FDS7QuantityMap;
import eltabex.io.fds.v7.common.StatisticMap;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class StatisticsRenderer extends AFDS7Renderer
{
    /**
     * Writes QUANTITY and the related PART_ID, SPEC_ID, MATL_ID, DUCT_ID and NODE_ID fields of
     * each record from the statistic's quantity.
     */
    private final FDS7QuantityMap d_msrMap;
    /**
     * Produces each record's DEVC ID from the base ID built by the render methods.
     */
    private final FDSNameMap d_nameMap;

    public StatisticsRenderer(FDS7QuantityMap msrMap, FDSNameMap nameMap)
    {
        d_msrMap = msrMap;
        d_nameMap = nameMap;
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
    {
        types.add(IMeasurementStat.class);
    }

    @Override
    protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
    {
        // Any object that is not a SolidMsrStat is treated as a GasMsrStat; with assertions off,
        // any other type fails with a ClassCastException at the cast below.
        IMeasurementStat stat = (IMeasurementStat)obj;

        if (stat instanceof SolidMsrStat)
            return renderSolidStat(props, (SolidMsrStat)stat);
        else
        {
            assert stat instanceof GasMsrStat;
            return renderGasStat(props, (GasMsrStat)stat);
        }
    }

    private FDSRenderRecord newStatRecord(String baseID,
                                          IMeasurementStat stat,
                                          String statName,
                                          long pyroStat)
    {
        // The ID comes from the name map's generateName under the "DEVC" group, so it need not
        // equal baseID.
        String id = d_nameMap.generateName("DEVC", baseID);
        FDSRenderRecord rec = FDS7Const.newRenderRecord("DEVC");
        rec.setValue("ID", id);

        d_msrMap.renderQuantity(rec,
                                "QUANTITY",
                                "PART_ID",
                                "SPEC_ID",
                                "MATL_ID",
                                "DUCT_ID",
                                "NODE_ID",
                                stat.getQuantity());
        
        //for normal 2d and 3d statistics, the key is e.g. "SPATIAL_STATISTIC":
        String key = getStatisticsKey(pyroStat);
        
        //plain statistics are written with their name unchanged
        if(!statName.equals("STEADY STATE") && 
        		(!StatisticsUtil.isLineStatistic(pyroStat)) && 
        		(!StatisticsUtil.is2dAs3dStatistic(pyroStat)) )
        	rec.setValue(key, statName);
        else if(StatisticsUtil.is2dAs3dStatistic(pyroStat)){
        	/*2D data represented as 3D: the volume statistic name is
        	mapped to its area equivalent*/
        	String fdsStr = StatisticMap.getAreaForVolume(statName);
            // If a type is both 2D-as-3D and a line statistic, this branch wins because it is
            // tested first.
            rec.setValue(key, fdsStr);
        }else if(StatisticsUtil.isLineStatistic(pyroStat)){
        	/*1d statistics need their statName mapped to the FDS
        	temporal value*/
        	String fdsStr = StatisticMap.getFDSTemporalForLineVal(statName);
        	// A "STEADY STATE" name whose type is neither line nor 2D-as-3D falls through all
        	// three branches, so its record gets no statistic field.
        	rec.setValue(key, fdsStr);
        }

        //linear arrays use "XBP", degenerate extents (a single point) use "XYZ",
        //all other extents use "XB"
        IGeom geom = stat.getGeom().flatten().getLocalGeom();
        // The box spans the flattened local geometry and is filled into the fresh AABox passed in.
        AABox box = geom.getBoundingBox(new AABox());

        if (geom instanceof StatGeom.LinearArrayGeom)
        {
            // Linear arrays give their end points as XBP, taken from the box corners, and their
            // point count as POINTS.
            renderXB(rec, "XBP", box.getMin(), box.getMax());

            rec.setValue("POINTS", ((StatGeom.LinearArrayGeom)geom).d_numPoints);

            if (geom instanceof StatGeom.LinearVolumeArrayGeom)
            {
                // Volume arrays also give the spacing along each axis, written as DX, DY and DZ in
                // meters.
                Point3d delta = ((StatGeom.LinearVolumeArrayGeom)geom).getDelta();

                rec.setValue("DX", new UnitDouble(delta.x, SI.METER));
                rec.setValue("DY", new UnitDouble(delta.y, SI.METER));
                rec.setValue("DZ", new UnitDouble(delta.z, SI.METER));
            }
        }
        else if (box.getMin().equals(box.getMax()))
        {
            // A box whose min equals its max is a single point, so its centre is that point,
            // written as XYZ in Geometry.LU units.
            Point3d center = box.getCenter();
            renderLoc(rec, "XYZ", new UnitPoint3D(center, Geometry.LU));
        }
        else
            renderXB(rec, "XB", box.getMin(), box.getMax());

        // Custom properties are added last, to the same record that already holds the standard
        // fields.
        renderCustomFDSProps(rec, stat);

        return rec;
    }

    private boolean renderGasStat(IFDSRecordRenderer props, GasMsrStat stat)
    {
        // Stays false when getStats is empty, and then no record is rendered.
        boolean rendered = false;

        for (Long statType : stat.getStats())
        {
            String fdsStat = getFDSStat(statType);

            // For example, a statistic named "G1" gets "G1_" followed by the FDS statistic name;
            // an unmapped type gives just "G1_".
            String id = stat.getName() + "_" + fdsStat;

            FDSRenderRecord rec = newStatRecord(id, stat, fdsStat, statType);

            props.render(rec, stat);

            rendered = true;
        }

        return rendered;
    }

    private boolean renderSolidStat(IFDSRecordRenderer props, SolidMsrStat stat)
    {
        // With no surfaces there is a single pass with a null surface, so the records carry no
        // SURF_ID and no surface part in their IDs.
        if (stat.getSurfaces().size() == 0)
            return renderSolidStat(props, null, stat);

        boolean rendered = false;

        // One record is written per surface per type, for example 2 surfaces and 3 types give 6
        // records; the |= keeps the result true once any pass has rendered.
        for (Surface surf : stat.getSurfaces())
            rendered |= renderSolidStat(props, surf, stat);

        return rendered;
    }

    private boolean renderSolidStat(IFDSRecordRenderer props,
                                    Surface surf,
                                    SolidMsrStat stat)
    {
        boolean rendered = false;

        for (Long statType : stat.getStats())
        {
            String fdsStat = getFDSStat(statType);

            String id = stat.getName();

            if (surf != null)
                id += "_" + surf.getName();

            // For example, a statistic "S1" on surface "WALL" gets "S1_WALL_" followed by the FDS
            // statistic name.
            id += "_" + fdsStat;

            FDSRenderRecord rec = newStatRecord(id, stat, fdsStat, statType);

            if (surf != null)
                rec.setValue("SURF_ID", surf.getName());

            props.render(rec, stat);

            rendered = true;
        }

        return rendered;
    }

    private static String getFDSStat(long pyroStat)
    {
        String key = getStatisticsKey(pyroStat);

        // The key decides which StatisticMap lookup applies; steady state has no key and is
        // matched by its value; any other type yields "".
        if (key.equals("SPATIAL_STATISTIC"))
        	return StatisticMap.getFDSVal_spatial(pyroStat);
        else if (key.equals("TEMPORAL_STATISTIC"))
        	return StatisticMap.getFDSVal_temporal(pyroStat);
        else if (pyroStat == 33554432L)
            return "STEADY STATE";
        else
            return "";
    }

    // statistic types are single-bit flags; steady state (33554432) has no key
    private static String getStatisticsKey(long statType)
    {
        // The spatial list is tested first, then the temporal one; a value in neither list that is
        // not steady state reaches the assert below.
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
            return "SPATIAL_STATISTIC";
        else if (statType == 2147483648L ||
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
            return "TEMPORAL_STATISTIC";
        else if (statType != 33554432L)
        {
            // With assertions enabled this throws an AssertionError; without them the method
            // returns "", the same as for steady state.
            assert false;
            return "";
        }
        else
        	return ""; 
    }
}
