// Stand-in for Minecraft's Blocks (the vanilla blocks the host and the mod name).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    /**
     * Each entry is a plain Block, air included, where Minecraft uses AirBlock for air and gives
     * blocks their own strength, sound and colour.
     */
    public static final Block AIR = register("air", BlockBehaviour.Properties.of().noCollission().replaceable().air());
    public static final Block STONE = register("stone", BlockBehaviour.Properties.of().strength(1.5f, 6.0f));
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", BlockBehaviour.Properties.of());
    public static final Block YELLOW_TERRACOTTA = register("yellow_terracotta", BlockBehaviour.Properties.of());
    public static final Block RED_TERRACOTTA = register("red_terracotta", BlockBehaviour.Properties.of());
    public static final Block BROWN_TERRACOTTA = register("brown_terracotta", BlockBehaviour.Properties.of());
    public static final Block BLACK_TERRACOTTA = register("black_terracotta", BlockBehaviour.Properties.of());
    public static final Block LIGHT_GRAY_TERRACOTTA = register("light_gray_terracotta", BlockBehaviour.Properties.of());
    public static final Block BLACK_WOOL = register("black_wool", BlockBehaviour.Properties.of());
    public static final Block RED_WOOL = register("red_wool", BlockBehaviour.Properties.of());
    public static final Block GREEN_WOOL = register("green_wool", BlockBehaviour.Properties.of());
    public static final Block BLUE_WOOL = register("blue_wool", BlockBehaviour.Properties.of());
    public static final Block YELLOW_WOOL = register("yellow_wool", BlockBehaviour.Properties.of());
    public static final Block BROWN_WOOL = register("brown_wool", BlockBehaviour.Properties.of());

    private static Block register(String name, BlockBehaviour.Properties properties) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), new Block(properties));
    }
}
