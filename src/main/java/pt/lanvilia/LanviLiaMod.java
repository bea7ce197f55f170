/*
 * Sets up a NeoForge casino mod: it registers the machine blocks, a creative tab of twelve machine
 * items, the network payload hook and a /casino command. The constructor wires registries and
 * network setup onto the mod bus and gameplay listeners onto the global NeoForge bus. Player login
 * and logout, every server tick and server shutdown are forwarded to CasinoService, which also
 * decides whether a player may break a machine. A pending receipt stored under WalletJournal's key
 * in player persistent data is carried across player clones.
 */
package pt.lanvilia;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import pt.lanvilia.block.BlockRegistry;
import pt.lanvilia.block.CasinoMachineBlock;
import pt.lanvilia.network.CasinoNetwork;
import pt.lanvilia.service.CasinoService;
import pt.lanvilia.service.WalletJournal;

@Mod(LanviLiaMod.ID)
public final class LanviLiaMod {
    public static final String ID = "lanvilia";
    /**
     * Entries are added in the static block below, before the constructor attaches this register
     * to the mod bus, so the tab exists by the time registration fires.
     */
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);
    static {
        TABS.register("realm_casino", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.lanvilia"))
                .icon(() -> new ItemStack(BlockRegistry.SLOT_MACHINE_ITEM.get()))
                .displayItems((parameters, output) -> {
                    // The tab shows items in this order. The /casino blocks list below repeats the
                    // same twelve items, so a new machine has to be added in both places.
                    output.accept(BlockRegistry.SLOT_MACHINE_ITEM.get());
                    output.accept(BlockRegistry.ROULETTE_TABLE_ITEM.get());
                    output.accept(BlockRegistry.BLACKJACK_TABLE_ITEM.get());
                    output.accept(BlockRegistry.PLINKO_BOARD_ITEM.get());
                    output.accept(BlockRegistry.FORTUNE_WHEEL_ITEM.get());
                    output.accept(BlockRegistry.CHICKEN_ROAD_TABLE_ITEM.get());
                    output.accept(BlockRegistry.FIVE_SLOT_MACHINE_ITEM.get());
                    output.accept(BlockRegistry.HORSE_RACE_TABLE_ITEM.get());
                    output.accept(BlockRegistry.POKER_TABLE_ITEM.get());
                    output.accept(BlockRegistry.MULTIPLAYER_BLACKJACK_ITEM.get());
                    output.accept(BlockRegistry.DICE_TABLE_ITEM.get());
                    output.accept(BlockRegistry.COIN_TABLE_ITEM.get());
                }).build());
    }

    public LanviLiaMod(IEventBus bus) {
        BlockRegistry.register(bus);
        TABS.register(bus);
        // Network setup listens on the mod bus, while every listener after it goes on the
        // game-wide NeoForge bus.
        bus.addListener(CasinoNetwork::register);
        NeoForge.EVENT_BUS.addListener(LanviLiaMod::commands);
        NeoForge.EVENT_BUS.addListener(LanviLiaMod::login);
        NeoForge.EVENT_BUS.addListener(LanviLiaMod::logout);
        NeoForge.EVENT_BUS.addListener(LanviLiaMod::clonePlayer);
        NeoForge.EVENT_BUS.addListener(LanviLiaMod::stopped);
        NeoForge.EVENT_BUS.addListener(LanviLiaMod::tick);
        NeoForge.EVENT_BUS.addListener(LanviLiaMod::breakBlock);
        NeoForge.EVENT_BUS.addListener(LanviLiaMod::explosion);
    }

    private static void commands(final RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("casino").executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.translatable("gui.lanvilia.command_help"), false);
            return 1;
        }).then(Commands.literal("blocks").requires(source -> source.hasPermission(2)).executes(ctx -> {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            for (CasinoMachineBlock.MachineItem item : List.of(
                    BlockRegistry.SLOT_MACHINE_ITEM.get(), BlockRegistry.ROULETTE_TABLE_ITEM.get(),
                    BlockRegistry.BLACKJACK_TABLE_ITEM.get(), BlockRegistry.PLINKO_BOARD_ITEM.get(),
                    BlockRegistry.FORTUNE_WHEEL_ITEM.get(), BlockRegistry.CHICKEN_ROAD_TABLE_ITEM.get(),
                    BlockRegistry.FIVE_SLOT_MACHINE_ITEM.get(), BlockRegistry.HORSE_RACE_TABLE_ITEM.get(),
                    BlockRegistry.POKER_TABLE_ITEM.get(), BlockRegistry.MULTIPLAYER_BLACKJACK_ITEM.get(),
                    BlockRegistry.DICE_TABLE_ITEM.get(), BlockRegistry.COIN_TABLE_ITEM.get())) {
                ItemStack stack = new ItemStack(item);
                // Inventory.add returns false when the stack does not fully fit, and whatever is
                // left of the stack is then dropped at the player.
                if (!player.getInventory().add(stack)) {
                    player.drop(stack, false);
                }
            }
            return 1;
        })));
    }

    private static void login(final PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handed to CasinoService, so the service never sees client
        // player entities.
        if (event.getEntity() instanceof ServerPlayer player) CasinoService.login(player);
    }

    private static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) CasinoService.logout(player);
    }

    // Carries a pending casino receipt over to the respawned player.
    private static void clonePlayer(final PlayerEvent.Clone event) {
        // getOriginal is the player before the death or dimension change. Copying the tag gives
        // the new player its own instance instead of sharing the old entity's data.
        Tag receipt = event.getOriginal().getPersistentData().get(WalletJournal.RECEIPT_KEY);
        if (receipt != null) {
            event.getEntity().getPersistentData().put(WalletJournal.RECEIPT_KEY, receipt.copy());
        }
    }

    private static void stopped(final ServerStoppedEvent event) {
        CasinoService.stop(event.getServer());
    }

    /**
     * Post fires once per server tick, after the world has been updated, and drives
     * CasinoService's timed work.
     */
    private static void tick(final ServerTickEvent.Post event) {
        CasinoService.tick(event.getServer());
    }

    private static void breakBlock(final BlockEvent.BreakEvent event) {
        // All three conditions must hold to cancel. Breaks with no server player and non-casino
        // blocks are never checked. master maps the broken position to the position CasinoService
        // judges, and canceling leaves the block in place.
        if (event.getPlayer() instanceof ServerPlayer player
                && event.getState().getBlock() instanceof CasinoMachineBlock
                && !CasinoService.canBreak(player, CasinoMachineBlock.master(player.level(), event.getPos()))) {
            event.setCanceled(true);
        }
    }

    // Casino machines are immune to explosions.
    private static void explosion(final ExplosionEvent.Detonate event) {
        // Only the affected-block list is filtered, so the explosion still damages entities and
        // breaks other nearby blocks.
        event.getAffectedBlocks().removeIf(pos -> event.getLevel().getBlockState(pos).getBlock()
                instanceof CasinoMachineBlock);
    }
}
