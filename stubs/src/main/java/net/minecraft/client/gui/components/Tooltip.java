// Stand-in for Minecraft's Tooltip (the text shown over a hovered widget; the stand-in does not show it).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    public static Tooltip create(Component message) {
        return new Tooltip();
    }
}
