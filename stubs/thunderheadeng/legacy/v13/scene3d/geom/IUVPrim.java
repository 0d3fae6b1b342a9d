// Stand-in for the maker's thunderheadeng library (not available): IUVPrim, the old (file format
// 13) type of texture coordinate generators, kept so old model files can be read.
package thunderheadeng.legacy.v13.scene3d.geom;

/**
 * Old texture coordinate generator type.
 */
public interface IUVPrim
{
}
