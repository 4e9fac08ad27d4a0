/*
 * Plain JUnit tests of ScoreHolder's slot bookkeeping and Treffer ordering, with no Android
 * runtime. AddTreffer and DelTreffer are checked for both round shapes, for an empty round and for
 * a hit past the last slot. A small end is sorted to confirm the score-sheet order.
 */
package com.garrivik.ascounter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.garrivik.ascounter.ScoreHolder.Passe.Treffer;

import java.util.Arrays;

import org.junit.Test;

public class ScoreHolderTest {
	@Test
	public void addTrefferFillsEndsInOrderAndIgnoresHitsPastTheLastEnd() {
		for (boolean fita : new boolean[] { false, true }) {
			ScoreHolder round = new ScoreHolder(fita);
			int arrows = fita ? 6 : 3;
			// One hit more than the slots: 31 for indoor (10 × 3) and 37 for Fita (6 × 6); the
			// last one must be dropped.
			Treffer[] hits = new Treffer[round.passen.length * arrows + 1];
			for (int i = 0; i < hits.length; i++) {
				hits[i] = Ui.hit(50, 50, 5, false);
				round.AddTreffer(hits[i]);
			}
			assertEquals(hits.length - 1, round.TrefferCount);
			// hits[arrows] is the first hit after end 1 is full, so it must open end 2 at slot 0.
			assertSame(hits[arrows], round.passen[1].treffer[0]);
			// The next-to-last hit fills the very last slot; the extra hit after it changes
			// nothing.
			assertSame(hits[hits.length - 2], round.passen[round.passen.length - 1].treffer[arrows - 1]);
		}
	}

	@Test
	public void delTrefferTakesTheLastHitAndLeavesAnEmptyRound() {
		ScoreHolder round = new ScoreHolder(false);
		// Deleting from an empty round must leave the count at 0, not at -1.
		round.DelTreffer();
		assertEquals(0, round.TrefferCount);
		for (int i = 0; i < 4; i++) {
			round.AddTreffer(Ui.hit(50, 50, 8, false));
		}
		round.DelTreffer();
		assertEquals(3, round.TrefferCount);
		// The fourth hit sat at index 3: 3 / 3 = end 1 and 3 % 3 = slot 0, so that slot is
		// cleared.
		assertNull(round.passen[1].treffer[0]);
		round.AddTreffer(Ui.hit(50, 50, 8, false));
		// After a delete, adding refills the slot just freed.
		assertEquals(4, round.TrefferCount);
	}

	@Test
	public void scoreSheetOrderIsHighestFirstWithXBeforeTen() {
		Treffer seven = Ui.hit(0, 0, 7, false), ten = Ui.hit(0, 0, 10, false), x = Ui.hit(0, 0, 10, true), miss = Ui.hit(0, 0, 0, false);
		Treffer[] end = { seven, ten, miss, x };
		Arrays.sort(end);
		// A miss (0) sorts last, and the X sorts before the plain 10 even though both have
		// Ringzahl 10.
		assertArrayEquals(new Treffer[] { x, ten, seven, miss }, end);
	}
}
