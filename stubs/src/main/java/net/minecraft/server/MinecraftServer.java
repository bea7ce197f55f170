// Stand-in for Minecraft's MinecraftServer: one overworld in a world folder, its players, commands and ticks.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final LevelStorageSource.LevelStorageAccess storageSource;
    private final WorldData worldData;
    private final String singleplayerOwner;
    /**
     * The thread that builds this server counts as the server thread for isSameThread, unlike
     * Minecraft, which runs the server on a thread of its own.
     */
    private final Thread serverThread = Thread.currentThread();
    private final Commands commands = new Commands();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final PlayerList playerList;
    private final ServerLevel overworld;

    /** Starts a server on the world folder (loaded or made) on the calling thread; owner may be null. */
    public MinecraftServer(Path worldFolder, String singleplayerOwner) throws IOException {
        storageSource = new LevelStorageSource.LevelStorageAccess(worldFolder);
        this.singleplayerOwner = singleplayerOwner;
        String name = worldFolder.toAbsolutePath().normalize().getFileName().toString();
        // The world's name is the folder name here, where Minecraft reads the level name from
        // level.dat.
        worldData = () -> name;
        Files.createDirectories(getWorldPath(LevelResource.PLAYER_DATA_DIR));
        Path levelDat = getWorldPath(LevelResource.LEVEL_DATA_FILE);
        CompoundTag level = Files.isRegularFile(levelDat) ? NbtIo.readCompressed(levelDat, NbtAccounter.unlimitedHeap()).getCompound("Data") : new CompoundTag();
        playerList = new PlayerList(this, level.contains("Player") ? level.getCompound("Player") : null);
        overworld = new ServerLevel(this);
        overworld.load();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    public Path getWorldPath(LevelResource resource) { return storageSource.getLevelPath(resource); }
    public WorldData getWorldData() { return worldData; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public PlayerList getPlayerList() { return playerList; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public Commands getCommands() { return commands; }
    public ServerLevel overworld() { return overworld; }
    public ServerLevel getLevel(ResourceKey<Level> key) { return Level.OVERWORLD.equals(key) ? overworld : null; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerOwner != null && singleplayerOwner.equalsIgnoreCase(profile.getName());
    }

    /**
     * Every operator gets level 4 here; Minecraft uses the permission level stored with each op
     * entry.
     */
    public int getProfilePermissions(GameProfile profile) { return playerList.isOp(profile) ? 4 : 0; }

    /** One tick: the level's time, then ServerTickEvent.Post. */
    public void tickServer() {
        overworld.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Logs everybody out (saving them), saves the level and level.dat, then ServerStoppedEvent. */
    public void stopServer() {
        playerList.removeAll();
        overworld.save();
        storageSource.saveDataTag(registryAccess(), worldData, playerList.getSingleplayerData());
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
