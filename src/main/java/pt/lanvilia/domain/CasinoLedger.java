/*
 * Keeps an immutable, self-checking record of casino machines, open single-player rounds, shared
 * table games, positive player credit balances, pending tax transfers and a bounded settlement
 * history. Every operation copies the current collections and changes them. It then passes the
 * result through the full constructor, so each returned ledger has all cross-collection invariants
 * rechecked and the receiver is never modified. A single-player bet runs from startBet, which adds
 * the stake to the machine bank and reserves the worst-case payout, to settle or refund, which
 * releases that reservation and credits the player. Shared tables move through joinTable,
 * leaveTable and updateTable, and players draw balances down with claim.
 */
package pt.lanvilia.domain;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class CasinoLedger {
    public enum Kind { SLOTS, ROULETTE, BLACKJACK, PLINKO, WHEEL, CHICKEN, SLOTS_FIVE, HORSES, POKER, BLACKJACK_PVP, DICE, COIN }
    /**
     * MAX_ROUNDS equals MAX_MACHINES because the constructor allows at most one open round per
     * machine. Once history passes MAX_HISTORY, the oldest entries are dropped first.
     */
    public static final int MAX_MACHINES = 4096, MAX_ROUNDS = MAX_MACHINES, MAX_CREDITORS = 100_000, MAX_HISTORY = 200, MAX_NAME = 48;
    /**
     * bank is every coin the machine holds. reserved is the part set aside for the open round's
     * worst payout. capital is how much of the bank counts as deposited by the owner rather than
     * won. version increases on bank and configuration changes, so callers passing an older
     * expectedVersion get "stale".
     */
    public record Machine(UUID id, UUID owner, Kind kind, String dimension, long position, String name,
                          long minBet, long maxBet, long bank, long reserved, long version, long capital) {
        /**
         * Without an explicit capital, the whole starting bank counts as deposited capital.
         */
        public Machine(UUID id, UUID owner, Kind kind, String dimension, long position, String name,
                       long minBet, long maxBet, long bank, long reserved, long version) {
            this(id, owner, kind, dimension, position, name, minBet, maxBet, bank, reserved, version, bank);
        }
        public Machine { Objects.requireNonNull(id, "id"); Objects.requireNonNull(owner, "owner"); Objects.requireNonNull(kind, "kind");
            // The dimension must be two lower-case identifier parts joined by one colon, with
            // slashes allowed only in the second part.
            if (dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) throw new DomainException("invalid"); requireName(name); requireLimits(kind, minBet, maxBet);
            // Because reserved may not exceed bank, available() is never negative.
            Money.checked(bank); Money.checked(reserved); Money.checked(capital); if (reserved > bank || version < 0) throw new DomainException("invalid"); }
        public long available() { return bank - reserved; }
    }
    /**
     * maxPayout is what the bank reserves for this round. It must be at least the stake, so a
     * refund of the stake always fits inside the reservation.
     */
    public record Round(UUID id, UUID machineId, UUID player, long stake, long maxPayout, long startedAt) {
        public Round { Objects.requireNonNull(id, "id"); Objects.requireNonNull(machineId, "machineId"); Objects.requireNonNull(player, "player"); Money.positive(stake);
            Money.positive(maxPayout); if (maxPayout < stake || startedAt < 0) throw new DomainException("invalid"); }
    }
    /**
     * Unlike the stake, the payout may be zero, which records a lost round.
     */
    public record History(UUID id, UUID machineId, UUID player, long stake, long payout, long settledAt) {
        public History { Objects.requireNonNull(id, "id"); Objects.requireNonNull(machineId, "machineId"); Objects.requireNonNull(player, "player");
            Money.positive(stake); Money.checked(payout); if (settledAt < 0) throw new DomainException("invalid"); }
    }
    /**
     * Record equality lets the locations map find a machine by dimension and position.
     */
    private record Location(String dimension, long position) {}
    /**
     * Tax withheld from a withdrawal. It stays counted in total() until taxPaid removes it.
     */
    public record TaxTransfer(UUID id, UUID payer, long amount) { public TaxTransfer { Objects.requireNonNull(id); Objects.requireNonNull(payer); Money.positive(amount); } }
    private final Map<UUID, Machine> machines; private final Map<UUID, TableGame> tables; private final Map<UUID, TaxTransfer> taxes;
    /**
     * locations mirrors machines by position, credits holds only positive balances, and history is
     * ordered by non-decreasing settledAt.
     */
    private final Map<Location, UUID> locations; private final Map<UUID, Round> rounds; private final Map<UUID, Long> credits; private final List<History> history;
    public CasinoLedger() { this(List.of(), List.of(), Map.of(), List.of()); }
    public CasinoLedger(Collection<Machine> inputMachines, Collection<Round> inputRounds, Map<UUID, Long> inputCredits, Collection<History> inputHistory) { this(inputMachines, inputRounds, inputCredits, inputHistory, Map.of(), Map.of()); }
    public CasinoLedger(Collection<Machine> inputMachines, Collection<Round> inputRounds, Map<UUID, Long> inputCredits, Collection<History> inputHistory,
                        Map<UUID, TableGame> inputTables, Map<UUID, TaxTransfer> inputTaxes) {
        Objects.requireNonNull(inputMachines, "machines"); Objects.requireNonNull(inputRounds, "rounds"); Objects.requireNonNull(inputCredits, "credits");
        Objects.requireNonNull(inputHistory, "history");
        // Size limits are checked before any copying or validation work.
        if (inputMachines.size() > MAX_MACHINES || inputRounds.size() > MAX_ROUNDS || inputCredits.size() > MAX_CREDITORS || inputHistory.size() > MAX_HISTORY) throw new DomainException("capacity");
        LinkedHashMap<UUID, Machine> machineMap = new LinkedHashMap<>(); LinkedHashMap<Location, UUID> locationMap = new LinkedHashMap<>();
        for (Machine machine : inputMachines) { Objects.requireNonNull(machine, "machine");
            if (machineMap.putIfAbsent(machine.id(), machine) != null) throw new DomainException("duplicate");
            // No two machines may occupy the same dimension and position.
            if (locationMap.putIfAbsent(new Location(machine.dimension(), machine.position()), machine.id()) != null) throw new DomainException("position_occupied"); }
        LinkedHashMap<UUID, Long> creditMap = new LinkedHashMap<>();
        // Every stored credit must be positive, so operations delete an entry rather than store a
        // zero balance.
        for (var entry : inputCredits.entrySet()) creditMap.put(Objects.requireNonNull(entry.getKey(), "credit owner"),
                Money.positive(Objects.requireNonNull(entry.getValue(), "credit")));
        LinkedHashMap<UUID, Round> roundMap = new LinkedHashMap<>();
        Map<UUID, Long> reservedByMachine = new LinkedHashMap<>();
        // Starts with every creditor, then gains every player with an open round or a seat at an
        // unfinished table. Only its size is compared with MAX_CREDITORS, which bounds how many
        // distinct players may end up holding credit.
        Map<UUID, Long> capacityByPlayer = new LinkedHashMap<>(creditMap);
        Map<UUID, UUID> roundByMachine = new LinkedHashMap<>();
        for (Round round : inputRounds) { Objects.requireNonNull(round, "round");
            if (roundMap.putIfAbsent(round.id(), round) != null) throw new DomainException("duplicate");
            Machine machine = machineMap.get(round.machineId());
            // A stored round must reserve exactly what maximumPayout gives for its machine's kind
            // and stake; for SLOTS that is stake times Slots.MAX_MULTIPLIER.
            if (machine == null || round.maxPayout() != maximumPayout(machine.kind(), round.stake())) throw new DomainException("invalid");
            UUID previousRound = roundByMachine.putIfAbsent(machine.id(), round.id());
            if (previousRound != null) throw new DomainException("busy");
            // These per-machine sums are later compared with each machine's reserved field.
            reservedByMachine.merge(machine.id(), round.maxPayout(), Money::add);
            capacityByPlayer.merge(round.player(), round.maxPayout(), Money::add);
        }
        if (inputTables.size() > MAX_MACHINES || inputTaxes.size() > MAX_MACHINES) throw new DomainException("capacity"); HashSet<UUID> tablePlayers = new HashSet<>(); HashSet<UUID> tableIds = new HashSet<>();
        // Tables are keyed by machine id. The key must match the table's own machine, the kinds
        // must agree, and table ids must be unique across all machines.
        for (var entry : inputTables.entrySet()) { TableGame table = entry.getValue(); Machine machine = machineMap.get(entry.getKey());
            if (machine == null || !entry.getKey().equals(table.machine()) || machine.kind() != table.kind() || !tableIds.add(table.id())) throw new DomainException("invalid");
            // An unfinished table cannot share a machine with an open round. With maxBet 100 and
            // seat buy-ins 80 and 150, the key is 150, and 150 times the kind's table capacity is
            // merged into each seated player's entry.
            if (!table.finished()) { if (roundByMachine.containsKey(machine.id())) throw new DomainException("busy"); long largestSeat = table.seats().stream().mapToLong(TableGame.Seat::buyIn).max().orElse(0);
                long key = Math.max(machine.maxBet(), largestSeat); long lobbyCapacity = Money.multiply(key, TableGame.capacity(table.kind()));
                // A player may sit at only one unfinished table and may not also hold an open
                // round.
                for (TableGame.Seat seat : table.seats()) if (!tablePlayers.add(seat.player()) || roundMap.values().stream().anyMatch(r -> r.player().equals(seat.player()))) throw new DomainException("table_busy"); else capacityByPlayer.merge(seat.player(), lobbyCapacity, Money::add); } }
        for (var entry : inputTaxes.entrySet()) if (!entry.getKey().equals(entry.getValue().id())) throw new DomainException("invalid");
        if (capacityByPlayer.size() > MAX_CREDITORS) throw new DomainException("capacity");
        // Each machine's reserved must equal the sum of its rounds' maxPayout, or zero with no
        // round; one open round with maxPayout 500 requires reserved 500.
        for (Machine machine : machineMap.values()) if (machine.reserved() != reservedByMachine.getOrDefault(machine.id(), 0L)) throw new DomainException("invalid");
        LinkedHashMap<UUID, History> historyMap = new LinkedHashMap<>(); long processed = -1;
        for (History entry : inputHistory) { Objects.requireNonNull(entry, "history entry");
            // Settled rounds enter history under their round id, so a history id may neither
            // repeat nor match a still-open round.
            if (historyMap.putIfAbsent(entry.id(), entry) != null || roundMap.containsKey(entry.id())) throw new DomainException("duplicate");
            // settledAt may not decrease along the list; settleInternal and audit keep this by
            // never stamping earlier than the last entry.
            if (entry.settledAt() < processed) throw new DomainException("invalid"); processed = entry.settledAt(); }
        // The copies are unmodifiable, which is why the accessors can hand out the fields
        // directly.
        machines = Map.copyOf(machineMap); rounds = Map.copyOf(roundMap); credits = Map.copyOf(creditMap); history = List.copyOf(historyMap.values());
        locations = Map.copyOf(locationMap); tables = Map.copyOf(inputTables); taxes = Map.copyOf(inputTaxes); }
    public Map<UUID, TableGame> tables() { return tables; } public Map<UUID, TaxTransfer> taxes() { return taxes; }
    /**
     * Finished tables stay in the map until replaced or removed, and only an unfinished one makes
     * the machine busy.
     */
    public boolean tableBusy(UUID machine) { return tables.containsKey(machine) && !tables.get(machine).finished(); }
    public boolean playerBusy(UUID player) { return rounds.values().stream().anyMatch(r -> r.player().equals(player)) || tables.values().stream().anyMatch(t -> !t.finished() && t.seat(player) != null); }
    /**
     * Summing in BigInteger keeps up to 4096 banks, 100,000 credits, table escrows and pending
     * taxes from overflowing a long.
     */
    public BigInteger total() { BigInteger total = BigInteger.ZERO; for (Machine m : machines.values()) total = total.add(BigInteger.valueOf(m.bank())); for (long c : credits.values()) total = total.add(BigInteger.valueOf(c));
        for (TableGame t : tables.values()) total = total.add(BigInteger.valueOf(t.escrow())); for (TaxTransfer t : taxes.values()) total = total.add(BigInteger.valueOf(t.amount())); return total; }
    public Map<UUID, Machine> machines() { return machines; } public Map<UUID, Round> rounds() { return rounds; } public Map<UUID, Long> credits() { return credits; } public List<History> history() { return history; }
    public Optional<Machine> machine(UUID id) { return Optional.ofNullable(machines.get(Objects.requireNonNull(id, "id"))); }
    /**
     * An unoccupied position yields an empty result rather than an exception.
     */
    public Optional<Machine> at(String dimension, long position) { UUID id = locations.get(new Location(dimension, position)); return id == null ? Optional.empty() : machine(id); }
    public long credit(UUID player) { return credits.getOrDefault(Objects.requireNonNull(player, "player"), 0L); }
    public long pending(UUID player) { return credit(player); }
    public CasinoLedger register(UUID id, UUID owner, Kind kind, String dimension, long position, String name, long minimum, long maximum) {
        if (machines.size() >= MAX_MACHINES) throw new DomainException("capacity"); if (machines.containsKey(Objects.requireNonNull(id, "id"))) throw new DomainException("duplicate");
        if (at(dimension, position).isPresent()) throw new DomainException("position_occupied");
        // A new machine starts with zero bank, reservation, version and capital.
        Machine machine = new Machine(id, owner, kind, dimension, position, name, minimum, maximum, 0, 0, 0); return replace(machine, rounds, credits, history); }
    /**
     * Bank, reservation and capital carry over. The version bump makes any bet prepared against
     * the old settings fail as "stale".
     */
    public CasinoLedger configure(UUID id, UUID owner, String name, long minimum, long maximum) { Machine before = owned(id, owner); Machine after = new Machine(id, owner, before.kind(), before.dimension(), before.position(), name, minimum, maximum, before.bank(), before.reserved(), nextVersion(before), before.capital()); return replace(after, rounds, credits, history); }
    /**
     * The amount raises both bank and capital, e.g. bank 200 and capital 150 plus a deposit of 100
     * gives bank 300 and capital 250. The version rises once, inside bank().
     */
    public CasinoLedger deposit(UUID id, UUID owner, long amount) { Machine before = owned(id, owner); long bank = Money.add(before.bank(), Money.positive(amount)); return replace(capital(bank(before, bank, before.reserved()), Money.add(before.capital(), amount)), rounds, credits, history); }
    /**
     * A plain withdrawal is a taxed one with zero tax and no transfer id.
     */
    public CasinoLedger withdraw(UUID id, UUID owner, long amount) { return withdrawTax(id, owner, amount, 0, null); }
    // Only the part of a withdrawal that exceeds the owner's deposited capital counts as profit.
    public long taxableProfit(UUID id, long amount) { Machine machine = require(id); Money.positive(amount); return Math.max(0, amount - machine.capital()); }
    public CasinoLedger withdrawTax(UUID id, UUID owner, long amount, long tax, UUID taxId) {
        // Every rejection here reports "bank_reserved". With capital 500, available 1000 and a
        // withdrawal of 800, the taxable profit is 300, so tax may range from 0 to 300, and any
        // positive tax needs a transfer id.
        Machine before = owned(id, owner); if (Money.positive(amount) > before.available() || tax < 0 || tax > taxableProfit(id, amount) || (tax > 0 && taxId == null)) throw new DomainException("bank_reserved");
        LinkedHashMap<UUID, Long> nextCredits = new LinkedHashMap<>(credits); long net = amount - tax;
        // If the tax takes the whole amount, which capital 0 allows, no zero credit entry is
        // created.
        if (net > 0) nextCredits.put(owner, Money.add(credit(owner), net));
        LinkedHashMap<UUID, TaxTransfer> nextTaxes = new LinkedHashMap<>(taxes);
        // Each tax transfer id may be used only once while it is pending.
        if (tax > 0 && nextTaxes.putIfAbsent(taxId, new TaxTransfer(taxId, owner, tax)) != null) throw new DomainException("duplicate");
        LinkedHashMap<UUID, Machine> nextMachines = new LinkedHashMap<>(machines);
        // Capital floors at zero. In the example above, 500 - 800 leaves capital 0 and the bank
        // 800 lower.
        nextMachines.put(id, capital(bank(before, before.bank() - amount, before.reserved()), Math.max(0, before.capital() - amount)));
        return new CasinoLedger(nextMachines.values(), rounds.values(), nextCredits, history, tables, nextTaxes);
    }
    /**
     * Settles a pending tax transfer by deleting it, which lowers total() by its amount.
     */
    public CasinoLedger taxPaid(UUID id) { if (!taxes.containsKey(id)) throw new DomainException("invalid"); LinkedHashMap<UUID, TaxTransfer> next = new LinkedHashMap<>(taxes); next.remove(id);
        return new CasinoLedger(machines.values(), rounds.values(), credits, history, tables, next); }
    public CasinoLedger remove(UUID id, UUID owner) {
        // All four refusals report "bank_not_empty": a non-zero bank or reservation, an unfinished
        // table, or an open round. A finished table record for the machine is dropped along with
        // it.
        Machine before = owned(id, owner); if (before.bank() != 0 || before.reserved() != 0 || tableBusy(id) || rounds.values().stream().anyMatch(r -> r.machineId().equals(id))) throw new DomainException("bank_not_empty");
        Map<UUID, Machine> next = new LinkedHashMap<>(machines); next.remove(id); LinkedHashMap<UUID, TableGame> nextTables = new LinkedHashMap<>(tables); nextTables.remove(id);
        return new CasinoLedger(next.values(), rounds.values(), credits, history, nextTables, taxes); }
    public CasinoLedger startBet(UUID machineId, UUID player, long stake, UUID roundId, long expectedVersion, long now) {
        // Shared-table kinds and players seated at an unfinished table must use the table methods
        // instead.
        Machine before = require(machineId); if (TableGame.shared(before.kind()) || tables.values().stream().anyMatch(t -> !t.finished() && t.seat(player) != null)) throw new DomainException("table_busy");
        Objects.requireNonNull(player, "player"); Objects.requireNonNull(roundId, "roundId"); if (before.version() != expectedVersion) throw new DomainException("stale");
        if (stake < before.minBet() || stake > before.maxBet()) throw new DomainException("bet_limits"); if (rounds.size() >= MAX_ROUNDS) throw new DomainException("capacity");
        // A round id may not repeat an open round or any id still kept in history.
        if (rounds.containsKey(roundId) || history.stream().anyMatch(h -> h.id().equals(roundId))) throw new DomainException("duplicate");
        if (rounds.values().stream().anyMatch(r -> r.machineId().equals(machineId))) throw new DomainException("busy");
        long maxPayout = maximumPayout(before.kind(), stake); long bank = Money.add(before.bank(), stake);
        // The stake joins the bank before the check, so it helps cover its own payout. With bank
        // 1000, reserved 0, stake 10 and a maximum payout of 500, the bank becomes 1010, 1010 ≥
        // 500 passes, and reserved becomes 500. No credit is debited here.
        if (bank - before.reserved() < maxPayout) throw new DomainException("bank_insufficient");
        Map<UUID, Round> next = new LinkedHashMap<>(rounds); next.put(roundId, new Round(roundId, machineId, player, stake, maxPayout, now));
        return replace(bank(before, bank, Money.add(before.reserved(), maxPayout)), next, credits, history); }
    public CasinoLedger settle(UUID roundId, long gross, long now) { Round round = requireRound(roundId); Machine machine = require(round.machineId());
        // gross must be one of the returns the machine's game can produce, or zero.
        if (!permittedReturn(machine.kind(), round.stake(), gross)) throw new DomainException("payout_invalid"); return settleInternal(round, gross, now); }
    /**
     * A refund pays back exactly the stake and skips the per-game return check; it always fits
     * because maxPayout is at least the stake.
     */
    public CasinoLedger refund(UUID roundId, long now) { Round round = requireRound(roundId); return settleInternal(round, round.stake(), now); }
    public CasinoLedger claim(UUID player, long amount) { if (Money.positive(amount) > credit(player)) throw new DomainException("pending_insufficient"); Map<UUID, Long> next = new LinkedHashMap<>(credits);
        // Claiming the whole balance deletes the entry, since zero credits are not stored.
        if (amount == credit(player)) next.remove(player); else next.put(player, credit(player) - amount); return new CasinoLedger(machines.values(), rounds.values(), next, history, tables, taxes); }
    public CasinoLedger joinTable(UUID machine, UUID player, long buyIn, UUID tableId, long expectedVersion, int coinSide, long now) {
        Machine before = require(machine); if (before.version() != expectedVersion) throw new DomainException("stale");
        // The table must be a shared kind, the buy-in must lie within the bet limits (at least 2
        // for poker), and the player may not be busy elsewhere.
        if (!TableGame.shared(before.kind()) || buyIn < before.minBet() || buyIn > before.maxBet() || (before.kind() == Kind.POKER && buyIn < 2) || playerBusy(player)) throw new DomainException("table_unavailable");
        // A missing or finished table starts a new lobby with the dealer rotated, e.g. previous
        // dealer 3 gives 4, wrapping to 0 at MAX_SEATS. Otherwise the player joins the existing
        // lobby.
        TableGame previous = tables.get(machine); TableGame table = previous == null || previous.finished() ? TableGame.lobby(tableId, machine, before.kind(), player, buyIn, coinSide, previous == null ? 0 : (previous.dealer() + 1) % TableGame.MAX_SEATS, now) : previous.join(player, buyIn);
        LinkedHashMap<UUID, TableGame> nextTables = new LinkedHashMap<>(tables); nextTables.put(machine, table); LinkedHashMap<UUID, Machine> nextMachines = new LinkedHashMap<>(machines);
        // bank() with unchanged amounts only bumps the machine version; no credit is taken for the
        // buy-in here.
        nextMachines.put(machine, bank(before, before.bank(), before.reserved())); return new CasinoLedger(nextMachines.values(), rounds.values(), credits, history, nextTables, taxes); }
    public CasinoLedger leaveTable(UUID machine, UUID player, long now) {
        // Leaving is only allowed while the table is still waiting and the player is seated.
        TableGame table = tables.get(machine); if (table == null || table.phase() != TableGame.Phase.WAITING || table.seat(player) == null) throw new DomainException("table_unavailable");
        TableGame after = table.leaveLobby(player); LinkedHashMap<UUID, TableGame> nextTables = new LinkedHashMap<>(tables);
        // leaveLobby returns null when no seats remain, and the table record is then removed.
        if (after == null) nextTables.remove(machine); else nextTables.put(machine, after); LinkedHashMap<UUID, Long> nextCredits = new LinkedHashMap<>(credits);
        nextCredits.put(player, Money.add(credit(player), table.seat(player).buyIn())); LinkedHashMap<UUID, Machine> nextMachines = new LinkedHashMap<>(machines);
        Machine before = require(machine); nextMachines.put(machine, bank(before, before.bank(), before.reserved()));
        // The seat data comes from the table before leaving. The history id is a name-based UUID
        // of table id, player, "leave" and revision, so the same departure always yields the same
        // id; both stake and payout record the refunded buy-in.
        ArrayList<History> nextHistory = new ArrayList<>(history); audit(nextHistory, UUID.nameUUIDFromBytes((table.id()+":"+player+":leave:"+table.revision()).getBytes(StandardCharsets.UTF_8)), machine, player, table.seat(player).buyIn(), table.seat(player).buyIn(), now);
        return new CasinoLedger(nextMachines.values(), rounds.values(), nextCredits, nextHistory, nextTables, taxes); }
    public CasinoLedger updateTable(TableGame after, long now) {
        // The new state is accepted only as a successor of the current unfinished table: same id,
        // higher revision, same stake, and the same players in the same seat order. Anything else
        // is "stale_round".
        TableGame before = tables.get(after.machine()); if (before == null || before.finished() || !before.id().equals(after.id()) || after.revision() <= before.revision() || after.stake() != before.stake() || !before.seats().stream().map(TableGame.Seat::player).toList().equals(after.seats().stream().map(TableGame.Seat::player).toList())) throw new DomainException("stale_round");
        LinkedHashMap<UUID, TableGame> nextTables = new LinkedHashMap<>(tables); nextTables.put(after.machine(), after); LinkedHashMap<UUID, Long> nextCredits = new LinkedHashMap<>(credits); ArrayList<History> nextHistory = new ArrayList<>(history);
        // Once the table finishes, each positive payout is added to credit, and every seat is
        // audited, including seats with zero payout.
        if (after.finished()) for (TableGame.Seat seat : after.seats()) { long payout = after.payouts().get(seat.player()); if (payout > 0) nextCredits.put(seat.player(), Money.add(credit(seat.player()), payout));
            // Deriving the id from table id and player gives each seat one distinct finish entry
            // per table.
            audit(nextHistory, UUID.nameUUIDFromBytes((after.id()+":"+seat.player()).getBytes(StandardCharsets.UTF_8)), after.machine(), seat.player(), seat.buyIn(), payout, now); }
        LinkedHashMap<UUID, Machine> nextMachines = new LinkedHashMap<>(machines); Machine machine = require(after.machine()); nextMachines.put(machine.id(), bank(machine, machine.bank(), machine.reserved()));
        return new CasinoLedger(nextMachines.values(), rounds.values(), nextCredits, nextHistory, nextTables, taxes); }
    /**
     * As in settleInternal, the timestamp never falls below the last entry's, and the oldest entry
     * drops once the list exceeds MAX_HISTORY.
     */
    private static void audit(ArrayList<History> nextHistory, UUID id, UUID machine, UUID player, long stake, long payout, long now) { long sequence = nextHistory.isEmpty() ? now : Math.max(now, nextHistory.getLast().settledAt()); nextHistory.add(new History(id, machine, player, stake, payout, sequence)); if (nextHistory.size() > MAX_HISTORY) nextHistory.removeFirst(); }
    /**
     * Shared table kinds use stake times the kind's table capacity; the other kinds defer to their
     * game's own maximum.
     */
    public static long maximumPayout(Kind kind, long stake) { Objects.requireNonNull(kind, "kind"); Money.positive(stake); return switch (kind) { case SLOTS -> Money.multiply(stake, Slots.MAX_MULTIPLIER); case ROULETTE -> Money.multiply(stake, Roulette.MAX_MULTIPLIER); case BLACKJACK -> Blackjack.maximumPayout(stake); case PLINKO -> Plinko.maximumPayout(stake); case WHEEL -> FortuneWheel.maximumPayout(stake); case CHICKEN -> ChickenRoad.maximumPayout(stake); case SLOTS_FIVE -> Money.multiply(stake, FiveReelSlots.MAX_MULTIPLIER); case HORSES -> HorseRace.maximumPayout(stake); case POKER, BLACKJACK_PVP, DICE, COIN -> Money.multiply(stake, TableGame.capacity(kind)); }; }
    private CasinoLedger settleInternal(Round round, long gross, long now) {
        // The payout may not exceed the round's reservation, and settlement may not predate the
        // round's start.
        Machine before = require(round.machineId()); Money.checked(gross); if (gross > round.maxPayout() || now < round.startedAt()) throw new DomainException("invalid");
        Map<UUID, Round> next = new LinkedHashMap<>(rounds); next.remove(round.id()); Map<UUID, Long> nextCredits = new LinkedHashMap<>(credits);
        // A zero payout creates no credit entry, which keeps every stored balance positive.
        if (gross != 0) nextCredits.put(round.player(), Money.add(credit(round.player()), gross)); ArrayList<History> nextHistory = new ArrayList<>(history);
        long sequence = nextHistory.isEmpty() ? now : Math.max(now, nextHistory.getLast().settledAt());
        nextHistory.add(new History(round.id(), before.id(), round.player(), round.stake(), gross, sequence)); if (nextHistory.size() > MAX_HISTORY) nextHistory.removeFirst();
        // The bank stays at least the reservation: bank - gross ≥ bank - maxPayout ≥ reserved -
        // maxPayout. Settling the earlier example with gross 20 turns bank 1010 and reserved 500
        // into bank 990 and reserved 0.
        return replace(bank(before, before.bank() - gross, before.reserved() - round.maxPayout()), next, nextCredits, nextHistory); }
    private static boolean permittedReturn(Kind kind, long stake, long gross) {
        // Zero is always allowed as a loss. SLOTS may also return the stake itself or stake times
        // any value in Slots.TRIPLE_RETURNS.
        if (gross < 0) return false; if (gross == 0) return true; return switch (kind) { case SLOTS -> gross == stake || Slots.TRIPLE_RETURNS.stream().anyMatch(m -> Money.multiply(stake, m) == gross);
            // Roulette pays only double or its maximum multiplier.
            case ROULETTE -> gross == Money.multiply(stake, 2) || gross == Money.multiply(stake, Roulette.MAX_MULTIPLIER);
            // Blackjack allows a push (stake back), double, or its maximum payout.
            case BLACKJACK -> gross == stake || gross == Money.multiply(stake, 2) || gross == Blackjack.maximumPayout(stake);
            case PLINKO -> Plinko.permitted(stake, gross);
            case WHEEL -> FortuneWheel.permitted(stake, gross);
            case CHICKEN -> ChickenRoad.permitted(stake, gross);
            case SLOTS_FIVE -> FiveReelSlots.permitted(stake, gross);
            // Horse races pay only their maximum. Shared table kinds never settle a non-zero
            // return here; their payouts go through updateTable.
            case HORSES -> gross == HorseRace.maximumPayout(stake); case POKER, BLACKJACK_PVP, DICE, COIN -> false; }; }
    private Machine require(UUID id) { return machine(id).orElseThrow(() -> new DomainException("machine_missing")); }
    private Round requireRound(UUID id) { Round round = rounds.get(Objects.requireNonNull(id, "roundId")); if (round == null) throw new DomainException("round_missing"); return round; }
    /**
     * The caller must be the machine's owner, otherwise "owner_only".
     */
    private Machine owned(UUID id, UUID owner) { Machine machine = require(id); if (!machine.owner().equals(Objects.requireNonNull(owner, "owner"))) throw new DomainException("owner_only"); return machine; }
    /**
     * Tables and pending taxes carry over unchanged.
     */
    private CasinoLedger replace(Machine replacement, Map<UUID, Round> nextRounds, Map<UUID, Long> nextCredits, Collection<History> nextHistory) { LinkedHashMap<UUID, Machine> next = new LinkedHashMap<>(machines); next.put(replacement.id(), replacement); return new CasinoLedger(next.values(), nextRounds.values(), nextCredits, nextHistory, tables, taxes); }
    /**
     * Every bank change also advances the version, which is what invalidates older expectedVersion
     * values.
     */
    private static Machine bank(Machine before, long bank, long reserved) { return new Machine(before.id(), before.owner(), before.kind(), before.dimension(), before.position(), before.name(), before.minBet(), before.maxBet(), bank, reserved, nextVersion(before), before.capital()); }
    /**
     * The version is kept, so deposit and withdrawal advance it only once, through bank().
     */
    private static Machine capital(Machine m, long capital) { return new Machine(m.id(), m.owner(), m.kind(), m.dimension(), m.position(), m.name(), m.minBet(), m.maxBet(), m.bank(), m.reserved(), m.version(), capital); }
    /**
     * addExact throws rather than wrap once a version reaches Long.MAX_VALUE.
     */
    private static long nextVersion(Machine before) { return Math.addExact(before.version(), 1); }
    /**
     * A name must be non-blank, carry no leading or trailing whitespace, span at most 48 code
     * points, and contain no ISO control characters or section sign.
     */
    private static void requireName(String name) { if (name == null || name.isBlank() || !name.equals(name.strip()) || name.codePointCount(0, name.length()) > MAX_NAME || name.codePoints().anyMatch(c -> Character.isISOControl(c) || c == '§')) throw new DomainException("invalid"); }
    /**
     * Both limits must pass Money.positive and be ordered. maximumPayout is evaluated for the
     * largest bet so its checks run when limits are set, and blackjack also checks the minimum
     * stake with its own rule.
     */
    private static void requireLimits(Kind kind, long minimum, long maximum) { Money.positive(minimum); Money.positive(maximum); if (minimum > maximum) throw new DomainException("invalid"); maximumPayout(kind, maximum); if (kind == Kind.BLACKJACK) Blackjack.requireStake(minimum); }
}
