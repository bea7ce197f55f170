/*
 * Loads casino bet limits once from a JSON file in the mod config directory, writing a default
 * file with limits 1 and 100000 when none exists, then caches the validated record in a static
 * field for later calls. Any read, parse or validation failure is rethrown as an
 * IllegalStateException with the message error.lanvilia.config_unavailable.
 */
package pt.lanvilia.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

public record CasinoConfig(long minBet, long maxBet) {
    /**
     * Stays null until a load succeeds, so a failed load is retried on the next call.
     */
    private static CasinoConfig current;

    public CasinoConfig {
        // Requires 1 <= minBet <= maxBet <= 1,000,000,000; for example, minBet 5 with maxBet 3 is
        // rejected.
        if (minBet < 1 || maxBet < minBet || maxBet > 1_000_000_000L) {
            throw new IllegalArgumentException("Invalid casino server limits.");
        }
    }

    public static CasinoConfig get() {
        if (current != null) {
            return current;
        }
        Path file = FMLPaths.CONFIGDIR.get().resolve("lanvilia-server.json");
        try {
            if (Files.notExists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, """
                        {
                          "minBet": 1,
                          "maxBet": 100000
                        }
                        """, StandardOpenOption.CREATE_NEW);
            }
            // Files larger than 4096 bytes are refused before they are read.
            if (Files.size(file) > 4096L) {
                throw new IOException("Casino config is too large.");
            }
            JsonObject root = JsonParser.parseString(Files.readString(file))
                    .getAsJsonObject();
            // Exactly these two keys are allowed, so a missing or extra key fails.
            if (!root.keySet().equals(Set.of("minBet", "maxBet"))) {
                throw new IOException("Unknown casino configuration key.");
            }
            current = new CasinoConfig(integer(root, "minBet"),
                    integer(root, "maxBet"));
            return current;
        } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException("error.lanvilia.config_unavailable",
                    failure);
        }
    }

    private static long integer(JsonObject object, String key) {
        // Only plain digit strings of 1 to 19 characters pass, which rejects negatives, decimals
        // such as 2.5 and exponent forms such as 1e3.
        if (!object.get(key).isJsonPrimitive()
                || !object.getAsJsonPrimitive(key).isNumber()
                || !object.get(key).getAsString().matches("[0-9]{1,19}")) {
            throw new IllegalArgumentException();
        }
        return object.get(key).getAsLong();
    }
}
