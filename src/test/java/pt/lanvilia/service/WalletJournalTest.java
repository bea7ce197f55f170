/*
 * Checks WalletJournal against a host whose owner is alice, with alice and bob each given a wallet
 * of 1000.00. One test reads the owner's receipt back from level.dat on disk. The other changes a
 * wallet behind a prepared journal, which freezes the ledger for every player.
 */
package pt.lanvilia.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pt.lanvilia.compat.ChroniclesBridge;
import pt.lanvilia.data.CasinoData;
import standin.Host;

class WalletJournalTest {
    @TempDir Path dir;
    Host host;

    @BeforeEach
    void start() throws IOException {
        host = Host.start("--world", dir.resolve("world").toString(), "--config", dir.resolve("config").toString(),
                "--owner", "alice");
        for (String name : new String[]{"alice", "bob"}) {
            host.join(name);
            // A wallet of 1000.00 reads back as a balance of 100_000, so amounts are kept in
            // hundredths.
            host.run("wallet " + name + " 1000.00");
        }
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void theOwnersReceiptIsAlsoReadBackFromLevelDat() throws IOException {
        ServerPlayer alice = host.player("alice");
        CasinoData data = CasinoData.get(alice.getServer());
        // A change of -25_000 takes alice from 100_000 to 75_000 and completes, so no journal is
        // left pending.
        WalletJournal.transfer(alice, -25_000, "deposit", data.ledger(), data.states());
        assertNull(data.journal());
        // Read from disk rather than from memory, so the receipt must already have been written
        // into level.dat under the owner's player data.
        CompoundTag owner = NbtIo.readCompressed(dir.resolve("world/level.dat"), NbtAccounter.unlimitedHeap())
                .getCompound("Data").getCompound("Player");
        CompoundTag receipt = owner.getCompound("NeoForgeData").getCompound(WalletJournal.RECEIPT_KEY);
        assertEquals(alice.getUUID(), owner.getUUID("UUID"));
        // The receipt's before and after values, and the profile attachment's balance, must all
        // agree with the transfer.
        assertEquals(List.of(100_000L, 75_000L, 75_000L), List.of(receipt.getLong("before"), receipt.getLong("after"),
                owner.getCompound("neoforge:attachments").getCompound("cronicasrp:profile").getLong("balance")));
    }

    @Test
    void walletChangedBehindTheJournalFreezesTheStore() {
        ServerPlayer alice = host.player("alice");
        CasinoData data = CasinoData.get(alice.getServer());
        // Records a pending journal from 100_000 to 75_000 without applying it to the wallet.
        data.prepare(new CasinoData.Journal(UUID.randomUUID(), alice.getUUID(), 100_000, 75_000, "deposit",
                data.ledger(), data.states()));
        // 500.00 is 50_000, which is neither the journal's before nor its after value, so recover
        // cannot tell whether the transfer was applied.
        host.run("wallet alice 500.00");
        var failure = assertThrows(IllegalStateException.class, () -> WalletJournal.recover(alice));
        assertEquals("error.lanvilia.ledger_frozen", failure.getMessage());
        assertEquals("error.lanvilia.wallet_ambiguous", failure.getCause().getMessage());
        // The failed recovery leaves the balance as the command set it.
        assertEquals(50_000, ChroniclesBridge.balance(alice));
        assertTrue(data.frozen());
        assertNotNull(data.journal());
        ServerPlayer bob = host.player("bob");
        // Once frozen, a transfer by any player fails, and bob's balance stays at 100_000.
        assertEquals("error.lanvilia.ledger_frozen", assertThrows(IllegalStateException.class,
                () -> WalletJournal.transfer(bob, -100, "bet", data.ledger(), data.states())).getMessage());
        assertEquals(100_000, ChroniclesBridge.balance(bob));
    }
}
