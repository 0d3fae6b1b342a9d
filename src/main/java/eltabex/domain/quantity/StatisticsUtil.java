package eltabex.domain.quantity;

import java.util.Collection;

/**
 * Every check here compares a single flag for equality. A combined mask is never matched, even
 * when it contains one of the listed flags.
 */
public class StatisticsUtil
{
    /**
     * Returns false for an empty collection. A null element throws when it is unboxed.
     */
    public static boolean containsUnsupportedType(Collection<Long> types)
    {
        for (long l : types)
        {
            if (isOfUnsupportedType(l))
                return true;
        }
        return false;
    }

    /**
     \brief Check if the statistics type is unsupported.
     */
    public static boolean isOfUnsupportedType(long statType)
    {
        // Includes every MINLOC and MAXLOC flag and STAT_AREA.
        return statType == QuantityOutput.STAT_MINLOC_X ||
                statType == QuantityOutput.STAT_MINLOC_Y ||
                statType == QuantityOutput.STAT_MINLOC_Z ||
                statType == QuantityOutput.STAT_MAXLOC_X ||
                statType == QuantityOutput.STAT_MAXLOC_Y ||
                statType == QuantityOutput.STAT_MAXLOC_Z ||
                statType == QuantityOutput.STAT_AREA;
    }

    /**
     \brief Get if the statistics type is essentially a 2D quantity represented as 3D.
     */
    public static boolean is2dAs3dStatistic(long statType)
    {
        return statType == QuantityOutput.STAT_SURFACE_INTEGRAL_VOL;
    }

    /**
     \brief Parse the quantity statistic type to determine if the quantity is a line plot.
     */
    public static boolean isLineStatistic(long statType)
    {
        // STAT_TIME_AVERAGE_ARRAY is listed twice, and STAT_TIME_AVERAGE_ARRAY is also included
        // among the line statistics.
        return statType == QuantityOutput.STAT_TIME_AVERAGE_ARRAY ||
                statType == QuantityOutput.STAT_RUNNING_AVERAGE_ARRAY ||
                statType == QuantityOutput.STAT_INSTANT_VALUE_ARRAY ||
                statType == QuantityOutput.STAT_TIME_INTEGRAL_ARRAY ||
                statType == QuantityOutput.STAT_TEMPORAL_MIN_ARRAY ||
                statType == QuantityOutput.STAT_TIME_AVERAGE_ARRAY ||
                statType == QuantityOutput.STAT_TEMPORAL_MAX_ARRAY ||
                statType == QuantityOutput.STAT_RMS_ARRAY ||
                statType == QuantityOutput.STAT_COVARIANCE_ARRAY ||
                statType == QuantityOutput.STAT_CORR_COEFFICIENT_ARRAY ||
                statType == QuantityOutput.STAT_FAVRE_AVERAGE_ARRAY ||
                statType == QuantityOutput.STAT_FAVRE_RMS_ARRAY;
    }

    /**
     \brief Check if any of the passed statistics types is temporal based.
     \return True if a temporal statistics type is present.
     */
    public static boolean containsTemporalStatistic(Collection<Long> types) {

        for (long l : types)
        {
            if (StatisticsUtil.isTemporalStatistic(l))
                return true;
        }

        return false;
    }

    /**
     * @brief Check if passed in statistics specification is temporal based.
     * @param statType Statistics type.
     * @return True if stat type is temporal based.
     */
    public static boolean isTemporalStatistic(long statType) {
        // Covers both the scalar and the array forms of the time-based statistics. COVARIANCE and
        // CORR_COEFFICIENT count here even though they are not part of STAT_TEMPORAL_1D.
        return statType == QuantityOutput.STAT_TIME_AVERAGE ||
                statType == QuantityOutput.STAT_RUNNING_AVERAGE ||
                statType == QuantityOutput.STAT_INSTANT_VALUE ||
                statType == QuantityOutput.STAT_TIME_INTEGRAL ||
                statType == QuantityOutput.STAT_TEMPORAL_MIN ||
                statType == QuantityOutput.STAT_TIME_AVERAGE ||
                statType == QuantityOutput.STAT_TEMPORAL_MAX ||
                statType == QuantityOutput.STAT_RMS ||
                statType == QuantityOutput.STAT_COVARIANCE ||
                statType == QuantityOutput.STAT_CORR_COEFFICIENT ||
                statType == QuantityOutput.STAT_FAVRE_AVERAGE ||
                statType == QuantityOutput.STAT_FAVRE_RMS ||
                statType == QuantityOutput.STAT_TIME_AVERAGE_ARRAY ||
                statType == QuantityOutput.STAT_RUNNING_AVERAGE_ARRAY ||
                statType == QuantityOutput.STAT_INSTANT_VALUE_ARRAY ||
                statType == QuantityOutput.STAT_TIME_INTEGRAL_ARRAY ||
                statType == QuantityOutput.STAT_TEMPORAL_MIN_ARRAY ||
                statType == QuantityOutput.STAT_TIME_AVERAGE_ARRAY ||
                statType == QuantityOutput.STAT_TEMPORAL_MAX_ARRAY ||
                statType == QuantityOutput.STAT_RMS_ARRAY ||
                statType == QuantityOutput.STAT_COVARIANCE_ARRAY ||
                statType == QuantityOutput.STAT_CORR_COEFFICIENT_ARRAY ||
                statType == QuantityOutput.STAT_FAVRE_AVERAGE_ARRAY ||
                statType == QuantityOutput.STAT_FAVRE_RMS_ARRAY;
    }

    /**
     \brief Check if the quantity's statistics are based on spatial integration/averaging.
     \param types Statistics types.
     \return True if spatial statistics should be used.
     */
    public static boolean containsSpatialStatistic(Collection<Long> types) {

        for (long l : types)
        {
            if (StatisticsUtil.isSpatialStatistic(l))
                return true;
        }
        return false;
    }

    /**
     \brief Check if passed in statistics specification is spatial based.
     \param statType Statistics type.
     \return True if stat type is spatial based.
     */
    public static boolean isSpatialStatistic(long statType) {
        // STAT_SURFACE_INTEGRAL_VOL and the centroid flags are not treated as spatial here.
        return statType == QuantityOutput.STAT_MIN ||
                statType == QuantityOutput.STAT_MAX ||
                statType == QuantityOutput.STAT_MEAN ||
                statType == QuantityOutput.STAT_VOLUME_MEAN ||
                statType == QuantityOutput.STAT_MASS_MEAN ||
                statType == QuantityOutput.STAT_VOLUME_INTEGRAL ||
                statType == QuantityOutput.STAT_MASS_INTEGRAL ||
                statType == QuantityOutput.STAT_AREA_INTEGRAL ||
                statType == QuantityOutput.STAT_SURFACE_INTEGRAL;
    }
}
