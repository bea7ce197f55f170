/*
 * Checks what the player's client receives from the casino screens: the block entity copy its
 * renderer draws, preferences saved to a file and read back after the cache is cleared, and
 * scrolling of the screen body. Each test starts a fresh host on its own temporary folder and
 * closes it at the end.
 */
package pt.lanvilia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.lanvilia.blockentity.CasinoBlockEntity;
import pt.lanvilia.client.CasinoPreferences;

/** J29, J30 and J32 on the player's client. */
class ClientJobsTest {
    @TempDir Path dir;

    @Test
    void rendererDrawsTheResultSyncedToTheClient() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("slot_machine");
            // Before any round the block entity holds no result, so its renderer emits no quads.
            assertTrue(h.run("look alice 2 1 0").contains(": 0 quads"));
            h.type("alice", "Stake", "0.10");
            h.run("press alice Spin");
            // The client level holds its own copy of the block entity, so a matching id and result
            // show the spin was synced to it.
            var copy = (CasinoBlockEntity) h.host.client("alice").level.getBlockEntity(CasinoHost.AT);
            assertEquals(h.display().animationId(), copy.animationId());
            assertArrayEquals(h.display().result(), copy.result());
            String look = h.run("look alice 2 1 0");
            assertTrue(look.contains("texture lanvilia:textures/block/symbols.png"), look);
        }
    }

    @Test
    void soundToggleIsSavedAndReadBack() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.open("slot_machine");
            h.run("press alice Sound on");
            assertEquals("sound=false\nmotion=false\n", Files.readString(dir.resolve("config/lanvilia-client.properties")));
            // Clearing the cached instance makes the reopened screen load the file just written,
            // so a "Sound off" label shows the saved value was read.
            CasinoHost.forget(CasinoPreferences.class, "instance");
            h.run("press alice Close", "use alice 2 1 0");
            assertFalse(h.button("alice", "Sound off").isEmpty());
        } finally {
            // Cleared again so later tests in the same JVM do not inherit this sound setting.
            CasinoHost.forget(CasinoPreferences.class, "instance");
        }
    }

    @Test
    void mouseWheelScrollsTheBodyAndShowsWhatWasOutside() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.open("roulette_table");
            h.run("press alice Number");
            assertTrue(h.button("alice", "17").isEmpty());
            // Kept to compare after scrolling; a changed widget line shows the body moved.
            String red = h.button("alice", "Red");
            h.run("scroll alice -5");
            assertFalse(h.button("alice", "17").isEmpty());
            assertNotEquals(red, h.button("alice", "Red"));
        }
    }
}
