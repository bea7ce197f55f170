/*
 * Defines the shared behaviour of every casino machine block: placement, keeping the two-part
 * structure together, removal, interaction and hit shapes, while subclasses supply only a game id
 * and a codec. Placement runs getStateForPlacement, then setPlacedBy, which adds the upper half
 * for tall machines and reports to CasinoService. MachineItem wraps that sequence and restores the
 * prior blocks if it throws PlacementRejected. Removing either half goes through onRemove, which
 * tears down the partner and notifies the service with the master position, using the thread-local
 * REMOVING set to ignore the nested onRemove calls its own block changes trigger. Only the master
 * half holds a CasinoBlockEntity.
 */
package pt.lanvilia.block;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import pt.lanvilia.blockentity.CasinoBlockEntity;
import pt.lanvilia.service.CasinoService;

/**
 * Özel model geometrisiyle çalışan bütün masa/cihaz blokları. Alt blok makinenin ana
 * parçasıdır; üst blok yalnız model bütünlüğü için eşlenir ve BlockEntity taşımaz.
 */
public abstract class CasinoMachineBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Registered in the state definition only for tall machines, so every read or write of HALF in
     * this class sits behind an isTall() check; on a one-block table's state it would fail.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    /** Aynı makine için iç içe onRemove çağrılarını önler. */
    private record Removal(Level level, BlockPos master) {}
    /**
     * Keyed by level and master position, so both halves of one machine map to the same entry;
     * each thread has its own set, and callers drop it once it is empty.
     */
    private static final ThreadLocal<Set<Removal>> REMOVING = ThreadLocal.withInitial(HashSet::new);

    /** Yaratıcı modda kırılan üst parçanın onRemove içinde ayrıca kaldırılmasını önler. */
    private static final ThreadLocal<BlockPos> CREATIVE_BREAK = new ThreadLocal<>();

    /**
     * Indexed [half ordinal][2D facing value] and built once at class load, so getShape only does
     * array lookups.
     */
    private static final VoxelShape[][] SLOT_SHAPES = slotShapes();
    /**
     * Indexed by the facing's 2D data value, 0 to 3.
     */
    private static final VoxelShape[] TABLE_SHAPES = tableShapes();

    protected CasinoMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        BlockState defaultState = this.stateDefinition.any().setValue(FACING, Direction.NORTH);
        // Tall machines start as the LOWER half, so the state returned by getStateForPlacement is
        // already the master part.
        if (isTall()) defaultState = defaultState.setValue(HALF, DoubleBlockHalf.LOWER);
        registerDefaultState(defaultState);
    }

    /** Sunucu servisine iletilen oyun kimliği. */
    public abstract String game();

    /**
     * Uses instanceof rather than a field because createBlockStateDefinition calls it from the
     * superclass constructor, before any subclass field is set; exactly these four classes are two
     * blocks tall.
     */
    public final boolean isTall() {
        return this instanceof SlotMachineBlock || this instanceof FiveSlotMachineBlock
                || this instanceof PlinkoBoardBlock || this instanceof FortuneWheelBlock;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
        if (isTall()) builder.add(HALF);
    }

    /**
     * Verilen konumdaki makinenin alt parça konumu; yüklü değilse ya da makine yoksa
     * konumun kendisi.
     */
    public static BlockPos master(Level level, BlockPos pos) {
        // An unloaded chunk is not read, so the given position comes back as is; the immutable
        // copy lets callers keep it even when they pass a mutable position.
        if (!level.hasChunkAt(pos)) return pos.immutable();
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof CasinoMachineBlock machine ? machine.master(pos, state) : pos.immutable();
    }

    public final BlockPos master(BlockPos pos, BlockState state) {
        // An UPPER half maps to the block below it; a one-block table or a LOWER half is its own
        // master.
        return isTall() && state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos.immutable();
    }

    private boolean matches(BlockState state, Direction facing, DoubleBlockHalf half) {
        // True when the state is this same block with the given facing and, for tall machines, the
        // given half; one-block tables ignore the half.
        return state.is(this) && state.getValue(FACING) == facing && (!isTall() || state.getValue(HALF) == half);
    }

    /** Alt ve üst parçanın aynı yöne bakan tam bir makine oluşturduğunu denetler. */
    public final boolean validStructure(LevelReader level, BlockPos pos) {
        // Returns false rather than loading chunks or reading outside the world.
        if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)) return false;
        BlockState lower = level.getBlockState(pos);
        // The master must be this block and, for tall machines, the LOWER half.
        if (!lower.is(this) || (isTall() && lower.getValue(HALF) != DoubleBlockHalf.LOWER)) return false;
        // A one-block table passes here; a tall one also needs an UPPER half of this block with
        // the same facing directly above.
        return !isTall() || (!level.isOutsideBuildHeight(pos.above()) && level.hasChunkAt(pos.above())
                && matches(level.getBlockState(pos.above()), lower.getValue(FACING), DoubleBlockHalf.UPPER));
    }

    /** Altındaki bloğun üst yüzü sağlam mı. */
    private static boolean supported(LevelReader level, BlockPos pos) {
        // An unloaded or out-of-height floor counts as unsupported, so placement fails there.
        BlockPos floor = pos.below();
        return !level.isOutsideBuildHeight(floor) && level.hasChunkAt(floor)
                && level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos base = context.getClickedPos();
        Player player = context.getPlayer();
        // The machine's front faces the player: a player looking north gets a block with FACING
        // south.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // Returning null makes the item refuse to place; placement without a player, or onto a
        // floor whose top face is not sturdy, is rejected.
        if (player == null || !supported(level, base)) return null;
        // Checks one position for a table and two (base and base+1) for a tall machine, building
        // the state each part would get so the entity-obstruction test uses that part's shape.
        for (int part = 0; part < (isTall() ? 2 : 1); part++) {
            BlockPos target = base.above(part);
            BlockState state = defaultBlockState().setValue(FACING, facing);
            if (isTall()) state = state.setValue(HALF, part == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
            // Failing any one of build height, loaded chunk, world border, replaceable block,
            // build permission, item-use permission or an entity in the way rejects the whole
            // placement, including the upper half.
            if (level.isOutsideBuildHeight(target) || !level.hasChunkAt(target)
                    || !level.getWorldBorder().isWithinBounds(target)
                    || !level.getBlockState(target).canBeReplaced(context) || !level.mayInteract(player, target)
                    || !player.mayUseItemAt(target, context.getClickedFace(), context.getItemInHand())
                    || !level.isUnobstructed(state, target, CollisionContext.of(player))) return null;
        }
        // Only the server asks CasinoService; any exception or linkage error from mayPlace is
        // treated as a denial and shown as an action-bar message.
        if (!level.isClientSide) {
            if (!(player instanceof ServerPlayer serverPlayer)) return null;
            try {
                CasinoService.mayPlace(serverPlayer, base, game());
            } catch (RuntimeException | LinkageError ignored) {
                player.displayClientMessage(Component.translatable("error.lanvilia.placement_denied"), true);
                return null;
            }
        }
        // For tall machines this is the LOWER half from the default state; setPlacedBy adds the
        // upper one.
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The service calls and the upper-half placement happen only on the server.
        if (level.isClientSide) return;
        // A placer that is not a server player throws, which MachineItem.place catches to undo the
        // placement.
        if (!(placer instanceof ServerPlayer player)) throw new PlacementRejected();
        try {
            CasinoService.mayPlace(player, pos, game());
            if (isTall()) {
                BlockPos upper = pos.above();
                // The upper half is written with client and known-shape flags only, without
                // neighbour updates; if the spot is no longer replaceable or setBlock fails, the
                // placement is rejected.
                if (level.isOutsideBuildHeight(upper) || !level.hasChunkAt(upper)
                        || !level.getBlockState(upper).canBeReplaced()
                        || !level.setBlock(upper, state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE))
                    throw new PlacementRejected();
            }
            // The service learns of the machine only after both halves exist and mayPlace has
            // passed a second time, now at the actual position.
            CasinoService.placed(player, pos, game());
        } catch (RuntimeException | LinkageError failure) {
            // Her hata, MachineItem'ın yerleşimi geri alabilmesi için PlacementRejected olarak iletilir.
            throw failure instanceof PlacementRejected rejected ? rejected : new PlacementRejected(failure);
        }
        // Neighbours are notified only after everything succeeded, once for each half.
        level.updateNeighborsAt(pos, this);
        if (isTall()) level.updateNeighborsAt(pos.above(), this);
    }

    /**
     * Always true, so a floor removed after placement leaves the machine standing.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Zemin desteği yalnız yerleşim sırasında denetlenir.
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only the server opens the game, and only when the full structure is intact at the
        // master; a lone half left behind does nothing.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            BlockPos base = master(pos, state);
            if (validStructure(level, base)) CasinoService.open(serverPlayer, base);
        }
        // SUCCESS on the client and CONSUME on the server, whether or not the game opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Yaratıcı modda üst parça kırılırken alt parça düşürmesiz kaldırılır.
        if (!level.isClientSide && player.isCreative() && isTall() && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            // Applies to the UPPER half only; breaking the LOWER half in creative goes through
            // onRemove as in survival.
            BlockPos base = pos.below();
            // The lower half is destroyed with drops off, so creative breaking never yields an
            // item from it.
            if (matches(level.getBlockState(base), state.getValue(FACING), DoubleBlockHalf.LOWER)) {
                BlockPos previous = CREATIVE_BREAK.get();
                // Marks the upper half as the one the player is breaking, so the nested onRemove
                // of the base leaves it alone; the previous value is restored afterwards for
                // nested breaks.
                CREATIVE_BREAK.set(pos.immutable());
                try {
                    level.destroyBlock(base, false, player);
                } finally {
                    if (previous == null) CREATIVE_BREAK.remove();
                    else CREATIVE_BREAK.set(previous);
                }
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean piston) {
        // Skips the teardown when the block only changes to a state of this block with the same
        // facing and half; any other replacement, air included, counts as removal.
        if (!level.isClientSide && (!next.is(this) || next.getValue(FACING) != state.getValue(FACING)
                || (isTall() && next.getValue(HALF) != state.getValue(HALF)))) {
            BlockPos base = master(pos, state);
            Removal removal = new Removal(level, base);
            Set<Removal> removing = REMOVING.get();
            // add returns false while this machine is already being torn down on this thread, as
            // in the nested onRemove fired by destroyBlock or removeBlock below, so that nested
            // call only runs the vanilla part at the end.
            if (removing.add(removal)) {
                try {
                    if (isTall()) {
                        Direction facing = state.getValue(FACING);
                        // Breaking the UPPER half destroys a still-matching LOWER half, which is
                        // where any drops come from.
                        if (!pos.equals(base) && level.hasChunkAt(base)
                                && matches(level.getBlockState(base), facing, DoubleBlockHalf.LOWER)) {
                            boolean drop = false;
                            try {
                                // Makinede bakiye varken blok düşürülmez.
                                drop = !CasinoService.hasFunds(level, base);
                            } catch (RuntimeException | LinkageError ignored) {
                                // Denetim başarısız olursa blok düşürülmez.
                            }
                            // With drop true the base's drops spawn there; the nested onRemove of
                            // the base is skipped by the REMOVING entry.
                            level.destroyBlock(base, drop);
                        }
                        // From the LOWER half the partner is the block above (UPPER); from the
                        // UPPER half it is the base, usually just destroyed above, so matches then
                        // fails.
                        BlockPos sibling = pos.equals(base) ? base.above() : base;
                        DoubleBlockHalf siblingHalf = pos.equals(base) ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER;
                        // The upper half being broken in creative is left for the player's own
                        // break to remove; removeBlock drops nothing.
                        if (!sibling.equals(CREATIVE_BREAK.get()) && level.hasChunkAt(sibling)
                                && matches(level.getBlockState(sibling), facing, siblingHalf))
                            level.removeBlock(sibling, false);
                    }
                    // Runs for one-block tables too, always with the master position.
                    CasinoService.removed(level, base);
                } finally {
                    // Cleared in finally so a thrown error does not leave the machine marked,
                    // which would make later removals at that spot skip the teardown.
                    removing.remove(removal);
                    if (removing.isEmpty()) REMOVING.remove();
                }
            }
        }
        // Vanilla removal runs in every case, nested calls included.
        super.onRemove(state, level, pos, next, piston);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the master, a table or a LOWER half, carries a CasinoBlockEntity; the UPPER half
        // has none.
        return isTall() && state.getValue(HALF) == DoubleBlockHalf.UPPER ? null
                : new CasinoBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; HALF is kept, so the halves stay in place.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    @SuppressWarnings("deprecation")
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation the mirror gives for the current facing, turning
        // the machine by that amount.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    @SuppressWarnings("deprecation")
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The 2D data value, 0 to 3, picks the rotated shape; tall machines also pick their half's
        // slice.
        int facing = state.getValue(FACING).get2DDataValue();
        return isTall() ? SLOT_SHAPES[state.getValue(HALF).ordinal()][facing] : TABLE_SHAPES[facing];
    }

    @Override
    @SuppressWarnings("deprecation")
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision uses the same boxes as the outline, so players collide with the model rather
        // than a full cube.
        return getShape(state, level, pos, context);
    }

    /**
     * Each box is {x0, y0, z0, x1, y1, z1} in pixels for a north-facing machine. The y range is
     * clipped to the 16-pixel slice starting at offset and shifted down by it, and boxes outside
     * the slice are skipped: for the upper half (offset 16) a box from y 3.8 to 25.6 becomes 0 to
     * 9.6, while one ending at 4.1 gives y1 -11.9 and is dropped.
     */
    private static VoxelShape shape(double[][] boxes, double offset, Direction facing) {
        VoxelShape result = Shapes.empty();
        for (double[] box : boxes) {
            double y0 = Math.max(box[1], offset) - offset;
            double y1 = Math.min(box[4], offset + 16.0D) - offset;
            if (y0 >= y1) continue;
            VoxelShape piece = switch (facing) {
                case NORTH -> Block.box(box[0], y0, box[2], box[3], y1, box[5]);
                // x becomes 16 - z and z becomes x, so a leg at x 1 to 3.3, z 1 to 3.3 lands at x
                // 12.7 to 15, z 1 to 3.3.
                case EAST -> Block.box(16.0D - box[5], y0, box[0], 16.0D - box[2], y1, box[3]);
                // Both axes are flipped: x becomes 16 - x and z becomes 16 - z.
                case SOUTH -> Block.box(16.0D - box[3], y0, 16.0D - box[5], 16.0D - box[0], y1, 16.0D - box[2]);
                // x becomes z and z becomes 16 - x.
                case WEST -> Block.box(box[2], y0, 16.0D - box[3], box[5], y1, 16.0D - box[0]);
                // Only the four horizontal directions reach here, since FACING holds horizontal
                // values.
                default -> throw new IllegalArgumentException("Horizontal facing required");
            };
            result = Shapes.or(result, piece);
        }
        // optimize merges the union into fewer boxes.
        return result.optimize();
    }

    private static VoxelShape[] tableShapes() {
        // One-block tables use these boxes at offset 0; none of them rises above 16 pixels.
        double[][] boxes = {
                {0.2, 10.6, 0.2, 15.8, 13.3, 15.8}, {1, 0, 1, 3.3, 10.6, 3.3},
                {12.7, 0, 1, 15, 10.6, 3.3}, {1, 0, 12.7, 3.3, 10.6, 15},
                {12.7, 0, 12.7, 15, 10.6, 15}, {1.5, 3, 7.4, 14.5, 3.8, 8.6},
                {8.5, 13.3, 2.8, 14.8, 14.9, 10.0}
        };
        VoxelShape[] result = new VoxelShape[4];
        for (Direction facing : Direction.Plane.HORIZONTAL)
            result[facing.get2DDataValue()] = shape(boxes, 0, facing);
        return result;
    }

    private static VoxelShape[][] slotShapes() {
        // These boxes reach up to 31.85 pixels, spanning both halves of a tall machine.
        double[][] boxes = {
                {1.00, 0.00, 2.00, 13.70, 4.10, 14.40}, {1.80, 3.80, 2.40, 13.00, 25.60, 13.50},
                {1.35, 13.50, 1.55, 13.40, 15.30, 5.00}, {3.25, 5.75, 0.95, 11.50, 7.30, 3.70},
                {1.35, 24.50, 2.00, 13.35, 29.50, 13.90}, {4.40, 29.50, 3.40, 10.30, 31.85, 5.40},
                {12.70, 17.60, 7.20, 15.40, 24.55, 9.60}
        };
        VoxelShape[][] result = new VoxelShape[2][4];
        // The LOWER half takes the slice from 0 to 16 and the UPPER half the slice from 16 to 32,
        // each shifted into its own block.
        for (DoubleBlockHalf half : DoubleBlockHalf.values())
            for (Direction facing : Direction.Plane.HORIZONTAL)
                result[half.ordinal()][facing.get2DDataValue()] =
                        shape(boxes, half == DoubleBlockHalf.LOWER ? 0.0D : 16.0D, facing);
        return result;
    }

    /**
     * setPlacedBy wraps every failure in this type, and MachineItem.place catches it.
     */
    private static final class PlacementRejected extends RuntimeException {
        PlacementRejected() {}
        PlacementRejected(Throwable cause) { super(cause); }
    }

    /** Alt+üst yerleşimi oyuncu için tek bir eylem gibi ya bütünüyle başarır ya tamamen geri alınır. */
    public static final class MachineItem extends BlockItem {
        public MachineItem(CasinoMachineBlock block, Item.Properties properties) {
            super(block, properties);
        }

        @Override
        public InteractionResult place(BlockPlaceContext context) {
            // The client takes the vanilla path; the rollback below is server-side.
            if (context.getLevel().isClientSide) return super.place(context);
            CasinoMachineBlock block = (CasinoMachineBlock) getBlock();
            Level level = context.getLevel();
            BlockPos base = context.getClickedPos();
            int count = block.isTall() ? 2 : 1;
            // Snapshots the states at base and, for tall machines, base+1 before placing, so a
            // rejected placement can put them back.
            BlockState[] before = new BlockState[count];
            for (int i = 0; i < count; i++) {
                // An unloaded or out-of-height position fails before anything is placed.
                if (!level.hasChunkAt(base.above(i)) || level.isOutsideBuildHeight(base.above(i))) return InteractionResult.FAIL;
                before[i] = level.getBlockState(base.above(i));
            }
            // Computed as in getStateForPlacement, so the rollback touches only blocks this
            // placement could have set.
            Direction facing = context.getHorizontalDirection().getOpposite();
            try {
                return super.place(context);
            } catch (PlacementRejected ex) {
                // Marks the machine as being removed, so the onRemove calls caused by restoring
                // the old states skip partner removal and CasinoService.removed.
                Removal removal = new Removal(level, base);
                Set<Removal> removing = REMOVING.get();
                // added is false if a surrounding teardown already holds the entry; only the
                // holder removes it.
                boolean added = removing.add(removal);
                try {
                    for (int i = 0; i < count; i++) {
                        BlockPos pos = base.above(i);
                        BlockState current = level.getBlockState(pos);
                        // Only positions still holding this block with this facing are restored,
                        // so anything else written there is kept.
                        if (current.is(block) && current.getValue(FACING) == facing)
                            level.setBlock(pos, before[i], Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
                    }
                } finally {
                    if (added) removing.remove(removal);
                    if (removing.isEmpty()) REMOVING.remove();
                }
                // FAIL is returned instead of rethrowing, so the exception ends here.
                return InteractionResult.FAIL;
            }
        }
    }
}
