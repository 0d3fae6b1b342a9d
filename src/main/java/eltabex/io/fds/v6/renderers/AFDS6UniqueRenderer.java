/*
 * Adds a name map, fixed at construction, that subclasses read through getNameMap.
 */
package eltabex.io.fds.v6.renderers;

public abstract class AFDS6UniqueRenderer extends AFDS6Renderer {

    private final FDSNameMap d_nameMap;

    public AFDS6UniqueRenderer(FDSNameMap nameMap) {
        d_nameMap = nameMap;
    }

    protected FDSNameMap getNameMap() {
        return d_nameMap;
    }

}
