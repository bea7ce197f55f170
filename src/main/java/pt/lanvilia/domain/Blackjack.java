/*
 * Plays one single-deck blackjack round over a deck held as a permutation of the integers 0 to 51.
 * deal gives the first four cards to player and dealer in turn, hit and stand each return a new
 * immutable State, and the dealer draws only inside dealerTurn. Every State, including one rebuilt
 * from stored fields, is checked against its deck in the record constructor, so a state is
 * accepted only if it could have come from dealing that deck in order. resolve scores a finished
 * hand, and payout turns the outcome into cents.
 */
package pt.lanvilia.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.IntUnaryOperator;

/** Single-deck blackjack round logic. */
public final class Blackjack {
    private Blackjack() {}

    public enum Status { PLAYER_TURN, FINISHED }
    public enum Outcome { NONE, LOSS, PUSH, WIN, BLACKJACK }

    /** Complete blackjack round state, validated against its deck. */
    public record State(List<Integer> deck, int cursor, List<Integer> player,
                        List<Integer> dealer, Status status, Outcome outcome) {
        public State {
            // List.copyOf makes each list unmodifiable and rejects null elements, so the later
            // index and set checks see a fixed snapshot.
            deck = List.copyOf(Objects.requireNonNull(deck, "deck"));
            player = List.copyOf(Objects.requireNonNull(player, "player"));
            dealer = List.copyOf(Objects.requireNonNull(dealer, "dealer"));
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(outcome, "outcome");
            validateDeck(deck);
            var consumed = new ArrayList<>(player);
            consumed.addAll(dealer);
            // The cursor must equal the number of cards dealt, those cards must be distinct, and
            // together they must be exactly the first cursor cards of the deck, so every card is
            // used once and in order.
            if (player.size() < 2 || dealer.size() < 2 || cursor != player.size() + dealer.size()
                    || cursor > 52 || new HashSet<>(consumed).size() != cursor
                    || !new HashSet<>(consumed)
                    .equals(new HashSet<>(deck.subList(0, cursor)))) {
                throw new DomainException("invalid");
            }
            // Dealing order is player, dealer, player, dealer from deck positions 0 to 3, matching
            // deal.
            if (!player.get(0).equals(deck.get(0)) || !dealer.get(0).equals(deck.get(1))
                    || !player.get(1).equals(deck.get(2)) || !dealer.get(1).equals(deck.get(3))) {
                throw new DomainException("invalid");
            }
            // The player's extra card i comes from deck index 2 + i, so the third card (i = 2) is
            // deck index 4, and it is only allowed if the hand before it was under 21, because
            // reaching 21 ends the player's turn.
            for (int i = 2; i < player.size(); i++) {
                if (!player.get(i).equals(deck.get(2 + i)) || hand(player.subList(0, i)).total() >= 21) {
                    throw new DomainException("invalid");
                }
            }
            // Dealer draws follow all player cards: with three player cards the dealer's third
            // card is deck index 5, and each draw needs the dealer hand before it to be under 17.
            for (int i = 2; i < dealer.size(); i++) {
                if (!dealer.get(i).equals(deck.get(player.size() + i))
                        || hand(dealer.subList(0, i)).total() >= 17) {
                    throw new DomainException("invalid");
                }
            }
            boolean initialNatural = hand(player.subList(0, 2)).natural()
                    || hand(dealer.subList(0, 2)).natural();
            // A natural on either side ends the round at the deal, so no fifth card may have been
            // taken.
            if (initialNatural && cursor != 4) {
                throw new DomainException("invalid");
            }
            // NONE goes with PLAYER_TURN and with nothing else, which leaves payout's NONE branch
            // unreachable for a finished state.
            if ((status == Status.PLAYER_TURN) != (outcome == Outcome.NONE)) {
                throw new DomainException("invalid");
            }
            // While the player acts, their total must be under 21, neither opening hand may be a
            // natural, and the dealer must still hold only the two dealt cards.
            if (status == Status.PLAYER_TURN && (hand(player).total() >= 21
                    || hand(player).natural() || hand(dealer).natural() || dealer.size() != 2)) {
                throw new DomainException("invalid");
            }
            // The stored outcome must equal a fresh resolve of the hands, so an outcome cannot be
            // chosen freely.
            if (status == Status.FINISHED && outcome != resolve(player, dealer)) {
                throw new DomainException("invalid");
            }
            // A finished round with no natural and no player bust must have let the dealer draw to
            // at least 17.
            if (status == Status.FINISHED && !initialNatural
                    && !hand(player).bust() && hand(dealer).total() < 17) {
                throw new DomainException("invalid");
            }
            // A bust ends the round before the dealer draws, as hit does.
            if (hand(player).bust() && dealer.size() != 2) {
                throw new DomainException("invalid");
            }
        }
        /** Draws for the player and stands automatically on exact 21. */
        public State hit() { return Blackjack.hit(this); }
        public State stand() { return Blackjack.stand(this); }
        public boolean finished() { return status == Status.FINISHED; }
        /**
         * The even-stake rule is checked before the finished check, so an odd stake is rejected
         * for any outcome. With stake 100, LOSS pays 0, PUSH 100, WIN 200 and BLACKJACK 200 + 50 =
         * 250.
         */
        public long payout(long stake) {
            Blackjack.requireStake(stake);
            if (!finished()) {
                throw new DomainException("unfinished");
            }
            return switch (outcome) {
                case LOSS -> 0L;
                case PUSH -> stake;
                case WIN -> Money.multiply(stake, 2);
                case BLACKJACK -> Money.checked(Math.addExact(Money.multiply(stake, 2), stake / 2));
                case NONE -> throw new DomainException("invalid");
            };
        }
    }

    /** Hand evaluation. */
    public record Hand(int total, boolean soft, boolean natural, boolean bust) {}

    /** Fisher-Yates with caller entropy; each argument is the next exclusive upper bound. */
    public static List<Integer> shuffledDeck(IntUnaryOperator entropy) {
        // Fills 0 to 51 in order, then for end from 51 down to 1 swaps position end with an index
        // the entropy returns below end + 1, which makes 51 entropy calls. An out-of-range value
        // is rejected rather than clamped.
        Objects.requireNonNull(entropy, "entropy");
        var deck = new ArrayList<Integer>();
        for (int card = 0; card < 52; card++) {
            deck.add(card);
        }
        for (int end = 51; end > 0; end--) {
            int other = entropy.applyAsInt(end + 1);
            if (other < 0 || other > end) {
                throw new DomainException("invalid");
            }
            int previous = deck.get(end);
            deck.set(end, deck.get(other));
            deck.set(other, previous);
        }
        return List.copyOf(deck);
    }

    /** Creates a round from the supplied shuffle entropy. */
    public static State deal(IntUnaryOperator entropy) {
        return deal(shuffledDeck(entropy));
    }

    /** Creates a deterministic round from a replay deck. */
    public static State deal(List<Integer> deck) {
        // The deck is validated first, so bad input gives DomainException rather than an index
        // error from the gets below.
        validateDeck(deck);
        var player = List.of(deck.get(0), deck.get(2));
        var dealer = List.of(deck.get(1), deck.get(3));
        // When either opening hand is a natural, the state is built already FINISHED with its
        // resolved outcome, which the constructor requires.
        boolean terminal = hand(player).natural() || hand(dealer).natural();
        return new State(deck, 4, player, dealer,
                terminal ? Status.FINISHED : Status.PLAYER_TURN,
                terminal ? resolve(player, dealer) : Outcome.NONE);
    }

    /**
     * Takes the card at the cursor. On a bust the round ends as LOSS without a dealer draw, and on
     * exactly 21 the dealer plays at once, because the constructor allows PLAYER_TURN only under
     * 21.
     */
    private static State hit(State state) {
        requireTurn(state);
        var player = new ArrayList<>(state.player());
        player.add(state.deck().get(state.cursor()));
        int cursor = state.cursor() + 1;
        if (hand(player).bust()) {
            return new State(state.deck(), cursor, player, state.dealer(), Status.FINISHED, Outcome.LOSS);
        }
        if (hand(player).total() == 21) {
            return dealerTurn(state.deck(), cursor, player, state.dealer());
        }
        return new State(state.deck(), cursor, player, state.dealer(), Status.PLAYER_TURN, Outcome.NONE);
    }

    private static State stand(State state) {
        requireTurn(state);
        return dealerTurn(state.deck(), state.cursor(), state.player(), state.dealer());
    }

    private static State dealerTurn(List<Integer> deck, int cursor,
                                    List<Integer> player, List<Integer> previousDealer) {
        var dealer = new ArrayList<>(previousDealer);
        // The loop uses hand totals, in which an ace counts 11 when that does not bust, so ace
        // plus 6 reaches 17 and the dealer stops.
        while (hand(dealer).total() < 17) {
            dealer.add(deck.get(cursor++));
        }
        return new State(deck, cursor, player, dealer, Status.FINISHED, resolve(player, dealer));
    }

    /** Evaluates a hand's total, softness, natural and bust. */
    public static Hand hand(List<Integer> cards) {
        Objects.requireNonNull(cards, "cards");
        // Caps the list at deck size before adding up card values.
        if (cards.size() > 52) {
            throw new DomainException("invalid");
        }
        int total = 0;
        int aces = 0;
        for (int card : cards) {
            int rank = rank(card);
            if (rank == 1) {
                // Each ace starts at 11, and the loop below takes 10 back per ace while the total
                // is over 21.
                total += 11;
                aces++;
            } else {
                // Ranks 11 to 13 count 10.
                total += Math.min(rank, 10);
            }
        }
        // Example: ace, ace, 9 adds up to 31 and drops once to 21, leaving one ace at 11, so the
        // hand is soft.
        while (total > 21 && aces > 0) {
            total -= 10;
            aces--;
        }
        // A natural needs exactly two cards totalling 21, so 21 reached by drawing is not a
        // natural.
        return new Hand(total, aces > 0, cards.size() == 2 && total == 21, total > 21);
    }

    /** Playing-card rank from 1 to 13. */
    public static int rank(int card) {
        if (card < 0 || card >= 52) {
            throw new DomainException("invalid");
        }
        // Card 0 is rank 1, card 12 is rank 13 and card 13 is rank 1 again, so each block of 13 is
        // one suit.
        return card % 13 + 1;
    }

    /** Suit index from 0 to 3. */
    public static int suit(int card) {
        // Called only for its range check.
        rank(card);
        return card / 13;
    }

    /** Maximum return: twice the stake plus half the stake. */
    public static long maximumPayout(long stake) {
        // Equals the BLACKJACK payout, the largest outcome, with the same overflow and cap checks.
        requireStake(stake);
        return Money.checked(Math.addExact(Money.multiply(stake, 2), stake / 2));
    }

    /** Stakes must be even so that half the stake is a whole number of cents. */
    public static void requireStake(long stake) {
        // positive rejects zero, negatives and amounts over the cap before evenness is tested.
        if (Money.positive(stake) % 2 != 0) {
            throw new DomainException("blackjack_even");
        }
    }

    /**
     * Order matters: a player bust loses even if the dealer also busts, naturals are settled
     * before totals, and otherwise a dealer bust or a higher player total wins.
     */
    private static Outcome resolve(List<Integer> player, List<Integer> dealer) {
        Hand p = hand(player);
        Hand d = hand(dealer);
        if (p.bust()) {
            return Outcome.LOSS;
        }
        if (p.natural() || d.natural()) {
            return p.natural() && d.natural() ? Outcome.PUSH
                    : (p.natural() ? Outcome.BLACKJACK : Outcome.LOSS);
        }
        if (d.bust() || p.total() > d.total()) {
            return Outcome.WIN;
        }
        return p.total() == d.total() ? Outcome.PUSH : Outcome.LOSS;
    }

    private static void requireTurn(State state) {
        Objects.requireNonNull(state, "state");
        if (state.finished()) {
            throw new DomainException("round_finished");
        }
    }

    private static void validateDeck(List<Integer> deck) {
        Objects.requireNonNull(deck, "deck");
        // Size 52 with 52 distinct values, plus rank's range check on each card, means the deck
        // holds each of 0 to 51 exactly once.
        if (deck.size() != 52 || new HashSet<>(deck).size() != 52) {
            throw new DomainException("invalid");
        }
        deck.forEach(Blackjack::rank);
    }
}
