// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): the channels of a material (diffuse, specular, opacity, normal map).
package thunderheadeng.scene3d.geom;

/** Channels of a material; each may have a color and a texture. */
public enum MatChannel
{
	DIFFUSE,
	SPECULAR,
	OPACITY,
	NORMAL;
}
