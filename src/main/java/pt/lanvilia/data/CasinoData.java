/*
 * Keeps one casino ledger, the game states by id and at most one pending journal for each server.
 * They are loaded lazily from a single JSON file under the world's data folder, and the whole file
 * is rewritten on every change. A change goes either straight through replace or in two steps:
 * prepare records the intent next to the unchanged ledger, then complete installs the journal's
 * target and drops the intent. Each write reaches disk before the in-memory fields change, so a
 * failed write throws and leaves memory as it was.
 */
package pt.lanvilia.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import pt.lanvilia.domain.CasinoLedger;
import pt.lanvilia.domain.TableGame;

public final class CasinoData {
    /**
     * A planned change: next and states are the ledger and game states that complete will install.
     * The compact constructor rejects a null id, player, kind or next, and Map.copyOf makes states
     * an immutable copy that throws on a null map, key or value.
     */
    public record Journal(UUID id, UUID player, long before, long after, String kind,
                          CasinoLedger next, Map<UUID, GameState> states) {
        public Journal {
            Objects.requireNonNull(id);
            Objects.requireNonNull(player);
            Objects.requireNonNull(kind);
            Objects.requireNonNull(next);
            states = Map.copyOf(states);
        }
    }

    /**
     * Serialized shape of a CasinoLedger, in which machines and rounds are stored as lists of
     * their map values rather than as maps.
     */
    private record Ledger(List<CasinoLedger.Machine> machines, List<CasinoLedger.Round> rounds,
                          Map<UUID, Long> credits, List<CasinoLedger.History> history,
                          Map<UUID, TableGame> tables, Map<UUID, CasinoLedger.TaxTransfer> taxes) {
    }

    private record Stored(CasinoLedger ledger, Map<UUID, GameState> states, Journal journal) {
    }

    // Lido pelos construtores do dominio, para que a validacao corra ao carregar.
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(CasinoLedger.class, (JsonSerializer<CasinoLedger>) (ledger, type, context) ->
                    context.serialize(new Ledger(List.copyOf(ledger.machines().values()),
                            List.copyOf(ledger.rounds().values()), ledger.credits(), ledger.history(),
                            ledger.tables(), ledger.taxes())))
            .registerTypeAdapter(CasinoLedger.class, (JsonDeserializer<CasinoLedger>) (json, type, context) -> {
                Ledger stored = context.deserialize(json, Ledger.class);
                return new CasinoLedger(stored.machines(), stored.rounds(), stored.credits(), stored.history(),
                        stored.tables(), stored.taxes());
            })
            .create();
    /**
     * Weak keys let an entry go once its server is otherwise unreachable; forget drops it at once,
     * so the next get reads the file again.
     */
    private static final Map<MinecraftServer, CasinoData> CACHE = new WeakHashMap<>();

    private final Path file;
    private CasinoLedger ledger;
    private Map<UUID, GameState> states;
    private Journal journal;
    private boolean frozen;

    private CasinoData(Path file) {
        this.file = file;
        try {
            // A missing file starts an empty ledger. An unreadable file, bad or empty JSON, or
            // JSON without a ledger or states (requireNonNull and Map.copyOf then throw) all end
            // in one IllegalStateException that carries the storage key.
            Stored stored = Files.notExists(file) ? new Stored(new CasinoLedger(), Map.of(), null)
                    : GSON.fromJson(Files.readString(file), Stored.class);
            ledger = Objects.requireNonNull(stored.ledger());
            states = Map.copyOf(stored.states());
            journal = stored.journal();
        } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException("error.lanvilia.storage_unavailable", failure);
        }
    }

    public static CasinoData get(MinecraftServer server) {
        CasinoData data = CACHE.get(server);
        if (data == null) {
            data = new CasinoData(server.getWorldPath(LevelResource.ROOT).resolve("data")
                    .resolve("lanvilia_casino.json"));
            CACHE.put(server, data);
        }
        return data;
    }

    public static void forget(MinecraftServer server) {
        CACHE.remove(server);
    }

    public CasinoLedger ledger() {
        return ledger;
    }

    public Map<UUID, GameState> states() {
        return states;
    }

    public Journal journal() {
        return journal;
    }

    public boolean frozen() {
        return frozen;
    }

    public void freeze() {
        frozen = true;
    }

    public void requireAvailable() {
        // frozen is held only in memory, and no method here clears it. A pending journal blocks as
        // well, whether it came from prepare or was read from the file at load.
        if (frozen || journal != null) {
            throw new IllegalStateException("error.lanvilia.ledger_frozen");
        }
    }

    public void replace(CasinoLedger next, Map<UUID, GameState> nextStates) {
        // Copied once, so the map that is written and the map that is kept are the same immutable
        // instance.
        nextStates = Map.copyOf(nextStates);
        write(next, nextStates, null);
        ledger = next;
        states = nextStates;
    }

    public void prepare(Journal intent) {
        // The unchanged ledger and states are written together with the intent, so after a crash
        // the file still holds the old values and the planned target.
        write(ledger, states, Objects.requireNonNull(intent));
        journal = intent;
    }

    public void complete(UUID journalId) {
        // A missing journal or a different id is ignored, so a second complete with the same id
        // does nothing.
        if (journal == null || !journal.id().equals(journalId)) {
            return;
        }
        write(journal.next(), journal.states(), null);
        ledger = journal.next();
        states = journal.states();
        journal = null;
    }

    private void write(CasinoLedger nextLedger, Map<UUID, GameState> nextStates, Journal nextJournal) {
        try {
            DurableFiles.write(file, GSON.toJson(new Stored(Objects.requireNonNull(nextLedger), nextStates,
                    nextJournal)));
        } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException("error.lanvilia.storage_unavailable", failure);
        }
    }
}
