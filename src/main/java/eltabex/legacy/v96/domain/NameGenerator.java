/*
 * Reads an older serialized name generator and, through readResolve, hands back a
 * thunderheadeng.util.NameGenerator built from all six stored fields in place of this object.
 */
package eltabex.legacy.v96.domain;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class NameGenerator implements Serializable, Cloneable {
    static final long serialVersionUID = 1;

    private String d_originalBaseName;
    private boolean d_allowDuplicates;

    private String d_baseName;
    private int d_minNumWidth;
    private int d_index;
    private String d_currName;

    private Object readResolve() throws ObjectStreamException {
        // The argument order differs from the field order: three strings first, then width and
        // index, then the duplicates flag.
        return new thunderheadeng.util.NameGenerator(
            d_originalBaseName,
            d_baseName,
            d_currName,
            d_minNumWidth,
            d_index,
            d_allowDuplicates);
    }
}
