package eltabex.domain.appearance;

import java.util.Collection;
import java.util.List;

import eltabex.util.NewObjCache;

/**
 * Avoids duplicate appearances while new ones are created: a material with the same content as
 * an existing or earlier added one is replaced by that one.
 */
public class MaterialCache extends NewObjCache<HashMaterial, Material> {

  /**
   * @param existing the appearances that already exist
   */
  public MaterialCache(Collection<? extends Material> existing) {
    // Existing materials are wrapped in HashMaterial keys, so lookups match them by content.
    super(existing, HashMaterial::new);
  }

  /**
   * @return the materials that were added (not found existing), in the order they were added
   */
  public List<Material> getAddedMaterials() {
    // Materials replaced by an existing equal one are not listed.
    return getAddedObjects();
  }
}
