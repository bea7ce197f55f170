/*
 * Keeps two client toggles, sound and motion, in a properties file in the config directory. get()
 * creates the single instance on its first call and reads the file once. Both toggles start true,
 * and only an exact "sound=false" or "motion=false" line turns one off. save() rewrites the whole
 * file from the current fields. Any I/O error is ignored, which leaves the defaults or the old
 * file in place.
 */
package pt.lanvilia.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class CasinoPreferences {
    private static CasinoPreferences instance;
    public boolean sound = true;
    public boolean motion = true;

    private CasinoPreferences() {
    }

    public static CasinoPreferences get() {
        if (instance == null) {
            instance = new CasinoPreferences();
            try {
                Path path = FMLPaths.CONFIGDIR.get().resolve("lanvilia-client.properties");
                // A missing file, or one over 1024 bytes, is skipped and the defaults stay.
                if (Files.isRegularFile(path) && Files.size(path) <= 1024) {
                    String text = Files.readString(path, StandardCharsets.UTF_8);
                    // Splits on any line break, and strip() lets padded lines still match.
                    for (String line : text.split("\\R")) {
                        if (line.strip().equals("sound=false")) {
                            instance.sound = false;
                        }
                        if (line.strip().equals("motion=false")) {
                            instance.motion = false;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return instance;
    }

    public void save() {
        try {
            Path path = FMLPaths.CONFIGDIR.get().resolve("lanvilia-client.properties");
            // Creates the config directory first, since the write fails if the parent is missing.
            Files.createDirectories(path.getParent());
            Files.writeString(path, "sound=" + sound + "\nmotion=" + motion + "\n",
                    StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }
}
