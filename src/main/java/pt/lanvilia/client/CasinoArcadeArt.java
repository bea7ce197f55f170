/*
 * Draws the arcade casino scenes with GuiGraphics fill and blit calls: a Plinko board, a fortune
 * wheel and a chicken road-crossing game. Each public entry point takes a panel origin and width
 * plus a 0-to-1 animation progress, and eases the animation toward an end state fixed by server
 * data given as JSON arrays or step counts. Multiplier labels come from thousandths values in the
 * Plinko and FortuneWheel return tables, formatted by multiplier. Shared shapes and colours come
 * from CasinoTheme, and drawing state is held only in the pose stack, which every push is matched
 * by a pop to restore.
 */
package pt.lanvilia.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mojang.math.Axis;

import java.math.BigDecimal;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import pt.lanvilia.domain.FortuneWheel;
import pt.lanvilia.domain.Plinko;

final class CasinoArcadeArt {
    static final ResourceLocation WHEEL =
            ResourceLocation.fromNamespaceAndPath("lanvilia", "textures/block/fortune_face.png");
    private CasinoArcadeArt() {
    }

    /**
     * Scale 3 turns thousandths into units, and toPlainString keeps stripped values out of
     * exponent form: 1500 gives "1.5×" and 10000 gives "10×" rather than "1E+1×".
     */
    static String multiplier(int thousandths) {
        return BigDecimal.valueOf(thousandths, 3).stripTrailingZeros().toPlainString() + "×";
    }

    /**
     * Draws value horizontally centred on cx at the given scale. Scaling happens after the
     * translate, so the half-width offset is in unscaled font units and the centring holds at any
     * scale.
     */
    private static void text(GuiGraphics g, Font font, String value,
            int cx, int y, int color, float scale) {
        g.pose().pushPose();
        g.pose().translate(cx, y, 0);
        g.pose().scale(scale, scale, 1);
        g.drawString(font, value, -font.width(value) / 2, 0, color, false);
        g.pose().popPose();
    }

    static void plinko(GuiGraphics g, Font font, int x, int y, int w,
            JsonArray path, double progress) {
        int cx = x + w / 2, top = y + 42;
        // Pin spacing that fits thirteen pockets plus margin in the width, capped at 24 px.
        double gap = Math.min(24, (w - 35) / 13.0);
        CasinoTheme.plaque(g, (int) (cx - gap * 6.7), top - 9, (int) (gap * 13.4), 190);
        g.fill((int) (cx - gap * 6.6), top - 7, (int) (cx + gap * 6.6), top + 178, 0xFF153D34);
        for (int row = 0; row < 12; row++) {
            for (int pin = 0; pin <= row; pin++) {
                int px = (int) Math.round(cx + (pin - row / 2.0) * gap), py = top + 12 + row * 12;
                CasinoTheme.disk(g, px + 1, py + 1, 2, 0x88000000);
                CasinoTheme.disk(g, px, py, 2, CasinoTheme.GOLD);
                g.fill(px - 1, py - 1, px, py, CasinoTheme.LIGHT);
            }
        }
        // The pocket is the count of right bounces (entries equal to 1), so it runs from 0 to 12;
        // with any path length other than 12 it stays -1 and no pocket is highlighted.
        int pocket = -1;
        if (path.size() == 12) {
            pocket = 0;
            for (JsonElement right : path) {
                pocket += right.getAsInt();
            }
        }
        for (int i = 0; i <= 12; i++) {
            int left = (int) Math.round(cx + (i - 6.5) * gap);
            int right = (int) Math.round(cx + (i - 5.5) * gap);
            boolean selected = progress >= 1 && i == pocket;
            g.fill(left, top + 151, right, top + 177,
                    selected ? 0xFFB58940 : i == 0 || i == 12 ? 0xFF6A2937 : 0xFF254C3D);
            CasinoTheme.border(g, left, top + 151, right - left, 26,
                    selected ? CasinoTheme.LIGHT : 0xFF9E793D);
            // The label is shrunk to fit the pocket width minus 2 px, never above 0.82; Math.max
            // guards against a zero-width string.
            String label = multiplier(Plinko.RETURNS.get(i));
            float scale = (float) Math.min(0.82, (right - left - 2.0) / Math.max(1, font.width(label)));
            text(g, font, label, (left + right) / 2, top + 160,
                    selected ? 0xFF201C14 : CasinoTheme.LIGHT, scale);
        }
        if (path.size() == 12) {
            // Travel runs from 0 to 13: twelve rows of pins plus one final drop into the pocket,
            // each row 12 px lower than the last.
            double travel = progress * 13, px = cx, py = top - 2;
            int done = Math.min(12, (int) travel);
            for (int i = 0; i < done; i++) {
                // Each finished row moves the ball half a gap, so after all twelve its x is cx +
                // (pocket - 6) × gap, the centre of the chosen pocket.
                px += (path.get(i).getAsInt() == 1 ? 0.5 : -0.5) * gap;
            }
            if (done < 12) {
                double f = travel - done;
                px += (path.get(done).getAsInt() == 1 ? 0.5 : -0.5) * gap * f;
                // Inside a row the ball moves linearly, with a sine hop of up to 3 px at mid-row;
                // for example progress 0.5 gives travel 6.5, done 6, f 0.5 and py = top + 73.
                py = top - 2 + travel * 12 - Math.sin(f * Math.PI) * 3;
            } else {
                py = top + 142 + Math.min(1, travel - 12) * 12;
            }
            if (progress >= 1) {
                // Pins the finished ball in the pocket, overriding the drop position.
                py = top + 153;
            }
            CasinoTheme.disk(g, (int) px + 2, (int) py + 3, 4, 0x66000000);
            CasinoTheme.disk(g, (int) px, (int) py, 4, CasinoTheme.GOLD);
            CasinoTheme.disk(g, (int) px, (int) py, 3, 0xFFFFF3CF);
            g.fill((int) px - 1, (int) py - 2, (int) px + 1, (int) py, 0xFFFFFFFF);
        } else {
            CasinoTheme.disk(g, cx, top - 2, 4, CasinoTheme.LIGHT);
            CasinoTheme.diamond(g, cx, top - 13, 3, CasinoTheme.GOLD);
        }
    }

    static void wheel(GuiGraphics g, Font font, int x, int y, int w,
            JsonArray results, double progress) {
        int cx = x + w / 2, cy = y + 124, r = 84;
        // The result sector is read only when there is exactly one result; otherwise sector 0 is
        // used.
        int sector = results.size() == 1 ? results.get(0).getAsInt() : 0;
        CasinoTheme.disk(g, cx + 3, cy + 5, r + 4, 0x66000000);
        CasinoTheme.disk(g, cx, cy, r + 3, 0xFF583A28);
        // The quartic ease adds 8π, four whole turns, so at progress 1 the wheel rests exactly at
        // -sector × 18°, using twenty equal sectors. For example, sector 5 ends at -90°.
        double angle = results.isEmpty() ? 0
                : -sector * Math.PI * 2 / 20
                        + (1 - Math.pow(1 - progress, 4)) * Math.PI * 8;
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        g.pose().mulPose(Axis.ZP.rotation((float) angle));
        // The 128 px texture is scaled by r/64 so its diameter equals 2r.
        g.pose().scale(r / 64.0f, r / 64.0f, 1);
        g.blit(WHEEL, -64, -64, 0, 0, 128, 128, 128, 128);
        g.pose().popPose();
        // Ten one-pixel rows narrowing by one pixel every two rows form the downward pointer above
        // the wheel.
        for (int i = 0; i < 10; i++) {
            g.fill(cx - 7 + i / 2, cy - r - 8 + i, cx + 8 - i / 2, cy - r - 7 + i, 0xFFEDCC7A);
        }
        CasinoTheme.diamond(g, cx, cy - r - 7, 3, CasinoTheme.RED);
        CasinoTheme.disk(g, cx, cy, 10, CasinoTheme.GOLD);
        CasinoTheme.disk(g, cx, cy, 7, 0xFF5B382A);
        CasinoTheme.diamond(g, cx, cy, 3, CasinoTheme.RED);
        if (!results.isEmpty() && progress >= 1) {
            text(g, font, multiplier(FortuneWheel.RETURNS.get(sector)), cx, y + 221, CasinoTheme.GOLD, 1.2f);
        }
    }

    static void chicken(GuiGraphics g, Font font, int x, int y, int w,
            int steps, int fromStep, boolean crashed, double progress, long elapsed, boolean motion) {
        int left = x + 16, top = y + 48, ww = w - 32, h = 136;
        // Eleven columns: column 0 is the starting verge and columns 1 to 10 are the road lanes.
        double lane = ww / 11.0;
        CasinoTheme.plaque(g, left - 3, top - 3, ww + 6, h + 6);
        g.fill(left, top, left + ww, top + h, 0xFF315139);
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < ww / 8; col++) {
                if ((col + row * 3) % 5 == 0) {
                    g.fill(left + col * 8, top + row * 21, left + col * 8 + 2,
                            top + row * 21 + 2, 0xFF68834B);
                }
            }
        }
        for (int i = 1; i <= 10; i++) {
            int a = (int) (left + i * lane), b = (int) (left + (i + 1) * lane - 2);
            g.fill(a, top + 2, b, top + h - 2, 0xFF4A4F45);
            for (int yy = top + 6; yy < top + h - 3; yy += 13) {
                g.fill(a + 2, yy, b - 1, yy + 1, 0xFF686C57);
                if (b - a > 14) {
                    g.fill(a + (b - a) / 2, yy, a + (b - a) / 2 + 1, yy + 6, 0xFF363D35);
                }
            }
            // Passed lanes get a gold marker, except the lane where a crash happened.
            if (i <= steps && !(crashed && i == steps)) {
                CasinoTheme.diamond(g, (a + b) / 2, top + 11, 2, CasinoTheme.GOLD);
            }
            // With motion, each lane's cart moves at its own speed (0.018 + 0.002 × lane per
            // elapsed unit); without it, carts keep a fixed stagger. The offset of 31 per lane and
            // the wrap at 100 keep carts between top + 20 and top + 119.
            int cartY = top + 20
                    + (int) ((motion ? elapsed * (0.018 + i * 0.002) : i * 14) + i * 31) % 100;
            // The crashing lane's cart sits at the chicken's row. In a cleared lane, a cart within
            // 18 px of that row is moved to the top so it does not overlap the chicken.
            if (crashed && i == steps) {
                cartY = top + h / 2 - 8;
            } else if (i <= steps && Math.abs(cartY - (top + h / 2 - 8)) < 18) {
                cartY = top + 20;
            }
            cart(g, (a + b) / 2, cartY, Math.max(5, Math.min(11, b - a - 4)), i % 3 == 0);
            text(g, font, Integer.toString(i), (a + b) / 2, top + h - 12,
                    i <= steps ? CasinoTheme.GOLD : CasinoTheme.MUTED, 0.7f);
        }
        double ease = 1 - Math.pow(1 - progress, 3);
        // Cubic ease from the previous step to the current one; for example fromStep 2, steps 3
        // and progress 0.5 give ease 0.875 and position 2.875.
        double position = fromStep + (steps - fromStep) * ease;
        int cx = (int) (left + (position + 0.5) * lane);
        // Hop arc of up to 8 px, peaking halfway through the move.
        int cy = top + h / 2 - (int) (Math.sin(progress * Math.PI) * 8);
        CasinoTheme.disk(g, cx, top + h / 2 + 8, 6, 0x55000000);
        chickenGlyph(g, cx, cy, crashed && progress >= 0.7);
        if (crashed && progress > 0.7) {
            CasinoTheme.diamond(g, cx - 12, cy - 8, 2, CasinoTheme.RED);
            CasinoTheme.diamond(g, cx + 12, cy + 2, 2, CasinoTheme.RED);
            g.fill(cx - 7, cy - 13, cx - 4, cy - 11, CasinoTheme.LIGHT);
            g.fill(cx + 8, cy - 10, cx + 11, cy - 8, CasinoTheme.LIGHT);
        }
        CasinoTheme.border(g, left, top, ww, h, 0xFFA88748);
    }

    /**
     * Four dark wheel stubs, a tan body with a red or green interior, and a gold top rim; w is the
     * body width.
     */
    private static void cart(GuiGraphics g, int cx, int y, int w, boolean red) {
        g.fill(cx - w / 2 - 2, y + 2, cx - w / 2, y + 6, 0xFF201C18);
        g.fill(cx + w / 2, y + 2, cx + w / 2 + 2, y + 6, 0xFF201C18);
        g.fill(cx - w / 2 - 2, y + 11, cx - w / 2, y + 15, 0xFF201C18);
        g.fill(cx + w / 2, y + 11, cx + w / 2 + 2, y + 15, 0xFF201C18);
        g.fill(cx - w / 2, y, cx + w / 2 + 1, y + 17, 0xFF987344);
        g.fill(cx - w / 2 + 1, y + 2, cx + w / 2, y + 15, red ? 0xFF8F4245 : 0xFF66724B);
        g.fill(cx - w / 2 + 1, y + 2, cx + w / 2, y + 3, CasinoTheme.GOLD);
    }

    private static void chickenGlyph(GuiGraphics g, int cx, int cy, boolean crashed) {
        g.fill(cx - 6, cy - 3, cx + 4, cy + 5, 0xFFCEBD92);
        g.fill(cx - 6, cy - 4, cx + 3, cy + 3, 0xFFFFF0CB);
        g.fill(cx, cy - 8, cx + 6, cy - 2, 0xFFFFF0CB);
        g.fill(cx + 6, cy - 5, cx + 9, cy - 2, 0xFFE6AF48);
        g.fill(cx + 1, cy - 10, cx + 5, cy - 8, 0xFFB34B47);
        g.fill(cx - 5, cy - 1, cx - 1, cy + 2, 0xFFE1D3AC);
        g.fill(cx - 4, cy + 5, cx - 2, cy + 8, 0xFFE2AD4A);
        g.fill(cx + 1, cy + 5, cx + 3, cy + 8, 0xFFE2AD4A);
        // A crash turns the eye pixel red.
        g.fill(cx + 3, cy - 6, cx + 4, cy - 4, crashed ? CasinoTheme.RED : 0xFF272A22);
    }
}
