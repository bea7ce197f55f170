// Stand-in for Minecraft's RenderType: here only a description of what a buffer draws (texture, block, text).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private final String description;

    private RenderType(String description) {
        this.description = description;
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("texture " + texture);
    }

    /** Stand-in only: the type the stand-in font and block renderer draw with. */
    public static RenderType of(String description) {
        return new RenderType(description);
    }

    @Override
    public String toString() {
        return description;
    }
}
