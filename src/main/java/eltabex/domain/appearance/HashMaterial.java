package eltabex.domain.appearance;

/**
 * Wraps a Material so that it hashes and compares by content (see
 * {@link Material#pseudoEquals(Material)}) instead of by identity.
 */
public class HashMaterial {

  public final Material mat;

  public HashMaterial(Material mat) {
    this.mat = mat;
  }

  @Override
  public int hashCode() {
    // Must agree with pseudoEquals, or equal materials could land in different hash buckets.
    return mat.pseudoHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Only another HashMaterial can be equal; the wrapped Material alone is not.
    if (obj == this) return true;
    if (!(obj instanceof HashMaterial)) return false;
    return mat.pseudoEquals(((HashMaterial) obj).mat);
  }
}
