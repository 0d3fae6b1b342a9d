/*
 * Legacy v42 container for ExSpec entries built on ADepPyroUniqueMap; its one override names the
 * current-domain ExSpecList as the Composite group it creates.
 */
package eltabex.legacy_2012_1.legacy.v42.domain;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class ExSpecList extends ADepPyroUniqueMap<ExSpec> {
	static final long serialVersionUID = 1L;

	@Override
	protected Composite<ExSpec> newGroup() {
		// A fresh instance is created on each call, so no group is shared between calls.
		return new eltabex.legacy_2012_1.domain.ExSpecList();
	}
}
