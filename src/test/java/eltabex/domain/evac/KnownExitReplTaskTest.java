/*
 * Runs the same replacement with today's entrance and with the 2012 one. Each entrance holds a
 * known-door probability map, and the test checks that replacing an exit that is not in that map
 * leaves the known exit at 0.5.
 */
package eltabex.domain.evac;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import eltabex.domain.NamedPyroObject;

/** Replacing an exit in an entrance's known doors, in today's model and in the 2012 one. */
class KnownExitReplTaskTest {

	@Test
	void replacingAnExitThatIsNotAKnownDoor() {
		Entr entr = new Entr("Entr");
		Exit known = new Exit("Known");
		Map<NamedPyroObject, Double> probs = new LinkedHashMap<>(Map.of(known, 0.5));
		entr.setProp("KNOWN_DOOR_PROBS", probs);
		// "Old" is not a key of the map, so the known exit keeps its 0.5.
		entr.taskReplaceDep(new Exit("Old"), new Exit("New")).run();
		assertEquals(0.5, probs.get(known));

		eltabex.legacy_2012_1.domain.evac.Entr oldEntr = new eltabex.legacy_2012_1.domain.evac.Entr("Entr");
		eltabex.legacy_2012_1.domain.evac.Exit oldKnown = new eltabex.legacy_2012_1.domain.evac.Exit("Known");
		Map<eltabex.legacy_2012_1.domain.NamedPyroObject, Double> oldProbs = new LinkedHashMap<>(Map.of(oldKnown, 0.5));
		oldEntr.setProp("KNOWN_DOOR_PROBS", oldProbs);
		// In the 2012 entrance, the replacement is the known exit itself, and since "Old" is
		// absent, its 0.5 must stay.
		oldEntr.taskReplaceDep(new eltabex.legacy_2012_1.domain.evac.Exit("Old"), oldKnown).run();
		assertEquals(0.5, oldProbs.get(oldKnown));
	}
}
