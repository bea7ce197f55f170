/*
 * One-block table with game id "dice", sent to CasinoService whenever placement is checked or
 * recorded; it uses the table hit shape, and the codec recreates it from properties.
 */
package pt.lanvilia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class DiceTableBlock extends CasinoMachineBlock {
    public static final MapCodec<DiceTableBlock> CODEC = simpleCodec(DiceTableBlock::new);

    public DiceTableBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override public String game() { return "dice"; }
    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }
}
