// Stand-in for Minecraft's ServerLevel: the overworld, its players, the client copies it keeps in sync,
// and its blocks saved to <world>/blocks.dat (a stone floor at y=0, x,z -16..16 in a new world).
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.LevelResource;
import standin.Host;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<Level> clientCopies = new ArrayList<>();

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    /**
     * Returns a copy, unlike Minecraft's ServerLevel, whose players() is the live list.
     */
    @Override public List<ServerPlayer> players() { return List.copyOf(players); }
    /**
     * Only the world border is checked here; Minecraft's ServerLevel also refuses positions under
     * spawn protection.
     */
    @Override public boolean mayInteract(Player player, BlockPos pos) { return getWorldBorder().isWithinBounds(pos); }

    public void addPlayer(ServerPlayer player) { players.add(player); }
    public void removePlayer(ServerPlayer player) { players.remove(player); }

    /** Starts keeping a client's Level in sync: every block and block entity is sent now (like chunk loading). */
    public void addClientCopy(Level copy) {
        clientCopies.add(copy);
        copy.setGameTime(getGameTime());
        for (BlockPos pos : List.copyOf(states.keySet())) {
            copy.setBlock(pos, getBlockState(pos), Block.UPDATE_ALL);
            sendBlockEntity(pos, copy);
        }
    }

    public void removeClientCopy(Level copy) { clientCopies.remove(copy); }

    /**
     * Only game time advances here; Minecraft's ServerLevel also ticks entities, scheduled block
     * ticks, weather and day time.
     */
    public void tick() {
        setGameTime(getGameTime() + 1);
        for (Level copy : clientCopies) copy.setGameTime(getGameTime());
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!super.setBlock(pos, state, flags)) return false;
        // Client copies are written at once inside this call, where Minecraft collects block
        // changes and sends them to clients as packets during the tick.
        for (Level copy : List.copyOf(clientCopies)) {
            copy.setBlock(pos, getBlockState(pos), flags);
            sendBlockEntity(pos, copy);
        }
        return true;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Only block entity data is refreshed here; no block update reaches the client copies,
        // unlike Minecraft.
        for (Level copy : List.copyOf(clientCopies)) sendBlockEntity(pos, copy);
    }

    private void sendBlockEntity(BlockPos pos, Level copy) {
        BlockEntity blockEntity = getBlockEntity(pos);
        ClientboundBlockEntityDataPacket packet = blockEntity == null ? null : blockEntity.getUpdatePacket();
        if (packet != null && copy.getBlockEntity(pos) != null) copy.getBlockEntity(pos).loadWithComponents(packet.getTag(), registryAccess());
    }

    /**
     * Blocks are kept in one blocks.dat file rather than in Minecraft's region files.
     */
    private Path file() { return server.getWorldPath(LevelResource.ROOT).resolve("blocks.dat"); }

    public void save() {
        ListTag blocks = new ListTag(), entities = new ListTag();
        for (Map.Entry<BlockPos, BlockState> entry : states.entrySet()) {
            CompoundTag block = new CompoundTag();
            block.putIntArray("Pos", new int[]{entry.getKey().getX(), entry.getKey().getY(), entry.getKey().getZ()});
            block.putString("Block", BuiltInRegistries.BLOCK.getKey(entry.getValue().getBlock()).toString());
            CompoundTag properties = new CompoundTag();
            entry.getValue().getValues().forEach((property, value) -> properties.putString(property.getName(), name(property, value)));
            block.put("Properties", properties);
            blocks.add(block);
        }
        for (Map.Entry<BlockPos, BlockEntity> entry : blockEntities.entrySet()) {
            CompoundTag entity = new CompoundTag();
            entity.putIntArray("Pos", new int[]{entry.getKey().getX(), entry.getKey().getY(), entry.getKey().getZ()});
            entity.put("Data", entry.getValue().saveWithoutMetadata(registryAccess()));
            entities.add(entity);
        }
        CompoundTag root = new CompoundTag();
        root.put("Blocks", blocks);
        root.put("BlockEntities", entities);
        try {
            NbtIo.writeCompressed(root, file());
        } catch (IOException failure) {
            throw new UncheckedIOException("Failed to save the level", failure);
        }
    }

    public void load() throws IOException {
        if (!Files.isRegularFile(file())) {
            for (int x = -16; x <= 16; x++) for (int z = -16; z <= 16; z++) setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            return;
        }
        CompoundTag root = NbtIo.readCompressed(file(), NbtAccounter.unlimitedHeap());
        Objects.requireNonNull(Blocks.AIR, "vanilla blocks register when Blocks loads");
        ListTag blocks = root.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            Block type = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(block.getString("Block")));
            if (type == null) {
                Host.out.println("[world] unknown block " + block.getString("Block") + " skipped");
                continue;
            }
            BlockState state = type.defaultBlockState();
            CompoundTag properties = block.getCompound("Properties");
            for (String key : properties.getAllKeys()) {
                Property<?> property = type.getStateDefinition().getProperty(key);
                if (property != null) state = with(state, property, properties.getString(key));
            }
            setBlock(pos(block), state, Block.UPDATE_ALL);
        }
        ListTag entities = root.getList("BlockEntities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            BlockEntity blockEntity = getBlockEntity(pos(entities.getCompound(i)));
            if (blockEntity != null) blockEntity.loadWithComponents(entities.getCompound(i).getCompound("Data"), registryAccess());
        }
    }

    private static BlockPos pos(CompoundTag tag) {
        int[] pos = tag.getIntArray("Pos");
        return new BlockPos(pos[0], pos[1], pos[2]);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) { return property.getName((T) value); }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}
