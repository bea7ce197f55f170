// Stand-in for Minecraft's LevelStorageSource (access to one world folder).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public class LevelStorageSource {
    public static class LevelStorageAccess {
        private final Path levelDirectory;

        public LevelStorageAccess(Path levelDirectory) { this.levelDirectory = levelDirectory; }

        public Path getLevelPath(LevelResource resource) { return levelDirectory.resolve(resource.getId()).normalize(); }

        /** Writes level.dat = {Data:{LevelName, Player?}} through a temporary file. */
        public void saveDataTag(RegistryAccess registries, WorldData data, CompoundTag hostPlayer) {
            // Writes only LevelName and the optional host player, and keeps no level.dat_old
            // backup of the previous file, unlike Minecraft, which saves the full world data and
            // keeps that backup.
            CompoundTag level = new CompoundTag();
            level.putString("LevelName", data.getLevelName());
            if (hostPlayer != null) level.put("Player", hostPlayer);
            CompoundTag root = new CompoundTag();
            root.put("Data", level);
            try {
                Files.createDirectories(levelDirectory);
                Path temp = Files.createTempFile(levelDirectory, "level", ".dat");
                NbtIo.writeCompressed(root, temp);
                Files.move(temp, getLevelPath(LevelResource.LEVEL_DATA_FILE), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException failure) {
                throw new UncheckedIOException("Failed to save level " + levelDirectory, failure);
            }
        }
    }
}
