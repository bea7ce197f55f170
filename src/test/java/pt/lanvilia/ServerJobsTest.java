/*
 * Drives the server side through console lines: registration at start-up, the /casino command,
 * placing, breaking and protecting machines, opening screens, session expiry and stale views,
 * closing abandoned rounds, and persistence across a restart. Each test reads its outcome from the
 * registries, the level, the player, the casino data or the printed lines. Several tests stop and
 * start the same host to check what survives, and some change files in the test folder between the
 * two.
 */
package pt.lanvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.lanvilia.block.BlockRegistry;
import pt.lanvilia.block.CasinoMachineBlock;
import pt.lanvilia.client.CasinoScreen;
import pt.lanvilia.data.CasinoData;
import pt.lanvilia.service.CasinoService;

/** J1-J6, J24-J27 and J31 through the stand-in host's console lines. */
class ServerJobsTest {
    @TempDir Path dir;

    /**
     * Counts only keys in the lanvilia namespace, so entries from other namespaces are ignored.
     */
    private static long count(java.util.Set<ResourceLocation> keys) {
        return keys.stream().filter(key -> key.getNamespace().equals("lanvilia")).count();
    }

    @Test
    void modRegistersBlocksItemsTabAndPayloads() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            assertEquals(12, count(BuiltInRegistries.BLOCK.keySet()));
            assertEquals(12, count(BuiltInRegistries.ITEM.keySet()));
            assertEquals(List.of("lanvilia:machine"), BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet().stream()
                    .filter(key -> key.getNamespace().equals("lanvilia")).map(Object::toString).toList());
            var tab = BuiltInRegistries.registry(Registries.CREATIVE_MODE_TAB).get(ResourceLocation.parse("lanvilia:realm_casino"));
            // distinct() counts item kinds, so each of the twelve items must appear in the tab at
            // least once, whatever the repeats.
            assertEquals(12, tab.getDisplayItems().stream().map(ItemStack::getItem).distinct().count());
            assertTrue(PayloadRegistrar.TO_SERVER.containsKey(ResourceLocation.parse("lanvilia:action")));
            assertTrue(PayloadRegistrar.TO_CLIENT.containsKey(ResourceLocation.parse("lanvilia:snapshot")));
        }
    }

    @Test
    void casinoCommandHelpsGivesBlocksToOperatorsAndRefusesOthers() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.join("alice");
            h.join("bob");
            assertTrue(h.run("bob /casino").contains("[bob] Realm Casino: place a casino block and right-click it to play."));
            // bob is not an operator, so the blocks command gives him nothing.
            assertTrue(h.run("bob /casino blocks", "inv bob").contains("bob has nothing"));
            // Splitting on "lanvilia:" yields one more piece than there are matches, so
            // subtracting one counts the twelve items listed.
            assertEquals(12, h.run("alice /casino blocks", "inv alice").split("lanvilia:").length - 1);
            var inventory = h.player("alice").getInventory();
            // Filling all 36 main inventory slots with full stacks leaves no room, so each of the
            // twelve items given is dropped instead.
            for (int slot = 0; slot < 36; slot++) inventory.setItem(slot, new ItemStack(BlockRegistry.SLOT_MACHINE_ITEM.get(), 64));
            assertEquals(12, h.run("alice /casino blocks").split("alice dropped 1 lanvilia:").length - 1);
        }
    }

    @Test
    void tallMachineIsPlacedFacingThePlayerAndRegistered() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.join("alice");
            h.run("alice /casino blocks", "place alice slot_machine 2 1 0");
            var level = h.player("alice").level();
            // Both halves of the two-block machine share the facing; the upper half is one block
            // above AT.
            assertEquals(Direction.WEST, level.getBlockState(CasinoHost.AT).getValue(CasinoMachineBlock.FACING));
            assertEquals(Direction.WEST, level.getBlockState(CasinoHost.AT.above()).getValue(CasinoMachineBlock.FACING));
            assertEquals(DoubleBlockHalf.UPPER, level.getBlockState(CasinoHost.AT.above()).getValue(CasinoMachineBlock.HALF));
            var machine = h.machine();
            // A new machine belongs to the player who placed it, takes the default limits of 1 and
            // 100_000 cents, starts with an empty bank and is keyed by AT packed into a long.
            assertEquals(List.of(h.player("alice").getUUID(), 1L, 100_000L, 0L, CasinoHost.AT.asLong()),
                    List.of(machine.owner(), machine.minBet(), machine.maxBet(), machine.bank(), machine.position()));
            // The placed item was taken out of the inventory.
            assertFalse(h.run("inv alice").contains(" lanvilia:slot_machine"));
        }
    }

    @Test
    void unsupportedOrReservedSpotPlacesNothing() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.join("alice");
            // Placing at 30 1 0 fails, and that spot stays air.
            assertTrue(h.run("alice /casino blocks", "place alice dice_table 30 1 0").contains("place FAIL"));
            assertTrue(h.player("alice").level().getBlockState(new BlockPos(30, 1, 0)).isAir());
            h.run("place alice dice_table 2 1 0", "stop");
            Files.delete(dir.resolve("world/blocks.dat")); // the region is reset; the casino ledger keeps alice's spot
            h.run("start");
            h.join("bob");
            // bob is made an operator so that he holds the blocks, which leaves the reserved spot
            // as the reason for the refusal.
            String out = h.run("op bob", "bob /casino blocks", "place bob dice_table 2 1 0");
            assertTrue(out.contains("[bob] You cannot place a casino machine here."), out);
            assertTrue(h.player("bob").level().getBlockState(CasinoHost.AT).isAir());
        }
    }

    @Test
    void onlyTheOwnerBreaksAMachineWithAnEmptyBankAndBothHalvesGo() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.open("slot_machine");
            h.join("bob");
            // bob does not own the machine.
            assertTrue(h.run("break bob 2 1 0").contains("break refused"));
            h.run("press alice Owner", "press alice Amount", "type alice 500.00", "press alice Deposit");
            // Breaking the upper half at 2 2 0 is refused too while the bank holds 50_000.
            assertTrue(h.run("break alice 2 2 0").contains("break refused"));
            h.run("press alice Amount", "type alice 500.00", "press alice Withdraw");
            // With the whole 500.00 withdrawn the bank is zero, and breaking the upper half
            // removes both halves and the ledger entry.
            assertTrue(h.run("break alice 2 2 0").contains("break done"));
            var level = h.player("alice").level();
            assertTrue(level.getBlockState(CasinoHost.AT).isAir() && level.getBlockState(CasinoHost.AT.above()).isAir());
            assertTrue(h.data().ledger().machines().isEmpty());
        }
    }

    @Test
    void explosionsSpareMachines() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.join("alice");
            h.run("alice /casino blocks", "place alice coin_table 2 1 0");
            // Of the six blocks the 1.5 blast at AT reaches, all but the machine are destroyed.
            assertTrue(h.run("explode 2 1 0 1.5").contains("explosion destroyed 5 of 6 blocks"));
            var level = h.player("alice").level();
            assertTrue(level.getBlockState(CasinoHost.AT).getBlock() instanceof CasinoMachineBlock);
            // The block under the machine is gone, so the blast did reach around it.
            assertTrue(level.getBlockState(CasinoHost.AT.below()).isAir());
        }
    }

    @Test
    void rightClickOpensTheScreenWithTabsInRangeOnly() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.open("roulette_table");
            assertTrue(h.run("widgets alice").contains("button \"Owner\""));
            h.join("bob");
            // At 12 1 0 bob is ten blocks from the machine along x, which is too far, so no screen
            // opens.
            assertTrue(h.run("tp bob 12 1 0", "use bob 2 1 0").contains("[bob] You are too far from the machine."));
            assertNull(h.host.client("bob").screen);
            String widgets = h.run("tp bob 0.5 1 0.5", "use bob 2 1 0", "widgets bob");
            assertInstanceOf(CasinoScreen.class, h.host.client("bob").screen);
            // From close enough, a player who does not own the machine gets the Play and Rules
            // tabs but no Owner tab.
            assertTrue(widgets.contains("button \"Play\"") && widgets.contains("button \"Rules\"") && !widgets.contains("Owner"), widgets);
        }
    }

    @Test
    void screenRefreshesClosesAndExpires() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("slot_machine");
            // The 700.00 set directly on the wallet appears once 120 ticks pass, with no press.
            assertTrue(h.run("wallet alice 700.00", "tick 120", "widgets alice").contains("700.00 €"));
            // After 6000 ticks the session has expired, so the next press closes the screen with a
            // message.
            String out = h.run("press alice Stake", "tick 6000", "press alice Spin");
            assertTrue(out.contains("[alice] The session expired. Open the machine again."), out);
            assertNull(h.host.client("alice").screen);
            h.run("use alice 2 1 0", "press alice Close");
            assertNull(h.host.client("alice").screen);
            // With the screen closed no session remains, so snapshot throws.
            assertThrows(IllegalStateException.class, () -> CasinoService.snapshot(h.player("alice")));
        }
    }

    @Test
    void staleViewIsRefusedAndRefreshed() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("slot_machine");
            h.join("bob");
            // alice saving her settings makes bob's open view out of date.
            h.run("use bob 2 1 0", "press alice Owner", "press alice Save");
            assertTrue(h.run("press bob Spin", "widgets bob").contains("The screen was out of date; it has been refreshed."));
            assertNull(h.round("bob"));
            // The refused press refreshed bob's view, so pressing again plays a round.
            h.run("press bob Spin");
            assertTrue(h.round("bob").finished());
        }
    }

    @Test
    void abandonedHandIsClosedOnTheNextTicks() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("chicken_road_table");
            h.type("alice", "Stake", "0.10");
            // Moving to 20 1 0 takes alice out of range while her chicken road round is open.
            h.run("press alice Start crossing", "tp alice 20 1 0");
            assertFalse(h.round("alice").finished());
            h.run("tick 20");
            assertTrue(h.round("alice").finished());
            // Closed before any step, the round returns the 10 cent stake as pending credit.
            assertEquals(10, h.pending("alice"));
        }
    }

    @Test
    void logoutClosesTheOpenHand() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("chicken_road_table");
            h.type("alice", "Stake", "0.10");
            h.run("press alice Start crossing", "leave alice", "join alice");
            // Leaving closes the round the same way, and the stake again goes to pending credit.
            assertTrue(h.round("alice").finished());
            assertEquals(10, h.pending("alice"));
        }
    }

    @Test
    void receiptFollowsTheRespawnedPlayer() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("slot_machine");
            var receipt = h.player("alice").getPersistentData().get("lanvilia_receipt");
            assertTrue(receipt != null);
            h.run("respawn alice");
            // The receipt in the persistent data is carried over to the new player object on
            // respawn.
            assertEquals(receipt, h.player("alice").getPersistentData().get("lanvilia_receipt"));
        }
    }

    @Test
    void pendingWalletTransferIsRecoveredAtLogin() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.open("slot_machine");
            // The player file cannot be written: the deposit stays a pending journal and the casino pauses.
            Path file = dir.resolve("world/playerdata/" + h.player("alice").getUUID() + ".dat");
            // Creating directories at the player file's path makes that path a directory, so the
            // file cannot be written.
            Files.createDirectories(file.resolve("blocked"));
            String out = h.run("press alice Owner", "press alice Amount", "type alice 500.00", "press alice Deposit", "widgets alice");
            assertTrue(out.contains("The casino is paused until a pending transfer is recovered."), out);
            // The wallet side could not be saved, so the deposit has not reached the bank.
            assertEquals(0, h.machine().bank());
            Files.delete(file.resolve("blocked"));
            // Removing both directories lets the player file be written again.
            Files.delete(file);
            h.run("leave alice", "stop", "start", "join alice");
            // At the next login the pending transfer is completed: bank 50_000 and wallet 50_000,
            // as after a normal deposit.
            assertEquals(50_000, h.machine().bank());
            assertEquals(50_000, h.wallet("alice"));
            assertTrue(h.run("use alice 2 1 0", "widgets alice").contains("500.00 €"));
        }
    }

    @Test
    void restartKeepsMachinesLedgerAndGameStates() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("slot_machine");
            // A dice table is placed at 2 1 2 next to the slot machine; both players join it and
            // alice starts it.
            h.run("place alice dice_table 2 1 2", "use alice 2 1 2", "press alice Join the table");
            h.join("bob");
            h.run("use bob 2 1 2", "press bob Join the table", "press alice Start", "use alice 2 1 0");
            h.run("press alice Spin", "press alice Owner", "press alice Amount", "type alice 100.00", "press alice Withdraw");
            var server = h.player("alice").getServer();
            h.run("leave alice", "leave bob");
            var ledger = CasinoData.get(server).ledger();
            var states = CasinoData.get(server).states();
            // Checked before the restart: one table, one game state and three history rows.
            assertEquals(List.of(1, 1, 3), List.of(ledger.tables().size(), states.size(), ledger.history().size()));
            h.run("stop", "start", "join alice");
            // Sessions do not survive the restart, so alice has no screen session yet.
            assertThrows(IllegalStateException.class, () -> CasinoService.snapshot(h.player("alice")));
            var loaded = h.data().ledger();
            // The loaded ledger must equal the one held before the stop, part by part.
            assertEquals(List.of(ledger.machines(), ledger.rounds(), ledger.credits(), ledger.history(), ledger.tables()),
                    List.of(loaded.machines(), loaded.rounds(), loaded.credits(), loaded.history(), loaded.tables()));
            assertEquals(states, h.data().states());
            assertTrue(h.player("alice").level().getBlockState(CasinoHost.AT).getBlock() instanceof CasinoMachineBlock);
        }
    }

    @Test
    void serverLimitsAreCreatedWithDefaultsAndABadFileRefuses() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.open("slot_machine");
            Path config = dir.resolve("config/lanvilia-server.json");
            // The first read creates the file with the default limits in exactly this layout.
            assertEquals("{\n  \"minBet\": 1,\n  \"maxBet\": 100000\n}\n", Files.readString(config));
            assertEquals(List.of(1L, 100_000L), List.of(h.machine().minBet(), h.machine().maxBet()));
            h.run("stop");
            // A file without maxBet cannot be read, and rereadConfig drops the cached copy so the
            // restarted server reads it.
            Files.writeString(config, "{\"minBet\": 1}");
            CasinoHost.rereadConfig();
            String out = h.run("start", "join alice", "use alice 2 1 0");
            assertTrue(out.contains("[alice] The casino server configuration cannot be read."), out);
            // The refusal is printed and no screen opens.
            assertNull(h.host.client("alice").screen);
        }
    }
}
