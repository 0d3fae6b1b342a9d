/*
 * Abstract renderer base that keeps one name map, set by the constructor, for subclasses to read.
 */
package eltabex.io.fds.v7.renderers;

public abstract class AFDS7UniqueRenderer extends AFDS7Renderer {

    private final FDSNameMap d_nameMap;

    public AFDS7UniqueRenderer(FDSNameMap nameMap) {
        d_nameMap = nameMap;
    }

    protected FDSNameMap getNameMap() {
        return d_nameMap;
    }
}
