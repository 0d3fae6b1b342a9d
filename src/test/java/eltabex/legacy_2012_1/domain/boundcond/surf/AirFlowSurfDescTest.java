/*
 * Checks that two separately built FanSurfDesc count as one HashSet element, and likewise two
 * InFlowSurfDesc. This needs equals and hashCode to agree for equal descriptions.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class AirFlowSurfDescTest {

	@Test
	void equalFanDescriptionsAreOneSetElement() {
		Set<ISurfDesc> set = new HashSet<ISurfDesc>();
		set.add(new FanSurfDesc());
		set.add(new FanSurfDesc());
		assertEquals(1, set.size());
	}

	@Test
	void equalExhaustDescriptionsAreOneSetElement() {
		Set<ISurfDesc> set = new HashSet<ISurfDesc>();
		set.add(new InFlowSurfDesc());
		set.add(new InFlowSurfDesc());
		assertEquals(1, set.size());
	}
}
