// Stand-in for Minecraft's FormattedCharSequence: one laid-out line of text and its boldness.
package net.minecraft.util;

public record FormattedCharSequence(String text, boolean bold) {
}
