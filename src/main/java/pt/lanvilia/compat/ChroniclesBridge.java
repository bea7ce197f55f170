/*
 * Reads and rewrites a player's character-profile balance, which lives in another mod's attachment
 * and is reached only through reflection. api() resolves that mod's classes, accessors and sync
 * packet id once. It checks the return types and that the other mod's cent limit equals MAX_CENTS,
 * then caches the result in the volatile resolved field. Balance and name access first require the
 * player's server thread, then reject profiles that are not created or whose balance lies outside
 * 0..MAX_CENTS. Failures surface as IllegalStateException carrying a translation key.
 */
package pt.lanvilia.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.attachment.AttachmentType;

/** Integracao por reflexao com a ficha do Crônicas. */
public final class ChroniclesBridge {
    /**
     * Upper bound, in cents, for every balance read or written. resolve refuses to bind unless the
     * other mod's Money.MAX_CENTS is exactly this value, so both sides agree on the range.
     */
    public static final long MAX_CENTS = 900_000_000_000_000_000L;
    /**
     * Volatile so that the unlocked fast path in api() sees a fully built record published inside
     * the lock.
     */
    private static volatile Api resolved;

    private ChroniclesBridge() {
    }

    public static boolean loaded() {
        return ModList.get().isLoaded("cronicasrp");
    }

    /** Uma ficha persistida sem criacao continua indisponivel. */
    public static boolean available(ServerPlayer player) {
        if (!loaded()) return false;
        requireThread(player);
        Api api = api();
        Object profile = player.getData(api.attachment());
        if (!api.profileClass().isInstance(profile)) throw unavailable();
        // resolve has checked that created() returns boolean, so this unboxing cast cannot fail.
        if (!((Boolean) invoke(api.created(), profile))) return false;
        readBalance(api, profile);
        return true;
    }

    public static long balance(ServerPlayer player) {
        requireThread(player);
        Api api = api();
        return readBalance(api, profile(api, player));
    }

    /**
     * Falls back to the game-profile name when the mod is absent, or when name() does not yield a
     * non-blank string of at most 64 characters. name() is looked up on the runtime class on each
     * call rather than cached in Api.
     */
    public static String publicName(ServerPlayer player) {
        requireThread(player);
        if (!loaded()) return player.getGameProfile().getName();
        Api api = api();
        Object profile = profile(api, player);
        try {
            Object name = profile.getClass().getMethod("name").invoke(profile);
            if (name instanceof String text && !text.isBlank() && text.length() <= 64) return text;
            return player.getGameProfile().getName();
        } catch (ReflectiveOperationException problem) {
            throw unavailable();
        }
    }

    /** Substitui o componente inteiro via withBalance; os restantes campos tem de ficar iguais. */
    public static void setBalance(ServerPlayer player, long expectedBefore, long next) {
        requireThread(player);
        if (expectedBefore < 0 || next < 0 || next > MAX_CENTS) throw unavailable();
        Api api = api();
        Object before = profile(api, player);
        // A stale expectation gets its own key, which separates it from the other mod being
        // unusable.
        if (readBalance(api, before) != expectedBefore) {
            throw new IllegalStateException("error.lanvilia.wallet_ambiguous");
        }
        // The rebuilt record must still be a created profile that holds exactly next.
        Object after = invoke(api.withBalance(), before, next);
        if (!api.profileClass().isInstance(after)
                || !((Boolean) invoke(api.created(), after))
                || readBalance(api, after) != next) {
            throw unavailable();
        }
        // Compares every record component except balance with Objects.equals, so a withBalance
        // that altered any other field is refused before anything is stored.
        for (Method field : api.stableFields()) {
            if (!Objects.equals(invoke(field, before), invoke(field, after))) throw unavailable();
        }
        // Written only after all checks pass, so any failure above leaves the old profile in
        // place.
        player.setData(api.attachment(), after);
    }

    /** Falhas no envio da sincronizacao sao ignoradas. */
    public static void sync(ServerPlayer player) {
        // api() sits outside the try, so a missing or unresolvable mod still throws. Only errors
        // from the send call itself are swallowed.
        Api api = api();
        try {
            // Static call with a null receiver, passing the player, the resolved SYNC packet id
            // and an empty string.
            invoke(api.send(), null, player, api.sync(), "");
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private static Object profile(Api api, ServerPlayer player) {
        Object profile = player.getData(api.attachment());
        if (api.profileClass().isInstance(profile) && (Boolean) invoke(api.created(), profile)) return profile;
        throw unavailable();
    }

    /**
     * resolve has checked that balance() returns long, so the cast is safe. Values below 0 or
     * above MAX_CENTS are treated as unavailable, not clamped.
     */
    private static long readBalance(Api api, Object profile) {
        long value = (Long) invoke(api.balance(), profile);
        if (value < 0 || value > MAX_CENTS) throw unavailable();
        return value;
    }

    private static void requireThread(ServerPlayer player) {
        // Rejects a null player, a player with no server, and callers off the server thread.
        if (player == null || player.getServer() == null || !player.getServer().isSameThread()) {
            throw new IllegalStateException("Casino wallets require the server thread.");
        }
    }

    /**
     * loaded() is checked on every call, so resolve never runs without the mod. If resolve throws,
     * resolved stays null and the next call retries.
     */
    private static Api api() {
        if (!loaded()) throw unavailable();
        Api value = resolved;
        if (value != null) return value;
        synchronized (ChroniclesBridge.class) {
            if (resolved == null) resolved = resolve();
            return resolved;
        }
    }

    private static Api resolve() {
        try {
            ClassLoader loader = ChroniclesBridge.class.getClassLoader();
            Class<?> profile = Class.forName("pt.cronicasrp.domain.CharacterProfile", true, loader);
            Class<?> attachments = Class.forName("pt.cronicasrp.ModAttachments", true, loader);
            Class<?> money = Class.forName("pt.cronicasrp.domain.Money", true, loader);
            Class<?> network = Class.forName("pt.cronicasrp.network.ProfileNetwork", true, loader);
            Class<?> packets = Class.forName("pt.cronicasrp.network.ProfilePackets", true, loader);
            Object supplier = attachments.getField("PROFILE").get(null);
            // PROFILE must be a Supplier whose value is an AttachmentType, and the profile class
            // must be a record so that its components can be listed.
            if (!(supplier instanceof Supplier<?> factory)
                    || !(factory.get() instanceof AttachmentType<?> attachment)
                    || money.getField("MAX_CENTS").getLong(null) != MAX_CENTS
                    || !profile.isRecord()) throw unavailable();
            Method created = profile.getMethod("created");
            Method balance = profile.getMethod("balance");
            Method withBalance = profile.getMethod("withBalance", long.class);
            Method send = network.getMethod("send", ServerPlayer.class, int.class, String.class);
            if (created.getReturnType() != boolean.class
                    || balance.getReturnType() != long.class
                    || withBalance.getReturnType() != profile
                    || send.getReturnType() != void.class) throw unavailable();
            // Holds the accessor of every component except balance; List.copyOf makes the stored
            // list immutable.
            List<Method> stable = new ArrayList<>();
            for (RecordComponent field : profile.getRecordComponents()) {
                if (!field.getName().equals("balance")) stable.add(field.getAccessor());
            }
            return new Api((AttachmentType<Object>) attachment, profile, created, balance, withBalance,
                    send, packets.getField("SYNC").getInt(null), List.copyOf(stable));
        } catch (ReflectiveOperationException | LinkageError problem) {
            throw new IllegalStateException("error.lanvilia.chronicles_unavailable", problem);
        }
    }

    /**
     * An InvocationTargetException is unwrapped so that the exception thrown inside the other mod
     * becomes the cause.
     */
    private static Object invoke(Method method, Object receiver, Object... arguments) {
        try {
            return method.invoke(receiver, arguments);
        } catch (InvocationTargetException problem) {
            throw new IllegalStateException("error.lanvilia.chronicles_unavailable", problem.getCause());
        } catch (ReflectiveOperationException | LinkageError problem) {
            throw new IllegalStateException("error.lanvilia.chronicles_unavailable", problem);
        }
    }

    private static IllegalStateException unavailable() {
        return new IllegalStateException("error.lanvilia.chronicles_unavailable");
    }

    private record Api(
            AttachmentType<Object> attachment,
            Class<?> profileClass,
            Method created,
            Method balance,
            Method withBalance,
            Method send,
            int sync,
            List<Method> stableFields) {
    }
}
