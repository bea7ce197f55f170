// Stand-in for Minecraft's RegistryFriendlyByteBuf (a FriendlyByteBuf with registry access).
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /** Registry access is unused by the stand-in's codecs. */
    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
    }
}
