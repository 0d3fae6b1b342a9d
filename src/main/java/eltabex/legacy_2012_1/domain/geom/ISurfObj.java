/*
 * Surface objects are FDS objects that carry an array of surfaces, a face count, a surface filter
 * and a texture-mapping origin, read and written through paired getters and setters.
 */
package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;

public interface ISurfObj extends FDSObject {
    IObjectFilter<Surface> getSurfFilter();

    Surface[] getSurfaces();
    
    void setSurfaces(Surface[] surfaces);
    
    int getNumFaces();
    
    /** Texture mapping origin. */
    TexOrigin getTextureOrigin();
    
    void setTextureOrigin(TexOrigin origin);
    
}
