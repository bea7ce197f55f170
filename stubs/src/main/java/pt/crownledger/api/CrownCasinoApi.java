// Stand-in for Kingdom Treasury's casino API: a tax rate and receipts credited once each.
package pt.crownledger.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class CrownCasinoApi {
    public static final int VERSION = 1;
    private static final Map<UUID, Long> CREDITS = new LinkedHashMap<>();
    private static int rate = 500;

    /** The host sets the treasury's casino tax rate (basis points). */
    public static void setRate(int basisPoints) { rate = basisPoints; }

    public static int rate(MinecraftServer server) { return rate; }

    public static void preflight(MinecraftServer server, UUID receipt, UUID owner, long amount) {
        if (server == null || receipt == null || owner == null || amount <= 0) throw new IllegalArgumentException("Invalid treasury credit");
    }

    public static synchronized void credit(MinecraftServer server, UUID receipt, UUID owner, long amount) {
        preflight(server, receipt, owner, amount);
        CREDITS.putIfAbsent(receipt, amount);
    }

    public static synchronized long total() { return CREDITS.values().stream().mapToLong(Long::longValue).sum(); }

    public static synchronized int receipts() { return CREDITS.size(); }
}
