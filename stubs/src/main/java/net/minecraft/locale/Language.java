// Stand-in for Minecraft's Language: English strings from assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class Language {
    private static final Map<String, Map<String, String>> BY_NAMESPACE = new HashMap<>();

    public static synchronized String get(String key) {
        // Only the lang files of namespaces that appear as a segment of the key are searched,
        // whereas Minecraft merges every namespace's file. Any other key comes back unchanged.
        for (String namespace : key.split("\\.")) {
            if (!namespace.matches("[a-z0-9_.-]+")) continue;
            String value = BY_NAMESPACE.computeIfAbsent(namespace, Language::load).get(key);
            if (value != null) return value;
        }
        return key;
    }

    private static Map<String, String> load(String namespace) {
        Map<String, String> strings = new HashMap<>();
        try {
            Enumeration<URL> files = Language.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        strings.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (Exception unreadable) {
            System.err.println("Could not read language file of " + namespace + ": " + unreadable);
        }
        return strings;
    }
}
