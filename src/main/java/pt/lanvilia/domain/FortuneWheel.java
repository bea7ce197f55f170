/*
 * Picks one of twenty equally likely sectors from caller randomness and pays that sector's entry
 * in RETURNS as thousandths of the stake, rounded down through Money.ratio. permitted accepts a
 * payout only if some sector would produce it for that stake.
 */
package pt.lanvilia.domain;

import java.util.List;
import java.util.function.IntUnaryOperator;

/** Twenty-sector wheel with a theoretical 95% return. */
public final class FortuneWheel {
    /**
     * Thousandths of the stake: 1500 pays 1.5 times, so stake 333 gives 333 × 1500 / 1000 = 499.5,
     * rounded down to 499.
     */
    public static final List<Integer> RETURNS = List.of(0, 500, 1000, 0, 1500, 500, 0, 2000, 500, 1000,
            0, 500, 3000, 0, 500, 1000, 0, 500, 5000, 1500);

    private FortuneWheel() {}

    /** Exactly one equiprobable sector. */
    public static int draw(IntUnaryOperator random) {
        int n = random.applyAsInt(RETURNS.size());
        if (n < 0 || n >= RETURNS.size()) {
            throw new DomainException("invalid");
        }
        return n;
    }

    /** Pays the selected sector's return, in thousandths of the stake. */
    public static long payout(long stake, int sector) {
        Money.positive(stake);
        if (sector < 0 || sector >= RETURNS.size()) {
            throw new DomainException("invalid");
        }
        return Money.ratio(stake, RETURNS.get(sector), 1_000L);
    }

    public static long maximumPayout(long stake) {
        Money.positive(stake);
        // Five times the stake matches the largest entry, 5000.
        return Money.multiply(stake, 5);
    }

    public static boolean permitted(long stake, long payout) {
        return RETURNS.stream().anyMatch(v -> Money.ratio(stake, v, 1_000L) == payout);
    }
}
