package eltabex.legacy_2006_2.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/** A 2006 boundary output record's extra parameters, as the FDS 4 reader sets them. */
class BNDFRecordTest {

	@Test
	void extraParameterSetBeforeTheRecordIsAddedIsKept() {
		// the reader sets the parameters of a BNDF line before it adds the record to the model
		BNDFRecord rec = new BNDFRecord(null, "PRESSURE_COEFFICIENT");
		UnitDouble charVel = new UnitDouble(2.5, SI.METER.divide(SI.SECOND));
		rec.setExtraParam("CHARACTERISTIC_VELOCITY", charVel, 8);

		assertEquals(charVel, rec.getExtraParam("CHARACTERISTIC_VELOCITY"));
		assertEquals(charVel, ((BNDFRecord) rec.clone()).getExtraParam("CHARACTERISTIC_VELOCITY"));
	}
}
