// Stand-in for Minecraft's chat Component.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    /** The English text of this component and its siblings. */
    String getString();

    Style getStyle();

    MutableComponent copy();
}
