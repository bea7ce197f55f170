/*
 * Declares the mod's casino blocks and the placeable item for each, using NeoForge deferred
 * registers keyed by LanviLiaMod.ID. Each block is built from the same shared property recipe, and
 * each item wraps its block in CasinoMachineBlock.MachineItem under the same registry name.
 * Nothing is created while the class loads: the suppliers run only when the registry events fire.
 * That is why register must attach both registers, plus CasinoBlockEntities, to the mod event bus
 * before those events happen.
 */
package pt.lanvilia.block;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import pt.lanvilia.LanviLiaMod;
import pt.lanvilia.blockentity.CasinoBlockEntities;

public final class BlockRegistry {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(LanviLiaMod.ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(LanviLiaMod.ID);

    /**
     * Builds a new Properties object on each call, so no two blocks share one mutable builder. The
     * settings are 2.5 hardness, 3,600,000 explosion resistance so explosions cannot break the
     * block, wood sounds, noOcclusion so neighbouring faces still render around a model that is
     * not a full cube, and PushReaction.BLOCK so pistons cannot move it.
     */
    private static BlockBehaviour.Properties properties() {
        return BlockBehaviour.Properties.of()
                .strength(2.5f, 3_600_000.0f)
                .sound(SoundType.WOOD)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK);
    }

    /**
     * Each block supplier runs during block registration, and its name becomes the id
     * "<LanviLiaMod.ID>:slot_machine". Later items look up their blocks by that same name.
     */
    public static final DeferredBlock<SlotMachineBlock> SLOT_MACHINE = BLOCKS.register("slot_machine", () -> new SlotMachineBlock(properties()));
    public static final DeferredBlock<RouletteTableBlock> ROULETTE_TABLE = BLOCKS.register("roulette_table", () -> new RouletteTableBlock(properties()));
    public static final DeferredBlock<BlackjackTableBlock> BLACKJACK_TABLE = BLOCKS.register("blackjack_table", () -> new BlackjackTableBlock(properties()));
    /**
     * The item supplier calls SLOT_MACHINE.get() lazily. This works because item registration runs
     * after block registration. Calling get() on the deferred block before that point would fail.
     * The item's name matches the block's, so the two stay linked.
     */
    public static final DeferredItem<CasinoMachineBlock.MachineItem> SLOT_MACHINE_ITEM = ITEMS.register("slot_machine",
            () -> new CasinoMachineBlock.MachineItem(SLOT_MACHINE.get(), new Item.Properties()));
    public static final DeferredItem<CasinoMachineBlock.MachineItem> ROULETTE_TABLE_ITEM = ITEMS.register("roulette_table",
            () -> new CasinoMachineBlock.MachineItem(ROULETTE_TABLE.get(), new Item.Properties()));
    public static final DeferredItem<CasinoMachineBlock.MachineItem> BLACKJACK_TABLE_ITEM = ITEMS.register("blackjack_table",
            () -> new CasinoMachineBlock.MachineItem(BLACKJACK_TABLE.get(), new Item.Properties()));

    public static final DeferredBlock<PlinkoBoardBlock> PLINKO_BOARD = BLOCKS.register("plinko_board", () -> new PlinkoBoardBlock(properties()));
    public static final DeferredItem<CasinoMachineBlock.MachineItem> PLINKO_BOARD_ITEM = ITEMS.register("plinko_board",
            () -> new CasinoMachineBlock.MachineItem(PLINKO_BOARD.get(), new Item.Properties()));

    public static final DeferredBlock<FortuneWheelBlock> FORTUNE_WHEEL = BLOCKS.register("fortune_wheel", () -> new FortuneWheelBlock(properties()));
    public static final DeferredItem<CasinoMachineBlock.MachineItem> FORTUNE_WHEEL_ITEM = ITEMS.register("fortune_wheel",
            () -> new CasinoMachineBlock.MachineItem(FORTUNE_WHEEL.get(), new Item.Properties()));

    public static final DeferredBlock<ChickenRoadTableBlock> CHICKEN_ROAD_TABLE = BLOCKS.register("chicken_road_table", () -> new ChickenRoadTableBlock(properties()));
    public static final DeferredItem<CasinoMachineBlock.MachineItem> CHICKEN_ROAD_TABLE_ITEM = ITEMS.register("chicken_road_table",
            () -> new CasinoMachineBlock.MachineItem(CHICKEN_ROAD_TABLE.get(), new Item.Properties()));

    public static final DeferredBlock<FiveSlotMachineBlock> FIVE_SLOT_MACHINE = BLOCKS.register("five_slot_machine", () -> new FiveSlotMachineBlock(properties()));
    public static final DeferredItem<CasinoMachineBlock.MachineItem> FIVE_SLOT_MACHINE_ITEM = ITEMS.register("five_slot_machine",
            () -> new CasinoMachineBlock.MachineItem(FIVE_SLOT_MACHINE.get(), new Item.Properties()));

    public static final DeferredBlock<HorseRaceTableBlock> HORSE_RACE_TABLE = BLOCKS.register("horse_race_table", () -> new HorseRaceTableBlock(properties()));
    public static final DeferredItem<CasinoMachineBlock.MachineItem> HORSE_RACE_TABLE_ITEM = ITEMS.register("horse_race_table",
            () -> new CasinoMachineBlock.MachineItem(HORSE_RACE_TABLE.get(), new Item.Properties()));

    public static final DeferredBlock<PokerTableBlock> POKER_TABLE = BLOCKS.register("poker_table", () -> new PokerTableBlock(properties()));
    public static final DeferredItem<CasinoMachineBlock.MachineItem> POKER_TABLE_ITEM = ITEMS.register("poker_table",
            () -> new CasinoMachineBlock.MachineItem(POKER_TABLE.get(), new Item.Properties()));

    /**
     * The registry name "multiplayer_blackjack_table" differs from the field name. The item below
     * must repeat that exact string for the block and item ids to match.
     */
    public static final DeferredBlock<MultiplayerBlackjackBlock> MULTIPLAYER_BLACKJACK = BLOCKS.register("multiplayer_blackjack_table", () -> new MultiplayerBlackjackBlock(properties()));
    public static final DeferredItem<CasinoMachineBlock.MachineItem> MULTIPLAYER_BLACKJACK_ITEM = ITEMS.register(
            "multiplayer_blackjack_table", () -> new CasinoMachineBlock.MachineItem(MULTIPLAYER_BLACKJACK.get(), new Item.Properties()));

    public static final DeferredBlock<DiceTableBlock> DICE_TABLE = BLOCKS.register("dice_table", () -> new DiceTableBlock(properties()));
    public static final DeferredItem<CasinoMachineBlock.MachineItem> DICE_TABLE_ITEM = ITEMS.register("dice_table",
            () -> new CasinoMachineBlock.MachineItem(DICE_TABLE.get(), new Item.Properties()));

    public static final DeferredBlock<CoinTableBlock> COIN_TABLE = BLOCKS.register("coin_table", () -> new CoinTableBlock(properties()));
    public static final DeferredItem<CasinoMachineBlock.MachineItem> COIN_TABLE_ITEM = ITEMS.register("coin_table",
            () -> new CasinoMachineBlock.MachineItem(COIN_TABLE.get(), new Item.Properties()));

    /**
     * Static holder only, so it is never instantiated.
     */
    private BlockRegistry() {}

    /**
     * Must be called once with the mod event bus while the mod is being constructed. If it is
     * skipped, none of the deferred blocks, items or block entities are registered, and any get()
     * on them fails.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        CasinoBlockEntities.register(bus);
    }
}
