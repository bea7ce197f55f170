/*
 * One-block table whose game id "blackjack_pvp" is passed to CasinoService on placement checks and
 * records; it uses the table hit shape, and the codec rebuilds it from properties.
 */
package pt.lanvilia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class MultiplayerBlackjackBlock extends CasinoMachineBlock {
    public static final MapCodec<MultiplayerBlackjackBlock> CODEC = simpleCodec(MultiplayerBlackjackBlock::new);

    public MultiplayerBlackjackBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override public String game() { return "blackjack_pvp"; }
    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }
}
