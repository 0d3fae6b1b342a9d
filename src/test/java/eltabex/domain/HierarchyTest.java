package eltabex.domain;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import eltabex.EltaBex;
import eltabex.domain.geom.ModelComposite;

class HierarchyTest {

	/** A group selected together with one of its members: the common parent is the group's parent either way round. */
	@Test
	void commonParentOfAGroupAndItsMemberDoesNotDependOnOrder() {
		EltaBex.initSharedTestInstance();
		ModelComposite top = EltaBex.getApp().getMediator().getObstructions();
		ModelComposite group = new ModelComposite("Group");
		ModelComposite member = new ModelComposite("Member");
		top.add(group);
		group.add(member);

		assertSame(top, Hierarchy.getCommonParent(List.of(group, member)));
		assertSame(top, Hierarchy.getCommonParent(List.of(member, group)));
	}
}
