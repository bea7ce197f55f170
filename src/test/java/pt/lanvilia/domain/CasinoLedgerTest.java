/*
 * Tests CasinoLedger operations on one machine owned by OWNER. Each call returns a ledger, and the
 * earlier one stays usable, so one setup serves several branches. machine registers the machine
 * and optionally deposits a bank. bet starts a round for PLAYER, passing the machine's current
 * version.
 */
package pt.lanvilia.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.lanvilia.domain.TestCards.fails;

import java.math.BigInteger;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import pt.lanvilia.domain.CasinoLedger.Kind;

class CasinoLedgerTest {
    static final UUID MACHINE = new UUID(4, 0), OWNER = new UUID(4, 1), PLAYER = new UUID(4, 2);
    static final UUID OTHER = new UUID(4, 3), ROUND = new UUID(4, 4), TAX = new UUID(4, 5), TABLE = new UUID(4, 6);

    static CasinoLedger machine(Kind kind, long bank) {
        var ledger = new CasinoLedger().register(MACHINE, OWNER, kind, "minecraft:overworld", 0, "Casino", 100, 1000);
        return bank == 0 ? ledger : ledger.deposit(MACHINE, OWNER, bank);
    }

    static long version(CasinoLedger ledger) {
        return ledger.machine(MACHINE).orElseThrow().version();
    }

    static CasinoLedger bet(CasinoLedger ledger, long stake) {
        return ledger.startBet(MACHINE, PLAYER, stake, ROUND, version(ledger), 0);
    }

    @Test
    void betReservesTheMaximumPayoutAndNeedsTheBankToCoverIt() {
        // The slots reservation on a stake of 100 is 10_000. A bank of 9_899 plus the 100 stake is
        // 9_999 and falls short, while one more unit makes exactly 10_000.
        var poor = machine(Kind.SLOTS, 9_899);
        fails("bank_insufficient", () -> bet(poor, 100));
        var placed = bet(poor.deposit(MACHINE, OWNER, 1), 100);
        var machine = placed.machine(MACHINE).orElseThrow();
        assertEquals(10_000, machine.bank());
        assertEquals(10_000, machine.reserved());
        // The whole bank is reserved, so even 1 cannot be withdrawn.
        fails("bank_reserved", () -> placed.withdraw(MACHINE, OWNER, 1));
    }

    @Test
    void settlePaysOnlyAReturnOfTheGamesTable() {
        var placed = bet(machine(Kind.SLOTS, 20_000), 100);
        // 10_100 is above the 10_000 slots maximum on 100, while 8_000 is accepted.
        fails("payout_invalid", () -> placed.settle(ROUND, 10_100, 1));
        var settled = placed.settle(ROUND, 8_000, 1);
        assertEquals(8_000, settled.credit(PLAYER));
        // The bank is 20_000 plus the 100 stake minus the 8_000 paid, which is 12_100, and the
        // reservation is released.
        assertEquals(12_100, settled.machine(MACHINE).orElseThrow().bank());
        assertEquals(0, settled.machine(MACHINE).orElseThrow().reserved());
        assertEquals(8_000, settled.history().getLast().payout());
    }

    @Test
    void withdrawalIsTaxedOnlyOnProfitAboveCapitalAndCreditIsClaimed() {
        // A lost round leaves 10_100 in the bank against 10_000 of deposited capital, so 100 is
        // taxable profit and 10_000 is not.
        var won = bet(machine(Kind.SLOTS, 10_000), 100).settle(ROUND, 0, 1);
        assertEquals(100, won.taxableProfit(MACHINE, 10_100));
        assertEquals(0, won.taxableProfit(MACHINE, 10_000));
        fails("owner_only", () -> won.withdraw(MACHINE, PLAYER, 1));
        // A tax of 101 is refused. A tax of 10 on the 10_100 withdrawal is recorded under TAX, and
        // the owner is credited 10_090.
        fails("bank_reserved", () -> won.withdrawTax(MACHINE, OWNER, 10_100, 101, TAX));
        var withdrawn = won.withdrawTax(MACHINE, OWNER, 10_100, 10, TAX);
        assertEquals(10_090, withdrawn.credit(OWNER));
        assertEquals(10, withdrawn.taxes().get(TAX).amount());
        assertEquals(0, withdrawn.machine(MACHINE).orElseThrow().capital());
        // Claims come out of pending credit: 10_091 is more than the 10_090 held, and claiming
        // 10_000 leaves 90.
        fails("pending_insufficient", () -> withdrawn.claim(OWNER, 10_091));
        assertEquals(90, withdrawn.claim(OWNER, 10_000).credit(OWNER));
    }

    @Test
    void tableBuyInsStayInEscrowUntilPaidToCredit() {
        // A buy-in is held apart from the bank; leaving before play returns it as credit.
        var one = machine(Kind.COIN, 0).joinTable(MACHINE, PLAYER, 500, TABLE, 0, 1, 0);
        assertEquals(500, one.leaveTable(MACHINE, PLAYER, 1).credit(PLAYER));
        var two = one.joinTable(MACHINE, OTHER, 500, TABLE, version(one), 0, 0);
        // Both 500 buy-ins are held, for a total of 1000.
        assertEquals(BigInteger.valueOf(1000), two.total());
        // Starting with a roll of 1 pays the whole 1000 to PLAYER. The total stays 1000 because
        // held money becomes credit, and each history row records a 500 stake.
        var paid = two.updateTable(two.tables().get(MACHINE).start(1, bound -> 1), 2);
        assertEquals(1000, paid.credit(PLAYER));
        assertEquals(0, paid.credit(OTHER));
        assertEquals(BigInteger.valueOf(1000), paid.total());
        assertTrue(paid.history().stream().allMatch(row -> row.stake() == 500));
    }
}
