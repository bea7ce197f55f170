/*
 * Holds the public outcome of a casino machine's latest round and keeps it in step between the
 * world save and clients. These are the round id, start time, result numbers, payout and an active
 * flag. show() runs on the server, checks the data against the block's own game, stores a copy,
 * marks the entity dirty and pushes a block update. Clients receive the same fields that
 * saveAdditional writes, through getUpdateTag and getUpdatePacket. loadAdditional applies the same
 * checks and resets every field to its default when saved data does not fit.
 */
package pt.lanvilia.blockentity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import pt.lanvilia.block.CasinoMachineBlock;

public final class CasinoBlockEntity extends BlockEntity {
    /**
     * These defaults are the same values loadAdditional restores when saved data fails validation.
     */
    private UUID animationId = new UUID(0L, 0L);
    private long startedAt;
    private int[] result = new int[0];
    private long payout;
    private boolean active;

    public CasinoBlockEntity(BlockPos position, BlockState state) {
        super(CasinoBlockEntities.MACHINE.get(), position, state);
    }

    public UUID animationId() {
        return animationId;
    }

    /**
     * The game key comes from the block, not from stored data, and falls back to "slots" for any
     * other block.
     */
    public String game() {
        return getBlockState().getBlock() instanceof CasinoMachineBlock machine ? machine.game() : "slots";
    }

    public long startedAt() {
        return startedAt;
    }

    /**
     * Returns a copy, so callers cannot change the stored outcome through the array.
     */
    public int[] result() {
        return result.clone();
    }

    public long payout() {
        return payout;
    }

    public boolean active() {
        return active;
    }

    public void show(UUID round, String game, long startedAt, int[] outcome,
            long payout, boolean active) {
        // Fails while the entity has no level, on the client, or off the server thread.
        if (getLevel() == null || getLevel().isClientSide || !getLevel().getServer().isSameThread()) {
            throw new IllegalStateException("Casino displays are updated on the server thread");
        }
        // The game passed in must equal the block's own game, so roulette numbers cannot be shown
        // on a slot machine.
        if (round == null || !game().equals(game) || startedAt < 0 || payout < 0
                || !validResults(game, outcome)) {
            throw new IllegalArgumentException("Invalid public casino display");
        }
        animationId = round;
        this.startedAt = startedAt;
        // Copied so later changes to the caller's array do not reach the displayed state.
        result = outcome.clone();
        this.payout = payout;
        this.active = active;
        setChanged();
        // UPDATE_CLIENTS sends the new state to watching clients through getUpdatePacket.
        getLevel().sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Fixed games need an exact length, other games only a maximum. For example roulette accepts
     * [17] but rejects [37] or [17, 3]. Blackjack alone allows -1, and an unknown game key always
     * fails.
     */
    private static boolean validResults(String game, int[] values) {
        if (values == null) {
            return false;
        }
        return switch (game) {
            case "slots" -> values.length == 3 && validRange(values, 0, 7);
            case "roulette" -> values.length == 1 && validRange(values, 0, 36);
            case "blackjack" -> values.length <= 24 && validRange(values, -1, 51);
            case "plinko" -> values.length == 12 && validRange(values, 0, 1);
            case "wheel" -> values.length == 1 && validRange(values, 0, 19);
            case "chicken" -> values.length <= 10 && validRange(values, 0, 1);
            case "slots_five" -> values.length == 5 && validRange(values, 0, 7);
            case "horses" -> values.length == 4 && validRange(values, 0, 3);
            case "poker" -> values.length <= 5 && validRange(values, 0, 51);
            case "blackjack_pvp" -> values.length <= 16 && validRange(values, 0, 51);
            case "dice" -> values.length <= 12 && validRange(values, 1, 6);
            case "coin" -> values.length <= 1 && validRange(values, 0, 1);
            default -> false;
        };
    }

    /**
     * An empty array passes because the loop never runs, so games with only a maximum length
     * accept no values.
     */
    private static boolean validRange(int[] values, int min, int max) {
        for (int value : values) {
            if (value < min || value > max) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putUUID("Animation", animationId);
        tag.putLong("StartedAt", startedAt);
        tag.putIntArray("PublicResult", result);
        tag.putLong("Payout", payout);
        tag.putBoolean("Active", active);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing tag yields an empty array, which fails every fixed-length game and triggers
        // the reset below.
        int[] loadedResult = tag.getIntArray("PublicResult");
        // One bad field discards the whole record rather than keeping a partial round.
        if (!tag.hasUUID("Animation") || tag.getLong("StartedAt") < 0
                || tag.getLong("Payout") < 0 || !validResults(game(), loadedResult)) {
            animationId = new UUID(0L, 0L);
            startedAt = 0;
            result = new int[0];
            payout = 0;
            active = false;
            return;
        }
        animationId = tag.getUUID("Animation");
        startedAt = tag.getLong("StartedAt");
        payout = tag.getLong("Payout");
        result = loadedResult;
        active = tag.getBoolean("Active");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved fields without id or position metadata, so a client loading the
        // chunk gets the current round.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Tall machines extend one block upward, so a box spanning y to y+1 becomes y to y+2 and the
     * upper half is not culled.
     */
    public AABB getRenderBoundingBox() {
        return new AABB(worldPosition).expandTowards(0, getBlockState().getBlock()
                instanceof CasinoMachineBlock machine && machine.isTall() ? 1 : 0, 0);
    }
}
