// Stand-in for Minecraft's NarrationElementOutput (the stand-in host has no narrator, so nothing is added).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
