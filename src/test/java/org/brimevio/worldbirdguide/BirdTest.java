/*
 * Checks how Bird reads its months JSON. Keys m1 to m12 become month numbers with float counts,
 * and the largest count is tracked. Reading stops at the first key that is not a month, keeping
 * what came before. Text that is not JSON, or null, gives an empty map and a largest value of -1.
 */
package org.brimevio.worldbirdguide;

import static org.junit.Assert.*;

import org.brimevio.worldbirdguide.data.Bird;
import org.junit.Test;

import java.util.Date;
import java.util.Map;

public class BirdTest {
	private static Bird bird(String months) {
		return new Bird(1, "Prosthemadera novaeseelandiae", "Tui", 1, new Date(), months);
	}

	@Test
	public void monthsKeepWhatParsesAndTrackTheLargest() {
		Bird good = bird("{\"m1\":3,\"m12\":5.5}");
		assertEquals(Map.of(1, 3f, 12, 5.5f), good.getMonths());
		assertEquals(5.5f, good.getMonthsMaxVal(), 0);

		// parsing stops at the first key that is no month
		Bird partial = bird("{\"m2\":4,\"x\":9,\"m3\":1}");
		assertEquals(Map.of(2, 4f), partial.getMonths());
		assertEquals(4f, partial.getMonthsMaxVal(), 0);

		for (String bad : new String[] { "not json", null }) {
			Bird none = bird(bad);
			assertTrue(none.getMonths().isEmpty());
			assertEquals(-1f, none.getMonthsMaxVal(), 0);
		}
	}
}
