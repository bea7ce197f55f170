/*
 * Checks the payout tables of the house games and the bank reservation CasinoLedger derives from
 * them. Each test pins a few table entries. The last test checks that maximumPayout on a stake of
 * 100 equals the largest payout each game can return.
 */
package pt.lanvilia.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.lanvilia.domain.TestCards.fails;

import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import pt.lanvilia.domain.CasinoLedger.Kind;
import pt.lanvilia.domain.Roulette.Bet;
import pt.lanvilia.domain.Roulette.Type;

class HouseGamesTest {
    @Test
    void slotsPayTheTripleTableOrEvenMoneyOnAPair() {
        assertEquals(100, Slots.multiplier(0, 0, 0));
        assertEquals(6, Slots.multiplier(7, 7, 7));
        // A pair in any two positions pays even money.
        assertEquals(1, Slots.multiplier(3, 5, 3));
        assertEquals(0, Slots.multiplier(0, 1, 2));
        int total = 0;
        for (int a = 0; a < 8; a++) for (int b = 0; b < 8; b++) for (int c = 0; c < 8; c++) total += Slots.multiplier(a, b, c);
        // Of the 512 outcomes, 168 are exact pairs paying 1 each. The eight triples therefore sum
        // to 320, and the average return is 488/512, about 95.3%.
        assertEquals(488, total);
    }

    @Test
    void fiveReelsPayTheLeadingRunOfTheFirstSymbol() {
        // Only the run starting at the first reel counts: three of a symbol pay 50 and four pay
        // 100. A break at the second reel pays nothing, however many reels match later.
        assertEquals(50, FiveReelSlots.multiplier(List.of(3, 3, 3, 1, 3)));
        assertEquals(100, FiveReelSlots.multiplier(List.of(3, 3, 3, 3, 1)));
        assertEquals(68, FiveReelSlots.multiplier(List.of(7, 7, 7, 7, 7)));
        assertEquals(0, FiveReelSlots.multiplier(List.of(3, 1, 3, 3, 3)));
        // Five of symbol 0 pay 1000 times the stake, so a stake of 10 returns 10_000.
        assertEquals(10_000, FiveReelSlots.payout(10, List.of(0, 0, 0, 0, 0)));
    }

    @Test
    void rouletteOutsideBetsPayDoubleAndLoseOnZeroNumbersPay36() {
        // Half of the numbers 1 to 36 are red; zero loses both the red and the even bet.
        assertEquals(18, IntStream.range(1, 37).filter(Roulette::isRed).count());
        assertEquals(2, Bet.outside(Type.RED).multiplier(32));
        assertEquals(0, Bet.outside(Type.RED).multiplier(0));
        assertEquals(2, Bet.outside(Type.BLACK).multiplier(10));
        assertEquals(0, Bet.outside(Type.BLACK).multiplier(19));
        assertEquals(2, Bet.outside(Type.EVEN).multiplier(36));
        assertEquals(0, Bet.outside(Type.EVEN).multiplier(0));
        assertEquals(2, Bet.outside(Type.ODD).multiplier(35));
        // A straight number bet pays 36 times the stake, including a bet on 0.
        assertEquals(3_600, Bet.number(0).payout(100, 0));
        assertEquals(0, Bet.number(17).payout(100, 18));
    }

    @Test
    void plinkoPaysByTheCountOfRightBounces() {
        assertEquals(0, Plinko.pocket(Collections.nCopies(12, 0)));
        // Six right bounces out of 12 land in pocket 6.
        assertEquals(6, Plinko.pocket(List.of(1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0)));
        assertEquals(3_200, Plinko.payout(100, 0));
        // Pocket 0 pays 32 times the stake, and pocket 6 pays a quarter of it.
        assertEquals(25, Plinko.payout(100, 6));
    }

    @Test
    void wheelSectorsPayThousandthsAndAverage95Percent() {
        // Sector 18 pays 5 times the stake, and sector 0 pays nothing.
        assertEquals(500, FortuneWheel.payout(100, 18));
        assertEquals(0, FortuneWheel.payout(100, 0));
        assertEquals(20 * 950, FortuneWheel.RETURNS.stream().mapToInt(Integer::intValue).sum());
    }

    @Test
    void chickenRoadPays95PercentOfFairOddsPerSafeColumn() {
        // A roll of 0 crashes and a roll of 4 crosses.
        assertFalse(ChickenRoad.cross(bound -> 0));
        assertTrue(ChickenRoad.cross(bound -> 4));
        assertEquals(100, ChickenRoad.payout(100, 0));
        // Zero columns return the stake; one column pays 118 and ten columns pay 884 on a stake of
        // 100.
        assertEquals(118, ChickenRoad.payout(100, 1));
        assertEquals(884, ChickenRoad.payout(100, 10));
        // 119 on 100 is above the one-column payout and is not permitted.
        assertFalse(ChickenRoad.permitted(100, 119));
        fails("invalid", () -> ChickenRoad.validate(List.of(0, 1), true));
        fails("invalid", () -> ChickenRoad.validate(List.of(1, 0), false));
    }

    @Test
    void horseRacePays38TenthsOnTheWinnerOnly() {
        var order = List.of(2, 0, 1, 3);
        // Horse 2 finishes first and pays 3.8 times the stake of 10; any other horse pays 0, and a
        // finish order with a repeated horse is refused.
        assertEquals(38, HorseRace.payout(10, 2, order));
        assertEquals(0, HorseRace.payout(10, 0, order));
        fails("invalid", () -> HorseRace.validate(List.of(0, 0, 1, 2)));
    }

    @Test
    void reservationCoversTheLargestReturnOfEachGame() {
        // Each reservation is the stake times the game's largest multiplier shown above: 100 for
        // three reels, 1000 for five, 36 for roulette, 2.5 for a natural, 32 for plinko, 5 for the
        // wheel, the ten-column chicken payout, and 3.8 for horses.
        assertEquals(10_000, CasinoLedger.maximumPayout(Kind.SLOTS, 100));
        assertEquals(100_000, CasinoLedger.maximumPayout(Kind.SLOTS_FIVE, 100));
        assertEquals(3_600, CasinoLedger.maximumPayout(Kind.ROULETTE, 100));
        assertEquals(250, CasinoLedger.maximumPayout(Kind.BLACKJACK, 100));
        assertEquals(3_200, CasinoLedger.maximumPayout(Kind.PLINKO, 100));
        assertEquals(500, CasinoLedger.maximumPayout(Kind.WHEEL, 100));
        assertEquals(884, CasinoLedger.maximumPayout(Kind.CHICKEN, 100));
        assertEquals(380, CasinoLedger.maximumPayout(Kind.HORSES, 100));
    }
}
