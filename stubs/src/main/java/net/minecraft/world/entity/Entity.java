// Stand-in for Minecraft's Entity: position, UUID, persistent data and NeoForge data attachments.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class Entity {
    private Level level;
    private UUID uuid;
    private double x, y, z;
    private float yRot;
    private boolean removed;
    private CompoundTag persistentData = new CompoundTag();
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public Level level() { return level; }
    public UUID getUUID() { return uuid; }
    public double getX() { return x; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double distanceToSqr(Vec3 point) { return position().distanceToSqr(point); }
    /**
     * A fixed 0.6 by 1.8 box for every entity, where Minecraft sizes it from the entity type's
     * dimensions.
     */
    public AABB getBoundingBox() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }
    public boolean isAlive() { return !removed; }
    /**
     * Only marks the entity dead; Minecraft also removes it from its level.
     */
    public void discard() { removed = true; }
    public CompoundTag getPersistentData() { return persistentData; }

    public <T> T getData(AttachmentType<T> type) {
        @SuppressWarnings("unchecked") T value = (T) attachments.computeIfAbsent(type, t -> type.createDefault());
        return value;
    }

    public <T> T setData(AttachmentType<T> type, T value) {
        @SuppressWarnings("unchecked") T previous = (T) attachments.put(type, value);
        return previous;
    }

    /** Copies the attachments marked copyOnDeath from the entity this one replaces. */
    public void copyAttachmentsOnDeath(Entity original) {
        original.attachments.forEach((type, value) -> { if (type.copyOnDeath()) attachments.put(type, value); });
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        // Each coordinate is saved as a compound holding v, where Minecraft saves Pos as a list of
        // plain doubles; rotation and motion are not saved here.
        for (double v : new double[]{x, y, z}) {
            CompoundTag axis = new CompoundTag();
            axis.putDouble("v", v);
            pos.add(axis);
        }
        tag.put("Pos", pos);
        tag.putUUID("UUID", uuid);
        tag.put("NeoForgeData", persistentData.copy());
        CompoundTag saved = new CompoundTag();
        attachments.forEach((type, value) -> {
            ResourceLocation id = BuiltInRegistries.registry(NeoForgeRegistries.Keys.ATTACHMENT_TYPES).getKey(type);
            Tag data = id == null ? null : type.write(value);
            if (data != null) saved.put(id.toString(), data);
        });
        if (!saved.isEmpty()) tag.put("neoforge:attachments", saved);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_COMPOUND);
        if (pos.size() == 3) setPos(pos.getCompound(0).getDouble("v"), pos.getCompound(1).getDouble("v"), pos.getCompound(2).getDouble("v"));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        persistentData = tag.getCompound("NeoForgeData").copy();
        CompoundTag saved = tag.getCompound("neoforge:attachments");
        for (String key : saved.getAllKeys()) {
            AttachmentType<?> type = BuiltInRegistries.registry(NeoForgeRegistries.Keys.ATTACHMENT_TYPES).get(ResourceLocation.parse(key));
            if (type != null) attachments.put(type, type.read(saved.get(key)));
        }
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }
}
