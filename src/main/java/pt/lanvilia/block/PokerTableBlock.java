/*
 * One-block table with game id "poker", sent to CasinoService while placement is checked and
 * recorded; it uses the table hit shape, and the codec rebuilds it.
 */
package pt.lanvilia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class PokerTableBlock extends CasinoMachineBlock {
    public static final MapCodec<PokerTableBlock> CODEC = simpleCodec(PokerTableBlock::new);

    public PokerTableBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override public String game() { return "poker"; }
    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }
}
