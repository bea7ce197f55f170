/*
 * Calls a versioned static API of the treasury mod through reflection, looking the class and
 * method up again on every call. api() returns null when the mod or its API class is missing, and
 * throws when VERSION is not 1. rate reads null as 0, while preflight and credit treat it as
 * failure. Every reflective error becomes an IllegalStateException with the treasury_unavailable
 * key.
 */
package pt.lanvilia.compat;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

/** Integracao versionada com a API publica do Kingdom Treasury. */
public final class CrownBridge {
    private CrownBridge() {
    }

    private static Class<?> api() {
        if (!ModList.get().isLoaded("kingdomtreasury")) return null;
        try {
            Class<?> api = Class.forName("pt.crownledger.api.CrownCasinoApi");
            // This exception is not one of the caught types, so it propagates out of api()
            // unchanged.
            if (api.getField("VERSION").getInt(null) != 1) throw failure(null);
            return api;
        } catch (ClassNotFoundException oldVersion) {
            return null; // versao sem esta API: tratada como ausente.
        } catch (ReflectiveOperationException | LinkageError problem) {
            throw failure(problem);
        }
    }

    public static boolean available() {
        return api() != null;
    }

    /**
     * Accepts only results from 0 to 10 000 inclusive; any other value is a failure.
     */
    public static int rate(MinecraftServer server) {
        Class<?> api = api();
        if (api == null) return 0;
        try {
            int rate = (Integer) api.getMethod("rate", MinecraftServer.class).invoke(null, server);
            if (rate < 0 || rate > 10_000) throw failure(null);
            return rate;
        } catch (ReflectiveOperationException | LinkageError problem) {
            throw failure(problem);
        }
    }

    public static void preflight(MinecraftServer server, UUID receipt, UUID owner, long amount) {
        invoke("preflight", server, receipt, owner, amount);
    }

    public static void credit(MinecraftServer server, UUID receipt, UUID owner, long amount) {
        invoke("credit", server, receipt, owner, amount);
    }

    /**
     * The method is found by name with the exact signature (MinecraftServer, UUID, UUID, long). An
     * exception thrown by the API arrives as InvocationTargetException and is kept as the cause
     * without being unwrapped.
     */
    private static void invoke(String name, MinecraftServer server, UUID receipt, UUID owner, long amount) {
        Class<?> api = api();
        if (api == null) throw failure(null);
        try {
            api.getMethod(name, MinecraftServer.class, UUID.class, UUID.class, long.class)
                    .invoke(null, server, receipt, owner, amount);
        } catch (ReflectiveOperationException | LinkageError problem) {
            throw failure(problem);
        }
    }

    private static IllegalStateException failure(Throwable cause) {
        return new IllegalStateException("error.lanvilia.treasury_unavailable", cause);
    }
}
