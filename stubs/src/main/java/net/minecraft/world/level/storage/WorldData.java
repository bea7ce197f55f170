// Stand-in for Minecraft's WorldData (the world's level.dat settings; only the name is kept).
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
