package eltabex.legacy_2012_1.domain.dependencies;

/**
 * The strength of a dependency link from a dependent object to an object it depends on. It decides
 * what happens to the dependent when the depended-on object is deleted.
 */
public enum DLink {
	/** The reference may be cleared: the dependent stays and drops or replaces the reference. */
	WEAK,
	/** The dependent cannot exist without the depended-on object, and is deleted along with it. */
	STRONG,
	/** The reference must be replaced by another object before the depended-on object can go. */
	REQUIRED
}
