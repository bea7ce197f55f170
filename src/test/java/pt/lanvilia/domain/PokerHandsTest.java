/*
 * Checks PokerHands.best, which returns the strongest five of the given cards as a Rank made of a
 * category number and tie-break values. Ranks compare by category first, then by tie-break values.
 * The helper below boxes its arguments into the list that best takes.
 */
package pt.lanvilia.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.lanvilia.domain.TestCards.c;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class PokerHandsTest {
    static PokerHands.Rank best(int... cards) {
        return PokerHands.best(Arrays.stream(cards).boxed().toList());
    }

    @Test
    void categoriesRankInOrder() {
        // There are nine hands, one for each category from 0 to 8, listed from weakest to
        // strongest.
        var hands = List.of(
                best(c(2, 0), c(5, 1), c(9, 2), c(11, 3), c(13, 0)),
                best(c(2, 0), c(2, 1), c(9, 2), c(11, 3), c(13, 0)),
                best(c(2, 0), c(2, 1), c(9, 2), c(9, 3), c(13, 0)),
                best(c(2, 0), c(2, 1), c(2, 2), c(11, 3), c(13, 0)),
                best(c(6, 0), c(7, 1), c(8, 2), c(9, 3), c(10, 0)),
                best(c(2, 0), c(5, 0), c(9, 0), c(11, 0), c(13, 0)),
                best(c(2, 0), c(2, 1), c(2, 2), c(9, 3), c(9, 0)),
                best(c(2, 0), c(2, 1), c(2, 2), c(2, 3), c(13, 0)),
                best(c(5, 1), c(6, 1), c(7, 1), c(8, 1), c(9, 1)));
        for (int i = 0; i < hands.size(); i++) {
            assertEquals(i, hands.get(i).category());
            // Each hand's category must equal its index, and the hand must beat the one before it.
            assertTrue(i == 0 || hands.get(i).compareTo(hands.get(i - 1)) > 0);
        }
    }

    @Test
    void kickersDecideWithinACategory() {
        // In each comparison both hands share a category, so the result comes from the tie-break
        // values alone.
        assertTrue(best(c(1, 0), c(1, 1), c(13, 2), c(7, 3), c(3, 0))
                .compareTo(best(c(1, 2), c(1, 3), c(12, 0), c(11, 1), c(9, 2))) > 0);
        assertTrue(best(c(13, 0), c(13, 1), c(9, 0), c(9, 1), c(1, 2))
                .compareTo(best(c(13, 2), c(13, 3), c(9, 2), c(9, 3), c(12, 0))) > 0);
        assertTrue(best(c(3, 0), c(3, 1), c(3, 2), c(2, 0), c(2, 1))
                .compareTo(best(c(2, 1), c(2, 2), c(2, 3), c(1, 0), c(1, 1))) > 0);
        // These hands differ only in the second argument of each c call, and they compare equal.
        assertEquals(0, best(c(2, 0), c(5, 1), c(9, 2), c(11, 3), c(13, 0))
                .compareTo(best(c(2, 1), c(5, 2), c(9, 3), c(11, 0), c(13, 1))));
    }

    @Test
    void wheelIsTheLowestStraight() {
        var wheel = best(c(1, 0), c(2, 1), c(3, 2), c(4, 3), c(5, 0));
        // A card with first argument 1 counts low here, giving tie-break 5, and counts high after
        // 13, giving 14.
        assertEquals(new PokerHands.Rank(4, List.of(5)), wheel);
        assertTrue(best(c(2, 0), c(3, 1), c(4, 2), c(5, 3), c(6, 0)).compareTo(wheel) > 0);
        assertEquals(new PokerHands.Rank(4, List.of(14)), best(c(10, 0), c(11, 1), c(12, 2), c(13, 3), c(1, 0)));
        // From seven cards, best keeps the five that form a category 8 hand with tie-break 5 and
        // drops the other two.
        assertEquals(new PokerHands.Rank(8, List.of(5)),
                best(c(1, 2), c(2, 2), c(3, 2), c(4, 2), c(5, 2), c(13, 0), c(12, 1)));
    }

    @Test
    void bestPicksTheStrongestFiveOfSeven() {
        // Seven cards yield category 5, the sixth hand in the ordering list.
        assertEquals(5, best(c(5, 2), c(6, 2), c(7, 0), c(8, 2), c(9, 1), c(13, 2), c(2, 2)).category());
    }
}
