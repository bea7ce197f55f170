/*
 * Slot machine variant of the shared casino machine block, set apart only by the game key it
 * returns and its own codec.
 */
package pt.lanvilia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** İki blok yüksekliğinde 3 makaralı slot makinesi. */
public final class SlotMachineBlock extends CasinoMachineBlock {
    /**
     * simpleCodec builds a codec that carries only the block properties, which matches the
     * single-argument constructor below.
     */
    public static final MapCodec<SlotMachineBlock> CODEC = simpleCodec(SlotMachineBlock::new);

    public SlotMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public String game() {
        return "slots";
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }
}
