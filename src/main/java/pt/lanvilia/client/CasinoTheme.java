/*
 * Draws the casino screens' decorations from filled pixel rectangles: framed panels, felt tables,
 * plaques, chips, playing cards, a crown, sprites from a symbol sheet, and text shortened to fit a
 * width. The shapes build on three primitives: border outlines, diamond rows and disk rows. Chip
 * stacks disks, card combines border, diamond and crown, and frame adds corner ornaments. Helpers
 * that transform the pose push and pop it so no transform leaks to later drawing. There is no
 * state; every method is static.
 */
package pt.lanvilia.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Shared vector drawing helpers for the casino screens. */
public final class CasinoTheme {
    /**
     * Colours are packed ARGB, so a leading FF means fully opaque.
     */
    public static final int GOLD = 0xFFE1BB6B, LIGHT = 0xFFFFEDBD, MUTED = 0xFFBDA988;
    public static final int GREEN = 0xFF173F34, GREEN_LIGHT = 0xFF285B46;
    public static final int INK = 0xFF281E18, RED = 0xFFAF4845, VELVET = 0xFF49252D, PAPER = 0xFFF0DFB9;

    private CasinoTheme() {}

    public static void frame(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x + 5, y + 7, x + w + 5, y + h + 7, 0x77000000); g.fill(x, y, x + w, y + h, 0xFF1C1514);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF96703B); g.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0xFF2D201D);
        g.fill(x + 4, y + 4, x + w - 4, y + h - 4, 0xFF34232A);
        // Alternate rows shift the dot by 4 pixels to stagger the pattern: the row at y+8 gives
        // (8/8)%2*4 = 4, and the row at y+16 gives 0.
        for (int yy = y + 8; yy < y + h - 7; yy += 8) for (int xx = x + 8; xx < x + w - 7; xx += 8) { int offset = (yy - y) / 8 % 2 * 4; g.fill(xx + offset, yy, xx + offset + 1, yy + 1, 0x286E3C43); }
        border(g, x + 6, y + 6, w - 12, h - 12, 0xFF705334); corner(g, x + 8, y + 8, 1, 1); corner(g, x + w - 9, y + 8, -1, 1);
        corner(g, x + 8, y + h - 9, 1, -1); corner(g, x + w - 9, y + h - 9, -1, -1);
    }

    /**
     * Draws two 11-pixel gold arms from (x, y), stepping by dx and dy (each ±1), with a diamond 4
     * pixels in along the diagonal. frame passes -1 for right and bottom corners so the arms point
     * inward.
     */
    private static void corner(GuiGraphics g, int x, int y, int dx, int dy) {
        for (int i = 0; i < 11; i++) { g.fill(x + dx * i, y, x + dx * i + 1, y + 1, GOLD); g.fill(x, y + dy * i, x + 1, y + dy * i + 1, GOLD); }
        diamond(g, x + dx * 4, y + dy * 4, 2, 0xFFB28A46);
    }

    /**
     * The 1-pixel outline lies inside the rectangle, so the right and bottom edges sit at x+w-1
     * and y+h-1.
     */
    public static void border(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color); g.fill(x, y + h - 1, x + w, y + h, color); g.fill(x, y, x + 1, y + h, color); g.fill(x + w - 1, y, x + w, y + h, color);
    }

    public static void felt(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF100F0D); g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFAD8448);
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, GREEN); border(g, x + 6, y + 6, w - 12, h - 12, 0xFF3E6550);
        for (int yy = y + 10; yy < y + h - 8; yy += 6) for (int xx = x + 9; xx < x + w - 8; xx += 11) g.fill(xx, yy, xx + 1, yy + 1, 0x183A8562);
    }

    public static void plaque(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x + 1, y + 2, x + w + 1, y + h + 2, 0x55000000); g.fill(x, y, x + w, y + h, 0xFF987641);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF241B1C); g.fill(x + 2, y + 2, x + w - 2, y + 3, 0xFF614C35);
    }

    public static void diamond(GuiGraphics g, int cx, int cy, int r, int color) {
        // Each row is 2*(r-|yy|)+1 pixels wide. For example, r=2 gives rows of 1, 3, 5, 3 and 1
        // pixels.
        for (int yy = -r; yy <= r; yy++) { int half = r - Math.abs(yy); g.fill(cx - half, cy + yy, cx + half + 1, cy + yy + 1, color); }
    }

    public static void disk(GuiGraphics g, int cx, int cy, int r, int color) {
        // Row half-width is the floored circle chord. For r=3, row 0 spans 7 pixels and rows ±3
        // span 1 pixel.
        for (int yy = -r; yy <= r; yy++) { int half = (int) Math.sqrt((double) r * r - yy * yy); g.fill(cx - half, cy + yy, cx + half + 1, cy + yy + 1, color); }
    }

    public static void chip(GuiGraphics g, int cx, int cy, int radius, int color) {
        // Layers a shadow offset by (1, 2), a pale gold rim, then the body colour one pixel
        // smaller.
        disk(g, cx + 1, cy + 2, radius, 0x55000000); disk(g, cx, cy, radius, 0xFFE5C579); disk(g, cx, cy, radius - 1, color);
        for (int i = 0; i < 8; i++) {
            // Places eight 3x3 studs at 45° steps on a circle of radius-2 around the centre.
            double a = i * Math.PI / 4; int xx = cx + (int) Math.round(Math.cos(a) * (radius - 2)), yy = cy + (int) Math.round(Math.sin(a) * (radius - 2));
            g.fill(xx - 1, yy - 1, xx + 2, yy + 2, 0xFFEFD7A2);
        }
        // The if guards only the first disk. The gold centre is always drawn, with its radius kept
        // at least 1.
        if (radius > 7) disk(g, cx, cy, radius - 4, color); disk(g, cx, cy, Math.max(1, radius - 6), 0xFFD3A855);
    }

    /** Gilded crown drawn on card backs and the blackjack table centre. */
    public static void crown(GuiGraphics g, int cx, int cy, int scale) {
        // Shape coordinates are in local units spanning about -8..8 by -7..6, so scale multiplies
        // the crown's size around (cx, cy).
        g.pose().pushPose(); g.pose().translate(cx, cy, 0); g.pose().scale(scale, scale, 1);
        g.fill(-8, -4, -5, 3, GOLD); g.fill(-2, -7, 2, 3, GOLD); g.fill(5, -4, 8, 3, GOLD);
        g.fill(-7, 1, 7, 6, GOLD); g.fill(-5, 2, 5, 3, LIGHT); g.fill(-5, 5, 5, 6, 0xFF8A6130);
        diamond(g, 0, 3, 1, RED);
        g.pose().popPose();
    }

    /** Draws one 16x16 sprite from the symbol sheet, scaled around the given centre. */
    public static void symbol(GuiGraphics g, int symbol, int cx, int cy, int scale) {
        // Moves the origin so the scaled 16x16 sprite is centred on (cx, cy).
        g.pose().pushPose(); g.pose().translate(cx - 8 * scale, cy - 8 * scale, 0); g.pose().scale(scale, scale, 1);
        // The 128x16 sheet holds 8 sprites in a row, and floorMod wraps any index into range, e.g.
        // -1 becomes 7 and 9 becomes 1.
        g.blit(ResourceLocation.fromNamespaceAndPath("lanvilia", "textures/block/symbols.png"), 0, 0, Math.floorMod(symbol, 8) * 16, 0f, 16, 16, 128, 16);
        g.pose().popPose();
    }

    public static void card(GuiGraphics g, Font font, String value, int x, int y, int w, int h,
                            boolean hidden, float reveal) {
        // reveal is flip progress: nothing is drawn at 0 or below, and values above 1 are clamped.
        if (reveal <= 0) return;
        // Narrows the card about its centre to fake a flip. For example, w=30 and reveal=0.5 give
        // shown=15 and left=x+7.
        int shown = Math.max(2, (int) (w * Math.min(1, reveal))); int left = x + (w - shown) / 2;
        g.fill(left + 2, y + 3, left + shown + 2, y + h + 3, 0x55000000);
        g.fill(left, y, left + shown, y + h, 0xFFBDA274); g.fill(left + 1, y + 1, left + shown - 1, y + h - 1, hidden ? 0xFF5D2938 : 0xFFFFF1D2);
        // While narrower than 70% of full width, only the blank face is drawn.
        if (shown < w * .7) return;
        if (hidden) {
            border(g, left + 3, y + 3, shown - 6, h - 6, GOLD);
            for (int yy = y + 7; yy < y + h - 5; yy += 7) for (int xx = left + 6; xx < left + shown - 4; xx += 7) diamond(g, xx, yy, 1, 0xFFC49862);
            crown(g, left + shown / 2, y + h / 2, 1); return;
        }
        // The last character is the suit and the rest is the rank, so "10H" gives rank "10" and
        // suit H. A single character serves as both rank and suit, and an empty value gets suit S.
        String rank = value.length() > 1 ? value.substring(0, value.length() - 1) : value; char suit = value.isEmpty() ? 'S' : value.charAt(value.length() - 1);
        // Hearts and diamonds are red, and every other suit letter draws a dark spade.
        int color = suit == 'H' || suit == 'D' ? 0xFFAF4045 : 0xFF263D37; String s = switch (suit) { case 'H' -> "♥"; case 'D' -> "♦"; case 'C' -> "♣"; default -> "♠"; };
        g.drawString(font, rank, left + 4, y + 4, color, false); g.drawString(font, s, left + 4, y + 14, color, false);
        g.pose().pushPose(); g.pose().translate(left + shown / 2.0 - 4, y + h / 2.0 - 5, 0); g.pose().scale(1.6f, 1.6f, 1); g.drawString(font, s, 0, 0, color, false); g.pose().popPose();
        g.drawString(font, rank, left + shown - font.width(rank) - 4, y + h - 12, color, false);
    }

    /**
     * Returns the bold-adjusted value if it fits. Otherwise it appends whole code points, so
     * surrogate pairs are not split, while the text plus an ellipsis still fits; the shortened
     * text keeps only the bold style. If even the ellipsis alone is too wide, the result is just
     * "…".
     */
    public static Component fit(Font font, Component value, int width, boolean bold) {
        Component styled = value.copy().withStyle(s -> s.withBold(bold)); if (font.width(styled) <= width) return styled; String text = value.getString(); String result = "";
        for (int i = 0; i < text.length(); ) { int cp = text.codePointAt(i); String next = result + new String(Character.toChars(cp));
            if (font.width(Component.literal(next + "…").withStyle(s -> s.withBold(bold))) > width) break; result = next; i += Character.charCount(cp); }
        return Component.literal(result + "…").withStyle(s -> s.withBold(bold));
    }
}
