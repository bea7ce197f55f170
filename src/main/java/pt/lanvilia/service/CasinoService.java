/*
 * Runs the server side of casino machines: a player is bound to one machine by a short-lived
 * session, each JSON request from the client is checked, and bets, card and table moves, deposits,
 * withdrawals and claims are applied to the persisted CasinoData ledger, with a full JSON snapshot
 * sent back. Each state-changing request passes requirePlayer and requireSession, then must echo
 * the session nonce and machine version, so a request built from an outdated view is refused.
 * Changes replace the store's ledger and game-state map together, or go through WalletJournal when
 * the wallet moves. tick, login, logout and stop keep sessions, tables and solo rounds from
 * outliving their players, and failures travel as IllegalStateException messages that become error
 * keys.
 */
package pt.lanvilia.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.StringReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import pt.lanvilia.block.CasinoMachineBlock;
import pt.lanvilia.blockentity.CasinoBlockEntity;
import pt.lanvilia.compat.ChroniclesBridge;
import pt.lanvilia.compat.CrownBridge;
import pt.lanvilia.compat.NotificationsBridge;
import pt.lanvilia.data.CasinoData;
import pt.lanvilia.data.GameState;
import pt.lanvilia.domain.Blackjack;
import pt.lanvilia.domain.CasinoLedger;
import pt.lanvilia.domain.ChickenRoad;
import pt.lanvilia.domain.FiveReelSlots;
import pt.lanvilia.domain.FortuneWheel;
import pt.lanvilia.domain.HorseRace;
import pt.lanvilia.domain.Money;
import pt.lanvilia.domain.Plinko;
import pt.lanvilia.domain.Roulette;
import pt.lanvilia.domain.Slots;
import pt.lanvilia.domain.TableGame;
import pt.lanvilia.network.CasinoNetwork;

public final class CasinoService {
  /**
   * Shared by every draw here; each game receives RANDOM::nextInt, so its outcomes come from
   * SecureRandom.
   */
  private static Random RANDOM = new SecureRandom();
  /**
   * Keyed by player UUID, so a player holds at most one session; opening another machine replaces
   * the entry. It is read and written without locks, and requirePlayer rejects calls off the
   * server thread on the player-facing paths.
   */
  private static final Map<UUID, Session> SESSIONS = new HashMap<>();

  /**
   * Counts tick() calls per server; session tick deadlines compare against it, and the weak keys
   * let a discarded server object drop its count.
   */
  private static final Map<MinecraftServer, Long> TICKS = new WeakHashMap<>();
  /**
   * Every failure key is built on this prefix, and error() only passes on messages that start with
   * it.
   */
  private static final String PREFIX = "error.lanvilia.";

  // A session is bound to one machine and expires after five minutes or 6000 server ticks.
  private record Session(MinecraftServer server, ResourceKey<Level> dimension, BlockPos master, UUID machine,
      UUID nonce, long expires, long tick) {
    /**
     * Issues a fresh nonce and restarts both the five-minute clock and the 6,000-tick window,
     * keeping server, dimension, position and machine. action calls it before running a request,
     * so each nonce works once.
     */
    Session refreshNonce() {
      return new Session(server, dimension, master, machine, UUID.randomUUID(), CasinoService.now() + 300_000L,
          CasinoService.ticks(server) + 6_000L);
    }
  }

  private CasinoService() {}

  /**
   * Opens or re-opens the screen for the machine whose master block is at master. The wallet
   * journal is recovered first, then reach, the ledger record at that position and its kind
   * against the block's game are checked. Switching from another machine first ends that machine's
   * active hand and leaves its tables through autoStand; re-opening the same machine only replaces
   * the session, which also issues a new nonce. Any failure closes the screen with the failure's
   * error key instead of throwing.
   */
  public static void open(ServerPlayer player, BlockPos master) {
    try {
      requirePlayer(player);
      WalletJournal.recover(player);
      physical(player, master);
      CasinoData store = CasinoData.get(player.getServer());
      var machine = store.ledger().at(dimension(player.level()), master.asLong())
          .orElseThrow(() -> failure("machine_unavailable"));
      CasinoLedger.Kind kind = kind(blockGame(player.level(), master));
      if (machine.kind() != kind) throw failure("machine_unavailable");
      var previous = SESSIONS.get(player.getUUID());
      if (previous != null && !previous.machine().equals(machine.id())) autoStand(player.getServer(), player.getUUID());
      // master.immutable() keeps the stored key from changing if the caller reuses a mutable
      // position.
      SESSIONS.put(player.getUUID(), new Session(player.getServer(), player.level().dimension(),
          master.immutable(), machine.id(), UUID.randomUUID(), now() + 300_000L, ticks(player.getServer()) + 6_000L));
      // Empty message and error: the reply is just the fresh snapshot.
      send(player, "", "");
    } catch (RuntimeException | LinkageError failure) {
      closeSnapshot(player, error(failure));
    }
  }

  /**
   * Revalidates the caller's session on every use and returns the live ledger record for its
   * machine. The session must belong to this server and the player's current dimension, and
   * neither the wall-clock nor the tick deadline may have passed; then the player must still be in
   * reach, and the record at the master position must carry the same machine id and a kind
   * matching the block. placed registers each new machine under a fresh random id, so a machine
   * re-registered at the same spot fails old sessions as session_expired.
   */
  public static CasinoLedger.Machine requireSession(ServerPlayer player) {
    requirePlayer(player);
    var session = SESSIONS.get(player.getUUID());
    if (session == null || session.server() != player.getServer() || !session.dimension().equals(player.level().dimension())
        || now() >= session.expires() || ticks(player.getServer()) >= session.tick()) throw failure("session_expired");
    physical(player, session.master());
    var machine = CasinoData.get(player.getServer()).ledger().at(dimension(player.level()), session.master().asLong())
        .orElseThrow(() -> failure("machine_unavailable"));
    if (!machine.id().equals(session.machine()) || machine.kind() != kind(blockGame(player.level(), session.master())))
      throw failure("session_expired");
    return machine;
  }

  /**
   * Throws machine_range unless the chunk at master is loaded, the player is within squared
   * distance 64 of the block's centre, and master is a casino block that resolves to itself as
   * master with a valid structure. The chunk is checked before the block state is read. Example: 7
   * blocks off on one axis and 4 on another gives 49 + 16 = 65, which is refused.
   */
  private static void physical(ServerPlayer player, BlockPos master) {
    if (master == null || !player.level().hasChunkAt(master)) throw failure("machine_range");
    if (player.distanceToSqr(Vec3.atCenterOf(master)) > 64.0D) throw failure("machine_range");
    var state = player.level().getBlockState(master);
    if (!(state.getBlock() instanceof CasinoMachineBlock block) || !CasinoMachineBlock.master(player.level(), master).equals(master)
        || !block.validStructure(player.level(), master)) throw failure("machine_range");
  }
  /**
   * Checks, without changing anything, whether the player may register a machine of this game at
   * pos. An existing record there is accepted only when the same player owns it with the same
   * kind, so a re-placed machine keeps its record; an empty spot is refused once the ledger holds
   * MAX_MACHINES machines. Placement also fails whenever store.requireAvailable throws.
   */
  public static void mayPlace(ServerPlayer player, BlockPos pos, String game) {
    requirePlayer(player);
    var kind = kind(game);
    CasinoData store = CasinoData.get(player.getServer());
    store.requireAvailable();
    var existing = store.ledger().at(dimension(player.level()), pos.asLong());
    if (existing.isPresent()) {
      var machine = existing.get();
      if (!machine.owner().equals(player.getUUID()) || machine.kind() != kind) throw failure("location_reserved");
    } else if (store.ledger().machines().size() >= CasinoLedger.MAX_MACHINES) throw failure("machine_limit");
  }

  /**
   * Reads the game from the block already at pos, so it fails with machine_unavailable if that
   * block is not a casino machine.
   */
  public static void mayPlace(ServerPlayer player, BlockPos pos) { mayPlace(player, pos, blockGame(player.level(), pos)); }

  /**
   * Registers a newly built machine after repeating the mayPlace checks and confirming the placed
   * block shows this game and a valid structure. An existing record at the position is kept
   * unchanged, with its bank and limits. New machines start named Realm Casino with the server
   * limits, adjusted per kind below.
   */
  public static void placed(ServerPlayer player, BlockPos pos, String game) {
    mayPlace(player, pos, game);
    physicalPlacement(player, pos, game);
    CasinoData store = CasinoData.get(player.getServer());
    if (store.ledger().at(dimension(player.level()), pos.asLong()).isPresent()) return;
    var config = CasinoConfig.get();
    var kind = kind(game);
    // Blackjack limits are forced even, the minimum rounding up and the maximum down: minBet 5 and
    // maxBet 101 give 6 and 100. Poker's minimum is at least 2. Math.addExact throws on overflow,
    // which ends placement as a failure.
    long min = kind == CasinoLedger.Kind.BLACKJACK ? Math.addExact(config.minBet(), config.minBet() % 2L)
        : kind == CasinoLedger.Kind.POKER ? Math.max(2L, config.minBet()) : config.minBet();
    long max = kind == CasinoLedger.Kind.BLACKJACK ? config.maxBet() - config.maxBet() % 2L : config.maxBet();
    // Rounding can cross the limits: with minBet and maxBet both 5, blackjack gets 6 and 4 and
    // registration is refused.
    if (min > max) throw failure("invalid_limits");
    store.replace(store.ledger().register(UUID.randomUUID(), player.getUUID(), kind,
        dimension(player.level()), pos.asLong(), "Realm Casino", min, max), store.states());
  }

  public static void placed(ServerPlayer player, BlockPos pos) { placed(player, pos, blockGame(player.level(), pos)); }

  /**
   * Unlike physical, checks only the block, its game and its structure at pos, not the player's
   * distance or the master relation.
   */
  private static void physicalPlacement(ServerPlayer player, BlockPos pos, String game) {
    var state = player.level().getBlockState(pos);
    if (!(state.getBlock() instanceof CasinoMachineBlock casino) || !casino.game().equals(game)
        || !casino.validStructure(player.level(), pos)) throw failure("machine_range");
  }

  /**
   * Allows breaking an unregistered block, or a registered one only by its owner when bank and
   * reserved funds are zero and its table is not busy. A frozen store or a pending journal blocks
   * every break, and any exception also answers false.
   */
  public static boolean canBreak(ServerPlayer player, BlockPos pos) {
    try {
      requirePlayer(player);
      CasinoData store = CasinoData.get(player.getServer());
      if (store.frozen() || store.journal() != null) return false;
      var machine = store.ledger().at(dimension(player.level()), pos.asLong());
      // && binds tighter than ||, so the owner and funds conditions apply only when a record
      // exists.
      return machine.isEmpty() || machine.get().owner().equals(player.getUUID())
          && machine.get().bank() == 0L && machine.get().reserved() == 0L && !store.ledger().tableBusy(machine.get().id());
    } catch (RuntimeException | LinkageError failure) { return false; }
  }

  /**
   * Answers whether the machine at pos still holds money or a busy table. Where this can't be
   * checked, on the client, without a server, with a frozen store, a pending journal or any
   * exception, it returns true; an unregistered position returns false.
   */
  public static boolean hasFunds(Level level, BlockPos pos) {
    if (level.isClientSide || level.getServer() == null) return true;
    try {
      CasinoData store = CasinoData.get(level.getServer());
      if (store.frozen() || store.journal() != null) return true;
      return store.ledger().at(dimension(level), pos.asLong())
          .map(machine -> machine.bank() != 0L || machine.reserved() != 0L || store.ledger().tableBusy(machine.id())).orElse(false);
    } catch (RuntimeException | LinkageError failure) { return true; }
  }

  /**
   * Drops the ledger record once the block is gone, but only when it holds no bank, no reserve and
   * no busy table; otherwise the record and its balances stay in the ledger. Any failure is
   * swallowed.
   */
  public static void removed(Level level, BlockPos pos) {
    if (level.isClientSide || level.getServer() == null) return;
    try {
      CasinoData store = CasinoData.get(level.getServer());
      if (store.frozen() || store.journal() != null) return;
      var machine = store.ledger().at(dimension(level), pos.asLong());
      if (machine.isPresent() && machine.get().bank() == 0L && machine.get().reserved() == 0L
          && !store.ledger().tableBusy(machine.get().id()))
        store.replace(store.ledger().remove(machine.get().id(), machine.get().owner()), store.states());
    } catch (RuntimeException | LinkageError ignored) {}
  }

  /**
   * Handles one client request: action names the operation and raw carries its JSON fields. close
   * and refresh need no nonce; every other action must name only its allowed fields and echo the
   * session's nonce and the machine version from the last snapshot. On success the player gets a
   * new snapshot with the result message; on failure the snapshot carries the error key, or, if
   * the session itself is no longer valid, the screen closes with it.
   */
  public static void action(ServerPlayer player, String action, String raw) {
    try {
      requirePlayer(player);
      var data = parse(raw);
      if (action.equals("close")) {
        // close accepts no fields at all; logout ends any active hand and table seat before the
        // session goes.
        fields(data, Set.of());
        logout(player);
        closeSnapshot(player, "");
        return;
      }
      var machine = requireSession(player);
      CasinoData store = CasinoData.get(player.getServer());
      if (action.equals("refresh")) {
        fields(data, Set.of());
        // refresh keeps the session but renews its nonce and both deadlines, which lets an idle
        // screen stay open past five minutes.
        SESSIONS.put(player.getUUID(), SESSIONS.get(player.getUUID()).refreshNonce());
        send(player, "", "");
        return;
      }
      // Unknown actions fail here, before any field is checked.
      Set<String> allowed = switch (action) {
        case "bet", "table_join" -> Set.of("nonce", "version", "amount", "selection", "number");
        case "deposit", "withdraw", "claim" -> Set.of("nonce", "version", "amount");
        case "configure" -> Set.of("nonce", "version", "name", "minBet", "maxBet");
        case "table_start", "table_leave", "table_hit", "table_stand", "table_fold",
            "table_check", "table_call", "table_allin" -> Set.of("nonce", "version", "round", "revision");
        case "table_raise" -> Set.of("nonce", "version", "round", "revision", "amount");
        case "hit", "stand", "advance", "cashout" -> Set.of("nonce", "version", "round", "revision");
        default -> throw failure("invalid_request");
      };
      fields(data, allowed);
      var session = SESSIONS.get(player.getUUID());
      // A mismatch means the client acted on an outdated snapshot, for example a request sent
      // twice whose nonce was already consumed.
      if (!uuid(data, "nonce").equals(session.nonce()) || integer(data, "version") != machine.version())
        throw failure("stale_view");
      // The nonce is consumed before the action runs, so a replay of this request is refused even
      // if the action below fails; the reply snapshot carries the new nonce either way.
      SESSIONS.put(player.getUUID(), session.refreshNonce());
      store.requireAvailable();
      String message = switch (action) {
        case "bet" -> { bet(player, machine, data); yield "gui.lanvilia.bet_accepted"; }
        case "table_join" -> { join(player, machine, data); yield "gui.lanvilia.table_joined"; }
        // substring(6) strips the six-character table_ prefix, so table_raise reaches tableAction
        // as raise.
        case "table_start", "table_leave" -> { tableAction(player, machine, data, action.substring(6)); yield ""; }
        case "table_hit", "table_stand", "table_fold", "table_check", "table_call", "table_allin", "table_raise" -> {
          tableAction(player, machine, data, action.substring(6)); yield "";
        }
        case "hit", "stand" -> { playCard(player, machine, data, action.equals("hit")); yield ""; }
        case "advance", "cashout" -> { playChicken(player, machine, data, action.equals("advance")); yield ""; }
        case "deposit" -> {
          requireEconomy(player);
          long amount = positive(data, "amount");
          WalletJournal.transfer(player, -amount, "deposit", store.ledger().deposit(machine.id(), player.getUUID(), amount), store.states());
          yield "gui.lanvilia.deposited";
        }
        case "withdraw" -> { withdraw(player, machine, data); yield "gui.lanvilia.withdrawn_pending"; }
        case "claim" -> { claim(player, data); yield "gui.lanvilia.claimed"; }
        case "configure" -> { configure(player, machine, data); yield "gui.lanvilia.configured"; }
        default -> throw failure("invalid_request");
      };
      send(player, message, "");
      // For shared tables every other viewer of this machine gets a fresh snapshot too; the actor
      // already received one above.
      if (TableGame.shared(machine.kind())) broadcast(player.getServer(), machine.id(), player.getUUID());
    } catch (RuntimeException | LinkageError failure) {
      // requireSession decides the reply: a still-valid session gets a snapshot with the error,
      // otherwise the screen is closed.
      try { requireSession(player); send(player, "", error(failure)); }
      catch (RuntimeException | LinkageError closed) { closeSnapshot(player, error(failure)); }
    }
  }

  /**
   * Starts a solo round. The stake must lie within the server-wide limits and the wallet balance,
   * and the player may not have an unfinished round. Nothing here writes to the store before the
   * final WalletJournal.transfer, which commits the ledger from startBet, the wallet debit and the
   * new game state together.
   */
  private static void bet(ServerPlayer player, CasinoLedger.Machine machine, JsonObject data) {
    requireEconomy(player);
    CasinoConfig config = CasinoConfig.get();
    long stake = positive(data, "amount");
    if (stake < config.minBet() || stake > config.maxBet()) throw failure("invalid_stake");
    CasinoData store = CasinoData.get(player.getServer());
    var previous = store.states().get(player.getUUID());
    if (previous != null && !previous.finished()) throw failure("hand_active");
    if (ChroniclesBridge.balance(player) < stake) throw failure("insufficient_funds");
    UUID round = UUID.randomUUID();
    long now = now();
    var ledger = store.ledger().startBet(machine.id(), player.getUUID(), stake, round, machine.version(), now);
    // Selection is optional and at most 16 characters; it defaults to empty, which every
    // non-roulette solo kind requires.
    String selection = optionalString(data, "selection", 16, "");
    GameState game = switch (machine.kind()) {
      case ROULETTE -> {
        Roulette.Type type;
        // The selection names a Roulette.Type case-insensitively; an unknown name becomes
        // invalid_selection.
        try { type = Roulette.Type.valueOf(selection.toUpperCase(Locale.ROOT)); }
        catch (RuntimeException failure) { throw failure("invalid_selection"); }
        if (type != Roulette.Type.NUMBER && data.has("number")) throw failure("invalid_request");
        // number is required for NUMBER bets and refused for the others; Math.toIntExact throws
        // beyond int range, and error() reports that as invalid_request.
        int number = type == Roulette.Type.NUMBER ? Math.toIntExact(integer(data, "number")) : -1;
        Roulette.Bet bet = new Roulette.Bet(type, number);
        yield GameState.roulette(round, machine.id(), player.getUUID(), stake, now, bet, Roulette.draw(RANDOM::nextInt));
      }
      case SLOTS -> {
        if (!selection.isEmpty() || data.has("number")) throw failure("invalid_request");
        yield GameState.slots(round, machine.id(), player.getUUID(), stake, now, Slots.draw(RANDOM::nextInt));
      }
      case SLOTS_FIVE -> {
        if (!selection.isEmpty() || data.has("number")) throw failure("invalid_request");
        yield GameState.fiveReels(round, machine.id(), player.getUUID(), stake, now, FiveReelSlots.draw(RANDOM::nextInt));
      }
      case HORSES -> {
        if (!selection.isEmpty()) throw failure("invalid_request");
        // number is required here and passed to the state with the draw made at bet time.
        yield GameState.horses(round, machine.id(), player.getUUID(), stake, now, Math.toIntExact(integer(data, "number")), HorseRace.draw(RANDOM::nextInt));
      }
      case PLINKO, WHEEL, CHICKEN -> {
        if (!selection.isEmpty() || data.has("number")) throw failure("invalid_request");
        // Plinko stores its drawn list, the wheel a one-element list with its draw, and chicken
        // starts empty; its steps are drawn later in settleChicken.
        List<Integer> path = machine.kind() == CasinoLedger.Kind.PLINKO ? Plinko.draw(RANDOM::nextInt)
            : machine.kind() == CasinoLedger.Kind.WHEEL ? List.of(FortuneWheel.draw(RANDOM::nextInt)) : List.of();
        yield GameState.arcade(round, machine.id(), player.getUUID(), machine.kind(), stake, now, path);
      }
      case BLACKJACK -> {
        if (!selection.isEmpty() || data.has("number")) throw failure("invalid_request");
        yield GameState.blackjack(round, machine.id(), player.getUUID(), stake, now, Blackjack.deal(RANDOM::nextInt));
      }
      // Shared-table kinds are played through table_join, not bet.
      case POKER, BLACKJACK_PVP, DICE, COIN -> throw failure("table_use_join");
    };
    var games = new LinkedHashMap<>(store.states());
    games.put(player.getUUID(), game);
    // A round already decided by its draw is settled in the same ledger value that records the
    // bet.
    if (game.finished()) ledger = ledger.settle(round, game.payout(), now);
    WalletJournal.transfer(player, -stake, "bet", ledger, games);
    // The machine block shows the result only after the transfer has succeeded.
    publish(player.getServer(), game);
    if (game.finished()) NotificationsBridge.send(player, "notification.lanvilia.result", game.payout());
  }

  /**
   * Plays hit or stand on the player's blackjack hand. Round id and revision must match the
   * client's view, so a double click or an outdated screen gets stale_round. A hand past its
   * deadline is stood and settled first and then reported as hand_expired; that settlement is
   * already stored when the exception leaves.
   */
  private static void playCard(ServerPlayer player, CasinoLedger.Machine machine, JsonObject data, boolean hit) {
    CasinoData store = CasinoData.get(player.getServer());
    GameState game = store.states().get(player.getUUID());
    if (game == null || game.kind() != CasinoLedger.Kind.BLACKJACK || game.finished()
        || !game.machine().equals(machine.id()) || !game.id().equals(uuid(data, "round"))
        || game.revision() != integer(data, "revision")) throw failure("stale_round");
    if (now() >= game.deadline()) {
      settleHand(player.getServer(), game, false);
      throw failure("hand_expired");
    }
    settleHand(player.getServer(), game, hit);
  }

  /**
   * Same checks as playCard for chicken: advance takes another step, otherwise the player cashes
   * out. An expired round is cashed out before hand_expired is thrown.
   */
  private static void playChicken(ServerPlayer player, CasinoLedger.Machine machine, JsonObject data, boolean advance) {
    CasinoData store = CasinoData.get(player.getServer());
    GameState game = store.states().get(player.getUUID());
    if (game == null || game.kind() != CasinoLedger.Kind.CHICKEN || game.finished()
        || !game.machine().equals(machine.id()) || !game.id().equals(uuid(data, "round"))
        || game.revision() != integer(data, "revision")) throw failure("stale_round");
    if (now() >= game.deadline()) { settleChicken(player.getServer(), game, false); throw failure("hand_expired"); }
    settleChicken(player.getServer(), game, advance);
  }

  /**
   * Applies one chicken move with a fresh draw and stores the new state with the ledger in one
   * replace. When the move ends the round, the ledger is settled at its payout, timed no earlier
   * than startedAt even if the wall clock went back. The block display is refreshed and an online
   * player gets a result notification.
   */
  private static void settleChicken(MinecraftServer server, GameState before, boolean advance) {
    CasinoData store = CasinoData.get(server);
    store.requireAvailable();
    GameState game = before.chicken(advance, RANDOM::nextInt);
    LinkedHashMap<UUID, GameState> games = new LinkedHashMap<>(store.states());
    games.put(game.player(), game);
    CasinoLedger ledger = store.ledger();
    if (game.finished()) ledger = ledger.settle(game.id(), game.payout(), Math.max(now(), game.startedAt()));
    store.replace(ledger, games);
    publish(server, game);
    ServerPlayer player = server.getPlayerList().getPlayer(game.player());
    if (game.finished() && player != null) NotificationsBridge.send(player, "notification.lanvilia.result", game.payout());
  }


  /**
   * Ends a round without player input: chicken cashes out, every other kind passes to settleHand
   * as a stand.
   */
  private static void endActive(MinecraftServer server, GameState game) {
    if (game.kind() == CasinoLedger.Kind.CHICKEN) settleChicken(server, game, false);
    else settleHand(server, game, false);
  }

  /**
   * Blackjack counterpart of settleChicken: the hand is updated by hit or stand, then ledger and
   * states are replaced together, shown on the block and notified in the same way.
   */
  private static void settleHand(MinecraftServer server, GameState before, boolean hit) {
    CasinoData store = CasinoData.get(server);
    store.requireAvailable();
    GameState game = before.update(hit ? before.blackjack().hit() : before.blackjack().stand());
    LinkedHashMap<UUID, GameState> games = new LinkedHashMap<>(store.states());
    games.put(game.player(), game);
    CasinoLedger ledger = store.ledger();
    if (game.finished()) ledger = ledger.settle(game.id(), game.payout(), Math.max(now(), game.startedAt()));
    store.replace(ledger, games);
    publish(server, game);
    ServerPlayer player = server.getPlayerList().getPlayer(game.player());
    if (game.finished() && player != null) NotificationsBridge.send(player, "notification.lanvilia.result", game.payout());
  }

  /**
   * Takes money out of the machine's bank, taxing the part the ledger counts as profit. rate is in
   * basis points: taxable profit 2,000 at rate 500 gives 2,000 × 500 / 10,000 = 100. A positive
   * tax gets its own id and is preflighted with the treasury before the ledger changes; the
   * recorded transfer is then paid by flushTaxes, now or on a later tick.
   */
  private static void withdraw(ServerPlayer player, CasinoLedger.Machine machine, JsonObject data) {
    requireEconomy(player);
    CasinoData store = CasinoData.get(player.getServer());
    long amount = positive(data, "amount");
    int rate = CrownBridge.rate(player.getServer());
    long tax = Money.ratio(store.ledger().taxableProfit(machine.id(), amount), rate, 10_000L);
    UUID taxId = tax > 0L ? UUID.randomUUID() : null;
    if (tax > 0L) CrownBridge.preflight(player.getServer(), taxId, player.getUUID(), tax);
    store.replace(store.ledger().withdrawTax(machine.id(), player.getUUID(), amount, tax, taxId), store.states());
    flushTaxes(player.getServer());
  }

  /**
   * Pays queued tax transfers to the treasury, marking each paid in the ledger right after its
   * credit succeeds. The first failed credit stops the batch and the rest stay queued for the next
   * call from withdraw or tick. Nothing runs while the treasury is unavailable, the store is
   * frozen or a journal is pending.
   */
  private static void flushTaxes(MinecraftServer server) {
    if (!CrownBridge.available()) return;
    CasinoData store = CasinoData.get(server);
    if (store.frozen() || store.journal() != null) return;
    int count = 0;
    for (CasinoLedger.TaxTransfer tax : new ArrayList<>(store.ledger().taxes().values())) {
      // count++ >= 20 lets exactly 20 entries through, positions 0 to 19, before breaking.
      if (count++ >= 20) break;
      try {
        CrownBridge.credit(server, tax.id(), tax.payer(), tax.amount());
        store.replace(store.ledger().taxPaid(tax.id()), store.states());
      } catch (RuntimeException | LinkageError ignored) { break; }
    }
  }

  /**
   * Buys the player into the machine's shared table with a stake inside the server limits,
   * debiting the wallet in the same transfer that records the seat. Only COIN takes a selection:
   * empty or heads give 0, tails gives 1; every other kind must leave it empty. joinTable also
   * receives a fresh UUID, the machine version and the current time.
   */
  private static void join(ServerPlayer player, CasinoLedger.Machine machine, JsonObject data) {
    requireEconomy(player);
    if (!TableGame.shared(machine.kind()) || data.has("number")) throw failure("invalid_request");
    CasinoData store = CasinoData.get(player.getServer());
    CasinoConfig config = CasinoConfig.get();
    long stake = positive(data, "amount");
    if (stake < config.minBet() || stake > config.maxBet()) throw failure("invalid_stake");
    String choice = optionalString(data, "selection", 8, "");
    int coin = 0;
    if (machine.kind() == CasinoLedger.Kind.COIN) {
      if (!choice.isEmpty() && !choice.equals("heads") && !choice.equals("tails")) throw failure("invalid_selection");
      coin = choice.equals("tails") ? 1 : 0;
    } else if (!choice.isEmpty()) throw failure("invalid_selection");
    var table = store.ledger().tables().get(machine.id());
    // An unfinished table past its deadline can't be joined; an action or the next tick times it
    // out first.
    if (table != null && !table.finished() && now() >= table.deadline()) throw failure("hand_expired");
    var next = store.ledger().joinTable(machine.id(), player.getUUID(), stake, UUID.randomUUID(), machine.version(), coin, now());
    WalletJournal.transfer(player, -stake, "bet", next, store.states());
  }

  /**
   * Applies one table move after checking that the player holds a seat and that round id and
   * revision match the client's view. While the table waits, only leave and start are accepted,
   * start only before the deadline, and start deals with fresh draws. In play an overdue table is
   * timed out and hand_expired thrown, leave becomes a departure, raise carries a positive amount
   * and other moves a zero raise.
   */
  private static void tableAction(ServerPlayer player, CasinoLedger.Machine machine, JsonObject data, String action) {
    CasinoData store = CasinoData.get(player.getServer());
    var table = store.ledger().tables().get(machine.id());
    if (table == null || table.seat(player.getUUID()) == null || !table.id().equals(uuid(data, "round"))
        || table.revision() != integer(data, "revision")) throw failure("stale_round");
    if (table.phase() == TableGame.Phase.WAITING) {
      if (action.equals("leave")) {
        store.replace(store.ledger().leaveTable(machine.id(), player.getUUID(), now()), store.states());
        return;
      }
      if (!action.equals("start") || now() >= table.deadline()) throw failure("table_unavailable");
      commitTable(player.getServer(), table.start(now(), RANDOM::nextInt));
      return;
    }
    if (now() >= table.deadline()) {
      commitTable(player.getServer(), table.timeout(now()));
      throw failure("hand_expired");
    }
    if (action.equals("leave")) {
      commitTable(player.getServer(), table.departure(player.getUUID(), now()));
      return;
    }
    long raise = action.equals("raise") ? positive(data, "amount") : 0L;
    commitTable(player.getServer(), table.act(player.getUUID(), action, raise, now()));
  }

  /**
   * Stores a new table state, mirrors it on the machine block and informs players. When the table
   * method returned the very instance already stored, nothing changed and the method returns
   * without writing or broadcasting. The block shows poker's board or the other kinds' results,
   * but a finished BLACKJACK_PVP table shows the first seat's cards; its amount is the pot while
   * playing and stake × seats once finished, so three seats at 50 show 150.
   */
  private static void commitTable(MinecraftServer server, TableGame table) {
    CasinoData store = CasinoData.get(server);
    var before = store.ledger().tables().get(table.machine());
    if (before == table) return;
    store.replace(store.ledger().updateTable(table, now()), store.states());
    var machine = store.ledger().machines().get(table.machine());
    if (machine != null) {
      var level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(machine.dimension())));
      var pos = BlockPos.of(machine.position());
      if (level != null && level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof CasinoBlockEntity block) {
        List<Integer> shown = table.kind() == CasinoLedger.Kind.POKER ? table.board() : table.results();
        if (table.kind() == CasinoLedger.Kind.BLACKJACK_PVP && table.finished())
          shown = table.seats().getFirst().cards();
        block.show(table.id(), game(table.kind()), now(),
            shown.stream().mapToInt(Integer::intValue).toArray(),
            table.finished() ? table.stake() * table.seats().size() : table.pot(), !table.finished());
      }
    }
    // Each seated player online when the table finishes gets a notification with their payout.
    if (table.finished())
      for (var seat : table.seats()) {
        ServerPlayer participant = server.getPlayerList().getPlayer(seat.player());
        if (participant != null) NotificationsBridge.send(participant, "notification.lanvilia.result",
            table.payouts().get(seat.player()));
      }
    // changed is null, so every viewer of the machine, the actor included, is sent a snapshot.
    broadcast(server, table.machine(), null);
  }

  /**
   * Removes the player from every unfinished table where they hold a seat: a waiting table drops
   * the seat, a running one records a departure through commitTable. Other viewers are refreshed
   * afterwards. Nothing happens while the store is frozen or a journal is pending.
   */
  private static void departTables(MinecraftServer server, UUID player) {
    CasinoData store = CasinoData.get(server);
    if (store.frozen() || store.journal() != null) return;
    for (var table : new ArrayList<>(store.ledger().tables().values())) {
      if (table.finished() || table.seat(player) == null) continue;
      if (table.phase() == TableGame.Phase.WAITING) store.replace(store.ledger().leaveTable(table.machine(), player, now()), store.states());
      else commitTable(server, table.departure(player, now()));
      broadcast(server, table.machine(), player);
    }
  }

  /**
   * Sends a fresh snapshot to every player whose session on this server points at machine, except
   * changed. A viewer whose snapshot fails, for example with an expired session, is skipped
   * without stopping the rest.
   */
  private static void broadcast(MinecraftServer server, UUID machine, UUID changed) {
    for (var entry : new ArrayList<>(SESSIONS.entrySet()))
      if (entry.getValue().server() == server && entry.getValue().machine().equals(machine)
          && !entry.getKey().equals(changed)) {
        ServerPlayer target = server.getPlayerList().getPlayer(entry.getKey());
        if (target != null) try { send(target, "", ""); }
          catch (RuntimeException | LinkageError ignored) {}
      }
  }

  /**
   * Builds the table view for one viewer. Other players' cards go out as -1 until the table
   * finishes; the viewer always sees their own, and after the finish only folded seats stay
   * hidden. call and maxRaise are added only for a seated viewer.
   */
  private static JsonObject tableSnapshot(ServerPlayer player, TableGame table) {
    JsonObject json = new JsonObject();
    json.addProperty("id", table.id().toString());
    json.addProperty("revision", table.revision());
    json.addProperty("phase", table.phase().name().toLowerCase(Locale.ROOT));
    json.addProperty("stake", table.stake());
    json.addProperty("pot", table.pot());
    json.addProperty("escrow", table.escrow());
    json.addProperty("street", table.street());
    json.addProperty("currentBet", table.currentBet());
    json.addProperty("minimumRaise", table.minimumRaise());
    json.addProperty("deadline", table.deadline());
    json.addProperty("dealer", table.dealer());
    json.addProperty("actor", table.actor());
    json.addProperty("coinChoice", table.coinChoice());
    boolean seated = table.seat(player.getUUID()) != null;
    // In PLAYING, actor indexes the seat to act, and it is the viewer's turn only when that seat
    // is theirs.
    boolean yourTurn = table.phase() == TableGame.Phase.PLAYING
        && table.seats().get(table.actor()).player().equals(player.getUUID());
    json.addProperty("seated", seated);
    json.addProperty("yourTurn", yourTurn);
    json.addProperty("canStart", seated && table.phase() == TableGame.Phase.WAITING
        && table.seats().size() >= 2);
    json.addProperty("canRaise", yourTurn && table.raiseRights().contains(player.getUUID()));
    JsonArray seats = new JsonArray();
    JsonArray board = new JsonArray();
    JsonArray results = new JsonArray();
    table.board().forEach(board::add);
    table.results().forEach(results::add);
    for (var seat : table.seats()) {
      JsonObject item = new JsonObject();
      item.addProperty("id", seat.player().toString());
      item.addProperty("name", publicName(player.getServer(), seat.player()));
      item.addProperty("buyin", seat.buyIn());
      item.addProperty("stack", seat.stack());
      item.addProperty("committed", seat.committed());
      item.addProperty("streetBet", seat.streetBet());
      item.addProperty("folded", seat.folded());
      item.addProperty("stood", seat.stood());
      item.addProperty("you", seat.player().equals(player.getUUID()));
      item.addProperty("payout", table.payouts().getOrDefault(seat.player(), 0L));
      boolean reveal = seat.player().equals(player.getUUID()) || table.finished() && !seat.folded();
      JsonArray cards = new JsonArray();
      for (int c : seat.cards()) cards.add(reveal ? c : -1);
      item.add("cards", cards);
      seats.add(item);
      if (seat.player().equals(player.getUUID())) {
        // call is capped by the stack: current bet 40, street bet 10 and stack 20 give min(20, 30)
        // = 20, an all-in call; maxRaise is then 20 + 10 = 30.
        json.addProperty("call", Math.min(seat.stack(), table.currentBet() - seat.streetBet()));
        json.addProperty("maxRaise", seat.stack() + seat.streetBet());
      }
    }
    json.add("seats", seats);
    json.add("board", board);
    json.add("results", results);
    return json;
  }

  /**
   * Moves pending winnings into the wallet, the ledger change and credit going through one
   * WalletJournal transfer. room is what the wallet can still take below
   * ChroniclesBridge.MAX_CENTS. amount 0 means as much as fits: pending 500 with room 300 claims
   * 300. With nothing to move, the error says whether nothing is pending or the wallet is full; an
   * explicit amount must fit the room.
   */
  private static void claim(ServerPlayer player, JsonObject data) {
    requireEconomy(player);
    CasinoData store = CasinoData.get(player.getServer());
    long requested = integer(data, "amount");
    // Zero is allowed here, unlike in positive(), because it selects the automatic amount.
    if (requested < 0L) throw failure("invalid_amount");
    long pending = store.ledger().pending(player.getUUID());
    long room = ChroniclesBridge.MAX_CENTS - ChroniclesBridge.balance(player);
    long amount = requested == 0L ? Math.min(pending, room) : requested;
    if (amount <= 0L) throw failure(pending == 0L ? "nothing_pending" : "wallet_full");
    if (amount > room) throw failure("wallet_full");
    WalletJournal.transfer(player, amount, "claim", store.ledger().claim(player.getUUID(), amount), store.states());
    NotificationsBridge.send(player, "notification.lanvilia.claimed", amount);
  }

  /**
   * Sets the machine's name and its own bet limits. Both limits must be positive, inside the
   * server limits and ordered; the name is required and limited to CasinoLedger.MAX_NAME
   * characters. The player's id goes to the ledger with the change.
   */
  private static void configure(ServerPlayer player, CasinoLedger.Machine machine, JsonObject data) {
    CasinoConfig config = CasinoConfig.get();
    long min = positive(data, "minBet");
    long max = positive(data, "maxBet");
    if (min < config.minBet() || max > config.maxBet() || min > max) throw failure("invalid_limits");
    CasinoData store = CasinoData.get(player.getServer());
    store.replace(store.ledger().configure(machine.id(), player.getUUID(), string(data, "name", CasinoLedger.MAX_NAME), min, max), store.states());
  }

  /**
   * Fails unless the economy bridge is loaded and available for this player; every money-moving
   * action calls it first.
   */
  private static void requireEconomy(ServerPlayer player) {
    if (!ChroniclesBridge.loaded() || !ChroniclesBridge.available(player)) throw failure("chronicles_unavailable");
  }

  /**
   * Builds the full screen state for the player's session and throws through requireSession if the
   * session is no longer valid. The nonce and version sent here are what the next request must
   * echo. Wallet lookups are guarded, so a failing economy bridge shows as unavailable with
   * balance 0 instead of failing the snapshot. error is preset to ledger_frozen while the store is
   * frozen or a journal is pending; send may overwrite it.
   */
  public static JsonObject snapshot(ServerPlayer player) {
    var machine = requireSession(player);
    CasinoData store = CasinoData.get(player.getServer());
    var session = SESSIONS.get(player.getUUID());
    CasinoConfig config = CasinoConfig.get();
    JsonObject data = new JsonObject();
    data.addProperty("closed", false);
    data.addProperty("serverNow", now());
    data.addProperty("nonce", session.nonce().toString());
    data.addProperty("version", machine.version());
    data.addProperty("game", game(machine.kind()));
    data.addProperty("machineId", machine.id().toString());
    data.addProperty("owner", machine.owner().equals(player.getUUID()));
    data.addProperty("ownerName", publicName(player.getServer(), machine.owner()));
    data.addProperty("name", machine.name());
    boolean economy = false; long balance = 0L;
    try { economy = ChroniclesBridge.loaded() && ChroniclesBridge.available(player);
      if (economy) balance = ChroniclesBridge.balance(player); }
    catch (RuntimeException | LinkageError ignored) {}
    data.addProperty("economyAvailable", economy && !store.frozen() && store.journal() == null);
    data.addProperty("balance", balance);
    data.addProperty("bank", machine.bank());
    data.addProperty("reserved", machine.reserved());
    data.addProperty("available", machine.available());
    data.addProperty("pending", store.ledger().pending(player.getUUID()));
    data.addProperty("shared", TableGame.shared(machine.kind()));
    data.addProperty("playerId", player.getUUID().toString());
    data.addProperty("capital", machine.capital());
    data.addProperty("casinoTaxBasisPoints", CrownBridge.rate(player.getServer()));
    data.addProperty("treasuryAvailable", CrownBridge.available());
    data.addProperty("minBet", machine.minBet());
    data.addProperty("maxBet", machine.maxBet());
    data.addProperty("serverMin", config.minBet());
    data.addProperty("serverMax", config.maxBet());
    data.addProperty("message", "");
    data.addProperty("error", store.frozen() || store.journal() != null ? "error.lanvilia.ledger_frozen" : "");
    // busy is true when another player has an open round on this machine.
    boolean busy = store.ledger().rounds().values().stream()
        .anyMatch(round -> round.machineId().equals(machine.id()) && !round.player().equals(player.getUUID()));
    data.addProperty("busy", busy);
    var table = store.ledger().tables().get(machine.id());
    data.add("table", table == null ? JsonNull.INSTANCE : tableSnapshot(player, table));
    // Joining needs a shared kind, playerBusy false for this player, and either no running table
    // or one still waiting with a free seat.
    data.addProperty("canJoin", TableGame.shared(machine.kind())
        && !store.ledger().playerBusy(player.getUUID()) && (table == null || table.finished()
        || table.phase() == TableGame.Phase.WAITING
        && table.seats().size() < TableGame.capacity(table.kind())));
    GameState game = store.states().get(player.getUUID());
    // A round belonging to another machine is left out, so the screen shows only play on this
    // machine.
    if (game == null || !game.machine().equals(machine.id())) data.add("round", JsonNull.INSTANCE);
    else data.add("round", round(game));
    JsonArray history = new JsonArray();
    var entries = store.ledger().history();
    // Walks history newest first and stops at 20 rows. Owners see every row of their machine,
    // other players only their own. kind and amount come from payout minus stake: stake 100 and
    // payout 150 give win with amount 50.
    for (int i = entries.size() - 1; i >= 0 && history.size() < 20; i--) {
      var row = entries.get(i);
      if (!row.machineId().equals(machine.id())) continue;
      if (!machine.owner().equals(player.getUUID()) && !row.player().equals(player.getUUID())) continue;
      JsonObject item = new JsonObject();
      item.addProperty("at", row.settledAt());
      item.addProperty("kind", row.payout() > row.stake() ? "win" : row.payout() == row.stake() ? "push" : "lose");
      item.addProperty("amount", row.payout() - row.stake());
      item.addProperty("playerName", publicName(player.getServer(), row.player()));
      history.add(item);
    }
    data.add("history", history);
    return data;
  }

  /**
   * Converts the player's solo round into the client view. outcome stays empty until settlement;
   * blackjack uses its outcome name with LOSS written as lose, other kinds compare payout with
   * stake.
   */
  private static JsonObject round(GameState game) {
    JsonObject data = new JsonObject();
    data.addProperty("id", game.id().toString());
    data.addProperty("game", game(game.kind()));
    data.addProperty("phase", game.finished() ? "settled" : "active");
    data.addProperty("stake", game.stake());
    data.addProperty("payout", game.payout());
    data.addProperty("maxPayout", CasinoLedger.maximumPayout(game.kind(), game.stake()));
    data.addProperty("startedAt", game.startedAt());
    data.addProperty("deadline", game.deadline());
    data.addProperty("revision", game.revision());
    data.addProperty("selectionNumber", game.betNumber());
    data.addProperty("outcome", !game.finished() ? "" : game.kind() == CasinoLedger.Kind.BLACKJACK
        ? (game.blackjack().outcome() == Blackjack.Outcome.LOSS ? "lose"
        : game.blackjack().outcome().name().toLowerCase(Locale.ROOT))
        : game.payout() > game.stake() ? "win" : game.payout() == game.stake() ? "push" : "lose");
    JsonArray results = new JsonArray(); JsonArray player = new JsonArray(); JsonArray dealer = new JsonArray();
    game.reels().forEach(results::add);
    // Roulette's drawn number is appended after any reels.
    if (game.kind() == CasinoLedger.Kind.ROULETTE) results.add(game.rouletteNumber());
    if (game.blackjack() != null) {
      game.blackjack().player().forEach(player::add);
      dealer.add(game.blackjack().dealer().getFirst());
      // The hole card stays hidden while the player acts and is revealed once the hand is settled.
      if (game.finished()) for (int i = 1; i < game.blackjack().dealer().size(); i++)
        dealer.add(game.blackjack().dealer().get(i));
      else dealer.add(-1);
    }
    // For chicken, reels holds the steps taken; nextPayout is the payout one step further, capped
    // at MAX_STEPS, so at the last step it equals cashout.
    if (game.kind() == CasinoLedger.Kind.CHICKEN) {
      data.addProperty("steps", game.reels().size());
      data.addProperty("crashed", ChickenRoad.crashed(game.reels()));
      data.addProperty("cashout", ChickenRoad.payout(game.stake(), game.reels().size()));
      data.addProperty("nextPayout", ChickenRoad.payout(game.stake(), Math.min(ChickenRoad.MAX_STEPS, game.reels().size() + 1)));
      data.addProperty("canAdvance", !game.finished());
      data.addProperty("canCashout", !game.finished());
    }
    data.add("results", results); data.add("playerCards", player); data.add("dealerCards", dealer);
    data.addProperty("canHit", game.kind() == CasinoLedger.Kind.BLACKJACK && !game.finished());
    data.addProperty("canStand", game.kind() == CasinoLedger.Kind.BLACKJACK && !game.finished());
    return data;
  }

  /**
   * Replays any pending wallet journal for the player; failures are ignored so login goes on
   * regardless.
   */
  public static void login(ServerPlayer player) {
    try { WalletJournal.recover(player); } catch (RuntimeException | LinkageError ignored) {}
  }

  /**
   * Settles the player's active round and leaves their tables, then drops the session; the session
   * is removed even if autoStand fails.
   */
  public static void logout(ServerPlayer player) {
    if (player == null || player.getServer() == null) return;
    try { autoStand(player.getServer(), player.getUUID()); } catch (RuntimeException | LinkageError ignored) {}
    SESSIONS.remove(player.getUUID());
  }

  /**
   * Ends any unfinished solo round of the player, then removes them from every table they sit at.
   */
  private static void autoStand(MinecraftServer server, UUID player) {
    GameState game = CasinoData.get(server).states().get(player);
    if (game != null && !game.finished()) endActive(server, game);
    departTables(server, player);
  }

  /**
   * Called each server tick; the cleanup runs on every 20th call. It flushes taxes, then per table
   * clears all seats of a waiting table past its deadline, records a departure for each seated
   * player who is offline or whose session points elsewhere, and times out a table that is overdue
   * or 900,000 ms, 15 minutes, old. Unfinished solo rounds end when their player is offline, past
   * the deadline or off that machine. Any exception ends this pass; the next one retries.
   */
  public static void tick(MinecraftServer server) {
    TICKS.merge(server, 1L, Long::sum);
    if (ticks(server) % 20L != 0L) return;
    try {
      CasinoData store = CasinoData.get(server);
      if (store.frozen() || store.journal() != null) return;
      flushTaxes(server);
      for (var original : new ArrayList<>(store.ledger().tables().values())) {
        // Re-read by machine, since commits earlier in this pass may have replaced the stored
        // state.
        var table = store.ledger().tables().get(original.machine());
        if (table == null || table.finished()) continue;
        if (table.phase() == TableGame.Phase.WAITING) {
          if (now() >= table.deadline())
            for (var seat : new ArrayList<>(table.seats()))
              store.replace(store.ledger().leaveTable(table.machine(), seat.player(), now()), store.states());
          continue;
        }
        for (var seat : new ArrayList<>(table.seats())) {
          // Re-read per seat: each departure replaces the stored table, and one that finishes it
          // ends the loop.
          var current = store.ledger().tables().get(table.machine());
          if (current == null || current.finished()) break;
          ServerPlayer target = server.getPlayerList().getPlayer(seat.player());
          boolean online = target != null;
          // A seat counts as present only if its player's session is valid and bound to this
          // table's machine.
          if (online) try { online = requireSession(target).id().equals(table.machine()); }
            catch (RuntimeException | LinkageError ignored) { online = false; }
          if (!online) commitTable(server, current.departure(seat.player(), now()));
        }
        var current = store.ledger().tables().get(table.machine());
        if (current != null && !current.finished() && (now() >= current.deadline()
            || now() - current.createdAt() >= 900_000L))
          commitTable(server, current.timeout(now()));
      }
      for (var game : new ArrayList<>(store.states().values())) {
        if (game.finished()) continue;
        ServerPlayer player = server.getPlayerList().getPlayer(game.player());
        boolean exit = player == null || now() >= game.deadline();
        if (!exit) try {
          var machine = requireSession(player);
          exit = !machine.id().equals(game.machine());
        } catch (RuntimeException | LinkageError closed) { exit = true; }
        if (!exit) continue;
        endActive(server, game);
        // The auto-stand notice is sent only while a session entry exists, and a failing snapshot
        // is ignored.
        if (player != null && SESSIONS.containsKey(player.getUUID())) try { send(player, "gui.lanvilia.auto_stand", ""); }
          catch (RuntimeException | LinkageError ignored) {}
      }
    } catch (RuntimeException | LinkageError ignored) {}
  }

  /**
   * Drops everything held for a stopping server: its sessions, its tick count and its CasinoData
   * entry.
   */
  public static void stop(MinecraftServer server) {
    SESSIONS.entrySet().removeIf(entry -> entry.getValue().server() == server);
    TICKS.remove(server);
    CasinoData.forget(server);
  }

  /**
   * Shows a solo round on its machine block when the machine's level exists and its chunk is
   * loaded. A running blackjack hand shows the dealer's first card and -1 for the hidden one, a
   * finished hand every dealer card. Table kinds throw, as their display comes from commitTable.
   */
  private static void publish(MinecraftServer server, GameState game) {
    var store = CasinoData.get(server);
    var machine = store.ledger().machines().get(game.machine());
    if (machine == null) return;
    ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(machine.dimension()));
    ServerLevel level = server.getLevel(key);
    if (level == null) return;
    BlockPos position = BlockPos.of(machine.position());
    if (!level.hasChunkAt(position)) return;
    if (level.getBlockEntity(position) instanceof CasinoBlockEntity block) {
      int[] result = switch (game.kind()) {
        case ROULETTE -> new int[]{game.rouletteNumber()};
        case SLOTS, SLOTS_FIVE, HORSES, PLINKO, WHEEL, CHICKEN -> game.reels().stream().mapToInt(Integer::intValue).toArray();
        case BLACKJACK -> game.finished() ? game.blackjack().dealer().stream().mapToInt(Integer::intValue).toArray()
            : new int[]{game.blackjack().dealer().getFirst(), -1};
        case POKER, BLACKJACK_PVP, DICE, COIN -> throw failure("invalid_request");
      };
      block.show(game.id(), game(game.kind()), game.startedAt(), result, game.payout(), !game.finished());
    }
  }

  /**
   * Sends a snapshot with the given message, keeping the snapshot's own error unless one is
   * passed; throws if the session is no longer valid.
   */
  private static void send(ServerPlayer player, String message, String error) {
    JsonObject data = snapshot(player);
    data.addProperty("message", message);
    if (!error.isEmpty()) data.addProperty("error", error);
    CasinoNetwork.send(player, data);
  }

  /**
   * Ends the session and tells the client to close, with only the closed flag and the error key.
   */
  private static void closeSnapshot(ServerPlayer player, String error) {
    SESSIONS.remove(player.getUUID());
    JsonObject data = new JsonObject();
    data.addProperty("closed", true);
    data.addProperty("error", error);
    CasinoNetwork.send(player, data);
  }

  /**
   * Prefers the economy bridge's public name for online players, falling back to the profile name
   * if the bridge fails. Offline players resolve through the profile cache, or else show the first
   * 8 characters of their UUID, its first hex group.
   */
  private static String publicName(MinecraftServer server, UUID player) {
    ServerPlayer online = server.getPlayerList().getPlayer(player);
    if (online != null) try { return ChroniclesBridge.publicName(online); }
      catch (RuntimeException | LinkageError ignored) { return online.getGameProfile().getName(); }
    return server.getProfileCache() == null ? player.toString().substring(0, 8)
        : server.getProfileCache().get(player).map(GameProfile::getName)
            .orElse(player.toString().substring(0, 8));
  }

  /**
   * Game string of the casino block at pos; any other block is machine_unavailable.
   */
  private static String blockGame(Level level, BlockPos pos) {
    if (level.getBlockState(pos).getBlock() instanceof CasinoMachineBlock block) return block.game();
    throw failure("machine_unavailable");
  }

  /**
   * Dimension id as text, the form the ledger stores and ResourceLocation.parse reads back.
   */
  private static String dimension(Level level) { return level.dimension().location().toString(); }
  /**
   * Maps a game string to its ledger kind case-insensitively; an unknown or null game becomes
   * invalid_request.
   */
  private static CasinoLedger.Kind kind(String game) {
    try { return CasinoLedger.Kind.valueOf(game.toUpperCase(Locale.ROOT)); }
    catch (RuntimeException failure) { throw failure("invalid_request"); }
  }
  private static String game(CasinoLedger.Kind kind) { return kind.name().toLowerCase(Locale.ROOT); }
  /**
   * Wall-clock milliseconds, the time base of session, round and table deadlines.
   */
  private static long now() { return System.currentTimeMillis(); }
  /**
   * Zero for a server that has not ticked yet.
   */
  private static long ticks(MinecraftServer server) { return TICKS.getOrDefault(server, 0L); }
  /**
   * Rejects callers off the server thread and players who are dead, spectating or not attached to
   * a server; SESSIONS and the store are used without locks.
   */
  private static void requirePlayer(ServerPlayer player) {
    if (player == null || player.getServer() == null || !player.getServer().isSameThread() || !player.isAlive() || player.isSpectator()) throw failure("invalid_request");
  }

  /**
   * Reads a flat JSON object of at most 10 distinct fields with names up to 24 characters. Values
   * may only be strings up to 256 characters or plain integers: optional minus, no leading zeros,
   * at most 19 digits, so 12 and -3 pass while 1.5, 1e3 and 007 fail. Nested values, booleans,
   * null, input over 2,048 characters and anything after the closing brace are refused; every
   * failure becomes invalid_request.
   */
  private static JsonObject parse(String raw) {
    if (raw == null || raw.length() > 2048) throw failure("invalid_request");
    try (JsonReader reader = new JsonReader(new StringReader(raw))) {
      JsonObject data = new JsonObject();
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (data.has(name) || name.length() > 24 || data.size() >= 10) throw failure("invalid_request");
        JsonToken token = reader.peek();
        if (token == JsonToken.STRING) {
          String value = reader.nextString();
          if (value.length() > 256) throw failure("invalid_request");
          data.addProperty(name, value);
        } else if (token == JsonToken.NUMBER) {
          String value = reader.nextString();
          if (!value.matches("-?(0|[1-9][0-9]{0,18})")) throw failure("invalid_request");
          // Nineteen digits can still exceed the long range, as 9999999999999999999 does;
          // parseLong then throws and the catch below reports invalid_request.
          data.addProperty(name, Long.parseLong(value));
        } else throw failure("invalid_request");
      }
      reader.endObject();
      if (reader.peek() != JsonToken.END_DOCUMENT) throw failure("invalid_request");
      return data;
    } catch (IOException | RuntimeException parseFailure) { throw failure("invalid_request"); }
  }
  /**
   * Only rejects unexpected keys; required fields are checked by the readers that use them.
   */
  private static void fields(JsonObject data, Set<String> allowed) {
    if (!allowed.containsAll(data.keySet())) throw failure("invalid_request");
  }
  /**
   * Requires a numeric field; a number sent as a string is refused, since parse stores strings and
   * numbers as different primitives.
   */
  private static long integer(JsonObject data, String name) {
    if (!data.has(name) || !data.get(name).isJsonPrimitive() || !data.getAsJsonPrimitive(name).isNumber()) throw failure("invalid_request");
    return data.get(name).getAsLong();
  }
  /**
   * Accepts 1 up to Money.MAX_CENTS; zero and negatives are invalid_amount.
   */
  private static long positive(JsonObject data, String name) {
    long value = integer(data, name);
    if (value <= 0L || value > Money.MAX_CENTS) throw failure("invalid_amount");
    return value;
  }
  /**
   * Requires a string field of at most max UTF-16 characters with no control characters and no
   * section sign, which Minecraft uses to start formatting codes.
   */
  private static String string(JsonObject data, String name, int max) {
    if (!data.has(name) || !data.get(name).isJsonPrimitive() || !data.getAsJsonPrimitive(name).isString()) throw failure("invalid_request");
    String value = data.get(name).getAsString();
    if (value.length() > max || value.codePoints().anyMatch(c -> Character.isISOControl(c) || c == '§')) throw failure("invalid_request");
    return value;
  }
  /**
   * A missing field yields fallback; a present one must pass string().
   */
  private static String optionalString(JsonObject data, String name, int max, String fallback) {
    return data.has(name) ? string(data, name, max) : fallback;
  }
  /**
   * Accepts only the canonical lowercase 36-character form: UUID.fromString also accepts variants
   * such as uppercase, which fail the round-trip comparison.
   */
  private static UUID uuid(JsonObject data, String name) {
    try { String value = string(data, name, 36); UUID parsed = UUID.fromString(value);
      if (!parsed.toString().equals(value)) throw failure("invalid_request"); return parsed; }
    catch (RuntimeException invalid) { throw failure("invalid_request"); }
  }
  /**
   * The error key travels as the exception message, for error() to pass on to the client.
   */
  private static IllegalStateException failure(String key) { return new IllegalStateException(PREFIX + key); }
  /**
   * Only messages shaped like error.lanvilia. followed by a lowercase key reach the client; any
   * other exception, such as one carrying a plain library message, is reported as invalid_request.
   */
  private static String error(Throwable failure) {
    String message = failure.getMessage();
    return message != null && message.matches("error\\.lanvilia\\.[a-z_]{1,64}") ? message
        : "error.lanvilia.invalid_request";
  }
}
