/*
 * One-block table, absent from isTall, whose game id "horses" is sent to CasinoService when
 * placement is checked and recorded; the codec recreates it from block properties.
 */
package pt.lanvilia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class HorseRaceTableBlock extends CasinoMachineBlock {
    public static final MapCodec<HorseRaceTableBlock> CODEC = simpleCodec(HorseRaceTableBlock::new);

    public HorseRaceTableBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override public String game() { return "horses"; }
    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }
}
