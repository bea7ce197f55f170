/*
 * Draws five reels of symbols 0 to 7 from caller randomness and pays by how many leading reels
 * match the first one. multiplier counts that run and looks up the symbol's value in the table for
 * three, four or five matches, payout multiplies the stake in cents by it, and permitted checks
 * that a claimed payout equals the stake times some table entry.
 */
package pt.lanvilia.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.stream.Stream;

/** Five-reel slot paying on symbols matching the first reel. */
public final class FiveReelSlots {
    private FiveReelSlots() {}

    /**
     * Each table is indexed by the first reel's symbol, so symbol 0 pays the most.
     */
    public static final List<Integer> THREE = List.of(
            100, 80, 60, 50, 40, 30, 24, 16);
    public static final List<Integer> FOUR = List.of(
            200, 160, 120, 100, 80, 60, 48, 32);
    public static final List<Integer> FIVE = List.of(
            1000, 800, 500, 300, 200, 160, 100, 68);
    public static final int MAX_MULTIPLIER = 1000;

    /** Samples five independent reels over eight symbols. */
    public static List<Integer> draw(IntUnaryOperator random) {
        var reels = new ArrayList<Integer>();
        for (int i = 0; i < 5; i++) {
            int v = random.applyAsInt(8);
            if (v < 0 || v >= 8) {
                throw new DomainException("invalid");
            }
            reels.add(v);
        }
        return List.copyOf(reels);
    }

    /** Multiplier for three or more leading matching reels; lower symbols pay more. */
    public static int multiplier(List<Integer> reels) {
        if (reels == null || reels.size() != 5 || reels.stream().anyMatch(v -> v == null || v < 0 || v >= 8)) {
            throw new DomainException("invalid");
        }
        int count = 1;
        // The count stops at the first mismatch: for reels 2, 2, 2, 5, 2 it is 3, giving
        // THREE.get(2) = 60 even though the last reel also matches.
        while (count < 5 && reels.get(count).equals(reels.getFirst())) {
            count++;
        }
        // Runs shorter than three pay 0.
        return count < 3 ? 0 : (count == 3 ? THREE : count == 4 ? FOUR : FIVE).get(reels.getFirst());
    }

    public static long payout(long stake, List<Integer> reels) {
        return Money.multiply(Money.positive(stake), multiplier(reels));
    }

    /**
     * Compares the payout with the stake times every entry in the three tables.
     */
    public static boolean permitted(long stake, long payout) {
        return Stream.of(THREE, FOUR, FIVE)
                .flatMap(Collection::stream)
                .anyMatch(m -> Money.multiply(stake, m) == payout);
    }
}
