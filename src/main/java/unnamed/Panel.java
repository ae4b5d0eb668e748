package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A word-wrapped text area ('^' forces a line break, as in the other game texts). Each panel keeps
 * the lines of the last text it wrapped, so a text is wrapped once and not on every frame. When the
 * text has more lines than fit, the shown lines scroll up one line every SCROLL_FRAMES draws and
 * start over after the last line.
 */
public class Panel {
    private static final int SCROLL_FRAMES = 20;
    /** Text colour; callers fill the area with its background colour just before drawing. */
    private static final int TEXT_COLOR = 0x000000;

    private String text;
    private Font font;
    private int width;
    private String[] lines;
    private int frames;

    public void drawWrappedText(Graphics g, String text, int x, int y, Font font, int width, int maxLines) {
        // The font is compared by identity, so an equal but distinct Font forces a rewrap. A
        // rewrap restarts the scroll. text must not be null.
        if (!text.equals(this.text) || font != this.font || width != this.width) {
            this.text = text;
            this.font = font;
            this.width = width;
            lines = GameCanvas.wrapText(text, font, width, '^');
            frames = 0;
        }
        int first = 0;
        // Worked example: 7 lines with 5 shown give 3 positions, each held 20 draws, so the cycle
        // repeats every 60 draws.
        if (lines.length > maxLines) {
            // One step per scroll position: lines.length - maxLines + 1 positions, then repeat.
            first = frames++ / SCROLL_FRAMES % (lines.length - maxLines + 1);
        }
        g.setFont(font);
        g.setColor(TEXT_COLOR);
        // The first + i bound also covers a text shorter than maxLines.
        for (int i = 0; i < maxLines && first + i < lines.length; i++) {
            g.drawString(lines[first + i], x, y + i * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    public Panel() {}
}
