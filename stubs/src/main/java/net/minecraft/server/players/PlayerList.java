// Stand-in for Minecraft's PlayerList: joining, leaving, respawning, operators and player files.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    private CompoundTag singleplayerData;

    public PlayerList(MinecraftServer server, CompoundTag singleplayerData) {
        this.server = server;
        this.singleplayerData = singleplayerData;
    }

    public List<ServerPlayer> getPlayers() { return List.copyOf(players); }
    public CompoundTag getSingleplayerData() { return singleplayerData; }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(player -> player.getGameProfile().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Operators live only in memory here; Minecraft keeps them in ops.json with a permission level
     * for each.
     */
    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }
    public void op(GameProfile profile) { ops.add(profile.getId()); }
    public void deop(GameProfile profile) { ops.remove(profile.getId()); }

    /** Loads the player's saved data (level.dat's Player for the singleplayer owner), adds it, fires PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        CompoundTag saved = load(player);
        if (saved != null) player.load(saved);
        server.getProfileCache().add(player.getGameProfile());
        players.add(player);
        player.serverLevel().addPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private CompoundTag load(ServerPlayer player) {
        if (server.isSingleplayerOwner(player.getGameProfile()) && singleplayerData != null) return singleplayerData;
        Path file = playerFile(player);
        try {
            return Files.isRegularFile(file) ? NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()) : null;
        } catch (IOException failure) {
            throw new UncheckedIOException("Failed to load player data for " + player.getGameProfile().getName(), failure);
        }
    }

    private Path playerFile(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    /** Writes playerdata/<uuid>.dat through a temporary file. */
    private void save(ServerPlayer player) {
        CompoundTag tag = player.saveWithoutId(new CompoundTag());
        if (server.isSingleplayerOwner(player.getGameProfile())) singleplayerData = tag;
        try {
            Path file = playerFile(player);
            Files.createDirectories(file.getParent());
            Path temp = Files.createTempFile(file.getParent(), player.getUUID() + "-", ".dat");
            NbtIo.writeCompressed(tag, temp);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            throw new UncheckedIOException("Failed to save player data for " + player.getGameProfile().getName(), failure);
        }
    }

    /** Fires PlayerLoggedOutEvent, saves the player and takes it out of the world. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
        player.serverLevel().removePlayer(player);
        player.discard();
    }

    public void removeAll() { new ArrayList<>(players).forEach(this::remove); }

    /** Replaces the player by a new one at the spawn point (see ServerPlayer.restoreFrom). */
    public ServerPlayer respawn(ServerPlayer original) {
        ServerPlayer player = new ServerPlayer(server, original.serverLevel(), original.getGameProfile());
        // The player always respawns at 0.5, 1, 0.5, ignoring beds, respawn anchors and the world
        // spawn that Minecraft would use.
        player.setPos(0.5, 1, 0.5);
        players.set(players.indexOf(original), player);
        original.serverLevel().removePlayer(original);
        original.discard();
        player.serverLevel().addPlayer(player);
        // No PlayerRespawnEvent is posted here, unlike NeoForge's PlayerList.respawn; only the
        // Clone event from restoreFrom fires.
        player.restoreFrom(original, false);
        return player;
    }
}
