// Host-runner console commands that act on a player's client: its open screen and the block-entity renderers.
package standin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Handles client console commands by passing the work to Minecraft.serve and printing the results
 * under the player's name. Every screen command first paints a frame, so the widgets update, then
 * acts on the open screen. The look command renders one block entity into a Recorder and prints
 * each group of four vertices as a quad, with its centre, its size and its uv range.
 */
public final class ClientConsole {
    /** The block-entity renderers registered through EntityRenderersEvent.RegisterRenderers. */
    public static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> RENDERERS = new HashMap<>();

    /** Runs `widgets`, `press LABEL`, `type TEXT`, `scroll DELTA`, `resize W H`, `shot FILE.png` or `look X Y Z` as client; false for other commands. */
    public static boolean run(Minecraft client, String command, String[] args, PrintStream out) {
        if (!List.of("widgets", "press", "type", "scroll", "resize", "shot", "look").contains(command)) return false;
        String name = "[" + client.player.getGameProfile().getName() + "] ";
        Minecraft.serve(client, () -> {
            if (command.equals("look")) look(client, args, out, name);
            else if (client.screen == null) out.println(name + "no screen is open");
            else screen(client.screen, command, String.join(" ", args), out, name);
        });
        return true;
    }

    private static void screen(Screen screen, String command, String arg, PrintStream out, String name) {
        BufferedImage image = new BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_ARGB);
        GuiGraphics frame = render(screen, image);
        switch (command) {
            case "widgets" -> {
                out.println(name + "screen " + screen.getTitle().getString() + " " + screen.width + "x" + screen.height);
                for (AbstractWidget w : screen.children()) {
                    if (!w.visible) continue;
                    out.printf("  %s \"%s\"%s at %d,%d %dx%d%s%s%n", w instanceof EditBox ? "field" : "button",
                            w.getMessage().getString(), w instanceof EditBox box ? " = \"" + box.getValue() + "\"" : "",
                            w.getX(), w.getY(), w.getWidth(), w.getHeight(), w.active ? "" : " (inactive)",
                            w.isFocused() ? " (focused)" : "");
                }
                frame.text.forEach((y, row) -> out.println("  text " + y + ": " + String.join(" | ", row.values())));
            }
            case "press" -> {
                AbstractWidget target = null;
                for (AbstractWidget w : screen.children()) {
                    String label = w.getMessage().getString();
                    if (w.visible && w.active && (label.equalsIgnoreCase(arg) || target == null
                            && label.toLowerCase().startsWith(arg.toLowerCase()))) target = w;
                }
                if (target == null) {
                    out.println(name + "no visible, active widget \"" + arg + "\"");
                } else {
                    out.println(name + "press \"" + target.getMessage().getString() + "\"");
                    screen.mouseClicked(target.getX() + target.getWidth() / 2.0, target.getY() + target.getHeight() / 2.0, 0);
                }
            }
            case "type" -> {
                if (!(screen.getFocused() instanceof EditBox box) || !box.isFocused()) {
                    out.println(name + "no text field has the focus");
                    return;
                }
                screen.keyPressed(65, 0, 2);
                for (char c : arg.toCharArray()) screen.charTyped(c, 0);
                out.println(name + "\"" + box.getMessage().getString() + "\" = \"" + box.getValue() + "\"");
            }
            case "scroll" -> out.println(name + "scroll " + arg + (screen.mouseScrolled(screen.width / 2.0,
                    screen.height / 2.0, 0, Double.parseDouble(arg)) ? "" : " (nothing scrolled)"));
            case "resize" -> {
                String[] size = arg.split(" ");
                screen.resize(Minecraft.getInstance(), Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                out.println(name + "resize " + screen.width + "x" + screen.height);
            }
            default -> {
                try {
                    File file = new File(arg);
                    ImageIO.write(image, "png", file);
                    out.println(name + "shot " + file.getAbsolutePath());
                } catch (IOException failed) {
                    throw new UncheckedIOException(failed);
                }
            }
        }
    }

    /** Paints a frame of the screen, as the game does between inputs (widgets update their state there). */
    private static GuiGraphics render(Screen screen, BufferedImage image) {
        GuiGraphics g = new GuiGraphics(image);
        g.fill(0, 0, screen.width, screen.height, 0xFF4E6B45);
        screen.render(g, -1, -1, 0);
        return g;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void look(Minecraft client, String[] args, PrintStream out, String name) {
        BlockPos pos = new BlockPos(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        BlockEntity entity = client.level.getBlockEntity(pos);
        BlockEntityRendererProvider provider = entity == null ? null : RENDERERS.get(entity.getType());
        if (provider == null) {
            out.println(name + "nothing is rendered at " + String.join(" ", args));
            return;
        }
        Recorder recorder = new Recorder();
        BlockEntityRenderer renderer = provider.create(new BlockEntityRendererProvider.Context());
        renderer.render(entity, 0, new PoseStack(), recorder, 0xF000F0, 0xA0000);
        out.println(name + "look " + String.join(" ", args) + ": " + recorder.vertices.size() / 4 + " quads");
        // Vertices are read four at a time as one quad, and a final group of fewer than four is
        // not printed. Math.min keeps any NaN, so a quad's uv range is left out when any of its
        // vertices never got setUv.
        for (int i = 0; i + 3 < recorder.vertices.size(); i += 4) {
            float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (float[] v : recorder.vertices.subList(i, i + 4)) {
                for (int k = 0; k < 5; k++) {
                    min[k] = Math.min(min[k], v[k]);
                    max[k] = Math.max(max[k], v[k]);
                }
            }
            // Each quad is labelled with the render type of its first vertex only.
            out.printf("  %s at (%.2f, %.2f, %.2f) size (%.2f, %.2f, %.2f)%s%n", recorder.types.get(i),
                    (min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2,
                    max[0] - min[0], max[1] - min[1], max[2] - min[2], Float.isNaN(min[3]) ? ""
                    : String.format(" uv %.3f-%.3f x %.3f-%.3f", min[3], max[3], min[4], max[4]));
        }
    }

    /** A MultiBufferSource that keeps every vertex drawn (position after the pose, uv) and its render type. */
    private static final class Recorder implements MultiBufferSource, VertexConsumer {
        final List<RenderType> types = new ArrayList<>();
        final List<float[]> vertices = new ArrayList<>();
        private RenderType type;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            this.type = type;
            return this;
        }

        @Override
        public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
            Vector3f at = pose.transformPosition(x, y, z, new Vector3f());
            vertices.add(new float[]{at.x, at.y, at.z, Float.NaN, Float.NaN});
            types.add(type);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            vertices.getLast()[3] = u;
            vertices.getLast()[4] = v;
            return this;
        }

        /**
         * Colour, overlay, light and normal are ignored here, so look can report only position, uv
         * and render type.
         */
        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
