/*
 * Checks how CrownBridge.rate reads the treasury tax rate: 0 to 10000 is accepted, -1 and 10001
 * are refused, and a host started with --without kingdomtreasury reports 0.
 */
package pt.lanvilia.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class CrownBridgeTest {
    @TempDir Path dir;

    /** Starts a host with the given treasury option, reads the rate through the bridge, stops. */
    Integer rate(String option, String value) throws Exception {
        // Each call starts and stops its own host on the same temporary directory, so calls within
        // one test share the world and config folders.
        Host host = Host.start("--world", dir.resolve("world").toString(), "--config", dir.resolve("config").toString(), option, value);
        try {
            MinecraftServer server = host.join("alice").getServer();
            return CrownBridge.rate(server);
        } catch (IllegalStateException refused) {
            assertEquals("error.lanvilia.treasury_unavailable", refused.getMessage());
            return null;
        } finally {
            host.stop();
        }
    }

    @Test
    void rateOutside0To10000IsRefusedAndAnAbsentTreasuryTaxesNothing() throws Exception {
        assertEquals(10_000, rate("--tax-rate", "10000"));
        assertEquals(null, rate("--tax-rate", "10001"));
        assertEquals(null, rate("--tax-rate", "-1"));
        assertEquals(0, rate("--without", "kingdomtreasury"));
    }
}
