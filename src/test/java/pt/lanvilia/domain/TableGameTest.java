/*
 * Tests TableGame, the multi-player table used here for poker, player-versus-player blackjack,
 * coin and dice. table opens a lobby and seats the players. start takes a dealer seat and an
 * IntUnaryOperator that answers each random draw, so fixed operators give fixed deals. act,
 * timeout and departure each return the next table, and payouts maps each player to what they get
 * back once the hand ends.
 */
package pt.lanvilia.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.lanvilia.domain.TestCards.c;
import static pt.lanvilia.domain.TestCards.dealing;
import static pt.lanvilia.domain.TestCards.fails;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntUnaryOperator;
import org.junit.jupiter.api.Test;
import pt.lanvilia.domain.CasinoLedger.Kind;

class TableGameTest {
    static final UUID ID = new UUID(1, 0), MACHINE = new UUID(1, 1);
    static final UUID A = new UUID(2, 0), B = new UUID(2, 1), C = new UUID(2, 2);
    /** Fisher-Yates that swaps every card with itself: the deck stays in order. */
    static final IntUnaryOperator ORDERED = bound -> bound - 1;

    /** Lobby opened by A (dealer seat 0, coin side 1), then B and C join with the given buy-ins. */
    static TableGame table(Kind kind, long... buyIns) {
        UUID[] players = {A, B, C};
        var table = TableGame.lobby(ID, MACHINE, kind, A, buyIns[0], 1, 0, 0);
        for (int i = 1; i < buyIns.length; i++) table = table.join(players[i], buyIns[i]);
        return table;
    }

    @Test
    void lobbyNeedsMatchingBuyInsAFreeSeatAndTwoPlayers() {
        var lone = table(Kind.DICE, 100);
        // One player cannot start. A buy-in of 50 against A's 100 is refused, and a coin table
        // with two players has no free seat.
        fails("table_players", () -> lone.start(0, ORDERED));
        fails("table_unavailable", () -> lone.join(B, 50));
        fails("table_unavailable", () -> table(Kind.COIN, 100, 100).join(C, 100));
        // When the last player leaves the lobby, no table remains.
        assertNull(lone.leaveLobby(A));
    }

    @Test
    void headsUpDealerPostsSmallBlindActsFirstAndTimesOut() {
        var hand = table(Kind.POKER, 1000, 1000).start(0, ORDERED);
        // Heads-up with A as dealer, A posts 10 and B posts 20, and A acts first.
        assertEquals(List.of(10L, 20L), hand.seats().stream().map(TableGame.Seat::streetBet).toList());
        assertEquals(0, hand.actor());
        fails("table_turn", () -> hand.act(B, "check", 0, 1));
        // Checking while facing 20 is refused.
        fails("poker_call", () -> hand.act(A, "check", 0, 1));
        // A timeout at time 2 folds A, who loses the 10 blind to B.
        assertEquals(Map.of(A, 990L, B, 1010L), hand.timeout(2).payouts());
        // After A calls, the timeout at time 2 closes the first street and deals three board
        // cards.
        var flop = hand.act(A, "call", 0, 1).timeout(2);
        assertEquals(1, flop.street());
        assertEquals(3, flop.board().size());
    }

    @Test
    void raiseMustAddTheLastRaiseAndShortAllInDoesNotReopenRaising() {
        var hand = table(Kind.POKER, 1000, 1000, 80).start(0, ORDERED);
        // Raising to 30 adds only 10 over the 20 blind. Raising to 60 adds 40, which becomes the
        // minimum raise, so B's raise to 90, adding only 30, is refused.
        fails("poker_raise", () -> hand.act(A, "raise", 30, 1));
        var raised = hand.act(A, "raise", 60, 1);
        assertEquals(40, raised.minimumRaise());
        fails("poker_raise", () -> raised.act(B, "raise", 90, 1));
        var allIn = raised.act(B, "call", 0, 1).act(C, "allin", 0, 1);
        // C's all-in to 80 adds only 20, short of 40, so the minimum raise stays 40; A, who has
        // already acted, may call but not raise.
        assertEquals(80, allIn.currentBet());
        assertEquals(40, allIn.minimumRaise());
        fails("poker_raise", () -> allIn.act(A, "raise", 200, 1));
        var flop = allIn.act(A, "call", 0, 1).act(B, "call", 0, 1);
        assertEquals(1, flop.street());
        // Three players at 80 each make a pot of 240.
        assertEquals(240, flop.pot());
    }

    @Test
    void sidePotGoesToTheBiggerStacksAndTheMainPotToTheShortWinner() {
        // Seats 1, 2, 0 are dealt in turn; C holds aces, B kings, A queens; dry board.
        var hand = table(Kind.POKER, 1000, 1000, 100).start(0, dealing(c(13, 0), c(1, 0), c(12, 0),
                c(13, 1), c(1, 1), c(12, 1), c(2, 2), c(7, 3), c(9, 2), c(11, 3), c(4, 0)));
        // With no choices left, the board runs out to five cards. C's 100 from each of the three
        // players forms a 300 main pot, which C wins. The remaining 900 each from A and B forms an
        // 1800 side pot, which B wins.
        var done = hand.act(A, "allin", 0, 1).act(B, "call", 0, 1).act(C, "call", 0, 1);
        assertEquals(5, done.board().size());
        assertEquals(Map.of(A, 0L, B, 1800L, C, 300L), done.payouts());
    }

    @Test
    void departureFoldsOrStandsTheLeaver() {
        // C leaving at time 1 folds C, and the action stays with A.
        var poker = table(Kind.POKER, 1000, 1000, 1000).start(0, ORDERED).departure(C, 1);
        assertTrue(poker.seat(C).folded());
        assertEquals(0, poker.actor());
        // B leaving next folds B, so A wins the 10 and 20 blinds posted by B and C.
        assertEquals(Map.of(A, 1030L, B, 990L, C, 980L), poker.departure(B, 2).payouts());
        // B (16) draws a five to 21 and stands; A (19) leaves and stands.
        var blackjack = table(Kind.BLACKJACK_PVP, 100, 100).start(0,
                dealing(c(10, 0), c(10, 1), c(6, 0), c(9, 1), c(5, 2)));
        // Seat 1, B, acts first.
        assertEquals(1, blackjack.actor());
        var hit = blackjack.act(B, "hit", 0, 1);
        assertEquals(0, hit.actor());
        // A leaving stands on 19, so B's 21 wins both buy-ins.
        assertEquals(Map.of(A, 0L, B, 200L), hit.departure(A, 2).payouts());
    }

    @Test
    void coinPaysTheCalledSideAndDiceTiesSplitFromTheDealersLeft() {
        // A called side 1; a draw of 0 does not give A the pot, so B takes both buy-ins.
        var coin = table(Kind.COIN, 100, 100).start(0, bound -> 0);
        assertEquals(Map.of(A, 0L, B, 200L), coin.payouts());
        var rolls = List.of(5, 5, 0, 0, 5, 5).iterator();
        var dice = table(Kind.DICE, 5, 5, 5).start(0, bound -> rolls.next());
        // Each result is the operator's answer plus one, two rolls per player.
        assertEquals(List.of(6, 6, 1, 1, 6, 6), dice.results());
        // Two players tie on 12 and split the 15 pot, 7 to A and 8 to C.
        assertEquals(Map.of(A, 7L, B, 0L, C, 8L), dice.payouts());
    }
}
