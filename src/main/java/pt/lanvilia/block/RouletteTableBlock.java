/*
 * One-block table, not among isTall's classes, so it uses the table hit shape and no HALF
 * property; its game id "roulette" is passed to CasinoService during placement.
 */
package pt.lanvilia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Rulet oyunu için özel model masa. */
public final class RouletteTableBlock extends CasinoMachineBlock {
    public static final MapCodec<RouletteTableBlock> CODEC = simpleCodec(RouletteTableBlock::new);

    public RouletteTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public String game() {
        return "roulette";
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }
}
