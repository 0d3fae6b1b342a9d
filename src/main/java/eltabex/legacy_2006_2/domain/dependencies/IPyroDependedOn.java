/*
 * Combines the IDependedOn role with IPyroObject and adds no members.
 */
package eltabex.legacy_2006_2.domain.dependencies;

import eltabex.legacy_2006_2.domain.IPyroObject;

public interface IPyroDependedOn
    extends IDependedOn, IPyroObject
{
}
