/*
 * Exercises the casino block entity's round display. Setup starts a host on a temporary world and
 * config, runs the commands that let alice place a slot machine at POS, takes its block entity and
 * shows one slots round on it, and assertShown checks that round. One test checks that show
 * refuses bad arguments, calls from another thread and calls on the client's copy, with both
 * displays left unchanged. The other damages the saved tag in several ways and checks that each
 * load falls back to an empty display.
 */
package pt.lanvilia.blockentity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class CasinoBlockEntityTest {
    /**
     * Must match the coordinates of the place command in setup, or getBlockEntity finds no machine
     * there.
     */
    static final BlockPos POS = new BlockPos(2, 1, 0);
    static final UUID ROUND = UUID.randomUUID();
    @TempDir Path dir;
    Host host;
    CasinoBlockEntity machine;

    @BeforeEach
    void start() throws Exception {
        host = Host.start("--world", dir.resolve("world").toString(), "--config", dir.resolve("config").toString());
        host.join("alice");
        // The block entity exists only after the last command, so the lookup below has to follow
        // this loop.
        for (String line : new String[]{"op alice", "alice /casino blocks", "place alice slot_machine 2 1 0"}) {
            host.run(line);
        }
        machine = (CasinoBlockEntity) host.player("alice").level().getBlockEntity(POS);
        // This round is the baseline: every later refusal and reload is checked by asserting that
        // it is still shown.
        machine.show(ROUND, "slots", 40, new int[]{7, 7, 0}, 100, true);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    void assertShown(CasinoBlockEntity display) {
        assertEquals(ROUND, display.animationId());
        assertEquals(40, display.startedAt());
        assertArrayEquals(new int[]{7, 7, 0}, display.result());
        assertEquals(100, display.payout());
        assertTrue(display.active());
    }

    @Test
    void showAcceptsOnlyAValidDisplayOnTheServerThread() throws InterruptedException {
        // Reading the client level shows the server's display reached the client before any
        // refusals are tried.
        CasinoBlockEntity copy = (CasinoBlockEntity) host.client("alice").level.getBlockEntity(POS);
        assertShown(copy);
        UUID other = UUID.randomUUID();
        // Each case changes one thing from a valid call: an unknown game, a reel value of 8 (the
        // slots tests use 0 to 7), two reels instead of three, a negative payout, a negative start
        // time, or a null id.
        for (Runnable invalid : new Runnable[]{() -> machine.show(other, "roulette", 50, new int[]{5}, 0, false),
                () -> machine.show(other, "slots", 50, new int[]{0, 0, 8}, 0, false),
                () -> machine.show(other, "slots", 50, new int[]{0, 0}, 0, false),
                () -> machine.show(other, "slots", 50, new int[]{0, 0, 1}, -1, false),
                () -> machine.show(other, "slots", -1, new int[]{0, 0, 1}, 0, false),
                () -> machine.show(null, "slots", 50, new int[]{0, 0, 1}, 0, false)}) {
            assertThrows(IllegalArgumentException.class, invalid::run);
        }
        // The same valid arguments sent from a pool thread are refused with IllegalStateException,
        // which get wraps in ExecutionException.
        var elsewhere = CompletableFuture.runAsync(() -> machine.show(other, "slots", 50, new int[]{0, 0, 1}, 0, false));
        assertTrue(assertThrows(ExecutionException.class, elsewhere::get).getCause() instanceof IllegalStateException);
        // The client-side copy refuses even a valid call.
        assertThrows(IllegalStateException.class, () -> copy.show(other, "slots", 50, new int[]{0, 0, 1}, 0, false));
        assertShown(machine);
        assertShown(copy);
    }

    @Test
    void invalidTagLoadsTheEmptyDisplay() {
        var registries = machine.getLevel().registryAccess();
        CompoundTag saved = machine.saveWithoutMetadata(registries);
        for (Consumer<CompoundTag> damage : List.<Consumer<CompoundTag>>of(tag -> tag.remove("Animation"),
                tag -> tag.putLong("StartedAt", -1), tag -> tag.putLong("Payout", -1),
                tag -> tag.putIntArray("PublicResult", new int[]{7, 7, 8}), tag -> tag.putIntArray("PublicResult", new int[]{7}))) {
            // Each damage is applied to a copy, so saved stays whole for the restore at the end of
            // each pass.
            CompoundTag tag = saved.copy();
            damage.accept(tag);
            machine.loadWithComponents(tag, registries);
            assertEquals(new UUID(0, 0), machine.animationId());
            assertEquals(0, machine.result().length);
            assertEquals(0, machine.payout() + machine.startedAt());
            assertFalse(machine.active());
            // Reloading the intact tag brings the display back, so each damage case starts from
            // the same state.
            machine.loadWithComponents(saved, registries);
            assertShown(machine);
        }
    }
}
