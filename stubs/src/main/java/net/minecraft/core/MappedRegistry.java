// Stand-in for Minecraft's MappedRegistry (names to values and back).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<ResourceLocation, T> byName = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> names = new LinkedHashMap<>();

    public <V extends T> V register(ResourceLocation name, V value) {
        if (byName.containsKey(name)) throw new IllegalStateException("Duplicate registration " + name);
        byName.put(name, value);
        // A value registered twice just takes the newer name, whereas Minecraft throws on a
        // duplicate value.
        names.put(value, name);
        return value;
    }

    public ResourceLocation getKey(T value) { return names.get(value); }
    public T get(ResourceLocation name) { return byName.get(name); }
    public Set<ResourceLocation> keySet() { return byName.keySet(); }
}
