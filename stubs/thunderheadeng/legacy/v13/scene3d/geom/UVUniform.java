// Stand-in for the maker's thunderheadeng library (not available): UVUniform, the old (file format
// 13) uniform texture coordinate generator, kept so old model files can be read.
package thunderheadeng.legacy.v13.scene3d.geom;

import java.io.Serializable;

/**
 * Old uniform texture coordinate generator; it has no state.
 */
public class UVUniform implements IUVPrim, Serializable
{
	static final long serialVersionUID = 1;
}
