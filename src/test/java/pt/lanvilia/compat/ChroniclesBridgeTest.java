/*
 * Checks the compare-and-set balance write of ChroniclesBridge. Before alice has a wallet, the
 * bridge reports unavailable and refuses writes. Once the wallet command gives her 10.00, stored
 * as 1_000 cents, a write whose expected balance is not the stored one is refused as ambiguous. A
 * target above MAX_CENTS is refused as well, and only a matching write changes the balance.
 */
package pt.lanvilia.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class ChroniclesBridgeTest {
    @Test
    void setBalanceRefusesAMovedOrOutOfRangeBalance(@TempDir Path dir) throws Exception {
        Host host = Host.start("--world", dir.resolve("world").toString(), "--config", dir.resolve("config").toString());
        try {
            ServerPlayer alice = host.join("alice");
            assertFalse(ChroniclesBridge.available(alice));
            assertEquals("error.lanvilia.chronicles_unavailable",
                    assertThrows(IllegalStateException.class, () -> ChroniclesBridge.setBalance(alice, 0, 100)).getMessage());
            host.run("wallet alice 10.00");
            assertTrue(ChroniclesBridge.available(alice));
            assertEquals("error.lanvilia.wallet_ambiguous",
                    assertThrows(IllegalStateException.class, () -> ChroniclesBridge.setBalance(alice, 2_000, 500)).getMessage());
            assertEquals("error.lanvilia.chronicles_unavailable", assertThrows(IllegalStateException.class,
                    () -> ChroniclesBridge.setBalance(alice, 1_000, ChroniclesBridge.MAX_CENTS + 1)).getMessage());
            assertEquals(1_000, ChroniclesBridge.balance(alice));
            ChroniclesBridge.setBalance(alice, 1_000, 500);
            assertEquals(500, ChroniclesBridge.balance(alice));
        } finally {
            host.stop();
        }
    }
}
