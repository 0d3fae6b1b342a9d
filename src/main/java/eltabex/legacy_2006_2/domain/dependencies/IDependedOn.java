package eltabex.legacy_2006_2.domain.dependencies;

import eltabex.legacy_2006_2.domain.UniqueElement;

/**
 * An object that IDependent objects can depend upon.
 */
public interface IDependedOn extends UniqueElement {
	
}
