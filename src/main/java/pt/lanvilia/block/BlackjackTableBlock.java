/*
 * Blackjack casino machine block that takes its behaviour from CasinoMachineBlock, reports
 * "blackjack" as its game key, and supplies a codec that rebuilds it from block properties through
 * the one-argument constructor.
 */
package pt.lanvilia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class BlackjackTableBlock extends CasinoMachineBlock {
    public static final MapCodec<BlackjackTableBlock> CODEC = simpleCodec(BlackjackTableBlock::new);

    public BlackjackTableBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override public String game() { return "blackjack"; }
    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }
}
