/*
 * Models a shared casino table for poker, player-versus-player blackjack, dice and coin as an
 * immutable record, and its compact constructor checks the whole state on every build. Each
 * transition (join, leaveLobby, start, act, departure, timeout) copies the record into the mutable
 * Work helper, changes that copy and calls freeze. freeze builds a new record with the revision
 * raised by one, so all checks run again. A table is created WAITING by lobby, moves to PLAYING or
 * straight to FINISHED in start, and ends FINISHED with a payouts map that must return exactly the
 * chips the seats brought. Randomness comes from the caller's IntUnaryOperator; for coin and dice
 * it is called with 2 or 6 and must return a value from zero up to one below that.
 */
package pt.lanvilia.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.IntUnaryOperator;

/**
 * street counts poker betting rounds from 0 before the flop to 3 on the river. pending holds
 * players who still must act this round, and raiseRights holds those who may still raise. results
 * holds the coin side or the dice faces, and payouts is filled only once finished.
 */
public record TableGame(UUID id, UUID machine, CasinoLedger.Kind kind, long stake, long createdAt, long deadline,
                        long revision, Phase phase, int dealer, int actor, int street, long currentBet,
                        long minimumRaise, int coinChoice, List<Seat> seats, List<Integer> deck, List<Integer> board,
                        List<UUID> pending, List<UUID> raiseRights, List<Integer> results,
                        Map<UUID, Long> payouts) {
    public TableGame {
        Objects.requireNonNull(id);
        Objects.requireNonNull(machine);
        Objects.requireNonNull(kind);
        Objects.requireNonNull(phase);
        seats = List.copyOf(seats);
        deck = List.copyOf(deck);
        board = List.copyOf(board);
        pending = List.copyOf(pending);
        raiseRights = List.copyOf(raiseRights);
        results = List.copyOf(results);
        payouts = Map.copyOf(payouts);
        // The stake cap equals the poker buy-in cap checked below. dealer may be any of the six
        // positions, even past seats.size(), because start reduces it modulo the seat count. actor
        // -1 means nobody is to act.
        if (!shared(kind) || stake < 1 || stake > 150_000_000_000_000_000L || createdAt < 0 || deadline < createdAt
                || revision < 1 || seats.isEmpty() || seats.size() > capacity(kind) || dealer < 0
                || dealer >= MAX_SEATS || actor < -1 || actor >= seats.size() || street < 0 || street > 3
                || minimumRaise < 1 || coinChoice < 0 || coinChoice > 1) {
            throw new DomainException("invalid");
        }
        Money.checked(currentBet);
        var players = new HashSet<UUID>();
        // Gathers every card on the table (deck, board, then each hand) so uniqueness and the
        // 52-card limit are checked once over all of them.
        var cards = new ArrayList<Integer>(deck);
        cards.addAll(board);
        for (var seat : seats) {
            // Poker seats may bring different buy-ins between 2 and the cap. Every other kind
            // requires each seat's stack plus commitment to equal the stake.
            boolean value = kind == CasinoLedger.Kind.POKER
                    ? seat.buyIn() >= 2 && seat.buyIn() <= 150_000_000_000_000_000L
                    : seat.buyIn() == stake;
            // A player may hold only one seat, and no seat may have put more into this round than
            // the bet currently to match.
            if (!players.add(seat.player()) || !value || seat.streetBet() > currentBet) {
                throw new DomainException("invalid");
            }
            cards.addAll(seat.cards());
        }
        // pending and raiseRights may name only seated players, each at most once.
        if (!players.containsAll(pending) || !players.containsAll(raiseRights)
                || new HashSet<>(pending).size() != pending.size()
                || new HashSet<>(raiseRights).size() != raiseRights.size() || board.size() > 5) {
            throw new DomainException("invalid");
        }
        // Each card is passed to Blackjack.rank, so a value it refuses makes construction fail.
        cards.forEach(Blackjack::rank);
        if (new HashSet<>(cards).size() != cards.size() || cards.size() > 52) {
            throw new DomainException("invalid");
        }
        // A waiting lobby holds no cards, bets, turn or results.
        if (phase == Phase.WAITING) {
            if (actor != -1 || !deck.isEmpty() || !board.isEmpty() || !pending.isEmpty() || !raiseRights.isEmpty()
                    || !results.isEmpty() || currentBet != 0 || seats.stream().anyMatch(seat -> seat.committed() != 0
                    || seat.folded() || seat.stood() || !seat.cards().isEmpty())) {
                throw new DomainException("invalid");
            }
        } else if (kind == CasinoLedger.Kind.POKER || kind == CasinoLedger.Kind.BLACKJACK_PVP) {
            // Once dealt, the card games account for the whole deck: deck, board and hands
            // together hold exactly 52 cards, and each of at least two seats holds two or more.
            if (cards.size() != 52 || seats.size() < 2
                    || seats.stream().anyMatch(seat -> seat.cards().size() < 2) || !results.isEmpty()) {
                throw new DomainException("invalid");
            }
        } else if (!cards.isEmpty() || phase == Phase.PLAYING) {
            // Dice and coin use no cards and are settled inside start, so they can only be WAITING
            // or FINISHED.
            throw new DomainException("invalid");
        }
        // While playing, the actor must be a live seat; in poker that seat must also still owe an
        // action.
        if (phase == Phase.PLAYING && (actor < 0 || seats.get(actor).folded() || seats.get(actor).stood()
                || kind == CasinoLedger.Kind.POKER && !pending.contains(seats.get(actor).player()))) {
            throw new DomainException("invalid");
        }
        // A finished table must list a payout for every seated player and for no one else.
        if (phase == Phase.FINISHED) {
            if (actor != -1 || !pending.isEmpty() || !raiseRights.isEmpty() || !payouts.keySet().equals(players)) {
                throw new DomainException("invalid");
            }
            // Chips are conserved, so payouts must add up to exactly the buy-ins. For example,
            // three blackjack seats at stake 100 must pay out 300 in total, however it is split.
            long total = 0;
            for (var amount : payouts.values()) total = Money.add(total, amount);
            long funding = 0;
            for (var seat : seats) funding = Money.add(funding, seat.buyIn());
            if (total != funding) throw new DomainException("invalid");
            // Coin keeps one side, 0 or 1. Dice keep two faces per seat in seat order, so three
            // seats give six results.
            if (kind == CasinoLedger.Kind.COIN && (results.size() != 1 || results.getFirst() < 0 || results.getFirst() > 1)
                    || kind == CasinoLedger.Kind.DICE && (results.size() != seats.size() * 2
                    || results.stream().anyMatch(number -> number < 1 || number > 6))) {
                throw new DomainException("invalid");
            }
        } else if (!payouts.isEmpty()) {
            // Payouts may exist only after the table has finished.
            throw new DomainException("invalid");
        }
    }

    /**
     * Upper bound on seats for every kind except coin, and on the dealer index.
     */
    public static final int MAX_SEATS = 6;

    public enum Phase {WAITING, PLAYING, FINISHED}

    /**
     * One player's chips and cards. stack is what is left to bet, committed is what has gone into
     * the pot this hand, and streetBet is the part of committed placed in the current betting
     * round.
     */
    public record Seat(UUID player, long stack, long committed, long streetBet, boolean folded, boolean stood,
                       List<Integer> cards) {
        public Seat {
            Objects.requireNonNull(player);
            Money.checked(stack);
            Money.checked(committed);
            Money.checked(streetBet);
            cards = List.copyOf(cards);
            // streetBet is part of committed, so it may never exceed it.
            if (streetBet > committed || cards.size() > 16) throw new DomainException("invalid");
            cards.forEach(Blackjack::rank);
        }

        /**
         * The buy-in is recovered as stack plus committed. It stays constant through betting
         * because pay only moves chips between the two.
         */
        public long buyIn() {
            return Money.add(stack, committed);
        }
    }

    /**
     * Only these four kinds can be played at a shared table; the constructor rejects any other.
     */
    public static boolean shared(CasinoLedger.Kind kind) {
        return kind == CasinoLedger.Kind.POKER || kind == CasinoLedger.Kind.BLACKJACK_PVP
                || kind == CasinoLedger.Kind.DICE || kind == CasinoLedger.Kind.COIN;
    }

    /**
     * Coin is heads-up with two seats; the others seat up to six.
     */
    public static int capacity(CasinoLedger.Kind kind) {
        return kind == CasinoLedger.Kind.COIN ? 2 : MAX_SEATS;
    }

    public boolean finished() {
        return phase == Phase.FINISHED;
    }

    /**
     * Chips held for the table: the sum of all buy-ins until the game finishes, and zero once it
     * has.
     */
    public long escrow() {
        if (finished()) return 0;
        long total = 0;
        for (var seat : seats) total = Money.add(total, seat.buyIn());
        return total;
    }

    /**
     * Sums every seat's commitment this hand, including folded seats, since their chips stay in
     * the pot.
     */
    public long pot() {
        long total = 0;
        for (var seat : seats) total = Money.add(total, seat.committed());
        return total;
    }

    /**
     * Linear search that returns null when the player is not seated; join and leaveLobby use that
     * null as the membership test.
     */
    public Seat seat(UUID player) {
        return seats.stream().filter(seat -> seat.player().equals(player)).findFirst().orElse(null);
    }

    /**
     * Opens a WAITING table with its creator as the only seat, holding the stake as stack. The
     * lobby deadline is two minutes after now, the revision starts at 1, and minimumRaise holds 1
     * until poker start sets the real value.
     */
    public static TableGame lobby(UUID id, UUID machine, CasinoLedger.Kind kind, UUID player, long stake, int coinChoice,
                                  int dealer, long now) {
        return new TableGame(id, machine, kind, stake, now, Math.addExact(now, 120_000L), 1, Phase.WAITING, dealer,
                -1, 0, 0, 1, coinChoice,
                List.of(new Seat(player, stake, 0, 0, false, false, List.of())), List.of(), List.of(),
                List.of(), List.of(), List.of(), Map.of());
    }

    /**
     * Adds a seat with the given amount as its stack. Poker accepts any amount and leaves the
     * 2-to-cap range to the constructor; the other kinds accept only the exact stake. The join is
     * rejected when the table is not waiting, when the player is already seated, or when the table
     * is full.
     */
    public TableGame join(UUID player, long amount) {
        if (phase != Phase.WAITING || kind != CasinoLedger.Kind.POKER && amount != stake || seat(player) != null
                || seats.size() >= capacity(kind)) throw new DomainException("table_unavailable");
        var update = new Work(this);
        update.seats.add(new Seat(player, amount, 0, 0, false, false, List.of()));
        return update.freeze();
    }

    /**
     * Removes the player's seat; allowed only while the table is still waiting.
     */
    public TableGame leaveLobby(UUID player) {
        if (phase != Phase.WAITING || seat(player) == null) throw new DomainException("table_unavailable");
        var update = new Work(this);
        update.seats.removeIf(seat -> seat.player().equals(player));
        // Returns null once the last player has left the lobby.
        return update.seats.isEmpty() ? null : update.freeze();
    }

    /**
     * Starts play once at least two seats are filled and sets a one-minute turn deadline. Coin and
     * dice are decided right here and come back FINISHED. Blackjack and poker deal from a shuffled
     * deck and normally come back PLAYING.
     */
    public TableGame start(long now, IntUnaryOperator random) {
        if (phase != Phase.WAITING || seats.size() < 2) throw new DomainException("table_players");
        var update = new Work(this);
        update.phase = Phase.PLAYING;
        // The lobby dealer may exceed the seat count; for example, dealer 5 with three seats
        // becomes seat 2.
        update.dealer %= seats.size();
        update.deadline = Math.addExact(now, 60_000L);
        if (kind == CasinoLedger.Kind.COIN) {
            // Coin has exactly two seats here, since its capacity is 2 and start needs 2. The
            // first seat wins when the flip equals coinChoice; otherwise the second seat wins.
            int side = random.applyAsInt(2);
            if (side < 0 || side > 1) throw new DomainException("invalid");
            update.results.add(side);
            // Every seat moves its whole stake into the pot and is marked stood, so award can hand
            // the pot to the winner.
            update.seats.replaceAll(seat -> new Seat(seat.player(), 0, stake, stake, false, true, List.of()));
            update.currentBet = stake;
            update.award(List.of(side == coinChoice ? seats.getFirst().player() : seats.get(1).player()));
        } else if (kind == CasinoLedger.Kind.DICE) {
            // Each seat rolls two dice, the highest sum wins and ties share. For example, sums 7,
            // 9 and 9 make the second and third seats joint winners who split the pot.
            int highest = 0;
            var winners = new ArrayList<UUID>();
            for (int index = 0; index < seats.size(); index++) {
                int first = random.applyAsInt(6) + 1;
                int second = random.applyAsInt(6) + 1;
                if (first < 1 || first > 6 || second < 1 || second > 6) throw new DomainException("invalid");
                update.results.add(first);
                update.results.add(second);
                // A new high clears the earlier winners before the next line adds this seat.
                if (first + second > highest) {
                    highest = first + second;
                    winners.clear();
                }
                if (first + second == highest) winners.add(seats.get(index).player());
            }
            update.seats.replaceAll(seat -> new Seat(seat.player(), 0, stake, stake, false, true, List.of()));
            update.currentBet = stake;
            update.award(winners);
        } else {
            // Deals two rounds of one card each, starting from the seat left of the dealer and
            // ending with the dealer.
            update.deck.addAll(Blackjack.shuffledDeck(random));
            for (int round = 0; round < 2; round++) {
                for (int offset = 1; offset <= seats.size(); offset++) {
                    int index = (update.dealer + offset) % seats.size();
                    update.card(index);
                }
            }
            if (kind == CasinoLedger.Kind.POKER) {
                if (stake < 2) throw new DomainException("poker_buyin");
                // The blind is one percent of the creator's stake, at least 1, and heads-up the
                // dealer posts the small blind. For example, stake 1000 gives blinds of 10 and 20
                // and a minimum raise of 20. A short stack posts only what it has.
                long blind = Math.max(1, stake / 100);
                int small = seats.size() == 2 ? update.dealer : (update.dealer + 1) % seats.size();
                int big = (small + 1) % seats.size();
                update.pay(small, Math.min(blind, update.seats.get(small).stack()));
                update.pay(big, Math.min(blind * 2L, update.seats.get(big).stack()));
                // currentBet takes the larger posted blind, which is the small blind when the big
                // blind seat was short.
                update.currentBet = Math.max(update.seats.get(small).streetBet(), update.seats.get(big).streetBet());
                update.minimumRaise = blind * 2L;
                // Every seat with chips must act and may raise, and action opens left of the big
                // blind. afterPoker handles the case where nobody has chips left to act.
                update.pending.addAll(update.eligible());
                update.rights.addAll(update.pending);
                update.actor = update.next(big, update.pending);
                update.afterPoker(big, now);
            } else {
                // Blackjack seats bet their whole stake, and a hand dealt at 21 or more is stood
                // at once.
                update.seats.replaceAll(seat -> new Seat(seat.player(), 0, stake, stake, false,
                        Blackjack.hand(seat.cards()).total() >= 21, seat.cards()));
                update.currentBet = stake;
                // The first unstood seat after the dealer acts; if every seat has stood, the hand
                // is scored immediately.
                update.actor = update.nextBlackjack(update.dealer);
                if (update.actor < 0) update.finishBlackjack();
            }
        }
        return update.freeze();
    }

    /**
     * Applies the current actor's move. Blackjack takes hit or stand. Poker takes fold, check,
     * call, raise or allin, where amount is the target for the seat's total bet this round, not
     * the added chips.
     */
    public TableGame act(UUID player, String action, long amount, long now) {
        if (phase != Phase.PLAYING || actor < 0 || !seats.get(actor).player().equals(player)) {
            throw new DomainException("table_turn");
        }
        var update = new Work(this);
        int index = actor;
        if (kind == CasinoLedger.Kind.BLACKJACK_PVP) {
            if (action.equals("hit")) {
                // Hitting to 21 or more ends the turn by standing the seat.
                update.card(index);
                var seat = update.seats.get(index);
                if (Blackjack.hand(seat.cards()).total() >= 21) {
                    update.seats.set(index, new Seat(seat.player(), 0, stake, stake, false, true, seat.cards()));
                }
            } else if (action.equals("stand")) {
                var seat = update.seats.get(index);
                update.seats.set(index, new Seat(seat.player(), 0, stake, stake, false, true, seat.cards()));
            } else {
                throw new DomainException("invalid_request");
            }
            // The turn passes only once this seat has stood. A hit below 21 keeps the same actor
            // and renews the one-minute deadline.
            if (update.seats.get(index).stood()) update.actor = update.nextBlackjack(index);
            if (update.actor < 0) update.finishBlackjack();
            else update.deadline = Math.addExact(now, 60_000L);
        } else if (kind == CasinoLedger.Kind.POKER) {
            var before = update.seats.get(index);
            // due is what this seat still needs to put in to match the bet.
            long due = update.currentBet - before.streetBet();
            switch (action) {
                case "fold" -> update.fold(index);
                case "check" -> {
                    if (due != 0) throw new DomainException("poker_call");
                }
                // A short stack calls all-in for less than due.
                case "call" -> update.pay(index, Math.min(due, before.stack()));
                case "raise", "allin" -> {
                    // target is the seat's total bet for this round after the action; all-in
                    // commits the whole stack.
                    long target = action.equals("allin") ? Money.add(before.streetBet(), before.stack()) : amount;
                    if (target <= update.currentBet) {
                        // An all-in that cannot exceed the bet is treated as a call for whatever
                        // the seat can afford.
                        if (action.equals("allin")) update.pay(index, Math.min(due, before.stack()));
                        else throw new DomainException("poker_raise");
                    } else if (update.rights.contains(player)
                            && target <= Money.add(before.streetBet(), before.stack())) {
                        // Reached only with a raise right and a target the seat can afford.
                        long increase = target - update.currentBet;
                        // A raise is full if it grows the bet by at least the last raise size. For
                        // example, with a bet of 100 and a minimum raise of 100, a target of 200
                        // or more is full, while a move to 150 is allowed only as a short all-in.
                        boolean full = increase >= update.minimumRaise;
                        if (full || target == Money.add(before.streetBet(), before.stack())) {
                            update.pay(index, target - before.streetBet());
                            update.currentBet = target;
                            // A full raise sets the new raise size and reopens both action and
                            // raise rights for every seat with chips.
                            if (full) {
                                update.minimumRaise = increase;
                                update.pending.clear();
                                update.pending.addAll(update.eligible());
                                update.rights.clear();
                                update.rights.addAll(update.pending);
                            } else {
                                // A short all-in makes seats that still owe chips act again but
                                // grants no new raise rights. Those who had already acted can then
                                // only call or fold.
                                for (var seat : update.seats) {
                                    if (!seat.folded() && seat.stack() > 0 && seat.streetBet() < target) {
                                        update.pending.add(seat.player());
                                    }
                                }
                            }
                        } else {
                            throw new DomainException("poker_raise");
                        }
                    } else {
                        throw new DomainException("poker_raise");
                    }
                }
                default -> throw new DomainException("invalid_request");
            }
            // The mover's turn is spent whatever the action; afterPoker then picks the next actor
            // or closes the round.
            update.pending.remove(player);
            update.rights.remove(player);
            update.afterPoker(index, now);
        } else {
            throw new DomainException("invalid_request");
        }
        return update.freeze();
    }

    /**
     * Handles a player leaving during play. The same record comes back, with no revision bump,
     * when nothing changes: the table is not playing, the player is not seated, or the seat has
     * already folded or stood.
     */
    public TableGame departure(UUID player, long now) {
        if (phase != Phase.PLAYING || seat(player) == null) return this;
        var update = new Work(this);
        // The search below ends because seat(player) has confirmed the player is seated.
        int index = 0;
        while (!update.seats.get(index).player().equals(player)) index++;
        var seat = update.seats.get(index);
        if (kind == CasinoLedger.Kind.POKER) {
            if (seat.folded()) return this;
            update.fold(index);
            update.pending.remove(player);
            update.rights.remove(player);
            // afterPoker looks for the next pending seat after previous. If the leaver was acting,
            // the search resumes after them. Otherwise it starts from the seat before the actor,
            // so the actor keeps the turn if still pending; for example, four seats with actor 2
            // give previous 1.
            update.afterPoker(index == actor ? actor : (actor + seats.size() - 1) % seats.size(), now);
        } else if (kind == CasinoLedger.Kind.BLACKJACK_PVP) {
            if (seat.stood()) return this;
            // A departing blackjack seat is stood but keeps its cards, so its hand is still
            // scored.
            update.seats.set(index, new Seat(seat.player(), 0, stake, stake, false, true, seat.cards()));
            // The turn moves only if the leaver was acting, and the deadline is not renewed here.
            if (index == actor) update.actor = update.nextBlackjack(index);
            if (update.actor < 0) update.finishBlackjack();
        }
        return update.freeze();
    }

    /**
     * Plays the default move for the current actor when time runs out: stand in blackjack, and in
     * poker check when nothing is owed, otherwise fold. It throws unless the table is playing, and
     * playing guarantees a valid actor.
     */
    public TableGame timeout(long now) {
        if (phase != Phase.PLAYING) throw new DomainException("invalid_request");
        var seat = seats.get(actor);
        return act(seat.player(), kind == CasinoLedger.Kind.BLACKJACK_PVP ? "stand"
                : seat.streetBet() == currentBet ? "check" : "fold", 0, now);
    }

    /**
     * Mutable working copy of a table used by every transition. Fields start from the record,
     * collections are copied, and freeze turns the result back into a validated record.
     */
    private static final class Work {
        final TableGame original;
        Phase phase;
        int dealer;
        int actor;
        int street;
        long currentBet;
        long minimumRaise;
        long deadline;
        final ArrayList<Seat> seats;
        final ArrayList<Integer> deck;
        final ArrayList<Integer> board;
        final ArrayList<Integer> results;
        /**
         * Insertion-ordered sets keep players unique and keep their order when frozen back into
         * lists.
         */
        final LinkedHashSet<UUID> pending;
        final LinkedHashSet<UUID> rights;
        final LinkedHashMap<UUID, Long> payouts;

        Work(TableGame t) {
            original = t;
            phase = t.phase;
            dealer = t.dealer;
            actor = t.actor;
            street = t.street;
            currentBet = t.currentBet;
            minimumRaise = t.minimumRaise;
            deadline = t.deadline;
            seats = new ArrayList<>(t.seats);
            deck = new ArrayList<>(t.deck);
            board = new ArrayList<>(t.board);
            results = new ArrayList<>(t.results);
            pending = new LinkedHashSet<>(t.pending);
            rights = new LinkedHashSet<>(t.raiseRights);
            payouts = new LinkedHashMap<>(t.payouts);
        }

        /**
         * Identity, kind, stake, creation time and coin choice are carried over from the original,
         * and the revision rises by one. The constructor rechecks everything, so an invalid
         * transition fails here.
         */
        TableGame freeze() {
            return new TableGame(original.id, original.machine, original.kind, original.stake, original.createdAt,
                    deadline, Math.addExact(original.revision, 1L), phase, dealer, actor, street, currentBet,
                    minimumRaise, original.coinChoice, seats, deck, board,
                    new ArrayList<>(pending), new ArrayList<>(rights), results, payouts);
        }

        /**
         * Deals the top card of the deck to the seat's hand.
         */
        void card(int index) {
            if (deck.isEmpty()) throw new DomainException("invalid");
            var seat = seats.get(index);
            var cards = new ArrayList<Integer>(seat.cards());
            cards.add(deck.removeFirst());
            seats.set(index, new Seat(seat.player(), seat.stack(), seat.committed(), seat.streetBet(),
                    seat.folded(), seat.stood(), cards));
        }

        /**
         * Moves chips from stack into both committed and streetBet, leaving buyIn unchanged. A
         * negative amount, or one larger than the stack, is rejected.
         */
        void pay(int index, long amount) {
            var seat = seats.get(index);
            if (amount < 0 || amount > seat.stack()) throw new DomainException("poker_stack");
            seats.set(index, new Seat(seat.player(), seat.stack() - amount, Money.add(seat.committed(), amount),
                    Money.add(seat.streetBet(), amount), seat.folded(), seat.stood(), seat.cards()));
        }

        void fold(int index) {
            var seat = seats.get(index);
            seats.set(index, new Seat(seat.player(), seat.stack(), seat.committed(), seat.streetBet(), true,
                    seat.stood(), seat.cards()));
        }

        /**
         * Seats that can still act: not folded and with chips left. All-in seats are excluded.
         */
        List<UUID> eligible() {
            return seats.stream().filter(seat -> !seat.folded() && seat.stack() > 0).map(Seat::player).toList();
        }

        /**
         * Searches clockwise from the seat after previous, wrapping round and ending with previous
         * itself; returns -1 when no seat is a candidate.
         */
        int next(int previous, Collection<UUID> candidates) {
            for (int index = 1; index <= seats.size(); index++) {
                int candidate = (previous + index) % seats.size();
                if (candidates.contains(seats.get(candidate).player())) return candidate;
            }
            return -1;
        }

        /**
         * The same clockwise search, looking for the first seat that has not stood.
         */
        int nextBlackjack(int previous) {
            for (int index = 1; index <= seats.size(); index++) {
                int candidate = (previous + index) % seats.size();
                if (!seats.get(candidate).stood()) return candidate;
            }
            return -1;
        }

        /**
         * Advances poker after a change. A single live seat takes the pot uncontested; otherwise
         * all-in and folded seats leave pending and rights, and the next pending seat acts. With
         * nobody pending the round is over: after the river comes the showdown, and when at most
         * one seat can still bet, the board is first run out to five cards.
         */
        void afterPoker(int previous, long now) {
            var alive = seats.stream().filter(seat -> !seat.folded()).map(Seat::player).toList();
            if (alive.size() == 1) {
                award(alive);
                return;
            }
            pending.retainAll(eligible());
            rights.retainAll(eligible());
            if (!pending.isEmpty()) {
                actor = next(previous, pending);
                deadline = Math.addExact(now, 60_000L);
                return;
            }
            if (street == 3) {
                showdown();
                return;
            }
            if (eligible().size() <= 1) {
                while (board.size() < 5) board.add(deck.removeFirst());
                street = 3;
                showdown();
                return;
            }
            // The next street deals three cards for the flop, then one card each for the turn and
            // the river.
            street++;
            int cards = street == 1 ? 3 : 1;
            for (int revealed = 0; revealed < cards; revealed++) board.add(deck.removeFirst());
            currentBet = 0;
            // The minimum raise resets to the big blind, at least 2: stake 1000 gives 20 and stake
            // 50 gives 2.
            minimumRaise = Math.max(2L, original.stake / 100L * 2L);
            // Street bets reset to zero while committed keeps the hand's total for the showdown.
            seats.replaceAll(seat -> new Seat(seat.player(), seat.stack(), seat.committed(), 0,
                    seat.folded(), seat.stood(), seat.cards()));
            pending.addAll(eligible());
            rights.addAll(pending);
            // Action after the flop opens left of the dealer.
            actor = next(dealer, pending);
            deadline = Math.addExact(now, 60_000L);
        }

        /**
         * Scores blackjack: a bust counts -1, a natural counts 22 so it beats a drawn 21, and any
         * other hand counts its total. The highest non-negative scores win; when every seat busts,
         * each gets its stake back.
         */
        void finishBlackjack() {
            int best = -1;
            var winners = new ArrayList<UUID>();
            for (var seat : seats) {
                var hand = Blackjack.hand(seat.cards());
                int score = hand.bust() ? -1 : hand.natural() ? 22 : hand.total();
                if (score > best) {
                    best = score;
                    winners.clear();
                }
                if (score == best && score >= 0) winners.add(seat.player());
            }
            if (winners.isEmpty()) {
                seats.forEach(seat -> payouts.put(seat.player(), original.stake));
                finish();
            } else {
                award(winners);
            }
        }

        /**
         * Payouts start from each seat's unbet stack, and pots are added on top.
         */
        void initializePayouts() {
            payouts.clear();
            seats.forEach(seat -> payouts.put(seat.player(), seat.stack()));
        }

        /**
         * Gives the whole pot to the winners and finishes the table.
         */
        void award(List<UUID> winners) {
            initializePayouts();
            long pot = 0;
            for (var seat : seats) pot = Money.add(pot, seat.committed());
            split(pot, winners);
            finish();
        }

        /**
         * Divides the amount evenly, and leftover chips go one each to winners in seat order
         * starting left of the dealer. For example, 301 between two winners gives 151 to the first
         * winner after the dealer and 150 to the other. Fails when there are no winners.
         */
        void split(long amount, List<UUID> winners) {
            if (winners.isEmpty()) throw new DomainException("invalid");
            long each = amount / winners.size();
            long remainder = amount % winners.size();
            for (int offset = 1; offset <= seats.size(); offset++) {
                UUID player = seats.get((dealer + offset) % seats.size()).player();
                if (winners.contains(player)) {
                    long extra = remainder > 0 ? 1 : 0;
                    remainder -= extra;
                    payouts.put(player, Money.add(payouts.getOrDefault(player, 0L), each + extra));
                }
            }
        }

        /**
         * Settles side pots. Each distinct commitment level forms a layer paid by every seat that
         * reached it, folded ones included. For example, if A commits 50 all-in while B and C
         * commit 200, the 150 main pot goes to the best of A, B and C and the 300 side pot to the
         * better of B and C.
         */
        void showdown() {
            initializePayouts();
            var levels = seats.stream().map(Seat::committed).filter(value -> value > 0).distinct().sorted().toList();
            long previous = 0;
            for (long level : levels) {
                var contributors = seats.stream().filter(seat -> seat.committed() >= level).toList();
                long pot = Money.multiply(level - previous, contributors.size());
                previous = level;
                // A layer with one contributor is an uncalled excess and goes back to that seat.
                if (contributors.size() == 1) {
                    UUID player = contributors.getFirst().player();
                    payouts.put(player, Money.add(payouts.get(player), pot));
                    continue;
                }
                var eligible = contributors.stream().filter(seat -> !seat.folded()).toList();
                // If everyone who reached this layer has folded, the layer goes to the best
                // remaining live hand.
                if (eligible.isEmpty()) eligible = seats.stream().filter(seat -> !seat.folded()).toList();
                PokerHands.Rank best = null;
                var winners = new ArrayList<UUID>();
                for (var seat : eligible) {
                    var cards = new ArrayList<Integer>(seat.cards());
                    cards.addAll(board);
                    // Each hand is judged as hole cards plus board through PokerHands.best, and
                    // tied hands share the layer.
                    var rank = PokerHands.best(cards);
                    if (best == null || rank.compareTo(best) > 0) {
                        best = rank;
                        winners.clear();
                    }
                    if (rank.compareTo(best) == 0) winners.add(seat.player());
                }
                split(pot, winners);
            }
            finish();
        }

        /**
         * Leaves the state the constructor requires for FINISHED: no actor, nothing pending and no
         * raise rights.
         */
        void finish() {
            phase = Phase.FINISHED;
            actor = -1;
            pending.clear();
            rights.clear();
        }
    }
}
