/*
 * Represents one single-player casino round as an immutable record whose constructor rejects any
 * combination where the stored payout differs from the payout recomputed from the outcome fields
 * for that kind. The static factories build revision 1 of each kind and fill the fields a kind
 * does not use with sentinels: null hand, empty list, -1 numbers and an empty bet type. Blackjack
 * and chicken rounds can start unfinished, with a deadline 60_000 after start, and move forward
 * only through update or chicken. Each of those calls returns a new record with the revision one
 * higher and is revalidated.
 */
package pt.lanvilia.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.IntUnaryOperator;

import pt.lanvilia.domain.Blackjack;
import pt.lanvilia.domain.CasinoLedger;
import pt.lanvilia.domain.ChickenRoad;
import pt.lanvilia.domain.FiveReelSlots;
import pt.lanvilia.domain.FortuneWheel;
import pt.lanvilia.domain.HorseRace;
import pt.lanvilia.domain.Plinko;
import pt.lanvilia.domain.Roulette;
import pt.lanvilia.domain.Slots;

public record GameState(
        UUID id,
        UUID machine,
        UUID player,
        CasinoLedger.Kind kind,
        long stake,
        long startedAt,
        long deadline,
        long revision,
        Blackjack.State blackjack,
        List<Integer> reels,
        int rouletteNumber,
        String betType,
        int betNumber,
        long payout,
        boolean finished) {
    /**
     * Replaces reels with an unmodifiable copy, so later changes to the caller's list cannot alter
     * the record. It also requires a positive stake, a deadline no earlier than the start, a
     * revision of at least 1 and a non-negative payout before the per-kind checks run.
     */
    public GameState {
        Objects.requireNonNull(id);
        Objects.requireNonNull(machine);
        Objects.requireNonNull(player);
        Objects.requireNonNull(kind);
        reels = List.copyOf(Objects.requireNonNull(reels));
        Objects.requireNonNull(betType);
        if (stake <= 0 || startedAt < 0 || deadline < startedAt || revision < 1 || payout < 0) {
            throw new IllegalArgumentException("Invalid game state.");
        }
        switch (kind) {
            // Jogos partilhados tem estado proprio de mesa e nao cabem neste registo.
            case POKER, BLACKJACK_PVP, DICE, COIN -> throw new IllegalArgumentException("Shared games have their own authoritative table state.");
            case SLOTS -> {
                // Slots must be settled at creation and hold exactly three reels, and the payout
                // is recomputed from Slots.result on those three values.
                if (!finished || blackjack != null || reels.size() != 3 || !betType.isEmpty()
                        || rouletteNumber != -1 || betNumber != -1
                        || Slots.result(reels.get(0), reels.get(1), reels.get(2)).payout(stake) != payout) {
                    throw new IllegalArgumentException("Invalid slots state.");
                }
            }
            case SLOTS_FIVE -> {
                if (!finished || blackjack != null || !betType.isEmpty() || rouletteNumber != -1
                        || betNumber != -1 || FiveReelSlots.payout(stake, reels) != payout) {
                    throw new IllegalArgumentException("Invalid five-reel state.");
                }
            }
            case ROULETTE -> {
                // An unknown or empty betType makes Roulette.Type.valueOf throw
                // IllegalArgumentException, the same exception type as the other rejections;
                // rouletteNumber holds the spun result, so it is not checked against a sentinel.
                if (!finished || blackjack != null || !reels.isEmpty()
                        || new Roulette.Bet(Roulette.Type.valueOf(betType), betNumber)
                        .payout(stake, rouletteNumber) != payout) {
                    throw new IllegalArgumentException("Invalid roulette state.");
                }
            }
            case BLACKJACK -> {
                Objects.requireNonNull(blackjack);
                // The record's finished flag must match the hand's own, and an open hand must
                // carry a payout of 0, so no winnings can be recorded before the hand settles.
                if (!reels.isEmpty() || !betType.isEmpty() || rouletteNumber != -1 || betNumber != -1
                        || finished != blackjack.finished()
                        || (finished ? blackjack.payout(stake) != payout : payout != 0)) {
                    throw new IllegalArgumentException("Invalid blackjack state.");
                }
            }
            case HORSES -> {
                // For horses, betNumber carries the chosen horse and reels carries the finishing
                // order, so only betType and rouletteNumber must hold sentinels.
                if (!finished || blackjack != null || !betType.isEmpty() || rouletteNumber != -1
                        || HorseRace.payout(stake, betNumber, reels) != payout) {
                    throw new IllegalArgumentException("Invalid horse race.");
                }
            }
            case PLINKO, WHEEL, CHICKEN -> {
                if (blackjack != null || !betType.isEmpty() || rouletteNumber != -1 || betNumber != -1) {
                    throw new IllegalArgumentException("Invalid arcade state.");
                }
                long expected;
                if (kind == CasinoLedger.Kind.PLINKO) {
                    if (!finished) throw new IllegalArgumentException("Unsettled plinko.");
                    expected = Plinko.payout(stake, Plinko.pocket(reels));
                } else if (kind == CasinoLedger.Kind.WHEEL) {
                    if (!finished || reels.size() != 1) throw new IllegalArgumentException("Invalid wheel.");
                    expected = FortuneWheel.payout(stake, reels.getFirst());
                } else {
                    // Only a chicken round may be stored unfinished. It pays only once finished
                    // without a crash, so a path that crashed, or one still in progress, must
                    // store 0.
                    ChickenRoad.validate(reels, finished);
                    expected = finished && !ChickenRoad.crashed(reels)
                            ? ChickenRoad.payout(stake, reels.size()) : 0;
                }
                if (payout != expected) {
                    throw new IllegalArgumentException("Invalid arcade payout.");
                }
            }
        }
    }

    public static GameState slots(UUID id, UUID machine, UUID player,
            long stake, long now, Slots.Result result) {
        // Settled at creation, so the deadline equals the start time.
        return new GameState(id, machine, player, CasinoLedger.Kind.SLOTS,
                stake, now, now, 1, null, result.reels(), -1, "", -1,
                result.payout(stake), true);
    }

    public static GameState roulette(UUID id, UUID machine, UUID player, long stake,
            long now, Roulette.Bet bet, int result) {
        return new GameState(id, machine, player, CasinoLedger.Kind.ROULETTE,
                stake, now, now, 1, null, List.of(), result, bet.type().name(),
                bet.number(), bet.payout(stake, result), true);
    }

    public static GameState blackjack(UUID id, UUID machine, UUID player, long stake,
            long now, Blackjack.State state) {
        // Math.addExact throws ArithmeticException instead of wrapping if now is near
        // Long.MAX_VALUE.
        return new GameState(id, machine, player, CasinoLedger.Kind.BLACKJACK, stake,
                now, Math.addExact(now, 60_000L), 1, state,
                List.of(), -1, "", -1, state.finished() ? state.payout(stake) : 0,
                state.finished());
    }

    public static GameState arcade(UUID id, UUID machine, UUID player,
            CasinoLedger.Kind kind, long stake, long now, List<Integer> path) {
        if (kind != CasinoLedger.Kind.PLINKO && kind != CasinoLedger.Kind.WHEEL
                && kind != CasinoLedger.Kind.CHICKEN) {
            throw new IllegalArgumentException("Not an arcade game.");
        }
        // A chicken round starts at payout 0 and unfinished. For the wheel, getFirst throws on an
        // empty path before the constructor's one-entry check can run.
        long payout = kind == CasinoLedger.Kind.PLINKO
                ? Plinko.payout(stake, Plinko.pocket(path))
                : kind == CasinoLedger.Kind.WHEEL
                ? FortuneWheel.payout(stake, path.getFirst()) : 0;
        return new GameState(id, machine, player, kind, stake, now,
                kind == CasinoLedger.Kind.CHICKEN ? Math.addExact(now, 60_000L) : now, 1, null, path,
                -1, "", -1, payout, kind != CasinoLedger.Kind.CHICKEN);
    }

    /**
     * With advance false the round ends at once, paying for the steps already crossed. With
     * advance true it appends 1 for a successful crossing or 0 otherwise, and ends on a crash or
     * on reaching MAX_STEPS. For example, [1,1] advanced successfully becomes [1,1,1], which stays
     * open unless that is MAX_STEPS.
     */
    public GameState chicken(boolean advance, IntUnaryOperator random) {
        if (kind != CasinoLedger.Kind.CHICKEN || finished) {
            throw new IllegalStateException("No active crossing.");
        }
        // Works on a copy because reels is unmodifiable, and the constructor copies it again.
        var path = new ArrayList<>(reels);
        if (advance) path.add(ChickenRoad.cross(random) ? 1 : 0);
        boolean end = !advance || ChickenRoad.crashed(path) || path.size() == ChickenRoad.MAX_STEPS;
        long value = end && !ChickenRoad.crashed(path)
                ? ChickenRoad.payout(stake, path.size()) : 0;
        return new GameState(id, machine, player, kind, stake, startedAt, deadline,
                Math.addExact(revision, 1), null, path, -1, "", -1, value, end);
    }

    public static GameState fiveReels(UUID id, UUID machine, UUID player,
            long stake, long now, List<Integer> reels) {
        // No reel count is checked here or in the constructor; FiveReelSlots.payout alone
        // interprets the list.
        return new GameState(id, machine, player, CasinoLedger.Kind.SLOTS_FIVE,
                stake, now, now, 1, null, reels, -1, "", -1,
                FiveReelSlots.payout(stake, reels), true);
    }

    public static GameState horses(UUID id, UUID machine, UUID player, long stake,
            long now, int selected, List<Integer> order) {
        // The chosen horse is stored in betNumber, matching the constructor's horse check.
        return new GameState(id, machine, player, CasinoLedger.Kind.HORSES, stake,
                now, now, 1, null, order, -1, "", selected,
                HorseRace.payout(stake, selected, order), true);
    }

    /**
     * Keeps every other field and bumps the revision. The payout comes from the new hand only once
     * it is finished, which is the same rule the constructor enforces.
     */
    public GameState update(Blackjack.State state) {
        if (kind != CasinoLedger.Kind.BLACKJACK || finished) {
            throw new IllegalStateException("No active hand.");
        }
        return new GameState(id, machine, player, kind, stake, startedAt, deadline,
                Math.addExact(revision, 1), state, reels, rouletteNumber, betType,
                betNumber, state.finished() ? state.payout(stake) : 0, state.finished());
    }
}
