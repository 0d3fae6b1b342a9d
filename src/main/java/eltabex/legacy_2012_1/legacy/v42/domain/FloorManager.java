/*
 * Legacy v42 floor container built on APyroUniqueMap; its one override supplies a new
 * current-domain FloorManager as its Composite group.
 */
package eltabex.legacy_2012_1.legacy.v42.domain;

import java.io.Serializable;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.Floor;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroUniqueMap;

public class FloorManager extends APyroUniqueMap<Floor> implements Serializable {
	/**
	 * Changing this value makes FloorManager data serialized with it fail to deserialize.
	 */
	static final long serialVersionUID = 1L;
	
	@Override
	protected Composite<Floor> newGroup() {
		return new eltabex.legacy_2012_1.domain.FloorManager();
	}
}
