/*
 * One-block casino table, not in isTall's list, whose game id "chicken" goes to CasinoService when
 * placement is checked and recorded; the codec rebuilds it from block properties.
 */
package pt.lanvilia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ChickenRoadTableBlock extends CasinoMachineBlock {
    public static final MapCodec<ChickenRoadTableBlock> CODEC = simpleCodec(ChickenRoadTableBlock::new);

    public ChickenRoadTableBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override public String game() { return "chicken"; }
    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }
}
