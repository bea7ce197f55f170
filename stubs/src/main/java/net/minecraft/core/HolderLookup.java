// Stand-in for Minecraft's HolderLookup (registry lookups handed to (de)serializers).
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
