/*
 * Drops a ball through twelve rows, each taking 0 or 1 from caller randomness. The pocket is the
 * count of 1s, from 0 to 12, and the payout is that pocket's RETURNS entry in thousandths of the
 * stake, rounded down through Money.ratio.
 */
package pt.lanvilia.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

/** Fixed twelve-row, thirteen-pocket Plinko. */
public final class Plinko {
    public static final int ROWS = 12;
    /**
     * Symmetric around pocket 6: the edges pay 32 times the stake and the centre a quarter of it.
     */
    public static final List<Integer> RETURNS = List.of(
            32000, 12000, 4000, 2000, 1000, 500, 250, 500, 1000, 2000, 4000, 12000, 32000);

    private Plinko() {}

    /** Twelve independent left/right rows. */
    public static List<Integer> draw(IntUnaryOperator random) {
        var path = new ArrayList<Integer>();
        for (int i = 0; i < ROWS; i++) {
            int bit = random.applyAsInt(2);
            if (bit < 0 || bit > 1) {
                throw new DomainException("invalid");
            }
            path.add(bit);
        }
        return List.copyOf(path);
    }

    public static int pocket(List<Integer> path) {
        if (path == null || path.size() != ROWS
                || path.stream().anyMatch(v -> v == null || v < 0 || v > 1)) {
            throw new DomainException("invalid");
        }
        // Only the number of 1s matters, not where they fall in the path.
        return path.stream().mapToInt(Integer::intValue).sum();
    }

    public static long payout(long stake, int pocket) {
        Money.positive(stake);
        if (pocket < 0 || pocket > ROWS) {
            throw new DomainException("invalid");
        }
        // Stake 10 in pocket 6 gives 10 × 250 / 1000 = 2.5, rounded down to 2.
        return Money.ratio(stake, RETURNS.get(pocket), 1_000L);
    }

    public static long maximumPayout(long stake) {
        // Pocket 0 carries the largest entry, as does pocket 12.
        return payout(stake, 0);
    }

    public static boolean permitted(long stake, long payout) {
        // True only if some pocket's return for this stake equals the claimed payout.
        return RETURNS.stream().anyMatch(v -> Money.ratio(stake, v, 1_000L) == payout);
    }
}
