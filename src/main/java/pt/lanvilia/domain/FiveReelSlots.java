package pt.lanvilia.domain;

/** Five-reel slot paying on symbols matching the first reel. */
public final class FiveReelSlots {
    private FiveReelSlots() {}

    public static final java.util.List<Integer> THREE = java.util.List.of(
            100, 80, 60, 50, 40, 30, 24, 16);
    public static final java.util.List<Integer> FOUR = java.util.List.of(
            200, 160, 120, 100, 80, 60, 48, 32);
    public static final java.util.List<Integer> FIVE = java.util.List.of(
            1000, 800, 500, 300, 200, 160, 100, 68);
    public static final int MAX_MULTIPLIER = 1000;

    /** Samples five independent reels over eight symbols. */
    public static java.util.List<Integer> draw(java.util.function.IntUnaryOperator random) {
        var reels = new java.util.ArrayList<Integer>();
        for (int i = 0; i < 5; i++) {
            int v = random.applyAsInt(8);
            if (v < 0 || v >= 8) {
                throw new DomainException("invalid");
            }
            reels.add(v);
        }
        return java.util.List.copyOf(reels);
    }

    /** Multiplier for three or more leading matching reels; lower symbols pay more. */
    public static int multiplier(java.util.List<Integer> reels) {
        if (reels == null || reels.size() != 5 || reels.stream().anyMatch(v -> v == null || v < 0 || v >= 8)) {
            throw new DomainException("invalid");
        }
        int count = 1;
        while (count < 5 && reels.get(count).equals(reels.getFirst())) {
            count++;
        }
        return count < 3 ? 0 : (count == 3 ? THREE : count == 4 ? FOUR : FIVE).get(reels.getFirst());
    }

    public static long payout(long stake, java.util.List<Integer> reels) {
        return Money.multiply(Money.positive(stake), multiplier(reels));
    }

    public static boolean permitted(long stake, long payout) {
        return java.util.stream.Stream.of(THREE, FOUR, FIVE)
                .flatMap(java.util.Collection::stream)
                .anyMatch(m -> Money.multiply(stake, m) == payout);
    }
}
