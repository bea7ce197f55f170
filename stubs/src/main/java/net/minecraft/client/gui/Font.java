// Stand-in for Minecraft's Font: one fixed advance per character (6 px, 7 px bold) so layout is stable.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    public int width(String text) {
        return text.length() * 6;
    }

    public int width(Component text) {
        return width(new FormattedCharSequence(text.getString(), text.getStyle().isBold()));
    }

    public int width(FormattedCharSequence line) {
        return line.text().length() * (line.bold() ? 7 : 6);
    }

    /** Word-wraps the text into lines no wider than width (a longer word is cut). */
    public List<FormattedCharSequence> split(Component text, int width) {
        boolean bold = text.getStyle().isBold();
        int perLine = Math.max(1, width / (bold ? 7 : 6));
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                if (!line.isEmpty() && line.length() + 1 + word.length() > perLine) {
                    lines.add(new FormattedCharSequence(line.toString(), bold));
                    line.setLength(0);
                } else if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
                for (; line.length() > perLine; line.delete(0, perLine)) {
                    lines.add(new FormattedCharSequence(line.substring(0, perLine), bold));
                }
            }
            lines.add(new FormattedCharSequence(line.toString(), bold));
        }
        return lines;
    }

    /** Draws the text as one quad of its box into the buffers, under the type that names the text. */
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        float right = x + width(text);
        VertexConsumer v = buffers.getBuffer(RenderType.of(String.format("text \"%s\" #%08x", text, color)));
        v.addVertex(pose, x, y, 0).addVertex(pose, right, y, 0).addVertex(pose, right, y + 8, 0).addVertex(pose, x, y + 8, 0);
        return (int) right;
    }

    public enum DisplayMode { NORMAL }
}
