// Stand-in for Minecraft's SoundType (a block's sound set; the stand-in plays no block sounds).
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType WOOD = new SoundType();
}
