// Stand-in for Minecraft's GuiGraphics: paints fills, text blocks and textures into a BufferedImage.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GuiGraphics {
    private static final Map<ResourceLocation, Optional<BufferedImage>> TEXTURES = new HashMap<>();
    private final Graphics2D g;
    private final Rectangle screen;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    /** Stand-in only: the text painted where it shows, by screen row, then column. */
    public final Map<Integer, Map<Integer, String>> text = new TreeMap<>();

    public GuiGraphics(BufferedImage image) {
        g = image.createGraphics();
        screen = new Rectangle(image.getWidth(), image.getHeight());
    }

    public PoseStack pose() {
        return pose;
    }

    private Graphics2D posed() {
        Matrix4f m = pose.last().pose();
        g.setTransform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        return g;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        if (color >>> 24 == 0) return;
        posed().setColor(new Color(color, true));
        g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    /** Clips to a rectangle in screen coordinates (not moved by the pose), inside the previous clip. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        Rectangle area = new Rectangle(x0, y0, x1 - x0, y1 - y0);
        scissors.push(scissors.isEmpty() ? area : area.intersection(scissors.peek()));
        g.setTransform(new AffineTransform());
        g.setClip(scissors.peek());
    }

    public void disableScissor() {
        scissors.pop();
        g.setTransform(new AffineTransform());
        g.setClip(scissors.peek());
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return drawString(font, new FormattedCharSequence(text, false), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, new FormattedCharSequence(text.getString(), text.getStyle().isBold()), x, y, color, shadow);
    }

    /** Paints each character as a plain block and records the text if its place is visible. */
    public int drawString(Font font, FormattedCharSequence line, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        Vector3f at = pose.last().pose().transformPosition(x, y + 4, 0, new Vector3f());
        if ((scissors.isEmpty() ? screen : scissors.peek()).contains(at.x, at.y) && !line.text().isBlank()) {
            text.computeIfAbsent(Math.round(at.y - 4), row -> new TreeMap<>())
                    .merge(Math.round(at.x), line.text(), (a, b) -> a + " " + b);
        }
        if (shadow) glyphs(line, x + 1, y + 1, (color & 0xFCFCFC) >> 2 | color & 0xFF000000);
        glyphs(line, x, y, color);
        return x + font.width(line);
    }

    private void glyphs(FormattedCharSequence line, int x, int y, int color) {
        int advance = line.bold() ? 7 : 6;
        for (int i = 0; i < line.text().length(); i++) {
            char c = line.text().charAt(i);
            int top = Character.isLowerCase(c) ? 2 : ".,:;_".indexOf(c) >= 0 ? 5 : 0;
            // Each character is filled here as a solid block, with lowercase letters starting 2 px
            // lower and .,:;_ 5 px lower, instead of being drawn as a glyph from Minecraft's font
            // textures.
            if (c != ' ') fill(x + i * advance, y + top, x + (i + 1) * advance - 1, y + 7, color);
        }
    }

    /** Draws a region of a texture found on the classpath at assets/NS/PATH; a missing one paints nothing. */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        BufferedImage image = TEXTURES.computeIfAbsent(texture, GuiGraphics::load).orElse(null);
        // An absent or unreadable texture draws nothing here, whereas Minecraft draws its
        // missing-texture pattern. The miss is cached, so a file added later is not picked up.
        if (image == null) return;
        float sx = (float) image.getWidth() / textureWidth, sy = (float) image.getHeight() / textureHeight;
        posed().drawImage(image, x, y, x + width, y + height, Math.round(u * sx), Math.round(v * sy),
                Math.round((u + width) * sx), Math.round((v + height) * sy), null);
    }

    private static Optional<BufferedImage> load(ResourceLocation texture) {
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        try (InputStream in = GuiGraphics.class.getClassLoader().getResourceAsStream(path)) {
            return Optional.ofNullable(in == null ? null : ImageIO.read(in));
        } catch (Exception unreadable) {
            return Optional.empty();
        }
    }
}
