/*
 * Deals Blackjack rounds from fixed decks, in the order noted above, and checks naturals, the
 * dealer's drawing rule and busts. payout(stake) is the total returned, such as 250 on 100 for a
 * natural, 200 for a win, 100 for a push and 0 for a loss.
 */
package pt.lanvilia.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.lanvilia.domain.TestCards.c;
import static pt.lanvilia.domain.TestCards.deck;
import static pt.lanvilia.domain.TestCards.fails;

import org.junit.jupiter.api.Test;
import pt.lanvilia.domain.Blackjack.Outcome;

// Deal order: player, dealer, player, dealer, then draws.
class BlackjackTest {
    @Test
    void naturalPaysThreeToTwoAndTwoNaturalsPush() {
        var natural = Blackjack.deal(deck(c(1, 0), c(9, 0), c(13, 0), c(9, 1)));
        assertTrue(natural.finished());
        assertEquals(Outcome.BLACKJACK, natural.outcome());
        assertEquals(250, natural.payout(100));
        // The three-to-two win on a stake of 101 would be 151.5, so an odd stake is refused for a
        // natural.
        fails("blackjack_even", () -> natural.payout(101));
        var both = Blackjack.deal(deck(c(1, 0), c(1, 1), c(13, 0), c(12, 1)));
        assertEquals(100, both.payout(100));
        assertEquals(Outcome.LOSS, Blackjack.deal(deck(c(10, 0), c(1, 1), c(9, 0), c(12, 1))).outcome());
    }

    @Test
    void dealerDrawsBelowSeventeenAndStandsOnSoftSeventeen() {
        var drawn = Blackjack.deal(deck(c(10, 0), c(10, 1), c(8, 0), c(6, 1), c(5, 2))).stand();
        assertEquals(3, drawn.dealer().size());
        assertEquals(Outcome.LOSS, drawn.outcome());
        // The dealer keeps two cards here, and getting 100 back on 100 is a push.
        var soft = Blackjack.deal(deck(c(10, 0), c(1, 1), c(7, 0), c(6, 1))).stand();
        assertEquals(2, soft.dealer().size());
        assertEquals(100, soft.payout(100));
    }

    @Test
    void bustLosesAtOnceAndTwentyOneStandsByItself() {
        // The hit busts the player and ends the round before the dealer draws, so any further hit
        // is refused.
        var bust = Blackjack.deal(deck(c(10, 0), c(10, 1), c(6, 0), c(7, 1), c(10, 2))).hit();
        assertEquals(2, bust.dealer().size());
        assertEquals(0, bust.payout(100));
        fails("round_finished", bust::hit);
        // Reaching 21 ends the player's turn without a stand; the dealer then draws a third card
        // and the player wins.
        var won = Blackjack.deal(deck(c(10, 0), c(10, 1), c(6, 0), c(6, 1), c(5, 2), c(10, 3))).hit();
        assertEquals(3, won.dealer().size());
        assertEquals(200, won.payout(100));
    }
}
