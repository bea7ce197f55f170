/*
 * Plays each house game on a machine funded with 500.00 by pressing the screen's own buttons with
 * a 0.10 stake, then checks that the round settled end to end. The shared check compares the round
 * in server data with the wallet, pending credit, the last history row, the chat notice and the
 * block entity that displays the result. Games with turns press further buttons only while the
 * round is still open, because a round may end sooner. The last tests cover bets the server
 * refuses: a short wallet, a stake outside the server limits, and a bank too small to cover the
 * bet.
 */
package pt.lanvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.lanvilia.client.CasinoScreen;
import pt.lanvilia.network.CasinoNetwork;
import pt.lanvilia.service.CasinoService;

/** J11-J18: the house games, played with the screen's own buttons on a funded machine. */
class HouseGamesJobsTest {
    @TempDir Path dir;

    /** Stakes 0.10 and presses the buttons; returns what that printed. */
    private static String bet(CasinoHost h, String... presses) {
        // 0.10 is 10 cents, the stake the settle check expects.
        h.type("alice", "Stake", "0.10");
        StringBuilder out = new StringBuilder();
        for (String label : presses) out.append(h.run("press alice " + label));
        return out.toString();
    }

    /** Stake left the wallet, the round's payout went to pending credit, a history row, a notification, the display. */
    private static void assertSettled(CasinoHost h, String out) {
        var round = h.round("alice");
        assertTrue(round.finished(), out);
        assertEquals(10, round.stake());
        // After the 500.00 deposit the wallet held 50_000; one stake of 10 leaves 49_990.
        assertEquals(50_000 - 10, h.wallet("alice"));
        // Pending credit started at zero, so it must equal the payout exactly, including zero on a
        // loss.
        assertEquals(round.payout(), h.pending("alice"));
        var row = h.data().ledger().history().getLast();
        assertEquals(List.of(round.id(), round.payout()), List.of(row.id(), row.payout()));
        assertTrue(out.contains("[alice] Realm Casino: Round settled: " + CasinoScreen.decimal(round.payout()) + " €"), out);
        // The block entity's animation id is the settled round's id.
        assertEquals(round.id(), h.display().animationId());
        assertFalse(h.run("widgets alice").contains("No rounds yet."));
    }

    @Test
    void slotsSpin() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("slot_machine");
            assertSettled(h, bet(h, "Spin"));
            assertEquals(3, h.display().result().length);
        }
    }

    @Test
    void fiveReelSlotsSpin() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("five_slot_machine");
            assertSettled(h, bet(h, "Spin"));
            assertEquals(5, h.display().result().length);
        }
    }

    @Test
    void rouletteOdd() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("roulette_table");
            assertSettled(h, bet(h, "Odd", "Spin"));
            assertEquals("ODD", h.round("alice").betType());
            // The first display value is the drawn roulette number.
            assertEquals(h.round("alice").rouletteNumber(), h.display().result()[0]);
        }
    }

    @Test
    void blackjackDealHitStand() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("blackjack_table");
            String out = bet(h, "Deal");
            // A hand can finish at the deal, so Hit and Stand are pressed only while the round is
            // open.
            if (!h.round("alice").finished()) out += h.run("press alice Hit");
            if (!h.round("alice").finished()) out += h.run("press alice Stand");
            assertSettled(h, out);
            assertTrue(h.round("alice").blackjack().player().size() >= 2);
        }
    }

    @Test
    void plinkoDrop() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("plinko_board");
            assertSettled(h, bet(h, "Drop the ball"));
            assertEquals(12, h.display().result().length);
        }
    }

    @Test
    void fortuneWheelSpin() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("fortune_wheel");
            assertSettled(h, bet(h, "Spin the wheel"));
            assertEquals(1, h.display().result().length);
        }
    }

    @Test
    void chickenRoadStartAdvanceCashOut() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("chicken_road_table");
            String out = bet(h, "Start crossing");
            // Starting the crossing leaves the round open until a step or a cash-out.
            assertFalse(h.round("alice").finished());
            out += h.run("press alice Step forward");
            // The step can end the round by itself; otherwise cashing out settles it.
            if (!h.round("alice").finished()) out += h.run("press alice Cash out");
            assertSettled(h, out);
            // One step was taken, and the round records one entry.
            assertEquals(1, h.round("alice").reels().size());
        }
    }

    @Test
    void horseRacePick() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("horse_race_table");
            assertSettled(h, bet(h, "Horse 3", "Start the race"));
            // The "Horse 3" button stores the bet as index 2.
            assertEquals(2, h.round("alice").betNumber());
        }
    }

    @Test
    void betWithoutFundsIsRefused() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("slot_machine");
            // 0.05 is 5 cents, below the 10 cent stake.
            h.run("wallet alice 0.05");
            bet(h, "Spin");
            assertTrue(h.run("widgets alice").contains("Not enough money in your wallet."));
            assertNull(h.round("alice"));
            assertEquals(5, h.wallet("alice"));
        }
    }

    @Test
    void stakeOutsideTheServerLimitsIsRefused() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("roulette_table");
            h.run("stop");
            Files.createDirectories(dir.resolve("config"));
            // With the server stopped, the new limits are 1 to 1000 cents, or 0.01 to 10.00;
            // rereadConfig drops the cached config so the restarted server reads this file.
            Files.writeString(dir.resolve("config/lanvilia-server.json"), "{\"minBet\": 1, \"maxBet\": 1000}");
            CasinoHost.rereadConfig();
            // The raw join does not reset the wallet, and the screen has to be opened again after
            // the restart.
            h.run("start", "join alice", "use alice 2 1 0");
            // 11.00 is 1_100 cents, above the 1_000 maximum.
            h.type("alice", "Stake", "11.00");
            assertTrue(h.run("press alice Spin", "widgets alice").contains("The stake is outside the bet limits."));
            assertNull(h.round("alice"));
        }
    }

    @Test
    void bankTooSmallKeepsThePlayButtonOff() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            // Opened without a deposit, so the bank is zero.
            h.open("slot_machine");
            assertTrue(h.button("alice", "Spin").endsWith("(inactive)"));
            assertTrue(h.run("widgets alice").contains("The machine bank cannot cover the"));
            // A bet request sent anyway is refused with its own error.
            var view = CasinoService.snapshot(h.player("alice"));
            var args = new JsonObject();
            args.addProperty("amount", 10);
            // The nonce and version come from the server's current view, so the request gets past
            // the stale-view check and reaches the bank check.
            args.addProperty("nonce", view.get("nonce").getAsString());
            args.addProperty("version", view.get("version").getAsLong());
            // The request is sent from alice's client, as the screen would send it, even though
            // the button is inactive.
            Minecraft.serve(h.host.client("alice"), () -> CasinoNetwork.request("bet", args));
            assertTrue(h.run("widgets alice").contains("The machine bank cannot cover this bet."));
            assertNull(h.round("alice"));
        }
    }
}
