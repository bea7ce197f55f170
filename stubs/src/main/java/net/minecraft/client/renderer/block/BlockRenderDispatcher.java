// Stand-in for Minecraft's BlockRenderDispatcher: a block is drawn as one quad across its unit cube, typed by the block.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public class BlockRenderDispatcher {
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Matrix4f m = pose.last().pose();
        VertexConsumer v = buffers.getBuffer(RenderType.of("block " + BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        v.addVertex(m, 0, 0, 0).addVertex(m, 1, 0, 0).addVertex(m, 1, 1, 1).addVertex(m, 0, 1, 1);
    }
}
