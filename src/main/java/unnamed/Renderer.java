package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the bitmap glyphs of /font12.vt and /font16.vt (GameCanvas.glyphs12 / glyphs16).
 * A glyph of size s (12 or 16) has 2 shorts per row: row r is the 32-bit word
 * (glyph[2r] << 16) | (glyph[2r+1] & 0xFFFF), and column c (0 = left) is set when bit 31 - c is 1.
 * The colour argument is an index into COLORS.
 */
public class Renderer {
    /** Text colour per index, as passed by drawSmallText / drawLargeText / drawBigTextSpaced. */
    public static final int[] COLORS = {
        0xFFFFFF, 0x543B1D, 0xE02020, 0x20A020, 0x008000, 0x2080FF, 0xC040C0, 0xFFFF00,
        0x808080, 0xC00000, 0x0040C0, 0xFF8000, 0xC0C0C0, 0x000000, 0x804000, 0x805000
    };

    /** Leaves the Graphics colour set to the glyph colour. */
    public static void drawGlyph(short[] glyph, Graphics g, int size, int x, int y, int color) {
        // color must be 0..15, an index into COLORS.
        g.setColor(COLORS[color]);
        for (int r = 0; r < size; r++) {
            // The low short is masked because a short sign-extends. Columns 0..15 are bits 31..16,
            // all from glyph[2r], so for sizes 12 and 16 the second short never shows.
            int bits = (glyph[2 * r] << 16) | (glyph[2 * r + 1] & 0xFFFF);
            int c = 0;
            while (c < size) {
                if ((bits & (1 << (31 - c))) == 0) {
                    c++;
                    continue;
                }
                int start = c;
                // Each run of set pixels is one fillRect. For example, columns 2-5 set draw one
                // 4x1 rectangle.
                while (c < size && (bits & (1 << (31 - c))) != 0) {
                    c++;
                }
                g.fillRect(x + start, y + r, c - start, 1);
            }
        }
    }
}
