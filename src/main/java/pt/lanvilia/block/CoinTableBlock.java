/*
 * One-block table with game id "coin", which CasinoMachineBlock sends to CasinoService during
 * placement; it gets the table hit shape, and the codec recreates it from properties.
 */
package pt.lanvilia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class CoinTableBlock extends CasinoMachineBlock {
    public static final MapCodec<CoinTableBlock> CODEC = simpleCodec(CoinTableBlock::new);

    public CoinTableBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override public String game() { return "coin"; }
    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }
}
