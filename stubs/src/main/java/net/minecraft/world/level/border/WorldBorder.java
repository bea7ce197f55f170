// Stand-in for Minecraft's WorldBorder (the default 59,999,968-block square).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private final double halfSize = 29_999_984;

    /**
     * Bounds are fixed here; Minecraft's border can be moved and resized.
     */
    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > -halfSize && pos.getX() < halfSize && pos.getZ() + 1 > -halfSize && pos.getZ() < halfSize;
    }
}
