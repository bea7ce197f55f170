/*
 * Checks that the casino packet codecs enforce their length limits on both encode and decode, and
 * that CasinoNetwork.send refuses an oversized snapshot before anything is sent. The codec test
 * builds buffers in memory. The send test starts a host, joins a player and captures Host.out to
 * see which payloads go out.
 */
package pt.lanvilia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class CasinoPacketsTest {
    /**
     * Each constant sits exactly at the limit the test asserts: 16 characters for the op, 2048 for
     * the action JSON and 65536 for a snapshot, so adding one character must fail.
     */
    static final String OP = "x".repeat(16), JSON = "j".repeat(2048), SNAPSHOT = "s".repeat(64 * 1024);

    /**
     * Builds a buffer with an empty registry access and runs the given writes into it, so a codec
     * can decode what was just written.
     */
    static RegistryFriendlyByteBuf buffer(Consumer<RegistryFriendlyByteBuf> writes) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(RegistryAccess.EMPTY);
        writes.accept(buffer);
        return buffer;
    }

    @Test
    void codecsKeepTheSizeLimitsBothWays() {
        var action = new CasinoPackets.Action(OP, JSON);
        assertEquals(action, CasinoPackets.Action.CODEC.decode(buffer(b -> CasinoPackets.Action.CODEC.encode(b, action))));
        assertEquals(SNAPSHOT, CasinoPackets.Snapshot.CODEC.decode(buffer(b -> CasinoPackets.Snapshot.CODEC.encode(b,
                new CasinoPackets.Snapshot(SNAPSHOT)))).json());
        // Each action goes over its limit in exactly one field by a single character; the other
        // field stays short.
        for (var tooLong : new CasinoPackets.Action[]{new CasinoPackets.Action(OP + "x", "{}"), new CasinoPackets.Action("bet", JSON + "j")}) {
            assertThrows(RuntimeException.class, () -> buffer(b -> CasinoPackets.Action.CODEC.encode(b, tooLong)));
        }
        assertThrows(RuntimeException.class, () -> buffer(b -> CasinoPackets.Snapshot.CODEC.encode(b, new CasinoPackets.Snapshot(SNAPSHOT + "s"))));
        // The raw writes pass a length cap large enough to accept the oversized string, so only
        // the decoder's own limit can reject it.
        assertThrows(RuntimeException.class, () -> CasinoPackets.Action.CODEC.decode(buffer(b -> b.writeUtf(OP + "x", 17).writeUtf("{}", 2))));
        assertThrows(RuntimeException.class, () -> CasinoPackets.Action.CODEC.decode(buffer(b -> b.writeUtf("bet", 3).writeUtf(JSON + "j", 2049))));
        assertThrows(RuntimeException.class, () -> CasinoPackets.Snapshot.CODEC.decode(buffer(b -> b.writeUtf(SNAPSHOT + "s", 64 * 1024 + 1))));
    }

    @Test
    void sendRefusesASnapshotOver64KiB(@TempDir Path dir) throws Exception {
        Host host = Host.start("--world", dir.resolve("world").toString(), "--config", dir.resolve("config").toString());
        PrintStream console = Host.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        try {
            ServerPlayer alice = host.join("alice");
            // Output is redirected only after the join, so the join's own output is not captured.
            Host.out = new PrintStream(seen, true);
            JsonObject snapshot = new JsonObject();
            snapshot.addProperty("closed", true);
            // The single-quoted template has 24 characters, the same length as the compact
            // double-quoted JSON, so this pad makes the snapshot 65513 + 24 = 65537 characters,
            // one over the limit.
            snapshot.addProperty("pad", "p".repeat(64 * 1024 - "{'closed':true,'pad':''}".length() + 1));
            assertEquals("error.lanvilia.invalid_request",
                    assertThrows(IllegalStateException.class, () -> CasinoNetwork.send(alice, snapshot)).getMessage());
            assertFalse(seen.toString().contains("lanvilia:snapshot"));
            // One character shorter gives exactly 65536 characters, which must be sent.
            snapshot.addProperty("pad", "p".repeat(64 * 1024 - "{'closed':true,'pad':''}".length()));
            CasinoNetwork.send(alice, snapshot);
            assertTrue(seen.toString().contains("[alice] payload lanvilia:snapshot"));
        } finally {
            Host.out = console;
            host.stop();
        }
    }
}
