/*
 * Seats alice and bob at one shared table with a 1.00 buy-in each and plays the table games
 * through to the end. The seat helper returns the open host for the test's try-with-resources to
 * close, and the turn helper finds whose turn it is by which player sees the action button. Each
 * finished table must have paid the whole 200 cent pot into pending credit, with one history row
 * per player.
 */
package pt.lanvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.lanvilia.domain.TableGame;

/** J19-J23 and the tables' part of J25: alice and bob at one shared table, 1.00 buy-in each. */
class TablesJobsTest {
    @TempDir Path dir;

    /** alice opens ITEM and joins with 1.00 (after pressing PICKS), then bob joins; both buy-ins go to escrow. */
    private CasinoHost seat(String item, String... picks) throws Exception {
        var h = CasinoHost.start(dir);
        h.open(item);
        h.join("bob");
        h.type("alice", "Stake", "1.00");
        for (String pick : picks) h.run("press alice " + pick);
        h.run("press alice Join the table", "use bob 2 1 0", "press bob Join the table");
        // 1.00 is 100 cents, so each wallet falls from 100_000 to 99_900 and escrow holds 200.
        assertEquals(List.of(99_900L, 99_900L, 200L), List.of(h.wallet("alice"), h.wallet("bob"), table(h).escrow()));
        return h;
    }

    /**
     * Takes the first table in the ledger; each of these tests opens just one.
     */
    private static TableGame table(CasinoHost h) { return h.data().ledger().tables().values().iterator().next(); }

    /** The whole pot went to the players' pending credit, with a history row each. */
    private static void assertPaid(CasinoHost h) {
        assertTrue(table(h).finished());
        assertEquals(200, h.pending("alice") + h.pending("bob"));
        assertEquals(2, h.data().ledger().history().size());
    }

    /** The player whose turn it is sees BUTTON, the other does not; that one presses it. */
    private static String turn(CasinoHost h, String button) {
        boolean alice = !h.button("alice", button).isEmpty();
        // Exactly one of the two may see the button; the check fails if both or neither see it.
        assertNotEquals(alice, !h.button("bob", button).isEmpty());
        String actor = alice ? "alice" : "bob";
        h.run("press " + actor + " " + button);
        return actor;
    }

    @Test
    void pokerFoldGivesThePotToTheOther() throws Exception {
        try (var h = seat("poker_table")) {
            h.run("press alice Start");
            String folder = turn(h, "Fold");
            assertPaid(h);
            // The player who did not fold gets back more than their own 100 cent buy-in.
            assertTrue(h.pending(folder.equals("alice") ? "bob" : "alice") > 100);
        }
    }

    @Test
    void multiplayerBlackjackStandsInTurn() throws Exception {
        try (var h = seat("multiplayer_blackjack_table")) {
            h.run("press alice Start");
            // At most two stands, one per seat, stopping early once the table has finished.
            for (int stand = 0; stand < 2 && !table(h).finished(); stand++) turn(h, "Stand");
            assertPaid(h);
        }
    }

    @Test
    void diceRollsForEverySeat() throws Exception {
        try (var h = seat("dice_table")) {
            h.run("press alice Start");
            assertPaid(h);
            assertEquals(4, h.display().result().length);
        }
    }

    @Test
    void coinFlipPaysOneSide() throws Exception {
        try (var h = seat("coin_table", "Tails")) {
            // Pressing Tails before joining stores choice 1.
            assertEquals(1, table(h).coinChoice());
            h.run("press alice Start");
            assertPaid(h);
            // The coin pays one side, so one player holds the whole 200.
            assertEquals(200, Math.max(h.pending("alice"), h.pending("bob")));
        }
    }

    @Test
    void leavingTheLobbyReturnsTheBuyIn() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.open("dice_table");
            h.type("alice", "Stake", "1.00");
            h.run("press alice Join the table", "press alice Leave");
            // Leaving before the start returns the 100 cent buy-in as pending credit rather than
            // to the wallet, removes the table and records one history row.
            assertEquals(List.of(99_900L, 100L), List.of(h.wallet("alice"), h.pending("alice")));
            assertTrue(h.data().ledger().tables().isEmpty());
            assertEquals(1, h.data().ledger().history().size());
        }
    }

    @Test
    void closingTheScreenMidHandFolds() throws Exception {
        try (var h = seat("poker_table")) {
            h.run("press alice Start", "press bob Close");
            // Closing the screen during the hand folds bob's seat.
            assertTrue(table(h).seat(h.player("bob").getUUID()).folded());
            assertPaid(h);
        }
    }

    @Test
    void absentPlayerFoldsOnTheNextTicks() throws Exception {
        try (var h = seat("poker_table")) {
            h.run("press alice Start", "tp bob 20 1 0");
            // Moving bob away does not fold him at once; the fold comes on the ticks that follow.
            assertFalse(table(h).seat(h.player("bob").getUUID()).folded());
            h.run("tick 20");
            assertTrue(table(h).seat(h.player("bob").getUUID()).folded());
            assertPaid(h);
        }
    }
}
