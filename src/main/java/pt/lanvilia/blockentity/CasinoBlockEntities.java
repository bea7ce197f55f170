/*
 * Registers a single block entity type, "machine" in the "lanvilia" namespace, and binds all
 * twelve casino blocks listed to it, so each of them carries a CasinoBlockEntity. The type is
 * built inside a supplier, so the blocks are only looked up with get() once the deferred register
 * fires. Until register(bus) attaches TYPES to the mod event bus, MACHINE holds no value.
 */
package pt.lanvilia.blockentity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import pt.lanvilia.block.BlockRegistry;

public final class CasinoBlockEntities {
    private static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "lanvilia");
    /**
     * Passing null to build skips data-fixer support for this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CasinoBlockEntity>> MACHINE =
            TYPES.register("machine", () -> BlockEntityType.Builder.of(CasinoBlockEntity::new,
                    BlockRegistry.SLOT_MACHINE.get(),
                    BlockRegistry.ROULETTE_TABLE.get(),
                    BlockRegistry.BLACKJACK_TABLE.get(),
                    BlockRegistry.PLINKO_BOARD.get(),
                    BlockRegistry.FORTUNE_WHEEL.get(),
                    BlockRegistry.CHICKEN_ROAD_TABLE.get(),
                    BlockRegistry.FIVE_SLOT_MACHINE.get(),
                    BlockRegistry.HORSE_RACE_TABLE.get(),
                    BlockRegistry.POKER_TABLE.get(),
                    BlockRegistry.MULTIPLAYER_BLACKJACK.get(),
                    BlockRegistry.DICE_TABLE.get(),
                    BlockRegistry.COIN_TABLE.get()).build(null));

    private CasinoBlockEntities() {
    }

    /**
     * Call with the mod event bus so the entries in TYPES are created during registration.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }
}
