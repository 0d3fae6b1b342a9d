package eltabex.legacy_2006_2.thunderheadeng.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Rough memory estimates that assume 32-bit sizes.
 */
public final class Sizeof {
    // These numbers come from, on 32-bit java machines, what the following
    // fields' lengths really are
    public static final int BYTE = 1, SHORT = 2, LONG = 8;
    public static final int BOOLEAN = 1, CHAR = 2, INT = 4, FLOAT = 4, DOUBLE = 8;
    // Pointers should really be 4 bytes on 32-bit machines, and 8 bytes on 64-bit machines
    public static final int PNATIVE = 4;

    /**
     * Boxed types are looked up by exact class and given the size of their primitive.
     */
    private static final Map<Object, Integer> s_objectSizeMap = new HashMap<Object, Integer>();

    static {
        s_objectSizeMap.put(Byte.class, BYTE);
        s_objectSizeMap.put(Short.class, SHORT);
        s_objectSizeMap.put(Long.class, LONG);

        s_objectSizeMap.put(Boolean.class, BOOLEAN);
        s_objectSizeMap.put(Character.class, CHAR);
        s_objectSizeMap.put(Integer.class, INT);
        s_objectSizeMap.put(Float.class, FLOAT);
        s_objectSizeMap.put(Double.class, DOUBLE);

    }

    /**
     * Strings have a char of data for each index, plus a pointer :)
     */
    public static final int String(String str) {
        if (str == null) {
            return PNATIVE;
        }
        return PNATIVE + CHAR * str.length();
    }

    /**
     * Warning, for objects other than boxed primitives, Keyables, strings and arrays this
     * returns a size of 0 !!!
     */
    public static final int Object(Object obj) {
        if (obj == null) {
            return PNATIVE;
        }
        Integer size = s_objectSizeMap.get(obj.getClass());
        if (size != null) {
            return size.intValue();
        }

        // Keyables are counted as a single reference, not their contents.
        if (obj instanceof Keyable) {
            return PNATIVE;
        } else if (obj instanceof String) {
            return String((String) obj);
        } else if (obj instanceof byte[]) {
            return BYTE * ((byte[]) obj).length;
        } else if (obj instanceof short[]) {
            return SHORT * ((short[]) obj).length;
        } else if (obj instanceof long[]) {
            return LONG * ((long[]) obj).length;
        } else if (obj instanceof boolean[]) {
            return BOOLEAN * ((boolean[]) obj).length;
        } else if (obj instanceof char[]) {
            return CHAR * ((char[]) obj).length;
        } else if (obj instanceof int[]) {
            return INT * ((int[]) obj).length;
        } else if (obj instanceof float[]) {
            return FLOAT * ((float[]) obj).length;
        } else if (obj instanceof double[]) {
            return DOUBLE * ((double[]) obj).length;
        } else if (obj instanceof Object[]) {
            int objsSize = 0;
            Object[] objs = ((Object[]) obj);
            for (int m = 0; m < objs.length; m++) {
                // Sums the elements recursively. A cycle of arrays would recurse without end.
                objsSize += Object(objs[m]);
            }
            return objsSize;
        } else {
            // Any other type counts as 0.
            return 0;
        }
    }
}
