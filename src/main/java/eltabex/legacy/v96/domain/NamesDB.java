/*
 * Reads an older serialized names database and replaces it with a new thunderheadeng.util.NamesDB
 * holding the same class-to-generator registrations.
 */
package eltabex.legacy.v96.domain;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Map;

public class NamesDB implements Serializable, Cloneable {
    static final long serialVersionUID = 1;

    private Map<Class,thunderheadeng.util.NameGenerator> d_nameGens;

    private Object readResolve() throws ObjectStreamException {
        thunderheadeng.util.NamesDB db = new thunderheadeng.util.NamesDB();

        // Pairs are registered in the map's iteration order; an empty map yields an empty
        // database.
        for (Map.Entry<Class,thunderheadeng.util.NameGenerator> entry : d_nameGens.entrySet()) {
            db.registerType(entry.getKey(), entry.getValue());
        }

        return db;
    }
}
