// Host runner's engine (no real counterpart): loads the mods once per JVM, starts and stops servers on a
// world folder, lets players join with their own client, ticks, and runs the console's command lines.
package standin;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import pt.cronicasrp.ModAttachments;
import pt.cronicasrp.domain.CharacterProfile;
import pt.crownledger.api.CrownCasinoApi;
import standin.client.ClientConsole;

public final class Host {
    public static PrintStream out = System.out;
    private static final Map<UUID, Minecraft> CLIENTS = new HashMap<>();
    private static final Set<String> MOD_IDS = new LinkedHashSet<>();
    private static IEventBus modBus;
    private final Path world;
    private final String owner;
    private MinecraftServer server;

    private Host(Path world, String owner) {
        this.world = world;
        this.owner = owner;
    }

    /** Options: --world DIR, --config DIR, --without MODID (repeatable), --tax-rate BP, --owner NAME. */
    public static Host start(String... options) throws IOException {
        // The event bus logs through log4j-api; without log4j-core it uses the plain console logger.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Path world = Path.of("run/world"), config = Path.of("run/config");
        Set<String> without = new LinkedHashSet<>();
        String owner = null;
        int rate = 500;
        for (int i = 0; i + 1 < options.length; i += 2) {
            switch (options[i]) {
                case "--world" -> world = Path.of(options[i + 1]);
                case "--config" -> config = Path.of(options[i + 1]);
                case "--without" -> without.add(options[i + 1]);
                case "--tax-rate" -> rate = Integer.parseInt(options[i + 1]);
                case "--owner" -> owner = options[i + 1];
                default -> throw new IllegalArgumentException("Unknown option " + options[i]);
            }
        }
        if (options.length % 2 != 0) throw new IllegalArgumentException("Missing value for " + options[options.length - 1]);
        FMLPaths.CONFIGDIR.set(config);
        CrownCasinoApi.setRate(rate);
        loadMods();
        Set<String> loaded = new LinkedHashSet<>(List.of("minecraft", "neoforge", "cronicasrp", "kingdomtreasury"));
        loaded.addAll(MOD_IDS);
        loaded.removeAll(without);
        ModList.get().setLoaded(loaded);
        Host host = new Host(world, owner);
        host.startServer();
        return host;
    }

    private void startServer() throws IOException {
        if (server != null) throw new IllegalStateException("The server is already running");
        server = new MinecraftServer(world, owner);
        out.println("server started on " + world + (owner != null ? " (owner " + owner + ")" : ""));
    }

    /** Stops the server: players leave (saved), the level and level.dat are saved, ServerStoppedEvent fires. */
    public void stop() {
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) dropClient(player);
        server.stopServer();
        server = null;
        out.println("server stopped");
    }

    // ---- mod loading (once per JVM) ----

    private static synchronized void loadMods() throws IOException {
        if (modBus != null) return;
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModAttachments.register(modBus);
        List<Class<?>> mods = new ArrayList<>(), subscribers = new ArrayList<>();
        ClassLoader loader = Host.class.getClassLoader();
        for (Path root : modRoots(loader)) {
            for (String name : classNames(root)) {
                try {
                    Class<?> type = Class.forName(name, false, loader);
                    if (type.isAnnotationPresent(Mod.class)) mods.add(type);
                    if (type.isAnnotationPresent(EventBusSubscriber.class)) subscribers.add(type);
                } catch (ClassNotFoundException | LinkageError unloadable) {
                    out.println("[loader] skipped " + name + ": " + unloadable);
                }
            }
        }
        for (Class<?> type : mods) {
            MOD_IDS.add(type.getAnnotation(Mod.class).value());
            try {
                // Only a constructor taking exactly one IEventBus is tried, so a mod class without
                // one stops loading with an IllegalStateException; FML also accepts constructors
                // that take a ModContainer or Dist.
                type.getDeclaredConstructor(IEventBus.class).newInstance(modBus);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Failed to construct mod " + type.getName(), failure);
            }
        }
        for (Class<?> type : subscribers) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (!Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) continue;
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
        }
        // RegisterEvent fires only for these five registries, in this order; NeoForge fires it for
        // every registry, so listeners waiting on any other key never run here.
        for (var key : List.of(Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.CREATIVE_MODE_TAB,
                NeoForgeRegistries.Keys.ATTACHMENT_TYPES)) {
            modBus.post(new RegisterEvent(key));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        out.println("loaded mods " + MOD_IDS);
    }

    /** Class folders holding META-INF/neoforge.mods.toml. */
    private static List<Path> modRoots(ClassLoader loader) throws IOException {
        List<Path> roots = new ArrayList<>();
        Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            try {
                roots.add(Path.of(tomls.nextElement().toURI()).getParent().getParent());
            } catch (URISyntaxException unusable) {
                throw new IOException(unusable);
            }
        }
        return roots;
    }

    private static List<String> classNames(Path root) throws IOException {
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(file -> file.toString().endsWith(".class")).forEach(file -> names.add(className(root.relativize(file).toString())));
        }
        names.removeIf(name -> name.endsWith("module-info") || name.endsWith("package-info"));
        return names;
    }

    private static String className(String file) {
        return file.substring(0, file.length() - ".class".length()).replace('/', '.').replace('\\', '.');
    }

    // ---- players and clients ----

    /** A player joins with a new client of its own, standing at (0.5, 1, 0.5) unless its saved data says otherwise. */
    public ServerPlayer join(String name) {
        if (player(name) != null) throw new IllegalStateException(name + " is already online");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        // Every joiner is put here before placeNewPlayer; in Minecraft a new player starts at the
        // world spawn instead.
        player.setPos(0.5, 1, 0.5);
        Level copy = new Level(true);
        CLIENTS.put(id, new Minecraft(player, copy));
        server.overworld().addClientCopy(copy);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    public ServerPlayer player(String name) {
        return server == null ? null : server.getPlayerList().getPlayerByName(name);
    }

    public Minecraft client(String name) {
        ServerPlayer player = player(name);
        return player == null ? null : CLIENTS.get(player.getUUID());
    }

    /** The client of a player who is online, else null. */
    public static Minecraft clientOf(Player player) { return CLIENTS.get(player.getUUID()); }

    private void dropClient(ServerPlayer player) {
        Minecraft client = CLIENTS.remove(player.getUUID());
        if (client != null) server.overworld().removeClientCopy(client.level);
    }

    private void leave(String name) {
        ServerPlayer player = need(name);
        dropClient(player);
        server.getPlayerList().remove(player);
    }

    public void tick(int count) {
        for (int i = 0; i < count && server != null; i++) {
            server.tickServer();
            for (Minecraft client : List.copyOf(CLIENTS.values())) client.tick();
        }
    }

    // ---- console ----

    /** Runs one console line; prints what happened through Host.out. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) return;
        try {
            if (server == null && !List.of("start", "wait").contains(words[0])) {
                out.println("the server is stopped; type start");
                return;
            }
            command(line.trim(), words);
        } catch (RuntimeException | IOException failure) {
            out.println("error: " + failure);
        }
    }

    private void command(String line, String[] w) throws IOException {
        switch (w[0]) {
            case "join" -> out.println(join(w[1]).getGameProfile().getName() + " joined the game");
            case "leave" -> { leave(w[1]); out.println(w[1] + " left the game"); }
            case "op" -> { server.getPlayerList().op(need(w[1]).getGameProfile()); out.println("made " + w[1] + " a server operator"); }
            case "deop" -> { server.getPlayerList().deop(need(w[1]).getGameProfile()); out.println(w[1] + " is no longer a server operator"); }
            case "gamemode" -> { need(w[1]).setGameMode(GameType.valueOf(w[2].toUpperCase())); out.println(w[1] + " is now in " + w[2] + " mode"); }
            case "wallet" -> wallet(need(w[1]), w[2]);
            case "respawn" -> respawn(need(w[1]));
            case "tp" -> { need(w[1]).setPos(number(w[2]), number(w[3]), number(w[4])); out.println("teleported " + w[1] + " to " + w[2] + " " + w[3] + " " + w[4]); }
            case "inv" -> inventory(need(w[1]));
            case "place" -> place(need(w[1]), w[2], pos(w, 3));
            case "use" -> use(need(w[1]), pos(w, 2));
            case "break" -> breakBlock(need(w[1]), pos(w, 2));
            case "block" -> { BlockPos pos = pos(w, 1); out.println(pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": " + server.overworld().getBlockState(pos)); }
            case "explode" -> explode(pos(w, 1), Double.parseDouble(w[4]));
            case "tick" -> { tick(Integer.parseInt(w[1])); out.println("ticked " + w[1]); }
            case "wait" -> { waitSeconds(Double.parseDouble(w[1])); out.println("waited " + w[1] + " s"); }
            case "treasury" -> out.println("treasury: " + BigDecimal.valueOf(CrownCasinoApi.total(), 2).toPlainString() + " from " + CrownCasinoApi.receipts() + " receipt(s)");
            case "stop" -> stop();
            case "start" -> startServer();
            default -> {
                if (w.length > 1 && w[1].startsWith("/")) {
                    ServerPlayer player = need(w[0]);
                    server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.substring(w[0].length()).trim());
                } else if (w.length < 2 || client(w[1]) == null || !ClientConsole.run(client(w[1]), w[0], Arrays.copyOfRange(w, 2, w.length), out)) {
                    out.println("unknown command: " + line);
                }
            }
        }
    }

    private ServerPlayer need(String name) {
        ServerPlayer player = player(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static double number(String text) { return Double.parseDouble(text); }

    private static BlockPos pos(String[] w, int from) {
        return BlockPos.containing(number(w[from]), number(w[from + 1]), number(w[from + 2]));
    }

    private void waitSeconds(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        // Sleeps a fixed 50 ms after each tick, so slow ticks push the rate below 20 per second;
        // the game's own loop schedules ticks against a 50 ms clock instead.
        while (System.nanoTime() < end) {
            tick(1);
            try {
                Thread.sleep(50);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Creates or sets the player's Crônicas RP profile with the given balance (e.g. 500.00). */
    private void wallet(ServerPlayer player, String amount) {
        long cents = new BigDecimal(amount).movePointRight(2).longValueExact();
        CharacterProfile profile = player.getData(ModAttachments.PROFILE.get());
        player.setData(ModAttachments.PROFILE.get(), profile.created() ? profile.withBalance(cents)
                : new CharacterProfile(true, player.getGameProfile().getName(), cents));
        out.println(player.getGameProfile().getName() + "'s wallet: " + BigDecimal.valueOf(cents, 2).toPlainString());
    }

    private void respawn(ServerPlayer player) {
        ServerPlayer next = server.getPlayerList().respawn(player);
        Minecraft client = CLIENTS.get(next.getUUID());
        if (client != null) client.player = next;
        out.println(next.getGameProfile().getName() + " respawned");
    }

    private void inventory(ServerPlayer player) {
        List<String> items = new ArrayList<>();
        for (ItemStack stack : player.getInventory().items) if (!stack.isEmpty()) items.add(stack.toString());
        out.println(player.getGameProfile().getName() + " has " + (items.isEmpty() ? "nothing" : String.join(", ", items)));
    }

    /** Turns the player to look at the centre of the block. */
    private static void face(ServerPlayer player, BlockPos pos) {
        double dx = pos.getX() + 0.5 - player.getX(), dz = pos.getZ() + 0.5 - player.getZ();
        player.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
    }

    private Item item(String id) {
        ResourceLocation exact = ResourceLocation.parse(id);
        if (BuiltInRegistries.ITEM.get(exact) != null) return BuiltInRegistries.ITEM.get(exact);
        for (ResourceLocation key : BuiltInRegistries.ITEM.keySet()) if (key.getPath().equals(id)) return BuiltInRegistries.ITEM.get(key);
        throw new IllegalArgumentException("unknown item " + id);
    }

    /** Uses ITEM from the player's inventory on the top face of the block below pos, facing pos. */
    private void place(ServerPlayer player, String id, BlockPos pos) {
        Item item = item(id);
        ItemStack stack = player.getInventory().items.stream().filter(s -> s.is(item)).findFirst().orElse(null);
        if (stack == null) {
            out.println(player.getGameProfile().getName() + " has no " + id);
            return;
        }
        if (!(item instanceof BlockItem blockItem)) throw new IllegalArgumentException(id + " is not a block item");
        face(player, pos);
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5), Direction.UP, pos.below(), false);
        InteractionResult result = blockItem.place(new BlockPlaceContext(player, stack, hit));
        boolean tall = server.overworld().getBlockState(pos.above()).is(blockItem.getBlock());
        out.println("place " + result + ": " + describe(pos) + (tall ? "; " + describe(pos.above()) : ""));
    }

    private String describe(BlockPos pos) { return pos.getX() + " " + pos.getY() + " " + pos.getZ() + " = " + server.overworld().getBlockState(pos); }

    /** Right-click on the block with an empty hand. */
    private void use(ServerPlayer player, BlockPos pos) {
        face(player, pos);
        ServerLevel level = server.overworld();
        InteractionResult result = level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        out.println("use " + result + ": " + describe(pos));
    }

    /** BreakEvent (cancellable), then playerWillDestroy, removal, and the drop into the inventory in survival. */
    private void breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = server.overworld();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            out.println("break: nothing at " + describe(pos));
            return;
        }
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(pos, state, player)).isCanceled()) {
            out.println("break refused: " + describe(pos));
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        state = state.getBlock().playerWillDestroy(level, pos, state, player);
        boolean removed = level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        if (removed && !player.isCreative()) Block.dropResources(state, level, pos, blockEntity, player);
        out.println("break " + (removed ? "done" : "failed") + ": " + describe(pos));
    }

    /** Detonate lists every non-air block within the radius; what the listeners leave in the list is removed. */
    private void explode(BlockPos centre, double radius) {
        ServerLevel level = server.overworld();
        List<BlockPos> affected = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        // Every non-air block inside the sphere is listed, whatever its blast resistance, and no
        // entity is hurt; Minecraft's explosions trace rays that resistant blocks absorb.
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            BlockPos pos = centre.offset(x, y, z);
            if (x * x + y * y + z * z <= radius * radius && !level.getBlockState(pos).isAir()) affected.add(pos);
        }
        int found = affected.size();
        ExplosionEvent.Detonate event = NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, affected));
        for (BlockPos pos : event.getAffectedBlocks()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        out.println("explosion destroyed " + event.getAffectedBlocks().size() + " of " + found + " blocks");
    }
}
