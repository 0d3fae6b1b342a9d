// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): a material with a texture size that can be copied.
package thunderheadeng.scene3d.geom;

import thunderheadeng.units.UnitDouble;

/** A material with the size its textures cover, that can be copied. */
public interface IAdvancedMaterial extends IMaterial
{
	/** @return the width one texture image covers. */
	public UnitDouble getWidth();

	/** @return the height one texture image covers. */
	public UnitDouble getHeight();

	public IAdvancedMaterial clone_2();
}
