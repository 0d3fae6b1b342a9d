/*
 * Builds an FDS "PERS" record that lists only the properties in which a Pers differs from its
 * parent. The parent is the predefined entry named by DEFAULT_PROPERTIES, or DEFAULTS when that
 * property is unset. The distribution properties are diffed once against the parent. addDistRec
 * then writes each group's keys that its distribution type uses, provided any of them changed.
 * Last, the loose properties, minus the identity keys, are diffed and each changed one is written.
 */
package eltabex.io.fds.v7.renderers;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Pers;
import eltabex.domain.evac.PersList;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;

public class PersRenderer extends AFDS7Renderer
{

    /* CONST */

    public static Pers DEFAULTS = new Pers("__defaults__");

    /**
     * Five groups of six keys each: distribution type, mean, first and second parameter, low and
     * high, with the prefix naming the group. Only these keys enter the first diff in render.
     */
    public static Collection<String> DIST_PROPS = new HashSet<>(Sets.fromArrayHS(
         "DET_EVAC_DIST", "DET_MEAN", "DET_PARA", "DET_PARA2", "DET_LOW", "DET_HIGH",
         "PRE_EVAC_DIST", "PRE_MEAN", "PRE_PARA", "PRE_PARA2", "PRE_LOW", "PRE_HIGH",
         "DIAMETER_DIST", "DIA_MEAN", "DIA_PARA", "DIA_PARA2", "DIA_LOW", "DIA_HIGH",
         "VELOCITY_DIST", "VEL_MEAN", "VEL_PARA", "VEL_PARA2", "VEL_LOW", "VEL_HIGH",
         "TAU_EVAC_DIST", "TAU_MEAN", "TAU_PARA", "TAU_PARA2", "TAU_LOW", "TAU_HIGH"
    ));

    /**
     * render removes ID, FYI and DEFAULT_PROPERTIES before diffing, so only the remaining nine
     * keys are compared against the parent.
     */
    public static Collection<String> LOOSE_PROPS = new HashSet<>(Sets.fromArrayHS(
         "ID", "FYI", "DEFAULT_PROPERTIES",
         "FCONST_A", "FCONST_B", "L_NON_SP", "C_YOUNG", "KAPPA", "D_TORSO_MEAN",
         "D_SHOULDER_MEAN", "TAU_ROT", "M_INERTIA"
    ));

    public static Collection<String> GLOBAL_PROPS = new HashSet<>(Sets.fromArrayHS(
         "FAC_A_WALL", "FAC_B_WALL", "LAMBDA_WALL", "FC_DAMPING", "V_ANGULAR",
         "NOISEME", "NOISETH", "NOISECM",
         "HUMAN_SMOKE_HEIGHT", "TDET_SMOKE_DENS", "FED_DOOR_CRIT", "SMOKE_MIN_SPEED",
         "DENS_INIT", "EVAC_DT_MAX", "EVAC_DT_MIN", "NOT_RANDOM",
         "COLOR_METHOD", "OUTPUT_SPEED", "OUTPUT_FED", "OUTPUT_CONTACT_FORCE", "OUTPUT_TOTAL_FORCE"
    ));

    public static Collection<String> GLOBAL_PROPS_SPECIAL = new HashSet<>(Sets.fromArrayHS(
         "AVATAR_COLOR", "AVATAR_RGB", "DEAD_COLOR", "DEAD_RGB"
    ));

    /* MBRS */

    private final PersList d_persList;

    /* CONS */

    public PersRenderer(PersList manager)
    { d_persList = manager; }

    /* IMPL */

    @Override public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
    {
        types.add(Pers.class);
    }

    @Override public boolean render(IFDSRecordRenderer props, IPyroObject o)
    {
        Pers obj = (Pers)o;
        FDSRenderRecord rec = FDS7Const.newRenderRecord("PERS");

        // determine the parent PERS
        String strParent = (String)obj.getProp("DEFAULT_PROPERTIES");
        // A named parent is expected to exist in PersList.PREDEFINED. The assert checks this only
        // when assertions are enabled.
        Pers parent = DEFAULTS;
        if (strParent != null)
        {
            parent = PersList.PREDEFINED.get(strParent);
            assert parent != null;
        }

        // setup the rec
        rec.setValue("ID", obj.getName());
        String fyi = (String)obj.getProp("FYI");
        // FYI is written only when it is non-null and non-empty.
        if (fyi != null && !fyi.isEmpty()) rec.setValue("FYI", obj.getProp("FYI"));
        // When no parent is named, the literal text null is written as the value.
        rec.setValue("DEFAULT_PROPERTIES", strParent != null ? strParent : "null");

        // compute the diff
        Collection<String> diffs = Pers.diff(DIST_PROPS, parent, obj);

        // DIST PROPS
        addDistRec(rec, obj, diffs, "DET_EVAC_DIST", "DET_MEAN", "DET_PARA", "DET_PARA2", "DET_LOW", "DET_HIGH");
        // Every group reads the same diff set, computed over DIST_PROPS for both the parent and
        // this person.
        addDistRec(rec, obj, diffs, "PRE_EVAC_DIST", "PRE_MEAN", "PRE_PARA", "PRE_PARA2", "PRE_LOW", "PRE_HIGH");
        addDistRec(rec, obj, diffs, "DIAMETER_DIST", "DIA_MEAN", "DIA_PARA", "DIA_PARA2", "DIA_LOW", "DIA_HIGH");
        addDistRec(rec, obj, diffs, "VELOCITY_DIST", "VEL_MEAN", "VEL_PARA", "VEL_PARA2", "VEL_LOW", "VEL_HIGH");
        addDistRec(rec, obj, diffs, "TAU_EVAC_DIST", "TAU_MEAN", "TAU_PARA", "TAU_PARA2", "TAU_LOW", "TAU_HIGH");

        // LOOSE props
        Collection<String> remainingProps = new HashSet<>();
        remainingProps.addAll(LOOSE_PROPS);
        // The identity keys are removed so they are never compared or written as loose properties.
        remainingProps.removeAll(Arrays.asList("ID", "FYI", "DEFAULT_PROPERTIES"));
        diffs = Pers.diff(remainingProps, parent, obj);
        // Only keys found in the diff are written. If only KAPPA differs from the parent, KAPPA is
        // the sole loose key in the record.
        for (String key : remainingProps)
            if (diffs.contains(key))
                rec.setValue(key, obj.getProp(key));

        // No property push is done here, so the record uses whatever formatting is in force.
        props.render(rec, o);
        return true;
    }

    /**
     * Reads all six values regardless of the distribution type, so each must hold the type its
     * cast expects: the distribution is an int, mean, low and high are UnitDouble, and the two
     * parameters are Double.
     */
    private void addDistRec(FDSRenderRecord rec, Pers pers, Collection<String> diffs,
                            String keyDist, String keyMean, String keyPara, String keyPara2, String keyLow, String keyHigh)
    {
        // The cast to int unboxes, so a null distribution value throws NullPointerException.
        int dist = (int)pers.getProp(keyDist);

        UnitDouble mean = (UnitDouble)pers.getProp(keyMean);
        UnitDouble low  = (UnitDouble)pers.getProp(keyLow);
        UnitDouble high = (UnitDouble)pers.getProp(keyHigh);

        Double para  = (Double)pers.getProp(keyPara);
        Double para2 = (Double)pers.getProp(keyPara2);

        // each distribution type writes only the keys it uses, and only if one of them differs from the parent
        switch (dist)
        {
            case Pers.TYPE_CONSTANT:
                // The type key is written together with its values whenever any of them changed. A
                // constant distribution whose mean alone differs writes both DET_EVAC_DIST and
                // DET_MEAN.
                if (changed(diffs, keyDist, keyMean))
                {
                    rec.setValue(keyDist, dist);
                    rec.setValue(keyMean, mean);
                }
                break;
            case Pers.TYPE_UNIFORM:
                if (changed(diffs, keyDist, keyLow, keyHigh))
                {
                    rec.setValue(keyDist, dist);
                    rec.setValue(keyLow, low);
                    rec.setValue(keyHigh, high);
                }
                break;
            // Truncated normal uses the most keys: mean, the first parameter and both bounds.
            case Pers.TYPE_TRUNCATED_NORMAL:
                if (changed(diffs, keyDist, keyMean, keyPara, keyLow, keyHigh))
                {
                    rec.setValue(keyDist, dist);
                    rec.setValue(keyMean, mean);
                    rec.setValue(keyPara, para);
                    rec.setValue(keyLow, low);
                    rec.setValue(keyHigh, high);
                }
                break;
            case Pers.TYPE_GAMMA:
                if (changed(diffs, keyDist, keyPara, keyPara2))
                {
                    rec.setValue(keyDist, dist);
                    rec.setValue(keyPara, para);
                    rec.setValue(keyPara2, para2);
                }
                break;
            case Pers.TYPE_NORMAL:
                if (changed(diffs, keyDist, keyMean, keyPara))
                {
                    rec.setValue(keyDist, dist);
                    rec.setValue(keyMean, mean);
                    rec.setValue(keyPara, para);
                }
                break;
            // Log-normal writes the upper bound but not the lower one.
            case Pers.TYPE_LOG_NORMAL:
                if (changed(diffs, keyDist, keyMean, keyPara, keyHigh))
                {
                    rec.setValue(keyDist, dist);
                    rec.setValue(keyMean, mean);
                    rec.setValue(keyPara, para);
                    rec.setValue(keyHigh, high);
                }
                break;
            case Pers.TYPE_BETA:
                if (changed(diffs, keyDist, keyPara, keyPara2))
                {
                    rec.setValue(keyDist, dist);
                    rec.setValue(keyPara, para);
                    rec.setValue(keyPara2, para2);
                }
                break;
            case Pers.TYPE_TRIANGULAR:
                if (changed(diffs, keyDist, keyMean, keyLow, keyHigh))
                {
                    rec.setValue(keyDist, dist);
                    rec.setValue(keyMean, mean);
                    rec.setValue(keyLow, low);
                    rec.setValue(keyHigh, high);
                }
                break;
            case Pers.TYPE_WEIBULL:
                if (changed(diffs, keyDist, keyPara, keyPara2))
                {
                    rec.setValue(keyDist, dist);
                    rec.setValue(keyPara, para);
                    rec.setValue(keyPara2, para2);
                }
                break;
            case Pers.TYPE_EXPONENTIAL:
                if (changed(diffs, keyDist, keyPara, keyPara2))
                {
                    rec.setValue(keyDist, dist);
                    rec.setValue(keyPara, para);
                    rec.setValue(keyPara2, para2);
                }
                break;
            // Gumbel writes only the first parameter. A distribution value matching none of these
            // cases writes nothing for the group.
            case Pers.TYPE_GUMBEL:
                if (changed(diffs, keyDist, keyPara))
                {
                    rec.setValue(keyDist, dist);
                    rec.setValue(keyPara, para);
                }
                break;
        }
    }

    /**
     * Returns true as soon as any named property is in the diff set; an empty name list gives
     * false.
     */
    private boolean changed(Collection<String> diffs, String... props)
    {
        for (String s : props) if (diffs.contains(s)) return true;
        return false;
    }

}
