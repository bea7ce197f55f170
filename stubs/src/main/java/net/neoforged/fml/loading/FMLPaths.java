// Stand-in for FML's FMLPaths (the game's folders; the host sets the config folder).
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("run/config");

    private Path path;

    FMLPaths(String path) { this.path = Path.of(path); }

    public Path get() { return path; }

    public void set(Path path) { this.path = path; }
}
