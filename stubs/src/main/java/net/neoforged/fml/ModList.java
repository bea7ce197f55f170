// Stand-in for FML's ModList (which mods the host loaded).
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> ids = new LinkedHashSet<>(Set.of("minecraft", "neoforge"));

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return ids.contains(modId); }

    /** The host sets the loaded mod ids when it starts a server. */
    public void setLoaded(Set<String> modIds) {
        ids.clear();
        ids.addAll(modIds);
    }
}
