/*
 * Two-block-tall machine listed in isTall, so it gets the HALF property, the slot hit boxes and an
 * upper half; CasinoService receives its game id "slots_five" during placement.
 */
package pt.lanvilia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** İki blok yüksekliğinde 5 makaralı özel model makinesi. */
public final class FiveSlotMachineBlock extends CasinoMachineBlock {
    public static final MapCodec<FiveSlotMachineBlock> CODEC = simpleCodec(FiveSlotMachineBlock::new);

    public FiveSlotMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public String game() {
        return "slots_five";
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }
}
