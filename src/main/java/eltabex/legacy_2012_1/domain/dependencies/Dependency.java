package eltabex.legacy_2012_1.domain.dependencies;

/**
 * One object that depends directly on another, found by a {@link DepSnapshot}, with the kind of
 * its link.
 */
public class Dependency {

	public final DLink link;
	public final IDirectDependent source;

	public Dependency(DLink link, IDirectDependent source) {
		this.link = link;
		this.source = source;
	}

	/** Equal when from the same source object (by identity) with the same link. */
	@Override
	public boolean equals(Object obj) {
		return obj == this
			|| obj instanceof Dependency && ((Dependency) obj).source == source && ((Dependency) obj).link == link;
	}

	@Override
	public int hashCode() {
		// Uses the identity hash so it agrees with equals, which compares sources by identity
		// rather than by their own equals.
		return System.identityHashCode(source) * 31 + link.hashCode();
	}
}
