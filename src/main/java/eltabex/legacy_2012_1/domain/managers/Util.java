package eltabex.legacy_2012_1.domain.managers;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Set;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroObject;

/**
 * Utility functions that are used by more than one manager but have no single
 * sensical place to put them (like inside <code>PropName</code>).
 *
 */
public class Util {

    /**
     * Pads to at least two digits: 2 becomes "02" and 123 stays "123".
     */
    private static final NumberFormat FMT = new DecimalFormat("###00");

    /**
     * If the name of <code>obj</code> is not unique, modify it to make it so.
     */
    public static <T extends INamed> void autoRename(Composite<? super T> mgr, T obj) {
        autoRename(mgr, obj, Collections.<String> emptySet());
    }

    /**
     * If the name of <code>obj</code> is not unique, modify it to make it so.
     * Also guarantees that the name will not be in <code>forbiddenNames</code>.
     */
    public static <T extends INamed> void autoRename(Composite<? super T> mgr, T obj,
            Set<String> forbiddenNames) {
        String uniqueName = getUniqueName(mgr, obj, forbiddenNames);
        obj.setName(uniqueName);
    }

    /**
     * Generate a variant of <code>obj</code>'s name that can be used without
     * conflict in <code>mgr</code>.
     */
    public static <T extends IPyroObject> String getUniqueName(Composite<? super T> mgr, T obj) {
        return getUniqueName(mgr, obj, Collections.<String> emptySet());
    }

    /**
     * Generate a variant of <code>obj</code>'s name that can be used without
     * conflict in <code>mgr</code>. Does not return any name in
     * <code>forbiddenNames</code>.
     */
    public static <T extends IPyroObject> String getUniqueName(Composite<? super T> mgr, T obj,
            Set<String> forbiddenNames) {
        String baseName = eltabex.legacy_2012_1.util.Util.getName(obj);
        return getUniqueName(mgr, baseName, forbiddenNames);
    }

    /** Generate a variant of baseName that is not in manager */
    public static <T extends IPyroObject> String getUniqueName(Composite<T> manager, String baseName) {
        return getUniqueName(manager, baseName, false, Collections.<String> emptySet());
    }

    /**
     * Generate a variant of baseName that is not in manager. Also not equal to
     * any name in forbiddenNames
     */
    public static <T extends IPyroObject> String getUniqueName(Composite<T> manager, String baseName,
            Set<String> forbiddenNames) {
        return getUniqueName(manager, baseName, false, forbiddenNames);
    }

    /**
     * Generate a variant of baseName that is not in manager. Also not equal to
     * any name in forbiddenNames. If appendOne is true the first try is baseName01; 
     * otherwise baseName itself is tried first, then baseName02.
     */
    public static <T extends IPyroObject> String getUniqueName(Composite<T> manager, String baseName,
            boolean appendOne, Set<String> forbiddenNames) {
        // The base name is returned as is when it is neither forbidden nor taken; a null manager
        // counts as holding no names.
        if (!appendOne && !forbiddenNames.contains(baseName)
                && (manager == null || manager.get(baseName) == null))
            return baseName;

        // The plain base name counts as the first copy, so numbering starts at 02; with appendOne
        // the first try is 01.
        int number = appendOne ? 1 : 2;
        String name = baseName + FMT.format(number++);
        // Forbidden names are skipped just like names taken in the manager; the loop runs until a
        // free suffix is found, for example "Vent02" and then "Vent03".
        while (forbiddenNames.contains(name) || (manager != null && manager.get(name) != null))
            name = baseName + FMT.format(number++);

        return name;
    }

}
