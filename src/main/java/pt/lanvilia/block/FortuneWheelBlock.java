/*
 * Two blocks tall through isTall, giving it the HALF property, the slot hit boxes and an upper
 * half placed in setPlacedBy; its game id "wheel" goes to CasinoService during placement.
 */
package pt.lanvilia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** İki blok yüksekliğinde şans çarkı. */
public final class FortuneWheelBlock extends CasinoMachineBlock {
    public static final MapCodec<FortuneWheelBlock> CODEC = simpleCodec(FortuneWheelBlock::new);

    public FortuneWheelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public String game() {
        return "wheel";
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }
}
