/*
 * Orders four horses with a Fisher-Yates shuffle driven by caller randomness. payout checks the
 * order is a permutation and pays 3.8 times the stake, rounded down, only when the chosen horse is
 * first.
 */
package pt.lanvilia.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntUnaryOperator;

/** Four-horse race paying 3.8 times the stake on the winner. */
public final class HorseRace {
    private HorseRace() {}

    /** Random permutation; first place is the winner. */
    public static List<Integer> draw(IntUnaryOperator random) {
        var order = new ArrayList<Integer>(List.of(0, 1, 2, 3));
        // Three calls with bounds 4, 3 and 2, each swapping a position with one at or below it.
        for (int i = 3; i > 0; i--) {
            int j = random.applyAsInt(i + 1);
            if (j < 0 || j > i) {
                throw new DomainException("invalid");
            }
            Collections.swap(order, i, j);
        }
        return List.copyOf(order);
    }

    public static void validate(List<Integer> order) {
        // Requiring size 4 and set equality with 0 to 3 rules out duplicates, so only true
        // permutations pass.
        if (order == null || order.size() != 4
                || !new HashSet<>(order).equals(Set.of(0, 1, 2, 3))) {
            throw new DomainException("invalid");
        }
    }

    public static long payout(long stake, int selection, List<Integer> order) {
        Money.positive(stake);
        validate(order);
        if (selection < 0 || selection > 3) {
            throw new DomainException("invalid");
        }
        // Money.ratio rounds down: stake 5 gives 19, and stake 3 gives 11.4, which becomes 11.
        return order.getFirst() == selection ? Money.ratio(stake, 38, 10) : 0;
    }

    public static long maximumPayout(long stake) {
        return Money.ratio(Money.positive(stake), 38, 10);
    }
}
