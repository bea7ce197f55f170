/*
 * Two-block-tall board listed in isTall, so it carries the HALF property, the slot hit boxes and
 * an upper half; its game id "plinko" is what CasinoService receives during placement.
 */
package pt.lanvilia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** İki blok yüksekliğinde düşen top oyun tahtası. */
public final class PlinkoBoardBlock extends CasinoMachineBlock {
    public static final MapCodec<PlinkoBoardBlock> CODEC = simpleCodec(PlinkoBoardBlock::new);

    public PlinkoBoardBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public String game() {
        return "plinko";
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }
}
