/*
 * Checks GameState validation and the chicken road steps. The state helper fixes every argument
 * except the kind, reels, number, bet and payout, so each case varies only those. chicken(true,
 * roll) takes one step using the given roll, and chicken(false, ...) cashes out.
 */
package pt.lanvilia.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import pt.lanvilia.domain.CasinoLedger.Kind;

class GameStateTest {
    static final UUID ID = new UUID(3, 0), MACHINE = new UUID(3, 1), PLAYER = new UUID(3, 2);

    static GameState state(Kind kind, List<Integer> reels, int number, String bet, long payout) {
        return new GameState(ID, MACHINE, PLAYER, kind, 100, 0, 0, 1, null, reels, number, bet, -1, payout, true);
    }

    @Test
    void payoutMustMatchTheOutcomeAndSharedGamesAreRefused() {
        assertEquals(100, state(Kind.SLOTS, List.of(0, 0, 1), -1, "", 100).payout());
        // Reels 0, 0, 1 are a pair, worth 100 on a stake of 100, so a payout of 10_000 does not
        // match.
        assertThrows(IllegalArgumentException.class, () -> state(Kind.SLOTS, List.of(0, 0, 1), -1, "", 10_000));
        // RED on 0 pays nothing, so 200 is refused; dice is refused even with a payout of 0.
        assertThrows(IllegalArgumentException.class, () -> state(Kind.ROULETTE, List.of(), 0, "RED", 200));
        assertThrows(IllegalArgumentException.class, () -> state(Kind.DICE, List.of(), -1, "", 0));
    }

    @Test
    void chickenAdvancesCashesOutOrCrashes() {
        var start = GameState.arcade(ID, MACHINE, PLAYER, Kind.CHICKEN, 100, 0, List.of());
        // A roll of 1 is a safe step: one column is crossed and the round stays open.
        var one = start.chicken(true, bound -> 1);
        assertEquals(List.of(1), one.reels());
        assertFalse(one.finished());
        // Cashing out after one column pays 118 on 100.
        assertEquals(118, one.chicken(false, null).payout());
        var crashed = one.chicken(true, bound -> 0);
        assertTrue(crashed.finished());
        assertEquals(0, crashed.payout());
        assertThrows(IllegalStateException.class, () -> crashed.chicken(true, bound -> 1));
        var end = start;
        // Ten safe steps end the round on their own, at 884, the ten-column payout.
        for (int i = 0; i < 10; i++) end = end.chicken(true, bound -> 1);
        assertTrue(end.finished());
        assertEquals(884, end.payout());
    }
}
