/*
 * Tests persistence of the casino state in world/data/lanvilia_casino.json. Setup starts a host,
 * gives alice a wallet of 1000.00, places one slot machine and keeps its ledger entry. One test
 * overwrites the saved file with broken text and checks that loading refuses with
 * storage_unavailable and leaves the text as written. The other prepares a deposit journal and
 * restarts the host. It then checks that the ledger stays frozen until alice logs back in, when
 * the journal is applied and dropped from memory and disk.
 */
package pt.lanvilia.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pt.lanvilia.compat.ChroniclesBridge;
import pt.lanvilia.domain.CasinoLedger;
import pt.lanvilia.domain.Slots;
import standin.Host;

class CasinoDataTest {
    @TempDir Path dir;
    String[] options;
    Host host;
    ServerPlayer alice;
    CasinoLedger.Machine machine;

    @BeforeEach
    void start() throws IOException {
        // The options are kept so the journal test can restart a host on the same world.
        options = new String[]{"--world", dir.resolve("world").toString(), "--config", dir.resolve("config").toString()};
        host = Host.start(options);
        alice = host.join("alice");
        for (String line : new String[]{"op alice", "wallet alice 1000.00", "alice /casino blocks", "place alice slot_machine 2 1 0"}) {
            host.run(line);
        }
        // Setup places exactly one machine, so the first value is that machine.
        machine = CasinoData.get(alice.getServer()).ledger().machines().values().iterator().next();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    GameState slots() {
        return GameState.slots(UUID.randomUUID(), machine.id(), alice.getUUID(), 100, 2, Slots.result(0, 0, 1));
    }

    @Test
    void corruptOrInvalidFileMakesGetThrowAndIsKept() throws IOException {
        CasinoData data = CasinoData.get(alice.getServer());
        // Storing a deposit and a game state first gives the file a bank and a payout to corrupt.
        data.replace(data.ledger().deposit(machine.id(), alice.getUUID(), 100_000), Map.of(alice.getUUID(), slots()));
        MinecraftServer server = alice.getServer();
        Path file = dir.resolve("world/data/lanvilia_casino.json");
        String saved = Files.readString(file);
        // The three cases are truncated JSON, a negated bank, and a payout of 900 that does not
        // match the stored slots result; assertNotEquals proves each replace found its text.
        for (String text : new String[]{"{\"ledger\":", saved.replace("\"bank\":", "\"bank\":-"),
                saved.replace("\"payout\":100,\"finished", "\"payout\":900,\"finished")}) {
            assertNotEquals(saved, text);
            Files.writeString(file, text);
            // forget drops the cached data, so the next get reads the file again.
            CasinoData.forget(server);
            assertEquals("error.lanvilia.storage_unavailable",
                    assertThrows(IllegalStateException.class, () -> CasinoData.get(server)).getMessage());
            assertEquals(text, Files.readString(file));
        }
    }

    @Test
    void pendingJournalIsReloadedAndRecoveredAtThatPlayersNextLogin() throws IOException {
        CasinoData data = CasinoData.get(alice.getServer());
        // Moving 25_000 of alice's 100_000 cents (the 1000.00 wallet) into the machine bank leaves
        // her 75_000.
        var journal = new CasinoData.Journal(UUID.randomUUID(), alice.getUUID(), 100_000, 75_000, "deposit",
                data.ledger().deposit(machine.id(), alice.getUUID(), 25_000), Map.of(alice.getUUID(), slots()));
        data.prepare(journal);
        host.stop();
        host = Host.start(options);
        // Joining bob reaches the server without alice logging in, so the journal is still pending
        // here.
        CasinoData reloaded = CasinoData.get(host.join("bob").getServer());
        assertEquals(List.of(journal.id(), 100_000L, 75_000L), List.of(reloaded.journal().id(), reloaded.journal().before(),
                reloaded.journal().after()));
        assertEquals("error.lanvilia.ledger_frozen", assertThrows(IllegalStateException.class, reloaded::requireAvailable).getMessage());
        // Alice's login applies the journal: her balance becomes its after value, the machine bank
        // receives the 25_000, and its states replace the stored ones.
        alice = host.join("alice");
        assertNull(reloaded.journal());
        assertFalse(reloaded.frozen());
        assertEquals(75_000, ChroniclesBridge.balance(alice));
        assertEquals(25_000, reloaded.ledger().machines().get(machine.id()).bank());
        assertEquals(journal.states(), reloaded.states());
        assertFalse(Files.readString(dir.resolve("world/data/lanvilia_casino.json")).contains("\"journal\""));
    }
}
