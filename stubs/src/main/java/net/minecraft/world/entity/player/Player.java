// Stand-in for Minecraft's Player: profile, inventory, game mode and chat shown to the player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import standin.Host;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    protected GameType gameMode = GameType.SURVIVAL;

    protected Player(Level level, GameProfile profile) {
        super(level, profile.getId());
        this.gameProfile = profile;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    /**
     * Decided by game mode alone; Minecraft checks the player's build ability and the target
     * block.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) { return gameMode != GameType.ADVENTURE && !isSpectator(); }

    /** Drops the stack on the ground in front of the player (printed; the stand-in has no item entities). */
    public void drop(ItemStack stack, boolean includeThrower) {
        if (stack.isEmpty()) return;
        Host.out.println("[world] " + gameProfile.getName() + " dropped " + stack);
        stack.setCount(0);
    }

    /** What this player is told: printed as [NAME] text. */
    public void displayClientMessage(Component message, boolean actionBar) {
        // actionBar is ignored, so action-bar text prints like chat.
        Host.out.println("[" + gameProfile.getName() + "] " + message.getString());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("playerGameType", gameMode.ordinal());
        ListTag items = new ListTag();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            CompoundTag item = new CompoundTag();
            item.putByte("Slot", (byte) slot);
            // Only id and count are written, so a stack's components are lost on save and load,
            // unlike Minecraft.
            item.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            item.putInt("count", stack.getCount());
            items.add(item);
        }
        tag.put("Inventory", items);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        gameMode = GameType.values()[Math.floorMod(tag.getInt("playerGameType"), GameType.values().length)];
        ListTag items = tag.getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.getCompound(i);
            Item type = BuiltInRegistries.ITEM.get(ResourceLocation.parse(item.getString("id")));
            int slot = item.getByte("Slot");
            if (type != null && slot >= 0 && slot < inventory.getContainerSize()) inventory.setItem(slot, new ItemStack(type, item.getInt("count")));
        }
    }
}
