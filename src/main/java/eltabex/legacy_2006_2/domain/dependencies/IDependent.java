/*
 * Declares how an object reports the IDependedOn objects it relies on and builds Tasks that update
 * it after one is replaced or changed, or before one is renamed.
 */
package eltabex.legacy_2006_2.domain.dependencies;

import java.util.Set;

import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public interface IDependent
{
    public abstract String getTypeDescription();
    public abstract void getObjectsDependedOn(Set<IDependedOn> dependedOn, Class<IDependedOn> type);
    public abstract boolean dependsOnObject(IDependedOn dependedOn);
    public abstract Task taskUpdateAfterDependedOnReplaced(IDependedOn oldDependedOn, IDependedOn newDependedOn);
    public abstract Task taskUpdateBeforeDependedOnRenamed(IDependedOn dependedOn, String newName);
    public abstract Task taskUpdateAfterDependedOnChanged(IDependedOn dependedOn, Object change);
}
