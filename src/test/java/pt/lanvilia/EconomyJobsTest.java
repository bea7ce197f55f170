/*
 * Exercises money moving between a player's wallet, a machine's bank, pending credit and the tax
 * treasury, with every amount in cents, so 500.00 is 50_000. Each test opens or funds a machine
 * through screen presses, then reads balances from the server data, the saved player file or the
 * treasury API. One test starts the host without the economy mod and checks that play and deposit
 * are disabled.
 */
package pt.lanvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.crownledger.api.CrownCasinoApi;
import pt.lanvilia.client.CasinoScreen;

/** J7-J10, J28 and the economy mod's absence, through the Owner and Play tabs. */
class EconomyJobsTest {
    @TempDir Path dir;

    @Test
    void depositMovesWalletToBankWithAReceiptInTheSavedPlayerFile() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("slot_machine");
            // The wallet's 100_000 less the 50_000 deposit leaves 50_000, and the bank holds the
            // other 50_000.
            assertEquals(List.of(50_000L, 50_000L), List.of(h.wallet("alice"), h.machine().bank()));
            // The player file is read from disk, so the receipt and the economy balance must
            // already be written after the deposit.
            var saved = NbtIo.readCompressed(dir.resolve("world/playerdata/" + h.player("alice").getUUID() + ".dat"),
                    NbtAccounter.unlimitedHeap());
            assertEquals(50_000, saved.getCompound("NeoForgeData").getCompound("lanvilia_receipt").getLong("after"));
            assertEquals(50_000, saved.getCompound("neoforge:attachments").getCompound("cronicasrp:profile").getLong("balance"));
        }
    }

    @Test
    void nonNumericAmountIsStoppedOnTheScreen() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.open("slot_machine");
            h.run("press alice Owner");
            h.type("alice", "Amount", "ten");
            String out = h.run("press alice Deposit", "widgets alice");
            assertTrue(out.contains("Enter a positive amount with at most two decimals."), out);
            // Nothing moved: the wallet still holds 100_000 and the bank 0.
            assertEquals(List.of(100_000L, 0L), List.of(h.wallet("alice"), h.machine().bank()));
        }
    }

    @Test
    void withdrawingProfitPaysCasinoTaxToTheTreasury() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("roulette_table");
            h.type("alice", "Stake", "1.00");
            // Scrolling shows the number 17 button, which is outside the visible body at first.
            h.run("press alice Number", "scroll alice -5", "press alice 17");
            // Straight bets on 17 repeat, at most 200 times, until the bank exceeds its capital,
            // so there is a profit to tax.
            for (int spin = 0; spin < 200 && h.machine().bank() <= h.machine().capital(); spin++) h.run("press alice Spin");
            var machine = h.machine();
            long profit = machine.bank() - machine.capital(), pending = h.pending("alice"), treasury = CrownCasinoApi.total();
            assertTrue(profit > 0);
            h.run("press alice Owner", "press alice Amount", "type alice " + CasinoScreen.decimal(machine.bank()),
                    "press alice Withdraw", "tick 20");
            // The tax is 500 basis points, or 5 percent, of the profit alone; a profit of 3_400
            // gives 170.
            long tax = profit * 500 / 10_000;
            assertEquals(tax, CrownCasinoApi.total() - treasury);
            // The whole bank less the tax goes to pending credit; the 20 ticks let the queued tax
            // reach the treasury, which leaves the tax queue empty.
            assertEquals(pending + machine.bank() - tax, h.pending("alice"));
            assertEquals(0, h.machine().bank());
            assertTrue(h.data().ledger().taxes().isEmpty());
        }
    }

    @Test
    void claimMovesPendingCreditToTheWalletAndNotifies() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.funded("slot_machine");
            h.run("press alice Owner", "press alice Amount", "type alice 100.00", "press alice Withdraw");
            assertEquals(10_000, h.pending("alice"));
            assertTrue(h.run("press alice Play", "press alice Claim").contains("[alice] Realm Casino: 100.00 € moved to your wallet."));
            // 50_000 plus the claimed 10_000 gives 60_000, and pending credit drops to zero.
            assertEquals(List.of(60_000L, 0L), List.of(h.wallet("alice"), h.pending("alice")));
        }
    }

    @Test
    void ownerSetsNameAndLimitsWithinTheServerLimits() throws Exception {
        try (var h = CasinoHost.start(dir)) {
            h.open("slot_machine");
            h.run("press alice Owner");
            h.type("alice", "Name", "Lucky Seven");
            h.type("alice", "Minimum", "0.50");
            h.type("alice", "Maximum", "20.00");
            assertTrue(h.run("press alice Save", "widgets alice").contains("Settings saved."));
            var machine = h.machine();
            // 0.50 and 20.00 are stored as 50 and 2_000 cents.
            assertEquals(List.of("Lucky Seven", 50L, 2_000L), List.of(machine.name(), machine.minBet(), machine.maxBet()));
            h.type("alice", "Maximum", "2000.00");
            assertTrue(h.run("press alice Save", "widgets alice").contains("Those bet limits are not allowed."));
            // 2000.00 is 200_000 cents, above the server maximum, so the saved record stays
            // unchanged.
            assertEquals(machine, h.machine());
        }
    }

    @Test
    void withoutTheEconomyModPlayAndDepositAreOff() throws Exception {
        try (var h = CasinoHost.start(dir, "--without", "cronicasrp")) {
            h.open("slot_machine");
            assertTrue(h.run("widgets alice").contains("Playing needs the Chronicles RP"));
            assertTrue(h.button("alice", "Spin").endsWith("(inactive)"));
            h.run("press alice Owner");
            assertTrue(h.button("alice", "Deposit").endsWith("(inactive)"));
        }
    }
}
