/*
 * Changes a player's balance through a journaled, two-step transfer. transfer checks the new
 * balance and stores a journal entry in CasinoData, then calls recover to apply it. recover writes
 * the balance and a receipt tag, saves the player file (and level data for a singleplayer host),
 * and rereads those files to confirm both. It then forces them to storage and only afterwards
 * completes the journal. Because the receipt records the before and after values, recover can be
 * run again after an interruption without applying the change twice; any failure inside it freezes
 * CasinoData.
 */
package pt.lanvilia.service;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

import pt.lanvilia.compat.ChroniclesBridge;
import pt.lanvilia.data.CasinoData;
import pt.lanvilia.data.DurableFiles;
import pt.lanvilia.data.GameState;
import pt.lanvilia.domain.CasinoLedger;

public final class WalletJournal {
    /**
     * Key of the receipt compound in persistent data; saved files are searched for it under
     * ForgeData or NeoForgeData.
     */
    public static final String RECEIPT_KEY = "lanvilia_receipt";

    private WalletJournal() {
    }

    /**
     * Adds delta to the current balance, which may be negative, and applies the result at once
     * through recover.
     */
    public static void transfer(ServerPlayer player, long delta, String kind,
                                CasinoLedger next,
                                Map<UUID, GameState> states) {
        requirePlayer(player);
        CasinoData data = CasinoData.get(player.getServer());
        data.requireAvailable();
        long before = ChroniclesBridge.balance(player);
        long after;
        try {
            // addExact throws on long overflow, which is reported as wallet_full. For example,
            // before = Long.MAX_VALUE - 5 with delta 10.
            after = Math.addExact(before, delta);
        } catch (ArithmeticException failure) {
            throw failure("wallet_full");
        }
        // Example: before 500 and delta -800 give -300, rejected as insufficient_funds before
        // anything is journaled.
        if (after < 0) {
            throw failure("insufficient_funds");
        }
        if (after > ChroniclesBridge.MAX_CENTS) {
            throw failure("wallet_full");
        }
        // The entry gets a fresh random id, so its receipt cannot match one left by an earlier
        // transfer.
        data.prepare(new CasinoData.Journal(UUID.randomUUID(), player.getUUID(),
                before, after, kind, next, states));
        recover(player);
    }

    public static void recover(ServerPlayer player) {
        requirePlayer(player);
        CasinoData data = CasinoData.get(player.getServer());
        CasinoData.Journal intent = data.journal();
        // Does nothing when there is no journal or it belongs to another player.
        if (intent == null || !intent.player().equals(player.getUUID())) {
            return;
        }
        try {
            if (!ChroniclesBridge.available(player)) {
                throw failure("chronicles_unavailable");
            }
            CompoundTag persistent = player.getPersistentData();
            Tag raw = persistent.get(RECEIPT_KEY);
            // A matching receipt means the balance was already set in an earlier attempt, so the
            // write is skipped.
            boolean receipted = raw instanceof CompoundTag receipt
                    && matches(receipt, intent);
            long balance = ChroniclesBridge.balance(player);
            if (!receipted) {
                // Without a receipt, the balance must still equal the journaled before value. Any
                // other value means it changed outside the journal, and the two cannot be
                // reconciled automatically.
                if (balance != intent.before()) {
                    throw failure("wallet_ambiguous");
                }
                ChroniclesBridge.setBalance(player, intent.before(),
                        intent.after());
                persistent.put(RECEIPT_KEY, receipt(intent));
            }
            // The player is saved first, then the file is reread to prove the balance and receipt
            // reached disk.
            savePlayer(player);
            if (!savedReceipt(player, intent)) {
                throw failure("storage_unavailable");
            }
            Path playerFile = player.getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR)
                    .resolve(player.getUUID() + ".dat");
            forceSavedFile(playerFile);
            // For a singleplayer host, the player data is also written into the level data under
            // Data.Player, so that file must carry the receipt as well.
            if (player.getServer().isSingleplayerOwner(player.getGameProfile())) {
                saveHost(player);
                if (!savedHostReceipt(player, intent)) {
                    throw failure("storage_unavailable");
                }
                forceSavedFile(player.getServer().getWorldPath(LevelResource.LEVEL_DATA_FILE));
            }
            // The journal is completed only after every write is verified. An earlier failure
            // leaves it pending for another recover.
            data.complete(intent.id());
            ChroniclesBridge.sync(player);
        } catch (RuntimeException | LinkageError failure) {
            data.freeze();
            throw new IllegalStateException("error.lanvilia.ledger_frozen",
                    failure);
        }
    }

    public static boolean savedReceipt(ServerPlayer player, CasinoData.Journal intent) {
        Path path = player.getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR)
                .resolve(player.getUUID() + ".dat");
        // A missing file returns false, which recover reports as storage_unavailable.
        if (!Files.isRegularFile(path)) {
            return false;
        }
        try {
            // Reading is capped at 64 MiB, and any read or parse error counts as not saved.
            return matchesSavedPlayer(NbtIo.readCompressed(path,
                    NbtAccounter.create(64L * 1024 * 1024)), player, intent);
        } catch (IOException | RuntimeException failure) {
            return false;
        }
    }

    public static boolean savedHostReceipt(ServerPlayer player,
                                           CasinoData.Journal intent) {
        if (!player.getServer().isSingleplayerOwner(player.getGameProfile())) {
            return false;
        }
        Path path = player.getServer().getWorldPath(LevelResource.LEVEL_DATA_FILE);
        if (!Files.isRegularFile(path)) {
            return false;
        }
        try {
            CompoundTag root = NbtIo.readCompressed(path,
                    NbtAccounter.create(100L * 1024 * 1024));
            // Each pattern fails to false if a level is absent or not a compound.
            return root.get("Data") instanceof CompoundTag data
                    && data.get("Player") instanceof CompoundTag host
                    && matchesSavedPlayer(host, player, intent);
        } catch (IOException | RuntimeException failure) {
            return false;
        }
    }

    /**
     * Verifies the serialized player data rather than the in-memory receipt,
     * so recovery completes only once the balance and receipt are on disk.
     */
    private static boolean matchesSavedPlayer(CompoundTag root,
                                              ServerPlayer player,
                                              CasinoData.Journal intent) {
        if (!root.hasUUID("UUID") || !root.getUUID("UUID").equals(player.getUUID())) {
            return false;
        }
        // The profile must be created, use moneyVersion 1, and store balance as a long if present.
        // An absent balance reads as 0 through getLong.
        if (!(root.get("neoforge:attachments") instanceof CompoundTag attachments)
                || !(attachments.get("cronicasrp:profile") instanceof CompoundTag profile)
                || !profile.getBoolean("created") || profile.getInt("moneyVersion") != 1
                || (profile.contains("balance") && !profile.contains("balance", Tag.TAG_LONG))
                || profile.getLong("balance") != ChroniclesBridge.balance(player)) {
            return false;
        }
        // The receipt is accepted under either key; the first match returns true.
        for (String key : List.of("ForgeData", "NeoForgeData")) {
            if (root.get(key) instanceof CompoundTag data
                    && data.get(RECEIPT_KEY) instanceof CompoundTag receipt
                    && matches(receipt, intent)) {
                return true;
            }
        }
        return false;
    }

    private static void forceSavedFile(Path path) {
        try {
            DurableFiles.forceFile(path);
            // Forcing the parent directory as well makes the file's directory entry durable, not
            // just its contents.
            DurableFiles.forceDirectory(path.getParent());
        } catch (IOException failure) {
            throw new IllegalStateException("error.lanvilia.storage_unavailable",
                    failure);
        }
    }

    private static void savePlayer(ServerPlayer player) {
        try {
            // PlayerList.save is looked up reflectively and opened. If access is refused, the
            // result is storage_unavailable.
            Method save = PlayerList.class.getDeclaredMethod("save", ServerPlayer.class);
            if (!save.trySetAccessible()) {
                throw failure("storage_unavailable");
            }
            // An exception thrown by save arrives as InvocationTargetException, a
            // ReflectiveOperationException, so it is wrapped as storage_unavailable.
            save.invoke(player.getServer().getPlayerList(), player);
        } catch (ReflectiveOperationException | LinkageError failure) {
            throw new IllegalStateException("error.lanvilia.storage_unavailable",
                    failure);
        }
    }

    private static void saveHost(ServerPlayer player) {
        try {
            MinecraftServer server = player.getServer();
            Field field = MinecraftServer.class.getDeclaredField("storageSource");
            if (!field.trySetAccessible() || !(field.get(server)
                    instanceof LevelStorageSource.LevelStorageAccess storage)) {
                throw failure("storage_unavailable");
            }
            // The player's own tag becomes the host player entry of the level data written here.
            storage.saveDataTag(server.registryAccess(), server.getWorldData(),
                    player.saveWithoutId(new CompoundTag()));
        } catch (ReflectiveOperationException | LinkageError failure) {
            throw new IllegalStateException("error.lanvilia.storage_unavailable",
                    failure);
        }
    }

    private static CompoundTag receipt(CasinoData.Journal intent) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", intent.id());
        tag.putUUID("player", intent.player());
        tag.putLong("before", intent.before());
        tag.putLong("after", intent.after());
        return tag;
    }

    private static boolean matches(CompoundTag receipt,
                                   CasinoData.Journal intent) {
        // The key set must be exactly these four, so a receipt with extra or missing keys is
        // rejected before any value is compared.
        return receipt.getAllKeys().equals(Set.of("id", "player", "before",
                "after")) && receipt.hasUUID("id") && receipt.hasUUID("player")
                && receipt.contains("before", Tag.TAG_LONG)
                && receipt.contains("after", Tag.TAG_LONG)
                && receipt.getUUID("id").equals(intent.id())
                && receipt.getUUID("player").equals(intent.player())
                && receipt.getLong("before") == intent.before()
                && receipt.getLong("after") == intent.after();
    }

    private static void requirePlayer(ServerPlayer player) {
        // Null players, players with no server, and calls from off the server thread are all
        // rejected.
        if (player == null || player.getServer() == null
                || !player.getServer().isSameThread()) {
            throw failure("invalid_request");
        }
    }

    /**
     * Messages are translation keys under the error.lanvilia prefix.
     */
    private static IllegalStateException failure(String key) {
        return new IllegalStateException("error.lanvilia." + key);
    }
}
