package pt.lanvilia.domain;

import java.util.List;
import java.util.function.IntUnaryOperator;

/** Ten-column Chicken Road survival game. */
public final class ChickenRoad {
    public static final int MAX_STEPS = 10;
    private ChickenRoad() {}

    /** Samples one column: exactly one of five lanes has a crash. */
    public static boolean cross(IntUnaryOperator random) {
        // Exactly one of the five values, 0, crashes, so each column is survived with probability
        // 4/5.
        int n = random.applyAsInt(5);
        if (n < 0 || n >= 5) {
            throw new DomainException("invalid");
        }
        return n != 0;
    }

    /** Pays 95% of (5/4)^N times the stake after N consecutive safe columns. */
    public static long payout(long stake, int steps) {
        Money.positive(stake);
        if (steps < 0 || steps > MAX_STEPS) {
            throw new DomainException("invalid");
        }
        // Zero steps returns the stake unchanged, with no 95% factor.
        if (steps == 0) {
            return stake;
        }
        long five = 1L;
        long four = 1L;
        // 5^10 = 9765625 and 4^10 = 1048576, so both fit a long. Stake 100 at one step: 100 * 475
        // / 400 = 118.75, floored to 118.
        for (int i = 0; i < steps; i++) {
            five *= 5L;
            four *= 4L;
        }
        return Money.ratio(stake, 95L * five, 100L * four);
    }

    public static long maximumPayout(long stake) {
        return payout(stake, MAX_STEPS);
    }

    /** Whole-cent payout must correspond to an exact safe-step count. */
    public static boolean permitted(long stake, long payout) {
        // Accepts only amounts reachable by some step count from 0 to 10.
        for (int s = 0; s <= MAX_STEPS; s++) {
            if (payout(stake, s) == payout) {
                return true;
            }
        }
        return false;
    }

    /** Whether the path ends with the crash marker. */
    public static boolean crashed(List<Integer> path) {
        return !path.isEmpty() && path.getLast() == 0;
    }

    /** Path of safe steps (1); only a finished path may end with a crash (0). */
    public static void validate(List<Integer> path, boolean finished) {
        if (path == null || path.size() > MAX_STEPS) {
            throw new DomainException("invalid");
        }
        for (int i = 0; i < path.size(); i++) {
            // Every entry must be 1. The one exception is a 0 in the last position of a finished
            // path.
            if (path.get(i) == null
                    || (path.get(i) != 1 && !(finished && i == path.size() - 1 && path.get(i) == 0))) {
                throw new DomainException("invalid");
            }
        }
        // Ten safe steps is the end of the road, so a ten-step path must be finished.
        if (!finished && path.size() == MAX_STEPS) {
            throw new DomainException("invalid");
        }
    }
}
