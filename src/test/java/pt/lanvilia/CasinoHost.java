package pt.lanvilia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import pt.lanvilia.blockentity.CasinoBlockEntity;
import pt.lanvilia.client.CasinoPreferences;
import pt.lanvilia.compat.ChroniclesBridge;
import pt.lanvilia.data.CasinoData;
import pt.lanvilia.data.GameState;
import pt.lanvilia.domain.CasinoLedger;
import pt.lanvilia.service.CasinoConfig;
import standin.Host;

/** A stand-in host on a test folder, driven by console lines; run() returns what they printed. */
final class CasinoHost implements AutoCloseable {
    /**
     * Every helper that opens or places a machine uses this spot, which matches the "2 1 0"
     * coordinates in the console lines.
     */
    static final BlockPos AT = new BlockPos(2, 1, 0);
    final Host host;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Captured before the constructor replaces Host.out, so close() can put the original stream
     * back.
     */
    private final PrintStream before = Host.out;

    private CasinoHost(Path dir, String... options) throws IOException, ReflectiveOperationException {
        // Runs before Host.start so the server's first config read comes from this test's folder,
        // not a value cached by an earlier test.
        rereadConfig(); // each server reads the limits in its own config folder
        // Autoflush is on so every printed line is in the buffer by the time run() reads it.
        Host.out = new PrintStream(printed, true, StandardCharsets.UTF_8);
        // The four world and config arguments always come first; extra options follow, e.g.
        // "--without", "cronicasrp" become elements 4 and 5.
        String[] all = new String[options.length + 4];
        System.arraycopy(new String[]{"--world", dir + "/world", "--config", dir + "/config"}, 0, all, 0, 4);
        System.arraycopy(options, 0, all, 4, options.length);
        host = Host.start(all);
        CasinoPreferences.get().motion = false; // rounds show their result at once
    }

    static CasinoHost start(Path dir, String... options) throws IOException, ReflectiveOperationException {
        return new CasinoHost(dir, options);
    }

    String run(String... lines) {
        // Cleared first, so the returned text holds only what these lines printed.
        printed.reset();
        for (String line : lines) host.run(line);
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** NAME joins with a wallet of 1000.00; an operator when it is alice. */
    void join(String name) {
        // Amounts are in hundredths, so 1000.00 is stored as 100_000. Players other than alice get
        // an empty third line.
        run("join " + name, "wallet " + name + " 1000.00", name.equals("alice") ? "op alice" : "");
    }

    /** alice places ITEM at AT with an item from /casino blocks and opens it. */
    void open(String item) {
        join("alice");
        // alice is made an operator by join, so /casino blocks gives her the items before she
        // places one at AT.
        run("alice /casino blocks", "place alice " + item + " 2 1 0", "use alice 2 1 0");
    }

    /** ... then deposits 500.00 into its bank and goes back to the Play tab. */
    void funded(String item) {
        open(item);
        // Leaves 50_000 in alice's wallet and 50_000 in the machine bank.
        run("press alice Owner", "press alice Amount", "type alice 500.00", "press alice Deposit", "press alice Play");
    }

    void type(String name, String field, String text) {
        // The field is pressed first so the typed text goes into it.
        run("press " + name + " " + field, "type " + name + " " + text);
    }

    /** The line `widgets NAME` prints for the button LABEL; "" when it is not shown. */
    String button(String name, String label) {
        // The label is matched with its quotes, so "Sound on" never matches "Sound off". A
        // trailing "(inactive)" still matches.
        return run("widgets " + name).lines().filter(line -> line.contains("button \"" + label + "\"")).findFirst().orElse("");
    }

    ServerPlayer player(String name) { return host.player(name); }
    CasinoData data() { return CasinoData.get(player("alice").getServer()); }
    /**
     * Takes the first machine in iteration order, so it is only meaningful while a single machine
     * exists.
     */
    CasinoLedger.Machine machine() { return data().ledger().machines().values().iterator().next(); }
    long wallet(String name) { return ChroniclesBridge.balance(player(name)); }
    long pending(String name) { return data().ledger().pending(player(name).getUUID()); }
    GameState round(String name) { return data().states().get(player(name).getUUID()); }
    /**
     * Throws ClassCastException if the block entity at AT is not a casino machine.
     */
    CasinoBlockEntity display() { return (CasinoBlockEntity) player("alice").level().getBlockEntity(AT); }

    /** CasinoConfig and CasinoPreferences keep what they first read for the JVM; this makes the next use read again. */
    static void forget(Class<?> type, String field) throws ReflectiveOperationException {
        var cached = type.getDeclaredField(field);
        cached.setAccessible(true);
        cached.set(null, null);
    }

    static void rereadConfig() throws ReflectiveOperationException { forget(CasinoConfig.class, "current"); }

    @Override
    public void close() {
        // The host stops before the stream is restored, so anything printed during shutdown still
        // goes to the buffer.
        host.stop();
        Host.out = before;
    }
}
