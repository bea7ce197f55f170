/*
 * Checks that CasinoConfig.get refuses a config file it cannot accept with config_unavailable,
 * leaves the file untouched, and loads it once it is valid. The static cache is cleared around
 * every test, so the file is read each time.
 */
package pt.lanvilia.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class CasinoConfigTest {
    @TempDir Path dir;
    Host host;
    Path file;

    /**
     * Clears the private static cache through reflection, so a config loaded by an earlier test
     * cannot hide the file on disk.
     */
    static void forgetCached() throws ReflectiveOperationException {
        Field current = CasinoConfig.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, null);
    }

    @BeforeEach
    void start() throws Exception {
        forgetCached();
        host = Host.start("--world", dir.resolve("world").toString(), "--config", dir.resolve("config").toString());
        file = dir.resolve("config/lanvilia-server.json");
    }

    @AfterEach
    void stop() throws ReflectiveOperationException {
        host.stop();
        forgetCached();
    }

    @Test
    void badFileIsRefusedAndKeptUntilFixed() throws IOException {
        Files.createDirectories(file.getParent());
        // Cases: a truncated object, an array, an extra tax key, a fractional bet, a string bet,
        // min above max, max above 1000000000, and a valid object followed by 4096 spaces.
        for (String text : new String[]{"{\"minBet\":1", "[1,2]", "{\"minBet\":1,\"maxBet\":5,\"tax\":0}",
                "{\"minBet\":1.5,\"maxBet\":5}", "{\"minBet\":\"1\",\"maxBet\":5}", "{\"minBet\":9,\"maxBet\":5}",
                "{\"minBet\":1,\"maxBet\":1000000001}", "{\"minBet\":1,\"maxBet\":5}" + " ".repeat(4096)}) {
            Files.writeString(file, text);
            assertEquals("error.lanvilia.config_unavailable",
                    assertThrows(IllegalStateException.class, CasinoConfig::get).getMessage(), text);
            // The refused file is left byte for byte as written.
            assertEquals(text, Files.readString(file));
        }
        Files.writeString(file, "{\"minBet\":5,\"maxBet\":500}");
        // The refusals are not cached: once the file is valid, the next get returns it.
        assertEquals(new CasinoConfig(5, 500), CasinoConfig.get());
    }
}
